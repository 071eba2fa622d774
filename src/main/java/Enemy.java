import javax.microedition.lcdui.Graphics;

/**
 * A combat actor: the hero, his pet and every enemy. Adds states 5 attack, 6 hurt, 7 block and
 * 8 death to the grid mover, and the hit, damage and death rules.
 *
 * Counters used here: 5 hp, 6 max hp, 7 mp, 8 max mp, 1 attack speed-up, 10 experience given on
 * death, 12 index into Flags.values bumped on death (0 or below: none), 13/14 hp/mp bonus,
 * 17/19 attack and bonus, 18/20 defence and bonus, 21 drop chance in percent, 22 drop kind
 * (ItemDrop.create: 0 equipment, 1 item, 2 gold), 23 drop level or gold amount, 24/25 small and
 * large soul orbs released on death.
 */
public abstract class Enemy extends GridMover implements HitSource {
    /** Ticks a sprite is frozen after a hit lands on it. */
    private static final int HIT_STOP = 2;
    /** How long a floating text rises before the next one shows. */
    private static final int MESSAGE_TICKS = 20;

    public Enemy target;
    public Enemy attacker;
    public boolean initialized;
    /** Still alive and targetable; refreshed every tick. */
    public boolean active;
    public boolean onScreen;
    /** Animation group of the attack state 5 (for the hero the combo stage). */
    public byte variant;
    /** Animation group of the hurt state 6. */
    public byte subState;
    /** Ticks before turning to the target again; counts down every tick. */
    public byte holdTicks;
    /** Attack cooldown; counts down every tick. */
    public short actionTimer;
    public short shotsLeft;
    /** Facing of the last attacker. */
    public short hurtDirection;
    public int attackTicks;
    public int pathTimer;
    public int wanderDelay;
    public int charges;
    public int destX;
    public int destY;
    /** Status locks; [2] forbids acting (no input, no block). */
    public boolean[] immune = new boolean[3];

    private int messageTicks = 0;
    /** Hit sparks drawn over the sprite from shape 1: [0] effect, [1] hit mark; -1 = none. */
    private short[] effectIds = { -1, -1 };
    private short[][] effectStates = new short[2][2];
    private short[] attackBox = new short[4];

    /**
     * Order matters here. The dying flag is cleared before active is computed, so a sprite healed
     * above zero hp counts as active on this same tick.
     */
    public boolean updateState() {
        // FLAG_DYING lasts while hp is at zero; a sprite brought back to life loses it.
        if (counters[5] > 0) {
            clearFlag(FLAG_DYING);
        }
        active = hasFlag(FLAG_ACTIVE) && !hasFlag(FLAG_DYING | FLAG_DEAD);
        // Both timers count down before the state runs, so a cooldown of 1 has already run out
        // when the state hooks look at it.
        if (actionTimer > 0) {
            actionTimer--;
        }
        if (holdTicks > 0) {
            holdTicks--;
        }
        // States 5 to 8 run only when the grid mover did not take the tick. They always report the
        // tick as taken.
        boolean consumed = super.updateState();
        if (!consumed) {
            switch (attributes[3]) {
                case 5:
                    onAttack();
                    return true;
                case 6:
                    onRecover();
                    return true;
                case 7:
                    onDefend();
                    return true;
                case 8:
                    // The death runs once, after the death animation has played.
                    if (!hasFlag(FLAG_DEAD) && tickCount > 1 && isIdle()) {
                        onEnd();
                    }
                    return true;
            }
        }
        return consumed;
    }

    /** State 5 hook. */
    public void onAttack() {
    }

    /** State 6 hook: the hurt ends once its animation has played. */
    public void onRecover() {
        if (tickCount > 1 && isIdle()) {
            subState = 0;
            setState((short) 0);
        }
    }

    /** State 7 hook (block). */
    public void onDefend() {
    }

    /**
     * Death, run once when the death animation is over: the hero gets the experience, the kill
     * counter, the drop and the soul orbs are given, and the body stays on its last frame.
     */
    public void onEnd() {
        // FLAG_DEAD is set first so the state-8 check never runs the death twice. It is set even
        // for the hero, who then gets no rewards.
        setFlag(FLAG_DEAD);
        holdLastFrame(true);
        PlayerHero hero = World.player;
        // With no hero loaded, or when the hero himself dies, nobody gets experience, drop or
        // orbs.
        if (hero == null || hero == this) {
            return;
        }
        hero.addExperience(this);
        if (counters[12] > 0) {
            // Flags.values has 128 entries, so counters[12] must stay below 128.
            Flags.values[counters[12]]++;
        }
        // A chance of 100 or more always drops, since roll is randomInt(100) < chance.
        if (counters[21] > 0 && GameUtil.roll(counters[21])) {
            ItemDrop drop = ItemDrop.create((byte) counters[22], counters[23]);
            if (drop != null) {
                drop.setPosition(attributes[8], attributes[9]);
            }
        }
        if (counters[24] > 0) {
            Minion.spawn(hero, this, counters[24], (byte) 0);
        }
        if (counters[25] > 0) {
            Minion.spawn(hero, this, counters[25], (byte) 1);
        }
    }

