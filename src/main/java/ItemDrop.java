/*
 * A dropped pickup (equipment, an Item or gold) that scatters from its spot, settles, and is
 * collected when the player comes within a tile of it. create claims a free slot in
 * World.spriteTable, picks a random heading and sets the payload and frame for the kind.
 * updateState moves the drop in state 1 with shrinking steps, reversing its heading off non-free
 * tiles, until it settles into state 2. In state 2, onActive handles pickup or expiry by clearing
 * its own slot.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemDrop extends Sprite {
    private Equipment equipment;
    private Item effect;
    private int goldAmount;
    /**
     * 0 is equipment, 1 an Item applied on pickup, 2 gold; this selects the payload, the pickup
     * action and the stepping rule.
     */
    private int kind;

    /**
     * For equipment and Item drops, the level passed to create. For gold it is overwritten with a
     * size tier 0–2 that picks the image.
     */
    private int level;
    private int heading;
    private int stepX;
    private int stepY;
    private int stepsLeft;
    /**
     * Indexed by stepsLeft, so non-gold drops move 16, 8, 4, 3, 2 and then 1 on successive ticks.
     */
    private static int[] STEP_SIZES = new int[]{1, 2, 3, 4, 8, 16};
    /**
     * Counts down only in state 2; see onActive.
     */
    private int lifeTicks;
    private boolean active;

    private static final short[] INITIAL_STATE = new short[16];

    static {
        INITIAL_STATE[4] = 0;
        INITIAL_STATE[5] = -1;
        INITIAL_STATE[6] = World.typeTable[1];
        INITIAL_STATE[7] = 0;
        INITIAL_STATE[8] = 0;    // x
        INITIAL_STATE[9] = 0;    // y
    }

    public ItemDrop() {
        this.lifeTicks = 10000;
    }

    /**
     * Returns null when World.findFreeSlot reports -1. attributes[1] stores the slot index so
     * onActive can clear it later. The heading comes from randomInt(256), and the first step uses
     * the largest size.
     */
    public static final ItemDrop create(byte kind, int level) {
        int index;
        if ((index = World.findFreeSlot()) == -1) {
            return null;
        }
        ItemDrop item = new ItemDrop();
        World.spriteTable[index] = item;
        item.attributes = new short[16];
        item.attributes[0] = 4;
        item.attributes[1] = (short) index;
        item.attributes[4] = 50;
        item.attributes[5] = -1;
        item.pathIndex = -1;
        item.attributes[6] = World.typeTable[item.attributes[0]];
        item.attributes[7] = 0;
        item.attributes[8] = 0;
        item.attributes[9] = 0;
        item.setFlag(Sprite.FLAG_3);
        item.setFlag(Sprite.FLAG_4);
        item.active = true;
        item.heading = GameUtil.randomInt(256);
        item.stepsLeft = ItemDrop.STEP_SIZES.length - 1;
        item.stepX = GameUtil.stepDx(ItemDrop.STEP_SIZES[item.stepsLeft], item.heading);
        item.stepY = GameUtil.stepDy(ItemDrop.STEP_SIZES[item.stepsLeft], item.heading);
        item.kind = kind;
        item.level = level;
        switch (kind) {
            case 0:
                item.setState((short) 1);
                // The equipment frame is its icon entry minus one; the serial is the clock value
                // truncated to int.
                item.attributes[7] = (short) (Equipment.icons[level] - 1);
                item.equipment = Equipment.create(level);
                item.equipment.serial = (int) System.currentTimeMillis();
                break;
            case 1:
                item.setState((short) 1);
                // Levels outside 0–10 leave attributes[7] at 0.
                switch (level) {
                    case 0:
                        item.attributes[7] = (short) 4;
                        break;
                    case 1:
                        item.attributes[7] = (short) 6;
                        break;
                    case 2:
                        item.attributes[7] = (short) 20;
                        break;
                    case 3:
                        item.attributes[7] = (short) 22;
                        break;
                    case 4:
                        item.attributes[7] = (short) 16;
                        break;
                    case 5:
                        item.attributes[7] = (short) 18;
                        break;
                    case 6:
                        item.attributes[7] = (short) 12;
                        break;
                    case 7:
                        item.attributes[7] = (short) 14;
                        break;
                    case 8:
                        item.attributes[7] = (short) 8;
                        break;
                    case 9:
                        item.attributes[7] = (short) 10;
                        break;
                    case 10:
                        item.attributes[7] = (short) 24;
                        break;
                }
                item.effect = Item.create(level);
                break;
            case 2:
                // Gold starts in state 0 and begins moving only once onIdle switches it to 1. It
                // then takes exactly two steps of 8 instead of the shrinking table.
                item.setState((short) 0);
                item.goldAmount = level;
                item.attributes[7] = (short) 26;
                item.stepsLeft = 1;
                item.stepX = GameUtil.stepDx(8, item.heading);
                item.stepY = GameUtil.stepDy(8, item.heading);
                // Tiers by amount: up to 12 gives 0, 13–34 gives 1, above 34 gives 2; for example,
                // 20 gold gives tier 1.
                if (item.goldAmount <= 12) {
                    item.level = 0;
                    break;
                } else if (item.goldAmount <= 34) {
                    item.level = 1;
                    break;
                } else {
                    item.level = 2;
                    break;
                }
        }
        return item;
    }

    public final void onIdle() {
        if (isIdle()) {
            setState((short) 1);
        }
    }

    /**
     * Pickup needs the player closer than one tile width in x and one tile height in y. lifeTicks
     * is compared before it is decremented, so starting from 10000 an uncollected drop is removed
     * on its 10002nd call here.
     */
    public final void onActive() {
        boolean remove = false;
        if (Math.abs(World.player.attributes[8] - this.attributes[8]) < TileMap.getTileWidth() && Math.abs(World.player.attributes[9] - this.attributes[9]) < TileMap.getTileHeight()) {
            switch (this.kind) {
                case 0:
                    this.equipment.showInfo(World.player);
                    break;
                case 1:
                    this.effect.applyEffect(World.player);
                    break;
                case 2:
                    World.player.addGold(this.goldAmount);
                    World.player.addMessage(0, "\u91d1" + this.goldAmount);
                    break;
            }
            remove = true;
        }
        int i = this.lifeTicks;
        this.lifeTicks = i - 1;
        if (i < 0) {
            remove = true;
        }
        if (remove) {
            World.spriteTable[this.attributes[1]] = null;
        }
    }

    public final boolean updateState() {
        switch (attributes[3]) {
            case 0:
                onIdle();
                break;
            case 1:
                ItemDrop item = this;
                short curX = item.attributes[8];
                short curY = item.attributes[9];
                int nextX = curX + item.stepX;
                int nextY = curY + item.stepY;
                // Gold re-applies its tier image on every moving tick.
                if (item.kind == 2) {
                    switch (item.level) {
                        case 0:
                            item.setImage((short) 27);
                            break;
                        case 1:
                            item.setImage((short) 28);
                            break;
                        case 2:
                            item.setImage((short) 29);
                            break;
                    }
                }
                // The drop moves only onto a free tile. Otherwise it stays put and the heading
                // turns by 128, half of 256: 200 becomes 72, so the next recomputed step points
                // back.
                if (TileMap.getTileKind(nextX, nextY) == 0) {
                    item.attributes[8] = (short) nextX;
                    item.attributes[9] = (short) nextY;
                } else {
                    // blocked: turn the heading around
                    item.heading = 128 > item.heading ? item.heading + 128 : item.heading - 128;
                }
                item.stepsLeft--;
                // After the last step the drop settles into state 2 with the next frame index once
                // the animation is idle. Until then it keeps moving by its last step on every
                // tick.
                if (item.stepsLeft < 0) {
                    if (item.isIdle()) {
                        item.setState((short) 2);
                        item.attributes[7]++;
                        break;
                    }
                } else {
                    if (item.kind == 2) {
                        item.stepX = GameUtil.stepDx(8, item.heading);
                        item.stepY = GameUtil.stepDy(8, item.heading);
                    } else {
                        item.stepX = GameUtil.stepDx(ItemDrop.STEP_SIZES[item.stepsLeft], item.heading);
                        item.stepY = GameUtil.stepDy(ItemDrop.STEP_SIZES[item.stepsLeft], item.heading);
                    }
                    break;
                }
                break;
            case 2:
                onActive();
                break;
        }
        // Every state reports the tick as handled.
        return true;
    }

    public final void initFrame() {
        super.initFrame();
    }

    public final SpriteAnimation drawSprite(Graphics g, int x, int y) {
        return super.drawSprite(g, x, y);
    }
}
