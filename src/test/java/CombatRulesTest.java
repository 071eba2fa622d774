/*
 * Checks the combat and growth rules by calling the game's methods directly instead of pressing
 * keys. Each test starts a new game with the pause screen (9) pushed, and `@After` pops it only if
 * a menu is still open. `warrior` and `loaded` build enemies from a 72-short attribute record.
 * `runUntil` steps one sprite by hand, calling `updateState` then `onFrame`, until a condition
 * holds. Values are read from the `counters` and `attributes` arrays at the indexes the assertions
 * name: 5 is hp and 10 is experience.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The combat and growth rules through the game's own classes: damage against defence, hurt and
 * death states, what a death pays, and levelling by experience. The world is held by the pause
 * menu, and the enemies are fresh Warriors outside the level, so nothing else moves them.
 */
public class CombatRulesTest
{
    @Before
    public void pausedGame() throws Exception
    {
        GameHarness.newGame();
        Dialog.pushScreen(9);
    }

    @After
    public void closePause()
    {
        // A test may already have closed the menu, and popping the screen again would pop one too
        // many.
        if (Dialog.menuOpen)
            Dialog.popScreen();
    }

    /** A Warrior as the level data makes one (image 0 of shape 4, targetable, no entrance). */
    static Warrior warrior(int hp, int attack, int defence, int experience)
    {
        return loaded(new Warrior(), hp, attack, defence, experience);
    }

    /** An enemy of another class with those attributes. */
    static <T extends Sprite> T loaded(T w, int hp, int attack, int defence, int experience)
    {
        // Only the indexes the parameters fill matter to the tests: 27 takes hp, 28 experience, 35
        // attack and 36 defence. Slots 8 and 9 put the sprite at (200, 200), the x and y that the
        // drop test compares.
        short[] a = new short[72];
        a[0] = 2;
        a[2] = 24;
        a[5] = -1;
        a[6] = 4;
        a[8] = 200;
        a[9] = 200;
        a[15] = 1;
        a[21] = a[22] = a[23] = a[24] = -1;
        a[25] = 1;
        a[26] = 2;
        a[27] = (short)hp;
        a[28] = (short)experience;
        a[35] = (short)attack;
        a[36] = (short)defence;
        w.load(a);
        return w;
    }

    /** One game tick and one drawn frame for a sprite outside the level. */
    static void runUntil(Sprite s, GameHarness.Condition c) throws Exception
    {
        // The loop is capped at 100 ticks, so a state that is never reached fails the assertion
        // instead of hanging the test.
        for (int i = 0; i < 100 && !c.holds(); i++)
        {
            s.updateState();
            s.onFrame();
        }
        assertTrue("state reached in 100 ticks", c.holds());
    }

    @Test
    public void damageIsAttackMinusDefenceAtLeastOneAndCriticalsDouble()
    {
        Warrior attacker = warrior(90, 22, 3, 15), victim = warrior(50, 6, 3, 15);
        assertTrue(victim.onHitBy(attacker));
        // Attack 22 against defence 3 takes 19, so 50 hp falls to 31.
        assertEquals(50 - (22 - 3), victim.counters[5]);

        // Defence 40 is above attack 22, and the hit still takes the minimum of 1, so hp goes from
        // 31 to 30.
        victim.counters[18] = 40;
        victim.onHitBy(attacker);
        assertEquals("defence above the attack still costs 1", 30, victim.counters[5]);

        // Setting the hero's counter 58 to 100 makes the critical hit certain here: 13 − 3 = 10 is
        // doubled to 20, which takes 30 hp to 10.
        World.player.counters[58] = 100;
        victim.takeDamage(13, 3, World.player);
        assertEquals("the hero's critical hit doubles", 10, victim.counters[5]);

        // A 100-point hit on 10 hp is clamped at 0 instead of going negative, and it sets the
        // dying flag.
        victim.takeDamage(100, 0, attacker);
        assertEquals("hp stops at 0", 0, victim.counters[5]);
        assertTrue("dying", victim.hasFlag(Sprite.FLAG_DYING));
    }

