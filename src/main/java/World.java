/*
 * The game canvas runs a frame loop on its own thread, about 15 frames a second, that ticks the
 * current scene and then repaints it. Tick and paint both lock World.class, so paint on the event
 * thread never sees half a tick. Scenes run from set-up (0) to the main menu (2), then loading
 * (3), play (4) and game over (5), with the save prompt (6) after a portal. A GameLoop thread does
 * each load and reports through setProgress; tick enters the next scene once the shown progress
 * reaches 100. During play, updateWorld ticks the live sprites and rebuildTables re-indexes
 * spriteTable and stamps each sprite's cell marker into map layer 2. A save is one RecordStore
 * record. Loading it reads the hero at once and leaves the stream open, so initLevel can restore
 * the level's sprites once the saved level is built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: frame loop, scenes, level loading and the level's sprite tables, HUD and menu
 * wiring, sound, and save/load. Everything but the Canvas side is static.
 */
public final class World extends Canvas implements Runnable
{
    // ---- scenes: 0 set-up, 2 main menu, 3 loading, 4 play, 5 game over, 6 save prompt ----
    public static byte state = 0;
    /**
     * The scene switchScene left, set on every switch, including a switch to the same scene.
     */
    public static byte lastScene = 0;
    private static int menuIndex = 0;
    /**
     * The order matches the cases in tick: 0 starts a new game, 1 opens screen 8, 2 calls
     * ExitCanvas.show(2), and any other index exits.
     */
    private static final String[] menuItems = { "新游戏", "继续游戏", "更多游戏", "退出游戏" };
    /**
     * Counts play ticks after the hero dies (limit 15), then ticks in scene 5 (limit 45). It is
     * reset when each count ends and by initLevel.
     */
    private static int gameOverTicks = 0;

    // ---- loading (GameLoop) ----
    public static int level = 0;
    public static int stage = 0;
    /**
     * loadProgress is what the loader reports (0..100). displayProgress trails it by 10 per tick
     * so the bar fills in steps. For example, a jump from 20 to 60 shows as 30, 40, 50, 60 over
     * four ticks. The constructor and startLoad reset both to 0.
     */
    private static int loadProgress = 100;
    private static int displayProgress = 100;
    /**
     * 1 while the constructor's one-time set-up runs, 0 for a level load; GameLoop reads it
     * through getMode.
     */
    private static int mode = 0;
    /**
     * The step runSetupStep runs next. Steps 0 to 2 are distinct; every later call runs the final
     * step.
     */
    private static int setupStep = 0;
    /**
     * -1 when no portal change waits. updateWorld takes the level only after every sprite has had
     * its tick.
     */
    private static int pendingLevel = -1;
    /**
     * True when the next finished load came through a portal, so levelReady opens the save prompt.
     * newGame and continueLoadedGame clear it.
     */
    private static boolean offerSave = false;

    // ---- timeline ----
    public static int tick = 0;
    /**
     * Always tick / 3: tick 10 gives 3. updateWorld, loadLevel and the restore in initLevel keep
     * the two in step.
     */
    public static int progress = 0;
    public static long elapsedTime = 0L;
    /**
     * updateWorld clears this before each sprite's update and checks it after. A sprite's update
     * that sets it plays the hit sound once for that sprite.
     */
    public static boolean hitSoundDue = false;

    // ---- level tables (ids: 1 = hero, 2.. = the level's actors and item drops) ----
    public static Sprite[] spriteTable = new Sprite[120];
    /**
     * Its first spriteLimit entries are the ids of non-null sprites in rising id order. A sprite's
     * position in this list is its slot, which its map marker encodes.
     */
    public static short[] spriteIndex = new short[120];
    public static short spriteLimit = 0;
    public static Sprite[] extraSprites = new Sprite[0];
    /**
     * Ids, other than the hero's, whose position lies in the 320x240 view at the camera, counted
     * by visibleCount.
     */
    public static short[] visibleIds = new short[120];
    public static int visibleCount = 0;
    /**
     * Always starts with the hero; initLevel adds the level's last Monster as a second target.
     */
    public static Enemy[] targets = new Enemy[0];
    /**
     * The level-data attribute array for each actor id. claim reloads a spent sprite from a copy
     * of it, so the level data itself is never handed to load.
     */
    private static short[][] initialAttributes = new short[120][];
    /**
     * A dormant id is skipped by updateWorld and gets no map marker until claim wakes it.
     */
    private static boolean[] dormant = new boolean[120];
    /**
     * The level's actors in record order, null at the hero's record. Save and restore walk this
     * array, so its order is the save order.
     */
    private static Sprite[] levelSprites = new Sprite[0];
    /**
     * Cell indices returned by setTileAt for the markers of the last rebuild; the next rebuild
     * clears exactly these.
     */
    private static int[] markerCells = new int[120];
    private static int markerCount = 0;

    public static PlayerHero player;
    /**
     * The NPC that the talk key picked, for screen 1; clearGame drops it.
     */
    public static Sprite talkNpc;
    public static Portal activePortal;
    public static int selectedIndex = -1;

