import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu over the moving background: Play, Sound on / Sound off, Reset progress, Exit. Of each
 * pair of rows that Game.rowPairs() names, only the one Store.rowShown shows is listed.
 */
class Menu {
    boolean open; //the menu is open
    private GameMIDlet midlet;
    private static final int[] ROWS = {0, 4, 5, 6, 7, 3};
    private int[] rows = new int[ROWS.length];
    private int count;
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    Menu(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Opens the menu: 1 after progress was reset, 2 after the back command or a pause, when Play
     * resumes the game where it was.
     */
    void show(int mode) {
        if(mode == 2)
            Store.setSetting(7, 1);
        showSound();
        Store.menuCursor = 0;
        open = true;
        Store.redraw = true;
    }

    private void showSound() {
        boolean on = Store.setting(3) == 0;
        Store.showRow(4, on ? 1 : 0);
        Store.showRow(5, on ? 0 : 1);
    }

    private void listRows() {
        count = 0;
        int[][] pairs = ((Game)midlet).rowPairs();
        for(int n = 0; n < ROWS.length; n++) {
            boolean shown = true;
            for(int p = 0; p < pairs.length; p++)
                if(pairs[p][0] == ROWS[n] || pairs[p][1] == ROWS[n])
                    shown = Store.rowShown(ROWS[n]);
            if(shown)
                rows[count++] = ROWS[n];
        }
        if(Store.menuCursor >= count)
            Store.menuCursor = count - 1;
    }

    /**
     * Moves the cursor with UP and DOWN; FIRE or 5 chooses the row.
     */
    void key(int key, int action) {
        listRows();
        if(action == Canvas.UP && Store.menuCursor > 0)
            Store.menuCursor--;
        if(action == Canvas.DOWN && Store.menuCursor < count - 1)
            Store.menuCursor++;
        if(action == Canvas.FIRE || key == Canvas.KEY_NUM5)
            choose(rows[Store.menuCursor]);
    }

    private void choose(int id) {
        switch(id) {
            case 0:
            case 7:
                Store.chosen = id;
                open = false;
                ((Game)midlet).menuClosed();
                break;

            case 4:
            case 5:
                Store.setSetting(3, Store.setting(3) == 0 ? 1 : 0);
                showSound();
                midlet.applySettings();
                break;

            case 3:
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
        }
    }

    /**
     * Draws the rows centred, the cursor's lit; row 6 (reset with no progress) is greyed.
     */
    void draw(Graphics g) {
        listRows();
        int w = GameMIDlet.screenWidth * 3 / 4;
        int rowH = font.getHeight() + 6;
        int x = GameMIDlet.screenWidth - w >> 1;
        int y = GameMIDlet.screenHeight - count * (rowH + 4) >> 1;
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setFont(font);
        for(int n = 0; n < count; n++, y += rowH + 4) {
            g.setColor(rows[n] == 6 ? 0x555555 : n == Store.menuCursor ? 0x2573de : 0x7c8194);
            g.fillRoundRect(x, y, w, rowH, 8, 8);
            g.setColor(n == Store.menuCursor ? 0xfefefe : 0xa8e2e0);
            g.drawRoundRect(x, y, w, rowH, 8, 8);
            g.setColor(rows[n] == 6 ? 0x999999 : 0xfefefe);
            g.drawString(Resources.text(rows[n]), GameMIDlet.screenWidth >> 1, y + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
