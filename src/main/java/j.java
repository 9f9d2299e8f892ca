import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Best-five tables, kept in the record store "scores": 0 dive scores, 1 photo values.
 */
class j {
    private int[][] tables; //per table: count, then the five best, highest first

    /**
     * Enters values[0] into the table and returns its 1-based rank; 6 or more means it did not
     * enter.
     */
    int a(int table, int[] values) {
        if(tables == null) {
            tables = new int[2][6];
            try {
                DataInputStream input = f.a("scores");
                for(int t = 0; t < 2; t++)
                    for(int n = 0; n < 6; n++)
                        tables[t][n] = input.readInt();
                f.a_5();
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
                DataOutputStream output = f.a_4("scores");
                for(int t = 0; t < 2; t++)
                    for(int n = 0; n < 6; n++)
                        output.writeInt(tables[t][n]);
                f.a_5();
            }
            catch(Exception ex) { }
        }
        return rank;
    }
}
