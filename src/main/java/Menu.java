/*
 * Plays looping MIDI background music through one Player at a time; the constructor publishes the
 * instance in musicPlayer, and volume is one shared static level. playMusic reloads only when the
 * requested track differs from the loaded one, then sets the volume and starts playback; stopMusic
 * stops playback without releasing the player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Menu {

	public static Menu musicPlayer;
	public static int volume = 100;

	private Player player;
	private int track = -1;
	private boolean playing;

	public Menu(EntityStateMachine canvas) {
		musicPlayer = this;
	}

	// track n is resource 22528 + n
	public void loadMusic(int track) {
		if (track == this.track)
			return;
		stopMusic();
		if (player != null)
			player.close();
		player = null;
		// The track is recorded before the load is attempted, so a track that fails to load is not
		// retried until a different track is requested.
		this.track = track;
		try {
			player = Manager.createPlayer(ResourceLoader.openStream(22528 + track), "audio/midi");
			player.realize();
			player.setLoopCount(-1);
			player.prefetch();
		} catch (Exception e) {
			if (player != null)
				player.close();
			player = null;
		}
	}

	public void playMusic(int track) {
		if (!GameState.musicEnabled || isPlaying(track))
			return;
		loadMusic(track);
		if (player == null)
			return;
		try {
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume);
			player.start();
			playing = true;
		} catch (Exception e) {
		}
	}

	public void stopMusic() {
		playing = false;
		try {
			if (player != null)
				player.stop();
		} catch (Exception e) {
		}
	}

	public boolean isPlaying(int track) {
		return playing && track == this.track;
	}
}
