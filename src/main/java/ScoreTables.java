import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Best-five tables, kept in the record store "scores": 0 dive scores, 1 photo values.
 */
class ScoreTables {
    private int[][] tables; //per table: count, then the five best, highest first

    /**
     * Enters values[0] into the table and returns its 1-based rank; 6 or more means it did not
     * enter.
     */
    int enter(int table, int[] values) {
        if(tables == null) {
            tables = new int[2][6];
            try {
                DataInputStream input = Store.openReader("scores");
                for(int t = 0; t < 2; t++)
                    for(int n = 0; n < 6; n++)
                        tables[t][n] = input.readInt();
                Store.close();
            }
            catch(Exception ex) { }
        }
        int[] best = tables[table];
        int value = values[0];
        int rank = 1;
        while(rank <= best[0] && best[rank] >= value)
            rank++;
        if(rank <= 5) {
            for(int n = 5; n > rank; n--)
                best[n] = best[n - 1];
            best[rank] = value;
            if(best[0] < 5)
                best[0]++;
            try {
                DataOutputStream output = Store.openWriter("scores");
                for(int t = 0; t < 2; t++)
                    for(int n = 0; n < 6; n++)
                        output.writeInt(tables[t][n]);
                Store.close();
            }
            catch(Exception ex) { }
        }
        return rank;
    }
}
