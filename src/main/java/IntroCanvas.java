/*
 * Runs the startup sequence on its own thread: a two-second splash while the game World is
 * created, a sound prompt answered with the soft keys, then a keyframed logo animation, and
 * finally the game canvas. run steps through the phase flags initialPhase, askingSound and
 * showingLogo, keyPressed moves from the prompt to the animation, and paint draws whatever the
 * flags select. The MIDI player prepared in the constructor starts at the first animation frame
 * only if sound was accepted, and is closed otherwise.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class IntroCanvas extends Canvas implements Runnable {

	/**
	 * Set by keyPressed; decides whether the intro music plays and whether run turns World sound
	 * on at the end.
	 */
	private static boolean confirmed = false;
	
	private static boolean askingSound = false;
	private Image soundAskImage = null;
	private static boolean showingLogo = true;
	private static boolean initialPhase = true;
	private Image gameLogo;
	private Image handImage;
	/**
	 * keyPressed compares these with raw key codes, so the negative values must match exactly.
	 */
	private static int yesKey = -6;
	private static int noKey = -7;
	
	private volatile Thread thread;
	private long lastFrameTime = 0;
	private static int frameDelay = 40;
	private Image logo51 = null;
	private Image logo52 = null;
	private Player player;

	private Image background = null;
	private Image[] logos;

	private static int frameIndex = 0;
	/**
	 * Centre x of the three animation columns on the 320-wide screen.
	 */
	private int[] xPositions = { 107, 160, 212 };
	private int[] columnOffsets = { 16, 14, 5, 1, -3, -2, 2 };
	private int[] rowValues = { 18, 15, -2, 0 };
	private int baseY = 87;

	/**
	 * Each row is one animation frame: three pairs of image code and y offset, one per column,
	 * then the frame's delay in ms at index 6. Code -1 draws nothing, 3 and 4 draw at the left or
	 * right column x, and 5 picks an image by its offset value. The first row waits 500 ms and the
	 * last 1000 ms.
	 */
	private int[][] frameTable = {

	{ 2, columnOffsets[6], 0, columnOffsets[6], 1, columnOffsets[6], 500 },

	{ 2, columnOffsets[2], 0, columnOffsets[2], 1, columnOffsets[2], frameDelay },
			{ 2, columnOffsets[1], 0, columnOffsets[1], 1, columnOffsets[1],
					frameDelay },
			{ 2, columnOffsets[0], 0, columnOffsets[0], 1, columnOffsets[0],
					frameDelay, 2 },
			{ -1, rowValues[0], -1, rowValues[0], -1, rowValues[0], frameDelay },

			{ -1, rowValues[0], 5, rowValues[0], -1, rowValues[0], frameDelay },
			{ -1, rowValues[0], 5, rowValues[1], -1, rowValues[0], frameDelay },
			{ -1, rowValues[0], 5, rowValues[2], -1, rowValues[0], frameDelay },
			{ -1, rowValues[0], 5, rowValues[3], -1, rowValues[0], frameDelay },
			{ -1, rowValues[0], 5, rowValues[0], -1, rowValues[0], frameDelay },

			{ -1, rowValues[0], 5, rowValues[1], 5, rowValues[0], frameDelay, 1 },
			{ -1, rowValues[0], 5, rowValues[2], 5, rowValues[1], frameDelay },
			{ 5, rowValues[0], 5, rowValues[3], 5, rowValues[2], frameDelay },
			{ 5, rowValues[1], 5, rowValues[0], 5, rowValues[3], frameDelay },
			{ 5, rowValues[2], 5, rowValues[1], 5, rowValues[0], frameDelay },
			{ 5, rowValues[3], 5, rowValues[2], 5, rowValues[1], frameDelay },

			{ 5, rowValues[0], 5, rowValues[3], 5, rowValues[2], frameDelay },
			{ 5, rowValues[1], 5, rowValues[0], 5, rowValues[3], frameDelay },
			{ 5, rowValues[2], 2, columnOffsets[0], 5, rowValues[0], frameDelay },
			{ 5, rowValues[3], 2, columnOffsets[1], 5, rowValues[1], frameDelay },

			{ 5, rowValues[0], 2, columnOffsets[2], 5, rowValues[2], frameDelay },
			{ 5, rowValues[1], 2, columnOffsets[3], 5, rowValues[3], frameDelay },
			{ 5, rowValues[2], 2, columnOffsets[4], 5, rowValues[0], frameDelay },
			{ 5, rowValues[3], 2, columnOffsets[5], 5, rowValues[1], frameDelay },
			{ 3, columnOffsets[0], 2, columnOffsets[6], 5, rowValues[2],
					frameDelay },
			{ 3, columnOffsets[1], 2, columnOffsets[6], 5, rowValues[3],
					frameDelay },
			{ 3, columnOffsets[2], 2, columnOffsets[6], 5, rowValues[0],
					frameDelay },
			{ 3, columnOffsets[3], 2, columnOffsets[6], 5, rowValues[1],
					frameDelay },
			{ 3, columnOffsets[4], 2, columnOffsets[6], 5, rowValues[2],
					frameDelay },
			{ 3, columnOffsets[5], 2, columnOffsets[6], 5, rowValues[3],
					frameDelay },
			{ 4, columnOffsets[0], 2, columnOffsets[6], 3, columnOffsets[6],
					frameDelay },
			{ 4, columnOffsets[1], 2, columnOffsets[6], 3, columnOffsets[6],
					frameDelay },
			{ 4, columnOffsets[2], 2, columnOffsets[6], 3, columnOffsets[6],
					frameDelay },
			{ 4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000 }, };

	public IntroCanvas() {
		setFullScreenMode(true);
		loadImages();
		try {
			// Any failure here is ignored, so player may be null or not fully prepared when run
			// reaches the first frame.
			player = Manager.createPlayer("".getClass().getResourceAsStream(
					"/bin/gp.mid"), "audio/midi");
			player.realize();
			VolumeControl volumeControl = (VolumeControl) player
					.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(60);
			}
			player.prefetch();
		} catch (Exception e) {

		}
		CMIDlet.showCanvas(this);
		thread = new Thread(this);
		thread.start();
	}

	public final void keyPressed(int keyCode) {
		// Outside the prompt keys do nothing; any key but the two listed leaves the prompt
		// waiting.
		if (askingSound) {
			if (keyCode == yesKey) {
				confirmed = true;
				showingLogo = true;
				askingSound = false;
			} else if (keyCode == noKey) {
				confirmed = false;
				showingLogo = true;
				askingSound = false;
				// Only the "no" path calls World.stopMusic here.
				World.stopMusic();
			}
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 320, 240);
		if (initialPhase) {
			graphics.drawImage(gameLogo, 160, 60,
					Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(handImage, 160, 120, Graphics.VCENTER
					| Graphics.HCENTER);
			return;
		}
		if (askingSound) {
			graphics.drawImage(gameLogo, 160, 60,
					Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(soundAskImage, 160, 240,
					Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawImage(handImage, 160, 120, Graphics.VCENTER
					| Graphics.HCENTER);
			return;
		}
		if (showingLogo) {
			graphics.drawImage(background, 160, 120,
					Graphics.VCENTER | Graphics.HCENTER);
			for (int c = 0; c < 3; c++) {
				if (frameTable[frameIndex][c * 2] != -1) {
					int x = xPositions[c];
					// Codes 3 and 4 move the image to the left or right column x, whichever column
					// holds it, and then draw logos[3] or logos[4].
					if (frameTable[frameIndex][c * 2] == 3) {
						x = xPositions[0];
					} else if (frameTable[frameIndex][c * 2] == 4) {
						x = xPositions[2];
					}
					if (frameTable[frameIndex][c * 2] == 5) {
						// Shifts the special images one pixel left in columns 1 and 2. For code 5
						// an offset of 18 draws logo51, 15 draws logos[5], -2 draws logo52 and 0
						// leaves the column empty.
						int[] pos = { 0, -1, -1 };
						if (frameTable[frameIndex][c * 2 + 1] == rowValues[0]) {
							graphics.drawImage(logo51, x + pos[c], baseY,
									Graphics.TOP | Graphics.HCENTER);
						} else if (frameTable[frameIndex][c * 2 + 1] == rowValues[1]) {
							graphics.drawImage(logos[frameTable[frameIndex][c
									* 2]], x, baseY + 24, Graphics.VCENTER
									| Graphics.HCENTER);
						} else if (frameTable[frameIndex][c * 2 + 1] == rowValues[2]) {
							graphics.drawImage(logo52, x + pos[c], baseY,
									Graphics.TOP | Graphics.HCENTER);
						}

					} else {
						// For example, the fourth row's column 0 pair (2, 16) draws logos[2]
						// centred at x 107, y 16 + 87 + 24 = 127.
						graphics.drawImage(logos[frameTable[frameIndex][c * 2]],
								x, frameTable[frameIndex][c * 2 + 1] + baseY + 24,
								Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
		}
	}

	private synchronized void stopThread() {
		if (thread != null) {
			thread = null;
		}
	}

	public final void run() {
		try {
			while (true) {
				this.repaint();
				this.serviceRepaints();

				if (initialPhase) {
					if (CMIDlet.gameState == null) {
						CMIDlet.gameState = World.createInstance();
					}
					// World creation happens during the splash, before the two-second pause.
					Thread.sleep(2000);
					initialPhase = false;
					askingSound = true;
					continue;
				}
				if (askingSound) {
					// Polls every 200 ms until keyPressed clears askingSound.
					Thread.sleep(200);
					continue;	
				}
				if (showingLogo) {
					// frameIndex is 0 only on the first animation pass, so the player is started
					// or released once.
					if (frameIndex == 0) {
						try {
							if (confirmed) {
								if (player != null) {
									player.start();
								}
							} else {
								player.close();
								player = null;
							}
						} catch (Exception e) {
							
						}
					}
					// Sleeps for this row's delay, then tops up the time since the previous frame
					// to at least frameDelay ms. The top-up is skipped on the first frame, while
					// lastFrameTime is still 0.
					Thread.sleep(frameTable[frameIndex][6]);
					frameIndex++;
					if (lastFrameTime != 0) {
						long time = System.currentTimeMillis() - lastFrameTime;
						if (time < frameDelay) {
							Thread.sleep(frameDelay - time);
						}
					}
					lastFrameTime = System.currentTimeMillis();
					// Both this break and any exception in the loop lead to the hand-over below.
					if (frameIndex >= frameTable.length) {
						showingLogo = false;
						break;
					}
				}
			}
		} catch (Exception e) {
		
		}
		// gameState holds the World made during the splash, unless one already existed.
		CMIDlet.showCanvas(CMIDlet.gameState);
		// Choosing "yes" turns World's sound on at volume 50 and starts the music after switching screens.
		if (confirmed) {
			World.soundOn = true;
			World.soundVolume = 50;
			World.resumeMusic();
		}
		//clean
		gameLogo = null;
		// Dropping the images and player lets them be collected; stopThread then clears the thread
		// field.
		handImage = null;
		soundAskImage = null;
		player = null;
		background = null;
		logos = null;
		logo51 = null;
		logo52 = null;
		stopThread();
	}

	private void loadImages() {
		try {
			gameLogo = Image.createImage("/bin/gameLogo.png");
			handImage = Image.createImage("/bin/hand.png");
			soundAskImage = Image.createImage("/bin/soundAsk.png");
			background = Image.createImage("/bin/bg.png");
			// Loads logo0 through logo5. Any failure ends the method silently and leaves that
			// image and every later one null.
			logos = new Image[6];
			for (int i = 0; i < 6; i++) {
				logos[i] = Image.createImage("/bin/logo" + i + ".png");
			}
			logo51 = Image.createImage("/bin/logo51.png");
			logo52 = Image.createImage("/bin/logo52.png");
		} catch (Exception e) {

		}
	}
}
