/**
 * Turns an item type index into an Item and applies it to a PlayerHero. create copies the type's
 * stats row and takes column 0 as the category. applyEffect then branches on that category:
 * category 0 adds each positive bonus column to the hero counter named by counterSlots and posts a
 * message, and category 1 adds one to that counter. The static tables are read by the same index,
 * so a type must sit at the same position in every table.
 */
public final class Item {
	/**
	 * Parallel tables indexed by item type: icons, counterSlots, names, stats and descriptions
	 * all hold 11 entries.
	 */
	public static final short[] icons = new short[] { 5, 7, 21, 23, 17, 19, 13, 15, 9, 11, 25 };
	/**
	 * Index into hero.counters that each type adds to; e.g. type 10 writes to counters[84].
	 */
	public static final short[] counterSlots = new short[] { 98, 7, 94, 95, 92, 93, 90, 91, 96, 97, 84 };
	public static final String[] names = new String[] { "治疗药水", "蓝瓶", "翡翠", "水晶", "铁矿", "钴矿", "轻皮", "重皮", "煤粉", "细线",
			"魔石" };
	/**
	 * Nine columns per type: column 0 is the category, column 1 is labelled price, and columns 2
	 * to 7 are the bonuses applyEffect can add; column 8 is never read here.
	 */
	public static final short[][] stats = new short[][] { { 1, 200, 150, 0, 0, 0, 0, 0, 20 }, { 0, 100, 0, 100, 0, 0, 0, 0, 10 },
			{ 1, 150, 0, 0, 0, 0, 0, 0, 15 }, { 1, 300, 0, 0, 0, 0, 0, 0, 30 }, { 1, 120, 0, 0, 0, 0, 0, 0, 12 },
			{ 1, 250, 0, 0, 0, 0, 0, 0, 25 }, { 1, 100, 0, 0, 0, 0, 0, 0, 10 }, { 1, 200, 0, 0, 0, 0, 0, 0, 20 },
			{ 1, 60, 0, 0, 0, 0, 0, 0, 6 }, { 1, 50, 0, 0, 0, 0, 0, 0, 5 }, { 0, 0, 0, 0, 0, 0, 0, 40, 0 } };
	/**
	 * Labels columns 0 to 7 of stats; its length stops the bonus loop in applyEffect at column 7.
	 */
	private static String[] statNames = new String[] { "类型", "价格", "生命+", "精力+", "物攻+", "物防+", "暴击+", "魔石+" };
	public static final String[] descriptions = new String[] { "血瓶", "蓝瓶", "色如蓝天，常伴随着富矿生成，用于强化饰品", "普通的水晶，采矿时可以获得，用于强化饰品", "常见矿石，用于强化武器",
			"高等铁矿石，用于强化武器", "普通的动物的毛皮制成，用于强化装备", "用盐将皮革熟化后制成，用于强化装备", "炼制武器必备，增强熔炉温度", "缝制必备", "魔石" };
	private short typeIndex = -1;
	private short[] values = null;
	private String name = null;
	private byte category = -1;

	static {
		short[][][] effectPairs = new short[][][] { { { 0, 9 }, { 1, 9 } }, { { 2, 9 }, { 3, 9 } }, { { 4, 9 }, { 5, 9 } } };
		short[][][] effectValues = new short[][][] { { { 50, 3 }, { 50, 6 }, { 50, 9 }, { 50, 14 } },
				{ { 2, 15 }, { 5, 30 }, { 10, 50 }, { 15, 80 } }, { { 0, 2 }, { 0, 3 }, { 0, 5 }, { 0, 8 } },
				{ { 0, -2 }, { 0, -4 }, { 0, -6 }, { 0, -11 } }, { { -1, -8 }, { -3, -15 }, { -6, -30 }, { -10, -60 } },
				{ { 0, -1 }, { 0, -2 }, { 0, -3 }, { 0, -6 } } };
		String[] effectDescriptions = new String[] { "降低50%的速度，持续3秒", "降低50%的速度，持续6秒", "降低50%的速度，持续9秒", "降低50%的速度，持续14秒",
				"使主角眩晕2秒", "使主角眩晕3秒", "使主角眩晕5秒", "使主角眩晕8秒", "使主角每秒中毒2点血，持续15秒", "使主角每秒中毒5点血，持续30秒",
				"使主角每秒中毒10点血，持续50秒", "使主角每秒中毒15点血，持续80秒", "原效果减2点时间", "原效果减4点时间", "原效果减6点时间", "原效果减11点时间",
				"原效果减1点时间", "原效果减2点时间", "原效果减3点时间", "原效果减6点时间", "原效果减1点伤害，6点时间", "原效果减3点伤害，15点时间",
				"原效果减6点伤害，30点时间", "原效果减10点伤害，60点时间" };
	}

	private Item() {
	}

	/**
	 * Returns null for a negative or too large index instead of throwing, so callers must check
	 * the result.
	 */
	public static Item create(int index) {
		if (index >= 0 && index < stats.length) {
			Item item = new Item();
			item.typeIndex = (short) index;
			item.name = names[index];
			item.values = new short[9];

			// Copies the row element by element, so changing an Item's values never touches the
			// shared table.
			for (int i = 0; i < stats[index].length; ++i) {
				item.values[i] = stats[index][i];
			}
			// E.g. type 0 has 1 in column 0, so it is category 1 and the 150 in its column 2 is
			// never applied.
			item.category = (byte) item.values[0];
			return item;
		} else {
			return null;
		}
	}

	/**
	 * A category other than 0 or 1 does nothing. Example: type 1 is category 0 with 100 in column
	 * 3, so the hero gets the message 精力+100 and counters[7] grows by 100.
	 */
	public final void applyEffect(PlayerHero hero) {
		if (this.category == 0) {
			// only the columns that have a label are applied as stat bonuses
			for (int i = 2; i < statNames.length; ++i) {
				if (this.values[i] > 0) {
					hero.addMessage(0, new StringBuffer().append(statNames[i]).append(this.values[i]).toString());
					// Every positive column adds to the same counter, so two bonus columns on one
					// type would add up there.
					if (counterSlots[this.typeIndex] >= 0) {
						hero.counters[counterSlots[this.typeIndex]] += this.values[i];
					}
				}
			}
		} else if (this.category == 1) {
			hero.addMessage(0, new StringBuffer().append(this.name).append("+1").toString());
			if (counterSlots[this.typeIndex] >= 0) {
				++hero.counters[counterSlots[this.typeIndex]];
			}
		}

	}
}
