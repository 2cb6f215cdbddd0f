import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player: sound n is the resource /soundN.wav (0 the title tune, 5, 7, 8, 9 the
 * actions). Sound is an extra: a missing file or a phone that cannot play it stays silent.
 */
public final class SoundPlayer {
    private Player player;

    public void init() {
        // Players are made when a sound plays, so a phone without MMAPI still starts the game.
        player = null;
    }

    public void play(int id) {
        // With sound off nothing new plays. TableScreen.toggle stops the sound already playing.
        if (!PlayerProfile.getInstance().soundEnabled) {
            return;
        }
        // Only one sound plays at a time: a new one ends the last.
        stop();
        try {
            // The leading '/' makes the name absolute in the jar, so the class used for the lookup
            // does not change the path.
            InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(
                    new StringBuffer("/sound").append(id).append(".wav").toString());
            // A missing file leaves player null, so stop has nothing to close.
            if (in != null) {
                player = Manager.createPlayer(in, "audio/x-wav");
                player.start();
            }
        } catch (Throwable t) {
            // Throwable, not Exception: some phones throw errors for audio they lack.
            player = null;
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            // Phones allow only a few open players, so a finished one is given back.
            player.close();
        } catch (Throwable t) {
            // Stopping a broken player must not end the game either.
        }
        player = null;
    }
}
