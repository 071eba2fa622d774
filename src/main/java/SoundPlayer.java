import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	/**
	 * Reads the whole stream into memory before building the player. Returns null if any step
	 * throws, so callers must handle a missing player.
	 */
	public static final Player loadPlayer(String name) {
		Player player = null;

		try {
			DataInputStream input = GameUtil.openStream(name);
			// available() is taken as the full length, which readFully then fills.
			byte[] data = new byte[input.available()];
			input.readFully(data);
			input.close();

			ByteArrayInputStream buffer = new ByteArrayInputStream(data);
			// content type is chosen from the file extension
			String contentType;
			if (name.endsWith("amr")) {
				contentType = "audio/amr";
			} else if (name.endsWith("mid")) {
				contentType = "audio/midi";
			} else if (name.endsWith("wav")) {
				contentType = "audio/x-wav";
			} else if (name.endsWith("aac")) {
				contentType = "audio/3gp";
			} else if (name.endsWith("mp3")) {
				contentType = "audio/mpeg";
			} else {
				// An unknown extension passes an empty content type through to
				// Manager.createPlayer.
				contentType = "";
			}

			player = Manager.createPlayer(buffer, contentType);
			buffer.close();
			// Realized and prefetched here so a later start() has less work to do.
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return player;
	}

	/**
	 * Negative levels and a null player are ignored. The player is started before its controls are
	 * searched, so it begins playback at that volume.
	 */
	public static final void playAtVolume(Player player, int level) {
		if (level < 0) {
			;
		} else if (player == null) {
			;
		} else {
			try {
				player.start();
				VolumeControl volume = null;
				Control[] controls = player.getControls();

				// The first VolumeControl found is used; without one (or with no control list, as
				// MicroEmulator's MIDI player returns) only playback starts.
				for (int i = 0; controls != null && i < controls.length; ++i) {
					if (controls[i] instanceof VolumeControl) {
						volume = (VolumeControl) controls[i];
						break;
					}
				}

				if (volume != null) {
					volume.setLevel(level);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public static final void stopPlayer(Player player) {
		if (player == null) {
			;
		} else {
			try {
				player.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