    // ---- data from resource "l" ----
    public static short[] typeFlags;
    /**
     * The arrays from typeFlags to actorAttributes are filled by readLevelData. The actor arrays
     * are indexed [level][actor record].
     */
    public static short[] typeTable;
    public static short[] objectKinds;
    public static String[] destinations;
    public static byte[][] levelObjects;
    public static byte[][][] routes;
    private static byte[][] actorClass;
    private static byte[][] actorArg;
    private static byte[][] actorSpawner;
    private static byte[][] actorRoute;
    private static short[][][] actorAttributes;

    // ---- sound (the volume is 0 until the intro's "yes" sets 50) ----
    public static boolean soundOn = false;
    /**
     * 0..100 in steps of 10 from adjustVolume; soundOn follows it there.
     */
    public static int soundVolume = 0;
    private static Player music;
    private static Player effect;

    // ---- save/load ----
    public static boolean[] saveExists = new boolean[2];
    private static int saveSlot = 1;
    /**
     * Non-null only between readGame and the initLevel that restores the level sprites from it and
     * then drops it.
     */
    private static DataInputStream restoreStream;
    /**
     * The saved script variables, copied into Flags.values only inside initLevel, after the
     * level's actors are created.
     */
    private static short[] restoredFlags;

    private static World instance;

    private World()
    {
        setFullScreenMode(true);
        // The one-time set-up runs on the GameLoop thread in mode 1 while the intro shows.
        mode = 1;
        // Both start at 0, so scene 0 waits for the set-up steps to report 100.
        loadProgress = displayProgress = 0;
        // The set-up GameLoop and the frame thread start together; the frame thread shows the
        // loading bar meanwhile.
        new GameLoop().start();
        new Thread(this).start();
    }

    public static World createInstance()
    {
        // Single instance: later calls return the same canvas and start no more threads.
        if (instance == null)
            instance = new World();
        return instance;
    }

    // ------------------------------------------------------------------ //
    //  Frame loop
    // ------------------------------------------------------------------ //

