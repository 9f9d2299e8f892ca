import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music: one MIDI resource at a time, while music is on. A player error leaves the game silent.
 */
class Music {
    private Player player;
    private int playing; //id of the tune playing
    private boolean on = true;

    /**
     * Plays resource id, loops times (-1 for ever); a tune already playing (or failed) goes on.
     */
    void play(int id, int loops) {
        if(!on || playing == id)
            return;
        stop();
        playing = id;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(Resources.bytes(id)), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        }
        catch(Exception ex) {
            player = null;
        }
    }

    void stop() {
        playing = 0;
        if(player != null) {
            try {
                player.close();
            }
            catch(Exception ex) { }
            player = null;
        }
    }

    void setOn(boolean on) {
        this.on = on;
        if(!on)
            stop();
    }
}
