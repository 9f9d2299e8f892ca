/*
 * Drives the game through an emulator to check the best-photo view's Save and Send commands end to
 * end. Each test reaches state 6 with photoView, opens a row of the left soft key list with
 * command, then steers the resulting List or Form with pick and act. Those helpers call the game's
 * commandAction directly and return whatever Display shows afterwards. The game instance sits in a
 * field that photoView sets, so photoView must run before command, pick or act.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Saving the best photo to a file and sending a note, from the best-photo view.
 */
public class SaveTest {
    /**
     * Set by photoView; every other helper reads commands and the current Displayable through it.
     */
    private WaterWorld game;

    // the best-photo view (state 6) through the map's menu entry and the game menu
    private void photoView() throws Exception {
        photoView(new int[] {0, 144, 0x2a80d0, 90, 0, 0, 0, 0, 10, 1, 108});
    }

    private void photoView(int[] photo) throws Exception {
        game = Emulator.map();
        // Passing null as the photo leaves the game without a best photo, which the last test
        // relies on.
        Emulator.set(game, "savedPhoto", photo);
        Emulator.set(game, "photoDirty", Boolean.TRUE);
        Emulator.set(game, "flags", 1);
        // Moves the map cursor up to entry 0, capped at ten presses so a cursor that never reaches
        // 0 ends the loop instead of hanging the test.
        for(int n = 0; n < 10 && (Integer)Emulator.get(game, "cursor") != 0; n++)
            Emulator.key('2');
        Emulator.key('5');
        Emulator.waitState(7);
        Emulator.key('8');
        Emulator.key('8');
        Emulator.key('5');
        Emulator.waitState(6);
    }

    // the left soft key's list: OK, Save, Send
    private Displayable command(int row) throws Exception {
        Emulator.key(-6);
        for(int n = 0; n < row; n++)
            Emulator.key(GameMIDlet.canvas.getKeyCode(Canvas.DOWN));
        // The second press opens the highlighted row; the sleep gives the new screen time to
        // become current before it is read.
        Emulator.key(-6);
        Thread.sleep(500);
        return Display.getDisplay(game).getCurrent();
    }

    private Displayable pick(String name) throws Exception {
        List list = (List)Display.getDisplay(game).getCurrent();
        // If several rows match, the last one stays selected; if none does, the assertion below
        // fails and reports the row that was selected before.
        for(int n = 0; n < list.size(); n++)
            if(list.getString(n).equals(name))
                list.setSelectedIndex(n, true);
        assertEquals(name, list.getString(list.getSelectedIndex()));
        return act("cmdOpen", list);
    }

    private Displayable act(String command, Displayable on) throws Exception {
        // Fires the Command held in the game's field of that name, bypassing key input entirely.
        game.commandAction((Command)Emulator.get(game, command), on);
        Thread.sleep(300);
        return Display.getDisplay(game).getCurrent();
    }

    @Test
    public void savesThePhotoAsPngAndAsksBeforeOverwriting() throws Exception {
        Emulator.start();
        File pictures = new File(Emulator.home, ".microemulator/filesystem/c:/pictures");
        new File(pictures, "trip").mkdirs();
        new File(pictures, "photo_1.png").delete();
        photoView();
        List list = (List)command(1);
        assertEquals(Resources.text(194), list.getString(0));
        assertEquals("..", list.getString(1));
        pick("trip/");
        assertEquals("c:/pictures/trip/", Emulator.get(game, "browsePath"));
        pick("..");
        assertEquals("c:/pictures/", Emulator.get(game, "browsePath"));
        Form name = (Form)pick(Resources.text(194));
        assertEquals(Resources.text(181) + "_1", ((TextField)name.get(0)).getString());
        act("cmdSave", name);
        Emulator.waitState(26);
        BufferedImage saved = ImageIO.read(new File(pictures, "photo_1.png"));
        Image photo = (Image)Emulator.get(game, "photoImage");
        int[] argb = new int[200 * 200];
        photo.getRGB(argb, 0, 200, 0, 0, 200, 200);
        // Samples every 97th pixel of the 200 by 200 image, so p = 291 checks x = 91, y = 1, and
        // compares only RGB because alpha is masked off on both sides.
        for(int p = 0; p < argb.length; p += 97)
            assertEquals(argb[p] & 0xffffff, saved.getRGB(p % 200, p / 200) & 0xffffff);

        Emulator.key(-7);
        Emulator.waitState(6);
        command(1);
        name = (Form)pick(Resources.text(194));
        ((TextField)name.get(0)).setString("photo_1");
        Form ask = (Form)act("cmdSave", name);
        ((ChoiceGroup)ask.get(0)).setSelectedIndex(0, true);
        long before = new File(pictures, "photo_1.png").lastModified();
        act("cmdConfirm", ask);
        Emulator.waitState(26);
        assertTrue(new File(pictures, "photo_1.png").exists());

        Emulator.key(-7);
        Emulator.waitState(6);
        command(1);
        name = (Form)pick(Resources.text(194));
        ((TextField)name.get(0)).setString("photo_1");
        ask = (Form)act("cmdSave", name);
        ((ChoiceGroup)ask.get(0)).setSelectedIndex(1, true);
        act("cmdConfirm", ask);
        Emulator.waitState(6);
        assertEquals(GameMIDlet.canvas, Display.getDisplay(game).getCurrent());
    }

    @Test
    public void leavingTheBrowserOrAnUnreadableFolderKeepsTheGame() throws Exception {
        Emulator.start();
        File gone = new File(Emulator.home, ".microemulator/filesystem/c:/pictures/gone");
        gone.mkdirs();
        photoView();
        List list = (List)command(1);
        // The folder is removed after the list was built, so opening it fails and pick must return
        // the very same list.
        gone.delete();
        assertEquals("the old list stays", list, pick("gone/"));
        act("cmdLeave", list);
        Emulator.waitState(6);
        assertEquals(GameMIDlet.canvas, Display.getDisplay(game).getCurrent());
    }

    @Test
    public void sendsANoteAndComesBackToThePhoto() throws Exception {
        photoView();
        Form note = (Form)command(2);
        // The note's third field starts out holding text 169 from Resources.
        assertEquals(Resources.text(169), ((TextField)note.get(2)).getString());
        act("cmdSubmit", note);
        Emulator.waitState(32);
        Emulator.key(-7);
        Emulator.waitState(6);
    }

    @Test
    public void withNoBestPhotoTheViewOffersNeitherSaveNorSend() throws Exception {
        photoView(null);
        Vector commands = (Vector)Emulator.get(GameMIDlet.canvas, "commands");
        // Without a photo the accept command is still offered, but save and send are not.
        assertTrue(commands.contains(Emulator.get(game, "cmdAccept")));
        assertFalse(commands.contains(Emulator.get(game, "cmdSave")));
        assertFalse(commands.contains(Emulator.get(game, "cmdSubmit")));
        // an arrow key in the empty view leaves the game running: select still goes back
        Emulator.key('4');
        Emulator.key('5');
        Emulator.waitState(7);
    }
}
