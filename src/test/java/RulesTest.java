/*
 * Unit checks of the rules the frame rests on: wrapping, the best-five tables, record stores and
 * settings, packed sprite sets, and text layout. Each test starts the emulator first, so that
 * fonts, record stores and resources are in place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the frame rests on: wrapping, the best-five tables, record stores, packed sprites.
 */
public class RulesTest {
    @Test
    public void wrapsAtSpacesAndLineBreaksAndSplitsLongWords() throws Exception {
        Emulator.start();
        Font font = WaterWorld.font;
        // The width fits "aaa bbb" exactly, so the scan stops on the next space, which ends the
        // line and is skipped.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, TextUtil.wrap("aaa bbb ccc", font.stringWidth("aaa bbb"), font));
        // Each newline ends a line and is dropped, so two newlines in a row give an empty line.
        assertArrayEquals(new String[] {"aa", "", "b"}, TextUtil.wrap("aa\n\nb", 100, font));
        assertArrayEquals(new String[] {"abcd", "efgh", "ij"}, TextUtil.wrap("abcdefghij", font.stringWidth("abcd"), font));
        // "ab cd" is wider than "abcd", so the break falls back to the space after "ab".
        assertArrayEquals(new String[] {"ab", "cdef", "g"}, TextUtil.wrap("ab cdefg", font.stringWidth("abcd"), font));
    }

    @Test
    public void tablesKeepTheFiveBestAndRankNewValues() throws Exception {
        Emulator.start();
        try {
            // With the store deleted, ScoreTables finds nothing to read and starts from zeroed,
            // empty tables.
            RecordStore.deleteRecordStore("scores");
        }
        catch(Exception ex) { }
        ScoreTables tables = new ScoreTables();
        assertEquals(1, tables.enter(0, new int[] {50}));
        assertEquals(1, tables.enter(0, new int[] {70}));
        assertEquals(2, tables.enter(0, new int[] {60}));
        // The table holds 70, 60, 50, and the scan moves past values equal to the new one, so the
        // second 60 ranks 3.
        assertEquals("a tie ranks after the value already there", 3, tables.enter(0, new int[] {60}));
        assertEquals(5, tables.enter(0, new int[] {10}));
        // The table is now 70, 60, 60, 50, 10 and full, so 5 would rank 6 and is kept out.
        assertEquals("a full table keeps out a lower value", 6, tables.enter(0, new int[] {5}));
        assertEquals("the tables are apart", 1, tables.enter(1, new int[] {5}));
        // A new ScoreTables reads the store, so 65 falls after 70, at rank 2.
        assertEquals("the tables last", 2, new ScoreTables().enter(0, new int[] {65}));
    }

    @Test
    public void recordStoresAndSettingsRoundTrip() throws Exception {
        Emulator.start();
        DataOutputStream output = Store.openWriter("roundtrip");
        output.writeInt(7);
        output.writeUTF("seven");
        // The written bytes reach the record store only at close().
        Store.close();
        DataInputStream input = Store.openReader("roundtrip");
        assertEquals(7, input.readInt());
        assertEquals("seven", input.readUTF());
        Store.close();
        try {
            Store.openReader("no such store");
            fail("a missing store throws");
        }
        catch(Exception expected) { }
        Store.setSetting(5, 9);
        // The field is static, so the Store instance only serves to find it; nulling it makes
        // setting() read the store again.
        Emulator.set(new Store(), "settings", null);
        assertEquals("settings are read back from their store", 9, Store.setting(5));
    }

    @Test
    public void packedSetLoadsEveryFrameOfBothLayers() throws Exception {
        Emulator.start();
        int set = 0x80000072;
        Image body = (Image)WaterWorld.load(set);
        assertNotNull(body);
        for(int layer = 0; layer < 2; layer++)
            for(int frame = 0; frame < 9; frame++) {
                // Nine frames in each of two layers give 18 keys, each checked both as an Image
                // and, 3141591 further on, as an int array of two.
                int key = set + frame * 1111 + layer * 69096;
                assertTrue(WaterWorld.load(key) instanceof Image);
                assertEquals(2, ((int[])WaterWorld.load(key + 3141591)).length);
            }
        Image other = (Image)WaterWorld.load(set + 69096);
        int[] one = new int[1];
        int[] two = new int[1];
        body.getRGB(one, 0, 1, body.getWidth() / 2, body.getHeight() / 2, 1, 1);
        other.getRGB(two, 0, 1, body.getWidth() / 2, body.getHeight() / 2, 1, 1);
        assertTrue("the layers' palettes give two creatures two colours", one[0] != two[0]);
        // getRGB gives ARGB pixels, so the top 8 bits are the alpha.
        assertEquals("an opaque body", 0xff, one[0] >>> 24);
    }

    @Test
    public void levelNinesIntroShowsItsRareCreature() throws Exception {
        WaterWorld game = Emulator.start();
        Method layout = WaterWorld.class.getDeclaredMethod("layoutText", String.class);
        Method draw = WaterWorld.class.getDeclaredMethod("drawTextPanel", Graphics.class);
        layout.setAccessible(true);
        draw.setAccessible(true);
        layout.invoke(game, Resources.text(49));
        assertEquals("a picture line for slot 26", 27, ((int[])Emulator.get(game, "lineKinds"))[0]);
        // Drawing the laid-out panel onto a 240 by 320 off-screen image only has to finish without
        // throwing.
        draw.invoke(game, Image.createImage(240, 320).getGraphics());
    }
}
