/**
 * Tracks four skills: for each one, state holds the level in column 0 and an unlocked flag in
 * column 1. levelData holds an 18-column row of numbers for each skill and level. resetSkills must
 * run before the level-based getters, because a level of -1 would index out of range. upgradeSkill
 * raises a level by one up to level 2, unlocking a locked skill first, and asks the player to
 * reset that skill's counter.
 */
public final class SkillData {
	private static short[][][] levelData;
	public static short[][] state;

	public static void resetSkills() {
		for (int i = 0; i < state.length; i++) {
			for (int j = 0; j < state[i].length; j++) {
				// Only skills 0 and 3 start unlocked; all four start at level 0, and column 2 is
				// always cleared.
				if (j == 1 && (i == 0 || i == 3)) {
					state[i][j] = 1;
				} else if (j == 0 && (i == 0 || i == 3)) {
					state[i][j] = 0;
				} else {
					state[i][j] = 0;
				}
			}
		}

	}

	public static int upgradeSkill(byte skill) {
		// Returns 1 and changes nothing once the level is 2; returns 0 after a successful step.
		if (state[skill][0] + 1 >= 3) {
			return 1;
		} else {
			// a skill that is not yet unlocked gets unlocked and starts from level 0
			if (state[skill][1] != 1) {
				state[skill][1] = 1;
				// Set to -1 so the increment below lands on level 0; e.g. skill 1 after
				// resetSkills goes from locked at level 0 to unlocked at level 0.
				state[skill][0] = -1;
			}

			++state[skill][0];
			World.player.resetSkillCounter(skill);
			return 0;
		}
	}

	public static final short getLevel(int skill) {
		return state[skill][0];
	}

	/**
	 * True once the level has reached 2, the last level upgradeSkill allows.
	 */
	public static boolean isMaxLevel(int skill) {
		if (state[skill][0] >= 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The level argument is not read; column 11 at the current level is returned, e.g. skill 0 at
	 * level 1 gives 130.
	 */
	public static final int getCurrentStat(int skill, int level) {
		byte current = (byte) state[skill][0];
		return levelData[skill][current][11];
	}

	/**
	 * Reads column 17 at the given level and does not read variant; e.g. skill 2 at level 2 gives
	 * 30.
	 */
	public static final int getStatAtLevel(int skill, int level, int variant) {
		return levelData[skill][level][17];
	}

	static {
		String[][] skillNames = new String[][] { new String[] { "野蛮冲锋", "野蛮冲锋", "野蛮冲锋" },
				new String[] { "血十字斩", "血十字斩", "血十字斩" }, new String[] { "战争践踏", "战争践踏", "战争践踏" },
				new String[] { "利刃风暴", "利刃风暴", "利刃风暴" } };
		byte[][] skillColumns = new byte[][] { { 0, 15, 16 }, { 0, 15, 16 }, { 0, 15, 16 }, { 2, 3, 9, 16 } };
		// Indexed [skill][level][column] with three levels per skill; only columns 11, 13, 15, 16
		// and 17 hold nonzero values.
		levelData = new short[][][] { { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 4, 0, 35, 1, 1 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 130, 0, 4, 0, 30, 300, 10 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 220, 0, 4, 0, 20, 800, 20 } },

				{ { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 8, 0, 30, 1, 1 },
						{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150, 0, 8, 0, 40, 400, 10 },
						{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 250, 0, 8, 0, 50, 1000, 20 } },

				{ { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 12, 0, 40, 1, 1 },
						{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 260, 0, 12, 0, 55, 500, 15 },
						{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 440, 0, 12, 0, 70, 1200, 30 } },

				{ { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 100, 1, 1 },
						{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 100, 750, 50 },
						{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 0, 0, 0, 100, 500, 100 } } };
		// Every entry starts at -1 until resetSkills or upgradeSkill writes it.
		state = new short[][] { new short[] { -1, -1, -1 }, new short[] { -1, -1, -1 }, new short[] { -1, -1, -1 },
				new short[] { -1, -1, -1 } };
		String[][] skillDescriptions = new String[][] {
				new String[] { "冲向敌人产生少量伤害，并迅速跃身到敌人身后，寻找攻击空隙。", "冲向敌人产生少量伤害，并迅速跃身到敌人身后，寻找攻击空隙。",
						"冲向敌人产生少量伤害，并迅速跃身到敌人身后，寻找攻击空隙。" },
				new String[] { "强制中断当前进行的普通攻击动作，挥动双斧，在空中划出绮丽的十字斩。",
						"强制中断当前进行的普通攻击动作，挥动双斧，在空中划出绮丽的十字斩。",
						"强制中断当前进行的普通攻击动作，挥动双斧，在空中划出绮丽的十字斩。" },
				new String[] { "践踏周围土地，对敌人造成伤害和眩晕。", "践踏周围土地，对敌人造成伤害和眩晕。",
						"践踏周围土地，对敌人造成伤害和眩晕。" },
				new String[] { "集中注意力对敌人进行飓风般的猛烈攻击，以高速度快速旋转锋利的剑刃重创所有附近的敌人。",
						"集中注意力对敌人进行飓风般的猛烈攻击，以高速度快速旋转锋利的剑刃重创所有附近的敌人。",
						"集中注意力对敌人进行飓风般的猛烈攻击，以高速度快速旋转锋利的剑刃重创所有附近的敌人。" } };
	}
}
