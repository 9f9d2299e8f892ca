import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text wrapping, and freeing memory once a Form is gone.
 */
class TextUtil {
    /**
     * Wraps text into lines no wider than width: breaks at spaces and at \n, and splits a word
     * longer than a line.
     */
    static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        while(start < length) {
            int pos = start;
            int space = -1;
            while(pos < length && text.charAt(pos) != '\n'
                    && font.substringWidth(text, start, pos - start + 1) <= width) {
                if(text.charAt(pos) == ' ')
                    space = pos;
                pos++;
            }
            int end;
            int next;
            if(pos == length || text.charAt(pos) == '\n' || text.charAt(pos) == ' ') {
                end = pos;
                next = pos + 1;
            } else
            if(space > start) {
                end = space;
                next = space + 1;
            } else {
                end = pos > start ? pos : start + 1;
                next = end;
            }
            lines.addElement(text.substring(start, end));
            start = next;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void freeMemory() {
        System.gc();
    }
}