    @Test
    public void aHitHurtsALethalHitKillsAndTheDeadTakeNoHits() throws Exception
    {
        PlayerHero hero = World.player;
        Warrior foe = warrior(40, 6, 0, 15), hitter = warrior(90, 30, 3, 15);
        hitter.attributes[15] = 0;
        // The 30 attack takes the foe's 40 hp to 10, which is not lethal, so the foe goes into
        // state 6, hurt.
        foe.onHitBy(hitter);
        assertEquals("hurt", 6, foe.attributes[3]);
        assertTrue(foe.canTarget(hitter));
        runUntil(foe, () -> foe.attributes[3] != 6);
        assertEquals("the hurt ends in idle", 0, foe.attributes[3]);

        // A second 30-point hit on 10 hp is lethal and gives state 8, dying.
        foe.onHitBy(hitter);
        assertEquals("dying", 8, foe.attributes[3]);
        assertTrue(foe.hasFlag(Sprite.FLAG_DYING));
        assertFalse(foe.canTarget(hitter));
        // Hp is raised to 5 only to show that a hit on a dying sprite changes nothing, and is then
        // set back to 0.
        foe.counters[5] = 5;
        foe.onHitBy(hitter);
        assertEquals("no hit on the dying", 5, foe.counters[5]);
        foe.counters[5] = 0;
        assertFalse("not dead before its death animation has played", foe.hasFlag(Sprite.FLAG_DEAD));

        runUntil(foe, () -> foe.hasFlag(Sprite.FLAG_DEAD));
        // Extra ticks after the death would pay the hero again if the payment were not a one-off,
        // so the experience must stay at 15.
        for (int i = 0; i < 10; i++)
            foe.updateState();
        assertEquals("the death pays once", 15, hero.counters[10]);
    }

    @Test
    public void deathPaysExperienceKillCountDropAndSoulOrbs()
    {
        PlayerHero hero = World.player;
        Warrior foe = warrior(40, 6, 0, 15);
        foe.counters[12] = 20;   // the level variable counting kills
        foe.counters[21] = 100;  // drop chance
        foe.counters[22] = 2;    // gold
        foe.counters[23] = 30;
        foe.counters[24] = 2;    // small soul orbs
        Flags.minionsActive = false;
        // Three hp below the maximum shows that the heal is capped at the maximum.
        hero.counters[5] = hero.getMaxHp() - 3;
        foe.onEnd();
        assertEquals("a Warrior's death heals the hero up to the maximum", hero.getMaxHp(), hero.counters[5]);
        assertTrue(foe.hasFlag(Sprite.FLAG_DEAD));
        assertEquals(15, hero.counters[10]);
        // Counter 12 named level variable 20, so the kill bumps `Flags.values[20]` to 1.
        assertEquals(1, Flags.values[20]);
        ItemDrop drop = null;
        // Slots 0 and 1 are skipped when looking for the dropped item.
        for (int i = 2; i < World.spriteTable.length; i++)
            if (World.spriteTable[i] instanceof ItemDrop)
                drop = (ItemDrop)World.spriteTable[i];
        assertNotNull("a drop", drop);
        assertEquals("dropped where it died", foe.attributes[8], drop.attributes[8]);
        assertEquals(foe.attributes[9], drop.attributes[9]);
        assertTrue("soul orbs fly", Flags.minionsActive);

        Warrior plain = warrior(40, 6, 0, 10);
        plain.onEnd();
        assertEquals("no kill counter", 1, Flags.values[20]);
        // The plain Warrior adds its 10 experience to the earlier 15, giving 25.
        assertEquals(25, hero.counters[10]);
        int drops = 0;
        for (int i = 2; i < World.spriteTable.length; i++)
            if (World.spriteTable[i] instanceof ItemDrop)
                drops++;
        assertEquals("no drop without a chance", 1, drops);
    }

