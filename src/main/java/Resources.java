/*
 * Loads game data from the jar. bytes() reads a file named after a key's low 16 bits in hex,
 * stream() wraps those bytes and remembers them for close(), and image() decodes them. text()
 * reads "/texts" once, splits it into lines and caches them, and its args form fills placeholders
 * into one of those lines.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resources and texts. A resource is one file named after the low 16 bits of its key in hex; the
 * texts are the lines of the file "texts", where a written \n stands for a line break.
 */
class Resources {
    private static String[] texts;
    private static InputStream opened;

    static String text(int id) {
        // Cached after the first call; if "/texts" is missing, an empty array is cached, so every
        // id then gives an empty string.
        if(texts == null) {
            try {
                String all = new String(read("/texts"), "UTF-8");
                int count = 1;
                // Lines are newlines plus one, so a text that ends in a newline gets a last, empty
                // entry.
                for(int n = all.indexOf('\n'); n >= 0; n = all.indexOf('\n', n + 1))
                    count++;
                texts = new String[count];
                int start = 0;
                for(int n = 0; n < count; n++) {
                    int end = all.indexOf('\n', start);
                    if(end < 0)
                        end = all.length();
                    // A written backslash and n becomes a real line break only after the split, so
                    // it never starts a new entry.
                    texts[n] = replace(all.substring(start, end), "\\n", "\n");
                    start = end + 1;
                }
            }
            catch(IOException ex) {
                texts = new String[0];
            }
        }
        return id < texts.length ? texts[id] : "";
    }

    /**
     * Text id with %0, %1.. replaced by args.
     */
    static String text(int id, String[] args) {
        String text = text(id);
        for(int n = 0; n < args.length; n++)
            text = replace(text, "%" + n, args[n]);
        return text;
    }

    private static String replace(String text, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        // Each search resumes after the last match, so inserted text is never searched again; with
        // no match the text comes back whole.
        for(int n = text.indexOf(from); n >= 0; n = text.indexOf(from, start)) {
            out.append(text.substring(start, n)).append(to);
            start = n + from.length();
        }
        return out.append(text.substring(start)).toString();
    }

    private static byte[] read(String name) throws IOException {
        InputStream input = Resources.class.getResourceAsStream(name);
        if(input == null)
            throw new IOException(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies in 1024-byte chunks for as long as read reports bytes.
        for(int n = input.read(buffer); n > 0; n = input.read(buffer))
            out.write(buffer, 0, n);
        input.close();
        return out.toByteArray();
    }

    /**
     * The bytes of resource key, or null when it cannot be read.
     */
    static byte[] bytes(int key) {
        try {
            // Only the low 16 bits name the file: key 0x10041 and key 0x41 both read "/41".
            return read("/" + Integer.toHexString(key & 0xffff));
        }
        catch(IOException ex) {
            return null;
        }
    }

    static DataInputStream stream(int key) {
        byte[] data = bytes(key);
        // Held in one static field, so close() can close only the stream opened last.
        opened = data == null ? null : new ByteArrayInputStream(data);
        return new DataInputStream(opened);
    }

    /**
     * Closes what stream left open.
     */
    static void close() {
        try {
            if(opened != null)
                opened.close();
        }
        catch(IOException ex) { }
        // Cleared so a second close() does nothing.
        opened = null;
    }

    static Image image(int n) {
        // bytes() masks off the high bit set here, so the file read is the one named after n's low
        // 16 bits.
        byte[] data = bytes(0x80000000 | n);
        return Image.createImage(data, 0, data.length);
    }
}
