/*
 * Runs an exit flow on its own thread, which repaints about every 60 ms while paint both reads
 * keys and draws. keyPressed only latches the absolute key code, so 6 and 7 match raw codes -6 or
 * 6 and -7 or 7. State 0 confirms quitting, state 1 shows an image with three text lines, and
 * state 2 confirms opening the platform request. Clearing running ends the loop, and run then
 * returns to CMIDlet.gameState, or destroys the MIDlet if that field was nulled.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExitCanvas extends Canvas implements Runnable {

	private static final String[] messages = { "更多精彩游戏", "尽在游戏频道",
			"wap.gamesite.example" };
	private static Image lastImage = null;
	private static Thread thread = null;
	/**
	 * Stays set until a branch or run clears it, so one press is seen by every later paint until
	 * then.
	 */
	private static int lastKey = -1;
	private static int state = -1;
	private static boolean running = false;

	public ExitCanvas() {
		state = 0;
		running = true;
		setFullScreenMode(true);
		World.stopMusic();
		thread = new Thread(this);
		thread.start();
	}

	private static void openMoreGames() {
		try {
			CMIDlet.instance.platformRequest("http://gamesite.example/wapindex.asp?siteid=1000&classid=1231&path=null/index.asp&sid=");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private static final boolean isKeyPressed(int key) {
		if (lastKey == key) {
			return true;
		}
		return false;
	}

	private static void drawConfirm(Graphics graphics, String content) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 320, 240);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(content, 160, 120,
				Graphics.BOTTOM | Graphics.HCENTER);
		graphics.setColor(0xFF0000);
		graphics.drawString("是", 320, 240,
				Graphics.BOTTOM | Graphics.RIGHT);
		graphics.setColor(0x00FF00);
		graphics.drawString("否", 0, 240, Graphics.BOTTOM
				| Graphics.LEFT);
	}

	protected final void paint(Graphics graphics) {
		graphics.setFont(Fonts.smallFont);
		switch (state) {
		case 0:
			if (isKeyPressed(6)) {
				running = false;
			} else if (isKeyPressed(7)) {
				// With gameState nulled, run destroys the MIDlet instead of resuming once state 1
				// ends.
				CMIDlet.gameState = null;
				state = 1;
				// Without this, the same press of key 7 would be read on the next frame as the
				// state 1 choice to quit.
				lastKey = -1;
				try {
					lastImage = Image.createImage("/bin/last.png");
				} catch (IOException e) {
					e.printStackTrace();
					// This is a blank 1x1 fallback so that the drawImage call below still has an image.
					lastImage = Image.createImage(1, 1);
				}
			}
			if (state == 0) {
				drawConfirm(graphics, "确认退出");
				return;
			}
			break;
		case 1:
			if (isKeyPressed(6)) {
				lastKey = -1;
				running = false;
				openMoreGames();
			} else if (isKeyPressed(7)) {
				lastKey = -1;
				running = false;
			}
			if (state == 1) {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 320, 240);
				graphics.drawImage(lastImage, 160, 120, Graphics.VCENTER
						| Graphics.HCENTER);
				graphics.setColor(0xFFFFFF);
				// With a line height of 12 the first line ends at 120 - 16 = 104, the second ends
				// at 120 and the third starts at 120.
				graphics.drawString(messages[0], 160,
						120 - Fonts.lineHeight * 4 / 3,
						Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString(messages[1], 160, 120, Graphics.BOTTOM
						| Graphics.HCENTER);
				graphics.drawString(messages[2], 160, 120,
						Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0xFF0000);
				graphics.drawString("确认", 0, 240,
						Graphics.BOTTOM | Graphics.LEFT);
				graphics.setColor(0x00FF00);
				graphics.drawString("退出", 320, 240,
						Graphics.BOTTOM | Graphics.RIGHT);
				return;
			}
			break;
		case 2:
			// Here key 7 opens the request and key 6 returns to the game, the reverse of state 1.
			if (isKeyPressed(7)) {
				running = false;
				CMIDlet.gameState = null;
				openMoreGames();
			} else if (isKeyPressed(6)) {
				running = false;
			}
			if (state == 2) {
				drawConfirm(graphics, "确认连接游戏频道");
			}
			break;
		}
	}

	protected final void keyPressed(int key) {
		lastKey = Math.abs(key);
	}

	public static void show(int newState) {
		// The constructor sets state to 0 and starts the thread, so the requested state is written
		// afterwards.
		CMIDlet.showCanvas(new ExitCanvas());
		state = newState;
	}

	public final void run() {
		int frameDelay = 60;
		long startTime = 0L;

		while (running) {
			long nextFrame = System.currentTimeMillis() + frameDelay;
			repaint();
			this.serviceRepaints();

			// Waits until 60 ms after the frame began, so a slow paint shortens the wait instead
			// of adding to it.
			while (System.currentTimeMillis() < nextFrame) {
				Thread.yield();
			}
		}

		if (running)
			return;
		if (CMIDlet.gameState != null) {
			CMIDlet.showCanvas(CMIDlet.gameState);
			World.resumeMusic();
			// Resetting the statics lets a later ExitCanvas start with no latched key or image.
			lastKey = -1;
			lastImage = null;
			state = -1;
			thread = null;
		} else {
			CMIDlet.instance.notifyDestroyed();
		}
	}
}