    /** Hook for PlayerHero. */
    public void refresh() {
    }

    /** Whether this can be hit now: alive and not dying. */
    public boolean canTarget(HitSource source) {
        // State 8 blocks hits even after a heal has cleared FLAG_DYING.
        return !hasFlag(FLAG_DYING | FLAG_DEAD) && attributes[3] != 8;
    }

    /** A melee strike by attacker; true when it took effect. */
    public boolean onHitBy(Enemy attacker) {
        if (!canTarget(attacker)) {
            return false;
        }
        takeHit(attacker.getAttackPower(), attacker, (byte) attacker.getAttackMode());
        return true;
    }

    /** A projectile or tracer hit (its damage is in cells[7]); true when it took effect. */
    public boolean onHit(SpriteBase shot) {
        if (!canTarget(shot.parent)) {
            return false;
        }
        // Shots always pass mode 0, so they never knock down.
        takeHit(shot.cells[7], shot.parent, (byte) 0);
        return true;
    }

    private void takeHit(int attack, Enemy source, byte mode) {
        attacker = source;
        takeDamage(attack, getDefense(), source);
        moveDelay = HIT_STOP;
        // The state is picked after takeDamage, because that is where FLAG_DYING is set at 0 hp.
        if (hasFlag(FLAG_DYING)) {
            setState((short) 8);
        } else {
            startHurt(source, mode);
            setState((short) 6);
        }
    }

    /**
     * Damage is attack minus defence, at least 1; a hero's critical chance (getCritChance, percent)
     * doubles it. At 0 hp the sprite is marked FLAG_DYING.
     */
    public void takeDamage(int attack, int defense, Enemy source) {
        // The crit doubles before the floor of 1. For example, attack 10 and defence 4 give 6, or
        // 12 on a crit; attack 3 and defence 8 give -5, which is raised to 1.
        int damage = attack - defense;
        if (source instanceof PlayerHero && GameUtil.roll(((PlayerHero) source).getCritChance())) {
            damage <<= 1;
        }
        if (damage < 1) {
            damage = 1;
        }
        counters[5] -= damage;
        if (counters[5] <= 0) {
            counters[5] = 0;
            setFlag(FLAG_DYING);
        }
    }

    /** Attack value. */
    public int getAttackPower() {
        return counters[17] + counters[19];
    }

    public int getDefense() {
        return counters[18] + counters[20];
    }

    /** Kind of the current attack; 2 and above are heavy and knock down. */
    public int getAttackMode() {
        return variant;
    }

    /** Enters the hurt: heavy hits pick the knocked-down group, and the sprite faces src. */
    public void startHurt(Enemy src, byte mode) {
        // Modes 0 and 1 pick hurt group 0; mode 2 and above pick group 1.
        subState = (byte) (mode >= 2 ? 1 : 0);
        setFrameAndApply(directionTo(src, 0));
    }

    /** Hurt movement: steps away from the facing by the frame's step (nibble 2). */
    public void knockBack() {
        int saved = counters[16];
        // counters[16] holds the frame step only for this tryMove call; the saved value is put
        // back after it.
        counters[16] = getAnimation().getFrameStep(attributes[7], frameOffset[0]);
        tryMove(backDirection());
        counters[16] = saved;
    }

    /** A light hit only stuns: the hurt animation plays in place. */
    public void flinch() {
    }

    /** Frozen by a hit that just landed. */
    public boolean isStopped() {
        return moveDelay > 0;
    }

    /** Extra ticks per tick for the attack animation. */
    public int getTickRate() {
        return counters[1];
    }

    /** The opponent: the hero, or his pet when that is nearer. */
    public Enemy findTarget() {
        PlayerHero hero = World.player;
        // World.player must not be null here.
        Monster pet = hero.pet;
        // The pet wins only when it is strictly nearer; on a tie the hero is chosen.
        if (pet != null && pet.active && distanceTo(pet) < distanceTo(hero)) {
            return pet;
        }
        return hero;
    }

    private int distanceTo(Sprite s) {
        return GameUtil.distance(Math.abs(s.attributes[8] - attributes[8]), Math.abs(s.attributes[9] - attributes[9]));
    }

    public void faceTarget(Sprite t) {
        if (t != null) {
            setFrameAndApply(directionTo(t, 0));
        }
    }

    /** The hero stands inside this sprite's bounds. */
    public boolean isHeroInBounds() {
        return overlaps(World.player);
    }

    /** Melee strike: t is hit when the attack box of this frame meets its body box. */
    public void strike(Sprite t) {
        if (!(t instanceof Enemy) || !loadAttackBox()) {
            return;
        }
        short[] body = t.getBoundingBox();
        if (body != null && GameUtil.boxesOverlap(attackBox, body)) {
            ((Enemy) t).onHitBy(this);
        }
    }