    @Test
    public void theHeroIsHurtFillsTheGaugeIsSparedInFinishersAndDies() throws Exception
    {
        PlayerHero hero = World.player;
        Warrior foe = warrior(90, 22, 3, 15);
        int hp = hero.counters[5];
        hero.counters[66] = 50;
        assertTrue(hero.onHitBy(foe));
        // The hit costs the foe's 22 attack minus the hero's own defence.
        assertEquals(hp - (22 - hero.getDefense()), hero.counters[5]);
        assertEquals("hurt", 6, hero.attributes[3]);
        assertEquals("a hit taken fills the gauge by 5", 55, hero.counters[66]);

        // Hero state 5 with variant 2 stands for a finisher stage, in which `onHitBy` returns
        // false and hp stays the same.
        hero.setState((short)5);
        hero.variant = 2;
        assertFalse("finisher stages take no hits", hero.onHitBy(foe));
        assertEquals(hp - (22 - hero.getDefense()), hero.counters[5]);

        hero.variant = 0;
        hero.setState((short)0);
        hero.counters[5] = 1;
        // With the gauge two below its maximum, the +5 from the hit would overshoot, so it must
        // stop at counter 67.
        hero.counters[66] = hero.counters[67] - 2;
        hero.onHitBy(foe);
        assertEquals("the gauge stops at its maximum", hero.counters[67], hero.counters[66]);
        assertEquals("dying", 8, hero.attributes[3]);
        runUntil(hero, () -> hero.hasFlag(Sprite.FLAG_DEAD));
        // The hero's experience was 0, and the hero dying adds nothing to it.
        assertEquals("the hero's own death pays nothing", 0, hero.counters[10]);
    }

    @Test
    public void experienceRaisesLevelsAndTheirStats()
    {
        PlayerHero hero = World.player;
        // Level 1 needs 100, level 2 needs 105: 250 gives two levels and 45 over.
        hero.addExperience(warrior(40, 6, 0, 250));
        // With the 45 left over, the hero reaches level 3 and counter 48 shows the 120 needed for
        // the next level.
        assertEquals(3, hero.counters[9]);
        assertEquals(45, hero.counters[10]);
        assertEquals("max hp", 400, hero.counters[6]);
        assertEquals("hp at the new maximum", hero.getMaxHp(), hero.counters[5]);
        assertEquals("attack", 40, hero.counters[17]);
        assertEquals("defence", 6, hero.counters[18]);
        assertEquals("next level needs", 120, hero.counters[48]);
        assertEquals("the pet is one level behind", 2, hero.pet.counters[9]);

        PlayerHero.doubleExpMode = true;
        try
        {
            // In double-experience mode the 10 experience counts twice: 45 + 20 = 65. The
            // `finally` block resets the static flag so that later tests are not affected.
            hero.addExperience(warrior(40, 6, 0, 10));
        }
        finally
        {
            PlayerHero.doubleExpMode = false;
        }
        assertEquals("double experience", 65, hero.counters[10]);
    }

    /** Facings past the first four fold onto a row's four frames per choice. */
    @Test
    public void enemyFramesFoldFacingsPastFour()
    {
        Chaser chaser = loaded(new Chaser(), 40, 6, 0, 15);
        chaser.variant = 2;                     // frames 8..11 of the row
        chaser.attributes[3] = 5;
        chaser.attributes[15] = 5;
        chaser.applyFrame();
        // Variant 2, state 5 and facing 5 give frame 12.
        assertEquals(12, chaser.attributes[7]);
        WanderAi wanderer = loaded(new WanderAi(), 40, 6, 0, 15);
        wanderer.attributes[3] = 3;             // frames 3, 3, 4, 5
        wanderer.attributes[15] = 14;           // folds onto 2
        wanderer.attributes[7] = 0;
        wanderer.applyFrame();
        assertEquals(4, wanderer.attributes[7]);
    }

