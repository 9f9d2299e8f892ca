import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The dive: a viewfinder over waters three screens wide and one and a half high, the creatures
 * of the level's region swimming in them. Rules:
 * - FILM shots and AIR ms of air; the dive is over when the air is out, or a moment after the
 *   last shot.
 * - The level's goal is 30 + 20 * level points; passed once the score (all photos) reaches it.
 * - A photo counts each creature whose centre is inside the frame: 10 points (the rare one 60)
 *   times the share of its body inside the frame, times 1 to 2 the nearer it is to the centre.
 *   The sum is then raised by the share of the frame those bodies fill (at most doubled).
 * Photo record: [0] creatures n, [1] width, [2] sea colour, [3] floor line from the top,
 * [4] sparks clock, [5] [6] the frame's place in the waters, [7] bits of the creatures counted,
 * [8] value, [9] level, [10] height, then from [11] four ints a creature: type, centre x and y
 * from the frame's top left, pose 1..8 (+16 when mirrored).
 */
public class Dive {
    private static final int FILM = 8;
    private static final int AIR = 60000;
    private static final int FW = 144; //viewfinder and photo width
    private static final int FH = 108; //viewfinder and photo height
    // the six common species of each region (the album tables of WaterWorld.drawAlbum), the two
    // of one sprite set side by side
    private static final int[][] SPECIES = {
        {0, 1, 2, 3, 12, 13}, {4, 5, 8, 9, 10, 11}, {6, 7, 14, 15, 16, 17}
    };
    private static final int[] SEA = {0x2a80d0, 0x1a62a8, 0x0e407a}; //sea colour of each region
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    boolean over; //the dive is over
    private int level;
    private int region;
    private int worldW;
    private int worldH;
    private Creature[] fish; //the six species two each, then the rare one
    private int[] homeY; //centre of each creature's depth range
    private int finderX; //viewfinder centre in 1/256 pixels
    private int finderY;
    private int camX;
    private int camY;
    private int keys; //bits 0..3 arrows held, bit 5 fire held
    private boolean shoot;
    private int film;
    private int air;
    private int clock;
    private int score;
    private int goal;
    private int bits;
    private int flash; //ms since the last shot, counting down
    private int end; //ms left after the last shot
    private int lastValue;
    private int showValue; //ms left to show lastValue
    private int[] best;

    /**
     * Sets up a dive of level 1..9; kind 0 newest, 1 offered again, 2 replay, 3 rare creature
     * already photographed. The rare creature swims for kinds 0 and 1 only.
     */
    public void setUp(int level, int kind) {
        this.level = level;
        region = (level - 1) / 3;
        worldW = GameMIDlet.screenWidth * 3;
        worldH = GameMIDlet.screenHeight * 3 >> 1;
        film = FILM;
        air = AIR;
        goal = 30 + 20 * level;
        finderX = worldW << 7;
        finderY = worldH << 7;
        fish = new Creature[kind < 2 ? 13 : 12];
        homeY = new int[fish.length];
        int speed = 2 + level / 4;
        Creature[][] rows = new Creature[6][2];
        for(int i = 0; i < fish.length; i++) {
            int band = worldH >> 1;
            homeY[i] = worldH >> 1;
            if(i < 12) {
                // three depth bands, each half the waters high
                homeY[i] = (worldH >> 2) * (1 + (i >> 1) % 3);
                fish[i] = rows[i >> 1][i & 1] = new Creature(SPECIES[region][i >> 1], rows[i >> 1], 0, worldW, band);
            } else
                fish[i] = new Creature(17 + level, null, 0, worldW, worldH - 64);
            fish[i].place(40 + Creature.random(worldW - 80) - (worldW >> 1), Creature.random(band) - (band >> 1), i < 12 ? speed : speed + 2, worldW >> 1, homeY[i]);
        }
        camera();
    }

    /**
     * Loading steps 2..5: the region's three sprite sets, then the floor and the rare creature.
     */
    public void load(int step) {
        if(step < 5)
            Creature.bodyBox(SPECIES[region][step - 2 << 1], 0, 0, false);
        else {
            WaterWorld.load(0x80000012);
            Creature.bodyBox(17 + level, 0, 0, false);
        }
    }

    private static int clamp(int v, int low, int high) {
        return v < low ? low : v > high ? high : v;
    }

