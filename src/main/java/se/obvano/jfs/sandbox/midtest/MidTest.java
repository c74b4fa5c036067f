package se.obvano.jfs.sandbox.midtest;

import java.io.File;

import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * Runs the MID test engine without its window: creates the MID file with the defaults of
 * CreateMidDialog (or loads the existing one), adds the given number of random transactions,
 * verifies every stored transaction and prints the last five.
 */
public final class MidTest {

    /**
     * @param args the MID file and the number of transactions to add
     */
    public static void main(String[] args) throws InvalidArgumentException {
        File midFile = new File(args[0]);
        int count = Integer.parseInt(args[1]);
        if (!midFile.exists()) {
            MidTestEngine.create(midFile, 99, 3000000, 512);
        }
        MidTestEngine engine = new MidTestEngine();
        engine.registerUserInterface(new MidTestUserInterface() {
            @Override
            public void setNumEntries(long numEntries) {
                System.out.println("Entries: " + numEntries);
            }

            @Override
            public void setFirstEntry(long firstEntry) {
                System.out.println("First entry: " + firstEntry);
            }

            @Override
            public void setLastEntry(long lastEntry) {
                System.out.println("Last entry: " + lastEntry);
            }

            @Override
            public void updateSection(int id, long startId, long currId, long lastId, boolean active) {
                System.out.println("Section " + id + ": " + startId + ".." + lastId + ", current " + currId);
            }
        });
        engine.load(midFile);
        engine.addRandomTransactions(new RandomTransactionGenerator(count, System.nanoTime(), TransactionRandomnessFrame.getStandardFrame(), 0));
        System.out.println("Verified " + engine.verifyAllTransactions() + " transactions");
        System.out.println(engine.getLast5Entries().replace("</tr>", "</tr>" + System.lineSeparator()));
    }
}
