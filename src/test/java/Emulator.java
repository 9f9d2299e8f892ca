import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts WaterWorld in MicroEmulator's headless emulator (240 x 320, JSR-75 on,
 * record stores in files under a temporary home) and drives it through its canvas, as a player
 * would.
 */
class Emulator {
    static File home;

    /**
     * The running game, started (or started again after an exit) and past its splash.
     */
    static synchronized WaterWorld start() throws Exception {
        if(WaterWorld.instance == null || !(Boolean)get(GameMIDlet.class, WaterWorld.instance, "running")) {
            if(home == null) {
                home = File.createTempFile("home", "");
                home.delete();
                new File(home, ".microemulator/filesystem/c:/pictures").mkdirs();
                System.setProperty("user.home", home.getPath());
            }
            WaterWorld old = WaterWorld.instance;
            Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "WaterWorld"});
            for(int n = 0; n < 200 && (WaterWorld.instance == old || GameMIDlet.menu == null || !GameMIDlet.menu.open); n++) {
                if(GameMIDlet.canvas != null)
                    key('5');
                Thread.sleep(50);
            }
            if(!GameMIDlet.menu.open)
                throw new IllegalStateException("the menu did not open");
        }
        return WaterWorld.instance;
    }

    /**
     * Presses and releases a key, then lets the loop take it.
     */
    static void key(int code) throws InterruptedException {
        GameMIDlet.canvas.keyPressed(code);
        GameMIDlet.canvas.keyReleased(code);
        Thread.sleep(100);
    }

    /**
     * Waits until the game's state is the one given.
     */
    static void waitState(int wanted) throws Exception {
        for(int n = 0; n < 100 && state() != wanted; n++)
            Thread.sleep(50);
        if(state() != wanted)
            throw new AssertionError("state " + state() + ", wanted " + wanted);
    }

    static int state() throws Exception {
        return (Integer)get(WaterWorld.class, WaterWorld.instance, "state");
    }

    static Object get(Object owner, String name) throws Exception {
        return get(owner.getClass(), owner, name);
    }

    static Object get(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Opens the menu as the host's pause does, unless it is open.
     */
    static void menu() throws Exception {
        if(!GameMIDlet.menu.open) {
            GameMIDlet.canvas.hideNotify();
            GameMIDlet.canvas.showNotify();
        }
        for(int n = 0; n < 40 && !GameMIDlet.menu.open; n++)
            Thread.sleep(50);
    }

    /**
     * Chooses row n (0 Play, 1 sound, 2 reset, 3 exit) of the open menu.
     */
    static void choose(int row) throws Exception {
        while(Store.menuCursor > 0)
            key(GameMIDlet.canvas.getKeyCode(Canvas.UP));
        for(int n = 0; n < row; n++)
            key(GameMIDlet.canvas.getKeyCode(Canvas.DOWN));
        key(GameMIDlet.canvas.getKeyCode(Canvas.FIRE));
    }

    /**
     * A started game with no progress, at the map.
     */
    static WaterWorld map() throws Exception {
        WaterWorld game = start();
        menu();
        set(game, "maxLevel", 2);
        game.saveProgress();
        game.loadProgress();
        choose(2);
        choose(0);
        for(int n = 0; n < 20 && state() != 2; n++)
            key('5');
        waitState(2);
        return game;
    }
}
