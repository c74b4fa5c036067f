/*
 * Tests StandardLegal, a file-backed store of transactions built with createStorageArea in a
 * temporary directory. Transactions are created, started and finalized by final fill data through
 * the add helper, then read back, also after closing and reopening the file. The tests check id
 * order, locking of finalized transactions, reuse of the oldest section when the store is full,
 * refusal of a record whose checksum fails after one byte of the file is flipped, and read-only
 * opening.
 */
package se.obvano.jfs.fns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.jfs.fns.communication.autotest.AutoTestFinalTransactionMsg;
import se.obvano.lib.throwable.InvalidArgumentException;

class StandardLegalTest {

    @TempDir
    Path dir;

    private String create(int maxTransactions) throws Exception {
        // Each test gets its own legal.mid in a fresh TempDir, so stored transactions are never
        // shared between tests.
        String path = dir.resolve("legal.mid").toString();
        StandardLegal.createStorageArea(4, maxTransactions, path, null, 512, true);
        return path;
    }

    /** Creates and starts a transaction on the fuel point; final fill data finalizes it when fill is set. */
    private static Transaction add(StandardLegal legal, int fuelPoint, String label, boolean fill) throws Exception {
        // The auth token 77 passed here and in startTransaction is what getAuthToken is later
        // expected to return.
        Transaction t = legal.createTransaction(77L, 1, fuelPoint, PayType.CARD);
        legal.startTransaction(t.getTransactionId(), 1, fuelPoint, (byte) 2, 1002, label, 1, 102, new BigDecimal("1.50"), StandardUnit.LITER, 77L,
                new BigDecimal("100"), new BigDecimal("50"), 5, PayType.CARD);
        if (fill) {
            // The fill data names the transaction by its sequence id cast to int; volume 10.000,
            // amount 15.00 and nozzle 3 are the values later read back.
            legal.registerFinalFillData(new AutoTestFinalTransactionMsg((int) t.getSequenceId(), 1, fuelPoint, 3, new BigDecimal("1.50"),
                    new BigDecimal("10.000"), new BigDecimal("15.00"), 21));
        }
        return t;
    }

    @Test
    void idsRunInOrderAndOnlyOpenTransactionsChange() throws Exception {
        // The third argument false opens the store writable; with true, createTransaction fails
        // with IOException.
        StandardLegal legal = new StandardLegal(create(100), null, false);
        assertEquals(0, legal.getStoredTransactionCount());
        // Ids start at 1 and rise by one per createTransaction, whatever the fuel point.
        assertEquals(1, add(legal, 1, "p1", true).getTransactionId());
        assertEquals(2, add(legal, 2, "p2", true).getTransactionId());
        Transaction open = add(legal, 3, "p3", false);
        assertEquals(3, open.getTransactionId());
        assertEquals(1, legal.getFirstStoredTransactionId());
        assertEquals(3, legal.getLastStoredTransactionId());

        // A finalized record carries the fill data's values: amount 15.00 and nozzle 3.
        Transaction first = legal.getTransaction(1);
        assertTrue(first.isFinal());
        assertEquals(new BigDecimal("15.00"), first.getAmount());
        assertEquals(3, first.getNozzleId());
        assertFalse(legal.getTransaction(3).isFinal());

        // With ids 1 to 3 stored, both the next id, 4, and 0 are unknown.
        assertThrows(NoSuchTransactionException.class, () -> legal.getTransaction(4));
        assertThrows(NoSuchTransactionException.class, () -> legal.getTransaction(0));
        // Starting an unknown id fails with NoSuchTransactionException, while starting the
        // finalized id 1 fails with TransactionLockedException.
        assertThrows(NoSuchTransactionException.class, () -> legal.startTransaction(9, 1, 1, (byte) 1, 1, "x", 1, 1, BigDecimal.ONE,
                StandardUnit.LITER, 0, BigDecimal.ONE, BigDecimal.ONE, 0, PayType.DESK));
        assertThrows(TransactionLockedException.class, () -> legal.startTransaction(1, 1, 1, (byte) 1, 1, "x", 1, 1, BigDecimal.ONE,
                StandardUnit.LITER, 0, BigDecimal.ONE, BigDecimal.ONE, 0, PayType.DESK));
        // Fill data must name the open transaction's sequence id, and only a store opened for them takes external transactions.
        assertThrows(InvalidArgumentException.class, () -> legal.registerFinalFillData(new AutoTestFinalTransactionMsg(4, 1, 3, 1, BigDecimal.ONE,
                BigDecimal.ONE, BigDecimal.ONE, 0)));
        assertThrows(TransactionLockedException.class, () -> legal.registerExternalTransaction(open));
        assertThrows(IOException.class, () -> legal.createTransaction(0, 1, 5, PayType.DESK));
        legal.close();
    }

