/*
 * Builds each item from static tables and tracks its upgrades. Each itemTable row holds 24 stat
 * columns in the order of attributeNames, and names and itemDescriptions are read with the same
 * row index. create copies a row into a per-instance stats array and takes category and level from
 * columns 0 and 1, so later changes touch only the copy. tryUpgrade raises the level, adds the
 * per-level gains to the bonus columns and charges the material columns against
 * World.player.counters through statSlots. save and load stream the instance state in a fixed
 * order, and equality and hashing rest on serial alone.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Equipment
{

	/**
	 * Read with typeIndex, the same row index used into itemTable, so each row's name and
	 * description sit at its own position.
	 */
	private static String[]		names;
	private static String[]		itemDescriptions;

	// material slot in the player's item counts for each stat column, -1 when none
	public static final short[]	statSlots;
	/**
	 * Labels for the 24 stat columns in column order: 0 category, 1 level, 2 price, 3–6 the life,
	 * attack, defence and critical bonuses, 7 highest upgrade level, 8–11 the per-upgrade gains
	 * for columns 3–6, 12 life, 13 weapon type, 14–22 material costs, 23 the per-upgrade increase
	 * of those costs.
	 */
	public static final String[]	attributeNames;
	/**
	 * One row per item type, each 24 wide; rows 0–19 have category 0, rows 20–39 category 1 and
	 * rows 40–59 category 2, which is what createAllByCategory selects on.
	 */
	public static final short[][]	itemTable;
	/**
	 * Indexed by category, this lists the stat columns shown for that category; create and
	 * describeAttributes both walk it.
	 */
	public static final byte[][]	categoryAttributes;

	/**
	 * Row of itemTable this item was created from; load does not restore it.
	 */
	private short				typeIndex;

	/**
	 * create leaves this at 0, so items compare equal by serial until it is assigned.
	 */
	public int					serial;

	/**
	 * Only save and load touch this in the code here.
	 */
	private short				slot	= -1;
	private boolean				equipped;
	/**
	 * Starts from column 1 and rises by one per successful upgrade, up to the value in column 7.
	 */
	private int					level;
	private byte				category;

	/**
	 * Private 24-entry copy of the item's itemTable row, changed in place by tryUpgrade.
	 */
	private short[]				stats;

	/**
	 * Values spliced into the "[/c=…]" tags of the summary built in create.
	 */
	private static int[]		colors;
	public static final short[]	icons;

	/**
	 * Defaults that create overwrites from the table row.
	 */
	private Equipment () {
		this.equipped = false;
		this.level = 1;
		this.category = 1;
	}

	public final int getSerial () {
		return this.serial;
	}

	/**
	 * Returns null for an index outside itemTable, such as -1 or 60.
	 */
	public static Equipment create ( int i ) {
		if ( i >= 0 && i < Equipment.itemTable.length ) {
			final Equipment equipment = new Equipment ();
			equipment.typeIndex = (short) i;
			equipment.slot = -1;
			// Sized at 24 to match the row width, so the copy covers every column.
			equipment.stats = new short[24];
			System.arraycopy ( Equipment.itemTable[i] , 0 , equipment.stats , 0 , equipment.stats.length );
			// Category and level are read from the copy: column 0 and column 1.
			equipment.category = (byte) equipment.stats[0];
			equipment.level = equipment.stats[1];
			// builds a colour-tagged summary of the item; the text is not kept
			String s = new StringBuffer ().append ( "" ).append ( "[/c=" ).append ( Equipment.colors[1] ).append ( "]" ).append ( equipment.getName () ).append ( " [/c=" ).append ( Equipment.colors[0] ).append ( "]" ).toString ();
			// Column 0 is the category, so this picks the categoryAttributes entry; a column
			// holding Short.MIN_VALUE is treated as absent and skipped.
			final int stat = equipment.getStat ( 0 );
			int n = 0;
			for ( int j = 0 ; j < Equipment.categoryAttributes[stat].length ; ++j ) {
				final byte attribute = Equipment.categoryAttributes[stat][j];
				if ( equipment.stats[attribute] != Short.MIN_VALUE ) {
					final String labelled = new StringBuffer ().append ( s ).append ( Equipment.attributeNames[attribute] ).toString ();
					s = new StringBuffer ().append ( labelled ).append ( ":" ).append ( "[/c=" ).append ( Equipment.colors[1] ).append ( "]" ).append ( equipment.stats[attribute] ).append ( " [/c=" ).append ( Equipment.colors[0] ).append ( "]" ).toString ();
				}
			}
			s = new StringBuffer ().append ( s ).append ( Equipment.itemDescriptions[equipment.typeIndex] ).toString ();
			return equipment;
		}
		return null;
	}

	/**
	 * Returns the live array rather than a copy, so writes through it change this item.
	 */
	public final short[] getStats () {
		return this.stats;
	}

	/**
	 * Matches rows on column 0 and builds a fresh item per match, in table order. A category with
	 * no rows gives an empty Vector, and n = 1 yields the 20 items of rows 20–39.
	 */
	public static Vector createAllByCategory ( final short n ) {
		final Vector vector = new Vector ();
		for ( int i = 0 ; i < Equipment.itemTable.length ; ++i ) {
			if ( Equipment.itemTable[i][0] == n ) vector.addElement ( create ( i ) );
		}
		return vector;
	}

	/**
	 * Indices outside 0–23 yield Short.MIN_VALUE instead of throwing.
	 */
	public final int getStat ( final int n ) {
		if ( n >= 0 && n < 24 ) return this.stats[n];
		return Short.MIN_VALUE;
	}

	public final short getTypeIndex () {
		return this.typeIndex;
	}

	public final byte getCategory () {
		return this.category;
	}

	public final String getName () {
		return Equipment.names[this.typeIndex];
	}

	/**
	 * Reads the shared table rather than the instance copy, so upgrades leave the price unchanged.
	 */
	public final int getPrice () {
		return Equipment.itemTable[this.typeIndex][2];
	}

	/**
	 * The level number followed by the level suffix.
	 */
	public final String getLevelText () {
		return new StringBuffer ().append ( this.level ).append ( "级" ).toString ();
	}

	public final String getDescription () {
		return Equipment.itemDescriptions[this.typeIndex];
	}

	// 3: cannot be upgraded, 1: already at the highest level, 2: upgraded, 0: the roll failed
	public final byte tryUpgrade () {
		byte result = 0;
		// Column 7 is the highest level; a value of 1 or less means the item takes no upgrades at
		// all.
		if ( this.stats[7] <= 1 ) {
			result = 3;
		} else if ( this.level == this.stats[7] ) {
			result = 1;
		} else if ( GameUtil.randomRange ( 0 , 9 ) > 2 ) {
			++this.level;
			for ( short n = 3 ; n <= 6 ; ++n ) {
				this.stats[n] += this.stats[n + 8 - 3];
			}
			result = 2;
			// Material costs in columns 14–22 are taken from the player's counters at statSlots
			// 89–97, using the costs before they rise. For row 0 this takes 20 from counters[89],
			// 2 from [90], 5 from [92], 1 from [93] and 5 from [96].
			for ( int i = 14 ; i <= 22 ; ++i ) {
				World.player.counters[Equipment.statSlots[i]] -= this.stats[i];
			}
			// Only non-zero costs grow by column 23, so materials an item never used stay at 0.
			// Row 0's costs of 20, 2, 5, 1 and 5 become 22, 4, 7, 3 and 7.
			for ( int j = 14 ; j <= 22 ; ++j ) {
				if ( this.stats[j] > 0 ) {
					this.stats[j] += this.stats[23];
				}
			}
		}
		return result;
	}

	public final short rollBonus () {
		// Column 14 shifted right by 4 (divided by 16), plus a roll from GameUtil.randomRange(0,
		// 3). With column 14 at 20 the base is 1, and any sum at or below zero comes back as 0.
		final short n = (short) ( ( this.stats[14] >> 4 ) + GameUtil.randomRange ( 0 , 3 ) );
		return ( n <= 0 ) ? 0 : n;
	}

	public final String getUpgradeInfo () {
		final StringBuffer sb = new StringBuffer ();
		if ( this.stats[7] <= 1 ) {
			sb.append ( "无法升级" );
		} else {
			sb.append ( "可升至" ).append ( this.stats[7] ).append ( "级" );
		}
		// The attribute summary comes first, followed by the upgrade limit.
		return new StringBuffer ().append ( this.describeAttributes () ).append ( sb.toString () ).toString ();
	}

	private String describeAttributes () {
		String s = "";
		int n = 0;
		// Walks the columns listed for this item's category, giving a labelled value for columns
		// 3–6.
		for ( int i = 0 ; i < Equipment.categoryAttributes[this.category].length ; ++i ) {
			final byte attribute = Equipment.categoryAttributes[this.category][i];
			if ( this.stats[attribute] != Short.MIN_VALUE ) {
				// Any other column reaches the default branch, whose continue also skips the
				// separator below.
				switch ( Equipment.categoryAttributes[this.category][i] ) {
				case 3: {
					s = new StringBuffer ().append ( s ).append ( "生命+" ).append ( this.stats[attribute] ).toString ();
					break;
				}
				case 6: {
					s = new StringBuffer ().append ( s ).append ( "暴击+" ).append ( this.stats[attribute] ).toString ();
					break;
				}
				case 5: {
					s = new StringBuffer ().append ( s ).append ( "防御+" ).append ( this.stats[attribute] ).toString ();
					break;
				}
				case 4: {
					s = new StringBuffer ().append ( s ).append ( "攻击+" ).append ( this.stats[attribute] ).toString ();
					break;
				}
				default: {
					continue;
				}
				}
			}
			// A full stop follows the last listed column and a comma follows the others.
			s = new StringBuffer ().append ( s ).append ( ( i == Equipment.categoryAttributes[this.category].length - 1 ) ? "。" : "，" ).toString ();
		}
		return s;
	}

	public final void save ( final DataOutputStream dataOutputStream ) throws IOException {
		// This field order must match load exactly, since the stream carries no tags.
		GameUtil.writeShorts ( this.stats , dataOutputStream );
		dataOutputStream.writeByte ( this.category );
		dataOutputStream.writeInt ( this.serial );
		dataOutputStream.writeShort ( this.level );
		dataOutputStream.writeShort ( this.slot );
		dataOutputStream.writeBoolean ( this.equipped );
	}

	public final void load ( final DataInputStream dataInputStream ) throws IOException {
		// typeIndex is not in the stream, so name, description and price still come from the row
		// this instance was created with.
		this.stats = GameUtil.readShorts ( dataInputStream );
		this.category = dataInputStream.readByte ();
		this.serial = dataInputStream.readInt ();
		this.level = dataInputStream.readShort ();
		this.slot = dataInputStream.readShort ();
		this.equipped = dataInputStream.readBoolean ();
	}

	public final void showInfo ( final PlayerHero hero ) {
		// Hands the item to the hero first, then shows its name in the dialog banner.
		hero.storeItem ( this );
		Dialog.bannerText = this.getName ();
		Dialog.bannerVisible = true;
	}

	@Override
	public final boolean equals ( final Object o ) {
		// Identity is the serial alone: two items of different types with the same serial are
		// equal, which keeps this consistent with hashCode.
		return o instanceof Equipment && ( (Equipment) o ).serial == this.serial;
	}

	@Override
	public final int hashCode () {
		return this.serial;
	}

	static {
		final String[] categoryNames = { "武器" , "装备" , "首饰" };
		Equipment.names = new String[] { "短剑" , "锈剑" , "寒翼" , "钛刀" , "霜剑" , "钢剑" , "哀伤" , "寒刃" , "重锤" , "熔岩" , "火锤" , "火魔" , "闪电" , "龙脊" , "长枪" , "瑞斯" , "光剑" , "冰剑" , "特瑞" , "泰坦" , "布甲" , "皮甲" , "胸甲" , "铜甲" , "鳞甲" , "魔魂" , "灵魂" , "罗瑟" , "圣堂" , "海妖" , "蛇魔" , "凸纹" , "阴影" , "守护" , "光铠" , "虔诚" , "宝石" , "黄金" , "龙鳞" , "宙斯" , "项链" , "戒指" , "铂金" , "钻石" , "生命" , "哀霜" , "乔丹" , "龙眼" , "渡乌" , "艾文" , "幽冥" , "秩序" , "暴风" , "永恒" , "毁灭" , "血魔" , "灵魂" , "灾难" , "符文" , "赫拉" };
		Equipment.itemDescriptions = new String[] { "士兵练习时候使用的武器" , "锈迹斑斑，不过还可以使用" , "冰龙锋利的翅膀打造而成" , "比钢剑要锋利很多" , "寒铁锻造而成" , "似乎可以斩断岩石" , "寒冷之地的主宰之剑" , "寒气逼人，使人不敢接近" , "锻造用的火锤" , "熔岩火石打造而成" , "能够敲碎灵魂的锤子" , "封印着火魔力量" , "可以召唤闪电的雷枪" , "蕴含着强大的力量" , "呼啸着前进，展示无尽的力量" , "战神阿瑞斯用过的长枪" , "尼姬光刃，为战斗带来好运" , "凯娜灵魂铸造的武器" , "战神阿瑞斯用过的锤子" , "可以斩杀众神的雷枪" , "战斗训练时使用的布甲" , "满是血迹，看起来很容易损坏" , "轻装上阵必备" , "青铜制成，满是锈迹" , "白银鳞片制成，优秀的铠甲" , "传说中由特瑞尔怨恨的灵魂聚集而成" , "由无数灵魂聚集形成的无形的铠甲" , "战神罗瑟使用过的战甲" , "光明之甲，圣堂骑士队所有" , "海妖的外壳制作而成" , "非常柔软舒适的皮甲" , "凹凸的花纹中镶嵌着宝石" , "传说站在黑暗中会自动隐身" , "都瑞尔使用过的战甲" , "淡淡的光芒围绕在周围" , "特殊材料制成，很坚固" , "镶嵌着耀眼宝石的铠甲" , "华丽的战甲尊贵身份的象征" , "龙鳞制成，穿起来很舒适" , "拥有强大的防御能力可以藐视一切伤害" , "晶莹透亮，不过容易损坏" , "细腻而有光泽" , "象征着永恒的爱情" , "在黑暗中也可以看到它的光泽" , "火红的吊坠像流动的生命一般" , "由寒冷刺骨的千年寒冰制成" , "蕴含着强大的力量" , "可以看穿一切的眼睛" , "上面镶嵌着翡翠" , "使你拥有强大的艾文之力" , "掌控着一切黑暗力量的戒指" , "迷茫中前进着，一切都如平常" , "可以召唤暴雪狂风的项链" , "象征着一段唯美的爱情" , "所照射的地方寸草不生" , "携带者可以拥有强大的生命力" , "注入了灵魂的项链" , "拥有着巨大的毁灭力量" , "拥有着强大的符文能量" , "纯洁的光芒，净化一切邪恶" };
		// There are 23 entries covering columns 0–22, and every material column 14–22 maps to a
		// slot, so the lookups in tryUpgrade stay in range.
		statSlots = new short[] { -1 , -1 , -1 , 13 , 19 , 20 , 58 , -1 , -1 , -1 , -1 , -1 , 5 , -1 , 89 , 90 , 91 , 92 , 93 , 94 , 95 , 96 , 97 };
		attributeNames = new String[] { "类型" , "等级" , "价格" , "生命+" , "物攻+" , "物防+" , "暴击+" , "强化等级" , "强化生命加成" , "强化物攻加成" , "强化物防加成" , "强化暴击加成" , "生命" , "武器类型" , "魂" , "轻皮" , "重皮" , "铁矿" , "钴矿" , "翡翠" , "水晶" , "煤粉" , "细线" , "每级强化加成" };
		itemTable = new short[][] { { 0 , 1 , 100 , 0 , 3 , 0 , 0 , 2 , 0 , 5 , 0 , 1 , 0 , 0 , 20 , 2 , 0 , 5 , 1 , 0 , 0 , 5 , 0 , 2 } , { 0 , 1 , 450 , 0 , 6 , 0 , 1 , 2 , 0 , 5 , 0 , 1 , 0 , 0 , 23 , 2 , 0 , 5 , 2 , 0 , 0 , 5 , 0 , 2 } , { 0 , 1 , 870 , 0 , 12 , 0 , 2 , 3 , 0 , 5 , 0 , 1 , 0 , 1 , 24 , 2 , 0 , 5 , 2 , 0 , 0 , 5 , 0 , 2 } , { 0 , 1 , 1100 , 0 , 16 , 0 , 2 , 6 , 0 , 5 , 0 , 1 , 0 , 0 , 25 , 2 , 0 , 5 , 2 , 0 , 0 , 5 , 0 , 2 } , { 0 , 1 , 1700 , 0 , 45 , 0 , 2 , 2 , 0 , 5 , 0 , 1 , 0 , 1 , 25 , 5 , 0 , 5 , 3 , 0 , 0 , 5 , 0 , 2 } , { 0 , 1 , 2200 , 0 , 53 , 0 , 2 , 3 , 0 , 5 , 0 , 1 , 0 , 0 , 25 , 5 , 0 , 5 , 3 , 0 , 0 , 5 , 0 , 3 } , { 0 , 1 , 2600 , 0 , 64 , 0 , 2 , 6 , 0 , 5 , 0 , 1 , 0 , 1 , 50 , 5 , 0 , 5 , 3 , 0 , 0 , 5 , 0 , 3 } , { 0 , 1 , 3000 , 0 , 78 , 0 , 3 , 3 , 0 , 5 , 0 , 1 , 0 , 1 , 50 , 5 , 0 , 5 , 3 , 0 , 0 , 5 , 0 , 3 } , { 0 , 1 , 3400 , 0 , 104 , 0 , 3 , 2 , 0 , 5 , 0 , 1 , 0 , 2 , 50 , 0 , 5 , 5 , 3 , 0 , 0 , 5 , 0 , 3 } , { 0 , 1 , 3800 , 0 , 112 , 0 , 3 , 3 , 0 , 5 , 0 , 1 , 0 , 2 , 60 , 0 , 5 , 5 , 3 , 0 , 0 , 5 , 0 , 3 } , { 0 , 1 , 4300 , 0 , 126 , 0 , 3 , 6 , 0 , 5 , 0 , 1 , 0 , 2 , 60 , 0 , 5 , 5 , 4 , 0 , 0 , 5 , 0 , 4 } , { 0 , 1 , 4700 , 0 , 134 , 0 , 4 , 3 , 0 , 5 , 0 , 1 , 0 , 2 , 60 , 0 , 5 , 5 , 4 , 0 , 0 , 5 , 0 , 4 } , { 0 , 1 , 5100 , 0 , 173 , 0 , 4 , 2 , 0 , 5 , 0 , 1 , 0 , 3 , 60 , 5 , 0 , 5 , 4 , 0 , 0 , 5 , 0 , 4 } , { 0 , 1 , 5500 , 0 , 184 , 0 , 4 , 3 , 0 , 5 , 0 , 1 , 0 , 3 , 70 , 5 , 0 , 5 , 4 , 0 , 0 , 5 , 0 , 4 } , { 0 , 1 , 5900 , 0 , 196 , 0 , 4 , 6 , 0 , 5 , 0 , 1 , 0 , 3 , 70 , 5 , 0 , 5 , 5 , 0 , 0 , 5 , 0 , 4 } , { 0 , 1 , 6400 , 0 , 209 , 0 , 5 , 3 , 0 , 5 , 0 , 1 , 0 , 3 , 80 , 5 , 0 , 5 , 6 , 0 , 0 , 5 , 0 , 4 } , { 0 , 1 , 15000 , 0 , 680 , 0 , 12 , 10 , 0 , 5 , 0 , 1 , 0 , 0 , 90 , 0 , 5 , 10 , 7 , 0 , 0 , 5 , 0 , 5 } , { 0 , 1 , 19000 , 0 , 720 , 0 , 14 , 10 , 0 , 5 , 0 , 1 , 0 , 1 , 90 , 0 , 5 , 10 , 8 , 0 , 0 , 5 , 0 , 5 } , { 0 , 1 , 26000 , 0 , 800 , 0 , 16 , 10 , 0 , 5 , 0 , 1 , 0 , 2 , 100 , 0 , 5 , 10 , 8 , 0 , 0 , 5 , 0 , 5 } , { 0 , 1 , 32000 , 0 , 865 , 0 , 18 , 10 , 0 , 5 , 0 , 1 , 0 , 3 , 100 , 0 , 5 , 10 , 8 , 0 , 0 , 5 , 0 , 5 } , { 1 , 1 , 160 , 0 , 0 , 10 , 0 , 2 , 0 , 0 , 6 , 0 , 0 , -1 , 20 , 2 , 3 , 0 , 0 , 0 , 0 , 0 , 5 , 2 } , { 1 , 1 , 360 , 0 , 0 , 21 , 0 , 2 , 0 , 0 , 6 , 0 , 0 , -1 , 20 , 5 , 5 , 0 , 0 , 0 , 0 , 0 , 5 , 2 } , { 1 , 1 , 640 , 0 , 0 , 30 , 0 , 3 , 0 , 0 , 6 , 0 , 0 , -1 , 20 , 5 , 0 , 5 , 0 , 0 , 0 , 0 , 5 , 2 } , { 1 , 1 , 1500 , 0 , 0 , 48 , 0 , 6 , 0 , 0 , 6 , 0 , 0 , -1 , 25 , 5 , 0 , 5 , 0 , 0 , 0 , 0 , 5 , 2 } , { 1 , 1 , 1800 , 0 , 0 , 54 , 0 , 3 , 0 , 0 , 6 , 0 , 0 , -1 , 25 , 0 , 0 , 5 , 5 , 0 , 0 , 0 , 5 , 2 } , { 1 , 1 , 2700 , 0 , 0 , 66 , 0 , 3 , 0 , 0 , 6 , 0 , 0 , -1 , 30 , 5 , 0 , 0 , 5 , 0 , 0 , 0 , 5 , 2 } , { 1 , 1 , 3000 , 0 , 0 , 75 , 0 , 2 , 0 , 0 , 6 , 0 , 0 , -1 , 30 , 5 , 0 , 0 , 5 , 0 , 0 , 0 , 5 , 3 } , { 1 , 1 , 4000 , 0 , 0 , 98 , 0 , 6 , 0 , 0 , 6 , 0 , 0 , -1 , 35 , 10 , 0 , 10 , 0 , 0 , 0 , 0 , 5 , 3 } , { 1 , 1 , 6000 , 0 , 0 , 110 , 0 , 3 , 0 , 0 , 6 , 0 , 0 , -1 , 35 , 0 , 5 , 5 , 0 , 0 , 0 , 0 , 5 , 3 } , { 1 , 1 , 7000 , 0 , 0 , 124 , 0 , 6 , 0 , 0 , 6 , 0 , 0 , -1 , 40 , 5 , 5 , 0 , 0 , 0 , 0 , 0 , 5 , 3 } , { 1 , 1 , 8000 , 0 , 0 , 133 , 0 , 2 , 0 , 0 , 6 , 0 , 0 , -1 , 40 , 5 , 5 , 0 , 0 , 0 , 0 , 0 , 5 , 3 } , { 1 , 1 , 9000 , 0 , 0 , 145 , 0 , 2 , 0 , 0 , 6 , 0 , 0 , -1 , 45 , 5 , 5 , 0 , 0 , 0 , 0 , 0 , 5 , 3 } , { 1 , 1 , 11000 , 0 , 0 , 158 , 0 , 2 , 0 , 0 , 6 , 0 , 0 , -1 , 45 , 5 , 5 , 0 , 0 , 0 , 0 , 0 , 5 , 4 } , { 1 , 1 , 14000 , 0 , 0 , 170 , 0 , 6 , 0 , 0 , 6 , 0 , 0 , -1 , 50 , 0 , 5 , 0 , 10 , 0 , 0 , 0 , 5 , 4 } , { 1 , 1 , 16000 , 0 , 0 , 183 , 0 , 2 , 0 , 0 , 6 , 0 , 0 , -1 , 50 , 5 , 0 , 5 , 0 , 0 , 0 , 0 , 5 , 4 } , { 1 , 1 , 19000 , 0 , 0 , 196 , 0 , 6 , 0 , 0 , 6 , 0 , 0 , -1 , 50 , 10 , 0 , 10 , 0 , 0 , 0 , 0 , 5 , 5 } , { 1 , 1 , 22000 , 0 , 0 , 208 , 0 , 2 , 0 , 0 , 6 , 0 , 0 , -1 , 55 , 0 , 0 , 10 , 0 , 5 , 5 , 0 , 5 , 5 } , { 1 , 1 , 25000 , 0 , 0 , 221 , 0 , 6 , 0 , 0 , 6 , 0 , 0 , -1 , 55 , 10 , 10 , 10 , 0 , 0 , 0 , 0 , 5 , 5 } , { 1 , 1 , 29000 , 0 , 0 , 233 , 0 , 6 , 0 , 0 , 6 , 0 , 0 , -1 , 60 , 15 , 10 , 0 , 0 , 0 , 0 , 0 , 5 , 5 } , { 1 , 1 , 32000 , 0 , 0 , 246 , 0 , 10 , 0 , 0 , 6 , 0 , 0 , -1 , 60 , 0 , 0 , 10 , 10 , 10 , 10 , 0 , 5 , 5 } , { 2 , 1 , 160 , 50 , 0 , 0 , 0 , 2 , 5 , 0 , 0 , 0 , 50 , -1 , 20 , 0 , 0 , 5 , 0 , 5 , 0 , 0 , 0 , 2 } , { 2 , 1 , 360 , 100 , 0 , 0 , 0 , 2 , 8 , 0 , 0 , 0 , 100 , -1 , 20 , 0 , 0 , 5 , 0 , 5 , 0 , 0 , 0 , 2 } , { 2 , 1 , 640 , 150 , 0 , 0 , 0 , 6 , 11 , 0 , 0 , 0 , 150 , -1 , 25 , 0 , 0 , 0 , 5 , 5 , 0 , 0 , 0 , 2 } , { 2 , 1 , 1500 , 240 , 0 , 0 , 0 , 2 , 14 , 0 , 0 , 0 , 240 , -1 , 25 , 0 , 0 , 5 , 0 , 5 , 0 , 0 , 0 , 2 } , { 2 , 1 , 1800 , 270 , 0 , 0 , 0 , 2 , 15 , 0 , 0 , 0 , 270 , -1 , 25 , 0 , 0 , 5 , 0 , 5 , 0 , 0 , 0 , 2 } , { 2 , 1 , 2700 , 330 , 0 , 0 , 0 , 6 , 17 , 0 , 0 , 0 , 330 , -1 , 30 , 0 , 0 , 0 , 5 , 0 , 5 , 0 , 0 , 3 } , { 2 , 1 , 3500 , 380 , 0 , 0 , 0 , 2 , 17 , 0 , 0 , 0 , 380 , -1 , 30 , 0 , 0 , 5 , 0 , 0 , 5 , 0 , 0 , 3 } , { 2 , 1 , 6000 , 490 , 0 , 0 , 0 , 2 , 20 , 0 , 0 , 0 , 490 , -1 , 30 , 0 , 0 , 5 , 5 , 0 , 0 , 0 , 0 , 3 } , { 2 , 1 , 7400 , 550 , 0 , 0 , 0 , 6 , 20 , 0 , 0 , 0 , 550 , -1 , 35 , 0 , 0 , 0 , 5 , 5 , 0 , 0 , 0 , 3 } , { 2 , 1 , 9300 , 620 , 0 , 0 , 0 , 3 , 25 , 0 , 0 , 0 , 620 , -1 , 35 , 0 , 0 , 0 , 0 , 5 , 5 , 0 , 0 , 3 } , { 2 , 1 , 11000 , 670 , 0 , 0 , 0 , 6 , 5 , 0 , 0 , 0 , 670 , -1 , 35 , 0 , 0 , 0 , 0 , 5 , 5 , 0 , 0 , 4 } , { 2 , 1 , 13000 , 730 , 0 , 0 , 0 , 2 , 8 , 0 , 0 , 0 , 730 , -1 , 35 , 0 , 0 , 5 , 5 , 0 , 0 , 0 , 0 , 4 } , { 2 , 1 , 15000 , 800 , 0 , 0 , 0 , 3 , 11 , 0 , 0 , 0 , 800 , -1 , 40 , 0 , 0 , 0 , 5 , 10 , 0 , 0 , 0 , 4 } , { 2 , 1 , 18000 , 850 , 0 , 0 , 0 , 6 , 14 , 0 , 0 , 0 , 850 , -1 , 40 , 0 , 0 , 0 , 10 , 0 , 5 , 0 , 0 , 4 } , { 2 , 1 , 20000 , 920 , 0 , 0 , 0 , 2 , 15 , 0 , 0 , 0 , 920 , -1 , 45 , 0 , 0 , 5 , 10 , 0 , 0 , 0 , 0 , 4 } , { 2 , 1 , 23000 , 980 , 0 , 0 , 0 , 2 , 17 , 0 , 0 , 0 , 980 , -1 , 45 , 0 , 0 , 0 , 0 , 10 , 10 , 0 , 0 , 5 } , { 2 , 1 , 26000 , 1000 , 0 , 0 , 0 , 2 , 17 , 0 , 0 , 0 , 1000 , -1 , 50 , 0 , 0 , 0 , 0 , 10 , 10 , 0 , 0 , 5 } , { 2 , 1 , 29000 , 1100 , 0 , 0 , 0 , 6 , 20 , 0 , 0 , 0 , 1100 , -1 , 50 , 0 , 0 , 0 , 10 , 0 , 10 , 0 , 0 , 5 } , { 2 , 1 , 31000 , 1200 , 0 , 0 , 0 , 6 , 20 , 0 , 0 , 0 , 1200 , -1 , 60 , 0 , 0 , 0 , 0 , 10 , 10 , 0 , 0 , 5 } , { 2 , 1 , 32000 , 1300 , 0 , 0 , 0 , 10 , 25 , 0 , 0 , 0 , 1300 , -1 , 60 , 0 , 0 , 0 , 10 , 0 , 10 , 0 , 0 , 5 } };
		final short[] mainStats = { 4 , 5 , 3 };
		// Category 2 lists columns 3 and 12, which hold the same value in every category-2 row.
		categoryAttributes = new byte[][] { { 4 , 6 } , { 5 } , { 3 , 12 } };
		final int[] extendedColors = { 16777215 , 4193351 , 6181883 , 14900475 , 16629766 , 16744448 };
		Equipment.colors = new int[] { 16777215 , 4193351 , 16385816 };
		icons = new short[] { 58 , 60 , 54 , 62 , 60 , 58 , 64 , 60 , 52 , 54 , 56 , 52 , 66 , 68 , 70 , 66 , 64 , 60 , 56 , 68 , 32 , 34 , 34 , 36 , 44 , 40 , 46 , 38 , 42 , 36 , 34 , 44 , 40 , 48 , 46 , 42 , 38 , 46 , 36 , 50 , 72 , 76 , 74 , 78 , 80 , 76 , 88 , 86 , 76 , 74 , 82 , 86 , 84 , 78 , 86 , 80 , 78 , 76 , 88 , 90 };
	}
}