    /** The attack box (box B) of the current frame in world coordinates; false when empty. */
    private boolean loadAttackBox() {
        SpriteAnimation anim = getAnimation();
        if (anim == null) {
            return false;
        }
        short[] box = anim.getBox((byte) 2, attributes[7], frameOffset[0]);
        // A box with zero width or height means this frame has no attack.
        if (box[0] == box[2] || box[1] == box[3]) {
            return false;
        }
        // The box is copied so that the mirroring and offset below never write into the array
        // getBox returned.
        System.arraycopy(box, 0, attackBox, 0, 4);
        // Mirrored frames flip the x edges, as getBoundingBox does.
        short f = attributes[15];
        if (f == 1 || f == 5 || f == 7 || f == 9 || f == 11 || f == 13 || f == 14) {
            // Mirroring negates and swaps the x edges, so -4..10 becomes -10..4.
            short x1 = (short) -attackBox[0];
            attackBox[0] = (short) -attackBox[2];
            attackBox[2] = x1;
        }
        GameUtil.offsetBox(attackBox, attributes[8], attributes[9]);
        return true;
    }

    /** Action-frame hook of the attack: the melee strike on the target. */
    public void beginAttack() {
        // The strike happens only on the action frame, so one swing hits at most on that frame.
        if (target != null && isActionFrame()) {
            strike(target);
        }
    }

    /** A target to act on is there. */
    public boolean isReady() {
        return target != null && target.active;
    }

    /** Where shots start: the middle of the attack box, or the position. */
    public short[] spawnPoint() {
        short[] p = new short[] { attributes[8], attributes[9] };
        if (loadAttackBox()) {
            // This is the box centre; 10,0..20,8 gives (15, 4). The shift floors negative sums.
            p[0] = (short) ((attackBox[0] + attackBox[2]) >> 1);
            p[1] = (short) ((attackBox[1] + attackBox[3]) >> 1);
        }
        return p;
    }

    /** Adds a floating text over the sprite (type 0 yellow, others white). */
    public void addMessage(int type, String text) {
        messages.addElement(new Object[] { text, type == 0 ? Boolean.TRUE : Boolean.FALSE });
    }

    /** Starts a hit spark (shape 1, entry id) over the sprite. */
    public void addEffect(int id, int frame) {
        startEffect(0, id, frame);
    }

    /** Starts a hit mark (shape 1, entry id) over the sprite. */
    public void addHitMark(int id, int frame) {
        startEffect(1, id, frame);
    }

    private void startEffect(int slot, int id, int frame) {
        effectIds[slot] = (short) id;
        effectStates[slot][0] = (short) frame;
        effectStates[slot][1] = 0;
    }

    public SpriteAnimation drawSprite(Graphics g, int x, int y) {
        SpriteAnimation anim = super.drawSprite(g, x, y);
        drawOverlay(g, x, y);
        drawBlink(g, x, y);
        for (int i = 0; i < 2; i++) {
            if (effectIds[i] >= 0 && ResourceLoader.shapes[1] != null) {
                SpriteAnimation fx = ResourceLoader.shapes[1];
                fx.drawCellOffset(g, effectIds[i], effectStates[i][0], x, y, false);
                fx.advance(effectIds[i], effectStates[i]);
                // advance wraps to frame 0 tick 0 when the animation is over.
                if (effectStates[i][0] == 0 && effectStates[i][1] == 0) {
                    effectIds[i] = -1;
                }
            }
        }
        // Only the oldest message is drawn. It rises one pixel per draw from 40 above y and is
        // dropped after 21 draws (offsets 0..20). It is timed by draws, not by ticks.
        if (messages.size() > 0) {
            Object[] m = (Object[]) messages.elementAt(0);
            int color = m[1] == Boolean.TRUE ? 0xFFFF00 : 0xFFFFFF;
            GameUtil.drawText(g, (String) m[0], x, y - 40 - messageTicks, Graphics.HCENTER | Graphics.TOP, color, 0);
            if (++messageTicks > MESSAGE_TICKS) {
                messages.removeElementAt(0);
                messageTicks = 0;
            }
        }
        return anim;
    }

    /** Animation index of the attack for the hit-effect tables: 8 facings per group. */
    public int getAnimFrame() {
        // This is variant * 8 + facing, so variant 2 with facing 3 gives 19. It relies on the
        // facing staying in 0..7.
        return (variant << 3) + attributes[15];
    }

    /** Step of the dash this frame (nibble 2 of the frame). */
    public int getDashStep() {
        return getAnimation().getFrameStep(attributes[7], frameOffset[0]);
    }

    /** Facing after a spin: toward the target, or the current one. */
    public int getFacingDirection() {
        return target != null ? directionTo(target, 0) : attributes[15];
    }

    public int getHp() {
        return counters[5];
    }

    public int getMaxHp() {
        return counters[6] + counters[13];
    }

    public int getMp() {
        return counters[7];
    }

    public int getMaxMp() {
        return counters[8] + counters[14];
    }

    /** Heals by amount, up to the maximum. */
    public void heal(short amount) {
        // The cap is getMaxHp, which includes the bonus counters[13].
        counters[5] = Math.min(counters[5] + amount, getMaxHp());
    }
}