    @Test
    void fullSectionsReuseTheOldest() throws Exception {
        // 20 transactions: 11 sections of 2, so id 23 clears the section of ids 1-2 and id 25 that of 3-4.
        StandardLegal legal = new StandardLegal(create(20), null, false);
        // Worked: 11 sections of 2 hold 22 ids; ids 23 and 24 go into the first section after 1
        // and 2 are dropped, and 25 into the second after 3 and 4 are dropped, leaving ids 5 to
        // 25, which is 21 records.
        for (int i = 0; i < 25; i++) {
            add(legal, 1, "p", true);
        }
        assertEquals(5, legal.getFirstStoredTransactionId());
        assertEquals(25, legal.getLastStoredTransactionId());
        assertEquals(21, legal.getStoredTransactionCount());
        assertThrows(NoSuchTransactionException.class, () -> legal.getTransaction(4));
        assertEquals(5, legal.getTransaction(5).getTransactionId());
        // Section index 1 held ids 3 and 4; it now starts at 25 with one slot left, so its next
        // free id is 26, while section 2, with ids 5 and 6, stays full.
        TransactionStore reused = legal.getTransactionStore().getSections().get(1);
        assertEquals(25, reused.getTransactionRangeStart());
        assertEquals(26, reused.getFirstFreeTransactionId());
        assertFalse(reused.isFull());
        assertTrue(legal.getTransactionStore().getSections().get(2).isFull());
        legal.close();
    }

    @Test
    void aRecordWithABadChecksumIsRefused() throws Exception {
        String path = create(100);
        StandardLegal legal = new StandardLegal(path, null, false);
        add(legal, 1, "CORRUPTME", true);
        add(legal, 1, "p", true);
        legal.close();

        byte[] file = Files.readAllBytes(Path.of(path));
        // ISO-8859-1 maps each byte to one char, so indexOf gives the label's byte offset in the
        // file; flipping bit 0 turns 'C' (0x43) into 'B' (0x42).
        int at = new String(file, StandardCharsets.ISO_8859_1).indexOf("CORRUPTME");
        file[at] ^= 1;
        Files.write(Path.of(path), file);

        StandardLegal reopened = new StandardLegal(path, null, false);
        // Only record 1 is refused; record 2 still reads, so the checksum is checked per record,
        // and the message names the checksum.
        InvalidArgumentException e = assertThrows(InvalidArgumentException.class, () -> reopened.getTransaction(1));
        assertTrue(e.getMessage().contains("checksum"), e.getMessage());
        assertEquals("p", reopened.getTransaction(2).getProductLabel());
        reopened.close();
    }

    @Test
    void aReopenedStoreKeepsItsTransactionsAndOpenOnes() throws Exception {
        String path = create(100);
        StandardLegal legal = new StandardLegal(path, null, false);
        add(legal, 1, "p1", true);
        Transaction open = add(legal, 2, "p2", false);
        legal.close();

        StandardLegal readOnly = new StandardLegal(path, null, true);
        // A store opened read-only refuses new transactions with IOException.
        assertThrows(IOException.class, () -> readOnly.createTransaction(0, 1, 1, PayType.DESK));
        readOnly.close();

        StandardLegal reopened = new StandardLegal(path, null, false);
        // The open transaction is stored too, so the count after reopening is 2.
        assertEquals(2, reopened.getStoredTransactionCount());
        Transaction first = reopened.getTransaction(1);
        assertEquals("p1", first.getProductLabel());
        assertEquals(new BigDecimal("10.000"), first.getVolume());
        assertEquals(StandardUnit.LITER, first.getUnit());
        assertEquals(PayType.CARD, first.getPayType());
        assertEquals(77L, first.getAuthToken());
        // Final fill data for the open transaction's sequence id still finalizes it after
        // reopening, so its open state and sequence id survive close.
        reopened.registerFinalFillData(new AutoTestFinalTransactionMsg((int) open.getSequenceId(), 1, 2, 1, new BigDecimal("1.50"),
                new BigDecimal("2.000"), new BigDecimal("3.00"), 20));
        assertTrue(reopened.getTransaction(2).isFinal());
        // Ids continue after the reopened records, at 3.
        assertEquals(3, add(reopened, 3, "p3", true).getTransactionId());
        reopened.close();
    }
}
