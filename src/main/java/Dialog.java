/*
 * Runs the game's menu screens, HUD and message box, all through static state. Screens are integer
 * codes on a ten-entry stack. pushScreen first pops the current screen, so a push replaces the top
 * entry, and then it runs setup for the new screen. Each frame, paint calls updateScreen to handle
 * keys for the current screen, then paintScreen to draw it, then the soft-key images. List screens
 * share one cursor triple (listIndex) and its scroll fields, moved by readNavInput and
 * handleListNav; tab screens use selectionState. A message opens with showMessage, advances in
 * updateMessage and draws in paintMessage, and screens poll messageResult to learn how it closed.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog{
	/**
	 * Navigation triple for the tab row: [0] is the selected index, [1] the count it wraps at and
	 * [2] the mode that readNavInput reads. enterTab sets it to four tabs moved horizontally.
	 */
	private static byte[]selectionState={
		0,
		0,
		0,
	};

	/**
	 * pushScreen sets this and popScreen clears it; paint draws the soft-key images only while it
	 * is set.
	 */
	public static boolean menuOpen=false;

	/**
	 * Banner box as x, y, width, height. paintHud slides x left once the scroll timer passes 15.
	 * When x drops below minus the width, the banner hides and x returns to 0.
	 */
	private static short[]bannerRect=new short[]{
		0,
		200,
		79,
		27
	};

	public static boolean bannerVisible=false;
	public static String bannerText=null;

	/**
	 * HUD images are loaded on first use. The HP bar size is read once from the red image and
	 * scales the HP clip.
	 */
	private static Image hpBarImage=null;
	private static Image progressImage=null;
	private static Image levelImage=null;
	private static Image levelNumImage=null;
	private static short hpBarWidth=0;
	private static short hpBarHeight=0;

	private static byte lastWeaponType;
	private static int bannerScrollTimer;

	/**
	 * Tab labels in order. Index 0 to 3 leads handleMenuInput to screens 10, 11, 12 and 14.
	 */
	private static String[]tabNames=new String[]{
		"属性",
		"装备",
		"任务",
		"背包"
	};

	/**
	 * Digit image for gold. It is loaded when the status screen or the shop opens and dropped when
	 * screen 7 or 10 is popped. paintStatus skips the gold row while it is null.
	 */
	private static Image priceNumberImage=null;

	/**
	 * Selected equipment slot, 0 to 2. It indexes World.player.equipSlots, picks layout column 7,
	 * 8 or 9 for the item list, and is the slot isEquipped compares against.
	 */
	private static byte equipTabIndex=0;

	/**
	 * Highlighted quest row on screen 12, either 0 or 1.
	 */
	private static byte questIndex=0;
	/**
	 * Item id for the shop quantity panel and the sell flow. paintShop latches it from the cursor
	 * in modes 3 and 4, and screen 14 sets it on confirm.
	 */
	private static int selectedId;

	/**
	 * Sell flow on screen 14 goes list, then sellMode (choose tradeCount), then sellConfirming
	 * (yes or no), then back to the list.
	 */
	private static short tradeCount=0;
	private static boolean sellConfirming=false;
	private static boolean sellMode=false;

	private static byte pauseMenuIndex;
	private static boolean exitConfirming;
	private static boolean helpShowing;
	/**
	 * Index 1 is the sound row. Its label is not drawn as text; the volume bar is shown in its
	 * place.
	 */
	private static final String[]pauseMenuItems={
		"继续游戏",
		"声音",
		"帮助",
		"返回主菜单"
	};
	private static int helpScrollY;
	/**
	 * Volume bar geometry. barScale*volume/100 is the uncovered width, so volume 100 leaves 50 px
	 * of the 100 px slot showing.
	 */
	private static int barScale=50;
	private static int barStartX=145;
	private static int barY=80;
	/**
	 * Holds Equipment objects on screen 4 and in shop modes 0 to 2, and Integer item ids on screen
	 * 14 and in shop modes 3 and 4. Every paint and update path casts by that rule, so a mode
	 * change must reload the list.
	 */
	private static Vector itemList=null;

	/**
	 * selectedItem is latched by the item-list paint whenever the cursor is on a real item. The
	 * popup actions in updateScreen act on the item painted in the previous frame.
	 */
	private static boolean itemActionOpen=false;
	private static Equipment selectedItem=null;
	private static byte[]listNavState=new byte[]{
		0,
		0,
		0
	}
	;
	/**
	 * Number of list rows drawn: the item count, capped at 4.
	 */
	private static int visibleRowCount=0;

	/**
	 * Popup choice: 0 equip, 1 enhance, 2 disassemble. It is also the cursor sprite frame.
	 */
	private static byte actionIndex;
	private static boolean disassembleConfirm=false;
	private static boolean enhanceConfirm=false;

	private static SpriteObject cursorSprite;
	/**
	 * Shop category. Modes 0 to 2 load equipment by category, 3 loads the fixed item ids 2 to 9,
	 * and 4 loads the single id 0. Left and right cycle it over 0 to 3 only while navEnabled is
	 * set.
	 */
	public static byte subMode;

	public static boolean navEnabled=false;
	/**
	 * Equipment chosen for purchase in shop modes 0 to 2.
	 */
	private static Equipment pendingItem;
	private static boolean buyConfirming=false;

	/**
	 * Quantity and total price chosen in the shop's item quantity panel.
	 */
	private static int buyCount=0;
	private static int buyTotal=0;

	/**
	 * Final yes or no after a quantity is chosen; gold and the item counter change only when this
	 * is confirmed.
	 */
	private static boolean tradeConfirm=false;
	/**
	 * Screens poll messageResult: 0 while open, 1 for ok, 2 for cancel, 3 for timeout or a dismiss
	 * key. messageType 0 is a self-closing notice; other types draw a two-button dialog.
	 */
	public static boolean messageBoxVisible;
	private static int messageResult=0;
	private static int messageTimer=0;
	private static String messageTitle;
	private static String messageOkText;
	private static String messageCancelText;
	private static int messageTextColor;
	private static int messageOutlineColor;
	private static int messageType=0;

	/**
	 * Code of the screen at the top of the stack, or -1 when the stack is empty.
	 */
	static int currentScreen;
	/**
	 * stackTop is the index of the top entry; -1 means empty.
	 */
	private static int[]screenStack=new int[10];
	private static int stackTop=-1;
	private static PlayerHero player;
	/**
	 * Scratch rectangle reused by the paint methods; each one fetches its own bounds before
	 * reading it.
	 */
	private static short[]layoutRect;
	/**
	 * Wraps from 6 back to 0 on each update.
	 */
	private static int frameCounter;
	/**
	 * Display strings for indices 0 to 16, rebuilt by refreshStatTexts and read by paintStatus.
	 */
	private static String[]statTexts=new String[17];
	/**
	 * Filled by the animation's advance call; [0] is then passed as the cell to draw.
	 */
	private static short[]spriteOffset=new short[2];

	private static byte[][]equipSlots;

	static{
		equipSlots=new byte[2][];
		equipSlots[0]=new byte[9];
		equipSlots[1]=new byte[9];
	}

	private static String[]equipTabNames={
		"装备",
		"武器",
		"首饰"
	};
	/**
	 * listScrollOffset is the list index of the first visible row, listRowOffset is the cursor's
	 * row within the page, pageSize is the rows per page and listSize is the count the cursor
	 * wraps at.
	 */
	private static int listScrollOffset=0;
	private static int listRowOffset=0;
	private static int pageSize=0;
	private static int listSize=0;
	/**
	 * Navigation triple for lists; [0] is the cursor's index in the whole list.
	 */
	private static byte[]listIndex=new byte[]{
		0,
		0,
		0
	};

	/**
	 * Set while the load screen's error notice is open; the screen then waits for messageResult.
	 */
	private static boolean noSaveShown=false;
	private static boolean loadErrorShown=false;
	private static Image rangeImage;
	private static Image brangeImage;
	/**
	 * Save slot 0 or 1 on the save and load screens; storage slots are saveSlot+1.
	 */
	private static int saveSlot;
	public static boolean paused=false;
	private static Image okImage=null;
	private static Image backImage=null;

	/**
	 * Runs one input step for the current screen without painting it.
	 */
	public static void refreshCurrentScreen(){
		updateScreen(currentScreen);
	}

	/**
	 * Draws every stacked screen from bottom to top, so lower screens show behind the top one.
	 */
	public static void paintScreenStack(Graphics g){
		for(int i=0;i<=stackTop;i++){
			paintScreen(g,screenStack[i]);
		}
	}

	/**
	 * The new screen replaces the top entry, because the current screen is popped first. If the
	 * screen is already lower in the stack, the stack is cut back to it. Per-screen setup follows,
	 * and every push ends with MapRenderer.resetScroll.
	 */
	public static void pushScreen(int screen){
		popScreen();
		menuOpen=true;

		boolean foundExisting=false;
		for(int i=0;i<=stackTop;i++){
			if(screenStack[i]==screen){
				currentScreen=screenStack[i];
				stackTop=i;
				foundExisting=true;
				break;
			}
		}
		// a screen not yet on the stack is pushed on top
		if(!foundExisting){
			currentScreen=screen;
			screenStack[++stackTop]=currentScreen;
		}
		switch(currentScreen){
			case 1:
				Overlay.open(World.talkNpc);
				break;
			// Screen 3 uses the tab triple with the three slot names, moved vertically.
			case 3:
				resetMenuNav(equipTabNames.length,1);
				break;
			case 4:
				openItemList();
				break;
			// The save screen starts on slot 0 and calls World.setSaveSlot(1).
			case 6:
				{
					saveSlot=0;
					World.setSaveSlot(1);
					break;
				}
			case 7:
				openListScreen(subMode);
				break;
			// The load screen clears its error flags; World.checkSaves runs before the screen
			// reads World.saveExists.
			case 8:
				{
					noSaveShown=false;
					loadErrorShown=false;
					saveSlot=0;
					World.checkSaves();
					break;
				}
			case 9:
				exitConfirming=false;
				helpShowing=false;
				pauseMenuIndex=0;
				break;
			// The status screen needs priceNumberImage for its gold row.
			case 10:
				{
					enterTab(0);
					priceNumberImage=GameUtil.loadImage("priceNumber");
					GameUtil.loadImage("propertyNumber");
					refreshStatTexts();
					break;
				}
			// Highlights the equipment tab and starts on the first slot.
			case 11:
				enterTab(1);
				equipTabIndex=0;
				break;
			case 12:
				questIndex=0;
				enterTab(2);
				break;
			// The bag lists item ids 2 to 9. The cursor range is the list size, with a minimum of
			// four; here it is 8.
			case 14:
				enterTab(3);
				itemList=new Vector();
				itemList.addElement(new Integer(2));
				itemList.addElement(new Integer(3));
				itemList.addElement(new Integer(4));
				itemList.addElement(new Integer(5));
				itemList.addElement(new Integer(6));
				itemList.addElement(new Integer(7));
				itemList.addElement(new Integer(8));
				itemList.addElement(new Integer(9));
				resetNav(4,itemList.size()>4?itemList.size():4,1);
				updateVisibleCount();
				break;
			default:
				break;

		}
		MapRenderer.resetScroll();
	}
	/**
	 * Releases the data of the screen being left, then drops the top entry. From an empty stack
	 * the decrement gives -2, which is clamped back to -1.
	 */
	public static void popScreen(){
		menuOpen=false;
		switch(currentScreen){
			case 4:{
				itemList=null;
				cursorSprite=null;
				actionIndex=0;
				break;
			}
			case 7:
				priceNumberImage=null;
				// falls through: the shop list is released like the bag list
			case 14:{
				itemList=null;
				break;
			}
			case 9:{
				exitConfirming=false;
				helpShowing=false;
				pauseMenuIndex=0;
				break;
			}
			case 10:{
				resetSelection();
				priceNumberImage=null;
				break;
			}
			case 11:{
				resetSelection();
				break;
			}
			case 12:{
				resetSelection();
				break;
			}
			default:
				break;
		}

		if(--stackTop>=0){
			currentScreen=screenStack[stackTop];
		}else{
			currentScreen=-1;
			if(stackTop<-1){
				stackTop=-1;
			}
		}

	}
	public static void setPlayer(PlayerHero hero){
		player=hero;
	}
	/**
	 * Handles one frame of input for a screen. Each screen checks its modal sub-states first, in
	 * priority order, and breaks out after handling one, so a key is not handled twice in one
	 * frame.
	 */
	private static void updateScreen(int state){
		if(++frameCounter>6){
			frameCounter=0;
		}
		switch(state){
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 4:
				{

					// The disassemble prompt is checked first, then the enhance prompt, then the
					// action popup, and only then list navigation.
					if(disassembleConfirm){
						if(Input.isKeyPressed(20480)){
							if(isEquipped(selectedItem)){
								showMessage("装备物品不能分解！","确定",null,0);
							}else{
								// rollBonus gives the crystal count. The list is then rebuilt,
								// which also closes the popup and moves the cursor back to the
								// top.
								short crystalBonus=selectedItem.rollBonus();
								itemList.removeElement(selectedItem);
								openItemList();
								showMessage("你获得"+crystalBonus+"个灵魂结晶","确定",null,0);
								// counters[89] is the crystal count drawn on the bag and equipment
								// screens.
								World.player.counters[89]+=crystalBonus;
							}

							disassembleConfirm=false;
							itemActionOpen=false;
							Input.consume();
							break;
						}
						if(Input.isKeyPressed(40960)){
							disassembleConfirm=false;
							itemActionOpen=false;
							break;
						}
					}
					if(enhanceConfirm){
						if(Input.isKeyPressed(20480)){
							if(!canEnhance()){
								showColoredMessage("材料不足，无法升级！","确定",null,0,0xFF0000,-1);
							}else{
								// Result codes map to notices: 0 enhancement failed, 1 already at
								// top level, 2 success, 3 cannot upgrade. On success an equipped
								// item is applied again so the player's stats follow its new
								// level.
								switch(selectedItem.tryUpgrade()){
									case 0:
										showColoredMessage("强化失败！","确定",null,0,0xFF0000,-1);
										break;
									case 1:
										showColoredMessage("已升至顶级！","确定",null,0,0xFF0000,-1);
										break;
									case 2:
										showColoredMessage("强化成功，恭喜！","确定",null,0,939301,-1);
										if(isEquipped(selectedItem)){
											World.player.applyItem(selectedItem);
										}
										break;
									case 3:
										showColoredMessage("无法升级！","确定",null,0,0xFF0000,-1);
										break;
									default:
										break;
								}
							}
							enhanceConfirm=false;
							itemActionOpen=false;
							Input.consume();
							break;
						}
						if(Input.isKeyPressed(40960)){
							enhanceConfirm=false;
							itemActionOpen=false;
							break;
						}
					}
					int evt=0;
					// Popup choices wrap over 0 to 2: going back from 0 gives 2.
					if(itemActionOpen){
						if(Input.isKeyPressed(1)){
							if(actionIndex<=0){
								actionIndex=2;
							}else{
								actionIndex--;
							}

						}else if(Input.isKeyPressed(2)){
							if(actionIndex>=2){
								actionIndex=0;
							}else{
								actionIndex++;
							}
						}else if(Input.isKeyPressed(40960)){
							itemActionOpen=false;
							actionIndex=0;
						}else if(Input.isKeyPressed(20480)){
							switch(actionIndex){
								case 0:
									// Equipping applies the item and replaces the list with the
									// equipment screen 11.
									World.player.applyItem(selectedItem);
									itemActionOpen=false;
									pushScreen(11);
									break;
								case 1:{
									enhanceConfirm=true;
									break;
								}
								case 2:{
									disassembleConfirm=true;
									break;
								}
								default:
									break;
							}
						}
					}
					else{
						// Back (-2) returns to screen 11. Confirm opens the popup only when the
						// cursor is on a real item, since the cursor range is padded to four rows.
						// Example: with two items the cursor can reach index 3, and confirm on
						// index 2 or 3 does nothing.
						evt=handleListNav();
						if(evt==-2){
							pushScreen(11);
							break;
						}else if(evt==-1){
							if(Input.isKeyPressed(20480)){
								if(listIndex[0]<itemList.size()){
									itemActionOpen=true;
									resetNavState(listNavState,3,1);
								}
							}
						}
					}
					break;
				}
			case 5:
				break;
			case 6:{
				if(Input.isKeyPressed(20480)){
					if(Flags.values[60]==0){
						// Saved slots are numbered from 1, so saveSlot 0 is written as slot 1.
						// Saving happens only while Flags.values[60] is 0.
						if(World.saveGame("ST_RMS_GAME",saveSlot+1)){
							World.setSaveSlot(saveSlot+1);
							showMessage("保存成功！","确定",null,0);
							popScreen();
							World.switchScene(World.lastScene);
						}else{
							showMessage("保存时出现错误！","确认",null,0);
						}
					}
					Input.consume();
					break;
				}
				// Either back key leaves without saving and returns to the last scene.
				if(Input.isKeyPressed(40960)||Input.isKeyPressed(32768)){
					popScreen();
					World.switchScene(World.lastScene);
				}
				break;
			}
			case 7:{

				// Shop states in priority order: final trade confirm, an open message (input
				// waits), the buy prompt or quantity panel, then the list.
				if(tradeConfirm){
					if(Input.isKeyPressed(20480)){
						// On yes, gold in counters[11] drops by buyTotal and the item's counter
						// rises by buyCount. With buyCount 0 the amounts do not change and no
						// notice is shown.
						World.player.counters[11]-=buyTotal;
						World.player.counters[Item.counterSlots[selectedId]]+=buyCount;
						tradeConfirm=false;
						if(buyCount>0){
							showMessage(
								"+"+buyCount+"个"+Item.names[selectedId],
								"确定",null,
								0
								);
						}
					}else if(Input.isKeyPressed(40960)){
						tradeConfirm=false;

					}
					Input.consume();
				}else if(messageBoxVisible){
				}else if(buyConfirming){
					if(subMode!=4&&subMode!=3){
						if(Input.isKeyPressed(40960)){
							buyConfirming=false;

						}else if(Input.isKeyPressed(20480)){
							// Gold must stay above zero after the price. Example: with 50 gold and
							// a price of 50 the remainder is 0 and the purchase fails. The item is
							// granted before the price is taken off.
							if(World.player.counters[11]-pendingItem.getPrice()>0){
								World.player.obtainItem(
									pendingItem.getTypeIndex()
									);
								showMessage(
									"购买成功！","确定",null,0);
								World.player.counters[11]-=pendingItem.getPrice();
							}else{
								showMessage("购买失败！金额不足","确定",null,0);
							}
							Input.consume();
							buyConfirming=false;
						}
					}else{
						if(Input.isKeyPressed(1)||Input.isKeyHeld(1)){
							// The quantity grows only while the running total stays below the gold
							// in counters[11] minus one unit price. Example: with 100 gold and a
							// price of 30, counts 1 to 3 are allowed; then 90 is not below 70 and
							// the count stops. Holding the key repeats every frame.
							if(buyTotal<World.player.counters[11]-Item.stats[selectedId][1]){
								buyCount++;
							}
						}else if(Input.isKeyPressed(2)||Input.isKeyHeld(2)){
							if(buyCount>0){
								buyCount--;
							}
						}else if(Input.isKeyPressed(20480)){
							tradeConfirm=true;

							buyConfirming=false;
							Input.consume();
						}else if(Input.isKeyPressed(40960)){
							buyConfirming=false;

						}
					}
				}else{
					// Left and right change the category while navEnabled is set, wrapping over 0
					// to 3. The reload resets the cursor.
					if(navEnabled){
						if(Input.isKeyPressed(4)){
							if(subMode<=0){
								subMode=3;
							}else{
								subMode--;
							}
							openListScreen(subMode);

						}else if(Input.isKeyPressed(8)){
							if(subMode>=3){
								subMode=0;
							}else{
								subMode++;
							}
							openListScreen(subMode);
						}
					}

					int evt=handleListNav();

					// The else branch runs on a confirm (-1) only: a fire key still held from the
					// talk that opened the shop buys nothing. For subMode 3 and 4, pendingItem is
					// not set; the quantity panel uses selectedId, which paintShop latches from the
					// cursor.
					if(evt!=-1){
						// Back closes the shop and switches to scene 4.
						if(evt==-2){
							popScreen();
							World.switchScene((byte)4);
						}
					}else if(listIndex[0]<itemList.size()){
						if(subMode!=4&&subMode!=3){
							pendingItem=(Equipment)itemList.elementAt(
								listIndex[0]);
						}

						// Both purchase kinds start with a quantity of 0.
						buyCount=0;
						buyConfirming=true;
						Input.consume();
					}
				}
				break;
			}
			case 8:{
				// While an error notice is open, any result closes the screen and switches to
				// scene 2.
				if(noSaveShown){
					if(messageResult>0){
						noSaveShown=false;
						popScreen();
						World.switchScene((byte)2);
						Input.consume();
					}
					break;
				}
				if(loadErrorShown){
					if(messageResult>0){
						loadErrorShown=false;
						popScreen();
						World.switchScene((byte)2);
						Input.consume();
					}
					break;
				}
				// Confirm loads storage slot saveSlot+1 if it exists. A failed load shows an error
				// and waits for the notice to close.
				if(Input.isKeyPressed(20480)){
					if(World.saveExists[saveSlot]){
						if(!World.loadGame("ST_RMS_GAME",saveSlot+1)){
							loadErrorShown=true;
							showMessage("存档读取错误！","确认",null,0);
						}else{
							popScreen();
							World.continueLoadedGame();
						}
					}else{
						noSaveShown=true;
						showMessage("无存档！","确认",null,0);
					}
					Input.consume();
					break;
				}
				if(Input.isKeyPressed(40960)){
					popScreen();
					World.switchScene((byte)2);
					Input.consume();
					break;
				}
				// Key 8 selects the second slot and key 4 selects the first.
				if(Input.isKeyPressed(8)){
					saveSlot=1;
					Input.consume();
					break;
				}
				if(Input.isKeyPressed(4)){
					saveSlot=0;
					Input.consume();
				}
				break;
			}

			case 9:{
				// Ok (1) or a dismiss key (3) clears the game and returns to scene 2; cancel (2)
				// stays in the menu. A result of 0 keeps waiting.
				if(exitConfirming){
					if(messageResult==1||messageResult==3){
						World.clearGame();
						popScreen();
						World.switchScene((byte)2);
						exitConfirming=false;
					}else if(messageResult==2){
						exitConfirming=false;
					}
				}else{
					if(helpShowing){
						// Either back key closes help.
						if(Input.isKeyPressed(40960)||Input.isKeyPressed(32768)){
							helpShowing=false;
							Input.consume();
						}
					}else{
						if(Input.isKeyPressed(40960)||Input.isKeyPressed(32768)){
							popScreen();
						}else{
							// The menu index wraps over 0 to 3.
							if(Input.isKeyPressed(1)){
								if(pauseMenuIndex<=0){
									pauseMenuIndex=3;
								}else{
									pauseMenuIndex--;
								}
							}else if(Input.isKeyPressed(2)){
								if(pauseMenuIndex>=3){
									pauseMenuIndex=0;
								}else{
									pauseMenuIndex++;
								}
							}
							// While the sound row is highlighted, World.adjustVolume runs every
							// frame.
							if(pauseMenuIndex==1){
								World.adjustVolume();
							}
							// Without a confirm the case ends here, and the consume below is
							// skipped.
							if(!Input.isKeyPressed(20480)){
								break;
							}

							// Confirm on 0 closes the menu, 2 starts help scrolled to 180, and 3
							// asks for confirmation before the exit. Row 1 has no confirm action.
							switch(pauseMenuIndex){
								case 0:{
									popScreen();
									Input.consume();
									break;
								}
								case 2:
									helpScrollY=180;
									helpShowing=true;
									Input.consume();
									break;
								case 3:
									showMessage("是否返回主菜单？&丢失未保存的游戏","确定","取消",1);
									exitConfirming=true;
									break;
								default:
									break;
							}
						}
						Input.consume();
					}
				}
				break;
			}
			case 10:{
				handleMenuInput();

				break;
			}
			case 11:{
				// handleMenuInput handles tab switching and back. Keys 1 and 2 cycle the slot over
				// 0 to 2, and confirm replaces this screen with the item list for that slot.
				handleMenuInput();
				if(Input.isKeyPressed(1)){
					if(equipTabIndex<=0){
						equipTabIndex=2;
					}else{
						equipTabIndex--;
					}
				}else if(Input.isKeyPressed(2)){
					if(equipTabIndex>=2){
						equipTabIndex=0;
					}else{
						equipTabIndex++;
					}
				}else if(Input.isKeyPressed(20480)){
					popScreen();
					pushScreen(4);
				}
				break;
			}
			case 12:{
				handleMenuInput();
				if(Input.isKeyPressed(1)){
					// The quest row moves between 0 and 1 without wrapping.
					if(questIndex==1){
						questIndex=0;
					}

				}else if(Input.isKeyPressed(2)){
					if(questIndex==0){
						questIndex=1;
					}
				}
				break;
			}
			case 14:{
				// On yes, gold rises by the sell price times the count, and the owned counter
				// falls by the count. Example: price 15 and count 3 add 45 gold.
				if(sellConfirming){
					if(Input.isKeyPressed(20480)){
						World.player.counters[11]+=Item.stats[selectedId][8]*tradeCount;
						if(tradeCount>0){
							showColoredMessage("+"+Item.stats[selectedId][8]*tradeCount+"金",
								"确定",null,0,0xFF0000,-1);
						}
						World.player.counters[Item.counterSlots[selectedId]]-=tradeCount;
						sellConfirming=false;
					}else if(Input.isKeyPressed(40960)){
						sellConfirming=false;
					}
					Input.consume();
					break;
				}
				if(sellMode){
					if(Input.isKeyPressed(1)||Input.isKeyHeld(1)){
						// The player cannot sell more than they own, which is read from
						// counters[Item.counterSlots[selectedId]].
						if(tradeCount<World.player.counters[Item.counterSlots[selectedId]]){
							tradeCount++;
						}
					}else if(Input.isKeyPressed(2)||Input.isKeyHeld(2)){
						if(tradeCount>0){
							tradeCount--;
						}
					}else if(Input.isKeyPressed(20480)){

						sellConfirming=true;
						sellMode=false;
						Input.consume();
					}else if(Input.isKeyPressed(40960)){

						sellMode=false;
					}
					break;
				}
				// In list mode, tab keys and back go through handleMenuInput and the cursor goes
				// through handleListNav. The bag list holds 8 ids and its cursor range is 8, so
				// the index read on confirm is inside the list.
				handleMenuInput();
				handleListNav();
				if(Input.isKeyPressed(20480)){
					tradeCount=0;
					sellMode=true;
					selectedId=((Integer)itemList.elementAt(listIndex[0])).intValue();
				}
				break;
			}
			default:
				break;

		}

	}

	/**
	 * Updates, then paints the current screen, then draws the soft keys (except on screen 8). The
	 * ok image is hidden on screens 10, 12 and 1, during help, and while pause row 1 is selected.
	 */
	public static void paint(Graphics g){
		updateScreen(currentScreen);
		paintScreen(g,currentScreen);
		if(currentScreen!=8&&menuOpen){
			Graphics fx=g;
				if(currentScreen!=10
					&&currentScreen!=12
					&&currentScreen!=1
					&&!helpShowing&&pauseMenuIndex!=1){
					if(okImage==null){
						okImage=GameUtil.loadImage("ok");
					}
					fx.drawImage(okImage,0,240,Graphics.LEFT|Graphics.BOTTOM);
				}
			if(backImage==null){
				backImage=GameUtil.loadImage("back");
			}
			fx.drawImage(backImage,320,240,Graphics.RIGHT|Graphics.BOTTOM);
		}
	}
	/**
	 * Menu screens draw the world first, dim it and then draw panels. Layout cells come from
	 * MapRenderer by column and row.
	 */
	private static void paintScreen(Graphics g,int screen){
		switch(screen){
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 4:{
				World.drawWorld(g);

				paintBackground(g);
				GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)7,(short)1),
					15855315
					);
				// One column per slot. Rows: 2 header, 3 to 6 highlight (3+listRowOffset), 7 and
				// up icons, 11 and up names, 15 and up levels, 19 item info, 20 track, 23 thumb.
				short col=7;
				switch(equipTabIndex){
					case 1:
						col=8;
						break;
					case 2:
						col=9;
						break;
					default:
						break;
				}
				GameUtil.drawPanel(g,MapRenderer.getBounds(col,3+listRowOffset),
					13485483
					);
				MapRenderer.drawCell(g,col,2);
				// Draws items from listScrollOffset through listScrollOffset+visibleRowCount-1.
				for(int i=0;i<visibleRowCount;i++){
					Equipment item=(Equipment)itemList.elementAt(i+listScrollOffset);
					paintFrame(g,Equipment.icons[item.getTypeIndex()],col,(short)(
						i+7));

					// The equipped item is drawn in black and the others in the list colour.
					int color=7426865;
					if(isEquipped(item)){
						color=0;
					}
					short[] bounds=MapRenderer.getBounds(col,i+11);
					g.setColor(color);
					g.drawString(item.getName(),bounds[0],bounds[1],Graphics.LEFT|Graphics.TOP);
					bounds=MapRenderer.getBounds(col,i+15);
					g.drawString(item.getLevelText(),bounds[0],bounds[1],Graphics.LEFT|Graphics.TOP);
				}
				if(listIndex[0]<itemList.size()){
					selectedItem=(Equipment)itemList.elementAt(
						listIndex[0]
						);
					MapRenderer.drawTextAligned(g,
						selectedItem.getUpgradeInfo()+"",
						col,19,0xFFFFFF,0,-1
						);
				}

				layoutRect=MapRenderer.getBoundsShort(col,(short)20);

				short[]thumbRect=MapRenderer.getBoundsShort(col,(short)23);
				// The thumb moves down by track height times cursor over listSize. Example: track
				// 100, cursor 2, size 8 gives 25 px.
				thumbRect[1]+=(layoutRect[3]*listIndex[0]/listSize);
				MapRenderer.drawSprite(g,col,23,thumbRect);
				g.setColor(0x0);
				short[]rect=MapRenderer.getBoundsShort((short)6,(short)9);
				g.drawString(World.player.counters[89]+"",rect[0],rect[1],Graphics.LEFT|Graphics.TOP);
				if(itemActionOpen){
					// The popup sits on the cursor's row and is raised 60 px on the last row. x is
					// at three quarters of the row width and y at half the row height. Example: x
					// 40 with width 120 gives 130.
					layoutRect=MapRenderer.getBounds(col,11+listRowOffset);
					if(listRowOffset==3){
						layoutRect[1]-=60;
					}
					layoutRect[0]=(short)(layoutRect[0]+layoutRect[2]-(layoutRect[2]>>2));
					layoutRect[1]=(short)(layoutRect[1]+(layoutRect[3]>>1));
					{

						cursorSprite.bankIndex=17;
						cursorSprite.frameIndex=actionIndex;
						cursorSprite.renderAt(layoutRect[0],layoutRect[1]);
					}
				}

				if(disassembleConfirm){
					paintConfirm(g,"确认分解？");
				}
				if(enhanceConfirm){
					paintConfirm(g,"确认强化？&"+enhanceCostText());
				}
				break;
			}
			// The question differs when the slot already holds a save (overwrite or record).
			case 6:{
				Graphics fx=g;
				World.drawWorld(g);
				if(World.saveExists[saveSlot]){
					paintConfirm(fx,"是否覆盖游历？");
				}else{
					paintConfirm(fx,"是否记录游历？");
				}
				break;
			}
			case 7:{
				paintShop(g);
				break;
			}
			case 8:{
				paintConfirm(g,"是否读取存档？");
				break;
			}
			case 9:{
				paintPauseMenu(g);
				break;
			}
			case 10:{
				paintStatus(g);
				break;
			}
			case 11:{

				// Equipment screen in column 6: slot icons on rows 4 to 6, the selected slot's
				// frame on row 10+equipTabIndex, its name and description on row 7, and the
				// crystal count on row 9.
				World.drawWorld(g);


				paintBackground(g);
				GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)6,(short)1),
					15855315
					);
				MapRenderer.drawCell(g,6,2);
				MapRenderer.drawCellInBounds(g,6,10+equipTabIndex);
				paintFrame(
					g,
					Equipment.icons[World.player.equipSlots[0].getTypeIndex()],
					(short)6,
					(short)4
					);
				paintFrame(
					g,
					Equipment.icons[World.player.equipSlots[1].getTypeIndex()],
					(short)6,
					(short)5
					);
				paintFrame(
					g,
					Equipment.icons[World.player.equipSlots[2].getTypeIndex()],
					(short)6,
					(short)6
					);
				MapRenderer.drawTextAligned(g,
					World.player.equipSlots[equipTabIndex].getName()+
					"："+
					World.player.equipSlots[equipTabIndex].getDescription(),
					6,7,0xFFFFFF,0,-1
					);
				short[]figureRect=MapRenderer.getBoundsShort((short)6,(short)3);

				// hero figure standing in the equipment slot frame
				SpriteAnimation anim=ResourceLoader.shapes[player.attributes[6]];
				anim.advance((short)2,spriteOffset);
				// The hero is centred across the frame and stands 8 px above its bottom edge.
				anim.drawCellAt(g,2,spriteOffset[0],figureRect[0]+(figureRect[2]>>1),figureRect[1]+figureRect[3]-8,false);

				MapRenderer.drawTextAligned(g,
					World.player.counters[89]+"",
					6,9,0xFFFFFF,0,Graphics.RIGHT|Graphics.BOTTOM
					);
				short[]rect=MapRenderer.getBoundsShort((short)6,(short)9);
				g.drawString(World.player.counters[89]+"",rect[0],rect[1],Graphics.LEFT|Graphics.TOP);
				break;
			}
			case 12:{
				paintQuests(g);
				break;
			}
			case 14:{
				paintTradeList(g);
				break;
			}
			default:
				break;

		}

	}
	/**
	 * The HP bar is clipped to hp*imageWidth/maxHp. Example: hp 30, max 120 and width 80 show 20
	 * px. The clip returns to the full 320x240 after each clipped draw.
	 */
	public static void paintHud(Graphics g){

		if(hpBarImage==null){
			hpBarImage=GameUtil.loadImage("red");
			hpBarWidth=(short)hpBarImage.getWidth();
			hpBarHeight=(short)hpBarImage.getHeight();
		}
		int hpValue=World.player.counters[5];
		int maxHpValue=World.player.getMaxHp();
		g.setClip(58,29,hpValue*hpBarWidth/maxHpValue,hpBarHeight);
		g.drawImage(hpBarImage,58,29,Graphics.LEFT|Graphics.TOP);

		g.setClip(0,0,320,240);
		// lastWeaponType holds the counters[51] value the HUD last settled on. When counters[51] moves to
		// or from 20, a transition cell (4 or 3) plays until MapRenderer reports it empty; then
		// the new value is latched.
		if(World.player.counters[51]==20){
			if(lastWeaponType==20){

				MapRenderer.drawCellWithFlags(g,2,1,1003);
			}else{
				MapRenderer.drawCellWithFlags(g,2,4,1003);
				if(MapRenderer.isCellEmpty(2,4)){
					lastWeaponType=(byte)World.player.counters[51];
				}

			}
		}else{
			if(lastWeaponType==20){
				MapRenderer.drawCellWithFlags(g,2,3,1003);
				if(MapRenderer.isCellEmpty(2,3)){
					lastWeaponType=(byte)World.player.counters[51];
				}
			}else{
				MapRenderer.drawCellWithFlags(g,2,2,1003);
			}
		}

		if(levelImage==null){
			levelImage=GameUtil.loadImage("lv");
		}
		if(levelNumImage==null){
			levelNumImage=GameUtil.loadImage("level_num");
		}
		g.drawImage(levelImage,80,13,Graphics.HCENTER|Graphics.VCENTER);

		// Level from counters[9], drawn to the right of the lv image.
		GameUtil.drawNumber(g,levelNumImage,World.player.counters[9]+"",93,22,Graphics.LEFT|Graphics.BOTTOM,1,0,10);


		MapRenderer.drawCellWithFlags(g,2,6,1000);
		MapRenderer.drawCellWithFlags(g,2,13,1001);
		GameUtil.drawText(g,World.player.counters[98]+"",173,236,Graphics.RIGHT|Graphics.BOTTOM,0xFFFFFF,0);

		if(bannerVisible){
			MapRenderer.drawSprite(g,2,12,bannerRect);
			g.setColor(255);
			g.drawString(bannerText,
				bannerRect[0]+(bannerRect[2]>>1),
				bannerRect[1]+bannerRect[3]-4,
				Graphics.HCENTER|Graphics.BOTTOM
				);
			if(bannerScrollTimer++>15){
				bannerRect[0]-=3;
			}
			if(bannerRect[0]<-bannerRect[2]){
				bannerVisible=false;
				bannerRect[0]=0;
				bannerScrollTimer=0;
			}
		}
		if(progressImage==null){
			progressImage=GameUtil.loadImage("jian");
		}
		MapRenderer.drawCellWithFlags(g,2,7,1002);
		int expValue=World.player.counters[66];
		int maxExp=World.player.counters[67];
		// The combo cell plays until MapRenderer reports it empty, then the flag clears. The early
		// return skips the gauge during those frames.
		if(PlayerHero.comboReady){
			MapRenderer.drawCellWithFlags(g,2,10,1002);
			if(MapRenderer.isCellEmpty(2,10)){
				PlayerHero.comboReady=false;
			}
			return;
		}
		// A full gauge is a fixed cell. Otherwise the image is clipped to fill from the bottom of
		// the 100 px rect. Example: 25 of 100 gives a 25 px clip starting at y 215.
		if(expValue==maxExp){
			MapRenderer.drawCellWithFlags(g,2,9,1002);

		}else{
			short[] rect={
				265,140,50,100

			};
			int hValue=expValue*rect[3]/maxExp;
			g.setClip(rect[0],rect[1] + rect[3] - hValue,rect[2],hValue);
			g.drawImage(progressImage,316,241,Graphics.RIGHT|Graphics.BOTTOM);
			g.setClip(0,0,320,240);
		}


	}
	/**
	 * Resets the tab triple to four horizontal tabs, then sets it to indexTab so the highlight
	 * matches the open screen.
	 */
	private static void enterTab(int indexTab){
		resetMenuNav(tabNames.length, 0);
		selectionState[0] = (byte)indexTab;
		refreshStatTexts();
	}
	private static void resetSelection(){
		selectionState[0]=0;
	}
	/**
	 * Back pops the screen. A horizontal move (-7 or -6) pushes the screen of the new tab, which
	 * replaces the current tab screen. readNavInput gives back and confirm priority, so back never
	 * also counts as a move.
	 */
	private static void handleMenuInput(){
		int navResult=readNavInput(selectionState);
		if(Input.isKeyPressed(40960)||Input.isKeyPressed(32768)){
			popScreen();
			Input.consume();
		}
		if(navResult==-7||navResult==-6){
			switch(selectionState[0]){
				case 0:{
					pushScreen(10);
					break;
				}
				case 1:{
					pushScreen(11);
					break;
				}
				case 2:{
					pushScreen(12);
					break;
				}
				case 3:
					pushScreen(14);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Fills all 17 slots. Pairs show current/max, and a bonus suffix appears only when the bonus
	 * is positive. Example: counters[6] 12 with counters[13] 3 gives "12/3"; with counters[13] 0
	 * it gives "12".
	 */
	private static void refreshStatTexts(){
		player=World.player;
		statTexts[0x00]=String.valueOf(player.getHp());
		statTexts[0x01]=String.valueOf(player.getMp());
		statTexts[0x0C]=String.valueOf(player.counters[17])
			+"/"
			+String.valueOf(player.counters[19])
			;

		statTexts[0x0D]=String.valueOf(player.counters[18])
			+"/"
			+String.valueOf(player.counters[20])
			;
		statTexts[0x09]=String.valueOf(player.counters[5])
			+"/"
			+String.valueOf(player.getMaxHp());

		statTexts[0x0A]=String.valueOf(player.counters[7])
			+"/"
			+String.valueOf(player.getMaxMp());
		String bonusText=player.counters[13]>0
			?"/"+String.valueOf(player.counters[13])
			:"";
		statTexts[0x0E]=String.valueOf(player.counters[6])
			+bonusText;

		String mpBonusText=player.counters[14]>0
			?"/"+String.valueOf(player.counters[14])
			:"";
		statTexts[0x0F]=String.valueOf(player.counters[8])
			+mpBonusText;


		statTexts[2]=String.valueOf(player.counters[62]);

		statTexts[3]=String.valueOf(player.counters[16]);

		statTexts[0x04]=String.valueOf(player.counters[84]);

		statTexts[5]=String.valueOf(player.counters[58]);
		bonusText=player.counters[85]>0
			?"/"+String.valueOf(player.counters[85])
			:"";
		statTexts[0x10]=statTexts[5]+bonusText;
		statTexts[6]=String.valueOf(player.counters[11]);
		statTexts[7]=String.valueOf(player.counters[9]);
		statTexts[8]=String.valueOf(player.counters[10])+"/"+String.valueOf(player.counters[48]);

		statTexts[0x0B]=String.valueOf(player.counters[66]);
	}
	/**
	 * Rows 5 to 11 show HP, MP, level, slot 5, the HP bar pair, the pair from counters[10] and
	 * counters[48], and gold.
	 */
	private static final void paintStatus(Graphics g){


		Graphics fx=g;
		World.drawWorld(g);


		paintBackground(g);
		GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)5,(short)1),
			15855315
			);
		for(int i=1;i<=2;i++){
			MapRenderer.drawCell(fx,5,i);
		}
		for(int i=5;i<=11;i++){
			layoutRect=MapRenderer.getBounds(5,i);
			String text=null;
			switch(i){
				case 5:

					text=statTexts[0];
					break;
				case 6:
					text=statTexts[1];
					break;
				case 7:
					text=statTexts[7];
					break;
				case 8:
					text=statTexts[5];
					break;

				case 9:
					{
						text=statTexts[9];
						short[] barRect=MapRenderer.getBoundsShort((short)5,(short)3);
						// Bars are two 2 px stripes. Example: width 60 with 45 of 90 gives 30 px.
						int barWidth=barRect[2]*player.counters[5]/player.getMaxHp();
						fx.setColor(16725301);
						fx.fillRect(barRect[0],barRect[1],barWidth,2);
						fx.setColor(13765901);
						fx.fillRect(barRect[0],barRect[1]+2,barWidth,2);
						break;
					}
				case 10:
					{
						text=statTexts[0x08];
						short[] barRect=MapRenderer.getBoundsShort((short)5,(short)4);
						int barWidth=barRect[2]*player.counters[10]/player.counters[48];
						fx.setColor(32511);
						fx.fillRect(barRect[0],barRect[1],barWidth,2);
						fx.setColor(26061);
						fx.fillRect(barRect[0],barRect[1]+2,barWidth,2);
						break;
					}
				case 11:

					if(priceNumberImage!=null){
						GameUtil.drawNumber(g,priceNumberImage,statTexts[6],layoutRect[0]+layoutRect[2],
							layoutRect[1]+layoutRect[3],
							Graphics.RIGHT|Graphics.BOTTOM,
							1,
							0,
							10
							);
					}
					break;
				default:
					break;

			}
			// Text is inset 2 px and anchored by its bottom 3 px below the row.
			if(text!=null){
				fx.setColor(7682827);
				fx.drawString(text,layoutRect[0]+2,layoutRect[1]+layoutRect[3]+3,
					Graphics.LEFT|Graphics.BOTTOM
					);
			}
		}
	}
	/**
	 * Each quest entry is an int array whose [0] is the id. Type 0 goes to row 5 and type 1 to row
	 * 6. If several quests share a type, the last one listed is drawn on top and becomes the
	 * selection.
	 */
	private static void paintQuests(Graphics g){
		Graphics fx=g;
		World.drawWorld(g);


		paintBackground(g);
		layoutRect=MapRenderer.getBoundsShort((short)11,(short)1);
		GameUtil.fillRectAlpha(g,layoutRect[0],layoutRect[1],layoutRect[2],layoutRect[3],0x90000000);
		GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)11,(short)1),
			15855315
			);

		MapRenderer.drawCell(fx,11,2);
		MapRenderer.drawCell(fx,11,3);
		MapRenderer.drawCell(fx,11,4);
		Quest selectedQuest=null;
		g.getFont().getHeight();

		g.setColor(1984889);
		Enumeration entries=QuestLog.quests.elements();
		while(entries.hasMoreElements()){
			int id=((int[]) entries.nextElement())[0];

			Quest q=QuestLog.getQuest(id);
			switch(q.type){
				case 0:{
					layoutRect=MapRenderer.getBoundsShort((short)11,(short)5);

					GameUtil.drawText(g,q.title,layoutRect[0]+4,layoutRect[1]+layoutRect[3],
						Graphics.LEFT|Graphics.BOTTOM,
						0xFFFFFF,0
						);

					if(questIndex==0){
						selectedQuest=q;
					}
					break;
				}
				case 1:{
					layoutRect=MapRenderer.getBoundsShort((short)11,(short)6);
					GameUtil.drawText(g,q.title,layoutRect[0]+4,layoutRect[1]+layoutRect[3],
						Graphics.LEFT|Graphics.BOTTOM,
						0xFFFFFF,0
						);
					if(questIndex==1){
						selectedQuest=q;
					}

					break;
				}
				default:
					break;
			}
		}
		// The highlight box is 10 px wider than the row.
		if(questIndex==0){
			layoutRect=MapRenderer.getBoundsShort((short)11,(short)5);
			g.drawRect(layoutRect[0],layoutRect[1],layoutRect[2]+10,layoutRect[3]);
		}else{
			layoutRect=MapRenderer.getBoundsShort((short)11,(short)6);
			g.drawRect(layoutRect[0],layoutRect[1],layoutRect[2]+10,layoutRect[3]);
		}

		if(selectedQuest!=null){
			MapRenderer.drawTextAligned(g,selectedQuest.description,
				11,
				7,0xFFFFFF,0,
				-1
				);
		}


	}
	/**
	 * Help text that fits in 180 px stays at 0; longer text rises 2 px per frame.
	 */
	private static final void paintPauseMenu(Graphics g){
		Graphics fx=g;
		if(helpShowing){
			GameUtil.fillRect(fx,0,0,320,240,592136);
			paintPanel(fx,2,2,314,234,4211247);
			fx.setColor(0xFFFFFF);
			int textHeight=GameUtil.drawTextBlock(fx,
				"< 游戏介绍 >&"+
				"漂浮在天空中的乐园“空”，在其中繁衍的人类都笃信，那里就是世界的乌托邦。"
				+"可是，当加特从长眠中苏醒之时，空的和平将迎来终结！伊尔萨诺为了拯救自己的家园踏上与加特斗争的旅程。&&"+
				"< 主菜单操作 >&"+
				"方向键：移动选项&"+
				"左软键：确定&"+
				"右软键：返回&&"+
				"< 游戏操作 >&"+
				"5键：攻击&"+
				"2,4,6,8键：四方向移动&"+
				"方向键：四方向移动&"+
				"1,3,7,9：斜方向移动&"+
				"* 键：切换武器&"+
				"# 键：喝红药&"+
				"左软键：调出人物菜单&"+
				"右软键：调出系统菜单",
				helpScrollY,
				new short[]{
					20,
					30,
					280,
					180
				},
				Graphics.HCENTER|Graphics.TOP,5517852,0xFFFFFF
				);
			if(textHeight<180){
				helpScrollY=0;
			}else{
				helpScrollY-=2;
			}

			// restart the scroll once the text has left the view
			if(
				helpScrollY<(-(textHeight+10)-240+60)
				){
				// Example: with textHeight 400, the scroll restarts once helpScrollY falls below -590. It
				// restarts at 210, so the text enters again from below.
				helpScrollY=210;
			}
			return;
		}
		// Column 0: backdrop cell 8, highlight on row 3+index, and labels on rows 7 to 10, with
		// row 8 left for the volume bar.
		World.drawWorld(g);
		paintBackground(g);

		GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)0,(short)1),
			15855315
			);
		MapRenderer.drawCellInBounds(g,0,8);

		int volume=(World.soundVolume);
		g.setColor(15855315);
		// This covers the part of the 100 px slot to the right of the scaled volume. A volume of 60
		// gives x 175 and width 70.
		g.fillRect(barStartX+barScale*volume/100,barY,100-barScale*volume/100,25);
		MapRenderer.drawCellInBounds(g,0,2 );
		MapRenderer.drawCellInBounds(g,0,3+pauseMenuIndex );

		for(int i=0;i<4;i++){
			if(i!=1){
				MapRenderer.drawTextAligned(g,pauseMenuItems[i],0,7+i,0x0000ff,0xFFFFFF,Graphics.HCENTER
					|Graphics.BOTTOM);
			}
		}
	}
	/**
	 * Asks the player for the items that match the current slot and closes any popup. The cursor
	 * range is padded to at least four rows.
	 */
	private static void openItemList(){
		refreshStatTexts();
		itemActionOpen=false;
		itemList=World.player.getItemList(World.player.equipSlots[

			equipTabIndex
			]);

		resetNav(4,itemList.size()>4?itemList.size():4,1);
		updateVisibleCount();

		cursorSprite=new SpriteObject();
	}

	/**
	 * Stats 14 to 22 are material costs; each positive cost must be covered by the counter in
	 * Equipment.statSlots[i]. Returns true when nothing is selected or nothing costs.
	 */
	private static boolean canEnhance(){
		if(selectedItem!=null){
			for(int i=14;i<=22;i++){

				if(selectedItem.getStats()[i]>0&&World.player.counters[Equipment.statSlots[i]]
					<selectedItem.getStats()[i]){
					return false;

				}
			}
		}
		return true;

	}

	/**
	 * Lists each positive cost as amount, name and a space. Example: cost 3 at index 14 gives "3"
	 * plus that attribute name.
	 */
	private static String enhanceCostText(){
		String cost="";
		if(selectedItem!=null){
			for(int i=14;i<=22;i++){
				if(selectedItem.getStats()[i]>0){
					cost+=selectedItem.getStats()[i]+""+
						Equipment.attributeNames[i]+" ";
				}
			}
		}
		return cost;
	}

	/**
	 * Compares serial numbers against the slot currently shown, not against all equipped slots.
	 */
	private static boolean isEquipped(
		Equipment item){
		if(item.getSerial()
			==World.player.equipSlots[equipTabIndex].getSerial()){
			return true;
		}
		return false;
	}
	/**
	 * The loop body runs at most once, because it changes subMode to 0. Here the cursor range is
	 * the exact list size, and pageSize is clamped so paintShop never reads past the end. Example:
	 * two items give pageSize 2.
	 */
	private static final void openListScreen(byte mode){
		while(subMode==5&&navEnabled){
			subMode=0;
			navEnabled=true;
			mode=0;
		}
		if(mode<=2){
			itemList=
				Equipment.createAllByCategory(mode);
		}else if(mode==3){
			itemList=new Vector();
			itemList.addElement(
				new Integer(2)
				);
			itemList.addElement(
				new Integer(3)
				);
			itemList.addElement(
				new Integer(4)
				);
			itemList.addElement(
				new Integer(5)
				);
			itemList.addElement(
				new Integer(6)
				);
			itemList.addElement(
				new Integer(7)
				);
			itemList.addElement(
				new Integer(8)
				);
			itemList.addElement(
				new Integer(9)
				);
		}else if(mode==4){
			itemList=new Vector();
			itemList.addElement(
				new Integer(0)
				);

		}

		resetNav(4,itemList.size(),1);
		if(priceNumberImage==null){
			priceNumberImage=GameUtil.loadImage("priceNumber");
		}
		if(pageSize>itemList.size()){
			pageSize=itemList.size();
		}
	}
	/**
	 * Column 12: icons on rows 3 and up, labels on 7 and up, info on row 11, track 12, gold 13,
	 * thumb 14, highlight on 16+listRowOffset, and category arrows on 20 and 21.
	 */
	private static final void paintShop(Graphics g){
		World.drawWorld(g);
		paintBackground(g);
		GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)12,(short)2),15855315);
		GameUtil.drawPanel(g,MapRenderer.getBounds(12,16+listRowOffset),13485483);
		MapRenderer.drawCell(g,12,1);
		for(int i=0;i<pageSize;i++){
			if(subMode!=4&&subMode!=3){
				Equipment item=(Equipment)itemList.elementAt(i+listScrollOffset);
				paintFrame(g,Equipment.icons[item.getTypeIndex()],(short)12,(short)(i+3));
				MapRenderer.getBounds(12,i+7);
				MapRenderer.drawLabel(g,item.getName(),12,i+7,Graphics.HCENTER|Graphics.BOTTOM,0xFFFFFF,0);
			}else{
				int id=((Integer)itemList.elementAt(i+listScrollOffset)).intValue();
				paintFrame(g,Item.icons[id],(short)12,(short)(i+3));
				MapRenderer.drawLabel(g,Item.names[id],12,i+7,Graphics.HCENTER|Graphics.BOTTOM,0xFFFFFF,0);
			}
		}
		if(listIndex[0]<itemList.size()){
			if(subMode!=4&&subMode!=3){
				MapRenderer.drawTextAligned(g,
					"价格："+((Equipment)itemList.elementAt(listIndex[0])).getPrice()
					+"，"+((Equipment)itemList.elementAt(listIndex[0])).getUpgradeInfo(),
					12,11,0xFFFFFF,0,-1);
			}else{
				// Latches the id under the cursor for the quantity panel and the purchase.
				selectedId=((Integer)itemList.elementAt(listIndex[0])).intValue();
				MapRenderer.drawTextAligned(g,"价格："+Item.stats[selectedId][1],12,11,
					0xFFFFFF,0,-1);
			}
		}
		if(navEnabled){
			MapRenderer.drawCell(g,12,20);
			MapRenderer.drawCell(g,12,21);
		}
		layoutRect=MapRenderer.getBoundsShort((short)12,(short)12);
		short[]thumbRect=MapRenderer.getBoundsShort((short)12,(short)14);
		thumbRect[0]++;
		thumbRect[1]+=(layoutRect[3]*listIndex[0]/listSize);
		MapRenderer.drawSprite(g,12,14,thumbRect);
		layoutRect=MapRenderer.getBoundsShort((short)12,(short)13);
		GameUtil.drawNumber(g,priceNumberImage,World.player.counters[11]+"",layoutRect[0]+layoutRect[2],
			layoutRect[1]+layoutRect[3],Graphics.RIGHT|Graphics.BOTTOM,1,0,10);
		if(buyConfirming){
			if(subMode!=4&&subMode!=3){
				paintConfirm(g,"确认购买？这将花费您"
					+((Equipment)itemList.elementAt(listIndex[0])).getPrice()+"金");
			}else{
				GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)16,(short)2),16775321);
				MapRenderer.drawCell(g,16,1);
				MapRenderer.drawCell(g,16,3);
				MapRenderer.drawText(g,16,4,buyCount+"");
				// buyTotal is recomputed only while this quantity panel is painted. The limit and
				// the charge in updateScreen read the value from the last painted frame.
				buyTotal=Item.stats[selectedId][1]*buyCount;
				MapRenderer.drawText(g,16,5,buyTotal+"");
			}
		}
		if(tradeConfirm){
			paintConfirm(g,"确认买入？");
		}
	}
	/**
	 * Column 15: icons on rows 7 and up, names on 11 and up, owned counts on 15 and up, and the
	 * selected item's description on row 19.
	 */
	private static void paintTradeList(Graphics g){
		World.drawWorld(g);

		paintBackground(g);
		GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)15,(short)1),
			15855315
			);

		int col=15;
		GameUtil.drawPanel(g,MapRenderer.getBounds(col,3+listRowOffset),
			13485483
			);

		MapRenderer.drawCell(g,15,2);
		g.setColor(0x0);

		for(short i=0;i<visibleRowCount;i++){
			int id=((Integer)itemList.elementAt(i+listScrollOffset)).intValue();
			short[] rect=MapRenderer.getBounds(col,i+11);
			g.drawString(Item.names[id],rect[0],rect[1],Graphics.LEFT|Graphics.TOP);
			rect=MapRenderer.getBounds(col,i+15);
			g.drawString(
				World.player.counters[Item.counterSlots[id]]+"",rect[0],rect[1],Graphics.LEFT
				|Graphics.TOP
				);
			paintFrame(g,Item.icons[id],(short)col,(short)(i+7));
		}
		if(listIndex[0]<itemList.size()){
			int id=((Integer)itemList.elementAt(listIndex[0])).intValue();
			MapRenderer.drawTextAligned(g,Item.descriptions[id],col,19,0xFFFFFF,0,-1);
		}


		layoutRect=MapRenderer.getBoundsShort((short)15,(short)20);
		short[]thumbRect=MapRenderer.getBoundsShort((short)15,(short)23);
		thumbRect[1]+=(layoutRect[3]*listIndex[0]/listSize);
		MapRenderer.drawSprite(g,15,23,thumbRect);


		// The sell panel in column 17 shows the count on row 4 and the revenue on row 5.
		if(sellMode){
			GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)17,(short)2),
				16775321
				);
			MapRenderer.drawCell(g,17,1);
			MapRenderer.drawCell(g,17,3);
			MapRenderer.drawText(g,17,4,tradeCount+"");
			MapRenderer.drawText(g,17,5,Item.stats[selectedId][8]*tradeCount+"");
		}

		if(sellConfirming){
			paintConfirm(g,"确认卖出？");
		}

	}
	/**
	 * Draws frame index of shape 0 centred in the cell's bounds.
	 */
	private static void paintFrame(Graphics g,short index,short col,short row){
		short[] bounds=
			MapRenderer.getBoundsShort(col,row);

		ResourceLoader.shapes[0].drawFrame(g,
			index,
			new short[2],
			bounds[0]+(bounds[2]>>1),
			bounds[1]+(bounds[3]>>1),
			false
			);
	}

	/**
	 * Dims the whole 320x240 screen with a black overlay at alpha 0x40.
	 */
	private static void paintBackground(Graphics g){
		GameUtil.fillRectAlpha(g,0,0,320,240,
			0x40000000
			);
	}

	/**
	 * Calls Input.consume, then sets the cursor to 0 with the given count and mode.
	 */
	private static void resetNavState(byte[]navState,int max,int mode){
		Input.consume();
		navState[0]=0;
		navState[1]=(byte)max;
		navState[2]=(byte)mode;
	}
	private static void resetMenuNav(int max,int mode){
		resetNavState(selectionState,max,mode);
	}
	// returns -1 on confirm, -2 on back, -4..-7 on a direction, -3 otherwise;
	// navState[2] chooses horizontal (0) or vertical (1) movement
	private static int readNavInput(byte[]navState){
		// In mode 0, keys 4 and 8 move with wrap, and keys 1 and 2 report -4 and -5 without
		// moving; mode 1 swaps the two pairs. Wrap example: count 4 from index 0 going back gives
		// 3. Confirm and back are checked last and override any direction.
		int result=-3;

		if(navState[2]==0&&Input.isKeyPressed(4)
			||(navState[2]==1&&Input.isKeyPressed(1))){

			navState[0]=(byte)(--navState[0]<0?navState[1]-1:navState[0]);
			if(navState[2]==0){
				result=-7;
			}
			if(navState[2]==1){
				result=-4;
			}

		}
		if(navState[2]==0&&Input.isKeyPressed(8)
			||(navState[2]==1&&Input.isKeyPressed(2))){
			navState[0]=++navState[0]>navState[1]-1?0:navState[0];
			if(navState[2]==0){
				result=-6;
			}
			if(navState[2]==1){
				result=-5;
			}
		}
		if(navState[2]==0&&Input.isKeyPressed(1)
			||(navState[2]==1&&Input.isKeyPressed(4))){
			if(navState[2]==0){
				result=-4;
			}
			if(navState[2]==1){
				result=-7;
			}
		}
		if(navState[2]==0&&Input.isKeyPressed(2)
				||(navState[2]==1&&Input.isKeyPressed(8))){
			if(navState[2]==0){
				result=-5;
			}
			if(navState[2]==1){
				result=-6;
			}
		}
		if(Input.isKeyPressed(20480)){
			result=-1;

		}else if(Input.isKeyPressed(40960)||Input.isKeyPressed(32768)){
			result=-2;
		}


		return result;
	}

	/**
	 * Resets the result and the timer so polling screens wait, and sets the default colours.
	 */
	public static void showMessage(String title,String okText,String cancelText,int type){
		messageTitle=title;
		messageOkText=okText;
		messageCancelText=cancelText;
		messageResult=0;
		messageBoxVisible=true;
		messageType=type;
		messageTimer=0;
		messageTextColor=15975757;

		messageOutlineColor=3289650;
	}


	public static void showColoredMessage(String title,String okText,String cancelText,int type,int textColor,int outlineColor){
		// This always shows a self-closing type 0 notice with outline colour -1. cancelText, type and
		// outlineColor are not used.
		showMessage(title,okText,null,0);
		messageTextColor=textColor;
		messageOutlineColor=-1;

	}

	public static void paintMessage(Graphics g){
		switch(messageType){
			case 0:
				GameUtil.drawPanel(g,MapRenderer.getBoundsShort((short)4,(short)1),
					16775321
					);
				MapRenderer.drawCell(g,4,1);
				GameUtil.drawText(g,messageTitle,160,110,Graphics.HCENTER|Graphics.TOP,messageTextColor,messageOutlineColor);
				break;
			default:
				paintConfirmDialog(g,messageTitle,messageOkText,messageCancelText);

				break;
		}
	}
	/**
	 * A notice closes with result 3 on the 17th call. That branch does not return, so a key in the
	 * same frame can still set 1 or 2. Ok and cancel count only when their text is set; keys 128
	 * and 16384 dismiss every type except 3.
	 */
	public static void updateMessage(){

		// plain notices close by themselves after a short delay
		if(messageType==0){
			if(messageTimer++>15){
				messageResult=3;
				messageBoxVisible=false;
			}
		}
		if(Input.isKeyPressed(4096)
			&&(messageOkText!=null&&messageOkText!="")){
			messageResult=(1);
			messageBoxVisible=false;
			Input.consume();
			return;
		}else
		if(Input.isKeyPressed(8192)
			&&(messageCancelText!=null&&messageCancelText!="")){
			messageResult=(2);
			messageBoxVisible=false;
			Input.consume();
			return;
		}else if((Input.isKeyPressed(128)||Input.isKeyPressed(16384))&&messageType!=3){
			messageResult=(3);
			messageBoxVisible=false;
			Input.consume();
		}
	}
	/**
	 * Draws the outline at 2, 2, sized 314 by 234, in the panel colour, then restores the previous
	 * colour.
	 */
	public final static void paintPanel(Graphics g,int x,int y,int w,int h,int color){

		int oldColor=g.getColor();

		g.setColor(4211247);
		g.drawRect(2,2,314,234);
		g.setColor(oldColor);
	}
	private static final void updateVisibleCount(){
		if(itemList.size()<4){
			visibleRowCount=itemList.size();
			return;
		}
		visibleRowCount=4;
	}
	/**
	 * Clears scroll and row, uses a fixed page of four rows, and resets the cursor over count
	 * entries in vertical mode.
	 */
	private static void resetNav(int visible,int count,int mode){
		listScrollOffset=0;
		listRowOffset=0;
		pageSize=4;
		listSize=count;
		resetNavState(listIndex,count,1);
	}
	// moves the list cursor and scrolls the visible page with it
	private static int handleListNav(){
		int evt;
		// Example with 8 items and page 4: back from 0 wraps to 7, which gives scroll 4 and row 3;
		// forward from 3 on row 3 scrolls to 1; forward from 7 wraps to 0 and resets both.
		if((evt=readNavInput(listIndex))==-4){
			if(listRowOffset==0&&listScrollOffset>0){
				listScrollOffset--;
			}else if(listIndex[0]==listSize-1){
				listScrollOffset=listIndex[0]-pageSize+1;
				listRowOffset=pageSize-1;
			}else{
				listRowOffset--;
			}
		}else if(evt==-5){
			if(listIndex[0]>=pageSize&&listScrollOffset<listSize-pageSize){
				listScrollOffset++;
			}else if(listIndex[0]==0){
				listScrollOffset=0;
				listRowOffset=0;
			}else{
				listRowOffset++;
			}
		}
		return evt;
	}
	/**
	 * Loads each range image only once.
	 */
	public static void loadRangeImages(){
		if(rangeImage==null){
			rangeImage=GameUtil.loadImage("range");
		}
		if(brangeImage==null){
			brangeImage=GameUtil.loadImage("brange");
		}
	}
	/**
	 * Style 131585 uses backdrop 3. Style 131587 uses row 10, moved down 4 px with its height cut
	 * by 6, which the +6 below restores. Other styles use row 1 with backdrop 2.
	 */
	public static final void paintPortrait(Graphics g,int style){
		int backdrop=2;
		layoutRect=MapRenderer.getBoundsShort((short)0x01,(short)1);
		if(style!=131584){
			if(style==131585){
				backdrop=3;
			}
			else if(style==131587){
				backdrop=10;
				layoutRect=MapRenderer.getBoundsShort((short)0x01,(short)10);
				layoutRect[1]=(short)(layoutRect[1]+4);
				layoutRect[3]=(short)(layoutRect[3]-6);
			}
		}
		GameUtil.drawPanel(g,layoutRect[0],layoutRect[1],layoutRect[2],layoutRect[3]+6,
			15855315
			);
		MapRenderer.drawCell(g,0x01,backdrop);
	}

	private static void paintConfirm(Graphics g,String question){
		paintConfirmDialog(g,question,"是","否");
	}
	/**
	 * The question is centred on row 12. Ok and cancel sit 25 px above the dialog bottom, inset 15
	 * px from the left and 20 px from the right.
	 */
	private static void paintConfirmDialog(Graphics g,String question,String okText,String cancelText){
		paintPortrait(g,131587);
		layoutRect=MapRenderer.getBoundsShort((short)0x01,(short)10);
		MapRenderer.drawTextAligned(g,question,0x01,
			12,0x000000,0xFFFFFF,
			Graphics.HCENTER|Graphics.TOP
			);
		int y=(layoutRect[1]+layoutRect[3]-25);
		GameUtil.drawText(g,okText,layoutRect[0]+15,y,Graphics.LEFT|Graphics.TOP,0xFFFFFF,0);
		GameUtil.drawText(g,cancelText,layoutRect[0]+layoutRect[2]-20,y,Graphics.RIGHT|Graphics.TOP,0xFFFFFF,0);

	}

}