    // the view follows the viewfinder; above the waters' top it leaves room for the status line
    private void camera() {
        camX = clamp((finderX >> 8) - (GameMIDlet.screenWidth >> 1), 0, worldW - GameMIDlet.screenWidth);
        camY = clamp((finderY >> 8) - (GameMIDlet.screenHeight >> 1), -FONT.getHeight() - 4, worldH - GameMIDlet.screenHeight);
    }

    /**
     * Runs the dive for elapsed milliseconds.
     */
    public void run(int elapsed) {
        if(over)
            return;
        clock += elapsed;
        air -= elapsed;
        // the viewfinder moves 160 pixels a second
        int d = elapsed * 41;
        if((keys & 1) != 0)
            finderY -= d;
        if((keys & 2) != 0)
            finderY += d;
        if((keys & 4) != 0)
            finderX -= d;
        if((keys & 8) != 0)
            finderX += d;
        finderX = clamp(finderX, FW << 7, worldW - (FW >> 1) << 8);
        finderY = clamp(finderY, FH << 7, worldH - (FH >> 1) << 8);
        camera();
        for(int i = 0; i < fish.length; i++)
            fish[i].move(elapsed, camX, camY, null, worldW >> 1, homeY[i]);
        flash -= elapsed;
        showValue -= elapsed;
        // a shot waits for the last one's flash to end
        if(shoot && film > 0 && flash <= 0)
            takePhoto();
        shoot = false;
        if(film == 0) {
            end -= elapsed;
            if(end <= 0)
                over = true;
        }
        if(air <= 0) {
            air = 0;
            over = true;
        }
    }

    private void takePhoto() {
        film--;
        flash = 400;
        end = 1000;
        int fx = (finderX >> 8) - (FW >> 1);
        int fy = (finderY >> 8) - (FH >> 1);
        int[] r = new int[11 + 4 * fish.length];
        int n = 0;
        int sum = 0;
        int fill = 0;
        int got = 0;
        int reach = WaterWorld.distance(FW >> 1, FH >> 1);
        for(int i = 0; i < fish.length; i++) {
            Creature c = fish[i];
            int x = c.worldX - fx;
            int y = c.worldY - fy;
            // farther off, no part of it shows in the photo
            if(x < -80 || x > FW + 80 || y < -80 || y > FH + 80)
                continue;
            int k = 11 + 4 * n++;
            r[k] = c.type;
            r[k + 1] = x;
            r[k + 2] = y;
            r[k + 3] = c.pose + (c.swimsLeft ? 16 : 0);
            int[] box = Creature.bodyBox(c.type, x, y, c.swimsLeft);
            if(x < 0 || x >= FW || y < 0 || y >= FH || box == null)
                continue;
            int inside = Math.max(0, Math.min(box[0] + box[2], FW) - Math.max(box[0], 0))
                * Math.max(0, Math.min(box[1] + box[3], FH) - Math.max(box[1], 0));
            int centred = Math.max(0, 100 - WaterWorld.distance(x - (FW >> 1), y - (FH >> 1)) * 100 / reach);
            sum += (c.type > 17 ? 60 : 10) * inside * (100 + centred) / (Math.max(1, box[2] * box[3]) * 100);
            fill += inside;
            got |= 1 << c.type;
        }
        fill = Math.min(100, fill * 100 / (FW * FH));
        int[] rec = new int[11 + 4 * n];
        System.arraycopy(r, 0, rec, 0, rec.length);
        rec[0] = n;
        rec[1] = FW;
        rec[2] = SEA[region];
        rec[3] = worldH - fy;
        rec[4] = clock >> 1;
        rec[5] = fx;
        rec[6] = fy;
        rec[7] = got;
        rec[8] = sum * (100 + fill) / 100;
        rec[9] = level;
        rec[10] = FH;
        score += rec[8];
        bits |= got;
        lastValue = rec[8];
        showValue = 1500;
        if(rec[8] > 0 && (best == null || rec[8] > best[8]))
            best = rec;
    }

    /**
     * Key slot pressed: 0 up, 1 down, 2 left, 3 right move the viewfinder while held; 5 shoots.
     */
    public void press(int key) {
        if(key >= 0 && key < 4)
            keys |= 1 << key;
        else
        if(key == 5 && (keys & 32) == 0) {
            keys |= 32;
            shoot = true;
        }
    }

    /**
     * Key slot released.
     */
    public void release(int key) {
        if(key >= 0 && key < 6)
            keys &= ~(1 << key);
    }

