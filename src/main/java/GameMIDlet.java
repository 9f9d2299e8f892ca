import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the MIDlet: its life, the loop thread, and the hand-over between the splash, the menu and
 * the game.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
    static int h_3; //screen width
    static int i_3; //screen height
    static c a_6; //game canvas
    static d a_7; //music
    static g a_8; //menu
    static j a_9; //best-five tables
    private e game;
    private int part; //0 - loading, 1 - splash, 2 - menu or game
    private boolean running;
    private boolean paused;

    protected abstract void c();

    protected abstract void d();

    protected abstract void e();

    protected abstract void f();

    protected abstract void g();

    protected abstract void h();

    protected abstract void i();

    protected abstract void j();

    protected abstract void k();

    protected abstract boolean a_3(int elapsedTime, int now);

    protected abstract void b(Graphics g);

    protected abstract void d(Graphics g);

    protected abstract void b(int tick);

    protected abstract void c(Graphics g);

    protected void startApp() {
        if(game == null) {
            game = (e)this;
            a_6 = new c(this);
            h_3 = a_6.getWidth();
            i_3 = a_6.getHeight();
            a_7 = new d();
            a_8 = new g(this);
            a_9 = new j();
            running = true;
            a_6.a(true);
            new Thread(this).start();
        } else
            b_2();
    }

    protected void pauseApp() {
        a_2();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        d();
        a_7.a();
    }

    /**
     * The host hides the program: the game opens its menu through f(), elsewhere the music stops.
     */
    final void a_2() {
        if(paused)
            return;
        paused = true;
        if(part == 2 && !a_8.a)
            f();
        else
            a_7.a();
    }

    /**
     * The program shows again after a_2.
     */
    final void b_2() {
        if(paused) {
            paused = false;
            e();
        }
    }

    /**
     * Repaints the canvas now.
     */
    public final void m() {
        a_6.repaint();
        a_6.serviceRepaints();
    }

    public void run() {
        m();
        c();
        g();
        k();
        i();
        part = 1;
        long start = System.currentTimeMillis();
        long last = start;
        while(running) {
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - last);
            int time = (int)(now - start);
            last = now;
            if(!paused) {
                a_6.b();
                if(part == 1) {
                    if(!a_3(elapsed, time)) {
                        j();
                        part = 2;
                        a_8.a(0);
                    }
                } else
                if(a_8.a) {
                    b(elapsed);
                } else {
                    game.a(elapsed, time);
                    game.a();
                }
                m();
            }
            long wait = 30 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait < 5 ? 5 : wait);
            }
            catch(InterruptedException ex) { }
        }
    }

    /**
     * Draws what the loop runs: the first frame, the splash, the menu over its background, or the
     * game.
     */
    final void a_2(Graphics g) {
        if(part == 0)
            d(g);
        else
        if(part == 1)
            b(g);
        else
        if(a_8.a) {
            c(g);
            a_8.a(g);
        } else
            game.a(g);
    }

    /**
     * A key from the canvas, on the loop thread: the splash takes any key as a skip, the menu
     * moves and chooses, the game gets presses and releases.
     */
    final void a_2(int key, int action, boolean pressed) {
        if(part == 1) {
            if(pressed)
                game.b(key, action);
        } else
        if(part == 2) {
            if(a_8.a) {
                if(pressed)
                    a_8.b(key, action);
            } else
            if(pressed)
                game.b(key, action);
            else
                game.c(key, action);
        }
    }
}
