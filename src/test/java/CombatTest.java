import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 and 5 as a player runs them: melee, the ranged mode, dying, and growing by kills. */
public class CombatTest
{
    /**
     * Puts the hero dx pixels left of foe, facing it, and waits until the camera has caught up
     * (the hero's slash is placed on the screen, so a moving camera would shift it).
     */
    static void faceFrom(Sprite foe, int dx) throws Exception
    {
        // Only the hero moves; the foe keeps its place.
        World.player.setPosition((short)(foe.attributes[8] - dx), foe.attributes[9]);
        World.player.setFrameAndApply((short)1);
        // The camera counts as settled when two reads 200 ms apart agree.
        GameHarness.waitFor("the camera on the hero", () -> {
            int x = Camera.getCameraX();
            Thread.sleep(200);
            return x == Camera.getCameraX();
        }, 5000);
    }

    /** Job 4: fire/5 again and again strikes the combo until the Warrior dies; its death pays experience. */
    @Test
    public void meleeComboKillsAWarriorForExperience() throws Exception
    {
        GameHarness.newGame();
        PlayerHero hero = World.player;
        Enemy warrior = GameHarness.find(Warrior.class);
        faceFrom(warrior, 24);
        GameHarness.waitFor("the warrior's death", () -> {
            // One press per check, so the combo keeps running until the death.
            GameHarness.press(-5);
            return warrior.hasFlag(Sprite.FLAG_DEAD);
        }, 20000);
        // The hero starts a new game with 0 experience, so his total equals this one kill.
        assertEquals("the Warrior's experience", warrior.counters[10], hero.counters[10]);
        Enemy wanderer = GameHarness.find(Wanderer.class);
        // Counter 5 still equal to the maximum in counter 6 means the Wanderer took no damage.
        assertEquals("the finisher spares the Wanderer further off", wanderer.counters[6], wanderer.counters[5]);
    }

    /** Job 4: `*` switches to the ranged mode, which aims by itself; key 0 cycles the target; fire shoots tracers. */
    @Test
    public void rangedModeAimsCyclesTargetsAndShoots() throws Exception
    {
        GameHarness.newGame();
        PlayerHero hero = World.player;
        // The Warrior ahead and the Wanderer ahead and below: two targets inside the aim cone.
        faceFrom(GameHarness.find(Warrior.class), 28);
        // 42 is the `*` key code.
        GameHarness.press(42);
        // Counter 51 holds the weapon in use, 20 in the ranged mode.
        assertEquals("the ranged weapon", 20, hero.counters[51]);
        GameHarness.waitFor("auto-aim", () -> hero.target != null, 2000);
        Enemy first = hero.target;
        // 48 is the key code for 0.
        GameHarness.press(48);
        assertNotNull(hero.target);
        assertNotSame("key 0 picks the other target", first, hero.target);
        Enemy warrior = GameHarness.find(Warrior.class), wanderer = GameHarness.find(Wanderer.class);
        // Held fire shoots tracers; the pet's shots at the same target take over attacker, so
        // a tracer's hit is looked for while firing.
        CMIDlet.gameState.keyPressed(-5);
        try
        {
            GameHarness.waitFor("a tracer's hit", () -> warrior.attacker == hero || wanderer.attacker == hero, 3000);
        }
        finally
        {
            CMIDlet.gameState.keyReleased(-5);
        }
        GameHarness.press(42);
        assertEquals("back to the melee weapon", hero.equipSlots[0].getTypeIndex(), hero.counters[51]);
        // On the other level the stored target ids name no enemy: key 0 finds none, and play goes on.
        MapPartsTest.toLevel1();
        GameHarness.press(48);
        // A tick after the key shows the loop survived a target search that found nothing.
        int tick = World.tick;
        GameHarness.waitFor("the next tick", () -> World.tick != tick, 2000);
    }

    /**
     * Job 4: fire next to a Sentry breaks it; its fall flashes the screen dark (a fade with the
     * actors over it) and the world goes on animating afterwards.
     */
    @Test
    public void fireBreaksASentryAndTheWorldGoesOn() throws Exception
    {
        GameHarness.newGame();
        Enemy sentry = GameHarness.find(Sentry.class), warrior = GameHarness.find(Warrior.class);
        faceFrom(sentry, 4);
        GameHarness.press(-5);
        GameHarness.waitFor("the sentry broken", () -> sentry.hasFlag(Sprite.FLAG_DEAD), 5000);
        // The fade is over when no actors remain.
        GameHarness.waitFor("the fade over", () -> SpriteObject.actorCount == 0, 2000);
        // Held in an array so the lambda can read the values taken before the wait.
        short[] frame = { warrior.attributes[7], warrior.frameOffset[0], warrior.frameOffset[1] };
        GameHarness.waitFor("the Warrior still animating", () -> frame[0] != warrior.attributes[7]
            || frame[1] != warrior.frameOffset[0] || frame[2] != warrior.frameOffset[1], 2000);
    }

    /** Job 4: the hero near the Chaser sets it jumping to one of the four sprites its level record names. */
    @Test
    public void chaserTeleportsToItsWaypoints() throws Exception
    {
        GameHarness.newGame();
        Chaser chaser = GameHarness.find(Chaser.class);
        World.player.setPosition((short)(chaser.attributes[8] - 30), chaser.attributes[9]);
        GameHarness.waitFor("a jump to a waypoint", () -> {
            // Attributes 60..63 hold the ids of the four waypoint sprites.
            for (int i = 60; i < 64; i++)
            {
                Sprite w = World.getSprite(chaser.attributes[i]);
                // The chaser is excluded, so its own position never counts as a match.
                if (w != chaser && w.attributes[8] == chaser.attributes[8] && w.attributes[9] == chaser.attributes[9])
                    return true;
            }
            return false;
        }, 15000);
    }

    /** Job 4: the pet keeps by the hero and shoots at what the hero aims at. */
    @Test
    public void petFollowsTheHeroAndShootsHisTarget() throws Exception
    {
        GameHarness.newGame();
        PlayerHero hero = World.player;
        Monster pet = hero.pet;
        Enemy wanderer = GameHarness.find(Wanderer.class);
        faceFrom(wanderer, 90);
        assertTrue("the pet by the hero", Math.abs(pet.attributes[8] - hero.attributes[8]) < 160
            && Math.abs(pet.attributes[9] - hero.attributes[9]) < 120);
        GameHarness.press(42);
        GameHarness.waitFor("the aim on the Wanderer", () -> hero.target == wanderer, 2000);
        GameHarness.waitFor("the pet's shot", () -> wanderer.attacker == pet, 5000);
        assertTrue(wanderer.counters[5] < wanderer.counters[6]);
    }

    /** Job 4: the hero at 0 hp dies, the game-over screen shows, then the main menu. */
    @Test
    public void heroDeathLeadsThroughGameOverToTheMainMenu() throws Exception
    {
        GameHarness.newGame();
        PlayerHero hero = World.player;
        // At 1 hp the Warrior's first hit is lethal.
        hero.counters[5] = 1;
        faceFrom(GameHarness.find(Warrior.class), 24);
        // State 5 is game over and state 2 the main menu.
        GameHarness.waitFor("game over", () -> World.state == 5, 20000);
        assertTrue(hero.hasFlag(Sprite.FLAG_DEAD));
        assertEquals(0, hero.counters[5]);
        GameHarness.waitFor("the main menu", () -> World.state == 2, 10000);
        assertNull("the game is dropped", World.player);
    }
}
