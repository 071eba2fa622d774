/*
 * Player-controlled map sprite that turns key input into walking, melee combos, ranged shots,
 * dashes and tile pushing, and also keeps its inventory, equipment, buffs and save data. Each tick
 * updateState reads keys into an actionState code, updateAction turns that code into a sprite
 * state through setState, and applyFrame picks the image from animFrameTable by state, sub-offset
 * and facing. Stats live in the inherited counters array, which initFrame allocates and fills;
 * applyItem and applyLevelStats write into the same slots. The drawing calls drawSprite and
 * updateEffects also tick buff timers, the afterimage trail and the aim marker, while hitEnemiesIn
 * resolves contacts for the dash, combo finishers and the melee hit effect. save and restore must
 * write and read the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerHero extends AbstractMapLayer
{
    /**
     * Four consecutive single bits starting at Sprite.flagCounter, so each can be set, tested
     * against attributes[2] and cleared on its own.
     */
    private static int        invincibleFlag    = (1 << Sprite.flagCounter);
    public static final int   shieldBuffFlag    = (1 << (Sprite.flagCounter + 1));
    public static final int   rageBuffFlag      = (1 << (Sprite.flagCounter + 2));
    public static final int   stunBuffFlag      = (1 << (Sprite.flagCounter + 3));
    /**
     * One row per state value in attributes[3]; each row holds 8 frames per sub-offset, read at
     * (offset << 3) + facing. Row 5 has 48 entries for variants 0..5, row 6 has 16 for two
     * subStates, row 13 has 24 for pushState 0..2, row 15 has 16 for chargeState 0..1. Rows 9 and
     * 10 are empty, so applyFrame leaves the image as it is in those states.
     */
    private static short[][]   animFrameTable     = {
            { 0, 0, 1, 2, 0, 0, 0, 0 },
            { 0, 0, 1, 2, 0, 0, 0, 0 },
            { 0, 0, 1, 2, 0, 0, 0, 0 },
            { 3, 3, 4, 5, 3, 3, 3, 3 },
            { 3, 3, 4, 5, 3, 3, 3, 3 },
            { 9, 9, 10, 11, 9, 9, 9, 9, 12, 12, 13, 14, 12, 12, 12, 12, 15, 15, 16, 17, 15, 15, 15, 15, 18, 18, 19, 20, 18, 18, 18, 18, 21, 21, 22, 23, 21, 21, 21, 21, 24, 24, 25, 26, 24, 24, 24, 24 },
            { 34, 34, 35, 36, 34, 34, 34, 34, 37, 37, 38, 39, 37, 37, 37, 37 },
            { 0, 0, 1, 2, 0, 0, 0, 0 },
            { 43, 43, 44, 45, 43, 43, 43, 43 },
            new short[0],
            new short[0],
            { 40, 40, 41, 42, 40, 40, 40, 40 },
            { 50, 50, 50, 50, 50, 50, 50, 50 },
            { 91, 91, 92, 93, 91, 91, 91, 91, 85, 85, 86, 87, 85, 85, 85, 85, 88, 88, 89, 90, 88, 88, 88, 88 },
            { 91, 91, 92, 93, 91, 91, 91, 91 },
            { 80, 80, 81, 82, 83, 83, 84, 84, 27, 27, 28, 29, 30, 30, 31, 31 },
            { 75, 75, 76, 77, 78, 78, 79, 79 }
    };
    /**
     * Given level - 1 each time checkLevelUp raises the hero's level.
     */
    public Monster            pet;
    /**
     * Counts live ticks; every seventh tick with counters[66] at or below 0 switches counters[51]
     * back to the type of equipSlots[0]. Written by save and read by restore.
     */
    private int               tickCount;
    /**
     * Action code chosen from input each tick and turned into a sprite state by updateAction: -1
     * or 0 idle, 1 walk, 2 dash, 3 melee, 4 queue the next combo hit, 9 hurt, 11 push, 13 start
     * shooting, 14 keep aiming.
     */
    private short             actionState;
    /**
     * Static and saved; while true applyFrame sets no image, onAttack forces actionState to -1 and
     * updateAction will not start the melee state.
     */
    private static boolean    paused            = false;
    public static boolean     doubleExpMode      = false;
    public static boolean     debugMode          = false;
    /**
     * Indexed by item category 0..2; applyItem stores each item it applies in its category's slot.
     */
    public Equipment[]        equipSlots         = new Equipment[3];
    /**
     * Inventory split by category: equipments holds category 0, potions category 1, materials
     * category 2, as filed by obtainItem and storeItem.
     */
    private Vector            potions            = new Vector();
    private Vector            equipments         = new Vector();
    private Vector            materials          = new Vector();
    /**
     * Filled by SpriteAnimation.advance for the counters[65] overlay; both entries 0 marks the
     * overlay as finished.
     */
    private short[]           spriteInfo         = new short[2];
    /**
     * 0 while chargeTimer runs down in state 15, 1 once charged; it is also the frame offset of
     * state 15 and stops faceTarget in tryShoot.
     */
    private byte              chargeState        = 0;
    public boolean            walkEnabled           = true;
    /**
     * Set in onAttack when actionState is 4 and cleared by every setState, so only a press made
     * during the current combo swing carries into the next one.
     */
    private boolean           attackPending        = false;
    /**
     * Reset by applyFrame; in state 16 it counts ticks without a target and sends the hero back to
     * state 0 after more than 15.
     */
    private int               idleCounter         = 0;
    /**
     * One row per weapon kind from Equipment.itemTable[..][13], indexed by getAnimFrame to pick
     * the hit effect frame.
     */
    private static final short[][]   hitEffectFrames    = { { 0, 0, 1, 2, 0, 0, 0, 0, 3, 3, 4, 5, 3, 3, 3, 3 }, { 0, 0, 1, 2, 0, 0, 0, 0, 3, 3, 4, 5, 3, 3, 3, 3 }, { 0, 0, 1, 2, 0, 0, 0, 0, 3, 3, 4, 5, 3, 3, 3, 3 }, { 0, 0, 1, 2, 0, 0, 0, 0, 3, 3, 4, 5, 3, 3, 3, 3 } };
    private SpriteObject      hitEffect           = new SpriteObject();
    private boolean           effectActive        = false;
    /**
     * -1 when no skill is in use; when 0..3, getAttackPower reads the skill's stat and
     * hitEnemiesIn credits hits to counters[80 + activeSlot].
     */
    private int               activeSlot         = -1;
    private static final short[]      noTargets          = new short[0];
    public static boolean     comboReady          = false;
    /**
     * Afterimage trail of three entries of five shorts (image, frame offset, x, y, facing); an
     * image of -1 marks an empty entry.
     */
    private short[]           effectQueue         = new short[15];
    /**
     * Write position in effectQueue, stepping by 5 and wrapping from 15 back to 0.
     */
    private byte              queueIndex;
    private byte              currentFrame;
    private static int[]      slotOrder           = { 0, 1, 2, 3 };
    private static short[][]  cooldownTable;
    /**
     * Per-buff animation state for buffs 0..3, advanced by drawBuffs; buffTimers, buffCooldowns
     * and buffStats use the same buff index.
     */
    private short[][]         buffAnimState       = new short[4][2];
    private short[]           buffTimers          = new short[4];
    private short[]           buffCooldowns       = new short[4];
    /**
     * Stat bonus of each buff; drawBuffs takes columns 0..4 back from counters 17, 18, 16, 59 and
     * 58 when the buff runs out.
     */
    private short[][]         buffStats           = new short[4][5];
    /**
     * -1 means the buff is drawn with no sprite; all four start that way.
     */
    private static short[]    buffSpriteIds       = { -1, -1, -1, -1 };
    /**
     * Static; holds the attack mode of the last enemy that hit the hero, read by onRecover to
     * choose knockBack or flinch.
     */
    private static byte       attackMode          = 0;
    /**
     * One cooldown per skill slot, counted down by one per tick while cooldown is at or below 0
     * and stopping at 0.
     */
    private int[]             skillCooldowns      = new int[4];
    Tile                      grabbedTile         = null;
    /**
     * 0 holding a tile, 1 pushing, 2 pulling, -1 released; also the frame offset of state 13.
     */
    private static byte       pushState;
    /**
     * Sprite ids of up to four target candidates found by findNearbyTargets, with nearbyScores in
     * step and nearbyIndex selecting the current one.
     */
    private short[]           nearbyIds           = new short[4];
    private short[]           nearbyScores        = new short[4];
    private byte              nearbyCount;
    private byte              nearbyIndex;
    /**
     * Set to fireParams[3] when the target is cycled and to fireParams[4] after each shot; while
     * nonzero, aimed shots use the aim marker damage and random spread.
     */
    private static int        effectCooldown;
    /**
     * Static tick count for charging in state 15; it starts at 60 and is set back to 60 once a
     * charged shot sequence goes idle.
     */
    private static int        chargeTimer         = 60;
    /**
     * Copy of aimMarker.frameIndex (0..2), used as the index into fireParams for aimed shot
     * damage.
     */
    private byte              aimFrame            = 0;
    private SpriteObject      aimMarker           = null;
    /**
     * Shot origin relative to the hero's position and body height, recomputed from the bounding
     * box on every shot.
     */
    private int               offsetX             = 0;
    private int               offsetY             = 0;
    private int               bodyHeight          = 0;
    /**
     * Indices 0..2 are shot damages picked by aimFrame, 3 and 4 are effect cooldowns, 5 is the
     * half-width of random angle spread.
     */
    private static short[]    fireParams          = { 20, 30, 40, 16, 8, 3 };
    
    /**
     * Sum of counters[58], which applyLevelStats sets to 15 at level 1, and counters[85].
     */
    public final int getCritChance(){
    	return counters[58] + counters[85];
    }

    /**
     * Only installs the frame table; counters is allocated later by initFrame.
     */
    public PlayerHero()
    {
        setFrames(animFrameTable);
    }

    /**
     * Clamps counters[11] to 0..999999, for example 999990 + 20 gives 999999 and 30 - 50 gives 0;
     * the result is true in every case.
     */
    public final boolean addGold(int amount)
    {
        int gold = counters[11] + amount;
        if (gold > 999999)
        {
            gold = 999999;
        }
        else if (gold < 0)
        {
            gold = 0;
        }
        counters[11] = gold;
        return true;
    }

    /**
     * Records the item's type index in a category counter, then copies the stats listed for its
     * category into counters. Stats whose slot is 5 are added, all others overwrite. For category
     * 2 the previous item's itemTable column 12 is first taken off counters[5], so with
     * counters[5] at 250, an old value of 30 and a new slot-5 stat of 40 the result is 260.
     */
    public final void applyItem(Equipment item)
    {
        switch (item.getCategory())
        {
            case 0:
                counters[51] = item.getTypeIndex();
                break;
            case 1:
                counters[50] = item.getTypeIndex();
                break;
            case 2:
                counters[5] -= Equipment.itemTable[counters[52]][12];
                counters[52] = item.getTypeIndex();
                break;
            default:
                break;
        }

        // The attribute ids for this category; Equipment.statSlots maps each one to the counters
        // index it writes.
        byte[] attrs = Equipment.categoryAttributes[item.getCategory()];
        for (int i = 0; i < attrs.length; i++)
        {
            byte attrId = attrs[i];
            if (Equipment.statSlots[attrId] == 5)
            {
                counters[Equipment.statSlots[attrId]] += item.getStat(attrId);
            }
            else
            {
                counters[Equipment.statSlots[attrId]] = item.getStat(attrId);
            }
        }

        // counters[5] is kept at least 1, so the subtraction above cannot leave it at 0 or below.
        counters[5] = counters[5] > 0 ? counters[5] : 1;
        equipSlots[item.getCategory()] = item;
    }

    /**
     * Builds the item, stamps it with a serial, files it in its category's vector and, for ids
     * 1..3, shows a message with the item's name; initFrame passes the result straight to
     * applyItem.
     */
    public final Equipment obtainItem(int itemId)
    {
        Equipment e = null;
        e = Equipment.create(itemId);
        // The cast keeps only the low 32 bits of the clock, so two items created in the same
        // millisecond share a serial.
        e.serial = (int)System.currentTimeMillis();

        switch (e.getCategory())
        {
            case 0:
                equipments.addElement(e);
                break;
            case 1:
                potions.addElement(e);
                break;
            case 2:
                materials.addElement(e);
                break;
            default:
                break;
        }

        // ids 1, 2 and 3 announce the pickup; other ids are added without a message.
        if (itemId > 0 && itemId <= 3)
        {
            StringBuffer s = new StringBuffer();
            s.append("获得“");
            s.append(e.getName());
            s.append("”");
            Dialog.showMessage(s.toString(), null, null, 0);
        }

        return e;
    }

    /**
     * Files an existing item by category without a new serial or a message; categories other than
     * 0..2 are not stored.
     */
    public final void storeItem(Equipment e)
    {
        switch (e.getCategory())
        {
            case 0:
                equipments.addElement(e);
                break;
            case 1:
                potions.addElement(e);
                break;
            case 2:
                materials.addElement(e);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the inventory vector itself for the item's category, so changes to it change the
     * hero's inventory; categories other than 0..2 give null.
     */
    public final Vector getItemList(Equipment e)
    {
        Vector v = null;
        switch (e.getCategory())
        {
            case 0:
                v = equipments;
                break;
            case 1:
                v = potions;
                break;
            case 2:
                v = materials;
                break;
            default:
                break;
        }
        return v;
    }

    public final void initFrame()
    {
        // counters must be allocated before super.initFrame(), which may fill some of them.
        counters = new int[99];
        super.initFrame();
        // counters[15] and counters[16] both start at the value of attributes[16].
        counters[15] = counters[16] = attributes[16];
        counters[59] = attributes[19];
        counters[10] = 0;
        counters[11] = 1;
        counters[1] = attributes[17];
        counters[2] = attributes[18];
        counters[46] = 10;
        counters[53] = -1;
        counters[54] = -1;
        counters[55] = -1;
        counters[56] = 0;
        counters[57] = 0;
        counters[63] = 100;
        counters[26] = 0;
        counters[27] = 0;
        counters[28] = 0;
        counters[32] = 0;
        counters[33] = 0;
        counters[34] = 0;
        counters[29] = 0;
        counters[30] = 0;
        counters[31] = 0;
        counters[37] = 0;
        counters[35] = 0;
        counters[36] = 0;
        counters[13] = 0;
        counters[66] = 100;
        counters[67] = 100;
        counters[71] = counters[73] = 3;
        counters[67] = 100;
        counters[84] = 0;
        counters[65] = -1;
        counters[86] = 100;
        // Level 1 stats are applied before the starting items, because applyLevelStats overwrites
        // counters 5, 6, 9, 17, 18 and 48 and would wipe item bonuses added earlier.
        applyLevelStats(1);
        // Each starting item goes through obtainItem and then applyItem, and applyItem replaces
        // counters[50] and counters[51] with the type indices of the items actually created.
        counters[50] = 20;
        counters[51] = 0;
        applyItem(obtainItem(counters[50]));
        applyItem(obtainItem(counters[51]));
        applyItem(obtainItem(40));
        counters[89] = 0;
        counters[90] = 0;
        counters[91] = 0;
        counters[92] = 0;
        counters[93] = 0;
        counters[94] = 0;
        counters[95] = 0;
        counters[96] = 0;
        counters[97] = 0;
        counters[98] = 3;
        // Marks all three trail entries empty so drawSprite draws no stale afterimages.
        clearEffectQueue();
        counters[60] = attributes[20];
        counters[61] = 0;
        counters[62] = 15;
        counters[64] = 0;
        // -1 leaves no overlay animation running until setSpriteId is called.
        counters[65] = -1;
    }

    /**
     * Starts an overlay animation from sheet 1 that drawSprite plays until it reports frame and
     * offset both 0.
     */
    public final void setSpriteId(int id)
    {
        counters[65] = id;
    }

    /**
     * Draws the overlay from counters[65], the afterimage trail when counters[61] is 2, then the
     * buffs and the hero sprite in an order set by the invincible flag; returns the sheet from the
     * base drawSprite.
     */
    public final SpriteAnimation drawSprite(Graphics g, int screenX, int screenY)
    {
        if (counters[65] >= 0)
        {
            SpriteAnimation anim = ResourceLoader.shapes[1];
            anim.advance((short)counters[65], spriteInfo);
            // A result of (0, 0) ends the overlay by setting counters[65] back to -1, so it is not
            // advanced again.
            if (spriteInfo[0] == 0 && spriteInfo[1] == 0)
            {
                counters[65] = -1;
            }
            else
            {
                anim.drawCellOffset(g, counters[65], spriteInfo[0], screenX, screenY, false);
            }
        }

        // Only counters[61] == 2 records and draws the trail; drawBuffs sets counters[61] to 0
        // when a buff expires, ending it.
        if (counters[61] == 2)
        {
            currentFrame++;
            // afterimage trail: frame, offset, x, y, direction per entry
            effectQueue[queueIndex] = attributes[7];
            effectQueue[queueIndex + 1] = frameOffset[0];
            effectQueue[queueIndex + 2] = attributes[8];
            effectQueue[queueIndex + 3] = attributes[9];
            effectQueue[queueIndex + 4] = attributes[15];
            // Example: after writing at index 10 the index becomes 15, equal to the length, and
            // wraps to 0, so the oldest entry is overwritten next.
            queueIndex += 5;
            if (queueIndex == effectQueue.length)
            {
                queueIndex = 0;
            }

            // All three entries are drawn, including the one just written; entries still at -1 are
            // skipped.
            for (int i2 = 0; i2 < effectQueue.length; i2 += 5)
            {
                if (effectQueue[i2] != -1)
                {
                    // Positions are stored in world coordinates and the current camera is
                    // subtracted at draw time, so afterimages stay put as the camera moves; facing
                    // 1 is drawn mirrored.
                    ResourceLoader.shapes[attributes[6]].drawCellAt(
                        g, effectQueue[i2], effectQueue[i2 + 1],
                        effectQueue[i2 + 2] - Camera.getCameraX(),
                        effectQueue[i2 + 3] - Camera.getCameraY(),
                        effectQueue[i2 + 4] == 1);
                }
            }
        }

        // With the invincible flag the buffs are drawn beneath the hero, otherwise over it;
        // exactly one of the two calls runs, even when drawBuffs clears the flag.
        boolean beneath = hasFlag(invincibleFlag);
        if (beneath){
        	drawBuffs(g, screenX, screenY);
        }
        
        SpriteAnimation sheet = super.drawSprite(g, screenX, screenY);
        
        if (!beneath){
        	drawBuffs(g, screenX, screenY);
        }
        return sheet;
    }

    /**
     * Returns true when the hero accepts the contact. In state 5 with variant 2..5 contact is
     * refused outright; states 0, 2, 3, 5, 9, 14, 15 and 16 take it, and every other state
     * refuses.
     */
    public final boolean onHitBy(Enemy enemy)
    {
        if (attributes[3] == 5 && (variant == 2 || variant == 3 || variant == 4 || variant == 5))
        {
            return false;
        }
        switch (attributes[3])
        {
            case 0:
            case 2:
            case 3:
            case 5:
            case 9:
            case 14:
            case 15:
            case 16:
            {
                // Damage and hurt state are skipped while the invincible flag is set, but the
                // counters[66] gain below still happens.
                if ((attributes[2] & invincibleFlag) != invincibleFlag)
                {
                    // A hit that leaves the hero dying switches to state 8; otherwise the hurt
                    // direction and the enemy's attack mode are stored and the hero enters hurt
                    // state 6.
                    takeDamage(enemy.getAttackPower(), getDefense(), enemy);
                    if (hasFlag(Sprite.FLAG_DYING))
                    {
                        setState((short)8);
                    }
                    else
                    {
                    	hurtDirection = enemy.attributes[15];
                        // Kept in the static field so onRecover can choose knockBack for mode 2
                        // and flinch for others.
                        attackMode = (byte)enemy.getAttackMode();
                        startHurt(enemy, attackMode);
                        setState((short)6);
                    }
                }
                // Each contact gives 5 toward counters[66], up to counters[67].
                if (counters[66] < counters[67])
                {
                	counters[66] = Math.min(counters[66] + 5, counters[67]);
                }
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Uses the same state set as onHitBy (0, 2, 3, 5, 9, 14, 15, 16), without its extra rule for
     * combo variants, before deferring to the base check.
     */
    public final boolean canTarget(HitSource source)
    {
        if ((attributes[3] != 0)
            && (attributes[3] != 3)
            && (attributes[3] != 9)
            && (attributes[3] != 2)
            && (attributes[3] != 5)
            && (attributes[3] != 16)
            && (attributes[3] != 15)
            && (attributes[3] != 14))
        {
            return false;
        }
        return super.canTarget(source);
    }

    /**
     * Wraps the base setState: entering state 9 first works out the dash destination, every state
     * but 8 resets speed to 50, and attackPending is cleared afterwards.
     */
    public final void setState(short state)
    {
        if (state == 9)
        {
            // dash: find the farthest free tile in the facing direction
            short direction = attributes[15];
            short x = attributes[8];
            short y = attributes[9];
            int range = 0;
            int fixX = -1;
            int fixY = -1;
            int tileW = TileMap.getTileWidth();
            int tileH = TileMap.getTileHeight();

            int[] collisions = null;

            switch (direction)
            {
                case 0:
                {
                    // Entry 0 is the hero's own tile and is counted as free; entries 1 onward hold
                    // collision types of the tiles further along the facing direction.
                    collisions = new int[x / tileH - (x - range) / tileH + 1];
                    collisions[0] = 0;
                    for (int j = 1; j < collisions.length; j++)
                    {
                        collisions[j] = TileMap.getCollisionType((x / tileW - j) * tileW, y);
                    }
                    break;
                }
                case 1:
                {
                    collisions = new int[(x + range) / tileH - x / tileH + 1];
                    collisions[0] = 0;
                    for (int j = 1; j < collisions.length; j++)
                    {
                        collisions[j] = TileMap.getCollisionType((x / tileW + j) * tileW, y);
                    }
                    break;
                }
                case 2:
                {
                    collisions = new int[y / tileH - (y - range) / tileH + 1];
                    collisions[0] = 0;
                    for (int j = 1; j < collisions.length; j++)
                    {
                        collisions[j] = TileMap.getCollisionType(x, (y / tileH - j) * tileH);
                    }
                    break;
                }
                case 3:
                {
                    collisions = new int[(y + range) / tileH - y / tileH + 1];
                    collisions[0] = 0;
                    for (int j = 1; j < collisions.length; j++)
                    {
                        collisions[j] = TileMap.getCollisionType(x, (y / tileH + j) * tileH);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }

            // targetIndex ends at the last entry whose bit 0 is clear, and the scan stops after
            // the first entry with bit 1 set. Example: {0, 1, 0, 3} gives 0, skips 1, takes 2,
            // then 3 has both bits set, so the scan stops with targetIndex 2.
            int targetIndex = 0;
            for (int i = 0; i < collisions.length; i++)
            {
                if ((collisions[i] & 1) != 1)
                {
                    targetIndex = i;
                }
                if ((collisions[i] & 2) == 2)
                {
                    break;
                }
            }

            switch (direction)
            {
                case 0:
                {
                    // The destination is snapped to the tile grid; with x = 100, tile width 16 and
                    // targetIndex 2 facing direction 0, fixX is (6 - 2) * 16 = 64.
                    fixX = (x / tileW - targetIndex) * tileW;
                    fixY = y;
                    break;
                }
                case 1:
                {
                    fixX = (x / tileW + targetIndex) * tileW;
                    fixY = y;
                    break;
                }
                case 2:
                {
                    fixX = x;
                    fixY = (y / tileH - targetIndex) * tileH;
                    break;
                }
                case 3:
                {
                    fixX = x;
                    fixY = (y / tileH + targetIndex) * tileH;
                    break;
                }
                default:
                    break;
            }

            int[] res = new int[2];
            res[0] = fixX;
            res[1] = fixY;

            // destX and destY are read by the state 9 handler in updateState, which stops the dash
            // inside that tile.
            destX = res[0];
            destY = res[1];
        }

        if (state != 8)
        {
            setSpeed((short)50);
        }

        super.setState(state);
        // Clearing after the base call means a combo press made before the change never carries
        // into the new state.
        attackPending = false;
    }

    /**
     * Chooses the image for the current state; the sub-offset comes from variant, subState,
     * pushState or chargeState depending on state. Example: state 5, variant 3, facing 2 reads
     * index 26 of row 5, which is 19.
     */
    public final void applyFrame()
    {
        int offset = 0;
        // Any frame change counts as activity for the state 16 idle timeout.
        idleCounter = 0;

        switch (attributes[3])
        {
            case 5:
                offset = variant;
                break;
            case 6:
                offset = subState;
                break;
            case 10:
                offset = 0;
                break;
            case 13:
                offset = pushState;
                break;
            case 15:
                offset = chargeState;
                break;
            default:
                break;
        }

        if (paused)
        {
            return;
        }
        else if (attributes[3] < 0)
        {
            setImage(attributes[7]);
            return;
        }
        else if (animFrameTable[attributes[3]].length <= 0)
        {
            return;
        }

        setImage(animFrameTable[attributes[3]][(offset << 3) + attributes[15]]);
    }

    /**
     * Only records the request; updateAction turns actionState into a state change later in the
     * same tick.
     */
    private void setAction(byte action, short dir)
    {
        actionState = action;
        setFrameIndex(dir);
    }

    /**
     * Maps actionState to a sprite state, calling setState only when the hero is not already in
     * it, so animations are not restarted each tick.
     */
    private void updateAction()
    {
        switch (actionState)
        {
            case -1:
            case 0:
                // When counters[51] is 20 and the target is gone, idling looks for a new one.
                if (((target == null) || (!target.active)) && counters[51] == 20)
                {
                    findNearbyTargets();
                }

                // State 5 is left alone, so an idle action does not cut a combo swing short.
                if (!isState((short)0) && !isState((short)5))
                {
                    setState((short)0);
                }
                break;

            case 1:
                if (!isState((short)3))
                {
                    setState((short)3);
                }
                break;

            case 2:
                if (!isState((short)9))
                {
                    setState((short)9);
                }
                break;

            case 3:
                // Unlike the other cases, state 5 is set without checking the current state, and
                // is skipped while the rage flag is set or the game is paused.
                if (!hasFlag(rageBuffFlag) && !paused)
                {
                    setState((short)5);
                }
                break;

            case 9:
            	if (!isState((short)6))
            	{
            		setState((short)6);
            	}
            	break;
            case 11:
                if (!isState((short)13))
                {
                    setState((short)13);
                }
                break;

            // Shooting actions refresh the target when it is gone, switch to state 15 or 16 and
            // keep facing the target.
            case 13:
                if ((target == null) || (!target.active))
                {
                    findNearbyTargets();
                }
                if (!isState((short)15))
                {
                    setState((short)15);
                }
                
                faceTarget();
                break;
            case 14:
                if ((target == null) || (!target.active))
                {
                    findNearbyTargets();
                }
                if (!isState((short)16))
                {
                    setState((short)16);
                }
            
                faceTarget();
                break;
            default:
                break;
        }

        // A facing change is shown at once; turnTo keeps previousFrame in step so its own turns do
        // not trigger this.
        if (attributes[15] != previousFrame)
        {
            applyFrame();
        }
    }

    /**
     * Order per tick: minions tick, input is read only when cooldown is at or below 0, the hero is
     * alive, World.state is 4, no shield buff is set, the state is not 12 and immune[2] is false;
     * then the base updateState runs, then the per-state handlers below.
     */
    public final boolean updateState()
    {
        Minion.tickAll();

        if (cooldown <= 0)
        {
            // skillCooldowns tick down to 0 and stop there.
            for (int i = 0; i < skillCooldowns.length; i++)
            {
                if (skillCooldowns[i] > 0)
                {
                    skillCooldowns[i]--;
                }
            }

            if (!hasFlag(Sprite.FLAG_DYING) && !hasFlag(Sprite.FLAG_DEAD))
            {
                tickCount++;
                if ((tickCount % 7 == 0) && (counters[66] <= 0))
                {
                    // Drops out of mode 20 back to the type of equipSlots[0]; initFrame and
                    // restore fill that slot before this can run.
                    counters[51] = equipSlots[0].getTypeIndex();
                }

                if ((World.state == 4) && ((attributes[2] & shieldBuffFlag) != shieldBuffFlag) && (!isState((short)12)) && (!immune[2]))
                {
                    // actionState is reset before the keys are read: 11 is kept, 13 turns into 14
                    // unless charged and into 0 when counters[51] is no longer 20, and any other
                    // code becomes -1 so this tick's input must choose again.
                    switch (actionState)
                    {
                        case 11:
                            actionState = 11;
                            break;
                        case 13:
                            if (chargeState != 1)
                            {
                                actionState = 14;
                            }
                            if (counters[51] != 20)
                            {
                                actionState = 0;
                                setState((short)0);
                            }
                            break;
                        default:
                            actionState = -1;
                            break;
                    }

                    // Key 1024 toggles counters[51] between 20 and the type of equipSlots[0].
                    // States 15, 5 and 16 are left first; switching to 20 starts aiming with
                    // action 14, switching away drops the target.
                    if (attributes[3] != 13 && Input.isKeyPressed(1024))
                    {
                        if ((attributes[3] == 15) || (attributes[3] == 5) || (attributes[3] == 16))
                        {
                            setState((short)0);
                        }

                        counters[51] = counters[51] == 20 ? (int)equipSlots[0].getTypeIndex() : 20;
                        if (counters[51] == 20)
                        {
                            actionState = 14;
                        }
                        else
                        {
                            target = null;
                            actionState = 0;
                        }
                        
                        updateAction();
                    }
                    else
                    {
                        switch (attributes[3])
                        {
                            case 0:
                                // In state 0 the attack key 16384, pressed or held, shoots in mode
                                // 20 and swings otherwise; with no attack key the movement keys
                                // pick the action.
                                if (Input.isKeyPressed(16384) || Input.isKeyHeld(16384))
                                {
                                    if (counters[51] == 20)
                                    {
                                        tryShoot();
                                    }
                                    else
                                    {
                                        setAction((byte)3, attributes[15]);
                                    }
                                }
                                else
                                {
                                    selectActionFromKeys();
                                }
                                
                                break;
                            case 3:
                                // While walking (state 3) only a fresh press of 128 or 16384
                                // attacks; held keys keep walking.
                                if (Input.isKeyPressed(128) || Input.isKeyPressed(16384))
                                {
                                    if (counters[51] == 20)
                                    {
                                        tryShoot();
                                    }
                                    else
                                    {
                                        setAction((byte)3, attributes[15]);
                                    }
                                }
                                else
                                {
                                    selectActionFromKeys();
                                }
                                break;
                            case 5:
                                // During variants 0 and 1 an attack press records action 4, which
                                // onAttack turns into attackPending so the combo continues;
                                // otherwise movement keys are read only once the swing is idle.
                                if ((Input.isKeyHeld(16384) || Input.isKeyPressed(16384)) && ((variant == 0) || (variant == 1)))
                                {
                                    if (variant >= 2)
                                    {
                                        setAction((byte)3, attributes[15]);
                                    }
                                    else
                                    {
                                        setAction((byte)4, attributes[15]);
                                    }
                                }
                                else if (isIdle())
                                {
                                    selectActionFromKeys();
                                }
                                break;
                            case 6:
                                // Action 9 keeps updateAction holding the hurt state until
                                // onRecover moves the hero on.
                                actionState = 9;
                                break;
                            case 13:
                            {
                                if (grabbedTile == null)
                                {
                                    actionState = 0;
                                    // Without a grabbed tile the push state is left at once.
                                    break;
                                }
                                actionState = 11;

                                // The tile's side decides which keys count: a tile in direction 0
                                // or 1 reacts to keys 4 and 8, a tile in direction 2 or 3 to keys
                                // 1 and 2.
                                byte dir = directionTo(grabbedTile, 0);
                                int pressedDir = -1;
                                boolean pressed = false;
                                byte oldPushState = pushState;

                                // Key 20480 releases the tile; pushState becomes -1 but is
                                // reset to 0 below in the same pass.
                                if (Input.isKeyPressed(20480))
                                {
                                    actionState = 0;
                                    grabbedTile = null;
                                    pushState = -1;
                                }

                                if ((dir == 0) || (dir == 1))
                                {
                                    if (Input.isKeyHeld(4))
                                    {
                                        pressedDir = 0;
                                        pressed = true;
                                    }
                                    else if (Input.isKeyHeld(8))
                                    {
                                        pressedDir = 1;
                                        pressed = true;
                                    }
                                }
                                if ((dir == 2) || (dir == 3))
                                {
                                    if (Input.isKeyHeld(1))
                                    {
                                        pressedDir = 2;
                                        pressed = true;
                                    }
                                    else if (Input.isKeyHeld(2))
                                    {
                                        pressedDir = 3;
                                        pressed = true;
                                    }
                                }

                                // Ending a pull (state 2) steps the hero toward the tile
                                // first.
                                if (oldPushState == 2)
                                {
                                    setFrameIndex(dir);
                                }
                                pushState = 0;
                                // Only presses along the tile's axis push or pull; sideways
                                // keys change nothing.
                                if ((pressed) && ((pressedDir == dir) || (pressedDir == DirectionTable.oppositeDirection(dir))))
                                {
                                    if (dir == pressedDir)
                                    {
                                        pushState = 1;
                                    }
                                    else
                                    {
                                        pushState = 2;
                                    }
                                    // The release key above may have cleared grabbedTile during
                                    // this same pass.
                                    if (grabbedTile != null)
                                    {
                                        grabbedTile.performAction(this, (byte)pressedDir);
                                    }
                                }

                                // Facing follows the pressed key and previousFrame is set with it,
                                // so updateAction does not reapply the frame for this turn.
                                if (pressedDir >= 0)
                                {
                                    previousFrame = attributes[15] = (short)pressedDir;
                                }
                                // The frame is reapplied only when the push state changes, leaving
                                // the animation alone while a push continues.
                                if (oldPushState != pushState)
                                {
                                    applyFrame();
                                }

                                break;
                            }
                            // In state 15 a fresh press shoots again; an idle animation goes to
                            // aiming (14) with movement keys, otherwise the shot continues as
                            // action 13.
                            case 15:
                                if (Input.isKeyPressed(16384))
                                {
                                    tryShoot();
                                    break;
                                }
                                else if (isIdle())
                                {
                                    actionState = 14;
                                    selectActionFromKeys();
                                }
                                else
                                {
                                    actionState = 13;
                                }
                                break;
                            case 16:
                                actionState = 14;
                                if (Input.isKeyHeld(16384) || Input.isKeyPressed(16384))
                                {
                                    tryShoot();
                                }
                                else
                                {
                                    selectActionFromKeys();
                                }
                                break;
                            default:
                                break;
                        }

                        // Key 16 cycles targets and resets the aim marker, then arms
                        // effectCooldown with fireParams[3] and turns toward the target.
                        if (Input.isKeyPressed(16))
                        {
                            if (nearbyCount > 1)
                            {
                                Enemy tempTarget;
                                // With more than one candidate the index advances until a
                                // different target is found, or an id that names no enemy.
                                do
                                {
                                    nearbyIndex++;
                                    if (nearbyIndex >= nearbyCount)
                                    {
                                        nearbyIndex = 0;
                                    }
                                }
                                while ((tempTarget = getCurrentTarget()) == target && tempTarget != null);

                                target = tempTarget;
                                resetAim();
                            }
                            effectCooldown = fireParams[3];
                            faceTarget();
                        }

                        // In mode 20 with a target and no other action, the hero keeps aiming with
                        // action 14 instead of idling.
                        if (counters[51] == 20 && chargeState != 1 && target != null && ((actionState == 0) || (actionState == -1)))
                        {
                            actionState = 14;
                        }

                        updateAction();
                    }
                }
            }
        }

        // super.updateState() returning true ends this tick before the state handlers below.
        if (super.updateState())
        {
            return true;
        }

        switch (attributes[3])
        {
            // Dash: on each action frame the hero takes one step of getDashStep pixels, using
            // counters[16] as the step size for the move and restoring it afterwards.
            case 9:
                if ((actionState == -1) && isIdle())
                {
                    setState((short)0);
                }
                if (isActionFrame())
                {
                    short dir = attributes[15];
                    int speed = getDashStep();
                    int tx = destX;
                    int ty = destY;
                    int savedSpeed = counters[16];
                    counters[16] = (short)speed;
                    short fromX = posX = attributes[8];
                    short fromY = posY = attributes[9];
                    // The hero's own mark on tile layer 2 is lifted before the step and written
                    // back at the final position afterwards.
                    int tileAttr = TileMap.getAttribute((byte)2, fromX, fromY);
                    TileMap.setTileAt((byte)2, fromX, fromY, (byte) - 1);
                    stepInDirection(dir);
                    boolean valid = true;

                    tx = tx / TileMap.getTileWidth() * TileMap.getTileWidth();
                    ty = ty / TileMap.getTileHeight() * TileMap.getTileHeight();
                    
                    // A step that starts inside the destination tile and leaves it is undone, so
                    // the dash stops there. Example with tile size 16 and tx 64: a step from x 70
                    // to 58 leaves [64, 80) and is reverted.
                    if (GameUtil.pointInRect(fromX, fromY, tx, ty, tx + TileMap.getTileWidth(), ty + TileMap.getTileHeight()))
                    {
                        if (!GameUtil.pointInRect(posX, posY, tx, ty, tx + TileMap.getTileWidth(), ty + TileMap.getTileHeight()))
                        {
                            valid = false;
                        }
                    }

                    // The blocker can veto the new position, which also reverts the step.
                    if ((blocker != null) && (!blocker.canMoveTo(this, posX, posY)))
                    {
                        valid = false;
                    }

                    if (!valid)
                    {
                        posX = attributes[8];
                        posY = attributes[9];
                    }
                    else
                    {
                        setPosition(posX, posY);
                    }

                    TileMap.setTileAt((byte)2, posX, posY, (byte)tileAttr);
                    counters[16] = savedSpeed;

                    // Enemies overlapping the hero's own box are hit at each ready dash step.
                    if (isReady())
                    {
                        hitEnemiesIn(noTargets);
                    }
                }
                // State 9 returns true here, while the other states below fall through to false.
                return true;
            case 11:
                if (isIdle())
                {
                    setState((short)0);
                }
                break;
            case 12:
                if (isIdle())
                {
                    setState((short)0);
                }
                break;
            case 15:
                // chargeTimer is static and counts down once per tick in state 15; once charged,
                // the next idle animation starts a new 60-tick charge.
                if (chargeState == 0)
                {
                    if (--chargeTimer <= 0)
                    {
                        chargeState = 1;
                    }
                }
                else if (chargeState == 1 && isIdle())
                {
                    chargeState = 0;
                    chargeTimer = 60;
                }

                if (isActionFrame())
                {
                    faceTarget();

                    // counters[88] is reduced by one per shot and held at 0.
                    if(counters[88] > 0 ){
                    	counters[88]--;
                    }
                    short[] box = getBoundingBox();
                    int startX = box[0];
                    int startY = box[1];
                    int endX = box[2];
                    int endY = box[3];
                    // Shot origin is the box's horizontal centre and bottom, relative to the
                    // position. Example: box (90, 40, 110, 80) at (100, 80) gives offsetX 0,
                    // offsetY 0 and bodyHeight 40.
                    offsetX = startX + (endX - startX >> 1) - attributes[8];
                    offsetY = endY - attributes[9];
                    bodyHeight = endY - startY;

                    int centerX = attributes[8] + offsetX;
                    int centerY = attributes[9] + offsetY;
                    int centerH = bodyHeight;

                    // Defaults to fireParams[2] damage at speed 50; only the aimed branch within
                    // the effect cooldown changes them.
                    short shotDamage = fireParams[2];
                    int shotSpeed = 50;

                    SpriteAnimation sheet = getAnimation();
                    int rotation = sheet.getRotation(attributes[7], frameOffset[0]);
                    int shootAngle;
                    if (target != null)
                    {
                        // Aimed from where the trace starts, centerH above the feet.
                        shootAngle = GameUtil.angleOf(target.getX() - centerX, target.getY() - target.counters[4] - (centerY - centerH));
                        if (effectCooldown != 0)
                        {
                            // Within the effect cooldown, damage comes from the aim marker frame
                            // (0..2) and the angle and speed get random spread.
                            shotDamage = fireParams[aimFrame];
                            shootAngle+=(GameUtil.randomRange( -fireParams[5],fireParams[5]));
                            shotSpeed = 50+(GameUtil.randomInt(16));
                        }
                    }
                    else
                    {
                    	// Without a target the shot goes in the facing angle with up to
                    	// fireParams[5] degrees of random spread and speed 50 plus
                    	// GameUtil.randomInt(16).
                    	shootAngle=DirectionTable.angles[attributes[15]] +  (GameUtil.randomRange( -fireParams[5],fireParams[5]));
                    	shotSpeed = 50+(GameUtil.randomInt(16));
                    }

                    Tracer.launch(this, centerX, centerY, centerH, shootAngle, shotSpeed, shotDamage, rotation);
                    // Each shot costs 2 of counters[66], floored at 0, for example 3 becomes 1 and
                    // then 0; tryShoot refuses to start another shot at 0.
                    counters[66]-=2;
                    counters[66] = counters[66] <= 0 ? 0 : counters[66];
                    effectCooldown = fireParams[4];
                }
                break;

            case 16:
                // idleCounter increments only while there is no target, because the && stops
                // before it otherwise.
                if (target == null && idleCounter++ > 15)
                {
                    setState((short)0);
                }
                break;
            default:
                break;
        }
        
        return false;
    }

    public final void refresh()
    {
        super.refresh();
    }

    public final void onPause()
    {
    }

    public final void onResume()
    {
    }

    /**
     * AI hook that walks the hero one step in the facing direction, only in state 3 and only while
     * walkEnabled is true.
     */
    public final void onAiTick()
    {
        if (attributes[3] != 3)
        {
            return;
        }
        else
        {
            if (walkEnabled)
            {
                tryMove(attributes[15]);
            }
            return;
        }
    }

    /**
     * Per-frame attack hook: queues combo input, advances frameOffset[1] by the tick rate, then in
     * state 5 handles combo transitions and the action frame before the base onAttack.
     */
    public final void onAttack()
    {
        if (paused)
        {
            actionState = -1;
        }
        
        if (actionState == 4)
        {
            attackPending = true;
            
        }
        if (!isStopped() && getTickRate() > 0)
        {
            frameOffset[1] += getTickRate();
        }
        
        if (attributes[3] != 5)
        {
            return;
        }
        
        // At the end of a swing a queued press moves variant 0 to 1; from variant 1 it goes to a
        // finisher 2..5 chosen by weapon kind when counters[66] equals counters[67], otherwise
        // back to 0. Without a queued press the combo ends in state 0 with variant 0.
        if (isAnimationEnd())
        {
            if (attackPending)
            {
                if (variant == 0)
                {
                    variant++;
                }
                else if (variant == 1)
                {
                    chargeState = 0;
                    // variant is 1 here, so this line leaves it unchanged.
                    variant = variant >= 2 ? (byte)0 : variant;
                    boolean chain = false;
                    // Example: counters[66] and counters[67] both 100 with weapon kind 2 gives
                    // variant 4.
                    if (counters[66] == counters[67] && variant < 2)
                    {
                        switch (Equipment.itemTable[counters[51]][13])
                        {
                            case 0:
                                variant = 2;
                                break;
                            case 1:
                                variant = 3;
                                break;
                            case 2:
                                variant = 4;
                                break;
                            case 3:
                                variant = 5;
                                break;
                            default:
                                break;
                        }
                        comboReady = true;
                        chain = true;
                    }
                    if (!chain)
                    {
                        variant = 0;
                    }
                }
                setState((short)5);
            }
            else
            {
                if (activeSlot == 3)
                {
                    // Skill slot 3 ends by turning to getFacingDirection.
                    turnTo((short)getFacingDirection());
                }
                activeSlot = -1;
                setState((short)0);
                variant = 0;
            }
        }
        
        if (isActionFrame())
        {
            beginAttack();
            // Finishers hit the hero's own box at once and, when something was hit, set cooldown
            // to the tick rate, which holds back input handling in updateState.
            if (variant >= 2)
            {
                int v;
                if (hitEnemiesIn(noTargets) > 0 && (v = getTickRate()) > 0)
                {
                    cooldown = (byte) v;
                }
            }
            else
            {
                // Normal swings start the hit effect instead; its hits are resolved in
                // updateEffects when the effect finishes.
                int effectBank = 0;
                switch (Equipment.itemTable[counters[51]][13])
                {
                    case 0:
                        effectBank = 12;
                        break;
                    case 1:
                        effectBank = 10;
                        break;
                    case 2:
                        effectBank = 11;
                        break;
                    case 3:
                        effectBank = 9;
                        break;
                    default:
                        break;
                }

                if (hitEffect != null)
                {
                    short animId = hitEffectFrames[Equipment.itemTable[counters[51]][13]][getAnimFrame()];
                    hitEffect.bankIndex = effectBank;
                    hitEffect.frameIndex = animId;
                    // The effect is mirrored for facings 1, 5, 7, 9, 11, 13 and 14.
                    hitEffect.mirrored = 
                        (attributes[15] == 1) || 
                        (attributes[15] == 7) || 
                        (attributes[15] == 11) || 
                        (attributes[15] == 13) || 
                        (attributes[15] == 5) || 
                        (attributes[15] == 9) || 
                        (attributes[15] == 14);
                    
                    hitEffect.clearState();
                    short[] hb = getBoundingBox();
                    // The effect sits at the centre of the hero's box in screen coordinates;
                    // updateEffects shifts its hurt box back by the camera before testing hits.
                    int hx = hb[0] + (hb[2] - hb[0] >> 1);
                    int hy = hb[1] + (hb[3] - hb[1] >> 1);
                    hx -= Camera.getCameraX();
                    hy -= Camera.getCameraY();
                    hitEffect.setPosition(hx, hy);
                    effectActive = true;
                }
            }
        }
        super.onAttack();
    }


    /**
     * Recovery step after a hit: mode 2 knocks back, others flinch; once idle the hero returns to
     * state 0, or to 11 when subState is nonzero, and subState and variant are cleared.
     */
    public final void onRecover()
    {
        switch (attackMode)
        {
            case 2:
            	knockBack();
                break;
            default:
            	flinch();
                break;
        }
        if (isIdle())
        { 
            if (subState == 0)
            {
                setState((short)0);
            }
            else
            {
                setState((short)11);
            }
            subState = 0;
            variant = 0;
        }
    }

    
    /**
     * Spends experience level by level and returns the last level reached, or -1 when none.
     * Example: 250 experience with 100 needed at level 1 leaves 150 at level 2 (needs 105), then
     * 45 at level 3 (needs 120).
     */
    public final int checkLevelUp()
    {
        short level = -1;
        // The counters[48] > 0 test stops the loop from running forever when no experience is
        // required.
        while (counters[10] >= counters[48] && counters[48] > 0)
        {
            counters[10] -= counters[48];

            level = (short)counters[9];
            // At 45 the level stays 45, yet the experience is still consumed and counters[49]
            // still grows.
            if (level < 45)
            {
                level++;
                addMessage( 0, "升至" + level + "级");
            }
            else
            {
                addMessage(0,"已升至最高45等级");
            }

            applyLevelStats(level);

            if (pet != null)
            {
                pet.setLevel(level - 1);
            }
            if (attributes[3] != 12)
            {
                setState((short)12);
            }

            counters[49]++;
        }
        return level;
    }

    /**
     * Sets stats for a level; for level 3 this gives counters[6] 400, counters[17] 40,
     * counters[18] 6 and counters[48] 120. counters[58] is set only at level 1.
     */
    private void applyLevelStats(int level)
    {
        counters[9] = level;

        if (level == 1)
        {
            counters[5] = counters[6] = 200;
            counters[58] = 15;
        }
        else
        {
            counters[5] = counters[6] = 200 + ((level - 1) * 50);
        }
        // counters[6] ends at 200 + (level - 1) * 100, and HP at the new maximum.
        counters[6] = 200 + ((level - 1) * 100);
        counters[5] = getMaxHp();

        counters[17] = 30 + (level - 1) * 5;
        counters[18] = 4 + (level - 1);
        counters[48] = 100 + (level - 1) * (level - 1) * 5;
    }

    /**
     * Hits every active, living enemy-type sprite whose non-empty box overlaps the given box while
     * its position lies in Camera.bounds, and returns the number of hits accepted.
     */
    private int hitEnemiesIn(short[] box)
    {
        int count = 0;
        // noTargets is compared by reference: passing it means "use my own bounding box". It is
        // copied, since every getBoundingBox below refills the same shared buffer.
        short[] pb = box;
        if (box == noTargets)
        {
            pb = new short[4];
            System.arraycopy(getBoundingBox(), 0, pb, 0, 4);
        }

        for (int i = 0; i < World.spriteLimit; i++)
        {
            Sprite cb = World.spriteTable[World.spriteIndex[i]];

            if (cb != null && 
                cb.hasFlag(Sprite.FLAG_ACTIVE) && 
                (World.typeFlags[cb.attributes[0]] & 1) == 1 && !cb.hasFlag(Sprite.FLAG_DYING) && !cb.hasFlag(Sprite.FLAG_DEAD))
            {
                short[] bb = cb.getBoundingBox();
                boolean hasBody = bb[0] != bb[2] && bb[1] != bb[3];

                if (hasBody && GameUtil.boxesOverlap(pb, bb) && GameUtil.pointInBounds(cb.getX(), cb.getY(), Camera.bounds))
                {
                    // target ends as the last enemy overlapped, and is cleared when that hit
                    // leaves it dying.
                    target = (Enemy)cb;

                    if (target.onHitBy(this))
                    {
                        count++;
                        int sparkId = 0;
                        int hitMarkId = 0;

                        // Spark effect and hit mark ids depend on the weapon kind in itemTable
                        // column 13.
                        switch (Equipment.itemTable[counters[51]][13])
                        {
                            case 0:
                                sparkId = 16;
                                hitMarkId = 23;
                                break;
                            case 1:
                                sparkId = 14;
                                hitMarkId = 21;
                                break;
                            case 2:
                                sparkId = 15;
                                hitMarkId = 22;
                                break;
                            case 3:
                                sparkId = 13;
                                hitMarkId = 20;
                                break;
                            default:
                                break;
                        }
                        target.addEffect(sparkId, 0);
                        target.addHitMark(hitMarkId, 0);

                        if (cb.hasFlag(Sprite.FLAG_DYING))
                        {
                            // A kill adds 5 to counters[66], capped at counters[67].
                            counters[66] += 5;
                            counters[66] = Math.min(counters[66], counters[67]);
                            target = null;
                        }
                    }
                }
            }
        }

        if (count > 0)
        {
            // Any hit in the call adds 1 more to counters[66] up to counters[67].
            if (counters[66] < counters[67])
            {
            	counters[66]++;
            }

            // Hits count toward the next level of the active skill. Example: cap 50, counter 48
            // and 3 hits gives 51; the next call with hits sets it to 50.
            if (activeSlot >= 0 && !SkillData.isMaxLevel(activeSlot))
            {
                int maxCount = SkillData.getStatAtLevel(activeSlot, SkillData.getLevel(activeSlot) + 1, 17);
                if (counters[80 + activeSlot] < maxCount)
                {
                    counters[80 + activeSlot] += count;
                }
                else
                {
                	counters[80 + activeSlot] = maxCount;
                }
            }
        }
        return count;
    }

    /**
     * With counters[66] at 0 or below and no pending messages the hero drops to action 0, and with
     * messages pending nothing changes; otherwise shooting starts and faces the target unless
     * already charged.
     */
    private final void tryShoot()
    {
        if (counters[66] <= 0)
        {
            if (messages.size() <= 0)
            {
                actionState = 0;
                return;
            }
        }
        else
        {
            setAction((byte)13, attributes[15]);
            if (chargeState != 1)
            {
                faceTarget();
            }
        }
    }

    private void selectActionFromKeys()
    {
        // A dash in progress (action 2) is not replaced by walking.
        if (actionState == 2)
        {
            return;
        }

        // The codes 5, 9, 6 and 10 (or 32, 64, 256, 512) are tested first and give facings 4, 5, 6
        // and 7; the single codes 1, 2, 4 and 8 give facings 2, 3, 0 and 1. With no key down
        // actionState is left as it is.
        if (!Input.isKeyDown(5) && !Input.isKeyDown(32))
        {
            if (!Input.isKeyDown(9) && !Input.isKeyDown(64))
            {
                if (!Input.isKeyDown(6) && !Input.isKeyDown(256))
                {
                    if (!Input.isKeyDown(10) && !Input.isKeyDown(512))
                    {
                        if (Input.isKeyDown(1))
                        {
                            setAction((byte)1, (short)2);
                        }
                        else if (Input.isKeyDown(2))
                        {
                            setAction((byte)1, (short)3);
                        }
                        else if (Input.isKeyDown(4))
                        {
                            setAction((byte)1, (short)0);
                        }
                        else if (Input.isKeyDown(8))
                        {
                            setAction((byte)1, (short)1);
                        }
                    }
                    else
                    {
                        setAction((byte)1, (short)7);
                    }
                }
                else
                {
                    setAction((byte)1, (short)6);
                }
            }
            else
            {
                setAction((byte)1, (short)5);
            }
        }
        else
        {
            setAction((byte)1, (short)4);
        }
    }

    /**
     * Clears both per-slot skill counters, counters[76 + slot] and counters[80 + slot].
     */
    public final void resetSkillCounter(int slot)
    {
        counters[slot + 76] = 0;
        counters[slot + 80] = 0;
    }

    /**
     * Gains the defeated sprite's counters[10], doubled in doubleExpMode, then resolves any
     * level-ups.
     */
    public final void addExperience(Sprite cb)
    {
        int gainExp = cb.counters[10];
        if (doubleExpMode)
        {
            gainExp <<= 1;
        }

        counters[10] += gainExp;
        checkLevelUp();
    }

    /**
     * Writes attributes, counters, tickCount, the three inventories, the equipped slots, skill
     * state, buff tables, skill cooldowns and paused, in the order restore reads them.
     */
    public final void save(DataOutputStream dos) throws IOException
    {
        GameUtil.writeShorts(attributes, dos);
        GameUtil.writeInts(counters, dos);
        dos.writeInt(tickCount);
        writeItems(potions, dos);
        writeItems(equipments, dos);
        writeItems(materials, dos);
        
        Equipment[] saveItems = equipSlots;
        DataOutputStream saveDos = dos;
        for (int i = 0; i < saveItems.length; i++)
        {
            // Each slot is written as tag 0 when empty, or tag 2 followed by the type index and
            // the item's own data.
            if (saveItems[i] != null)
            {
                if (saveItems[i] instanceof Equipment)
                {
                    saveDos.writeByte(2);
                    saveDos.writeShort(saveItems[i].getTypeIndex());
                    saveItems[i].save(saveDos);
                }
            }
            else
            {
                saveDos.writeByte(0);
            }
        }

        GameUtil.writeShortTable(SkillData.state, dos);
        GameUtil.writeShortTable(buffAnimState, dos);
        GameUtil.writeShorts(buffTimers, dos);
        GameUtil.writeShorts(buffCooldowns, dos);
        GameUtil.writeShortTable(buffStats, dos);
        GameUtil.writeInts(skillCooldowns, dos);
        dos.writeBoolean(paused);
    }

    /**
     * Reads fields in the order save wrote them. attributes and counters are replaced outright,
     * items are appended to the current vectors, and each equipped item is passed to applyItem
     * again.
     */
    public final void restore(DataInputStream dis) throws IOException
    {
        attributes = GameUtil.readShorts(dis);
        counters = GameUtil.readInts(dis);
        tickCount = dis.readInt();

        readItems(potions, dis);
        readItems(equipments, dis);
        readItems(materials, dis);

        Equipment[] loadItems = equipSlots;
        DataInputStream loadDis = dis;
        for (int i = 0; i < loadItems.length; i++)
        {
            // A tag other than 0 or 2 leaves the slot as it was.
            switch (loadDis.readByte())
            {
                case 0:
                    loadItems[i] = null;
                    break;

                case 2:
                    Equipment e = Equipment.create((int)loadDis.readShort());
                    e.load(loadDis);
                    loadItems[i] = e;
                    break;

                default:
                    break;
            }

            if (loadItems[i] != null)
            {
                applyItem(loadItems[i]);
            }
        }

        SkillData.state = GameUtil.readShortTable(dis);
        buffAnimState = GameUtil.readShortTable(dis);
        buffTimers = GameUtil.readShorts(dis);
        buffCooldowns = GameUtil.readShorts(dis);
        buffStats = GameUtil.readShortTable(dis);
        skillCooldowns = GameUtil.readInts(dis);
        paused = dis.readBoolean();
    }

    /**
     * Writes the element count, then per element tag 2 with type index and item data, or tag 0 for
     * a null element.
     */
    private static void writeItems(Vector items, DataOutputStream dos) throws IOException
    {
        dos.writeInt(items.size());
        for (int i = 0; i < items.size(); i++)
        {
            Object o;
            if ((o = items.elementAt(i)) != null)
            {
                if (o instanceof Equipment)
                {
                    dos.writeByte(2);
                    dos.writeShort(((Equipment)o).getTypeIndex());
                    ((Equipment)o).save(dos);
                }
            }
            else
            {
                dos.writeByte(0);
            }
        }
    }

    /**
     * Reads count entries; tag 2 recreates an item and appends it, any other tag is skipped with
     * nothing more read.
     */
    private static void readItems(Vector items, DataInputStream dis) throws IOException
    {
        int count = dis.readInt();
        for (int i = 0; i < count; i++)
        {
            switch (dis.readByte())
            {
                case 2:
                    Equipment e = Equipment.create((int)dis.readShort());
                    e.load(dis);
                    items.addElement(e);
                    break;

                default:
                    break;
            }
        }
    }

    private void clearEffectQueue()
    {
        for (int i = 0; i < effectQueue.length; i++)
        {
            effectQueue[i] = -1;
        }
    }

    /**
     * True for states 0, 2, 3, 4 and 9, false for every other state.
     */
    public final boolean isAttacking()
    {
        switch (attributes[3])
        {
            case 0:
            case 2:
            case 3:
            case 4:
            case 9:
                return true;
            default:
                return false;
        }
    }

    /**
     * A skill in use supplies its stat 11; otherwise power is counters[17] plus counters[19].
     */
    public final int getAttackPower()
    {
        if (activeSlot >= 0)
        {
            return SkillData.getCurrentStat(activeSlot, 11);
        }
        else
            return counters[17] + counters[19];
    }

    public static void initCooldownTable()
    {
        cooldownTable = new short[4][4];
    }

    public static void saveSlotOrder(DataOutputStream dos) throws IOException
    {
        GameUtil.writeInts(slotOrder, dos);
    }

    /**
     * The static slotOrder is replaced by the array read from the stream, whose length follows the
     * stream.
     */
    public final void loadSlotOrder(DataInputStream dis) throws IOException
    {
        for (int i = 0; i < slotOrder.length; i++)
        {
            slotOrder[i] = -1;
        }
        slotOrder = GameUtil.readInts(dis);
    }

    /**
     * Runs once per draw call: each active buff draws its sprite, counts down, and when it reaches
     * 0 clears the trail, ends invincibility for buff 3 and takes back its stat bonus. Buff
     * cooldowns also count down here.
     */
    private void drawBuffs(Graphics g, int x, int y)
    {
        SpriteAnimation anim;
        for (int i2 = 0; i2 < buffTimers.length; i2++)
        {
            if (buffTimers[i2] > 0)
            {
                if (buffSpriteIds[i2] != -1)
                {
                    anim = ResourceLoader.shapes[1];
                    anim.advance(buffSpriteIds[i2], buffAnimState[i2]);
                    anim.drawCellOffset(g, buffSpriteIds[i2], buffAnimState[i2][0], x, y, false);
                }

                buffTimers[i2]--;
                if (buffTimers[i2] == 0)
                {
                    clearEffectQueue();
                    switch (i2)
                    {
                        case 3:
                            if (hasFlag(invincibleFlag))
                            {
                                clearFlag(invincibleFlag);
                                addMessage(0,"无敌效果结束");
                            }
                            break;
                        default:
                            break;
                    }

                    // buff expired: take back its stat bonuses
                    if (buffTimers[i2] >= 0)
                    {
                        // The bonus is removed column by column (4 from counters[58], 3 from [59],
                        // 2 from [16], 0 from [17], 1 from [18]) and counters[61] is reset, ending
                        // the afterimage trail.
                        buffTimers[i2] = 0;
                        counters[58] -= buffStats[i2][4];
                        counters[59] -= buffStats[i2][3];
                        counters[16] -= buffStats[i2][2];
                        counters[17] -= buffStats[i2][0];
                        counters[18] -= buffStats[i2][1];
                        counters[61] = 0;
                    }
                }
            }
        }
        for (int i2 = 0; i2 < buffCooldowns.length; i2++)
        {
            if (buffCooldowns[i2] > 0)
            {
                buffCooldowns[i2]--;
            }
        }
    }

    /**
     * A non-null tile enters push state 13; null only drops the tile.
     */
    public final void setGrabbedTile(Tile tile)
    {
        grabbedTile = tile;
        if (grabbedTile != null)
        {
            setState((short)13);
        }
    }

    /**
     * Collects up to four visible, active, living sprites with type flag 1 inside the aim cone,
     * excluding pickups, keeps nearbyIndex if still in range, then takes the current candidate as
     * target and faces it.
     */
    private void findNearbyTargets()
    {
        nearbyCount = 0;
        for (int i = 0; i < World.visibleCount && nearbyCount < nearbyIds.length; i++)
        {
            Sprite cb = World.getSprite(World.visibleIds[i]);
            if (cb != null && cb.hasTypeFlag(1) && cb.hasFlag(Sprite.FLAG_ACTIVE) && !cb.hasFlag(Sprite.FLAG_DYING | Sprite.FLAG_DEAD) && isWithinAimCone(cb) && !(cb instanceof Pickup))
            {
                nearbyIds[nearbyCount] = cb.attributes[1];
                // Score is 1000 minus the distance plus 1000 per counters[47]; with a distance of
                // 200 and counters[47] of 1 it is 1800.
                nearbyScores[nearbyCount] =
                (short)(
                    1000 - GameUtil.distance(
                        Math.abs(cb.attributes[8] - attributes[8]),
                        Math.abs(cb.attributes[9] - attributes[9])) +
                    cb.counters[47] * 1000);

                nearbyCount++;
            }
        }

        if (nearbyIndex >= nearbyCount)
        {
            nearbyIndex = 0;
        }

        target = getCurrentTarget();
        // A target that is dying or outside the cone is dropped.
        if (target != null && (target.hasFlag(Sprite.FLAG_DYING | Sprite.FLAG_DEAD) || !isWithinAimCone(target)))
        {
            target = null;
        }

        faceTarget();
    }

    /**
     * Null when there are no candidates or when the id does not give an Enemy.
     */
    private Enemy getCurrentTarget()
    {
        if (nearbyCount <= 0)
        {
            return null;
        }

        Sprite cb = World.getSprite(nearbyIds[nearbyIndex]);
        return (cb instanceof Enemy) ? (Enemy)cb : null;
    }

    /**
     * The cone is counters[86] degrees wide, half on each side of the facing angle, with bounds
     * excluded. Example: facing angle 0 and width 100 give -50..50, so angles 30 and 350 pass
     * while 60 and 300 fail.
     */
    private boolean isWithinAimCone(Sprite cb)
    {
        short dir = attributes[15];
        int angleMin = DirectionTable.angles[dir] - (counters[86] >> 1);
        int angleMax = DirectionTable.angles[dir] + (counters[86] >> 1);
        int angle = GameUtil.angleOf(cb.attributes[8] - attributes[8], cb.attributes[9] - attributes[9]);

        // The window is shifted down by 360 when its top passes 360, so the wrapped test below
        // handles both edges.
        if (angleMax >= 360)
        {
            angleMax -= 360;
            angleMin -= 360;
        }

        if (angleMin < 0)
        {
            if (angle > angleMax && angle < (angleMin + 360))
            {
                return false;
            }
            return true;
        }
        if (angle > angleMin && angle < angleMax)
        {
            return true;
        }

        return false;
    }

    /**
     * Sets the marker to frame 0, so aimed damage starts again from fireParams[0].
     */
    private void resetAim()
    {
        if (aimMarker != null)
        {
            aimMarker.frameIndex = 0;
            SpriteObject.resetFrame(aimMarker.getFrameData());
        }
    }

    private void faceTarget()
    {
        if (target != null)
        {
            short dir = directionTo(target, 1);
            if (attributes[15] != dir)
            {
                turnTo(dir);
            }
        }
    }

    /**
     * Faces dir and shows it at once, so updateAction has no facing change left to apply: one
     * left would restart the animation every tick.
     */
    private void turnTo(short dir)
    {
        setFrameAndApply(dir);
        previousFrame = dir;
    }

    /**
     * In mode 20 with a target, blinks it every other tick and draws the aim marker above it; then
     * plays the melee hit effect while a swing runs and resolves its hits when it finishes.
     */
    public final void updateEffects()
    {
        Minion.renderAll();
        if (target != null && counters[51] == 20)
        {
            if (isTick(2))
            {
                target.startBlink();
            }

            Sprite cb = target;
            if (cb != null)
            {
                if (aimMarker == null)
                {
                    aimMarker = new SpriteObject();
                    aimMarker.bankIndex = 19;
                    resetAim();
                }

                // frameIndex advances only when the marker's animation ends, and anything past 2
                // is set back to 2, so the steps run 0, 1, 2, then 3 becomes 2.
                if (aimMarker.isAnimationEnd() && aimMarker.frameIndex++ >= 2)
                {
                    aimMarker.frameIndex = 2;
                }

                aimFrame = (byte)aimMarker.frameIndex;
                int ax = cb.getX();
                int ay = cb.getY();

                int camX = ax - Camera.getCameraX();
                int camY = ay - Camera.getCameraY();
                // The marker is drawn at the target's screen position, raised by the target's
                // counters[4].
                aimMarker.renderAt(camX, camY - target.counters[4]);
            }
        }

        if (isState((short)5) && effectActive && !isIdle())
        {
            hitEffect.renderAtPosition();
            // The effect's hurt box is in screen coordinates, so the camera offset is added back
            // before it is tested against world boxes.
            if (hitEffect.isFinished())
            {
                short[] hurtBox = hitEffect.getHurtBox();
                GameUtil.offsetBox(hurtBox, Camera.getCameraX(), Camera.getCameraY());
                hitEnemiesIn(hurtBox);
            }
        }
        else
        {
            // Leaving state 5 or going idle stops the effect until the next action frame starts it
            // again.
            effectActive = false;
        }
    }
}
