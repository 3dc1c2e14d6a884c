import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sounds are MIDI files named by their number. Without a sound device the game goes on
 * silently.
 */
public class SoundManager {
	Player player;

	static Player open(int track, int loopCount) {
		try {
			Player p = Manager.createPlayer(
					SoundManager.class.getResourceAsStream("/" + track + ".mid"),
					"audio/midi");
			p.setLoopCount(loopCount);
			p.start();
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	public void play(int track) {
		player = open(track, -1);
	}

	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
