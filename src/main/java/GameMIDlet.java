import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the MIDlet: its life, the loop thread, and the hand-over between the splash, the menu and
 * the game.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
    static int screenWidth;
    static int screenHeight;
    static MainCanvas canvas; //game canvas
    static Music music;
    static Menu menu;
    static ScoreTables scores; //best-five tables
    private Game game;
    private int part; //0 - loading, 1 - splash, 2 - menu or game
    private boolean running;
    private boolean paused;

    protected abstract void createBackground();

    protected abstract void onExit();

    protected abstract void onResume();

    protected abstract void onPause();

    protected abstract void loadProgress();

    protected abstract void saveProgress();

    protected abstract void loadSplash();

    protected abstract void freeSplash();

    protected abstract void applySettings();

    protected abstract boolean runSplash(int elapsedTime, int now);

    protected abstract void drawSplash(Graphics g);

    protected abstract void drawLoading(Graphics g);

    protected abstract void runBackground(int tick);

    protected abstract void drawBackground(Graphics g);

    protected void startApp() {
        if(game == null) {
            game = (Game)this;
            canvas = new MainCanvas(this);
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            music = new Music();
            menu = new Menu(this);
            scores = new ScoreTables();
            running = true;
            canvas.setShown(true);
            new Thread(this).start();
        } else
            resume();
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        onExit();
        music.stop();
    }

    /**
     * The host hides the program: the game opens its menu through onPause(), elsewhere the music
     * stops.
     */
    final void pause() {
        if(paused)
            return;
        paused = true;
        if(part == 2 && !menu.open)
            onPause();
        else
            music.stop();
    }

    /**
     * The program shows again after pause.
     */
    final void resume() {
        if(paused) {
            paused = false;
            onResume();
        }
    }

    /**
     * Repaints the canvas now.
     */
    public final void repaintNow() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public void run() {
        repaintNow();
        createBackground();
        loadProgress();
        applySettings();
        loadSplash();
        part = 1;
        long start = System.currentTimeMillis();
        long last = start;
        while(running) {
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - last);
            int time = (int)(now - start);
            last = now;
            if(!paused) {
                canvas.passKeys();
                if(part == 1) {
                    if(!runSplash(elapsed, time)) {
                        freeSplash();
                        part = 2;
                        menu.show(0);
                    }
                } else
                if(menu.open) {
                    runBackground(elapsed);
                } else {
                    game.tick(elapsed, time);
                    game.afterTick();
                }
                repaintNow();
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
    final void paintFrame(Graphics g) {
        if(part == 0)
            drawLoading(g);
        else
        if(part == 1)
            drawSplash(g);
        else
        if(menu.open) {
            drawBackground(g);
            menu.draw(g);
        } else
            game.draw(g);
    }

    /**
     * A key from the canvas, on the loop thread: the splash takes any key as a skip, the menu
     * moves and chooses, the game gets presses and releases.
     */
    final void handleKey(int key, int action, boolean pressed) {
        if(part == 1) {
            if(pressed)
                game.pressed(key, action);
        } else
        if(part == 2) {
            if(menu.open) {
                if(pressed)
                    menu.key(key, action);
            } else
            if(pressed)
                game.pressed(key, action);
            else
                game.released(key, action);
        }
    }
}