    /**
     * Releases all keys.
     */
    public void releaseAll() {
        keys = 0;
        shoot = false;
    }

    /**
     * {{score, passed 0|1, bits of the types photographed}, best photo record or null}.
     */
    public int[][] result() {
        return new int[][] {{score, score >= goal ? 1 : 0, bits}, best};
    }

    // sea colour, floor tiles and sparks over w x h at (x, y), showing the waters from (ox, oy)
    private static void water(Graphics g, int colour, int x, int y, int w, int h, int ox, int oy, int floorY, int clock) {
        g.setColor(colour);
        g.fillRect(x, y, w, h);
        Image floor = (Image)WaterWorld.load(0x80000012);
        if(floor != null && floorY - floor.getHeight() < h) {
            int tw = floor.getWidth();
            for(int tx = x - ox % tw; tx < x + w; tx += tw)
                g.drawImage(floor, tx, y + floorY, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.translate(x, y);
        WaterWorld.drawSparks(w, h, ox, oy, clock, (100 * w * h) >> 16, g);
        g.translate(-x, -y);
    }

    /**
     * Draws the dive full screen: waters, creatures, viewfinder, air bar, score and film left.
     */
    public void draw(Graphics g) {
        int sw = GameMIDlet.screenWidth;
        g.setClip(0, 0, sw, GameMIDlet.screenHeight);
        water(g, SEA[region], 0, 0, sw, GameMIDlet.screenHeight, camX, camY, worldH - camY, clock >> 1);
        for(int i = 0; i < fish.length; i++) {
            fish[i].draw(g, camX, camY, false);
            fish[i].draw(g, camX, camY, true);
        }
        int x = (finderX >> 8) - camX - (FW >> 1);
        int y = (finderY >> 8) - camY - (FH >> 1);
        g.setColor(0xffffff);
        if(flash > 250)
            g.fillRect(x, y, FW, FH);
        for(int i = 0; i < 4; i++) {
            int cx = (i & 1) == 0 ? x : x + FW - 14;
            int cy = i < 2 ? y : y + FH - 2;
            g.fillRect(cx, cy, 14, 2);
            g.fillRect((i & 1) == 0 ? x : x + FW - 2, i < 2 ? y : y + FH - 14, 2, 14);
        }
        x += FW >> 1;
        g.drawLine(x - 4, y + (FH >> 1), x + 4, y + (FH >> 1));
        g.drawLine(x, y + (FH >> 1) - 4, x, y + (FH >> 1) + 4);
        g.setFont(FONT);
        if(showValue > 0)
            g.drawString("+" + lastValue, x, y - 2, Graphics.BOTTOM | Graphics.HCENTER);
        int fh = FONT.getHeight();
        g.setColor(0x0a2850);
        g.fillRect(0, 0, sw, fh + 4);
        g.setColor(air < AIR / 4 ? 0xff4030 : 0x60e0ff);
        g.fillRect(4, 4, (sw / 3 - 2) * air / AIR, fh - 4);
        g.setColor(0xffffff);
        g.drawRect(3, 3, sw / 3, fh - 3);
        g.drawString("" + film, sw - 4, 2, Graphics.TOP | Graphics.RIGHT);
        // film icon: a strip with holes
        x = sw - 14 - FONT.stringWidth("" + film);
        g.fillRect(x, 3, 8, fh - 2);
        g.setColor(0x0a2850);
        for(y = 5; y < fh; y += 3) {
            g.drawLine(x + 1, y, x + 1, y);
            g.drawLine(x + 6, y, x + 6, y);
        }
        g.setColor(score >= goal ? 0xffe040 : 0xffffff);
        g.drawString(score + "/" + goal, sw >> 1, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws photo record r centred on (cx, cy), clipped to it.
     */
    public void drawPhoto(int[] r, int cx, int cy, Graphics g) {
        int w = r[1];
        int h = r[10];
        int x = cx - (w >> 1);
        int y = cy - (h >> 1);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        water(g, r[2], x, y, w, h, r[5], r[6], r[3], r[4]);
        for(int k = 11; k < 11 + 4 * r[0]; k += 4) {
            Creature.drawFrame(g, r[k], r[k + 3] & 15, x + r[k + 1], y + r[k + 2], r[k + 3] > 16);
            Creature.drawFrame(g, r[k], 0, x + r[k + 1], y + r[k + 2], r[k + 3] > 16);
        }
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
