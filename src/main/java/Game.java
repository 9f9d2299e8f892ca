import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The calls GameMIDlet and the canvas make on the game.
 */
public interface Game {
    /** One tick of play: elapsed and current time in milliseconds. */
    void tick(int elapsedTime, int time);

    /** Control comes back from the menu; Store.chosenRow() holds the chosen row's id. */
    void menuClosed();

    /** Runs after each tick; may open the menu again. */
    void afterTick();

    void draw(Graphics g);

    /** A key was pressed: key code and game action. */
    void pressed(int key, int action);

    /** A key was released. */
    void released(int key, int action);

    /** Pairs of menu row ids that share one row. */
    int[][] rowPairs();

    String toText(int value);

    void command(Command cmd);
}
