import javax.microedition.rms.RecordStore;

/**
 * The saved high score list: a comma-separated string in the first record of its store.
 */
final class RecordStorage
{
    RecordStore store;
    final String storeName = "HighScores";

    /**
     * Returns the saved list, or "" when there is none.
     */
    public final String readData()
    {
        try {
            // Created if missing, so reading before any write gives the default "".
            store = RecordStore.openRecordStore(storeName, true);
            return AdCache.readRecordString(store, 1, "");
        } catch (final Exception ex) {
            // Any failure also gives "", so callers cannot tell a failure from an empty list.
            return "";
        } finally {
            // Runs after the return value is computed, closing the store before the caller gets
            // the list.
            AdContentActivity.closeStore(store);
        }
    }

    public final void writeData(String data)
    {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            AdCache.writeRecordString(store, 1, data);
        } catch (final Exception ex) {
        } finally {
            AdContentActivity.closeStore(store);
        }
    }
}
