package se.obvano.jfs.sandbox.rdosmidtools;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for handlers that process MID entries and keep thread safe counters of the
 * handled transactions.
 */
public abstract class ExtractionHandler {
    /** Id of the transaction for the first entry that was successfully handled. */
    private volatile long firstSavedTransactionId		= -1;
    /** Number of skipped transactions. */
    private volatile long skippedTransactionCounter		= 0;
    /** Number of transactions not saved due to bad CRC. */
    private volatile long badTransactionCRCCounter		= 0;
    /** Number of transactions not saved due to invalid data. */
    private volatile long invalidTransactionCounter		= 0;
    /** Number of saved transactions. */
    private volatile long savedTransactionCounter		= 0;
    /** Id of the transaction for the last entry that was successfully handled. */
    private volatile long lastSavedTransactionId		= -1;
    /** Id of the current transaction. */
    private volatile long currentTransactionId			= 1;
    /** For making write operations to private data thread safe. */
    private final Object mutex = new Object(){};

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ExtractionHandler() {}

    /**
     * Update the transaction id of the first transaction that was saved. Is -1 if no
     * transaction was saved.
     *
     * @param firstMidId    A transaction id.
     */
    protected final void setFirstSavedTransactionId(final long firstMidId) {
        // A plain volatile write outside the mutex; concurrent callers leave whichever value was
        // written last.
        firstSavedTransactionId = firstMidId;
    }

    /**
     * Update the transaction id of the last transaction that was saved. Is -1 if no
     * transaction was saved.
     *
     * @param lastValidMidId    A transaction id.
     */
    protected final void setLastSavedTransactionId(final long lastValidMidId) {
        lastSavedTransactionId = lastValidMidId;
    }

    /** Simple increase counter operator with thread safety. */
    protected final long incCurrentTransactionId() {
        synchronized (mutex) {
            // The read-modify-write is locked because incrementing a volatile is not atomic.
            // Returning inside the lock gives each caller a distinct value. Starting from 1, the
            // first call returns 2.
            currentTransactionId = currentTransactionId + 1L;
            return currentTransactionId;
        }
    }

    /** Simple increase counter operator with thread safety. */
    protected final long incSkippedTransactionCounter() {
        synchronized (mutex) {
            skippedTransactionCounter = skippedTransactionCounter + 1L;
            return skippedTransactionCounter;
        }
    }

    /** Simple increase counter operator with thread safety. */
    protected final long incBadTransactionCRCCounter() {
        synchronized (mutex) {
            badTransactionCRCCounter = badTransactionCRCCounter + 1L;
            return badTransactionCRCCounter;
        }
    }

    /** Simple increase counter operator with thread safety. */
    protected final long incInvalidTransactionCounter() {
        synchronized (mutex) {
            invalidTransactionCounter = invalidTransactionCounter + 1L;
            return invalidTransactionCounter;
        }
    }

    /** Simple increase counter operator with thread safety. */
    protected final long incSavedEntryCounter() {
        synchronized (mutex) {
            savedTransactionCounter = savedTransactionCounter + 1L;
            return savedTransactionCounter;
        }
    }

    /** Get the transaction id of the latest transaction that was processed. */
    public final long getCurrentTransactionId() {
        // Getters read the volatiles without the lock, so values from several getters are not one
        // consistent snapshot.
        return currentTransactionId;
    }

    /** Get the transaction id of the first transaction that was saved. */
    public final long getFirstSavedTransactionId() {
        return firstSavedTransactionId;
    }

    /** Get the transaction id of the latest transaction that was saved. */
    public final long getLastSavedTransactionId() {
        return lastSavedTransactionId;
    }

    public final long getSkippedTransactionCounter() {
        return skippedTransactionCounter;
    }

    public final long getBadTransactionCRCCounter() {
        return badTransactionCRCCounter;
    }

    public final long getInvalidTransactionCounter() {
        return invalidTransactionCounter;
    }

    public final long getSavedTransactionCounter() {
        return savedTransactionCounter;
    }

    /**
     * Handles one MID entry.
     *
     * @param transactionId    Id of the transaction the entry belongs to.
     * @param midEntry    An MID entry object containing the data and meta data for the MID entry.
     */
    protected abstract void handleEntry(final long transactionId, @NotNull final MidEntry midEntry);
}
