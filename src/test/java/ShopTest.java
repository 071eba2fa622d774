import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 8: the shops the merchant and the potion seller open (fire next to them): equipment, materials, potions. */
public class ShopTest
{
    @Test
    public void buyingFromTheMerchantTakesGoldAndAddsToTheBag() throws Exception
    {
        PlayerHero p = openShop(2);
        p.counters[11] = 1000;
        int weapons = p.getItemList(p.equipSlots[0]).size();
        GameHarness.press(-5);                  // 短剑, 100 gold
        GameHarness.press(-5);                  // yes
        // 1000 gold minus the price of 100 leaves 900.
        GameHarness.waitFor("the purchase", () -> p.counters[11] == 900, 2000);
        assertEquals(weapons + 1, p.getItemList(p.equipSlots[0]).size());
        assertEquals(0, ((Equipment)p.getItemList(p.equipSlots[0]).lastElement()).getTypeIndex());
        // The materials wrap is only checked once the purchase notice has closed.
        GameHarness.waitFor("the notice", () -> !Dialog.messageBoxVisible, 3000);
        GameHarness.press(-3);                  // left from the weapons wraps to the materials
        GameHarness.waitFor("the materials", () -> Dialog.subMode == 3, 2000);
    }

    @Test
    public void aPurchaseMustLeaveSomeGold() throws Exception
    {
        PlayerHero p = openShop(2);
        p.counters[11] = 100;                   // exactly the price
        int weapons = p.getItemList(p.equipSlots[0]).size();
        GameHarness.press(-5);
        GameHarness.press(-5);
        // Gold equal to the price is refused: the purchase must leave more than zero gold.
        GameHarness.waitFor("the refusal", () -> Dialog.messageBoxVisible, 2000);
        assertEquals(100, p.counters[11]);
        assertEquals(weapons, p.getItemList(p.equipSlots[0]).size());
    }

    @Test
    public void potionsAreBoughtByQuantityWithinTheGold() throws Exception
    {
        PlayerHero p = openShop(4);             // the potion seller
        assertEquals(4, Dialog.subMode);
        p.counters[11] = 700;                   // 200 each: at most 3 while the rest stays above one price
        int potions = p.counters[98];
        GameHarness.press(-5);                  // how many
        // Six presses ask for more potions than the gold allows, so the quantity must stop at the
        // cap of 3.
        for (int i = 0; i < 6; i++)
            GameHarness.press(-1);
        GameHarness.press(-5);
        GameHarness.press(-5);                  // confirm
        GameHarness.waitFor("the purchase", () -> p.counters[98] != potions, 2000);
        assertEquals(potions + 3, p.counters[98]);
        // The price is read from Item.stats rather than written in: with 200 each, 700 - 600
        // leaves 100.
        assertEquals(700 - 3 * Item.stats[0][1], p.counters[11]);
    }

    /** The potion seller's list draws each item's icon in its row's icon cell, as the equipment list does. */
    @Test
    public void itemIconsDrawInTheIconCells() throws Exception
    {
        openShop(4);
        Image screen = Image.createImage(320, 240), icon = Image.createImage(320, 240);
        short[] cell = MapRenderer.getBoundsShort((short)12, (short)3);
        // Centre of the icon cell, e.g. a cell at 40,60 of size 16x16 gives 48,68.
        int cx = cell[0] + (cell[2] >> 1), cy = cell[1] + (cell[3] >> 1);
        // The screen is painted and the first list entry read under one lock, so the icon drawn
        // for comparison belongs to the painted list.
        synchronized (World.class)
        {
            Dialog.paint(screen.getGraphics());
            int id = ((Integer)((java.util.Vector)GameHarness.field(Dialog.class, "itemList")).elementAt(0)).intValue();
            // The same icon drawn alone at the same centre on a blank image; its centre pixel must
            // match the shop screen.
            ResourceLoader.shapes[0].drawFrame(icon.getGraphics(), Item.icons[id], new short[2], cx, cy, false);
        }
        int[] shown = new int[1], drawn = new int[1];
        screen.getRGB(shown, 0, 1, cx, cy, 1, 1);
        icon.getRGB(drawn, 0, 1, cx, cy, 1, 1);
        assertEquals(drawn[0], shown[0]);
    }

    /** A new game, the hero next to the NPC with this talk (2 merchant, 4 potion seller), fire until its shop opens. */
    static PlayerHero openShop(int talk) throws Exception
    {
        GameHarness.newGame();
        PlayerHero p = World.player;
        Sprite merchant = null;
        for (int i = 0; i < World.spriteTable.length; i++)
            if (World.spriteTable[i] instanceof ChaserSprite && World.spriteTable[i].attributes[18] == talk)
                merchant = World.spriteTable[i];
        // A copy that is never reassigned, so the lambda can capture it.
        Sprite m = merchant;
        // On each poll the hero is put back on the NPC and fire is pressed again, until screen 7
        // shows.
        GameHarness.waitFor("the shop", () -> {
            if (Dialog.currentScreen != 7)
            {
                p.setPosition(m.attributes[8], m.attributes[9]);
                GameHarness.press(-5);
            }
            return Dialog.currentScreen == 7;
        }, 5000);
        return p;
    }
}
