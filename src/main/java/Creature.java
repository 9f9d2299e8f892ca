import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One swimming creature: a bubble of the menu background, or a creature of the dive. It swims
 * left and right inside rangeW x rangeH around the centre it is given, wanders up and down,
 * keeps off its row mates and wags its tail (frames 1..8 of its packed sprite set).
 */
public class Creature {
    private static int seed = (int)System.currentTimeMillis();
    private static final int GAP = 36; //closest a row mate may come, in pixels
    private static final int EDGE = 16; //kept clear at the top and bottom of the range
    int type; //creature type 0..26
    int worldX; //x of the centre point, world pixels
    int worldY; //y of the centre point
    boolean swimsLeft; //swimming left (drawn mirrored)
    int pose; //back part pose, frame 1..8
    private int posX; //x in 1/256 pixels
    private int posY; //y in 1/256 pixels
    private int speed; //pixels per 64 ms, times 256
    private int targetY;
    private int phase; //tail clock
    private boolean restart;
    private Creature[] mates;
    private int rangeW;
    private int rangeH;

    public Creature(int kind, Creature[] rowMates, int unused, int rangeW, int rangeH) {
        type = kind;
        mates = rowMates;
        this.rangeW = rangeW;
        this.rangeH = rangeH;
        pose = 1;
    }

    /**
     * Random number 0..n-1 (n > 0).
     */
    static int random(int n) {
        seed = seed * -1644122275 - 1644122275;
        return (seed >>> 8) % n;
    }

    /**
     * Places it at (x, y) from the centre (cx, cy), swimming the way chance picks at about speed
     * pixels per 64 ms (each creature a quarter faster or slower).
     */
    public void place(int x, int y, int speed, int cx, int cy) {
        posX = cx + x << 8;
        posY = cy + y << 8;
        this.speed = speed * (192 + random(128));
        swimsLeft = random(2) == 0;
        phase = random(2048);
        targetY = cy - (rangeH >> 1) + EDGE + random(rangeH - 2 * EDGE + 1);
        worldX = cx + x;
        worldY = cy + y;
    }

    /**
     * Restarts it: on its next move it enters from a side of the view.
     */
    public void restart() {
        restart = true;
    }

    /**
     * Moves it by elapsed milliseconds inside rangeW x rangeH around (cx, cy). The view's top
     * left is (camX, camY). The fourth argument is not used (always null).
     */
    public void move(int elapsed, int camX, int camY, Object unused, int cx, int cy) {
        int left = cx - (rangeW >> 1);
        int right = left + rangeW;
        int top = cy - (rangeH >> 1) + EDGE;
        int bottom = top + rangeH - 2 * EDGE;
        if(restart) {
            restart = false;
            swimsLeft = random(2) == 0;
            posX = (swimsLeft ? camX + GameMIDlet.screenWidth + 40 : camX - 40) << 8;
            posY = top + random(bottom - top + 1) << 8;
        }
        int d = elapsed * speed >> 6;
        posX += swimsLeft ? -d : d;
        if(swimsLeft && posX < left << 8)
            swimsLeft = false;
        else
        if(!swimsLeft && posX > right << 8)
            swimsLeft = true;
        // up and down at half speed towards a depth picked at random, then the next one
        int dy = (targetY << 8) - posY;
        if(Math.abs(dy) <= d >> 1) {
            posY = targetY << 8;
            targetY = top + random(bottom - top + 1);
        } else
            posY += dy > 0 ? d >> 1 : -(d >> 1);
        if(mates != null)
            for(int i = 0; i < mates.length; i++) {
                Creature mate = mates[i];
                if(mate == null || mate == this)
                    continue;
                int ox = worldX - mate.worldX;
                int oy = worldY - mate.worldY;
                if(WaterWorld.distance(ox, oy) < GAP) {
                    // on the very same spot the one placed first in the row goes up
                    if(oy == 0)
                        oy = ox != 0 ? ox : (i > indexIn() ? -1 : 1);
                    posY += oy > 0 ? d : -d;
                    posX += ox > 0 ? d : -d;
                }
            }
        if(posY < top << 8)
            posY = top << 8;
        if(posY > bottom << 8)
            posY = bottom << 8;
        phase += elapsed * speed >> 8;
        pose = 1 + (phase >> 8 & 7);
        worldX = posX >> 8;
        worldY = posY >> 8;
    }

    private int indexIn() {
        int i = 0;
        while(mates[i] != this)
            i++;
        return i;
    }

    /**
     * Draws its back part (front false: the tail pose) or its front part (true: frame 0).
     */
    public void draw(Graphics g, int camX, int camY, boolean front) {
        int x = worldX - camX;
        int y = worldY - camY;
        if(x > -120 && x < GameMIDlet.screenWidth + 120 && y > -120 && y < GameMIDlet.screenHeight + 120)
            drawFrame(g, type, front ? 0 : pose, x, y, swimsLeft);
    }

    /**
     * Key of frame f of type t's packed sprite set (its offsets: + 3141591); loads the set.
     * Returns 0 when the set is missing.
     */
    private static int frameKey(int t, int f) {
        int base = 0x80000070 + ((t > 17 ? t - 9 : t >> 1) << 1);
        if(WaterWorld.load(base) == null)
            return 0;
        return base + f * 1111 + (t > 17 ? 0 : t & 1) * 69096;
    }

    /**
     * Draws frame f of creature type t with its centre at (x, y), mirrored when left.
     */
    static void drawFrame(Graphics g, int t, int f, int x, int y, boolean left) {
        int key = frameKey(t, f);
        if(key == 0)
            return;
        Image img = (Image)WaterWorld.load(key);
        int[] off = (int[])WaterWorld.load(key + 3141591);
        int w = img.getWidth();
        if(left)
            g.drawRegion(img, 0, 0, w, img.getHeight(), Sprite.TRANS_MIRROR, x - off[0] - w, y + off[1], Graphics.TOP | Graphics.LEFT);
        else
            g.drawImage(img, x + off[0], y + off[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The body's (frame 0's) rectangle {x, y, w, h} for type t centred at (x, y), or null.
     */
    static int[] bodyBox(int t, int x, int y, boolean left) {
        int key = frameKey(t, 0);
        if(key == 0)
            return null;
        Image img = (Image)WaterWorld.load(key);
        int[] off = (int[])WaterWorld.load(key + 3141591);
        int w = img.getWidth();
        return new int[] {left ? x - off[0] - w : x + off[0], y + off[1], w, img.getHeight()};
    }
}
