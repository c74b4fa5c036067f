/*
 * Reads a raw disk image and finds a fixed run of 512-byte blocks near its end. Each extracted
 * entry from the last 91 days goes to a handler that recreates it as a transaction in a newly
 * created legal storage file. The handler works through the StandardLegal instance that convert
 * opens before extraction starts. After extraction, convert prints the handler's counters and the
 * elapsed time. It then reads back every stored id in the new storage and writes one
 * semicolon-separated row per transaction, either to the CSV file or to standard output.
 */
package se.obvano.jfs.sandbox.rdosmidtools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.MIDTransactionStore;
import se.obvano.jfs.fns.NoSuchTransactionException;
import se.obvano.jfs.fns.PayType;
import se.obvano.jfs.fns.StandardLegal;
import se.obvano.jfs.fns.StandardUnit;
import se.obvano.jfs.fns.Transaction;
import se.obvano.jfs.fns.TransactionLockedException;
import se.obvano.jfs.fns.blockstore.BlockStore;
import se.obvano.jfs.fns.blockstore.BlockStorePartition;
import se.obvano.jfs.fns.blockstore.DiskBlockStore;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * Extracts MID content to CSV and saves it in a new MID.
 */
final public class MidToCSVExtractor {

    /**
     * Logger named after this class, set up once in the constructor.
     */
    private final Logging LOGGING;

    /**
     * Console-only INFO logging is configured before the logger is fetched. The anonymous Object
     * subclass's enclosing class is MidToCSVExtractor, so the logger gets this class's name.
     */
    private MidToCSVExtractor() {
        Logging.setupConsoleOnly(LogLevel.INFO);
        LOGGING = Logging.getInstance(new Object() {
        }.getClass().getEnclosingClass().getName());
    }