    public final void run()
    {
        // Set once CMIDlet.gameState first holds this canvas. The loop ends the first time it no
        // longer does, or when CMIDlet.instance is null.
        boolean shown = false;
        while (CMIDlet.instance != null)
        {
            // ExitCanvas clears CMIDlet.gameState when the game really exits.
            if (CMIDlet.gameState == this)
                shown = true;
            else if (shown)
                break;
            long start = System.currentTimeMillis();
            try
            {
                // paint runs on the phone's event thread: the lock keeps it from drawing a half-made
                // tick.
                synchronized (World.class)
                {
                    tick();
                }
                repaint();
                serviceRepaints();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Runs after tick and paint, so a key press is seen by both in the same frame.
            Input.endFrame();
            // Aims at 66 ms per frame. A 50 ms frame sleeps 16 ms; a 70 ms frame still sleeps 5
            // ms.
            long wait = 66 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected final void keyPressed(int keyCode)
    {
        Input.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        Input.keyReleased(keyCode);
    }

    private static void tick()
    {
        switch (state)
        {
            case 0:
            case 3:
                // Each tick the shown progress climbs 10 toward the reported value. The scene
                // moves on only when both reach 100: set-up goes to the menu, and a level load
                // goes through levelReady.
                if (displayProgress < loadProgress)
                    displayProgress += 10;
                if (loadProgress >= 100 && displayProgress >= 100)
                {
                    if (state == 0)
                        switchScene((byte)2);
                    else
                        levelReady();
                }
                break;
            case 2:
                // The main menu ignores its keys while a dialog screen or message box is up.
                if (Dialog.menuOpen || Dialog.messageBoxVisible)
                    break;
                if (Input.isKeyPressed(1))
                    menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                else if (Input.isKeyPressed(2))
                    menuIndex = (menuIndex + 1) % menuItems.length;
                else if (Input.isKeyPressed(20480))
                {
                    // Consumed so the confirm press does not also act on the screen or scene it
                    // opens.
                    Input.consume();
                    switch (menuIndex)
                    {
                        case 0:
                            newGame();
                            break;
                        case 1:
                            Dialog.pushScreen(8);
                            break;
                        case 2:
                            ExitCanvas.show(2);
                            break;
                        default:
                            ExitCanvas.show(0);
                            break;
                    }
                }
                else if (Input.isKeyPressed(40960))
                {
                    Input.consume();
                    ExitCanvas.show(0);
                }
                break;
            case 4:
                // An open dialog screen pauses the world: no key handling here and no updateWorld.
                if (Dialog.menuOpen)
                    break;
                // Each key that opens a screen consumes its press and breaks, so the world does
                // not update on that tick.
                if (Input.isKeyPressed(4096))
                {
                    Input.consume();
                    Dialog.pushScreen(10);
                    break;
                }
                if (Input.isKeyPressed(8192))
                {
                    Input.consume();
                    Dialog.pushScreen(9);
                    break;
                }
                if (Input.isKeyPressed(2048))
                {
                    Input.consume();
                    drinkPotion();
                }
                // The key that closes a message box (Dialog.updateMessage, in paint) does not talk.
                if (Input.isKeyPressed(16384) && !Dialog.messageBoxVisible)
                {
                    Sprite npc = talkTarget();
                    if (npc != null)
                    {
                        Input.consume();
                        // talkTarget needs this flag. Clearing it stops the same contact from
                        // reopening the talk until the flag is set again.
                        npc.clearFlag(Sprite.FLAG_2000);
                        talkNpc = npc;
                        Dialog.pushScreen(1);
                        break;
                    }
                }
                updateWorld();
                // A dead hero keeps the world updating until the game-over switch.
                if (player.hasFlag(Sprite.FLAG_DEAD))
                {
                    // The hero's body holds its last frame for a second before the game-over
                    // screen.
                    if (++gameOverTicks > 15)
                    {
                        gameOverTicks = 0;
                        switchScene((byte)5);
                    }
                }
                break;
            case 5:
                // Game over lasts 46 ticks unless confirm or back ends it sooner. clearGame then
                // drops the game before the menu shows.
                if (++gameOverTicks > 45 || Input.isKeyPressed(20480 | 40960))
                {
                    Input.consume();
                    gameOverTicks = 0;
                    clearGame();
                    switchScene((byte)2);
                }
                break;
        }
    }

    /** One tick of play: every live sprite, projectiles, traces, camera and quests. */
    private static void updateWorld()
    {
        // The level tick advances only in play, so pauses and dialogs do not count.
        tick++;
        progress = tick / 3;
        for (int i = 0; i < spriteLimit; i++)
        {
            // Walks the slots of the last rebuild, so a sprite added during this tick first
            // updates on the next one.
            Sprite s = spriteTable[spriteIndex[i]];
            if (s == null || dormant[spriteIndex[i]])
                continue;
            hitSoundDue = false;
            // Per sprite: contact first, then its own state, then its route if pathIndex is not
            // negative.
            s.checkContact();
            s.updateState();
            if (s.pathIndex >= 0)
                s.followPath();
            if (hitSoundDue)
                playHitSound();
        }
        Projectile.update();
        Tracer.updateAll();
        Camera.moveCamera(false);
        SpriteObject.updateShake();
        QuestLog.update();
        // A portal's level change waits until every sprite has updated. The return skips the
        // rebuild, because loadLevel clears the tables.
        if (pendingLevel >= 0)
        {
            int next = pendingLevel;
            pendingLevel = -1;
            offerSave = true;
            startLoad(next);
            return;
        }
        rebuildTables();
    }

    /**
     * Rebuilds the active list from spriteTable and moves every live sprite's layer-2 marker (a
     * cell slot, -(slot + 2)) to its position, so TileMap draws and blocks with it.
     */
    private static void rebuildTables()
    {
        // Removes the markers set by the previous rebuild. clearMarker erases a cell only while it
        // still holds a marker value.
        for (int i = 0; i < markerCount; i++)
        {
            int cell = markerCells[i];
            if (cell >= 0)
                clearMarker(cell);
        }
        markerCount = 0;
        spriteLimit = 0;
        visibleCount = 0;
        int pw = TileMap.getPixelWidth();
        int ph = TileMap.getPixelHeight();
        int cx = Camera.getCameraX();
        int cy = Camera.getCameraY();
        // Ids start at 1 (the hero), and no more than 120 slots are handed out.
        for (int id = 1; id < spriteTable.length && spriteLimit < 120; id++)
        {
            Sprite s = spriteTable[id];
            if (s == null)
                continue;
            int slot = spriteLimit;
            spriteIndex[spriteLimit++] = (short)id;
            // Each slot has five entries in cellEntries and starts out holding only itself.
            TileMap.cellCounts[slot] = 1;
            TileMap.cellEntries[slot * 5] = (short)slot;
            int x = s.attributes[8];
            int y = s.attributes[9];
            // A sprite skipped here keeps its slot and still updates, but gets no marker and is
            // not visible. A dead hero keeps its marker; other dead sprites do not.
            if (dormant[id] || !s.visible || s.attributes[6] < 0 || (s.hasFlag(Sprite.FLAG_DEAD) && id != 1)
                || x < 0 || y < 0 || x >= pw || y >= ph)
                continue;
            if (id != 1 && x >= cx && x < cx + 320 && y >= cy && y < cy + 240)
                visibleIds[visibleCount++] = (short)id;
            // A cell another sprite marks already takes this one into its slot (up to five), so
            // both draw and block (a push block on its plate).
            int other = -TileMap.getAttribute((byte)2, x, y) - 2;
            // Only a slot given out earlier in this rebuild can take the sprite, and only while it
            // holds fewer than five entries.
            if (other >= 0 && other < slot && TileMap.cellCounts[other] < 5)
            {
                TileMap.cellEntries[other * 5 + TileMap.cellCounts[other]++] = (short)slot;
                continue;
            }
            // The marker byte runs from -2 (slot 0) to -121 (slot 119), inside the byte range.
            // setTileAt returns the cell index kept for clearing.
            markerCells[markerCount++] = TileMap.setTileAt((byte)2, x, y, (byte)(-(slot + 2)));
        }
        // Slots no sprite holds now count as empty, so a stale marker draws and blocks nothing.
        for (int slot = spriteLimit; slot < 120; slot++)
            TileMap.cellCounts[slot] = 0;
    }

    private static void clearMarker(int cell)
    {
        int columns = TileMap.getColumns();
        // Turns a cell index into its tile's top-left pixel: with 20 columns, cell 45 is column 5,
        // row 2.
        int x = (cell % columns) * TileMap.getTileWidth();
        int y = (cell / columns) * TileMap.getTileHeight();
        // Only marker values (-2 or less) are reset to -1; any other tile value is left alone.
        if (TileMap.getAttribute((byte)2, x, y) <= -2)
            TileMap.setTileAt((byte)2, x, y, (byte)-1);
    }

    /** The NPC the hero stands next to, once its contact flag is set. */
    private static Sprite talkTarget()
    {
        // Only ChaserSprite actors can be talked to; the first in record order wins.
        for (int i = 0; i < levelSprites.length; i++)
        {
            Sprite s = levelSprites[i];
            if (s instanceof ChaserSprite && s.hasFlag(Sprite.FLAG_2000) && s.overlaps(player))
                return s;
        }
        return null;
    }

    /** The '#' key: one red potion heals by the potion's value, up to the maximum. */
    private static void drinkPotion()
    {
        int max = player.getMaxHp();
        // Nothing happens without a potion (counters[98]), with no hit points (counters[5]), or at
        // full health.
        if (player.counters[98] <= 0 || player.counters[5] <= 0 || player.counters[5] >= max)
            return;
        player.counters[98]--;
        // Healing is capped: with max 100, 70 points and a potion worth 50, the hero ends at 100.
        player.counters[5] = Math.min(max, player.counters[5] + Item.stats[0][2]);
        player.addMessage(0, Item.names[0]);
    }

    // ------------------------------------------------------------------ //
    //  Drawing
    // ------------------------------------------------------------------ //

    protected final void paint(Graphics g)
    {
        // The same lock as tick, so a frame is never drawn in the middle of a tick.
        synchronized (World.class)
        {
            paintScene(g);
        }
    }

    private static void paintScene(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        // Taken before updateWorld... before updateMessage runs. The box is drawn only if it was
        // visible both before and after, so the frame in which the key closes it draws no box.
        boolean message = Dialog.messageBoxVisible;
        if (message)
            Dialog.updateMessage();
        switch (state)
        {
            case 0:
            case 3:
                paintLoading(g);
                break;
            case 2:
                paintMenu(g);
                if (Dialog.menuOpen)
                    Dialog.paint(g);
                break;
            case 4:
            case 6:
                if (player == null)
                    break;
                // Dialog screens other than 1 replace the world. Screen 1, the NPC talk, draws
                // over the world and the HUD.
                if (Dialog.menuOpen && Dialog.currentScreen != 1)
                {
                    Dialog.paint(g);
                    break;
                }
                drawWorld(g);
                Dialog.paintHud(g);
                if (Dialog.menuOpen)
                    Overlay.paint(g);
                break;
            case 5:
                drawWorld(g);
                // 0x80 alpha gives a half-dark veil over the frozen world.
                GameUtil.fillRectAlpha(g, 0, 0, 320, 240, 0x80000000);
                GameUtil.drawText(g, "游戏结束", 160, 112, Graphics.HCENTER | Graphics.TOP, 0xFF0000, 0);
                break;
        }
        if (message && Dialog.messageBoxVisible)
            Dialog.paintMessage(g);
    }

    /** The game scene as a backdrop: map, sprites, hero effects and screen effects. */
    public static void drawWorld(Graphics g)
    {
        SpriteObject.setGraphics(g);
        if (player == null)
        {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            return;
        }
        // Any actor in SpriteObject marks a fade with actors. In that case the loop below animates
        // the sprites in place of TileMap.
        boolean fading = SpriteObject.actorCount > 0;
        TileMap.paint(g, Camera.getCameraX(), Camera.getCameraY());
        // During a fade with actors TileMap draws no sprites and advances none; they still
        // animate, or the frame that started the fade would start it again every tick.
        for (int i = 0; fading && i < spriteLimit; i++)
        {
            if (spriteTable[spriteIndex[i]] != null)
                spriteTable[spriteIndex[i]].onFrame();
        }
        player.updateEffects();
        SpriteObject.drawLetterbox();
        if (SpriteObject.isFading(0))
            SpriteObject.updateFade(0);
        if (SpriteObject.wipeActive)
            SpriteObject.drawWipe(g);
        // Resets the clip, which the map and the effects may have narrowed, so later drawing
        // covers the whole screen.
        g.setClip(0, 0, 320, 240);
    }

    /** Draws overlay frame index of the icon sheet at a screen position. */
    public static void drawTileAt(Graphics g, int index, int x, int y)
    {
        // Draws nothing until set-up has loaded the icon sheet.
        if (ResourceLoader.shapes[0] != null)
            ResourceLoader.shapes[0].drawCellOffset(g, index, 0, x, y, false);
    }

    private static void paintLoading(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        // The bar is 2 pixels per percent, so 100 fills the 200-pixel inside of the 201-pixel
        // frame.
        int p = displayProgress > 100 ? 100 : displayProgress;
        g.setColor(0xFFFFFF);
        g.drawRect(59, 149, 201, 9);
        g.setColor(0xF1EFD3);
        g.fillRect(60, 150, p * 2, 8);
        GameUtil.drawText(g, "加载中 " + p + "%", 160, 124, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, -1);
    }

    private static void paintMenu(Graphics g)
    {
        g.setColor(0x1E4979);
        g.fillRect(0, 0, 320, 240);
        for (int i = 0; i < menuItems.length; i++)
        {
            // Rows are 28 pixels apart from y 100; the chosen row gets a light bar and black text.
            int y = 100 + i * 28;
            if (i == menuIndex)
            {
                g.setColor(0xF1EFD3);
                g.fillRect(100, y - 3, 120, 22);
            }
            GameUtil.drawText(g, menuItems[i], 160, y, Graphics.HCENTER | Graphics.TOP, i == menuIndex ? 0x000000 : 0xFFFFFF, -1);
        }
    }

    // ------------------------------------------------------------------ //
    //  Scenes
    // ------------------------------------------------------------------ //

    public static void switchScene(byte scene)
    {
        lastScene = state;
        state = scene;
        // The main menu always opens on its first item.
        if (scene == 2)
            menuIndex = 0;
    }

    private static void newGame()
    {
        // Clears script variables, skills and cooldowns and drops any game in memory. The first
        // level then loads with no save offer.
        Flags.reset(-1);
        SkillData.resetSkills();
        PlayerHero.initCooldownTable();
        clearGame();
        offerSave = false;
        startLoad(0);
    }

    /** Starts the GameLoop on a level; the loading scene shows its progress. */
    private static void startLoad(int lv)
    {
        level = lv;
        stage = 0;
        // Mode 0 makes the new GameLoop load a level, not run set-up. Each load starts its own
        // GameLoop.
        mode = 0;
        loadProgress = displayProgress = 0;
        switchScene((byte)3);
        new GameLoop().start();
    }

    private static void levelReady()
    {
        // Rebuilds before the first play tick so markers and visibleIds exist for the first
        // painted frame.
        rebuildTables();
        switchScene((byte)4);
        if (offerSave)
        {
            // Arriving by portal offers to record the journey (Dialog screen 6).
            offerSave = false;
            // Scene 6 has no case in tick, so the world stays frozen behind the prompt; paint
            // draws it like play.
            switchScene((byte)6);
            Dialog.pushScreen(6);
        }
    }

    // ------------------------------------------------------------------ //
    //  Loading (GameLoop thread)
    // ------------------------------------------------------------------ //

    public static int getProgress()
    {
        return loadProgress;
    }

    public static void setProgress(int value)
    {
        loadProgress = value;
    }

    public static void setDisplayProgress(int value)
    {
        displayProgress = value;
    }

    public static int getMode()
    {
        return mode;
    }

    /** Mode 1: one step of the one-time set-up per call. */
    public static void runSetupStep()
    {
        try
        {
            // The post-increment runs each step once. Calls after step 2 all land in default, and
            // each sets progress to 100.
            switch (setupStep++)
            {
                case 0:
                    new MapRenderer();
                    DataTables.load();
                    setProgress(20);
                    break;
                case 1:
                    readLevelData();
                    TileMap.objects = new SpriteSheet[TileMap.objectCount];
                    TileMap.allocateLevels(levelObjects.length);
                    setProgress(40);
                    break;
                case 2:
                {
                    DataInputStream dis = GameUtil.openStream("s");
                    // The header of "s" holds the entry and sheet counts. The stream is closed and
                    // loadSection then reads the section itself.
                    ResourceLoader.entryCount = dis.readShort();
                    int sheets = dis.readShort();
                    dis.close();
                    ResourceLoader.shapes = new SpriteAnimation[ResourceLoader.entryCount];
                    ResourceLoader.objects = new SpriteSheet[sheets];
                    // The ids 0..n-1 ask loadSection for every entry of "s".
                    int[] ids = new int[ResourceLoader.entryCount];
                    for (int i = 0; i < ids.length; i++)
                        ids[i] = i;
                    ResourceLoader.loadSection("s", ids, ResourceLoader.shapes, ResourceLoader.objects);
                    SpriteAnimation.setSprites(ResourceLoader.objects);
                    setProgress(80);
                    break;
                }
                default:
                    PlayerHero.initCooldownTable();
                    Dialog.loadRangeImages();
                    music = SoundPlayer.loadPlayer("bgm.mid");
                    // A loop count of -1 repeats the music without end.
                    if (music != null)
                        music.setLoopCount(-1);
                    effect = SoundPlayer.loadPlayer("hit.mid");
                    // Sound may have been accepted before the music was loaded.
                    resumeMusic();
                    setProgress(100);
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failed step still reports 100, so the set-up scene reaches the menu. Any steps
            // after the failed one do not run.
            setProgress(100);
        }
    }

    private static void readLevelData() throws IOException
    {
        DataInputStream dis = GameUtil.openStream("l");
        TileMap.objectCount = dis.readShort();
        // Counts read with readByte are signed, so at most 127 type records, destinations, levels,
        // objects, routes, actors or attributes. Route lengths use a short.
        int n = dis.readByte();
        typeFlags = new short[n];
        typeTable = new short[n];
        objectKinds = new short[n];
        for (int i = 0; i < n; i++)
        {
            typeFlags[i] = dis.readShort();
            typeTable[i] = dis.readShort();
            objectKinds[i] = dis.readShort();
        }
        destinations = new String[dis.readByte()];
        for (int i = 0; i < destinations.length; i++)
            destinations[i] = dis.readUTF();
        int levels = dis.readByte();
        levelObjects = new byte[levels][];
        routes = new byte[levels][][];
        actorClass = new byte[levels][];
        actorArg = new byte[levels][];
        actorSpawner = new byte[levels][];
        actorRoute = new byte[levels][];
        actorAttributes = new short[levels][][];
        for (int l = 0; l < levels; l++)
        {
            levelObjects[l] = new byte[dis.readByte()];
            dis.readFully(levelObjects[l]);
            // A route is one byte block per entry; coordAt joins two of its bytes into a
            // coordinate.
            routes[l] = new byte[dis.readByte()][];
            for (int r = 0; r < routes[l].length; r++)
            {
                routes[l][r] = new byte[dis.readShort()];
                dis.readFully(routes[l][r]);
            }
            // Each actor record is its class, argument, spawner (the record index of its owner, or
            // negative for none), route, then a counted list of shorts for its attributes.
            int count = dis.readByte();
            actorClass[l] = new byte[count];
            actorArg[l] = new byte[count];
            actorSpawner[l] = new byte[count];
            actorRoute[l] = new byte[count];
            actorAttributes[l] = new short[count][];
            for (int a = 0; a < count; a++)
            {
                actorClass[l][a] = dis.readByte();
                actorArg[l][a] = dis.readByte();
                actorSpawner[l][a] = dis.readByte();
                actorRoute[l][a] = dis.readByte();
                short[] attrs = new short[dis.readByte()];
                for (int i = 0; i < attrs.length; i++)
                    attrs[i] = dis.readShort();
                actorAttributes[l][a] = attrs;
            }
        }
        dis.close();
    }

    /** Loads the level's map and clears the previous level's state. */
    public static void loadLevel(int lv, int st)
    {
        setProgress(10);
        setDisplayProgress(10);
        // Maps this level uses stay loaded; the others are released.
        TileMap.unloadLevels(lv);
        TileMap.loadLevel(lv);
        TileMap.switchMap(levelObjects[lv][0]);
        // A map kept from an earlier visit may still hold sprite markers.
        int cells = TileMap.getColumns() * (TileMap.getPixelHeight() / TileMap.getTileHeight());
        for (int cell = 0; cell < cells; cell++)
            clearMarker(cell);
        setProgress(50);
        Projectile.releaseAll();
        Spawner.clearCurrent();
        Camera.clearCurrent();
        SpriteObject.reset();
        SpriteObject.clearActors();
        // Every id, initial record and dormant mark is dropped, including the hero's slot 1, which
        // initLevel fills again.
        for (int i = 0; i < spriteTable.length; i++)
        {
            spriteTable[i] = null;
            initialAttributes[i] = null;
            dormant[i] = false;
        }
        for (int i = 0; i < TileMap.cellCounts.length; i++)
            TileMap.cellCounts[i] = 0;
        spriteLimit = 0;
        markerCount = 0;
        visibleCount = 0;
        // The level tick starts at 0; a restored save overwrites it in initLevel.
        tick = progress = 0;
    }

    /** A portal's level change: the load starts after the current tick. */
    public static int requestLevel(int lv)
    {
        // The load itself starts at the end of updateWorld.
        pendingLevel = lv;
        return lv;
    }

    /** Creates the level's actors, places the hero and sets up the camera. */
    public static void initLevel(int lv)
    {
        // The last class-0 record is the hero's start. A new game's level must have one, since the
        // hero is built from it.
        short[][] attrs = actorAttributes[lv];
        levelSprites = new Sprite[attrs.length];
        short[] heroStart = null;
        for (int i = 0; i < attrs.length; i++)
        {
            if (actorClass[lv][i] == 0)
                heroStart = attrs[i];
        }
        // No hero means a new game: it is built from a copy of the start record. A hero kept
        // through a portal is moved to the new level's start.
        if (player == null)
        {
            player = new PlayerHero();
            player.pathIndex = -1;
            short[] buffer = new short[heroStart.length];
            System.arraycopy(heroStart, 0, buffer, 0, buffer.length);
            player.load(buffer);
            player.onCreate();
        }
        else if (restoreStream == null && heroStart != null)
        {
            player.setPosition(heroStart[8], heroStart[9]);
            player.setFrameAndApply(heroStart[15]);
            player.setState((short)0);
        }
        else if (heroStart != null)
        {
            // A loaded hero never went through Sprite.load: its bounds move from the level's start
            // record, as a new game's do.
            player.originX = heroStart[8];
            player.originY = heroStart[9];
            player.boundLeft = heroStart[10];
            player.boundTop = heroStart[11];
            player.boundRight = heroStart[12];
            player.boundBottom = heroStart[13];
        }
        spriteTable[1] = player;
        targets = new Enemy[] { player };
        Dialog.setPlayer(player);
        setProgress(60);
        for (int i = 0; i < attrs.length; i++)
        {
            if (actorClass[lv][i] == 0)
                continue;
            Sprite s = createActor(actorClass[lv][i], actorArg[lv][i]);
            // Ids follow record order offset by two: record 3 becomes id 5. The hero's record
            // leaves its id empty.
            int id = i + 2;
            short[] buffer = new short[attrs[i].length];
            System.arraycopy(attrs[i], 0, buffer, 0, buffer.length);
            // The level array itself is kept for claim; load gets the copy in buffer.
            initialAttributes[id] = attrs[i];
            s.pathIndex = actorRoute[lv][i];
            s.load(buffer);
            s.onCreate();
            spriteTable[id] = s;
            levelSprites[i] = s;
            // Enemy shots hit the hero and the pet.
            if (s instanceof Monster)
                targets = new Enemy[] { player, (Monster)s };
        }
        for (int i = 0; i < attrs.length; i++)
        {
            int owner = actorSpawner[lv][i];
            // The owner must be an earlier or later record in this level that is a Spawner, and
            // the owned record must be a created actor.
            if (owner >= 0 && levelSprites[owner] instanceof Spawner && levelSprites[i] != null)
            {
                ((Spawner)levelSprites[owner]).registerActor(levelSprites[i]);
                // Spawned sprites wait hidden until their spawner claims them.
                dormant[i + 2] = true;
                levelSprites[i].visible = false;
            }
        }
        setProgress(70);
        if (restoreStream != null)
        {
            try
            {
                // The saved variables overwrite whatever the level's creation set.
                System.arraycopy(restoredFlags, 0, Flags.values, 0, Flags.values.length);
                int n = restoreStream.readInt();
                // Mirrors writeGame: the saved count, then null records skipped, so each stored
                // block goes back to the sprite in the same record position.
                for (int i = 0; i < n && i < levelSprites.length; i++)
                {
                    if (levelSprites[i] != null)
                        levelSprites[i].restore(restoreStream);
                }
                tick = restoreStream.readInt();
                progress = tick / 3;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Cleared even after a failed read, so a later level load does not try to restore
            // again.
            restoreStream = null;
            restoredFlags = null;
            // Brings the quest log and quest states in line with the restored variables.
            QuestLog.update();
        }
        int w = TileMap.getPixelWidth();
        int h = TileMap.getPixelHeight();
        // The camera and spawners start bounded by the whole map; the camera follows the hero and
        // pans straight to it.
        Camera.resetBounds((short)0, (short)0, (short)w, (short)h);
        Camera.setDefaultBounds(0, 0, w, h);
        Camera.setFocus(null, false);
        Camera.setTargetAndPan(player, true);
        Spawner.setDefaultOffsets(0, 0, w, h);
        gameOverTicks = 0;
        setProgress(90);
    }

    private static Sprite createActor(int kind, int arg)
    {
        // Class 0 (the hero) never reaches here. Any class above 17 makes a Camera.
        switch (kind)
        {
            case 1: return new Monster();
            case 2: return new Warrior();
            case 3: return new Wanderer();
            case 4: return new WanderAi();
            case 5: return new Chaser();
            case 6: return new Chaser2();
            case 7: return new ChaserSprite();
            case 8: return new Sentry(arg);
            case 9: return new Helper();
            case 10: return new Pickup();
            case 11: return new Pivot();
            case 12: return new Portal(arg);
            case 13: return new Marker((byte)arg);
            case 14: return new Spawner();
            case 15: return new Tile();
            case 16: return new Trigger();
            case 17: return new Scroller();
            default: return new Camera();
        }
    }

    // ------------------------------------------------------------------ //
    //  Sprite tables
    // ------------------------------------------------------------------ //

    /** The sprite with this id, or null for a missing or negative id. */
    public static Sprite getSprite(int id)
    {
        if (id < 0 || id >= spriteTable.length)
            return null;
        return spriteTable[id];
    }

    /** The first free id for an item drop, or -1 when the table is full. */
    public static int findFreeSlot()
    {
        // Starts at 2 so the hero's id 1 is never handed out.
        for (int id = 2; id < spriteTable.length; id++)
        {
            if (spriteTable[id] == null)
                return id;
        }
        return -1;
    }

    /** Makes a spawner's sprite live (again): a dead one restarts from its level data. */
    public static Sprite claim(Sprite template)
    {
        // attributes[1] holds the id. The sprite reloads from its level record when it is dead or
        // attributes[5] is not negative. Either way it wakes and shows.
        int id = template.attributes[1];
        if (id >= 0 && id < spriteTable.length && initialAttributes[id] != null
            && (template.hasFlag(Sprite.FLAG_DEAD) || template.attributes[5] >= 0))
        {
            short[] buffer = new short[initialAttributes[id].length];
            System.arraycopy(initialAttributes[id], 0, buffer, 0, buffer.length);
            template.load(buffer);
        }
        if (id >= 0 && id < dormant.length)
            dormant[id] = false;
        template.visible = true;
        return template;
    }

    /** Two route bytes as one 16-bit value. */
    public static short coordAt(byte hi, byte lo)
    {
        // lo & 0xFF stops sign extension. Bytes 1 and -12 (0xF4) give 256 + 244 = 500, and bytes
        // -1 and 0 give -256.
        return (short)((hi << 8) | (lo & 0xFF));
    }

    // ------------------------------------------------------------------ //
    //  Sound
    // ------------------------------------------------------------------ //

    /** Silences the music (exit screen, or sound refused at start-up). */
    public static void stopMusic()
    {
        SoundPlayer.stopPlayer(music);
    }

    /** Starts the music again at the current volume when sound is on. */
    public static void resumeMusic()
    {
        // Does nothing when sound is off or at zero volume.
        if (soundOn && soundVolume > 0)
            SoundPlayer.playAtVolume(music, soundVolume);
    }

    /** Pause-menu sound entry: left/right change the volume in steps of 10; 0 turns it off. */
    public static void adjustVolume()
    {
        int volume = soundVolume;
        if (Input.isKeyPressed(4))
            volume -= 10;
        else if (Input.isKeyPressed(8))
            volume += 10;
        else
            return;
        Input.consume();
        // Clamped to 0..100. From 10, one left press gives 0 and stops the music; from 100, a
        // right press stays at 100.
        soundVolume = volume < 0 ? 0 : volume > 100 ? 100 : volume;
        soundOn = soundVolume > 0;
        if (soundOn)
            SoundPlayer.playAtVolume(music, soundVolume);
        else
            SoundPlayer.stopPlayer(music);
    }

    private static void playHitSound()
    {
        // No hit sound when sound is off or hit.mid failed to load.
        if (!soundOn || effect == null)
            return;
        // MicroEmulator closes a MIDI player that has played to its end: a fresh one replays it.
        if (effect.getState() == Player.CLOSED)
            effect = SoundPlayer.loadPlayer("hit.mid");
        SoundPlayer.stopPlayer(effect);
        SoundPlayer.playAtVolume(effect, soundVolume);
    }

    // ------------------------------------------------------------------ //
    //  Save / load (RecordStore, one record per slot)
    // ------------------------------------------------------------------ //

    public static void setSaveSlot(int slot)
    {
        saveSlot = slot;
    }

    /** Fills saveExists from the record store (screen 8 opens with it). */
    public static void checkSaves()
    {
        // Slot i is record id i + 1. It counts as present when the store has issued that id and
        // the record is not empty. Opening with true creates the store if it is missing.
        saveExists[0] = saveExists[1] = false;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ST_RMS_GAME", true);
            for (int i = 0; i < saveExists.length; i++)
                saveExists[i] = rs.getNextRecordID() > i + 1 && rs.getRecordSize(i + 1) > 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        closeStore(rs);
    }

    /** Drops the game in memory (back to the main menu); the saves stay. */
    public static void clearGame()
    {
        player = null;
        levelSprites = new Sprite[0];
        for (int i = 0; i < spriteTable.length; i++)
            spriteTable[i] = null;
        spriteLimit = 0;
        markerCount = 0;
        visibleCount = 0;
        targets = new Enemy[0];
        activePortal = null;
        pendingLevel = -1;
        talkNpc = null;
        Dialog.setPlayer(null);
    }

    public static boolean saveGame(String name, int slot)
    {
        RecordStore rs = null;
        boolean ok = false;
        try
        {
            // The whole game is serialized before the store opens, so a failure while writing
            // leaves the record untouched.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            writeGame(dos);
            dos.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(name, true);
            // Adds empty records until the slot's id exists. In a new store, slot 2 adds records 1
            // and 2, and only 2 then gets the data.
            while (rs.getNextRecordID() <= slot)
                rs.addRecord(new byte[0], 0, 0);
            rs.setRecord(slot, data, 0, data.length);
            saveExists[slot - 1] = true;
            ok = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        closeStore(rs);
        return ok;
    }

    /** Reads a save: the hero now, the level's sprites once the saved level is loaded. */
    public static boolean loadGame(String name, int slot)
    {
        RecordStore rs = null;
        boolean ok = false;
        try
        {
            // Opening with false makes a missing store throw; the catch turns that into false.
            rs = RecordStore.openRecordStore(name, false);
            readGame(new DataInputStream(new ByteArrayInputStream(rs.getRecord(slot))));
            ok = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        closeStore(rs);
        return ok;
    }

    /**
     * Level, script variables, camera (the boolean, mapX and mapY Camera.readState reads), hero,
     * slot order, then every level sprite in creation order and the level tick.
     */
    private static void writeGame(DataOutputStream dos) throws IOException
    {
        // readGame and Camera.readState must read these fields in exactly this order.
        dos.writeInt(level);
        GameUtil.writeShorts(Flags.values, dos);
        dos.writeBoolean(true);
        dos.writeShort(Camera.getCameraX());
        dos.writeShort(Camera.getCameraY());
        player.save(dos);
        PlayerHero.saveSlotOrder(dos);
        // Writes the full record count even though null records write nothing; restore skips those
        // records again.
        dos.writeInt(levelSprites.length);
        for (int i = 0; i < levelSprites.length; i++)
        {
            if (levelSprites[i] != null)
                levelSprites[i].save(dos);
        }
        dos.writeInt(tick);
    }

    private static void readGame(DataInputStream dis) throws IOException
    {
        int lv = dis.readInt();
        short[] flags = GameUtil.readShorts(dis);
        Camera.readState(dis);
        // The hero is read into a new object before clearGame. A read that throws leaves the game
        // in memory as it was.
        PlayerHero hero = new PlayerHero();
        hero.pathIndex = -1;
        hero.restore(dis);
        hero.loadSlotOrder(dis);
        clearGame();
        level = lv;
        restoredFlags = flags;
        player = hero;
        // The stream stays open at the first level sprite, for initLevel to finish the restore.
        restoreStream = dis;
    }

    /** Enters play on the level just loaded by loadGame. */
    public static void continueLoadedGame()
    {
        offerSave = false;
        // The saved level loads with no save offer; initLevel then restores from restoreStream.
        startLoad(level);
    }

    private static void closeStore(RecordStore rs)
    {
        if (rs == null)
            return;
        try
        {
            // Errors on close are ignored; callers have already recorded success or failure.
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
}
