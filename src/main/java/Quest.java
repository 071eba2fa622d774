/**
 * Holds a quest's text, state and up to two rewards, each given as a slot and a value. A slot is a
 * 1-based position in the parallel rewardNames and rewardAttributes tables. describeReward renders
 * the rewards, and applyRewards adds each value to the matching player counter. Only slots above 1
 * count, so the constructor's Short.MIN_VALUE means no reward.
 */
public final class Quest {
	private static String[] rewardNames = new String[] { "等级", "速度", "名称ID", "生命", "生命上限", "精力", "精力上限", "攻击力", "防御力", "经验", "金钱", "表情" };
	private static short[] rewardAttributes = new short[] { 9, 16, 1, 5, 6, 7, 8, 17, 18, 10, 11, 3 };
	public byte type;
	public String title;
	public String description;
	public int state = 0;
	public short slotA = -1;
	public short valueA = -1;
	public short slotB = -1;
	public short valueB = -1;
	public short slotC = -1;

	public Quest() {
		this.type = -1;
		this.slotA = Short.MIN_VALUE;
		this.slotB = Short.MIN_VALUE;
		this.slotC = Short.MIN_VALUE;
	}

	public final String describeReward() {
		String text = "";
		// Slot 1 is excluded by the > 1 test. Example: slotA 10 with valueA 50 gives 经验 50.
		if (this.slotA > 1) {
			text = new StringBuffer().append(text).append(rewardNames[this.slotA - 1]).append(" ").append(this.valueA).toString();
		}

		if (this.slotB > 1) {
			// A space separates the two rewards only when the first one produced text.
			if (text.length() > 1) {
				text = new StringBuffer().append(text).append(" ").toString();
			}
			text = new StringBuffer().append(text).append(rewardNames[this.slotB - 1]).append(" ").append(this.valueB).toString();
		}

		return text;
	}

	public final void applyRewards() {
		if (this.slotA > 1) {
			// Uses the same mapping as describeReward; e.g. slot 10 adds valueA to counters[10].
			World.player.counters[rewardAttributes[this.slotA - 1]] += this.valueA;
		}

		if (this.slotB > 1) {
			World.player.counters[rewardAttributes[this.slotB - 1]] += this.valueB;
		}
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final String getStatusText() {
		String text = "";
		// States 1 and 2 share a label, and unlisted states return an empty string.
		switch (this.state) {
		case 0:
			text = new StringBuffer().append(text).append("新任务").toString();
			break;
		case 1:
			text = new StringBuffer().append(text).append("进行中...").toString();
			break;
		case 2:
			text = new StringBuffer().append(text).append("进行中...").toString();
			break;
		case 99:
			text = new StringBuffer().append(text).append("完成").toString();
			break;
		case 100:
			text = new StringBuffer().append(text).append("已回复").toString();
			break;
		default:
			break;
		}

		return text;
	}
}
