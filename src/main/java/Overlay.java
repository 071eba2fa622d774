import javax.microedition.lcdui.Graphics;

/**
 * Screen 1, the NPC talk. The NPC's attributes[18] is its talk id in resource "q"; the quest state
 * of the talk's quest picks the lines. Confirm shows the next line and after the last one runs the
 * talk's script (take the quest, report it, or open the shop); back closes without it.
 */
public final class Overlay {
	private static int talk;
	private static int group;
	private static String[] lines;
	private static int line;

	public static void open(Sprite npc) {
		QuestLog.update();
		Input.consume();
		talk = npc == null ? -1 : npc.attributes[18];
		lines = null;
		line = 0;
		group = 0;
		if (talk >= 0 && talk < QuestLog.talkLines.length) {
			int id = QuestLog.talkQuest[talk];
			if (id >= 0) {
				int v = Flags.values[id];
				// States 0 and 1 pick the before-quest lines, 2 to 98 the in-progress lines, 99
				// goal reached, and 100 or more reported. A state of 5 shows group 1.
				group = v < 2 ? 0 : v < 99 ? 1 : v == 99 ? 2 : 3;
			}
			lines = QuestLog.talkLines[talk][group];
			if (lines.length == 0) {
				// A talk with no lines for this state falls back to its before-quest lines.
				lines = QuestLog.talkLines[talk][0];
			}
		}
		if (lines == null || lines.length == 0) {
			// With no lines the screen closes at once, and paint draws nothing because lines stays
			// null.
			Dialog.popScreen();
		}
	}

	public static void paint(Graphics g) {
		if (lines == null) {
			return;
		}
		if (Input.isKeyPressed(40960)) {
			close();
			return;
		}
		if (Input.isKeyPressed(20480)) {
			Input.consume();
			// Confirming the last line runs the script instead of drawing past the end of lines.
			if (++line >= lines.length) {
				finish();
				return;
			}
			MapRenderer.resetScroll();
		}
		Dialog.paintPortrait(g, 131584);
		MapRenderer.drawTextAligned(g, lines[line], 1, 1, 0x000000, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
	}

	private static void close() {
		lines = null;
		Input.consume();
		Dialog.popScreen();
	}

	/** The talk's script, run once its last line was confirmed. */
	private static void finish() {
		int id = QuestLog.talkQuest[talk];
		int shop = QuestLog.talkShop[talk];
		// group was fixed when the talk opened, so the script acts on the quest state seen then.
		if (id >= 0 && group == 0) {
			QuestLog.start(id);
			Dialog.showMessage("接受任务：" + QuestLog.getQuest(id).title, "确定", null, 0);
		} else if (id >= 0 && group == 2) {
			QuestLog.report(id);
			Dialog.showMessage("任务完成！获得" + QuestLog.getQuest(id).describeReward(), "确定", null, 0);
		}
		if (shop >= 0) {
			lines = null;
			Input.consume();
			Dialog.subMode = (byte) shop;
			// left/right cycle the merchant's categories 0..3; the potion list (4) stands alone
			Dialog.navEnabled = shop != 4;
			Dialog.pushScreen(7);
		} else {
			close();
		}
	}
}
