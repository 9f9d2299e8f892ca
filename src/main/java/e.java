import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The calls GameMIDlet and the canvas make on the game.
 */
public interface e {
    /** One tick of play: elapsed and current time in milliseconds. */
    void a(int elapsedTime, int time);

    /** Control comes back from the menu; f.a() holds the chosen row's id. */
    void b();

    /** Runs after each tick; may open the menu again. */
    void a();

    void a(Graphics g);

    /** A key was pressed: key code and game action. */
    void b(int key, int action);

    /** A key was released. */
    void c(int key, int action);

    /** Pairs of menu row ids that share one row. */
    int[][] a_4();

    String a(int value);

    void a(Command cmd);
}
