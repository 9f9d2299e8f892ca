/*
 * Runs a level-based game MIDlet as a numbered state machine. changeState always switches to
 * loading state 1, where tick calls enterPending for steps 0 to 5 and then makes pendingState
 * current; enterPending can end those steps early by setting step to 6. Key presses become flags
 * in pressed, and tick consumes them through takeChoice and pageText. draw paints the current
 * state from the shared static image cache, which load fills and into which it rebuilds packed
 * sprite frames. Progress, medals, flags and the best photo record persist through saveProgress
 * and loadProgress, and the photo can be encoded and saved through file browser and name forms
 * whose commands come back through commandAction.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class WaterWorld extends GameMIDlet implements Game, CommandListener {
    /**
     * Returned unchanged by rowPairs(). Rows 6 and 7 are the same pair that loadProgress and
     * menuClosed switch with Store.showRow, always with one row on and the other off.
     */
    static final int[][] ROW_PAIRS = {{4, 5}, {6, 7}};
    /**
     * pressed() only routes keys to the game while phase is -1. During either splash phase any key
     * just sets skipRequested, which runSplash consumes.
     */
    private int phase = -1; //-1 - none, 0 - first splash, 1 - second splash
    private int phaseEnd = -1; //timer for splash phases
    private boolean skipRequested; //pressed any key
    private boolean upPressed; //up pressed 
    private boolean downPressed; //down pressed
    private boolean leftPressed; //left pressed
    private boolean rightPressed; //right pressed
    private boolean selectPressed; //select pressed
    private boolean redrawNeeded; //drawing flag
    /**
     * Menu request for afterTick. onPause and back commands set 2; a progress reset in menuClosed
     * and cmdYes in state 18 set 1. afterTick shows the menu with that number and sets the field
     * back to 0. setCommands and preloadAlbum also read it.
     */
    private int commandState;
    private Command cmdBack;
    private Command cmdAccept;
    private Command cmdConfirm;
    private Command cmdYes;
    private Command cmdNo;
    private Command cmdSkip;
    private Command cmdLeave;
    private Command cmdOpen;
    private Command cmdSave;
    private Command cmdSubmit;
    private Image backIcon; //command back icon
    private boolean musicEnabled = true; //music enabled?
    /**
     * Static, so it is shared by every instance. Zero makes saveFile write the encoded best photo
     * and makes leave or accept commands return to state 6. Any other value writes
     * Resources.bytes(mediaId) and returns to state 29.
     */
    private static int mode;
    private int[] savedPhoto; //best photo record
    private int state; //current state
    private int pendingState; //next state
    /**
     * Loading sub-step. tick runs enterPending once per step while it is below 6 and sets progress
     * to 20 * step. changeState resets it to 0, and enterPending sets it to 6 to end loading after
     * the current step.
     */
    private int step;
    /**
     * Elapsed time collected in state 3 until it passes 40. The dive then runs once with the
     * total, capped at 125, and the sum restarts at 0. With ticks of 30 the dive runs on every
     * second tick with 60.
     */
    private int accum;
    private Dive dive;
    private int selectedLevel; //selected level
    private int maxLevel; //highest unlocked level
    /**
     * Static open-addressed cache of 1024 slots, holding Images and int[] offset pairs and indexed
     * through cacheSlot. load creates it when it is null, so setting it to null between screens
     * frees every entry at once and later loads decode again.
     */
    static Object[] imageCache;
    /**
     * Parallel to imageCache: the full id last probed into each slot, which cacheSlot compares to
     * tell which id a filled slot holds.
     */
    static int[] imageCacheKeys;
    private int pulse; //pulse value, 0..1023
    /**
     * All text layout and scrolling is measured with this font.
     */
    static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int cursor; //choice cursor
    private String[] menuItems; //list of items in menu
    public static int progress; //loading progress, 0..100
    /**
     * Set in the constructor; the static setProgress repaints through it.
     */
    static WaterWorld instance;
    /**
     * Album page, copied from cursor in state 15. drawPanel, preloadAlbum and drawAlbum each pick
     * their icon or slot table from it, and values other than 1 or 2 use the first slot table.
     */
    static int category;
    /**
     * Slot index in state 29, moved by left and right and kept within 0..2. openNameForm puts
     * fileIndex + 1 into the default file name.
     */
    static int fileIndex;
    private int mediaId;
    private int shotNumber;
    private int prevState; //previous state
    /**
     * Output of dive.result(). result[0][0] is the score entered in table 0, result[0][1] equal to
     * 1 marks a passed level, and result[0][2] holds medal bits merged in state 13. result[1] is
     * null or a photo record: element 8 is ranked, element 9 sets up the replay dive and element
     * 10 is used as its drawn height.
     */
    int[][] result;
    private String[][] pageLines; //wrapped text blocks of the current message
    /**
     * Virtual line count written by drawTextPanel and read by pageText, so paging needs at least
     * one draw of the current text first.
     */
    private int totalLines;
    private int iconX;
    private int iconY;
    /**
     * Also serves as the corner radius of the text box. layoutText sets it together with boxX and
     * boxY, the box centre, and textW and textH, the area the text wraps into.
     */
    private int pad; //text padding for width
    private int boxW;
    private int boxH;
    private int textW;
    private int textH;
    private int boxX;
    private int boxY;
    private int[] lineKinds; //kind of each text block (1..99 - fish icon, 100 - new page, 101 - best photo, 102 - missing icon, 103..106 - buoy and flag markers)
    /**
     * Bit n set offers level n (1..9) again with its own intro text. It is rebuilt in enterPending
     * for state 10 and cleared on a progress reset.
     */
    private int offerMask;
    /**
     * Bit value 1 is set on entering the main menu (state 7), bit value 2 once the mid-dive
     * message of state 17 has appeared, and bit value 4 after an offered level is passed, which
     * stops the offer text. All three are saved with progress.
     */
    private int flags;
    private int time;
    /**
     * Kind of the current dive, 0 to 3. It is chosen in enterPending for state 11 and read when
     * the result text is built.
     */
    private int diveKind;
    /**
     * Bits 0..26 mark album creature slots, and bit level + 17 marks a level's medal for levels
     * 1..9, so those use bits 18..26 just as album slots 18..26 do. medalCount turns the number of
     * set bits into the count used by the medal board.
     */
    private int medals; //medals bitmask
    /**
     * Store.menuCursor as seen on the last runBackground call, used to notice when the menu cursor
     * moves.
     */
    int lastMenuCursor;
    /**
     * Set by applySettings when Store.setting(2) changes. menuClosed then re-enters the pending
     * state so its text is laid out again.
     */
    private boolean settingChanged;
    private int lastSetting;
    static int loadedCount;
    /**
     * Two rows of five background creatures, each built with its own row array. runBackground
     * moves them and drawBackground draws each one twice.
     */
    private Creature[][] bubbles;
    /**
     * Positions returned by scores.enter for the score and for the photo. Positions below 6 add
     * extra text, and bestRank starts at 1000 so the photo line stays out when there is no photo.
     */
    private int runRank;
    private int bestRank;
    private Image progressBar; //loading bar image
    private boolean needSoundSync;
    private Graphics photoGraphics;
    /**
     * In state 29, slot labels from this index upward become text 158, and a choice is only
     * accepted while fileIndex is below it.
     */
    private int firstFree;
    private String[] slotLabels;
    /**
     * Lowest index takeChoice lets cursor reach; drawButton shows its up arrow only above it.
     * Every menu built here resets it to 0.
     */
    static int minCursor; //lowest selectable cursor index
    /**
     * Folder listed by openBrowser, always ending in '/', or "/" for the list of file system
     * roots.
     */
    private String browsePath;
    private Image folderIcon;
    private FileConnection browseConn;
    private List fileList;
    private String pendingName;
    FileConnection outFile;
    /**
     * Encoded best photo, built in state 6 loading step 5 when photoDirty is set and written by
     * saveFile in mode 0.
     */
    private byte[] pendingBytes;
    /**
     * Set when a new best photo is stored or the background is created, so the next visit to state
     * 6 encodes pendingBytes again.
     */
    private boolean photoDirty;
    private Image photoImage;
    private boolean saveOk;
    private Form nameForm;
    private Form noteForm;
    /**
     * Cleared before each named save. The first saveFile to an existing name shows an overwrite
     * question and sets this flag, and the next call then overwrites.
     */
    private boolean fileExistsAsked;
    private Form confirmForm;

    public WaterWorld() {
        pendingBytes = null;
        photoDirty = false;
        photoImage = null;
        saveOk = false;
        photoGraphics = null;
        // This first load call creates imageCache and imageCacheKeys, so the cache exists from
        // construction on.
        folderIcon = (Image)load(0x80000065);
        needSoundSync = false;
        shotNumber = 1;
        firstFree = 0;
        settingChanged = false;
        maxLevel = 1;
        // State 0 makes the first tick call changeState(10), which loads the intro text.
        state = 0;
        // setProgress uses instance, so it must not be called before construction.
        instance = this;
        // Start folder for the browser. Going up with ".." from here gives "c:/", and from there
        // the list of roots.
        browsePath = "c:/pictures/";
        backIcon = Resources.image(3);
    }

    protected final void createBackground() {
        photoDirty = true;
        // The unsigned shift by 7 leaves a non-negative value, so the remainder below is 0..17,
        // and all ten creatures share that kind.
        int seed = -1644122275 * (int)System.currentTimeMillis() >>> 7;
        int kind = seed % 18;
        bubbles = new Creature[2][5];
        for(int x = 1; x >= 0; x--)
        {
            for(int y = 4; y >= 0; y--)
            {
                // Each creature is handed its own row array. runBackground and drawBackground
                // later walk the rows in the same backward order.
                bubbles[x][y] = new Creature(kind, bubbles[x], 0, screenWidth * 3, screenHeight);
                bubbles[x][y].place(0, 0, 2, screenWidth >> 1, screenHeight >> 1);
            }

        }
        // Loads the floor tile that drawBackground repeats along the bottom, so the first frame
        // does not have to decode it.
        load(0x80000012);
    }

    protected final void onExit() {
        // Progress is written on every exit.
        saveProgress();
    }

    protected final void onResume() {
        playStateSound();
    }

    protected final void onPause() {
        // afterTick will drop the game commands and show menu 2. The music stops, and held keys
        // are released so nothing stays pressed after resuming.
        commandState = 2;
        music.stop();
        clearInput();
    }

    /**
     * Fields must be read in the order saveProgress() writes them: maxLevel, medals, flags, photo
     * length, photo ints. A failure keeps whatever was read so far and the current values for the
     * rest.
     */
    protected final void loadProgress() {
        try {
            DataInputStream input = Store.openReader("gamedata");
            maxLevel = input.readInt();
            medals = input.readInt();
            flags = input.readInt();
            int count = input.readInt();
            // A negative stored count throws here, and the catch below leaves savedPhoto as it
            // was.
            savedPhoto = new int[count];
            for(int i = 0; i < count; i++)
                savedPhoto[i] = input.readInt();

            Store.close();
        }
        catch(Exception e) { }
        // Store.showRow(6, ...) and Store.showRow(7, ...) are always set opposite each other,
        // depending on whether any progress exists. menuClosed() sets the same pairs.
        if(maxLevel + medals > 1)
        {
            Store.showRow(6, 0);
            Store.showRow(7, 1);
        } else
        {
            Store.showRow(6, 1);
            Store.showRow(7, 0);
        }
    }

    /**
     * Writes progress in the order loadProgress() reads it. Errors are ignored. When savedPhoto is
     * null, its length is not written.
     */
    protected final void saveProgress() {
        try {
            DataOutputStream output = Store.openWriter("gamedata");
            output.writeInt(maxLevel);
            output.writeInt(medals);
            output.writeInt(flags);
            if(savedPhoto != null)
            {
                output.writeInt(savedPhoto.length);
                for(int i = 0; i < savedPhoto.length; i++)
                    output.writeInt(savedPhoto[i]);

            }
            Store.close();
        }
        catch(Exception e) { }
    }

    protected final void loadSplash() {
        load(0x80000005);
        load(0x80000006);
    }

    protected final void freeSplash() {
        imageCache[cacheSlot(0x80000007)] = null;
        imageCache[cacheSlot(0x80000005)] = null;
        imageCache = null;
    }

    protected final boolean runSplash(int elapsedTime, int now) {
        boolean active = true;
        // The first call starts phase 0 with a deadline 1900 units after now.
        if(phase == -1) {
            phaseEnd = now + 1900;
            phase = 0;
            redrawNeeded = true;
        }
        if(phase == 0) {
            // A key press ends phase 0 early. skipRequested is cleared so the same press does not
            // also end phase 1.
            if(phaseEnd < now || skipRequested) {
                phaseEnd = now + 1800;
                phase = 1;
                skipRequested = false;
            }
            redrawNeeded = true;
        } else
        if(phase == 1) {
            // Music starts during phase 1, and time advances so anything drawn meanwhile has a
            // clock.
            syncSound();
            time += elapsedTime;
            redrawNeeded = true;
            if(phaseEnd < now || skipRequested) {
                // Returning false with phase back at -1 ends the splash and lets pressed() deliver
                // keys to the game again; time restarts at 0.
                phase = -1;
                active = false;
                skipRequested = false;
                time = 0;
            }
        }
        return active;
    }

    private void syncSound() {
        if(Store.setting(3) == 0)
            music.play(-2147483544, -1);
    }

    protected final void drawSplash(Graphics g) {
        // Paints only when runSplash has asked for it, and clears the request after one frame.
        if(redrawNeeded) {
            if(phase == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage((Image)load(0x80000005), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            } else
            if(phase == 1) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage((Image)load(0x80000006), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            redrawNeeded = false;
        }
    }

    /**
     * Sets loading progress and calls repaintNow() on instance. drawProgress draws only values
     * 1..100.
     */
    public static void setProgress(int progress) {
        WaterWorld.progress = progress;
        instance.repaintNow();
    }

    public final void tick(int elapsedTime, int time) {
        // time drives pulse, text scrolling in drawText and the offer draw in enterPending.
        this.time = time;
        // This is a triangle wave over 2048 time units: pulse rises 0 to 1023, then falls back.
        // Time 1500 gives 2047 - 1500 = 547.
        pulse = time & 0x7ff;
        if(pulse > 0x3ff)
            pulse = 2047 - pulse;
        // Each case reads the flags set in pressed. takeChoice and pageText clear them, so a press
        // acts on one tick only.
        switch(state) {
            case 0: // '\0'
                changeState(10);
                break;

            case 1: // '\001'
                // While step is below 6, each tick runs one loading step. A step may call
                // changeState again, which resets step to 0 and replaces pendingState. Once the
                // steps run out, the pending state becomes current and its commands are added.
                if(step < 6) {
                    setCommands();
                    enterPending();
                    progress = 20 * step;
                    step++;
                } else {
                    state = pendingState;
                    setCommands();
                }
                break;

            case 2: // '\002'
                // selectedLevel is -1 unless select was pressed. A cursor above maxLevel points at
                // a locked level and is ignored. Entry 0 leads to the main menu once flag bit 1 is
                // set, and any other entry starts that level through state 11.
                selectedLevel = takeChoice();
                if (cursor > maxLevel)
                    break;

                switch (selectedLevel) {
                    case -1:
                        return;

                    case 0:
                        if ((flags & 1) != 0) {
                            changeState(7);
                        }
                        return;
                }
                changeState(11);
                break;

            case 3: // '\003'
                accum += elapsedTime;
                if(accum > 40) {
                    if(accum > 125)
                        accum = 125;
                    // While the dive runs, a pass reported before flag bit 2 is set shows state
                    // 17; the flag is saved, so this message appears once per save. Once the dive
                    // is over, a pass on the newest level opens the next one.
                    if(!dive.over) {
                        dive.run(accum);
                        if((flags & 2) == 0) {
                            result = dive.result();
                            if(result[0][1] == 1) {
                                flags |= 2;
                                changeState(17);
                            }
                        }
                    } else {
                        result = dive.result();
                        if(result[0][1] == 1 && selectedLevel == maxLevel)
                            maxLevel++;
                        // The new photo replaces the stored one when there is none yet or its
                        // element 8 is higher; on an equal value the old one stays.
                        if(result[1] != null && (savedPhoto == null || result[1][8] > savedPhoto[8])) {
                            savedPhoto = result[1];
                            photoDirty = true;
                        }
                        changeState(12);
                    }
                    accum = 0;
                }
                break;

            case 5: // '\005'
                if(selectPressed) {
                    changeState(7);
                    break;
                }
                break;

            case 6: // '\006'
                mode = 0;
                if(savedPhoto != null) {
                    if(takeChoice() != -1) {
                        changeState(16);
                    }
                }
                break;

            case 7: // '\007'
                switch(takeChoice()) {
                case 0: // '\0'
                    changeState(10);
                    break;

                case 1: // '\001'
                    changeState(9);
                    break;

                case 2: // '\002'
                    changeState(6);
                    break;

                case 3: // '\003'
                    changeState(14);
                    break;
                }
                break;

            case 8: // '\b'
            case 19: // '\023'
            case 24: // '\030'
            case 33: // '!'
            default:
                break;

            case 9: // '\t'
                if(pageText()) {
                    changeState(5);
                    break;
                }
                break;

            case 10: // '\n'
                if(pageText()) {
                    changeState(2);
                    break;
                }
                break;

            case 11: // '\013'
                if(pageText()) {
                    changeState(3);
                    break;
                }
                break;

            case 12: // '\f'
                if(pageText()) {
                    // setProgress repaints at once while the dive still exists. After that the
                    // cache and the dive are dropped before the return screen loads.
                    setProgress(5);
                    imageCache = null;
                    dive = null;
                    changeState(13);
                }
                break;

            case 13: // '\r'
                if(pageText()) {
                    changeState(7);
                    break;
                }
                break;

            case 14: // '\016'
                if(pageText()) {
                    changeState(15);
                    break;
                }
                break;

            case 15: // '\017'
                // category is taken before takeChoice moves the cursor, so it follows the cursor
                // as it was on the previous tick.
                category = cursor;
                if(takeChoice() != -1) {
                    changeState(16);
                }
                break;

            case 16: // '\020'
                takeChoice();
                break;

            case 17: // '\021'
                if(pageText())
                    changeState(3);
                break;

            case 18: // '\022'
                pageText();
                break;

            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
                break;

            case 25: // '\031'
                if(pageText())
                    openBrowser();
                break;

            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
                break;

            case 29: // '\035'
                setCommands();
                // Left and right move fileIndex within 0..2. A choice only counts while fileIndex
                // is below firstFree.
                if(rightPressed) {
                    if(fileIndex < 2)
                        fileIndex++;
                } else
                if(leftPressed && fileIndex > 0)
                    fileIndex--;
                if(fileIndex < firstFree) {
                    if(takeChoice() != -1) {
                        changeState(16);
                    }
                }
                clearInput();
                break;

            case 30: // '\036'
                if(pageText())
                    openNoteForm();
                break;

            case 32: // ' '
            case 31: // '\037'
                break;

            case 34: // '"'
                if(pageText())
                    changeState(29);
                break;
            }
    }

    /**
     * Music is on while Store.setting(3) is 0. The tune restarts when music turns on, or after a
     * back command has set needSoundSync. A change in Store.setting(2) is recorded in
     * settingChanged for menuClosed().
     */
    protected final void applySettings() {
        boolean old = musicEnabled;
        musicEnabled = Store.setting(3) == 0;
        music.setOn(musicEnabled);
        if(!old && musicEnabled || needSoundSync) {
            needSoundSync = false;
            music.play(-2147483544, -1);
        }
        int setting = Store.setting(2);
        if(lastSetting != setting) {
            settingChanged = true;
            lastSetting = setting;
        }
    }

    public final void menuClosed() {
        commandState = 0;
        // Row 7 resets all progress to the start, saves it and asks afterTick to show menu 1
        // again. Any other row resumes the game.
        switch(Store.chosenRow())
        {
        case 7: // '\007'
            setCommands();
            maxLevel = 1;
            medals = 0;
            flags = 0;
            savedPhoto = null;
            offerMask = 0;
            Store.showRow(6, 1);
            Store.showRow(7, 0);
            Store.setSetting(7, 0);
            state = 0;
            saveProgress();
            commandState = 1;
            break;

        default:
            // Setting 7 is 1 after the yes answer in state 18. The game then resumes with its
            // music and commands; otherwise it restarts at state 10.
            if(Store.setting(7) == 1) {
                playStateSound();
                setCommands();
                // After a change in setting 2 the pending state is entered again so its text is
                // laid out anew. For state 12 enterPending runs in place instead, since
                // changeState would make prevState 12 and leaveState would drop the dive that
                // state 12 still draws.
                if(settingChanged)
                    if(pendingState != 12)
                        changeState(pendingState);
                    else
                        enterPending();
            } else
            {
                changeState(10);
            }
            Store.showRow(6, 0);
            Store.showRow(7, 1);
            break;
        }
    }

    /**
     * commandState is applied here and then cleared. States 1 and 2 run the same steps and differ
     * only in the argument to menu.show.
     */
    public final void afterTick() {
        switch(commandState)
        {
        case 1: // '\001'
            canvas.drop(cmdAccept);
            canvas.drop(cmdConfirm);
            canvas.drop(cmdNo);
            canvas.drop(cmdSkip);
            canvas.drop(cmdYes);
            canvas.drop(cmdBack);
            clearInput();
            menu.show(1);
            break;

        case 2: // '\002'
            canvas.drop(cmdAccept);
            canvas.drop(cmdConfirm);
            canvas.drop(cmdNo);
            canvas.drop(cmdSkip);
            canvas.drop(cmdYes);
            canvas.drop(cmdBack);
            clearInput();
            menu.show(2);
            break;
        }
        commandState = 0;
    }

    private int medalCount() {
        // Counts the set bits of medals, then returns (count - 3) / 2 for counts above 2 and 0
        // otherwise. Seven bits give (7 - 3) / 2 = 2, eight bits also give 2, and three or four
        // bits give 0.
        int num = 0;
        for(int i = 0; i < 32; i++)
            if((medals & 1 << i) != 0)
                num++;

        int extra = 0;
        if(num > 2)
            extra = (num - 3) / 2;
        return extra;
    }

    public final void draw(Graphics g) {
        // Each state paints a full frame from its own layers; states without a case draw nothing
        // here.
        switch(state)
        {
        case 1: // '\001'
            // An early end of loading leaves progress at 20 * 6 = 120, and that frame draws
            // nothing.
            if(progress > 0 && progress <= 100)
            {
                drawProgress(g);
            }
            break;

        case 2: // '\002'
            drawMap(g);
            break;

        case 3: // '\003'
            dive.draw(g);
            break;

        case 9: // '\t'
            drawBackdrop(g);
            drawMedals(g);
            drawTextPanel(g);
            break;

        case 6: // '\006'
            drawBackdrop(g);
            if(savedPhoto != null) {
                // The frame image is centred on the photo's top edge: with screenHeight 320 and
                // element 10 equal to 100, it sits at y 110.
                dive.drawPhoto(savedPhoto, screenWidth >> 1, screenHeight >> 1, g);
                g.drawImage((Image)load(0x80000056), screenWidth >> 1, screenHeight - savedPhoto[10] >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            break;

        case 5: // '\005'
            drawBackdrop(g);
            drawMedals(g);
            break;

        case 10: // '\n'
            drawMap(g);
            drawTextPanel(g);
            break;

        case 11: // '\013'
        case 12: // '\f'
        case 17: // '\021'
            dive.draw(g);
            drawTextPanel(g);
            break;

        case 13: // '\r'
            drawBackdrop(g);
            drawTextPanel(g);
            break;

        case 14: // '\016'
            drawBackdrop(g);
            drawTextPanel(g);
            break;

        case 15: // '\017'
            drawBackdrop(g);
            drawPanel(g);
            break;

        case 16: // '\020'
            drawBackdrop(g);
            drawAlbum(g);
            break;

        case 18: // '\022'
            drawBackdrop(g);
            drawTextPanel(g);
            break;

        case 7: // '\007'
            drawBackdrop(g);
            break;

        case 29: // '\035'
            break;

        case 34: // '"'
            drawBackdrop(g);
            drawTextPanel(g);
            break;

        case 25: // '\031'
            break;

        case 26: // '\032'
            drawBackdrop(g);
            drawTextPanel(g);
            break;

        case 27: // '\033'
            drawBackdrop(g);
            drawTextPanel(g);
            break;

        case 28: // '\034'
            drawBackdrop(g);
            drawTextPanel(g);
            break;

        case 30: // '\036'
            break;

        case 31: // '\037'
            drawBackdrop(g);
            drawTextPanel(g);
            break;

        case 32: // ' '
            drawBackdrop(g);
            drawTextPanel(g);
            break;

        case 24: // '\030'
        default:
            break;
        }
    }

    public final void pressed(int key, int action)
    {
        if (phase == -1)
        {
            // Directions map to slots 0..3, select to 5 and digit 0 to 6. Other keys give -1 and
            // set no flag.
            key = keyToSlot(key, action);
            switch(state)
            {
                case 1: // '\001'
                    return;

                case 6: // '\006'
                    // In state 6, select runs cmdSkip back to the menu. Other keys fall through to
                    // the dive as in play.
                    if(key == 5)
                    {
                        if(cmdSkip != null)
                            command(cmdSkip);
                        return;
                    }
                    // falls through
                case 3: // '\003'
                    // State 6 has no dive object when there is no best photo yet.
                    if(dive != null)
                        dive.press(key);
                    break;

                case 7: // '\007'
                case 25: // '\031'
                case 30: // '\036'
                    // These states also pass up and down to menu before the common handling.
                    if(key == 1)
                        menu.key(key, Canvas.DOWN);
                    if(key == 0)
                        menu.key(key, Canvas.UP);
                    // falls through
                default:
                    if(key == 0)
                        upPressed = true;
                    if(key == 1)
                        downPressed = true;
                    if(key == 2)
                        leftPressed = true;
                    if(key == 3)
                        rightPressed = true;
                    if(key == 5)
                        selectPressed = true;
                    break;
            }
        }
        else
        {
            skipRequested = true;
        }
    }

    public final void released(int key, int action)
    {
        // Releases reach the dive even during a splash, so a key held across a phase change is
        // still let go.
        key = keyToSlot(key, action);
        if(dive != null)
            dive.release(key);
    }

    public final int[][] rowPairs()
    {
        return ROW_PAIRS;
    }

    public final String toText(int value)
    {
        return "" + value;
    }

    private void clearInput()
    {
        // Used after each choice, page turn, loading step and pause, so no press carries over into
        // the next screen.
        upPressed = false;
        downPressed = false;
        selectPressed = false;
        leftPressed = false;
        rightPressed = false;
        if(dive != null)
            dive.releaseAll();
    }

    /**
     * Keypad digits are checked first, then game actions. Digits 2, 8, 4, 6 and actions UP, DOWN,
     * LEFT, RIGHT give 0..3. Digit 5 or action FIRE gives 5, and digit 0 gives 6. Anything else
     * gives -1.
     */
    private static int keyToSlot(int key, int action)
    {
        int slot = -1;
        if(key == Canvas.KEY_NUM2)
        {
            slot = 0;
        } else
        if(key == Canvas.KEY_NUM8)
        {
            slot = 1;
        } else
        if(key == Canvas.KEY_NUM4)
        {
            slot = 2;
        } else
        if(key == Canvas.KEY_NUM6)
        {
            slot = 3;
        } else
        if(key == Canvas.KEY_NUM5)
        {
            slot = 5;
        } else
        if(key == Canvas.KEY_NUM0)
        {
            slot = 6;
        } else
        if(action == Canvas.UP && key != -999)
        {
            slot = 0;
        } else
        if(action == Canvas.DOWN && key != -999)
        {
            slot = 1;
        } else
        if(action == Canvas.LEFT && key != -999)
        {
            slot = 2;
        } else
        if(action == Canvas.RIGHT && key != -999)
        {
            slot = 3;
        } else
        if(action == Canvas.FIRE)
        {
            slot = 5;
        }
        return slot;
    }

    protected final void runBackground(int tick) {
        time += tick;
        for(int x = 1; x >= 0; x--)
        {
            for(int y = 4; y >= 0; y--)
            {
                // Each creature moves by the elapsed tick, relative to half the screen size.
                bubbles[x][y].move(tick, 0, 0, null, screenWidth >> 1, screenHeight >> 1);
            }

        }

        if(lastMenuCursor != Store.menuCursor)
        {
            int r1 = (int)System.currentTimeMillis();
            // When Store.menuCursor changes, one bubble chosen from the clock is restarted. The
            // >>> 10 keeps both indices non-negative.
            int r2 = r1 * -1644122275 - 1644122275 >>> 10;
            r1 = r2 * -1644122275 - 1644122275 >>> 10;
            bubbles[r2 % 2][r1 % 5].restart();
        }
        // Stored after the check, so each cursor change restarts exactly one bubble.
        lastMenuCursor = Store.menuCursor;
        // Set on every call so the menu background repaints each frame.
        Store.redraw = true;
    }

    protected final void drawBackground(Graphics g)
    {
        if(bubbles != null)
        {
            g.setColor(0x55bb);
            g.fillRect(0, 0, screenWidth, screenHeight);
            Image image = (Image)load(0x80000012);
            int w = image.getWidth();
            // Floor tiles are anchored BOTTOM|LEFT along screenHeight.
            for(int x = 0; x < screenWidth; x += w)
                g.drawImage(image, x, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);
            // The spark count scales with screen area: 240 by 320 gives 100 * 76800 >> 16 = 117.
            drawSparks(screenWidth, screenHeight, 0, 0, time >> 1, (100 * screenWidth * screenHeight) >> 16, g);
            for(int x = 1; x >= 0; x--)
            {
                for(int y = 4; y >= 0; y--)
                {
                    // Each creature is drawn twice, first with false and then with true, so the
                    // second pass paints over the first.
                    bubbles[x][y].draw(g, 0, 0, false);
                    bubbles[x][y].draw(g, 0, 0, true);
                }

            }

        }
    }

    private void changeState(int state) {
        // If loading is already running, prevState keeps the state shown before loading, so a
        // transition chained from enterPending still knows where it came from.
        if(this.state != 1) {
            prevState = this.state;
            this.state = 1;
        }
        pendingState = state;
        step = 0;
        progress = 0;
        // leaveState acts on prevState, so it runs again for the same prevState when transitions
        // chain during loading.
        leaveState();
    }

    private void leaveState()
    {
        // Leaving the result screen (12) saves progress before its dive goes. Leaving the photo
        // view (6) drops the dive and cache built for the photo.
        switch(prevState)
        {
        case 12: // '\f'
            saveProgress();
            imageCache = null;
            dive = null;
            break;

        case 6: // '\006'
            imageCache = null;
            dive = null;
            break;
        }
    }

    /**
     * Commands are created on first use. command(Command) checks their types, BACK or OK.
     */
    private void setCommands() {
        if(cmdBack == null) {
            cmdBack = new Command("", Command.BACK, 1);
            cmdAccept = new Command(Resources.text(11), Command.BACK, 1);
            cmdConfirm = new Command(Resources.text(8), Command.OK, 1);
            cmdYes = new Command(Resources.text(13), Command.OK, 1);
            cmdNo = new Command(Resources.text(14), Command.BACK, 1);
            cmdSkip = new Command(Resources.text(9), Command.OK, 1);
            cmdOpen = new Command(Resources.text(10), Command.OK, 1);
            cmdSave = new Command(Resources.text(12), Command.OK, 1);
            cmdSubmit = new Command(Resources.text(15), Command.OK, 1);
            cmdLeave = new Command(Resources.text(16), Command.BACK, 1);
        }
        // In state 16 the current commands stay on the canvas and cmdAccept is added. cmdOpen and
        // cmdLeave never go on the canvas; they belong to the browser list and the forms.
        if(state != 16) {
            canvas.drop(cmdAccept);
            canvas.drop(cmdConfirm);
            canvas.drop(cmdNo);
            canvas.drop(cmdSkip);
            canvas.drop(cmdYes);
            canvas.drop(cmdBack);
            canvas.drop(cmdSave);
            canvas.drop(cmdSubmit);
        }
        switch(state) {
            default:
                canvas.add(cmdBack, backIcon);
                break;

            case 1: // '\001'
                break;

            case 5: // '\005'
                canvas.add(cmdSkip, null);
                canvas.add(cmdAccept, null);
                break;

            case 6: // '\006'
                canvas.add(cmdSkip, null);
                canvas.add(cmdAccept, null);
                // Save and send are offered only when a best photo exists.
                if(savedPhoto != null) {
                    canvas.add(cmdSave, null);
                    canvas.add(cmdSubmit, null);
                }
                break;

            case 26: // '\032'
            case 27: // '\033'
            case 32: // ' '
                canvas.add(cmdAccept, null);
                break;

            case 15: // '\017'
                canvas.add(cmdConfirm, null);
                canvas.add(cmdAccept, null);
                break;

            case 16: // '\020'
                if(commandState != 1 && commandState != 2 && commandState != 0)
                    break;
                canvas.add(cmdAccept, null);
                break;

            case 18: // '\022'
                canvas.add(cmdYes, null);
                canvas.add(cmdNo, null);
                break;

            case 20: // '\024'
                canvas.add(cmdConfirm, null);
                canvas.add(cmdAccept, null);
                break;

            case 21: // '\025'
                canvas.add(cmdSkip, null);
                break;

            case 22: // '\026'
                canvas.add(cmdSkip, null);
                break;

            case 23: // '\027'
                canvas.add(cmdSkip, null);
                break;

            case 24: // '\030'
                break;

            case 29: // '\035'
                canvas.add(cmdSkip, null);
                break;

            case 25: // '\031'
            case 30: // '\036'
                break;
            }
    }

    /**
     * Back (cmdBack, or a command labelled "SE Back Key") sets needSoundSync and commandState 2
     * for afterTick() to act on. Confirm and Skip return from state 6 to the menu and act as select
     * elsewhere. Other BACK-type commands but No are handled as cmdBack. During a splash, any
     * OK-type command skips.
     */
    public final void command(Command cmd)
    {
        if(cmd != cmdBack && cmd.getLabel() != "SE Back Key")
        {
            if(cmd != cmdConfirm && cmd != cmdSkip)
            {
                if(cmd == cmdAccept)
                {
                    switch(state)
                    {
                        case 5: // '\005'
                        case 6: // '\006'
                        case 15: // '\017'
                            changeState(7);
                            break;

                        case 16: // '\020'
                        case 29: // '\035'
                        case 34: // '"'
                            changeState(15);
                            break;

                        case 24: // '\030'
                            changeState(29);
                            break;

                        case 20: // '\024'
                            changeState(16);
                            break;

                        case 21: // '\025'
                            changeState(20);
                            break;

                        case 22: // '\026'
                        case 23: // '\027'
                            changeState(16);
                            break;

                        case 26: // '\032'
                        case 27: // '\033'
                        case 31: // '\037'
                        case 32: // ' '
                            // Result messages return to the photo view in mode 0 and to state 29
                            // otherwise, then free text memory and force a redraw.
                            if(mode == 0)
                                changeState(6);
                            else
                                changeState(29);
                            TextUtil.freeMemory();
                            Store.redraw = true;
                            break;

                        case 25: // '\031'
                        case 30: // '\036'
                            if(mode == 0)
                                changeState(6);
                            else
                                changeState(29);
                            clearInput();
                            TextUtil.freeMemory();
                            Store.redraw = true;
                            break;
                        default:
                            break;
                    }
                } else
                if(cmd == cmdSave || cmd == cmdSubmit)
                {
                    // Save leads to state 25, which opens the file browser; send leads to state
                    // 30, which opens the note form.
                    changeState(cmd == cmdSave ? 25 : 30);
                } else
                if(cmd.getCommandType() == Command.BACK && cmd != cmdNo)
                {
                    command(cmdBack);
                } else
                if(cmd == cmdYes)
                {
                    // Yes in state 18 stores setting 7 as 1 and asks for menu 1. Both yes and no
                    // then load state 13.
                    if(state == 18)
                    {
                        commandState = 1;
                        Store.setSetting(7, 1);
                        changeState(13);
                    }
                } else
                if(cmd == cmdNo)
                {
                    if(state == 18)
                        changeState(13);
                } else
                if(phase != -1 && cmd.getCommandType() == Command.OK)
                    skipRequested = true;
            } else
            if(state == 6)
                changeState(7);
            else
                selectPressed = true;
        } else
        {
            needSoundSync = true;
            commandState = 2;
        }
    }

    public final void commandAction(Command cmd, Displayable dis)
    {
        if(cmd == cmdLeave)
        {
            // Leaving any list or form returns to the photo view or state 29, closes open file
            // connections with errors ignored, drops the forms and shows the canvas again.
            if(mode == 0)
                changeState(6);
            else
                changeState(29);
            if(browseConn != null)
            {
                try
                {
                    browseConn.close();
                }
                catch(Exception exception) { }
                browseConn = null;
            }
            if(outFile != null)
            {
                try
                {
                    outFile.close();
                }
                catch(Exception exception) { }
                outFile = null;
            }
            fileList = null;
            nameForm = null;
            noteForm = null;
            canvas.setShown(true);
        } else
        if(cmd == cmdOpen)
        {
            List nameList = (List)dis;
            // The entry is read from the list that fired the command.
            String name = nameList.getString(nameList.getSelectedIndex());
            // Directory names end with '/', and ".." goes up one folder.
            if(name.endsWith("/") || name.equals(".."))
            {
                openDirectory(name);
            } else
            if(name.equals(Resources.text(194)))
                openNameForm();
        } else
        if(cmd == cmdSave)
        {
            Form form = (Form)dis;
            pendingName = ((TextField)form.get(0)).getString();
            // ".png" is always appended, so a typed name "reef" is saved as "reef.png" in
            // browsePath.
            pendingName = pendingName + ".png";
            fileExistsAsked = false;
            // saveFile returns false both on a failure and after showing the overwrite question.
            // fileExistsAsked tells them apart, so only real failures reach state 27.
            if(saveFile(pendingName))
            {
                changeState(26);
                // shotNumber counts up after each successful save, so the next default name
                // differs.
                shotNumber++;
                fileList = null;
                nameForm = null;
                noteForm = null;
                canvas.setShown(true);
            } else
            if(fileExistsAsked == false)
            {
                changeState(27);
                fileList = null;
                nameForm = null;
                noteForm = null;
                canvas.setShown(true);
            }
        } else
        if(cmd == cmdSubmit)
        {
            fileList = null;
            nameForm = null;
            noteForm = null;
            openConfirmForm();
            changeState(32);
            canvas.setShown(true);
            confirmForm = null;
        } else
        if(cmd == cmdConfirm)
        {
            Form form = (Form)dis;
            ChoiceGroup choiceGroup = (ChoiceGroup)form.get(0);
            int selectedIndex = choiceGroup.getSelectedIndex();
            // Index 0 is the first choice, labelled with text 13 like cmdYes, and saves again;
            // fileExistsAsked is already true, so saveFile overwrites. Any other index abandons
            // the save.
            if(selectedIndex == 0)
            {
                if(saveFile(pendingName))
                {
                    changeState(26);
                    canvas.setShown(true);
                } else
                {
                    changeState(27);
                    canvas.setShown(true);
                }
            } else
            {
                if(mode == 0)
                    changeState(6);
                else
                    changeState(29);
                canvas.setShown(true);
            }
        }
    }

    /**
     * While loading, the target state picks the tune. Play states pick by level: below 4, 4..6, or
     * 7 and above.
     */
    private void playStateSound() {
        music.stop();
        int state = this.state;
        int soundId = -2147483544; //default
        if(state == 1)
            state = pendingState;
        switch(state) {
            case 2: // '\002'
            case 10: // '\n'
                soundId = -2147483541;
                break;

            case 3: // '\003'
            case 11: // '\013'
            case 12: // '\f'
            case 17: // '\021'
                if(selectedLevel < 4)
                    soundId = -2147483542;
                else
                if(selectedLevel < 7)
                    soundId = -2147483539;
                else
                    soundId = -2147483543;
                break;
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 9: // '\t'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
            case 24: // '\030'
            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
            case 29: // '\035'
            case 30: // '\036'
            case 31: // '\037'
            case 32: // ' '
            case 34: // '"'
                soundId = -2147483540;
                break;

            default:
                soundId = -2147483544;
                break;
        }
        music.play(soundId, -1);
    }

    private void enterPending() {
        // Runs one loading step of pendingState, chosen by step. Cases that set step to 6 finish
        // in a single step, and cases that call changeState restart loading for another state.
        switch(pendingState) {
            case 9: // '\t'
                switch(step) {
                    default:
                        break;

                    case 2: // '\002'
                        // Text 116 is the default, 117 applies when coming from the main menu, and
                        // 137 applies once medalCount returns 12. The inserted text is 104 +
                        // medalCount() - 1, so a count of 2 uses text 105.
                        int id = 116;
                        if(prevState == 7)
                            id = 117;
                        if(medalCount() == 12)
                            id = 137;
                        String s = Resources.text(104 + medalCount() - 1);
                        layoutText(Resources.text(id, new String[] {
                            s
                        }));
                        break;

                    case 3: // '\003'
                        load(0x8000004d);
                        break;
                }
                break;

            case 6: // '\006'
                if(savedPhoto != null)
                    switch(step) {
                        case 2: // '\002'
                            // The replay dive is set up from element 9 of the saved photo with
                            // kind 3, and it loads over steps 2 to 4.
                            dive = new Dive();
                            dive.setUp(savedPhoto[9], 3);
                            dive.load(step);
                            break;

                        case 3: // '\003'
                        case 4: // '\004'
                            dive.load(step);
                            break;

                        case 5: // '\005'
                            if(photoDirty && savedPhoto != null) {
                                // The best photo is drawn centred into a 200 by 200 image and
                                // encoded only when photoDirty says it changed.
                                photoImage = Image.createImage(200, 200);
                                photoGraphics = photoImage.getGraphics();
                                photoGraphics.setClip(0, 0, 200, 200);
                                dive.drawPhoto(savedPhoto, 100, 100, photoGraphics);
                                pendingBytes = encodePng(photoImage);
                                setProgress(85);
                                setProgress(95);
                                photoDirty = false;
                            }
                            break;
                    }
                break;

            case 12: // '\f'
                // bestRank keeps 1000 when there is no photo, so no photo ranking text is added.
                bestRank = 1000;
                runRank = scores.enter(0, new int[] {
                    result[0][0]
                });
                StringBuffer buffer = new StringBuffer();
                if(result[1] != null) {
                    bestRank = scores.enter(1, new int[] {
                        result[1][8]
                    });
                    // diveKind 0 and 1 add a pass or fail line. Passing an offered level (diveKind
                    // 1) sets flag bit 4, which stops the offer message from appearing again.
                    if(diveKind == 0 || diveKind == 1) {
                        int lid;
                        // A pass on level 3 uses text 50 + 3 - 1 = 52, and a fail uses text 61.
                        if(result[0][1] == 1) {
                            lid = 50 + selectedLevel - 1;
                            if(diveKind == 1)
                                flags |= 4;
                        } else
                        lid = 61;
                        buffer.append(Resources.text(lid));
                    }
                    buffer.append(Resources.text(59, new String[] {
                        "" + result[0][0]
                    }));
                    // Extra text appears when the score placed below position 6 in table 0.
                    if(runRank < 6)
                        buffer.append(Resources.text(135));
                    buffer.append(Resources.text(119));
                } else {
                    buffer.append(Resources.text(60));
                }
                if(bestRank < 6)
                    buffer.append(Resources.text(136));
                layoutText(buffer.toString());
                // One step builds the whole result text, so loading ends here.
                step = 6;
                break;

            case 13: // '\r'
                // Menu images also load across the steps of state 13, so state 7 can skip them
                // when entered from here.
                preloadMenu(step);
                switch(step) {
                    default:
                        break;

                    case 1: // '\001'
                        playStateSound();
                        int origCount = medalCount();
                        // Medal bits from the run are merged in; if the medal count changed, the
                        // medal board (state 9) comes first.
                        medals |= result[0][2];
                        if(medalCount() != origCount) {
                            changeState(9);
                        } else
                        if((flags & 1) != 0) {
                            changeState(7);
                            // Setting step to 1 after changeState makes tick continue at step 2,
                            // because preloadMenu(1) and playStateSound already ran in this call.
                            step = 1;
                        }
                        break;

                    case 4: // '\004'
                        // Otherwise the return screen shows text 102 from step 4.
                        layoutText(Resources.text(102));
                        break;
                }
                break;

            case 2: // '\002'
                loadMenuItems();
                step = 6;
                break;

            case 14: // '\016'
                if(step == 1)
                {
                    // Counts every set bit of medals for the collection text, unlike medalCount.
                    int num = 0;
                    for(int i = 0; i < 32; i++)
                        if((medals & 1 << i) != 0)
                            num++;

                    String s = Resources.text(100, new String[] {
                        "" + num
                    });
                    layoutText(s);
                    preload(step);
                }
                break;

            case 3: // '\003'
                step = 6;
                break;

            case 5: // '\005'
                step = 6;
                break;

            case 7: // '\007'
                // Entering the main menu sets flag bit 1, which lets map entry 0 lead back here
                // and changes the intro text in state 10.
                flags |= 1;
                // Coming from state 13, the menu images and items are already loaded, so loading
                // ends at once with the cursor at 0.
                if(prevState != 13) {
                    preloadMenu(step);
                    if(step == 1)
                        playStateSound();
                    break;
                }
                step = 6;
                cursor = 0;
                break;

            case 15: // '\017'
                // From state 14 only the menu items are needed; otherwise all panel images load
                // over steps 1 to 4.
                if(prevState == 14) {
                    preload(4);
                    step = 6;
                } else
                {
                    preload(step);
                }
                break;

            case 16: // '\020'
                preloadAlbum(step);
                break;

            case 10: // '\n'
                switch(step) {
                    case 2: // '\002'
                        // The cache is dropped before the map loads, freeing the previous screen's
                        // images.
                        imageCache = null;
                        playStateSound();
                        loadMenuItems();
                        break;

                    case 3: // '\003'
                        offerMask = 0;
                        if(maxLevel > 2) {
                            // pick up to two earlier levels without medal to offer again
                            int mask = -1644122275 + maxLevel + medals + (time >> 19);
                            // Each of two draws starts at a level in 1..9 taken from bits 20 and
                            // up of the mixed value. It walks forward, wrapping 9 to 1, past
                            // levels with a medal or already offered, and offers the first free
                            // level only if it is below maxLevel. With maxLevel 4, a draw that
                            // lands on free level 6 offers nothing.
                            for(int i = 0; i < 2; i++) {
                                int level = (mask = mask * -1644122275 - 1644122275) >>> 20;
                                level = level % 9 + 1;
                                for(int j = 0; j < 9; j++) {
                                    if((medals & 1 << level + 17) != 0 || (offerMask & 1 << level) != 0) {
                                        level++;
                                        if(level > 9)
                                            level = 1;
                                        continue;
                                    }
                                    if(level < maxLevel)
                                        offerMask |= 1 << level;
                                    break;
                                }

                            }

                        }
                        // Before the menu was ever reached, with only level 1 open, text 98 shows.
                        // Otherwise text 99 shows when a level is offered and no offered level has
                        // been passed yet; in any other case loading jumps straight to the map.
                        if((flags & 1) == 0 && maxLevel < 2)
                            layoutText(Resources.text(98));
                        else
                        if(offerMask != 0 && (flags & 4) == 0)
                            layoutText(Resources.text(99));
                        else
                            changeState(2);
                        break;

                    case 4: // '\004'
                        load(0x8000004a);
                        load(0x8000004b);
                        load(0x8000004c);
                        break;
                }
                break;

            case 11: // '\013'
                switch(step) {
                    case 2: // '\002'
                        imageCache = null;
                        playStateSound();
                        dive = new Dive();
                        int lid = 118;
                        // diveKind is 0 for the newest level, 1 for an offered level, 3 when its
                        // medal is already earned and 2 for any other replay. Only 0 and 1 get
                        // their own intro text, and the others use 118.
                        if(maxLevel == selectedLevel) {
                            diveKind = 0;
                            lid = 41 + selectedLevel - 1;
                        } else
                            if((offerMask & 1 << selectedLevel) != 0) {
                                diveKind = 1;
                                lid = 62 + selectedLevel - 1;
                            } else
                                if((medals & 1 << selectedLevel + 17) != 0) {
                                    diveKind = 3;
                                } else {
                                    diveKind = 2;
                                }
                        dive.setUp(selectedLevel, diveKind);
                        layoutText(Resources.text(lid));
                        dive.load(step);
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                        dive.load(step);
                        break;
                }
                break;

            case 17: // '\021'
                layoutText(Resources.text(133));
                step = 6;
                break;

            case 18: // '\022'
                layoutText(Resources.text(134));
                step = 6;
                break;

            case 24: // '\030'
                step = 6;
                break;

            case 29: // '\035'
                if(state == 24)
                    step = 6;
                switch(step) {
                    default:
                        break;

                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                        // Three slot labels come from texts 90, 95 and 97, and those from
                        // firstFree upward are replaced by text 158.
                        slotLabels = (new String[] {
                            Resources.text(90), Resources.text(95), Resources.text(97)
                        });
                        String s = Resources.text(158);
                        for(int i = firstFree; i < slotLabels.length; i++)
                            slotLabels[i] = s;

                        minCursor = 0;
                        step = 6;
                        break;
                }
                break;

            case 25: // '\031'
                // The browser opens during loading and ends it.
                openBrowser();
                step = 6;
                break;

            case 30: // '\036'
                openNoteForm();
                step = 6;
                break;

            case 26: // '\032'
                layoutText(Resources.text(187));
                break;

            case 27: // '\033'
                layoutText(Resources.text(185));
                break;

            case 31: // '\037'
                layoutText(Resources.text(173));
                break;

            case 32: // ' '
                layoutText(Resources.text(172));
                break;

            case 34: // '"'
                layoutText(Resources.text(154));
                step = 6;
                break;
        }
        // Input pressed during a loading step is discarded.
        clearInput();
    }

    /**
     * The bar is 3/4 of screenWidth wide and centred. With screenWidth = 240 it is 180 wide from x
     * 30, and progress 50 fills 90. progressBar holds three equal tiles side by side. The first
     * column shows tile 0 and later columns tile 2. Columns under the filled width are overdrawn
     * with tile 1, clipped to that width.
     */
    private void drawProgress(Graphics g) {
        canvas.drop(cmdAccept);
        canvas.drop(cmdConfirm);
        canvas.drop(cmdNo);
        canvas.drop(cmdSkip);
        canvas.drop(cmdYes);
        canvas.drop(cmdBack);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x2573de);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int barWidth = (screenWidth * 3) >> 2;
        int barX = screenWidth - barWidth >> 1;
        int filled = ((progress * barWidth) / 100);
        if(progressBar == null)
            progressBar = (Image)load(0x80000000);
        int tileWidth = progressBar.getWidth() / 3;
        int y = screenHeight >> 1;
        for(int col = 0; col < barWidth; col += tileWidth) {
            g.setClip(barX + col, 0, tileWidth, screenHeight);
            // Each column is clipped to its tile and to the bar, so the last column does not spill
            // past the bar's right end.
            g.clipRect(barX, 0, barWidth, screenHeight);
            if(col == 0) {
                g.drawImage(progressBar, barX + col, y, Graphics.VCENTER | Graphics.LEFT);
            } else {
                // Shifting the image two tile widths left puts tile 2 in the column, and one tile
                // width puts tile 1.
                g.drawImage(progressBar, barX + col - (tileWidth << 1), y, Graphics.VCENTER | Graphics.LEFT);
                if(col < filled) {
                    g.clipRect(barX, 0, filled, screenHeight);
                    g.drawImage(progressBar, barX + col - tileWidth, y, Graphics.VCENTER | Graphics.LEFT);
                }
            }
        }

    }

    public static int distance(int dx, int dy) {
        // Approximates the length of (dx, dy) as the larger component plus half the smaller. (3,
        // 4) gives 4 + 1 = 5, and (10, 10) gives 15 where the exact length is about 14.1.
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        return Math.max(ax, ay) + (Math.min(ax, ay) >> 1);
    }

    private final void preload(int step) {
        // Loading steps of the panel screens: step 1 loads the backdrop tile, step 2 the eight
        // frame pieces drawPanel uses, step 3 further images including the arrow image of
        // drawButton, and step 4 builds the three entries of state 15.
        switch(step) {
            default:
                break;

            case 1: // '\001'
                load(0x80000051);
                break;

            case 2: // '\002'
                load(0x80000062);
                load(0x80000060);
                load(0x80000061);
                load(0x8000005f);
                load(0x8000005d);
                load(0x8000005e);
                load(0x80000064);
                load(0x80000063);
                break;

            case 3: // '\003'
                load(0x80000057);
                load(0x80000058);
                load(0x80000059);
                load(0x80000002);
                break;

            case 4: // '\004'
                cursor = 0;
                menuItems = (new String[] {
                    Resources.text(120), Resources.text(121), Resources.text(122)
                });
                minCursor = 0;
                break;
        }
    }

    /**
     * The frame is built from corner and edge images between screenWidth/15 and 14/15 of
     * screenWidth, from screenHeight/10 down to five lines above the bottom. The inner fill is
     * inset by half the top edge's height.
     */
    private final void drawPanel(Graphics g) {
        int iconId = 0;
        switch(category) {
            case 0: // '\0'
                iconId = -2147483561;
                break;

            case 1: // '\001'
                iconId = -2147483560;
                break;

            case 2: // '\002'
                iconId = -2147483559;
                break;
        }
        int fh = font.getHeight();
        int x1 = screenWidth / 15;
        int x2 = (screenWidth * 14) / 15;
        int y1 = screenHeight / 10;
        int y2 = screenHeight - fh * 5;
        int panelHeight = ((Image)load(0x80000062)).getHeight();
        g.setColor(0xf3f0e3);
        // The fill is inset by half the top edge height on each side, so the frame pieces drawn
        // next cover its border.
        g.fillRect(x1 + (panelHeight >> 1), y1 + (panelHeight >> 1), (x2 - x1) - panelHeight, (y2 - y1) - panelHeight);
        int edgeWidth = ((Image)load(0x80000062)).getWidth();
        int left = x1 + ((Image)load(0x80000060)).getWidth();
        int right = x2 - ((Image)load(0x80000061)).getWidth();
        for(int pos = left; pos < right; pos += edgeWidth) {
            g.drawImage((Image)load(0x80000062), pos, y1, Graphics.TOP | Graphics.LEFT);
            g.drawImage((Image)load(0x8000005f), pos, y2, Graphics.BOTTOM | Graphics.LEFT);
        }

        int edgeHeight = ((Image)load(0x80000064)).getHeight();
        int top = y1 + ((Image)load(0x80000060)).getHeight();
        int bottom = y2 - ((Image)load(0x8000005d)).getHeight();
        for(int pos = top; pos < bottom; pos += edgeHeight) {
            g.drawImage((Image)load(0x80000064), x1, pos, Graphics.TOP | Graphics.LEFT);
            g.drawImage((Image)load(0x80000063), x2, pos, Graphics.TOP | Graphics.RIGHT);
        }

        g.drawImage((Image)load(0x80000060), x1, y1, Graphics.TOP | Graphics.LEFT);
        g.drawImage((Image)load(0x80000061), x2, y1, Graphics.TOP | Graphics.RIGHT);
        g.drawImage((Image)load(0x8000005d), x1, y2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage((Image)load(0x8000005e), x2, y2, Graphics.BOTTOM | Graphics.RIGHT);
        Image regionIcon = (Image)load(iconId);
        // The category icon is centred in the frame, and the button sits halfway between the frame
        // bottom and the screen bottom.
        g.drawImage(regionIcon, x1 + x2 - regionIcon.getWidth() >> 1, y1 + y2 - regionIcon.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        drawButton(screenWidth >> 1, screenHeight + y2 >> 1, g);
    }

    private final void preloadAlbum(int step) {
        // Steps 1 to 3 fall through to preload after the switch, and step 1 drops the cache first.
        // Step 4 builds the nine names of the current page, loads the sprites of owned creatures
        // and returns.
        switch(step) {
            case 1: // '\001'
                imageCache = null;
                break;

            case 2: // '\002'
            case 3: // '\003'
                break;

            case 4: // '\004'
                cursor = 0;
                menuItems = new String[9];
                minCursor = 0;
                load(0x8000004f);
                int slotTypes[];
                // These three slot tables must match those in drawAlbum.
                switch(category) {
                    case 1: // '\001'
                        slotTypes = (new int[] {
                            10, 8, 11, 4, 9, 5, 21, 22, 23
                        });
                        break;

                    case 2: // '\002'
                        slotTypes = (new int[] {
                            16, 6, 17, 14, 7, 15, 24, 25, 26
                        });
                        break;

                    default:
                        slotTypes = (new int[] {
                            0, 2, 1, 12, 3, 13, 18, 19, 20
                        });
                        break;
                }
                for(int i = 0; i < 9; i++) {
                    menuItems[i] = Resources.text(71 + slotTypes[i]);
                    if((medals & 1 << slotTypes[i]) != 0) {
                        // Each owned creature adds 2 to progress and repaints. drawCreature with
                        // no Graphics only loads the sprite and returns its height.
                        setProgress(progress + 2);
                        if(commandState != 2)
                            drawCreature(slotTypes[i], 0, 0, null);
                    }
                }
                return;

            default:
                return;
        }
        preload(step);
    }

    private final void preloadMenu(int step) {
        // Main menu loading: step 1 builds its four entries from texts 124, 126, 127 and 128, and
        // steps 2 to 4 load images.
        switch(step) {
            default:
                break;

            case 2: // '\002'
                load(0x80000002);
                load(0x80000051);
                break;

            case 4: // '\004'
                load(0x80000055);
                load(0x80000053);
                load(0x80000054);
                break;

            case 3: // '\003'
                load(0x8000005b);
                load(0x8000005c);
                load(0x80000052);
                break;

            case 1: // '\001'
                cursor = 0;
                menuItems = (new String[] {
                    Resources.text(124), Resources.text(126), Resources.text(127), Resources.text(128)
                });
                minCursor = 0;
                break;
        }
    }

    private final void drawAlbum(Graphics g) {
        drawPanel(g);
        int rx1 = screenWidth / 15;
        int rx2 = (screenWidth * 14) / 15;
        int ry1 = screenHeight / 10;
        int ry2 = screenHeight - font.getHeight() * 5;
        int slotTypes[] = null;
        // These three slot tables must match those in preloadAlbum.
        switch(category) {
            default:
                slotTypes = (new int[] {
                    0, 2, 1, 12, 3, 13, 18, 19, 20
                });
                break;

            case 1: // '\001'
                slotTypes = (new int[] {
                    10, 8, 11, 4, 9, 5, 21, 22, 23
                });
                break;

            case 2: // '\002'
                slotTypes = (new int[] {
                    16, 6, 17, 14, 7, 15, 24, 25, 26
                });
                break;
        }
        // cursor indexes the nine slots. An owned slot shows its creature centred in the frame;
        // others show the placeholder image loaded in preloadAlbum.
        if(cursor < 9)
        {
            int lastSlot = slotTypes[cursor];
            int cx = (rx1 + rx2) >> 1;
            int cy = (ry1 + ry2) >> 1;
            if((medals & 1 << lastSlot) != 0)
            {
                drawCreature(lastSlot, cx, cy, g);
                setCommands();
            } else
            {
                Image img = (Image)load(0x8000004f);
                g.drawImage(img, cx - (img.getWidth() / 2), cy - (img.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                setCommands();
            }
        }
    }

    private final void drawBackdrop(Graphics g)
    {
        Image bg = (Image)load(0x80000051);
        int bgW = bg.getWidth();
        int bgH = bg.getHeight();
        // Tiles are laid from the top-left corner, and partial tiles at the right and bottom edges
        // are clipped.
        for(int y = 0; y < screenHeight; y += bgH)
            for(int x = 0; x < screenWidth; x += bgW)
                g.drawImage(bg, x, y, Graphics.TOP | Graphics.LEFT);

        if(state == 13 || state == 7)
        {
            // The values are triples of x percent, y percent and image id for the four menu icons.
            // In state 7 the icon at cursor gets a two-pixel outline whose brightness follows
            // pulse >> 6 (0..15).
            int data[] = {
                20, 30, -2147483566, 80, 25, -2147483563, 20, 70, -2147483565, 80, 
                70, -2147483564
            };
            for(int i = 0; i < data.length; i += 3)
            {
                Image img = (Image)load(data[i + 2]);
                int w = img.getWidth();
                int h = img.getHeight();
                // With screenWidth 240, an icon at 80 percent is centred at x 192.
                int x = (data[i] * screenWidth) / 100;
                int y = (data[i + 1] * screenHeight) / 100;
                if(state == 7 && cursor == i / 3)
                {
                    g.setColor(15790320 * (pulse >> 6) >> 4);
                    g.drawRect(x - (w / 2) - 2, y - (h / 2) - 2, w + 4, h + 4);
                    g.drawRect(x - (w / 2) - 3, y - (h / 2) - 3, w + 6, h + 6);
                }
                g.drawImage(img, x, y, Graphics.VCENTER | Graphics.HCENTER);
            }

            Image plateTile = (Image)load(-2147483556);
            int plateH = plateTile.getHeight();
            for(int x = 0; x < screenWidth; x += plateTile.getWidth())
                g.drawImage(plateTile, x, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            Image titlePlate = (Image)load(-2147483557);
            // The title plate is centred and rests on top of the bottom row of plates.
            g.drawImage(titlePlate, (screenWidth - titlePlate.getWidth()) >> 1, screenHeight - plateH, Graphics.BOTTOM | Graphics.LEFT);
            // In state 7 the button sits at 7/8 of screenHeight.
            if(state == 7)
                drawButton(screenWidth >> 1, (screenHeight * 7) >> 3, g);
        }
    }

    private final void drawMap(Graphics g)
    {
        g.setColor(0x023882);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Image map = (Image)load(0x80000049);
        int mapScale = map.getWidth();
        // Percent pairs for map entries 0..9, with both x and y scaled by the map width. Entry 0
        // gets no badge, and badges appear only for levels 1..maxLevel. With a map 200 wide, the
        // pair (31, 37) gives (62, 74).
        int levelCenters[] = {
            16, 22, 17, 31, 37, 24, 32, 34, 30, 58, 45, 50, 36, 73, 66, 66, 87, 51, 94, 25
        };
        g.drawImage(map, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(state == 2)
        {
            for(int i = 0; i < levelCenters.length; i += 2)
            {
                int cx = (levelCenters[i] * mapScale) / 100;
                int cy = (levelCenters[i + 1] * mapScale) / 100;
                if(i > 0 && i <= (maxLevel << 1))
                {
                    int badgeType = 0;
                    // Badge type 1 marks the newest open level, 3 an offered level, 2 a level with
                    // its medal and 0 any other open level. drawBadge narrows the clip, so it is
                    // reset after each badge.
                    if((i >> 1) == maxLevel)
                        badgeType = 1;
                    else
                    if((offerMask & 1 << (i >> 1)) != 0)
                        badgeType = 3;
                    else
                    if((medals & 1 << 17 + (i >> 1)) != 0)
                        badgeType = 2;
                    drawBadge(cx, cy, badgeType, g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                if(cursor == i >> 1)
                {
                    Image icon = (Image)load(-2147483572);
                    int ih = icon.getHeight();
                    // The pointer bobs by up to half its height as pulse changes.
                    g.drawImage(icon, cx - (icon.getWidth() >> 1), cy - ih - (ih >> 1) - ((pulse * ih) >> 11), Graphics.TOP | Graphics.LEFT);
                }
            }

            drawButton(screenWidth >> 1, screenHeight - font.getHeight() * 2, g);
        }
    }

    private final void drawMedals(Graphics g) {
        Image board = (Image)load(0x8000004d);
        int boardSize = board.getWidth();
        int boardX = screenWidth - boardSize >> 1;
        int boardY = screenHeight - board.getHeight() >> 1;
        g.drawImage(board, boardX, boardY, Graphics.TOP | Graphics.LEFT);
        int medalCoords[] = {
            69, 117, 29, 116, 65, 101, 43, 102, 77, 86, 27, 89, 63, 71, 42, 72, 72, 
            55, 30, 56, 69, 38, 34, 37
        };
        Image medal = (Image)load(0x8000004e);
        // The board holds 12 medal positions as percent pairs of its width, and the first
        // medalCount() positions are skipped. With medalCount 2, drawing starts at array index 4,
        // so positions 2..11 are drawn.
        int firstShown = medalCount() << 1;
        for(int i = 0; i < medalCoords.length; i += 2) {
            if(i >= firstShown)
                g.drawImage(medal, boardX - (medal.getWidth() >> 1) + ((medalCoords[i] * boardSize) / 100), boardY - (medal.getHeight() >> 1) + ((medalCoords[i + 1] * boardSize) / 100), Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void loadMenuItems() {
        menuItems = (new String[] {
            Resources.text(31), Resources.text(32), Resources.text(33), Resources.text(34), Resources.text(35), Resources.text(36), Resources.text(37), Resources.text(38), Resources.text(39), Resources.text(40)
        });
        minCursor = 0;
        // Ten entries: 0 and levels 1..9. Normally the cursor starts on the newest level. With
        // maxLevel above 9 every level is open, and it starts on the lowest offered level or on 0.
        // Values above 9 are capped.
        if(maxLevel > 9) {
            cursor = 0;
            int level = 1;
            do {
                if(level > 9)
                    break;
                if((offerMask & 1 << level) != 0) {
                    cursor = level;
                    break;
                }
                level++;
            } while(true);
        } else
        {
            cursor = maxLevel;
        }
        if(cursor > 9)
            cursor = 9;
        load(0x80000002);
        load(0x80000049);
    }

    /**
     * The button is 7/8 of screenWidth wide and one line plus 4 high. In state 2 it is greyed when
     * the cursor is on a locked level, or on entry 0 before flag bit 1. The arrow image has three
     * stacked parts. The top part shows above when the cursor can move up. For the down arrow the
     * image is shifted up one part, so its middle part shows below. Arrows bob by up to a quarter
     * part.
     */
    private void drawButton(int x, int y, Graphics g) {
        y++;
        int fontHeight = font.getHeight();
        int height = fontHeight + 4;
        int width = (screenWidth * 7) >> 3;
        Image buttonGlyph = (Image)load(0x80000002);
        int glyphHeight = buttonGlyph.getHeight() / 3;
        int glyphWidth = buttonGlyph.getWidth();
        int anchorY = glyphHeight + (fontHeight / 2) + ((pulse * glyphHeight) >> 12);
        g.setClip(0, 0, screenWidth, screenHeight);
        int fillColor;
        int strokeColor;
        if(state == 2 && (cursor > maxLevel || (flags & 1) == 0 && cursor == 0)) {
            fillColor = 0x555555;
            strokeColor = 0x999999;
        } else {
            fillColor = 0x7c8194;
            strokeColor = 0xa8e2e0;
        }
        g.setColor(fillColor);
        g.fillRect(x - (width >> 1), y - (height >> 1), width, height);
        g.setColor(strokeColor);
        g.drawRect(x - (width >> 1), y - (height >> 1), width, height);
        g.setColor(0xfefefe);
        // Text wider than the button scrolls back and forth through drawText.
        drawText(menuItems[cursor], x, y, width - 2, g);
        x -= glyphWidth >> 1;
        if(cursor > minCursor) {
            g.setClip(x, y - anchorY, glyphWidth, glyphHeight);
            g.drawImage(buttonGlyph, x, y - anchorY, Graphics.TOP | Graphics.LEFT);
        }
        if(cursor < menuItems.length - 1) {
            int below = anchorY - glyphHeight;
            g.setClip(x, y + below, glyphWidth, glyphHeight);
            g.drawImage(buttonGlyph, x, y + below - glyphHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // open addressing: probe hashed slots until a free one or the one holding this id
    private static int cacheSlot(int id) {
        // Precondition: imageCache and imageCacheKeys exist. Each probe rehashes the previous hash
        // and takes bits 20..29 as the slot, so an id always walks the same chain. The id is
        // written into the chosen slot even when it is empty. Emptying one slot, as freeSplash()
        // does, can make ids stored further along the same chain stop at it and load again.
        int hash = id;
        int index;
        do {
            hash = hash * -1644122275 - 1644122275;
            index = (hash >> 20) & 0x3ff;
        } while(imageCache[index] != null && imageCacheKeys[index] != id);
        imageCacheKeys[index] = id;
        return index;
    }

    protected final void drawLoading(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage((Image)load(0x80000005), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    public static Object load(int id) {
        int key = id;
        // The low 16 bits choose the decoder: 112..146 are packed sprite sets, and everything else
        // is a plain image read whole from Resources. The full id stays the cache key.
        id = key & 0xffff;
        if(imageCache == null)
        {
            imageCache = new Object[1024];
            imageCacheKeys = new int[1024];
        }
        Object cache[] = imageCache;
        int index = cacheSlot(key);
        if(cache[index] == null)
        {
            if(id < 112 || id > 146)
            {
                byte data[] = Resources.bytes(key);
                cache[index] = Image.createImage(data, 0, data.length);
                Resources.close();
            } else
            {
                // packed sprite sets: each frame is rebuilt into a PNG with a shared palette
                int numLayers;
                // Sets whose low id is below 130 have two layers, the rest one, and each layer
                // yields nine frames.
                if(id < 130)
                    numLayers = 2;
                else
                    numLayers = 1;
                for(int layer = 0; layer < numLayers; layer++) {
                    // The palette of a set is read from the resource whose id is one above the
                    // set's.
                    byte palette[] = buildPalette(key + 1, layer);
                    try
                    {
                        DataInputStream input = Resources.stream(key);
                        for(int frame = 0; frame < 9; frame++)
                        {
                            // A frame image is stored at key + frame*1111 + layer*69096, and its
                            // offset pair 3141591 above that. drawCreature builds the same sums,
                            // so these constants must change together.
                            int imageKey = key + frame * 1111 + 69096 * layer;
                            int offsetKey = imageKey + 3141591;
                            int off[] = {
                                input.readShort(), input.readShort()
                            };
                            // Each frame record holds an offset pair, the header chunk length,
                            // width, height and header CRC, then a data length followed by that
                            // many bytes plus four.
                            int chunkLen = input.readByte();
                            short w = input.readShort();
                            short h = input.readShort();
                            int crc = input.readInt();
                            // The header chunk body is built from these values; bytes not written
                            // stay zero.
                            byte ihdr[] = new byte[chunkLen + 8];
                            ihdr[0] = 73;
                            ihdr[1] = 72;
                            ihdr[2] = 68;
                            ihdr[3] = 82;
                            ihdr[6] = (byte)((w >> 8) & 255);
                            ihdr[7] = (byte)(w & 255);
                            ihdr[10] = (byte)((h >> 8) & 255);
                            ihdr[11] = (byte)(h & 255);
                            ihdr[12] = 8;
                            ihdr[13] = 3;
                            ihdr[chunkLen + 4] = (byte)((crc >> 24) & 255);
                            ihdr[chunkLen + 5] = (byte)((crc >> 16) & 255);
                            ihdr[chunkLen + 6] = (byte)((crc >> 8) & 255);
                            ihdr[chunkLen + 7] = (byte)(crc & 255);
                            int compLen = input.readShort();
                            // Beyond the header, palette and data, the 44 bytes are 8 leading
                            // bytes, 4 for the header length, 8 of header type and CRC, 4 for the
                            // data length, 4 for the data type, 4 read after the data, 4 left
                            // zero, and 8 of the closing type and CRC.
                            byte png[] = new byte[chunkLen + palette.length + compLen + 44];
                            png[0] = -119;
                            png[1] = 80;
                            png[2] = 78;
                            png[3] = 71;
                            png[4] = 13;
                            png[5] = 10;
                            png[6] = 26;
                            png[7] = 10;
                            png[8] = (byte)((chunkLen >> 24) & 255);
                            png[9] = (byte)((chunkLen >> 16) & 255);
                            png[10] = (byte)((chunkLen >> 8) & 255);
                            png[11] = (byte)(chunkLen & 255);
                            chunkLen += 8;
                            System.arraycopy(ihdr, 0, png, 12, chunkLen);
                            int pos = 12 + chunkLen;
                            System.arraycopy(palette, 0, png, pos, palette.length);
                            pos += palette.length;
                            png[pos++] = (byte)((compLen >> 24) & 255);
                            png[pos++] = (byte)((compLen >> 16) & 255);
                            png[pos++] = (byte)((compLen >> 8) & 255);
                            png[pos++] = (byte)(compLen & 255);
                            compLen += 4;
                            png[pos++] = 73;
                            png[pos++] = 68;
                            png[pos++] = 65;
                            png[pos++] = 84;
                            // compLen + 4 bytes come from the stream: the data and the four bytes
                            // that follow it.
                            input.read(png, pos, compLen);
                            pos += compLen;
                            // These four bytes stay zero and act as the length of the closing
                            // chunk.
                            pos += 4;
                            png[pos++] = 73;
                            png[pos++] = 69;
                            png[pos++] = 78;
                            png[pos++] = 68;
                            png[pos++] = -82;
                            png[pos++] = 66;
                            png[pos++] = 96;
                            png[pos++] = -126;
                            Image image = Image.createImage(png, 0, png.length);
                            // Frame 0 of layer 0 uses the set's own id, so cache[index] returned
                            // below is that image.
                            cache[cacheSlot(imageKey)] = image;
                            cache[cacheSlot(offsetKey)] = off;
                            loadedCount++;
                        }

                        input.close();
                    }
                    catch(Exception exception) { }
                }

                Resources.close();
            }
        }
        return cache[index];
    }

    private void drawText(String text, int cx, int cy, int boxWidth, Graphics g) {
        g.setFont(font);
        int charWidth = font.stringWidth("w");
        int textHeight = font.getHeight();
        int textWidth = font.stringWidth(text);
        // The clip is the box width centred on cx and one line high centred on cy.
        int x1 = cx - (boxWidth >> 1);
        int y1 = cy - (textHeight >> 1);
        g.setClip(x1, y1, boxWidth, textHeight);
        x1 = cx - (textWidth >> 1);
        int dir = textWidth - boxWidth;
        if(dir < 0) {
            g.drawString(text, x1, y1, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // text wider than the box scrolls back and forth
        dir += charWidth << 2;
        // The offset runs up to dir and back over dir * 2 steps. With a 100-pixel box, 150-pixel
        // text and 8-pixel 'w': dir = 50 + 32 = 82, so the text swings between 41 pixels left and
        // 41 pixels right of centre.
        int offset = (time * charWidth >>> 8) / 3 % (dir << 1);
        if(offset > dir)
            offset = (dir << 1) - offset;
        g.drawString(text, x1 + (offset - (dir >> 1)), y1, Graphics.TOP | Graphics.LEFT);
    }

    private final int takeChoice() {
        // Moves cursor at most one step per call, within minCursor and the last entry. It returns
        // cursor when select was pressed and -1 otherwise, clearing input either way.
        if(upPressed && cursor > minCursor)
            cursor--;
        if(downPressed && cursor < menuItems.length - 1)
            cursor++;
        if(selectPressed) {
            int result = cursor;
            clearInput();
            return result;
        }
        clearInput();
        return -1;
    }

    private void layoutText(String text) {
        Image icon = (Image)load(0x80000050);
        Image key = (Image)load(0x80000002);
        // There are two box layouts, chosen by whether screenHeight exceeds screenWidth. In the
        // second, boxH is capped at boxW.
        if(screenHeight <= screenWidth)
        {
            pad = screenWidth / 15;
            boxW = screenWidth - icon.getWidth();
            boxH = screenHeight - icon.getHeight() / 2;
            textW = boxW - pad - key.getHeight() / 6;
            textH = boxH - pad - key.getHeight() / 6;
            boxX = icon.getWidth() + (boxW - pad >> 1);
            boxY = icon.getHeight() / 2 + (boxH - pad >> 1);
        } else
        {
            pad = screenWidth / 15;
            boxW = screenWidth - icon.getWidth() / 2;
            boxH = screenHeight - icon.getHeight() * 4 / 5;
            if(boxH > boxW)
                boxH = boxW;
            textW = boxW - pad - key.getHeight() / 6;
            textH = boxH - pad - key.getHeight() / 6;
            boxX = icon.getWidth() / 2 + (boxW - pad >> 1);
            boxY = icon.getHeight() + (boxH - pad >> 1);
        }
        // First counts "__" markers, stepping nine characters past each. There is one block more
        // than there are markers.
        int markerSize = 0;
        int searchPos = 0;
        do
        {
            markerSize++;
            searchPos = text.indexOf("__", searchPos);
            if(searchPos < 0)
            {
                lineKinds = new int[markerSize];
                pageLines = new String[markerSize][];
                int pageIndex = 0;
                for(int startPos = 0; pageIndex < markerSize && startPos < text.length();)
                {
                    int markerLen = 9;
                    int textStart = startPos;
                    // Each block is the text up to the next marker, and that marker's kind is
                    // stored for the block, so a picture is drawn after the block's text. The rest
                    // after the last marker forms a final block of kind 0.
                    int markerPos = text.indexOf("__", startPos);
                    if(markerPos < 0)
                    {
                        markerPos = text.length();
                    } else
                    {
                        // A marker needs nine characters from its start, or substring throws. Each
                        // name test needs the name after index 0, past the "__".
                        String marker = text.substring(markerPos, markerPos + markerLen);
                        if(marker.indexOf("NEWPAGE") > 0)
                        {
                            lineKinds[pageIndex] = 100;
                        } else
                        if(marker.indexOf("BESTPHO") > 0)
                        {
                            lineKinds[pageIndex] = 101;
                            markerLen = 11;
                        } else
                        if(marker.indexOf("ICONMIS") > 0)
                        {
                            lineKinds[pageIndex] = 102;
                            markerLen = 13;
                            load(0x80000042);
                        } else
                        if(marker.indexOf("BUOYFLA") > 0)
                        {
                            lineKinds[pageIndex] = 104;
                            markerLen = 11;
                            load(0x8000004b);
                        } else
                        if(marker.indexOf("BUOY") > 0)
                        {
                            lineKinds[pageIndex] = 103;
                            markerLen = 6;
                            load(0x8000004b);
                        } else
                        if(marker.indexOf("FLAGFLA") > 0)
                        {
                            lineKinds[pageIndex] = 106;
                            markerLen = 11;
                            load(0x8000004b);
                        } else
                        if(marker.indexOf("FLAG") > 0)
                        {
                            lineKinds[pageIndex] = 105;
                            markerLen = 6;
                            load(0x8000004b);
                        } else
                        if(marker.indexOf("FISH") > 0)
                        {
                            // Two digits at offsets 7 and 8 give the creature slot. Slot 4 gives
                            // kind 5, and its sprite loads now.
                            int slotNum = Integer.parseInt(marker.substring(7, 9));
                            lineKinds[pageIndex] = slotNum + 1;
                            drawCreature(slotNum, 0, 0, null);
                        }
                    }
                    // Markers that follow each other directly leave a null block, which
                    // drawTextPanel skips.
                    if(textStart != markerPos)
                        pageLines[pageIndex] = TextUtil.wrap(text.substring(textStart, markerPos), textW, font);
                    startPos = markerPos + markerLen;
                    pageIndex++;
                }

                cursor = 0;
                return;
            }
            searchPos += 9;
        } while(true);
    }

    private static int drawCreature(int slotType, int posX, int posY, Graphics g)
    {
        int imgHeight;
        int base;
        int strip;
        Image icon;
        // Slots up to 17 pair two creatures per set by their low bit, while slots 18..26 each get
        // a set of their own. Slot 5 gives base 2 and layer 1; slot 20 gives base 11 and layer 0.
        if(slotType > 17)
        {
            base = slotType - 9;
            strip = 0;
        } else
        {
            strip = slotType & 1;
            base = slotType >> 1;
        }
        // Sets are two ids apart, since load reads each set's palette from the id one above it.
        base = (base << 1) + 0x80000070;
        imgHeight = ((Image)load(base)).getHeight();
        // Frame 1 of the chosen layer is the icon. The returned height is the larger of its height
        // and that of frame 0 of layer 0.
        icon = (Image)load(base + 1111 + 69096 * strip);
        if(icon.getHeight() > imgHeight)
            imgHeight = icon.getHeight();
        // With no Graphics only the loads happen, which is how layoutText and preloadAlbum preload
        // sprites.
        if(g == null) {
            return imgHeight;
        } else {
            int data[] = (int[])load(base + 1111 + 69096 * strip + 3141591);
            // Each frame is drawn at the position plus its stored offset pair: frame 1 first, then
            // frame 0 of the same layer over it.
            g.drawImage(icon, posX + data[0], posY + data[1], Graphics.TOP | Graphics.LEFT);
            Image body = (Image)load(base + 69096 * strip);
            data = (int[])load(base + 69096 * strip + 3141591);
            g.drawImage(body, posX + data[0], posY + data[1], Graphics.TOP | Graphics.LEFT);
            return imgHeight;
        }
    }

    /**
     * Draws the wrapped blocks from line cursor onward, pageHeight lines per page. i counts
     * virtual lines across all blocks, including lines reserved for pictures, and ends up as
     * totalLines for pageText. Requires layoutText to have run and textH to hold at least one
     * line.
     */
    private void drawTextPanel(Graphics g)
    {
        g.setFont(font);
        int lineHeight = font.getHeight();
        int i = 0;
        int firstVisible = cursor;
        // pageHeight lines fit into textH, and only lines from cursor up to cursor + pageHeight
        // are drawn.
        int pageHeight = textH / lineHeight;
        int lastVisible = firstVisible + pageHeight;
        g.setColor(0x7c8194);
        g.fillRoundRect(boxX - (boxW >> 1), boxY - (boxH >> 1), boxW, boxH, pad, pad);
        g.setColor(0xa8e2e0);
        g.drawRoundRect(boxX - (boxW >> 1), boxY - (boxH >> 1), boxW, boxH, pad, pad);
        for(int pageIdx = 0; pageIdx < pageLines.length; pageIdx++)
        {
            // The clip is restored for every block, because drawBadge narrows it.
            g.setClip(boxX - (textW >> 1), boxY - (textH >> 1), textW, textH);
            String textBlock[] = pageLines[pageIdx];
            g.setColor(0xfefefe);
            if(textBlock != null)
            {
                for(int lineIdx = 0; lineIdx < textBlock.length; lineIdx++)
                    if(textBlock[lineIdx] != null)
                    {
                        if(i >= firstVisible && i < lastVisible)
                            g.drawString(textBlock[lineIdx], boxX - (textW >> 1), boxY - (textH >> 1) + (i - firstVisible) * lineHeight, Graphics.TOP | Graphics.LEFT);
                        i++;
                    }

            }
            int lineKind = lineKinds[pageIdx];
            if(lineKind > 0 && lineKind < 100)
            {
                int spriteHeight = drawCreature(lineKind - 1, 0, 0, null);
                // A sprite takes whole lines: 40 pixels high with 15-pixel lines takes 3 lines,
                // and centerY is the middle of those 45 pixels.
                int kindLines = (spriteHeight + lineHeight - 1) / lineHeight;
                int yOffset = kindLines * lineHeight >> 1;
                int centerX = boxX;
                int centerY = (boxY - (textH >> 1) + (i - firstVisible) * lineHeight) + yOffset;
                // Drawn if any of its reserved lines is on the visible page.
                if(firstVisible < i + kindLines && lastVisible > i)
                    drawCreature(lineKind - 1, centerX, centerY, g);
                i += kindLines;
            } else
            {
                switch(lineKind)
                {
                case 100: // '\144'
                    // A page break rounds i up to the next page: with pageHeight 5, i = 7 becomes
                    // 10, while i = 10 stays.
                    if(i % pageHeight > 0)
                        i += pageHeight - i % pageHeight;
                    break;

                case 101: // '\145'
                    // The best photo reserves lines by element 10 of result[1] and takes no lines
                    // when there is no photo.
                    if(result[1] != null)
                    {
                        int imgHeight = result[1][10];
                        int kindLines = (imgHeight + lineHeight - 1) / lineHeight;
                        int yOffset = kindLines * lineHeight >> 1;
                        int centerX = boxX;
                        int centerY = (boxY - (textH >> 1) + (i - firstVisible) * lineHeight) + yOffset;
                        if(firstVisible < i + kindLines && lastVisible > i)
                            dive.drawPhoto(result[1], centerX, centerY, g);
                        i += kindLines;
                    }
                    break;

                case 102: // '\146'
                {
                    Image icon = (Image)load(0x80000042);
                    int imgHeight = icon.getHeight();
                    int kindLines = (imgHeight + lineHeight - 1) / lineHeight;
                    // The missing icon is placed by its top edge, so the offset centres it within
                    // its reserved lines.
                    int yOffset = (kindLines * lineHeight - imgHeight) >> 1;
                    int centerX = boxX;
                    int centerY = (boxY - (textH >> 1) + (i - firstVisible) * lineHeight) + yOffset;
                    if(firstVisible < i + kindLines && lastVisible > i)
                        g.drawImage(icon, centerX - (icon.getWidth() >> 1), centerY, Graphics.TOP | Graphics.LEFT);
                    i += kindLines;
                    break;
                }

                case 103: // 'g'
                case 104: // 'h'
                case 105: // 'i'
                case 106: // 'j'
                {
                    Image img = (Image)load(-2147483573);
                    int imgHeight = img.getHeight();
                    int kindLines = (imgHeight + lineHeight - 1) / lineHeight;
                    int yOffset = kindLines * lineHeight >> 1;
                    int centerX = boxX;
                    // Kinds 103..106 become badge types 0..3. drawBadge draws upward from y, so
                    // half a line is added.
                    int centerY = (boxY - (textH >> 1) + (i - firstVisible) * lineHeight) + yOffset + lineHeight / 2;
                    if(firstVisible < i + kindLines && lastVisible > i)
                        drawBadge(centerX, centerY, lineKind - 103, g);
                    i += kindLines;
                    break;
                }
                }
            }
        }

        totalLines = i;
        Image scrollBox = (Image)load(0x80000002);
        int glyphHeight = scrollBox.getHeight() / 3;
        int glyphWidth = scrollBox.getWidth();
        int anchorY = glyphHeight + ((pulse * glyphHeight) >> 12);
        int glyphX = boxX - (glyphWidth >> 1);
        int upperY = boxY - (textH >> 1);
        // The up arrow shows once cursor is past the first page. The down arrow shows while more
        // lines follow; otherwise an end mark shows, except in state 18, which waits for yes or
        // no.
        if(cursor != 0)
        {
            g.setClip(glyphX, upperY - anchorY, glyphWidth, glyphHeight);
            g.drawImage(scrollBox, glyphX, upperY - anchorY, Graphics.TOP | Graphics.LEFT);
        }
        upperY += (textH - glyphHeight);
        if(cursor + pageHeight < totalLines)
        {
            g.setClip(glyphX, upperY + anchorY, glyphWidth, glyphHeight);
            g.drawImage(scrollBox, glyphX, upperY + anchorY - glyphHeight, Graphics.TOP | Graphics.LEFT);
        } else
        if(state != 18)
        {
            // This clip shows the bottom third of the arrow image as the end mark.
            g.setClip(glyphX, upperY + glyphHeight, glyphWidth, glyphHeight);
            g.drawImage(scrollBox, glyphX, upperY - glyphHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
	
        Image iconGlyph = (Image) load(0x80000050); 
        g.drawImage(iconGlyph, iconX + 1, iconY + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The frame strip has 5 frames side by side, and the clip shows one. For type 1 the frame
     * animates: pulse*5 >> 10 gives 0..4, with 1023 giving 4. The badge animates for type 3, shows
     * frame 0 for type 2 and is shifted five frame widths otherwise. The clip is left narrowed.
     */
    private void drawBadge(int x, int y, int type, Graphics g)
    {
        Image frame = (Image)load(-2147483574);
        int frameHeight = frame.getHeight();
        int frameWidth = frame.getWidth() / 5;
        int nframes = 0;
        if(type == 1)
            nframes = (pulse * 5) >> 10;
        g.clipRect(x - (frameWidth >> 1), y - frameHeight, frameWidth, frameHeight);
        g.drawImage(frame, (x - (frameWidth >> 1)) - nframes * frameWidth, y - frameHeight, Graphics.TOP | Graphics.LEFT);
        Image badge = (Image)load(-2147483573);
        if(type == 3)
            nframes = (pulse * 5) >> 10;
        else
        if(type == 2)
            nframes = 0;
        else
            nframes = 5;
        g.drawImage(badge, (x - (frameWidth >> 1)) - nframes * frameWidth, y - frameHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Up steps back a page. Down or select moves forward a page, and on the last page returns true
     * so the caller leaves. With totalLines 12 and pageHeight 5, cursor goes 0, 5, 10, and at 10,
     * 10 + 5 >= 12 returns true.
     */
    private boolean pageText() {
        int pageHeight = textH / font.getHeight();
        if(upPressed && cursor > 0)
            cursor -= pageHeight;
        if(downPressed || selectPressed) {
            if(cursor + pageHeight >= totalLines) {
                clearInput();
                return true;
            }
            cursor += pageHeight;
        }
        clearInput();
        return false;
    }

    // scattered drifting specks drawn over the background
    public static void drawSparks(int w, int h, int offsetX, int offsetY, int clock, int sparksCount, Graphics graphics) {
        // The seed restarts at the same value each call, so every frame rebuilds the same sparks
        // and only clock moves them.
        int seed = -1644122275;
        graphics.setColor(0xb0b0fe);
        int shiftX = 1023 * offsetX / w;
        int shiftY = 1023 * offsetY / h;
        for(int sparkNo = 0; sparkNo < sparksCount; sparkNo++)
        {
            // A size of 8..15 per spark also sets its speed, so sparks move at different rates.
            int sparkSize = ((seed = (seed + 1) * -1644122275) >> 24 & 7) + 8;
            int sp = (clock * sparkSize >> 8) + (seed >> 8);
            // y falls as sp grows and wraps within 1024 units scaled to h, so sparks rise and
            // reappear at the bottom.
            int y = (-sp - shiftY & 0x3ff) * h >> 10;
            int x = w * ((seed * (sp >> 10) >> 16) - shiftX & 0x3ff) >> 10;
            // Sideways drift blends two hashed values for consecutive 128-unit spans of sp, and
            // frac is the position within the span.
            int frac = sp << 3 & 0x3ff;
            int k = sp >> 7;
            int l = k + 1;
            int k0 = (k + (-1644122275 + sparkSize)) * -1644122275 & 0x3ff;
            int l0 = (l + (-1644122275 + sparkSize)) * -1644122275 & 0x3ff;
            x += (w >> 5) - ((((l0 - k0) * frac >> 10) + k0) * w >> 14);
            // About one spark in four, changing over time, is drawn as a small plus; the rest are
            // single pixels.
            switch(sp + seed >> 4 & 3)
            {
            case 0: // '\0'
                graphics.drawLine(x - 1, y, x + 1, y);
                graphics.drawLine(x, y - 1, x, y + 1);
                break;

            default:
                graphics.drawLine(x, y, x, y);
                break;
            }
        }
    }

    // builds the PLTE chunk (and tRNS, if present) from the packed 565 palette
    private static byte[] buildPalette(int key, int layer) {
        try
        {
            byte plte[] = null;
            byte trns[] = null;
            int plteLen = 0;
            int trnsLen = 0;
            DataInputStream input = Resources.stream(key);
            // Earlier layers are skipped: a flag byte, a count byte, two bytes per colour plus
            // four, and when the flag is 1, a count byte and count plus four more bytes.
            for(int skipped = 0; skipped < layer; skipped++)
            {
                byte skippedFlag = input.readByte();
                input.skip((input.read() << 1) + 4);
                if(skippedFlag == 1)
                    input.skip(input.read() + 4);
            }

            byte flag = input.readByte();
            // Three bytes per colour, and the chunk adds 12 bytes for length, type and CRC.
            plteLen = input.read() * 3;
            plte = new byte[plteLen + 12];
            plte[2] = (byte)((plteLen >> 8) & 255);
            plte[3] = (byte)(plteLen & 255);
            plte[4] = 80;
            plte[5] = 76;
            plte[6] = 84;
            plte[7] = 69;
            int pos = 8;
            for(int i = 0; i < plteLen; i += 3)
            {
                short col = input.readShort();
                // Each 16-bit colour expands by shifting: 5-bit red and blue are multiplied by 8,
                // 6-bit green by 4. 0xF800 gives red 248, green 0, blue 0.
                byte red = (byte)(((col >> 11) & 31) << 3);
                byte green = (byte)(((col >> 5) & 63) << 2);
                byte blue = (byte)((col & 31) << 3);
                plte[pos++] = red;
                plte[pos++] = green;
                plte[pos++] = blue;
            }
            int crc = input.readInt();
            plte[pos++] = (byte)((crc >> 24) & 255);
            plte[pos++] = (byte)((crc >> 16) & 255);
            plte[pos++] = (byte)((crc >> 8) & 255);
            plte[pos++] = (byte)(crc & 255);
            if(flag == 1)
            {
                // The transparency length comes from one byte, so it stays below 256. Its values
                // and the four bytes after them are read straight into the chunk.
                trnsLen = input.read();
                trns = new byte[trnsLen + 12];
                trns[3] = (byte)trnsLen;
                trns[4] = 116;
                trns[5] = 82;
                trns[6] = 78;
                trns[7] = 83;
                pos = 8;
                input.read(trns, pos, trnsLen + 4);
            }
            input.close();
            byte out[];
            plteLen += 12;
            if(flag == 1)
            {
                trnsLen += 12;
                out = new byte[plteLen + trnsLen];
                System.arraycopy(trns, 0, out, plteLen, trnsLen);
            } else
            {
                out = new byte[plteLen];
            }
            // The palette chunk comes first, and the transparency chunk, if any, right after it.
            System.arraycopy(plte, 0, out, 0, plteLen);
            return out;
        }
        catch(Exception e)
        {
            // Any read error yields null, and load then gives up on that layer inside its own try.
            return null;
        }
    }

    /**
     * Encodes an image as a PNG for saveFile: 8-bit RGB rows with no filter, in stored deflate
     * blocks (CLDC has no zlib), with the CRC-32 and Adler-32 sums computed here.
     */
    private static byte[] encodePng(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        byte[] raw = new byte[(width * 3 + 1) * height];
        int pos = 0;
        // Each row starts with a 0 filter byte and then has three bytes per pixel. A 200 by 200
        // photo gives 200 rows of 601 bytes, 120200 in all.
        for(int p = 0; p < argb.length; p++) {
            if(p % width == 0)
                raw[pos++] = 0;
            raw[pos++] = (byte)(argb[p] >> 16);
            raw[pos++] = (byte)(argb[p] >> 8);
            raw[pos++] = (byte)argb[p];
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        zlib.write(0x78);
        zlib.write(1);
        int sum1 = 1;
        int sum2 = 0;
        // Stored blocks hold at most 65535 bytes each, so 120200 bytes become one block of 65535
        // and a final one of 54665. Each block carries a last-block flag, its length low byte
        // first, and that length's complement.
        for(int start = 0; start < raw.length; start += 0xffff) {
            int len = Math.min(0xffff, raw.length - start);
            zlib.write(start + len == raw.length ? 1 : 0);
            zlib.write(len);
            zlib.write(len >> 8);
            zlib.write(~len);
            zlib.write(~len >> 8);
            zlib.write(raw, start, len);
        }
        // Adler-32 sums over the raw bytes modulo 65521, written high byte first after the blocks.
        for(int p = 0; p < raw.length; p++) {
            sum1 = (sum1 + (raw[p] & 255)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }
        int adler = sum2 << 16 | sum1;
        zlib.write(adler >> 24);
        zlib.write(adler >> 16);
        zlib.write(adler >> 8);
        zlib.write(adler);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
        // Width and height fill only the low two bytes of their fields, so both must be below
        // 65536.
        writeChunk(png, "IHDR", new byte[] {0, 0, (byte)(width >> 8), (byte)width, 0, 0,
            (byte)(height >> 8), (byte)height, 8, 2, 0, 0, 0});
        writeChunk(png, "IDAT", zlib.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    // length, type, body and the CRC-32 of type and body
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] chunk = new byte[body.length + 12];
        chunk[0] = (byte)(body.length >> 24);
        chunk[1] = (byte)(body.length >> 16);
        chunk[2] = (byte)(body.length >> 8);
        chunk[3] = (byte)body.length;
        for(int p = 0; p < 4; p++)
            chunk[4 + p] = (byte)type.charAt(p);
        System.arraycopy(body, 0, chunk, 8, body.length);
        // Bitwise reflected CRC-32, starting from all ones and inverted at the end, over the type
        // and body but not the length.
        int crc = -1;
        for(int p = 4; p < body.length + 8; p++) {
            crc ^= chunk[p] & 255;
            for(int k = 0; k < 8; k++)
                crc = crc >>> 1 ^ (-(crc & 1) & 0xedb88320);
        }
        crc = ~crc;
        // The CRC is stored high byte first.
        for(int p = 0; p < 4; p++)
            chunk[body.length + 8 + p] = (byte)(crc >> 24 - 8 * p);
        out.write(chunk, 0, chunk.length);
    }

    /**
     * Lists browsePath in an implicit List. "/" lists the file system roots. Other paths are opened
     * read-only and get the save-here entry (except at "c:/") and "..". Folders whose name contains "camera/" are hidden. The connection is closed
     * once the list is built. On an I/O error no list is shown.
     */
    private void openBrowser() {
        canvas.setShown(false);
        try{
            Enumeration en = null;
            if("/".equals(browsePath))
            {
                en = FileSystemRegistry.listRoots();
                fileList = new List(Resources.text(195), List.IMPLICIT);
            } else
            {
                String url = "file:///" + browsePath;
                browseConn = (FileConnection)Connector.open(url, Connector.READ);
                en = browseConn.list();
                fileList = new List(Resources.text(195), List.IMPLICIT);
                if(!browsePath.equals("c:/"))
                    fileList.append(Resources.text(194), folderIcon);
                fileList.append("..", null);
            }
            while(en.hasMoreElements())
            {
                String name = (String)en.nextElement();
                if(name.charAt(name.length() - 1) == '/') {
                    if(name.indexOf("camera/") == -1)
                        fileList.append(name, null);
                    continue;
                }
                fileList.append(name, null);
            }

            // Selecting an entry fires cmdOpen, handled in commandAction, and cmdLeave leaves the
            // browser.
            fileList.setSelectCommand(cmdOpen);
            fileList.addCommand(cmdLeave);
            fileList.setCommandListener(this);
            if(browseConn != null)
                browseConn.close();
            Display.getDisplay(this).setCurrent(fileList);
        }catch(IOException ex){
            try
            {
                if(browseConn != null)
                    browseConn.close();
            }
            catch(Exception exception) { }
        }
        browseConn = null;
    }

    private void openDirectory(String dir) {
        if(browsePath.equals("/"))
        {
            // From the root list, the chosen root name becomes the whole path.
            browsePath = dir;
        } else
        if(dir.equals(".."))
        {
            // Up one folder: "c:/pictures/" gives "c:/", and "c:/" the roots ("/").
            browsePath = browsePath.substring(0, browsePath.lastIndexOf('/', browsePath.length() - 2) + 1);
            if(browsePath.length() == 0)
                browsePath = "/";
        } else
        {
            // Folder names end with '/', so appending keeps browsePath ending in '/'.
            browsePath = browsePath + dir;
        }
        openBrowser();
    }

    private boolean saveFile(String name){
	String userPath = "file:///" + browsePath;
        saveOk = false;
        OutputStream os = null;
        try {
            outFile = (FileConnection)Connector.open(userPath + name);
            byte files[] = null;
            // Mode 0 writes the encoded photo; other modes write the Resources bytes for mediaId.
            if(mode == 0) {
                files = pendingBytes;
            } else
		files = Resources.bytes(mediaId);
            // The first time, an existing file is left alone: the question form appears, its
            // cmdConfirm goes to commandAction, and false is returned.
            if(outFile.exists() && fileExistsAsked == false){
                fileExistsAsked = true;
                outFile.close();
                outFile = null;
                Form confirmForm = new Form("");
                ChoiceGroup confirm = new ChoiceGroup(Resources.text(184),ChoiceGroup.EXCLUSIVE);
                confirm.insert(0,Resources.text(13),null);
                confirm.insert(1,Resources.text(14),null);
                confirmForm.append(confirm);
                Display.getDisplay(this).setCurrent(confirmForm);
                confirmForm.addCommand(cmdConfirm);
                confirmForm.setCommandListener(this);
	    } else if (outFile.exists() && fileExistsAsked)
	    {
		// On the second call for an existing file, it is overwritten through its output stream
		// without create().
		os = outFile.openOutputStream();
		for(int i = 0; i < files.length; i++)
		    os.write(files[i]);
		os.close();
		outFile.close();
		saveOk = true;
            } else
            {
                // A new file is created before it is written.
                outFile.create();
                os = outFile.openOutputStream();
                for(int i = 0; i < files.length; i++)
                    os.write(files[i]);
                os.close();
                outFile.close();
                saveOk = true;
            }
        }
        catch(ConnectionNotFoundException e)
        {
            saveOk = false;
        }
        catch(IOException ex)
        {
            saveOk = false;
            // The stream and the file opened before the error are closed.
            try
            {
                if(os != null)
                    os.close();
            }
            catch(Exception exception) { }
            try
            {
                if(outFile != null)
                    outFile.close();
            }
            catch(Exception exception) { }
            outFile = null;
        }
        if(browsePath.equals("C:/sounds/" + name))
            saveOk = false;
        return saveOk;
    }

    private void openNameForm(){
        canvas.setShown(false);
        nameForm = new Form("");
        String nameLabel = Resources.text(180);
        String defaultName = null;
        if(mode == 0)
            defaultName = Resources.text(181) + "_" + shotNumber;
        else
            defaultName = Resources.text(182) + "_" + (fileIndex + 1);
        TextField name = new TextField(nameLabel, defaultName, 50, TextField.ANY);
        name.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        nameForm.append(name);
        nameForm.addCommand(cmdSave);
        nameForm.addCommand(cmdLeave);
        nameForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(nameForm);
    }

    private void openConfirmForm() {
        canvas.setShown(false);
        confirmForm = new Form("");
        // The form shows text 174 and has no commands of its own.
        String message = Resources.text(174);
        confirmForm.append(message);
        Display.getDisplay(this).setCurrent(confirmForm);
    }

    private void openNoteForm()
    {
        canvas.setShown(false);
        noteForm = new Form("");
        String addressLabel = Resources.text(166);
        // The first field takes a phone number of up to 50 characters. The message field holds up
        // to 180 characters and starts with text 169 in mode 0 and text 171 otherwise.
        TextField address = new TextField(addressLabel, "", 50, TextField.PHONENUMBER);
        noteForm.append(address);
        String subjectLabel = Resources.text(167);
        String subjectValue = "";
        TextField subject = new TextField(subjectLabel, subjectValue, 50, TextField.ANY);
        noteForm.append(subject);
        String messageLabel = Resources.text(168);
        String messageValue = null;
        if(mode == 0)
        {
            messageValue = Resources.text(169);
        } else
        {
            messageValue = Resources.text(171);
        }
        TextField message = new TextField(messageLabel, messageValue, 180, TextField.ANY);
        noteForm.append(message);
        noteForm.addCommand(cmdSubmit);
        noteForm.addCommand(cmdLeave);
        noteForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(noteForm);
    }
}
