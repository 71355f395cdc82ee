/*
 * Saves one downloaded ad on its own thread. run opens the store named at construction, creating
 * it if needed, and writes the seven values through AdCache's writers in a fixed record order. Any
 * Throwable from opening or writing is kept instead of thrown, so a caller must check getError
 * after the thread ends. A null from getError means every write returned.
 */
import javax.microedition.rms.RecordStore;

/**
 * Writes one downloaded ad into its own record store, in the records that AdCache reads back:
 * 1 url, 2 transaction ids, 3 placement, 4 remaining views, 5 expiry, 6 content type, 7 content.
 */
final class AdWorker
    extends Thread
{
    private final String recordStoreName;
    private final String url;
    String transactionIds;
    String placement;
    String remaining;
    String expiry;
    String contentType;
    byte[] content;
    /**
     * Set by run when any step throws. It stays null after a run in which all seven writes
     * returned.
     */
    private Throwable error;

    public AdWorker(String recordStoreName, String url, String transactionIds, String placement,
                    String remaining, String expiry, String contentType, byte[] content)
    {
        this.recordStoreName = recordStoreName;
        this.url = url;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.remaining = remaining;
        this.expiry = expiry;
        this.contentType = contentType;
        this.content = content;
    }

    public final Throwable getError()
    {
        return error;
    }

    public final void run()
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            AdCache.writeRecordString(store, 1, url);
            AdCache.writeRecordString(store, 2, transactionIds);
            AdCache.writeRecordString(store, 3, placement);
            AdCache.writeRecordString(store, 4, remaining);
            AdCache.writeRecordString(store, 5, expiry);
            AdCache.writeRecordString(store, 6, contentType);
            // Content goes through the byte writer as it is; the six values before it are strings.
            AdCache.writeRecord(store, 7, content);
        } catch (final Throwable t) {
            error = t;
        } finally {
            // Reached even when openRecordStore threw, so store may still be null here.
            AdContentActivity.closeStore(store);
        }
    }
}
