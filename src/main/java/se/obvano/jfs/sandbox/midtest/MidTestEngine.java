/*
 * Exercises MID transaction storage end to end. create makes a new storage file, and load opens
 * one into a StandardLegal. The remaining calls work on that loaded storage, so load must run
 * before them. addTransaction writes one transaction from TransactionData, reads it back and
 * checks it field by field against the expected record. verifyTransactions rebuilds expected
 * records from each stored auth token through RandomTransactionGenerator and compares them with
 * what was saved. Entry counts and per-section id ranges go to an optional MidTestUserInterface
 * through updateGui.
 */
package se.obvano.jfs.sandbox.midtest;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.FillingMessage;
import se.obvano.jfs.fns.MIDTransactionStore;
import se.obvano.jfs.fns.NoSuchTransactionException;
import se.obvano.jfs.fns.RdosTransactionStore;
import se.obvano.jfs.fns.StandardLegal;
import se.obvano.jfs.fns.StandardUnit;
import se.obvano.jfs.fns.Transaction;
import se.obvano.jfs.fns.TransactionLockedException;
import se.obvano.jfs.fns.TransactionStore;
import se.obvano.jfs.fns.communication.autotest.AutoTestFinalTransactionMsg;
import se.obvano.jfs.fuelnet.fnslogging.FuelNetLogging;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;
import se.obvano.lib.throwable.InvalidArgumentException;

public class MidTestEngine {

    /**
     * Gets the enclosing class's name from an anonymous subclass, so the logger is named after
     * MidTestEngine without spelling the class out.
     */
    private static final Logging LOGGING = FuelNetLogging.getInstance(new Object() {}.getClass().getEnclosingClass().getName());

    /**
     * Fixed id given to every RdosTransactionStore section in initSections, separate from the
     * 0-based numbering the other sections get.
     */
    public static final int RDOS_ID = 99;

    private File currentMidFile;
    private StandardLegal legal;
    private MidTestUserInterface userInterface;

    private int seqId = 0;

    private Random random;

    private int numDispensers;
    private int numPumps;
    private int numNozzles;
    private int maxVolume;
    private int maxPrice;
    private int minTemperature;
    private int maxTemperature;
    private int maxFuelMode;

    private MIDTransactionStore midStore;

    /**
     * Lays out a new storage area at the file's absolute path with the given fuel point,
     * transaction and block size limits. An IOException is rethrown as InvalidArgumentException
     * carrying only the original message.
     */
    public static void create(@NotNull File midFile, int maxFuelPoints, int maxTransactions, int blockSize) throws InvalidArgumentException {
        try {
            StandardLegal.createStorageArea(maxFuelPoints, maxTransactions, midFile.getAbsolutePath(), null, blockSize, true);
        }catch (IOException e) {
            throw new InvalidArgumentException("IOError: " + e.getMessage());
        }
    }

    /**
     * Starts with no storage loaded; every storage operation needs a later call to load. The
     * Random is seeded from the clock, so its values differ between runs.
     */
    public MidTestEngine() {
        currentMidFile = null;
        legal = null; // loaded MID storage

        random = new Random(System.currentTimeMillis());
        numDispensers = 4;
        numPumps = 2; // pumps per dispenser
        numNozzles = 3;
        maxVolume = 80;
        maxPrice = 30;
        maxFuelMode = 2;
        minTemperature = 0;
        maxTemperature = 200;
    }
    
    /**
     * Optional. updateGui checks for null, so without a registered interface it only reads the
     * store.
     */
    public void registerUserInterface(@NotNull MidTestUserInterface userInterface) {
        this.userInterface = userInterface;
    }

