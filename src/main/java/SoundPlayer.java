/*
 * Wraps a realized media player built from a bundled resource; play loops it at full volume unless
 * the game is muted, and stop rewinds it to the start. A player that fails to build stays null,
 * and every public call checks for null first.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public Player player;
	
	public SoundPlayer(String soundFile, String format) {
		this.player = this.createPlayer(soundFile, format);
	}

	private Player createPlayer(String soundFile, String format) {
		Player player = null;
		try {
			// Creation or realize errors are swallowed, so the field may be null afterwards.
			player = Manager.createPlayer(this.getClass().getResourceAsStream(soundFile), format);
			player.realize();
		} catch (MediaException eX) {
		} catch (IOException eX) {
		}
		return player;
	}

	public final void play() {
		if (!GameCanvas.muted && this.player != null && this.player.getState() != Player.STARTED) {
			this.setVolume(100);
			try {
				// A loop count of -1 repeats the sound indefinitely, until stop is called.
				this.player.setLoopCount(-1);
				this.player.start();
			} catch (MediaException eX) {
			}
		}
	}
	
	public final void stop() {
		if (this.player != null) {
			// A prefetched player is already stopped, so it is neither stopped nor rewound again.
			if (this.player.getState() != Player.PREFETCHED) {
				try {
					this.player.stop();
					this.player.setMediaTime(0L);
				} catch (MediaException eX) {}
			}
		}
	}
	
	private void setVolume(int percentage) {
		VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
		volumeControl.setLevel(percentage);
	} 
}
