import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music: one MIDI resource at a time, while music is on. A player error leaves the game silent.
 */
class d {
    private Player player;
    private int playing; //id of the tune playing
    private boolean on = true;

    /**
     * Plays resource id, loops times (-1 for ever); a tune already playing (or failed) goes on.
     */
    void a(int id, int loops) {
        if(!on || playing == id)
            return;
        a();
        playing = id;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(h.a(id)), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        }
        catch(Exception ex) {
            player = null;
        }
    }

    void a() {
        playing = 0;
        if(player != null) {
            try {
                player.close();
            }
            catch(Exception ex) { }
            player = null;
        }
    }

    void a(boolean on) {
        this.on = on;
        if(!on)
            a();
    }
}