    /**
     * Opens a MID file, closing any previously loaded MID storage.
     *
     * @param midFile file to be opened
     * @throws InvalidArgumentException if the MID file can not be opened.
     */
    public void load(@NotNull final File midFile) throws InvalidArgumentException {
        try {
            // Closes the previously loaded storage before it is replaced; if the new file fails to
            // open, no storage is loaded.
            if (this.legal != null) {
                this.legal.close();
                this.legal = null;
            }
            this.legal = new StandardLegal(midFile.getAbsolutePath(), null, false);
            this.currentMidFile = midFile;
            // midStore must be set before initSections and updateGui, because both read their
            // sections and counts from it.
            midStore = legal.getTransactionStore();
            initSections();
            // The display refresh is posted to the Swing event thread, so the GUI is touched only
            // there even when load is called from another thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateGui(); 
                }
            });

        }catch(IOException ioexcept) {
            // A failed open leaves legal null, as the old storage was already closed above.
            throw new InvalidArgumentException("Failed: " + ioexcept.getMessage());
        }
    }

    /**
     * Builds an HTML table of the last (up to) five stored transactions.
     */
    @NotNull
    public String getLast5Entries() throws InvalidArgumentException {
        if(legal== null){
            throw new InvalidArgumentException("No MID storage selected");
        }
        StringBuffer strbuf = new StringBuffer();
        try {
            long lastID = legal.getLastStoredTransactionId();
            long firstID = legal.getFirstStoredTransactionId();
            // Shows at most five rows and never starts before the oldest stored id. For example,
            // first 1 and last 20 give ids 16 to 20, while first 18 and last 20 give 18 to 20.
            long startID = Math.max(firstID, lastID - 4);
            strbuf.append("<html>");
            strbuf.append("<style type=\"text/css\"> table, th, td { border: 1px solid black; border-collapse: collapse; } </style>");
            strbuf.append("<body style=\"background-color: #D4D7DE\">");
            strbuf.append("<table>");

            strbuf.append("<tr><th>MID Id</th><th>Seq Id</th><th>DSP</th><th>FP</th><th>Nozzle</th><th>Product</th><th>Price</th><th>Volume</th><th>Amount</th><th>Status</th><th>Date</th><th>Amount Lim</th><th>Volume Lim</th></tr>");
            // Every id in the range is read. A gap throws NoSuchTransactionException, which is
            // rethrown as InvalidArgumentException, and the partly built HTML is dropped.
            for (long id = startID; id <= lastID; ++id) {
                strbuf.append("<tr>");
                Transaction trans = legal.getTransaction(id);
                strbuf.append("<td>" + trans.getTransactionId() + "</td>");
                strbuf.append("<td>" + trans.getSequenceId() + "</td>");
                strbuf.append("<td>" + trans.getDispenserId() + "</td>");
                strbuf.append("<td>" + trans.getFuelPointId() + "</td>");
                strbuf.append("<td>" + trans.getNozzleId() + "</td>");
                strbuf.append("<td>" + trans.getProductLabel() + "</td>");
                strbuf.append("<td>" + trans.getPrice() + "</td>");
                strbuf.append("<td>" + trans.getVolume() + "</td>");
                strbuf.append("<td>" + trans.getAmount() + "</td>");
                strbuf.append("<td>" + (trans.isFinal() ? "Final" : "Open") + "</td>");
                // The start time is passed to Date as milliseconds since the epoch and printed in
                // Date's default format.
                strbuf.append("<td>" + new Date(trans.getStartTime()) + "</td>");
                strbuf.append("<td>" + trans.getAuthorizedAmount() + "</td>");
                strbuf.append("<td>" + trans.getAuthorizedVolume() + "</td>");
                strbuf.append("</tr>");
            }
            strbuf.append("</table></body></html>");
        } catch (NoSuchTransactionException e) {
            throw new InvalidArgumentException("Missing transaction: " + e.getMessage());
        }
        return strbuf.toString();
    }

    /**
     * Checks stored fields in a fixed order and throws on the first mismatch, with the expected
     * and saved values in the message. BigDecimal fields are compared with compareTo, so values
     * that differ only in scale, such as 1.50 and 1.5, count as equal. Start time is not among the
     * compared fields.
     */
    private void compareTransactions(@NotNull Transaction org, @NotNull Transaction saved) throws InvalidArgumentException{
        if(org.getAmount().compareTo(saved.getAmount()) != 0) {
            throw new InvalidArgumentException("org.amount = " + org.getAmount() + ", saved.amount = " + saved.getAmount());
        }
        if(org.getAuthorizedVolume().compareTo(saved.getAuthorizedVolume()) != 0) {
            throw new InvalidArgumentException("org.authVol = " + org.getAuthorizedVolume() + ", saved.authVol = " + saved.getAuthorizedVolume());
        }
        if(org.getAuthorizedAmount().compareTo(saved.getAuthorizedAmount()) != 0) {
            throw new InvalidArgumentException("org.authAmount = " + org.getAuthorizedAmount() + ", saved.authAmount = " + saved.getAuthorizedAmount());
        }
        if(org.getAverageTemperature() != saved.getAverageTemperature()) {
            throw new InvalidArgumentException("org.avgTemp = " + org.getAverageTemperature() + ", saved.avgTemp = " + saved.getAverageTemperature());
        }
        if(org.isFinal() != saved.isFinal()) {
            throw new InvalidArgumentException("org.final = " + org.isFinal() + ", saved.final = " + saved.isFinal());
        }
        if(org.getFuelMode() != saved.getFuelMode()) {
            throw new InvalidArgumentException("org.fuelMode = " + org.getFuelMode() + ", saved.fuelMode = " + saved.getFuelMode());
        }
        if(org.getFuelPointId() != saved.getFuelPointId()) {
            throw new InvalidArgumentException("org.fuelPoint = " + org.getFuelPointId() + ", saved.fuelPoint = " + saved.getFuelPointId());
        }
        if(org.getNozzleId() != saved.getNozzleId()) {
            throw new InvalidArgumentException("org.nozzle = " + org.getNozzleId() + ", saved.nozzle = " + saved.getNozzleId());
        }
        if(org.getPrice().compareTo(saved.getPrice()) != 0){
            throw new InvalidArgumentException("org.price = " + org.getPrice() + ", saved.price = " + saved.getPrice());
        }
        if(org.getProductId() != saved.getProductId()) {
            throw new InvalidArgumentException("org.prodId = " + org.getProductId() + ", saved.prodId = " + saved.getProductId());
        }
        if(!org.getProductLabel().equals(saved.getProductLabel())) {
            throw new InvalidArgumentException("org.prodLabel = " + org.getProductLabel() + ", saved.prodLabel = " + saved.getProductLabel());
        }
        if(org.getSequenceId() != saved.getSequenceId()) {
            throw new InvalidArgumentException("org.seqId = " + org.getSequenceId() + ", saved.seqId = " + saved.getSequenceId());
        }
        if(org.getTransactionId() != saved.getTransactionId()) {
            throw new InvalidArgumentException("org.transId = " + org.getTransactionId() + ", saved.transId = " + saved.getTransactionId());
        }
        if(org.getVolume().compareTo(saved.getVolume()) != 0){
            throw new InvalidArgumentException("org.volume = " + org.getVolume() + ", saved.volume = " + saved.getVolume());
        }
        if(org.getStatusBitMask() != saved.getStatusBitMask()) {
            throw new InvalidArgumentException("org.statusBits = " + org.getStatusBitMask() + ", saved.statusBits = " + saved.getStatusBitMask());
        }
        if(org.getAuthToken() != saved.getAuthToken()){
            throw new InvalidArgumentException("org.authToken = " + org.getAuthToken() + ", saved.authToken = " + saved.getAuthToken());
        }
        if(org.getTankId() != saved.getTankId()) {
            throw new InvalidArgumentException("org.tankId = " + org.getTankId() + ", saved.tankId = " + saved.getTankId());
        }
        if(org.getUnit() != saved.getUnit()){
            throw new InvalidArgumentException("org.unit = " + org.getUnit() + ", saved.unit = " + saved.getUnit());
        }
        if(org.getPayType() != saved.getPayType()) {
            throw new InvalidArgumentException("org.payType = " + org.getPayType() + ", saved.payType = " + saved.getPayType());
        }
    }

    /**
     * Requires load to have run first. Steps: create a record in storage to get its id, build the
     * expected Transaction with that id, start the stored transaction with the same data, register
     * the final fill data, then read the record back and compare. Any failing step throws
     * InvalidArgumentException.
     */
    public void addTransaction(@NotNull TransactionData transactionData) throws InvalidArgumentException {
        Transaction transaction;

        try {
             transaction = legal.createTransaction(transactionData.getAuthToken(), transactionData.getDispenserId(), transactionData.getFuelPointId(), transactionData.getPayType());
        } catch (IOException e) {
            throw new InvalidArgumentException("I/O Exception when creating transaction: " + e.getMessage());
        }

        // The expected copy is built with the id storage assigned, so compareTransactions can
        // check the transaction id too.
        Transaction orgTransaction = new Transaction(transaction.getTransactionId(),
                transactionData.getDispenserId(), transactionData.getFuelPointId(), Utils.unsignedByte(transactionData.getNozzleId()), transactionData.getProductId(),
                transactionData.getProductLabel(), transactionData.getFuelModeId(), transactionData.getTankId(), transactionData.getPrice(),
                StandardUnit.LITER, transactionData.getAuthToken(), transactionData.getAuthAmount(), transactionData.getAuthVolume(),
                transactionData.getStatusBitMap(), transactionData.getPayType());

        orgTransaction.setVolume(transactionData.getVolume());
        orgTransaction.setAmount(transactionData.getAmount());
        // The sequence id is the low 16 bits of the transaction id. For example, id 70000 gives
        // 70000 & 0xFFFF = 4464.
        orgTransaction.setSequenceId(transaction.getTransactionId() & 0xFFFFL);
        orgTransaction.setAverageTemperature(transactionData.getAvgTemperature());
        // Marked final because registering the final fill data below is what finalizes the stored
        // record, so the saved copy is expected to be final.
        orgTransaction.setFinal();
        
        try {
            legal.startTransaction(transaction.getTransactionId(),
                    transactionData.getDispenserId(), transactionData.getFuelPointId(), Utils.unsignedByte(transactionData.getNozzleId()), transactionData.getProductId(),
                    transactionData.getProductLabel(), transactionData.getFuelModeId(), transactionData.getTankId(), transactionData.getPrice(),
                    StandardUnit.LITER, transactionData.getAuthToken(), transactionData.getAuthAmount(), transactionData.getAuthVolume(),
                    transactionData.getStatusBitMap(), transactionData.getPayType());
        } catch(NoSuchTransactionException | IOException | TransactionLockedException e){
            throw new InvalidArgumentException("Failed to start transaction: " + transaction.getTransactionId() + System.lineSeparator() + e.getMessage());
        }

        // register the final filldata msg. This will finalize the transaction.
        FillingMessage finalFilldataMsg = new AutoTestFinalTransactionMsg( (int)transaction.getTransactionId() & 0xFFFF, 
                transactionData.getDispenserId(),
                transactionData.getFuelPointId(),
                transactionData.getNozzleId(),
                transactionData.getPrice(),
                transactionData.getVolume(),
                transactionData.getAmount(),
                transactionData.getAvgTemperature());
        legal.registerFinalFillData(finalFilldataMsg);

        //update UI
        updateGui();
            
        Transaction savedTransaction = null;
        try {
            savedTransaction = legal.getTransaction(transaction.getTransactionId());
        } catch (NoSuchTransactionException e) {
            throw new InvalidArgumentException("Failed to add transaction: " + transaction.getTransactionId() + System.lineSeparator() + "Can not read saved transaction: " + e.getMessage());
        }

        try {
            compareTransactions(orgTransaction, savedTransaction);
        } catch (InvalidArgumentException e) {
            // Both full records are logged before rethrowing, because the exception message names
            // only the first differing field.
            LOGGING.error("Data mismatch, org transaction= " + orgTransaction + ", saved transaction = " + savedTransaction, "addTransaction()");
            throw new InvalidArgumentException("Failed to add transaction: " + transaction.getTransactionId() + System.lineSeparator() + "Saved transaction differs from original: " + e.getMessage());
        }
    }

    /**
     * Returns how many ids were checked. For example, first 5 and last 14 give 1 + 14 - 5 = 10.
     */
    public long verifyAllTransactions () throws InvalidArgumentException {
        if(legal== null){
            throw new InvalidArgumentException("No MID storage selected");
        }
        long lastID = legal.getLastStoredTransactionId();
        long firstID = legal.getFirstStoredTransactionId();
        verifyTransactions(firstID, lastID);
        return 1 + lastID - firstID;
    }

    /**
     * Regenerates each stored transaction from its auth token (used as random seed)
     * and compares it with what was saved.
     */
    public void verifyTransactions(long firstId, long lastID) throws InvalidArgumentException {

        // Every derived value depends on the frame's bounds. Matches are therefore only possible
        // for transactions generated with this same standard frame.
        TransactionRandomnessFrame randomnessFrame = TransactionRandomnessFrame.getStandardFrame();
        Transaction saved = null;
        // Declared outside the loop so both catch blocks can report which id failed.
        long id = 0;
        try {
            for (id = firstId; id <= lastID; id++) {
                saved = legal.getTransaction(id);
                // The saved auth token is the seed the data was generated from, so regenerating
                // with it reproduces the original fields.
                TransactionData orgData = RandomTransactionGenerator.getRandomTransaction(saved.getAuthToken(), randomnessFrame);

                Transaction org = new Transaction(id, orgData.getDispenserId(), orgData.getFuelPointId(),
                    Utils.unsignedByte(orgData.getNozzleId()), orgData.getProductId(), orgData.getProductLabel(), orgData.getFuelModeId(),
                    orgData.getTankId(), orgData.getPrice(), StandardUnit.LITER, orgData.getAuthToken(), orgData.getAuthAmount(), orgData.getAuthVolume(),
                    orgData.getStatusBitMap(), orgData.getPayType());

                org.setSequenceId( org.getTransactionId() & 0xFFFFL); // lowest 16 bits of the transaction id
                org.setPrice(orgData.getPrice());

                org.setVolume(orgData.getVolume());
                org.setAmount(orgData.getAmount());
                org.setAverageTemperature(orgData.getAvgTemperature());
                // The expected record is final, as addTransaction leaves every stored record
                // finalized.
                org.setFinal();

                compareTransactions(org, saved);
            }
        }catch(NoSuchTransactionException e){
            throw new InvalidArgumentException("Transaction " + id + " is missing in MID!! : " + e.getMessage());
        }catch(InvalidArgumentException e){
            throw new InvalidArgumentException("Transaction " + id + ": " + e.getMessage());
        }
    }

    /**
     * Stores transactions until the generator runs out. The first failure stops the loop, and
     * transactions already added stay in storage.
     */
    public void addRandomTransactions(@NotNull TransactionGenerator transactionGenerator) throws InvalidArgumentException {
        while (transactionGenerator.hasMoreTransactions()) {
            addTransaction(transactionGenerator.getNextTransaction());
        }
    }

    /**
     * Numbers the non-RDOS sections 0, 1, 2 and so on in list order and gives RDOS sections
     * RDOS_ID. For example, sections [A, Rdos, B] get ids 0, 99 and 1.
     */
    public void initSections() {
        List<TransactionStore> sections = midStore.getSections();
        int id = 0;
        for (TransactionStore transactionStore : sections) {
            if(transactionStore instanceof RdosTransactionStore){
                transactionStore.setId(RDOS_ID);
            } else {
                transactionStore.setId(id++);
            }
        }
    }

    /**
     * First reports store-wide count and first and last ids, then one updateSection call per
     * section with its range and last used id.
     */
    public void updateGui() {
        if(userInterface != null){
            userInterface.setNumEntries(midStore.getStoredTransactionCount());
            userInterface.setFirstEntry(midStore.getFirstStoredTransactionId());
            userInterface.setLastEntry(midStore.getLastStoredTransactionId());
        }

        List<TransactionStore> sections = midStore.getSections();
        for (TransactionStore transactionStore : sections) {
            long firstId = transactionStore.getTransactionRangeStart();
            long lastId = transactionStore.getTransactionRangeEnd();
            long currId;
            // The last used id is the range end when the section is full, -1 when it is empty, and
            // otherwise one below the first free id. For example, range 100 to 199 with first free
            // id 130 gives 129.
            if (transactionStore.isFull()) {
                currId = lastId;
            } else if (transactionStore.isEmpty()) {
                currId = -1;
            } else {
                currId = transactionStore.getFirstFreeTransactionId() - 1;
            }
            if (userInterface != null) {
                userInterface.updateSection(transactionStore.getId(), firstId, currId, lastId, true);
            }
        }
    }
}
