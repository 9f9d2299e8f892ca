import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas, full screen. It draws its commands over the soft keys itself (left: the other
 * commands, a list when there are several; right: the BACK one) and queues keys and commands for
 * the loop thread.
 */
class MainCanvas extends Canvas implements CommandListener {
    private GameMIDlet midlet;
    private Vector commands = new Vector();
    private Hashtable icons = new Hashtable();
    private boolean shown; //the loop may draw the canvas
    private int[] keys = new int[64]; //queued key code, game action, pressed
    private int queued;
    private int choice = -1; //cursor in the list of left commands, -1 - closed
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        setCommandListener(this);
    }

    /**
     * Removes a command; null or one not added is harmless.
     */
    void drop(Command cmd) {
        commands.removeElement(cmd);
        choice = -1;
    }

    /**
     * Adds a command; the icon stands for it on screen where its label is empty.
     */
    void add(Command cmd, Image icon) {
        if(!commands.contains(cmd))
            commands.addElement(cmd);
        if(icon != null)
            icons.put(cmd, icon);
    }

    /**
     * true makes the canvas current and lets the loop draw it; false stops drawing while the game
     * shows a screen of its own.
     */
    void setShown(boolean on) {
        shown = on;
        if(on)
            Display.getDisplay(midlet).setCurrent(this);
    }

    public void commandAction(Command cmd, Displayable dis) {
        ((Game)midlet).command(cmd);
    }

    protected void paint(Graphics g) {
        if(!shown)
            return;
        midlet.paintFrame(g);
        if(GameMIDlet.menu.open || commands.isEmpty())
            return;
        Vector left = leftCommands();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(font);
        int h = font.getHeight() + 2;
        int y = getHeight() - h;
        if(left.size() == 1)
            drawLabel(g, (Command)left.elementAt(0), 0, y, false);
        else
        if(left.size() > 1) {
            drawLabel(g, null, 0, y, choice >= 0);
            for(int n = 0; choice >= 0 && n < left.size(); n++)
                drawLabel(g, (Command)left.elementAt(n), 0, y - (left.size() - n) * h, n == choice);
        }
        Command back = backCommand();
        if(back != null)
            drawLabel(g, back, -1, y, false);
    }

    private void drawLabel(Graphics g, Command cmd, int x, int y, boolean lit) {
        String label = cmd == null ? "..." : cmd.getLabel();
        Image icon = cmd == null ? null : (Image)icons.get(cmd);
        int w = label.length() == 0 && icon != null ? icon.getWidth() : font.stringWidth(label);
        w += 6;
        if(x < 0)
            x = getWidth() - w;
        g.setColor(lit ? 0xa8e2e0 : 0x7c8194);
        g.fillRect(x, y, w, font.getHeight() + 2);
        g.setColor(0xfefefe);
        if(label.length() == 0 && icon != null)
            g.drawImage(icon, x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
        else
            g.drawString(label, x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    private Vector leftCommands() {
        Vector left = new Vector();
        for(int n = 0; n < commands.size(); n++)
            if(((Command)commands.elementAt(n)).getCommandType() != Command.BACK)
                left.addElement(commands.elementAt(n));
        return left;
    }

    private Command backCommand() {
        for(int n = 0; n < commands.size(); n++)
            if(((Command)commands.elementAt(n)).getCommandType() == Command.BACK)
                return (Command)commands.elementAt(n);
        return null;
    }

    protected void keyPressed(int key) {
        queue(key, 1);
    }

    protected void keyReleased(int key) {
        queue(key, 0);
    }

    protected void hideNotify() {
        if(shown)
            midlet.pause();
    }

    protected void showNotify() {
        midlet.resume();
    }

    private synchronized void queue(int key, int pressed) {
        if(queued + 3 > keys.length)
            return;
        int action = 0;
        try {
            action = getGameAction(key);
        }
        catch(IllegalArgumentException ex) { }
        keys[queued++] = key;
        keys[queued++] = action;
        keys[queued++] = pressed;
    }

    /**
     * Hands the queued keys on, on the loop thread: soft keys pick commands, the rest go to the
     * program.
     */
    void passKeys() {
        int[] taken;
        int count;
        synchronized(this) {
            taken = new int[queued];
            System.arraycopy(keys, 0, taken, 0, queued);
            count = queued;
            queued = 0;
        }
        for(int n = 0; n < count; n += 3) {
            int key = taken[n];
            int action = taken[n + 1];
            boolean pressed = taken[n + 2] == 1;
            Vector left = leftCommands();
            if(GameMIDlet.menu.open || (key != -6 && key != -7 && choice < 0) || commands.isEmpty()) {
                midlet.handleKey(key, action, pressed);
            } else
            if(pressed) {
                Command cmd = null;
                if(key == -7) {
                    if(choice >= 0)
                        choice = -1;
                    else
                        cmd = backCommand();
                } else
                if(choice >= 0) {
                    if(action == UP && choice > 0)
                        choice--;
                    if(action == DOWN && choice < left.size() - 1)
                        choice++;
                    if(key == -6 || action == FIRE) {
                        cmd = (Command)left.elementAt(choice);
                        choice = -1;
                    }
                } else
                if(left.size() == 1)
                    cmd = (Command)left.elementAt(0);
                else
                if(left.size() > 1)
                    choice = 0;
                if(cmd != null)
                    commandAction(cmd, this);
            }
        }
    }
}