    private void convert(final @NotNull RandomAccessFile storage, final @NotNull File newMid, final @Nullable File csvFile) throws IOException, InvalidArgumentException {
        final int blockSize = 512;
        final long numberOfMidBlocks = 2 * 1024 * 1024;
        final long diskSize = storage.length();
        // Integer division drops any trailing partial block of the image.
        final long numBlocks = diskSize / blockSize;
        // The entry region is 2*1024*1024 = 2,097,152 blocks and ends 1024 blocks before the end
        // of the image. For a 2 GiB image (2,147,483,648 bytes), numBlocks = 4,194,304, so the
        // first block is 4,194,304 - 2,097,152 - 1024 = 2,096,128 and the last is 4,193,279. That
        // gives an inclusive span of exactly 2,097,152 blocks.
        final long firstMidBlock = numBlocks - numberOfMidBlocks - 2 * 512;
        final long lastMidBlock = numBlocks - 2 * 512 - 1;
        System.out.println("disk size = " + diskSize);
        System.out.println("Block size = " + blockSize);
        System.out.println("Available blocks = " + numBlocks);
        System.out.println("Number of MID blocks = " + numberOfMidBlocks);
        System.out.println("First MID block = " + firstMidBlock);
        System.out.println("Last MID block = " + lastMidBlock);
        final long startingTime = System.currentTimeMillis();
        System.out.println("Starting time: " + new Date(startingTime));
        LOGGING.info("Creating temporary mid storage", "main()");
        // Creates the new storage file at newMid's path, using the same 512-byte block size as the
        // image.
        StandardLegal.createStorageArea(100, 1000000, newMid.getAbsolutePath(), null, blockSize, true);
        System.out.println("storage created at: " + new Date(System.currentTimeMillis()));
        final StandardLegal legal = new StandardLegal(newMid.getAbsolutePath(), null, false, true);
        System.out.println("legal opened at: " + new Date(System.currentTimeMillis()));

        BlockStore midDiskStore = DiskBlockStore.openWithWriteCache(newMid.getAbsolutePath());
        BlockStorePartition longTermPartition = BlockStorePartition.open(midDiskStore, 1L);
        MIDTransactionStore.open(longTermPartition, false);
        Utils.pause(5000);

        // For each entry the handler creates a transaction for the entry's fuel point and starts
        // it with the nozzle, product name, price and a unit looked up from the product label. It
        // copies the measured values onto it and then registers it. An IOException,
        // NoSuchTransactionException or TransactionLockedException is printed and swallowed, so
        // that entry is lost but extraction goes on with the next one.
        final ExtractionHandler extractionHandler = new ExtractionHandler() {
            @Override
            protected void handleEntry(final long midId, final @NotNull MidEntry midEntry) {
                System.out.println(midId + " -> " + midEntry);
                final int amountScale = midEntry.getAmount().scale();
                final int volumeScale = midEntry.getVolume().scale();
                final int priceScale = midEntry.getPrice().scale();
                final StandardUnit unit = FnsG1ProductLabel.getByLabel(midEntry.getProductUnit()).getStandardUnit();
                try {
                    System.out.println("About to create transaction at ticks: " + System.currentTimeMillis());
                    final Transaction transaction = legal.createTransaction(0L, 0, midEntry.getFuelPointNr(), PayType.UNKNOWN);
                    System.out.println("About to start transaction at ticks: " + System.currentTimeMillis());
                    legal.startTransaction(transaction.getTransactionId(), 0, midEntry.getFuelPointNr(), Utils.unsignedByte(midEntry.getNozzleId()),
                            0, midEntry.getProductName(), 0, 0, midEntry.getPrice(), unit, 0L, new BigDecimal("-1"), new BigDecimal("-1"), 0, PayType.UNKNOWN);
                    // These values are set after startTransaction but before
                    // registerExternalTransaction, so the registered record carries the extracted
                    // price, volume, amount and flow times.
                    transaction.setPrice(midEntry.getPrice());
                    transaction.setVolume(midEntry.getVolume());
                    transaction.setAmount(midEntry.getAmount());
                    transaction.setFlowStartTime(midEntry.getFlowStartTime());
                    transaction.setFlowEndTime(midEntry.getFlowEndTime());
                    System.out.println("About to finalize transaction at ticks: " + System.currentTimeMillis());
                    legal.registerExternalTransaction(transaction);
                    System.out.println("Transaction stored at ticks: " + System.currentTimeMillis());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NoSuchTransactionException e) {
                    e.printStackTrace();
                } catch (TransactionLockedException e) {
                    e.printStackTrace();
                }
            }
        };

        // The cutoff below is now minus 91*24*60*60*1000L = 7,862,400,000 ms. The trailing L makes
        // the final multiplication long, which matters because 7,862,400 * 1000 would overflow
        // int.
        final MidExtractor extractor = new MidExtractor();
        // Only transactions from the last 91 days are extracted
        extractor.extract(storage, blockSize, firstMidBlock, lastMidBlock, System.currentTimeMillis() - 91 * 24 * 60 * 60 * 1000L, false, extractionHandler);

        final long endingTime = System.currentTimeMillis();
        // These counters were accumulated by the handler while extract ran.
        System.out.println("Saved " + extractionHandler.getSavedTransactionCounter() + " transaction, from midId=" + extractionHandler.getFirstSavedTransactionId() + " to midId=" + extractionHandler.getLastSavedTransactionId());
        System.out.println("Skipped " + extractionHandler.getSkippedTransactionCounter() + " transactions that was to old");
        System.out.println("Skipped " + extractionHandler.getBadTransactionCRCCounter() + " transactions that had bad MD5");
        System.out.println("Skipped " + extractionHandler.getInvalidTransactionCounter() + " transactions that was marked invalid");
        System.out.println("Total time spent: " + ((endingTime - startingTime) / 1000L) + " seconds");
        System.out.println("new legal report number of saved fillings to be: " + legal.getStoredTransactionCount());

        final OutputStream os;
        // A null csvFile sends the rows to standard output instead of a file.
        if (csvFile == null) {
            os = System.out;
        } else {
            System.out.println("Creating CSV file: " + csvFile.getAbsolutePath());
            os = new FileOutputStream(csvFile);
        }
        try (PrintStream writer = new PrintStream(os)) {
            // The header names the six columns written per row below, in the same order.
            writer.println("ID;Dispenser;FuelPoint;Price;Volume;Amount");
            final long firstId = legal.getFirstStoredTransactionId();
            final long lastId = legal.getLastStoredTransactionId();
            Transaction trans;
            try {
                // Walks every id from first to last inclusive. The first id that cannot be read
                // throws NoSuchTransactionException, which is logged and ends the loop, so no rows
                // after that id are written.
                for (long currentId = firstId; currentId <= lastId; currentId++) {
                    trans = legal.getTransaction(currentId);
                    writer.print(trans.getTransactionId());
                    writer.print(';');
                    writer.print(trans.getDispenserId());
                    writer.print(';');
                    writer.print(trans.getFuelPointId());
                    writer.print(';');
                    writer.print(trans.getPrice());
                    writer.print(';');
                    writer.print(trans.getVolume());
                    writer.print(';');
                    writer.print(trans.getAmount());
                    // Rows end in CRLF whatever the platform line separator is.
                    writer.print("\r\n");
                }
            } catch (NoSuchTransactionException e) {
                LOGGING.error("Failed to read transaction", "convert()", e);
            }
        }
    }

    protected void handleEntry(final long midId, final @NotNull MidEntry midEntry) {
        System.out.println(midId + " -> " + midEntry);
    }

    /**
     * @param args path of the MID disk image and path of the CSV file to create
     */
    public static void main(String[] args) throws IOException, InvalidArgumentException {
        // args[0] is the image path and args[1] the CSV path; fewer than two arguments throws
        // ArrayIndexOutOfBoundsException. The image is opened in "r" mode, so it is only read.
        final String path = args[0];
        RandomAccessFile storage = new RandomAccessFile(path, "r");
        final File csvFile = new File(args[1]);
        final MidToCSVExtractor extractor = new MidToCSVExtractor();
        // The new storage is written to new_mid.dat in the working directory.
        extractor.convert(storage, new File("new_mid.dat"), csvFile);
    }
}
