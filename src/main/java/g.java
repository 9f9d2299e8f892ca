import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu over the moving background: Play, Sound on / Sound off, Reset progress, Exit. Of each
 * pair of rows that e.a_4() names, only the one f.b shows is listed.
 */
class g {
    boolean a; //the menu is open
    private GameMIDlet midlet;
    private static final int[] ROWS = {0, 4, 5, 6, 7, 3};
    private int[] rows = new int[ROWS.length];
    private int count;
    private Font font = Font.getFont(32, 1, 0);

    g(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Opens the menu: 1 after progress was reset, 2 after the back command or a pause, when Play
     * resumes the game where it was.
     */
    void a(int mode) {
        if(mode == 2)
            f.a(7, 1);
        showSound();
        f.a = 0;
        a = true;
        f.a_3 = true;
    }

    private void showSound() {
        boolean on = f.a(3) == 0;
        f.b(4, on ? 1 : 0);
        f.b(5, on ? 0 : 1);
    }

    private void listRows() {
        count = 0;
        int[][] pairs = ((e)midlet).a_4();
        for(int n = 0; n < ROWS.length; n++) {
            boolean shown = true;
            for(int p = 0; p < pairs.length; p++)
                if(pairs[p][0] == ROWS[n] || pairs[p][1] == ROWS[n])
                    shown = f.b(ROWS[n]);
            if(shown)
                rows[count++] = ROWS[n];
        }
        if(f.a >= count)
            f.a = count - 1;
    }

    /**
     * Moves the cursor with UP (1) and DOWN (6); FIRE or 5 chooses the row.
     */
    void b(int key, int action) {
        listRows();
        if(action == 1 && f.a > 0)
            f.a--;
        if(action == 6 && f.a < count - 1)
            f.a++;
        if(action == 8 || key == 53)
            choose(rows[f.a]);
    }

    private void choose(int id) {
        switch(id) {
            case 0: // '\0'
            case 7: // '\007'
                f.a_2 = id;
                a = false;
                ((e)midlet).b();
                break;

            case 4: // '\004'
            case 5: // '\005'
                f.a(3, f.a(3) == 0 ? 1 : 0);
                showSound();
                midlet.k();
                break;

            case 3: // '\003'
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
        }
    }

    /**
     * Draws the rows centred, the cursor's lit; row 6 (reset with no progress) is greyed.
     */
    void a(Graphics g) {
        listRows();
        int w = GameMIDlet.h_3 * 3 / 4;
        int rowH = font.getHeight() + 6;
        int x = GameMIDlet.h_3 - w >> 1;
        int y = GameMIDlet.i_3 - count * (rowH + 4) >> 1;
        g.setClip(0, 0, GameMIDlet.h_3, GameMIDlet.i_3);
        g.setFont(font);
        for(int n = 0; n < count; n++, y += rowH + 4) {
            g.setColor(rows[n] == 6 ? 0x555555 : n == f.a ? 0x2573de : 0x7c8194);
            g.fillRoundRect(x, y, w, rowH, 8, 8);
            g.setColor(n == f.a ? 0xfefefe : 0xa8e2e0);
            g.drawRoundRect(x, y, w, rowH, 8, 8);
            g.setColor(rows[n] == 6 ? 0x999999 : 0xfefefe);
            g.drawString(h.a_8(rows[n]), GameMIDlet.h_3 >> 1, y + 3, 17);
        }
    }
}
