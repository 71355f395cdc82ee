/*
 * Caches downloaded ads in MIDP record stores and chooses which ones to show. As a ContentHandler
 * it is driven as onStart, then onContent for each response, then onEnd. Menu-option bodies are
 * kept whole, while each ad body is packed with its headers into one byte array and handed to an
 * AdWorker, which is either parked in the in-memory cache for runPending or started at once as the
 * single active worker. onEnd waits for that worker and writes the session's ad ids and server
 * settings into numbered records of the "AdCacheTOC" store. Later, loadAds filters and randomly
 * picks ad ids, and nextAd counts down an ad's showings and picks its transaction id, reading the
 * in-memory cache first and the ad's own store otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache
    implements ContentHandler, AdCallback
{
    // ------------------------------------------------------------------------
    //                                                         Static Public API
    // ------------------------------------------------------------------------


    public static void saveTocEntry(char name, String value)
    {
        // A null value adds nothing, so the log never holds an entry without a value.
        if (value == null) {
            return;
        }
        RecordStore store = null;
        try {
            // Opened with create set to false, so nothing is logged until the TOC store exists;
            // the resulting exception is swallowed.
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            StringBuffer toc = new StringBuffer(readRecordString(store, 5, ""));
            if (toc.length() > 0) {
                toc.append(' ');
            }
            // Entries in record 5 are space-separated "name=value@millis" items, so an existing
            // "a=0@T1" becomes "a=0@T1 b=1@T2"; onEnd resets this record to an empty string on
            // each refresh.
            toc.append(name).append('=').append(value).
                append('@').append(new Date().getTime());
            writeRecordString(store, 5, toc.toString());
        } catch (final RecordStoreException ex) {
        } finally {
            AdContentActivity.closeStore(store);
        }
    }

    /**
     * Returns true if the TOC holds records 1 to 3.
     */

    public static boolean hasLogin()
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            // Records 1 to 3 are written together by saveLogin (user name, subscriber id, password
            // hash); an empty record also counts as missing because readRecordString then falls
            // back to null.
            return readRecordString(store, 1, null) != null &&
                readRecordString(store, 2, null) != null &&
                readRecordString(store, 3, null) != null;
        } catch (final RecordStoreException ex) {
            return false;
        } finally {
            AdContentActivity.closeStore(store);
        }
    }

    /**
     * Returns TOC records 1 to 3, or null if the TOC cannot be opened.
     */

    public static String[] getTocEntries()
    {
        String[] s = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            s = new String [] {
                readRecordString(store, 1, null),
                readRecordString(store, 2, null),
                readRecordString(store, 3, null),
            };
        } catch (final RecordStoreException ex) {
        } finally {
            AdContentActivity.closeStore(store);
        }
        return s;
    }

    /**
     * Returns a stream over the menu options stored in the TOC,
     * or null if there are none.
     */

    public static DataInputStream getTocStream()
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            // Record 11 holds the raw menu-options body saved by onEnd; the returned stream wraps
            // a copy that was read before the store is closed in the finally block.
            byte[] toc = readRecordBytes(store, 11, null);
            if (toc == null) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(toc));
        } catch (final Exception ex) {
            return null;
        } finally {
            AdContentActivity.closeStore(store);
        }
    }


    // ------------------------------------------------------------------------
    //                                                               Public API
    // ------------------------------------------------------------------------


    public final boolean loadAds(AdContentActivity app, boolean isStartup)
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            /* number of ads to show at once */
            int nAds = readRecordInt(store, 8, 1);
            // Record 8 comes from the ConcurrentAds header and falls back to 1. Record 4 is the
            // byte list of ad ids, where id n names the store "AdCache" + n.
            byte[] ids = readRecordBytes(store, 4, null);
            byte[] selected = selectAds(ids, nAds, isStartup);
            // No candidate survived filtering, so every listed ad store is deleted; a store that
            // is already gone raises RecordStoreNotFoundException, which ends the loop and returns
            // false without showing an error.
            if (selected.length == 0) {
                /* nothing to show */
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        RecordStore.deleteRecordStore(
                            new StringBuffer("AdCache").append(ids[i]).toString());
                    }
                }
                return false;
            }
            app.loadAds(selected, isStartup);
            return true;
        } catch (final RecordStoreFullException ex) {
            app.showException(ex);
        } catch (final RecordStoreNotFoundException ex) {
        } catch (final RecordStoreException ex) {
            app.showException(ex);
        } finally {
            AdContentActivity.closeStore(store);
        }
        // Reached only through one of the catches; a missing TOC store simply means there are no
        // ads to load.
        return false;
    }

    public final Object[] nextAd(AdContentActivity app, String recordStoreName)
    {
        RecordStore store = null;
        String transactionIds, contentType;
        byte[] content;
        int remaining;
        // Ads with "mx" or "st" placement live in the in-memory cache under their store name and
        // are read from there rather than from a record store.
        AdWorker aw = (AdWorker)cache.get(recordStoreName);
        if (aw == null) {
            try {
                store = RecordStore.openRecordStore(recordStoreName, false);
                // The countdown is written back before the ad is shown, so each call uses up one
                // showing even if display later fails.
                remaining = readRecordInt(store, 4, 1) - 1;
                writeRecordInt(store, 4, remaining);
                transactionIds = readRecordString(store, 2, null);
                contentType = readRecordString(store, 6, null);
                content = readRecordBytes(store, 7, null);
            } catch (final RecordStoreException ex) {
                app.showException(ex);
                return null;
            } finally {
                AdContentActivity.closeStore(store);
            }
        } else {
            // Same countdown applied to the cached worker's string field instead of record 4.
            remaining = parseIntOr(aw.remaining, 1) - 1;
            aw.remaining = Integer.toString(remaining);
            transactionIds = aw.transactionIds;
            contentType = aw.contentType;
            content = aw.content;
        }
        if (transactionIds != null) {
            Vector v = new Vector();
            StringBuffer buf = new StringBuffer();
            // Splits the comma-separated id list by hand; "t1,t2" gives ["t1", "t2"], and the
            // trailing part after the last comma is added after the loop.
            for (int i = 0; i < transactionIds.length(); i++) {
                char ch = transactionIds.charAt(i);
                if (ch == ',') {
                    v.addElement(buf.toString());
                    buf.setLength(0);
                } else {
                    buf.append(ch);
                }
            }
            v.addElement(buf.toString());
            // Maps the countdown to a position: with 3 ids and a stored count of 3, remaining
            // becomes 2 and itemNo is 3-2-1 = 0; the next call gives 1. Counts outside the list
            // fall back to the first id.
            int itemNo = v.size() - remaining - 1;
            if (itemNo >= v.size() || itemNo < 0) {
                itemNo = 0;
            }
            // Only the id is used by the caller through setTransactionId; the result holds the
            // content type and content.
            app.setTransactionId(((String)v.elementAt(itemNo)).trim());
        }
        return new Object[] { contentType, content };
    }


    // ------------------------------------------------------------------------
    //                                                        Static Private API
    // ------------------------------------------------------------------------


    /**
     * Randomly chooses ads from the array of the provided
     * advertisement ids, returning the chosen ids in an array of bytes. nAds
     * controls the maximum number of ads that may be returned.
     */

    private byte[] selectAds(byte[] ids, int nAds, boolean isStartup)
    {
        // No id record means no ads were cached, so nothing is chosen.
        if (ids == null) {
            return new byte[0];
        }
        long now = new Date().getTime();
        RecordStore store = null;
        Vector candidates = new Vector();
        for (int i = 0; i < ids.length; i++) {
            byte id = ids[i];
            String rsName = new StringBuffer().append("AdCache").append(id).toString();
            String placement = null;
            long expiry = 0;
            int remainingInt = 0;
            AdWorker aw = (AdWorker)cache.get(rsName);
            // For a stored ad, a missing or unreadable store leaves remainingInt at 0, so the
            // catch below quietly drops that id as a candidate.
            if (aw == null) {
                try {
                    store = RecordStore.openRecordStore(rsName, false);
                    remainingInt = readRecordInt(store, 4, 1);
                    placement = readRecordString(store, 3, null);
                    expiry = readRecordLong(store, 5, Long.MAX_VALUE);
                } catch (final RecordStoreException ex) {
                } finally {
                    AdContentActivity.closeStore(store);
                }
            } else {
                remainingInt = parseIntOr(aw.remaining, 1);
                expiry = parseLongOr(aw.expiry, Long.MAX_VALUE);
                placement = aw.placement;
            }
            // An ad is skipped when it has no showings left, when its expiry time has passed, when
            // it is "st" (startup only) outside startup, or when it is "en" at startup. An absent
            // expiry reads as Long.MAX_VALUE, so that ad never expires.
            if (remainingInt <= 0 ||
                expiry < now ||
                ("st".equals(placement) && !isStartup) ||
                ("en".equals(placement) && isStartup)) {
                continue;
            }
            candidates.addElement(new Byte(id));
        }
        // With nAds at least the candidate count, every candidate is returned in stored order and
        // no random draw is made.
        if (nAds >= candidates.size()) {
            return toByteArray(candidates);
        }
        Vector chosen = new Vector();
        Random r = new Random();
        // Draws without repeats by retrying on duplicates; the retry loop ends because nAds is
        // smaller than the candidate count here. For example, 5 candidates and nAds 2 gives 2
        // distinct ids.
        for (int i = 0; i < nAds; i++) {
            while (true) {
                Byte id = (Byte)candidates.elementAt(
                    AdContentActivity.randomIndex(r, candidates.size()));
                if (!chosen.contains(id)) {
                    chosen.addElement(id);
                    break;
                }
            }
        }
        return toByteArray(chosen);
    }

    /**
     * Returns the contents of the given record in a byte array,
     * or null if the record cannot be read.
     */

    private static byte[] readRecordBytes(RecordStore store, int recordId, byte[] defaultValue)
    {
        try {
            // MIDP getRecord returns null for a record with no data, so empty records come back as
            // null here too.
            return store.getRecord(recordId);
        } catch (final Exception ex) {
            return null;
        }
    }

    private static int readRecordInt(RecordStore store, int recordId, int defaultValue)
    {
        String s = readRecordString(store, recordId, null);
        return parseIntOr(s, 1);
    }

    private static int parseIntOr(String s, int defaultValue)
    {
        try {
            // Integer.parseInt rejects null and non-numeric text with an exception, which becomes
            // the fallback value.
            return Integer.parseInt(s);
        } catch (final Exception ex) {
            return defaultValue;
        }
    }

    public static long readRecordLong(RecordStore store, int recordId, long defaultValue)
    {
        return parseLongOr(
            readRecordString(store, recordId, null), defaultValue);
    }

    private static long parseLongOr(String s, long defaultValue)
    {
        try {
            return Long.parseLong(s);
        } catch (final Exception ex) {
            return defaultValue;
        }
    }

    public static String readRecordString(RecordStore store, int recordId, String defaultValue)
    {
        try {
            // An empty record gives null from getRecord, and new String(null) throws, so empty and
            // missing records both yield defaultValue. Bytes are decoded with the platform default
            // charset, matching getBytes in writeRecordString.
            return new String(store.getRecord(recordId));
        } catch (final Exception ex) {
            return defaultValue;
        }
    }

    public static boolean saveLogin(String userName, String passwordHash,
                                    String subscriberId)
        throws RecordStoreException
    {
        // All three values are required because hasLogin treats the login as present only when all
        // three records exist.
        if (userName == null || passwordHash == null || subscriberId == null) {
            return false;
        }
        RecordStore store = null;
        try {
            // Unlike the readers, this opens with create set to true, so saving a login creates
            // the TOC store.
            store = RecordStore.openRecordStore("AdCacheTOC", true);
            writeRecordString(store, 1, userName);
            writeRecordString(store, 2, subscriberId);
            writeRecordString(store, 3, passwordHash);
        } finally {
            AdContentActivity.closeStore(store);
        }
        return true;
    }

    public static void writeRecord(RecordStore store, int recordId, byte[] bytes)
        throws RecordStoreException
    {
        // Null data is stored as an empty record, which the readers later report as their default.
        if (bytes == null) {
            bytes = new byte[0];
        }
        // RMS hands out record ids in sequence from 1, so an id below getNextRecordID already
        // exists and is overwritten in place.
        if (store.getNextRecordID() > recordId) {
            store.setRecord(recordId, bytes, 0, bytes.length);
        } else {
            // Pads with empty records so the data lands on the requested id. For example, with the
            // next id at 3 and a target of 5, records 3 and 4 are added empty, then 5 gets the
            // data.
            while (store.getNextRecordID() < recordId) {
                try {
                    // fill the gap with empty records up to the wanted id
                    store.addRecord(new byte[0], 0, 0);
                } catch (final RecordStoreException ex) {
                    throw new RecordStoreException(new StringBuffer()
                        .append("Failed at addRecord part 1.\n\n").append(ex).toString());
                }
            }
            try {
                store.addRecord(bytes, 0, bytes.length);
            } catch (final RecordStoreException ex) {
                throw new RecordStoreException(new StringBuffer()
                    .append("Failed at addRecord part 2.\n\n").append(ex).toString());
            }
        }
    }

    private static void writeRecordInt(RecordStore store, int recordId, int item)
        throws RecordStoreException
    {
        writeRecordString(store, recordId, Integer.toString(item));
    }

    public static void writeRecordString(
        RecordStore store, int recordId, String s)
        throws RecordStoreException
    {
        byte[] data = null;
        if (s != null) {
            // Null is passed through as null, which writeRecord turns into an empty record.
            data = s.getBytes();
        }
        writeRecord(store, recordId, data);
    }

    private static byte[] toByteArray(Vector v)
    {
        byte[] bytes = new byte[v.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = ((Byte)v.elementAt(i)).byteValue();
        }
        return bytes;
    }


    // ------------------------------------------------------------------------
    //                                                                     State
    // ------------------------------------------------------------------------

    private final AdContentActivity app;
    /**
     * Byte ids of the ads received in the current session; it is created in onStart and cleared in
     * onEnd, so onContent relies on onStart having run first.
     */
    private Vector ids;
    private boolean showImmediately;
    /**
     * The only ad worker that may run in the background; joinWorker must finish it before another
     * is started or the TOC is written.
     */
    private AdWorker worker;

    /**
     * Headers of the menu-options response; onEnd reads the settings records from these.
     */
    private Hashtable headers;
    private byte[] menuOptions;
    /**
     * Incremented before use, so the first ad of a cache instance is stored as "AdCache1".
     */
    private byte nextId;

    /**
     * Maps store names to AdWorkers for "mx" and "st" ads; entries are never removed here, so
     * nextAd and selectAds keep reading them.
     */
    private Hashtable cache = new Hashtable();


    // ------------------------------------------------------------------------
    //                                                             Constructors
    // ------------------------------------------------------------------------


    public AdCache(AdContentActivity app)
    {
        this.app = app;
    }


    // ------------------------------------------------------------------------
    //                                                      Implemented Methods
    // ------------------------------------------------------------------------


    public final void onContent(Hashtable headers, String contentType, long contentLength, InputStream is)
        throws IOException
    {
        // A menu-options body is kept whole in memory, with its headers, until onEnd saves it as
        // record 11.
        if (contentType.equals("application/vnd.hovr.menu+options")) {
            this.headers = headers;
            menuOptions = new byte[(int)contentLength];
            AdContentActivity.readFully(is, 0, menuOptions);
        } else if (contentType.equals("application/vnd.hovr.binary+xhtml") ||
                   contentType.startsWith("image")) {
            String count = (String)headers.get("Count");
            String transactionIds = (String)headers.get("TransactionIDs");
            String placement = (String)headers.get("GamePlacement");
            String expiry = (String)headers.get("ExpiryDate");
            // The initial capacity of 30 bytes per header is only a size estimate, and the stream
            // grows as needed.
            ByteArrayOutputStream bb = new ByteArrayOutputStream(headers.size() * 30);
            DataOutputStream dos = new DataOutputStream(bb);
            byte[] header = AdContentActivity.contentMarker;
            for (int i = 0; i < header.length; i++) {
                dos.writeByte(header[i]);
            }
            for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                String val = (String)headers.get(key);
                dos.writeUTF(key);
                dos.writeUTF(val);
            }
            dos.writeUTF("");
            dos.writeUTF(contentType);
            dos.writeLong(contentLength);
            // Layout: content marker, key/value UTF pairs, an empty-string terminator, the content
            // type, the length as a long, and then the body read at offset bb.size(). Sizing the
            // array from contentLength makes a negative (unknown) length unusable here.
            byte[] content = new byte [bb.size() + (int)contentLength + 64];
            System.arraycopy(bb.toByteArray(), 0, content, 0, bb.size());
            AdContentActivity.readFully(is, bb.size(), content);
            nextId++;
            ids.addElement(new Byte(nextId));
            AdWorker nextAd = new AdWorker(
                "AdCache" + nextId, app.getAdUrl(),
                transactionIds, placement, count, expiry,
                contentType, content);
            // "mx" and "st" ads are only parked in the cache until runPending runs them; any other
            // placement waits for the previous worker and then starts its own at once.
            if ("mx".equals(placement) ||
                "st".equals(placement)) {
                cache.put(new StringBuffer("AdCache").append(nextId).toString(), nextAd);
            } else {
                joinWorker();
                worker = nextAd;
                worker.start();
            }
        }
    }

    public final void onEnd()
    {
        //save advertisment records on the phone
        joinWorker();
        RecordStore store = null;
        try {
            // Joining first surfaces any worker failure as a RuntimeException before the TOC is
            // written. Records written: 4 ad ids, 5 reset log, 6 fetch time, 7 Interval, 8
            // ConcurrentAds, 9 MaxReports, 10 zero, 11 menu options.
            store = RecordStore.openRecordStore("AdCacheTOC", true);
            writeRecord(store, 4, toByteArray(ids));
            writeRecordString(store, 5, "");
            writeRecordString(store, 6, Long.toString(new Date().getTime()));
            // headers is set only by a menu-options response, so onEnd needs one to have arrived
            // in the session.
            writeRecordString(store, 7, (String)headers.get("Interval"));
            writeRecordString(store, 8, (String)headers.get("ConcurrentAds"));
            writeRecordString(store, 9, (String)headers.get("MaxReports"));
            writeRecordInt(store, 10, 0);
            writeRecord(store, 11, menuOptions);
            // A missing or unparsable ShowAdsImmediately header falls back to true.
            showImmediately = AdContentActivity.parseBoolean(
                (String)headers.get("ShowAdsImmediately"), true);
        } catch (final RecordStoreException ex) {
            throw new RuntimeException(new StringBuffer()
                .append("Failed to create record store.\n\n").append(ex.toString()).toString());
        } catch (final Exception ex) {
            throw new RuntimeException(new StringBuffer()
                .append("Error encountered caching ads.\n\n").append(ex.toString()).toString());
        } finally {
            // Clears session state even on failure, so a later session must begin with onStart to
            // recreate ids.
            menuOptions = null;
            headers = null;
            ids = null;
            AdContentActivity.closeStore(store);
        }
    }

    public final void onStart()
    {
        ids = new Vector();
    }

    public final void onSuccess()
    {
        // When ads are not to be shown at once or none could be loaded, the log records "a" as "0"
        // and control goes back to the game.
        if (!showImmediately || !loadAds(app, true)) {
            saveTocEntry('a', "0"); // record no advertisements available
            app.getWrapper().resumeAfterCheck();
        }
    }

    public final void onError(Exception ex)
    {
        // Security failures only show the network error, with no log entry or fallback screen.
        if (ex instanceof SecurityException) {
            app.showNetworkError();
            return;
        }
        saveTocEntry('a', "0"); // record no advertisements available
        app.showException(ex);
        app.deleteAll();
        app.setTitle("Info");
        app.append("Please press Goto Game to continue.");
        app.addCommand(app.gotoGameCommand);
    }

    public final void onFinish()
    {
        // nothing
    }


    // ------------------------------------------------------------------------
    //                                                              Private API
    // ------------------------------------------------------------------------


    private void joinWorker()
    {
        // The null check makes this a no-op when no worker was started, so onEnd can call it
        // unconditionally.
        if (worker != null) {
            if (worker.isAlive()) {
                try {
                    worker.join();
                } catch (final InterruptedException ex) {
                    throw new RuntimeException(ex.toString());
                }
            }
            Throwable error = worker.getError();
            if (error != null) {
                // A failure recorded by the worker is rethrown on the calling thread, and the
                // field is left set in that case.
                throw new RuntimeException(error.toString());
            }
            worker = null;
        }
    }

    public final void runPending()
    {
        // Each cached worker's run is called directly, so they execute one after another on the
        // caller's thread rather than in parallel.
        for (Enumeration e = cache.elements(); e.hasMoreElements();) {
            AdWorker aw = (AdWorker)e.nextElement();
            aw.run();
        }
    }
}
