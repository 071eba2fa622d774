/*
 * Each test starts a fresh game through GameHarness, sets hero or enemy counters directly, then
 * presses keys or moves the hero and polls with waitFor until the game's own ticks show the
 * result. Counters such as potions, gold, soul orbs and bag sizes are read before the action and
 * checked as differences, so the tests hold whatever amounts a new game begins with.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the '#' red potion, item drops from dead enemies, soul orbs and map pickups. */
public class LootTest
{
    @Test
    public void hashDrinksARedPotion() throws Exception
    {
        GameHarness.newGame();
        PlayerHero p = World.player;
        p.counters[5] = 40;
        // The count is taken before the press; the wait below ends only once exactly one potion is
        // gone.
        int potions = p.counters[98];
        GameHarness.press('#');
        GameHarness.waitFor("the potion", () -> p.counters[98] == potions - 1, 2000);
        // Healing is capped at the maximum: with, say, a maximum of 100 and a potion worth 80, the
        // expected HP is min(100, 40 + 80) = 100.
        assertEquals(Math.min(p.getMaxHp(), 40 + Item.stats[0][2]), p.counters[5]);
    }

    @Test
    public void noPotionIsDrunkWithoutPotionsOrAtFullHp() throws Exception
    {
        GameHarness.newGame();
        PlayerHero p = World.player;
        p.counters[5] = p.getMaxHp();
        int potions = p.counters[98];
        // press itself waits 300 ms after the key, long enough for ticks to act; at full HP the
        // count must not change.
        GameHarness.press('#');
        assertEquals(potions, p.counters[98]);
        // No potions and HP below the maximum: the key must leave both values as they are.
        p.counters[98] = 0;
        p.counters[5] = 40;
        GameHarness.press('#');
        assertEquals(0, p.counters[98]);
        assertEquals(40, p.counters[5]);
    }

    @Test
    public void killedEnemyDropsGoldAndSoulOrbsTheHeroCollects() throws Exception
    {
        GameHarness.newGame();
        PlayerHero p = World.player;
        Warrior w = GameHarness.find(Warrior.class);
        w.counters[21] = 100;   // drop chance
        w.counters[22] = 2;     // gold
        w.counters[23] = 20;    // amount
        w.counters[24] = 2;     // small soul orbs
        w.counters[25] = 0;
        int gold = p.counters[11], crystals = p.counters[89];
        // One HP left, so the single hit below kills; the assertion expects onHitBy to report
        // true.
        w.counters[5] = 1;
        assertTrue(w.onHitBy(p));
        ItemDrop[] drop = new ItemDrop[1];
        // The one-element array lets the lambda hand the found drop out; it matches attributes[3]
        // against the 2 written to counters[22].
        GameHarness.waitFor("the drop", () -> (drop[0] = GameHarness.find(ItemDrop.class)) != null
                && drop[0].attributes[3] == 2, 5000);
        GameHarness.waitFor("the gold", () -> {
            // The hero is put back on the drop at every poll until the gold counter has risen by
            // the 20 set in counters[23].
            p.setPosition(drop[0].attributes[8], drop[0].attributes[9]);
            return p.counters[11] == gold + 20;
        }, 3000);
        GameHarness.waitFor("the drop to go", () -> GameHarness.find(ItemDrop.class) == null, 1000);
        // The two soul orbs set in counters[24] arrive in counters[89] after the drop is gone.
        GameHarness.waitFor("the soul orbs", () -> p.counters[89] == crystals + 2, 5000);
    }

    @Test
    public void droppedMaterialAndEquipmentGoToTheBag() throws Exception
    {
        GameHarness.newGame();
        PlayerHero p = World.player;
        // Baselines: the material counter that Item.counterSlots[4] names, and the length of the
        // weapon list behind equipSlots[0].
        int ore = p.counters[Item.counterSlots[4]], weapons = p.getItemList(p.equipSlots[0]).size();
        ItemDrop a = ItemDrop.create((byte)1, 4);
        ItemDrop b = ItemDrop.create((byte)0, 2);
        a.setPosition(p.attributes[8], p.attributes[9]);
        b.setPosition(p.attributes[8], p.attributes[9]);
        // A drop counts as picked up once its own slot in World.spriteTable (attributes[1]) no
        // longer holds it; the hero moves on to b only after a is gone.
        GameHarness.waitFor("both picked up", () -> {
            p.setPosition(a.attributes[8], a.attributes[9]);
            if (World.spriteTable[a.attributes[1]] != a)
                p.setPosition(b.attributes[8], b.attributes[9]);
            return World.spriteTable[a.attributes[1]] != a && World.spriteTable[b.attributes[1]] != b;
        }, 5000);
        assertEquals(ore + 1, p.counters[Item.counterSlots[4]]);
        assertEquals(weapons + 1, p.getItemList(p.equipSlots[0]).size());
        // The second argument of create(0, 2) comes back as the new equipment's type index.
        assertEquals(2, ((Equipment)p.getItemList(p.equipSlots[0]).lastElement()).getTypeIndex());
    }
}