    /** A monster whose home is not in the level waits instead of failing. */
    @Test
    public void monsterWithoutItsHomeWaits()
    {
        Monster monster = loaded(new Monster(), 40, 6, 0, 15);
        // Counter 61 of −1 names no sprite, and `updateState` must return false instead of
        // throwing.
        monster.counters[61] = -1;
        assertFalse(monster.updateState());
    }

    /** A timed wait of no ticks is over at once. */
    @Test
    public void zeroWaitFinishesAtOnce()
    {
        WanderAi wanderer = loaded(new WanderAi(), 40, 6, 0, 15);
        // A timed wait of 0 ticks must count as finished after one `checkContact` call.
        wanderer.counters[0x30] = 4;
        wanderer.counters[50] = 0;
        wanderer.checkContact();
        assertTrue(wanderer.isFinished());
    }

    /** A path segment's back-and-forth is walked as many times as its repeat count (9). */
    @Test
    public void pathSegmentRepeatsItsCount() throws Exception
    {
        WanderAi walker = loaded(new WanderAi(), 40, 6, 0, 15);
        walker.attributes[8] = 600;             // each repeat walks 32 pixels on to the left
        walker.counters[0x38] = 0;
        walker.beginPath();
        // `pathData` is private, so it is read through reflection to watch the walk's progress.
        java.lang.reflect.Field f = MovingSprite.class.getDeclaredField("pathData");
        f.setAccessible(true);
        short[] path = (short[])f.get(walker);
        int passes = 0;
        // The walk is over once `path[9]` turns nonzero; each change of `path[2]` counts as one
        // pass, and 2000 ticks is the limit.
        for (int tick = 0; tick < 2000 && path[9] == 0; tick++)
        {
            short count = path[2];
            walker.updateState();
            if (path[2] != count)
                passes++;
        }
        assertEquals(9, passes);
    }

    /** A shot whose owner has fallen ends without holding up the shots in lower slots. */
    @Test
    public void fallenOwnersShotLetsTheOthersFly()
    {
        Warrior fallen = warrior(40, 6, 0, 15);
        fallen.setFlag(Sprite.FLAG_DEAD);
        short x = World.player.attributes[8], y = World.player.attributes[9];
        Projectile low = Projectile.spawn(null, 1, 4, 0, -1, x, y, 0, 0, 0, 4, 100, World.player, false);
        Projectile high = Projectile.spawn(null, 1, 4, 0, -1, x, y, 0, 0, 0, 4, 100, fallen, false);
        // The shot spawned first takes the lower pool slot, which is held in `cells[9]`.
        assertTrue(low.cells[9] < high.cells[9]);
        Projectile.update();
        assertEquals("the fallen owner's shot ends", -1, high.cells[9]);
        // The lower shot, owned by the live hero, moves its speed of 4 px in one update, even
        // though the higher slot's owner is dead.
        assertEquals("the lower shot flies on", x + 4, low.cells[3]);
    }

    /** Shots on screen in every pool slot are all drawn. */
    @Test
    public void aFullPoolOfShotsOnScreenIsDrawn()
    {
        // 40 shots in rows of 16, 16 px apart, make three rows that start 8 px and 40 px inside
        // the camera, so every shot is on screen.
        for (int i = 0; i < 40; i++)
            assertNotNull(Projectile.spawn(null, 1, 4, 0, -1, Camera.getCameraX() + 8 + 16 * (i % 16),
                Camera.getCameraY() + 40 + 16 * (i / 16), 0, 0, 0, 4, 100, World.player, false));
        try
        {
            World.drawWorld(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
        }
        finally
        {
            // The pool is emptied even if drawing throws, so that the next test starts with no
            // shots.
            Projectile.releaseAll();
        }
    }
}
