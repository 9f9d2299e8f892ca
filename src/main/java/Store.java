import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record stores, settings and the menu's state. Each store keeps its data in record 1.
 */
class Store {
    static int menuCursor;
    static boolean redraw; //the screen must be redrawn
    static int chosen; //id of the menu row chosen last
    private static int[] settings;
    private static int[] shownRows = {1, 1, 1, 1, 1, 1, 1, 1};
    private static DataInputStream reader;
    private static ByteArrayOutputStream written;
    private static String writtenName;

    /**
     * A stream over the record store name; throws when there is none.
     */
    static DataInputStream openReader(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            reader = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        finally {
            store.closeRecordStore();
        }
        return reader;
    }

    /**
     * A stream whose bytes close() stores in the record store name.
     */
    static DataOutputStream openWriter(String name) {
        writtenName = name;
        written = new ByteArrayOutputStream();
        return new DataOutputStream(written);
    }

    /**
     * Closes the stream opened last; after a writer, stores what was written.
     */
    static void close() throws Exception {
        if(written != null) {
            byte[] data = written.toByteArray();
            written = null;
            RecordStore store = RecordStore.openRecordStore(writtenName, true);
            try {
                if(store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            }
            finally {
                store.closeRecordStore();
            }
        } else
        if(reader != null) {
            reader.close();
            reader = null;
        }
    }

    /**
     * Setting k: 2 is read by the game, 3 music (0 on), 7 a game is under way.
     */
    static int setting(int k) {
        if(settings == null) {
            settings = new int[8];
            try {
                DataInputStream input = openReader("settings");
                for(int n = 0; n < settings.length; n++)
                    settings[n] = input.readInt();
                close();
            }
            catch(Exception ex) { }
        }
        return settings[k];
    }

    static void setSetting(int k, int v) {
        setting(k);
        settings[k] = v;
        try {
            DataOutputStream output = openWriter("settings");
            for(int n = 0; n < settings.length; n++)
                output.writeInt(settings[n]);
            close();
        }
        catch(Exception ex) { }
    }

    /**
     * Shows (1) or hides (0) a menu row.
     */
    static void showRow(int row, int shown) {
        shownRows[row] = shown;
    }

    static boolean rowShown(int row) {
        return shownRows[row] == 1;
    }

    /**
     * The id of the menu row chosen last.
     */
    static int chosenRow() {
        return chosen;
    }
}
