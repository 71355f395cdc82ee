/*
 * Runs a phone client screen that fetches pages and ad lists from a server through one HTTP
 * gateway. It decodes binary response streams into form items and shows stored ads one after
 * another before handing control back to the host wrapper. loadScreen shows a progress gauge and
 * runs a UrlFetcher on a loader thread. handleHttpResponse then dispatches each body by content
 * type: to renderXhtml, to readResponses with this object or the ad cache as ContentHandler, or to
 * plain text. Rendering shares the form stack and the last decoded image with its headers, and ad
 * display shares the slot list and index. setWrapper must be called before any path that exits or
 * resumes the wrapper.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One object serves as the visible form, as the receiver of decoded content entries and HTTP
 * responses, as the runnable that starts the game, and as the command listener for its own
 * commands and for ad canvases.
 */
public final class AdContentActivity extends Form implements ContentHandler, ResponseHandler, Runnable, CommandListener {
    /**
     * Byte sequences that must open the stored menu options, a response stream, each content entry
     * and a binary page; expectBytes compares them byte by byte and rejects any mismatch.
     */
    private static final byte[] menuOptionsMarker = { 77, 101, 110, 117, 79, 112, 116, 105, 111, 110, 115 };
    private static final byte[] responsesMarker = { 66, 105, 110, 97, 114, 121, 82, 101, 115, 112, 111, 110, 115, 101, 115 };
    static final byte[] contentMarker = { 67, 111, 110, 116, 101, 110, 116 };
    private static final byte[] binaryXhtmlMarker = { 66, 105, 110, 97, 114, 121, 88, 72, 84, 77, 76 };
    /**
     * Background thread running a UrlFetcher; loadScreen starts a new one only when none is alive,
     * checked inside a synchronized block.
     */
    private Thread loaderThread;
    /**
     * Slot numbers of the ads to show in order; adIndex is the next one to show, and isStartup
     * decides whether the last ad ends in Goto Game or Exit.
     */
    private byte[] adSlotIds;
    private int adIndex;
    private boolean isStartup;
    /**
     * Stack of PageForm objects opened while a page renders. renderXhtml recreates it at the start
     * and sets it to null at the end, so form tags are only valid during rendering.
     */
    private Stack formStack;
    private AdCache adManager;
    private String transactionId;
    private Command clickCommand;
    final Command gotoGameCommand;
    private Command exitCommand;
    private Command endCommand;
    private Command nextAdCommand;
    /**
     * Image and headers from the last image content entry; onContent sets them and the image tags
     * of renderElement consume them and then clear the image.
     */
    private Image adImage;
    private Hashtable imageHeaders;
    private final MIDlet midlet;
    private String gameId;
    /**
     * Optional app property that requestUrl forwards as a request header only when it is set.
     */
    private String contentTypeHack;
    private boolean debugMode;
    private String distributorId;
    private String screenSize;
    /**
     * Passed to Connector.open as its timeouts flag; defaults to true when the property is missing
     * or not a boolean word.
     */
    private boolean systemTimeout;
    private String gatewayUrl;
    private String adUrl;
    private String helpUrl;
    private String communityUrl;
    private boolean adCaching;
    private String loginUrl;
    private WRAPPER wrapper;
    /**
     * Mirror of the commands added through this class's addCommand, so removeMenuCommands and
     * restoreCommands can detach and reattach them as a group.
     */
    private Vector commands;

    /**
     * Appends key=value as a form-encoded pair, adding '&' only when the buffer already holds
     * text. A null value adds nothing, so optional parameters simply drop out. Example: empty
     * buffer, key GameID, value "a b" gives GameID=a%20b.
     */
    public final static void appendParam(final StringBuffer buffer, final String key, final String value) {
        if (value == null) {
            return;
        }
        if (buffer.length() > 0) {
            buffer.append('&');
        }
        appendEncoded(key, buffer);
        appendEncoded(value, buffer.append('='));
    }

    /**
     * Same as appendParam but with a one-letter key written raw, since a letter needs no encoding.
     * Example: buffer "a=3.1", key 'h', value "en" gives a=3.1&h=en.
     */
    private static void appendCharParam(final StringBuffer buffer, final char key, final String value) {
        if (value == null) {
            return;
        }
        if (buffer.length() > 0) {
            buffer.append('&');
        }
        buffer.append(key);
        appendEncoded(value, buffer.append('='));
    }

    /**
     * Sends one request to the gateway URL, carrying the real target in an encoded Url header, and
     * passes the response body to the handler. Non-null postData switches to POST over a
     * read-write connection. A redirect is followed by a recursive call after every resource of
     * this attempt is closed. Any failure, checked or not, is rethrown through sneakyThrow, so
     * callers see it without a throws clause.
     */
    final static void requestUrl(final AdContentActivity client, final ResponseHandler handler, final String uri, final String postData) {
        try {
            HttpConnection connection = null;
            LengthLimitedStream stream = null;
            OutputStream output = null;
            String location = null;
            int mode = Connector.READ;
            String httpMethod = "GET";
            if (postData != null) {
                mode = Connector.READ_WRITE;
                httpMethod = "POST";
            }
            try {
                client.setTitle("Connecting...");
                connection = (HttpConnection)Connector.open(client.gatewayUrl, mode, client.systemTimeout);
                client.setTitle("Sending...");
                connection.setRequestMethod(httpMethod);
                final StringBuffer buffer = new StringBuffer();
                appendEncoded(uri, buffer);
                connection.setRequestProperty("Url", buffer.toString());
                // The fixed agent value is set first and set again from the Device app property
                // when that property is present.
                connection.setRequestProperty("X-Hovr-User-Agent", "PortalBrowserV3.1");
                final String device = client.midlet.getAppProperty("Device");
                if (device != null) {
                    connection.setRequestProperty("X-Hovr-User-Agent", device);
                }
                if (client.contentTypeHack != null) {
                    connection.setRequestProperty("Content-Type-Hack", client.contentTypeHack);
                }
                if (postData != null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The body has to be written before getResponseCode, because that call moves
                    // the connection into the connected state.
                    output = ((OutputConnection)connection).openOutputStream();
                    output.write(postData.getBytes());
                }
                final int code = connection.getResponseCode();
                // -1 when the server sends no length; the value goes to LengthLimitedStream as it
                // is.
                final long length = ((ContentConnection)connection).getLength();
                if (client.debugMode) {
                    client.setTitle("Response: " + code);
                }
                else {
                    client.setTitle("Downloading");
                }
                switch (code) {
                    case 100: {
                        // The body carries a nested HTTP response: status line, headers, blank line, content.
                        stream = new LengthLimitedStream(((InputConnection)connection).openInputStream(), length);
                        final InputStreamReader reader = new InputStreamReader(stream);
                        final Hashtable headers = new Hashtable();
                        final StringBuffer b = new StringBuffer(50);
                        boolean isFirst = true;
                        int status = 100;
                        int c;
                        // Collects characters up to each '\n'. A line of at most one character,
                        // empty or a lone '\r', ends the header block. The '\r' at the end of
                        // other lines stays in the buffer and trim removes it from header names
                        // and values.
                        while ((c = reader.read()) != -1) {
                            if (c != '\n') {
                                b.append((char)c);
                                continue;
                            }
                            if (b.length() <= 1) {
                                break;
                            }
                            if (isFirst) {
                                isFirst = false;
                                final String httpStatus = b.toString();
                                b.setLength(0);
                                // The status is the text between the first and second space.
                                // Example: "HTTP/1.1 200 OK\r" gives pos 8 and end 12, so
                                // substring(9, 12) is "200". A line with no second space makes end
                                // -1, the substring throws, and the result is "Invalid HTTP
                                // Status".
                                final int pos = httpStatus.indexOf(' ');
                                final int end = httpStatus.indexOf(' ', pos + 1);
                                try {
                                    status = Integer.parseInt(httpStatus.substring(pos + 1, end));
                                }
                                catch (Exception e) {
                                    throw new IOException("Invalid HTTP Status");
                                }
                            }
                            else {
                                final String header = b.toString();
                                b.setLength(0);
                                final int colonPos = header.indexOf(':');
                                // Lines with no colon, or with the colon at the start, are skipped
                                // rather than stored with an empty name.
                                if (colonPos <= 0) {
                                    continue;
                                }
                                headers.put(header.substring(0, colonPos).trim(), header.substring(colonPos + 1).trim());
                            }
                        }
                        // When the inner headers give a length, the stream is wrapped again so the
                        // handler cannot read past the inner body; a non-numeric value aborts the
                        // request.
                        final String contentLengthStr = (String)headers.get("Content-Length");
                        if (contentLengthStr != null) {
                            long innerContentLength;
                            try {
                                innerContentLength = Long.parseLong(contentLengthStr);
                            }
                            catch (Exception e) {
                                throw new Exception("Content-Length invalid");
                            }
                            stream = new LengthLimitedStream(stream, innerContentLength);
                        }
                        // The handler gets the inner status and inner content type, not the outer
                        // 100.
                        handler.handleHttpResponse(status, contentTypeOf(connection, headers), uri, stream);
                        break;
                    }
                    case HttpConnection.HTTP_MOVED_PERM:
                    case HttpConnection.HTTP_MOVED_TEMP:
                    // Only the target is recorded here; the follow-up request runs after the
                    // finally block closes this connection. postData is sent again to the new
                    // location.
                    case HttpConnection.HTTP_TEMP_REDIRECT: {
                        location = connection.getHeaderField("Location");
                        if (location == null) {
                            throw new Exception("Location Missing");
                        }
                        break;
                    }
                    default: {
                        // Every other status passes the whole body to the handler, with the outer
                        // status and the content type taken from the connection headers.
                        stream = new LengthLimitedStream(((InputConnection)connection).openInputStream(), length);
                        handler.handleHttpResponse(code, contentTypeOf(connection, null), uri, stream);
                        break;
                    }
                }
            }
            finally {
                // Closed in reverse order of opening; each close helper ignores its own failure,
                // so one failed close doesn't skip the others or hide the original exception.
                closeOutput(output);
                closeInput(stream);
                closeConnection(connection);
            }
            if (location != null) {
                client.setTitle("Redirecting");
                requestUrl(client, handler, location, postData);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Widens each byte to a char; used only to put the expected marker into the message of
     * expectBytes.
     */
    private static void appendBytes(final byte[] b, final StringBuffer buffer) {
        for (int i = 0; i < b.length; ++i) {
            buffer.append((char)b[i]);
        }
    }

    /**
     * Precedence: inner Real-Content-Type, inner Content-Type, outer Real-Content-Type, then the
     * connection's own type. An IOException while reading the outer header falls through to the
     * last choice.
     */
    private static String contentTypeOf(final HttpConnection connection, final Hashtable headers) {
        if (headers != null) {
            String contentType = (String)headers.get("Real-Content-Type");
            if (contentType != null) {
                return contentType;
            }
            contentType = (String)headers.get("Content-Type");
            if (contentType != null) {
                return contentType;
            }
        }
        try {
            final String contentType2 = connection.getHeaderField("Real-Content-Type");
            if (contentType2 != null) {
                return contentType2;
            }
        }
        catch (IOException ex) {}
        return ((ContentConnection)connection).getType();
    }

    /**
     * Maps a random int into 0..count-1 by absolute value and remainder. Example: nextInt gives -7
     * and count is 3, so 7 % 3 = 1. count must be positive; zero throws ArithmeticException.
     */
    static int randomIndex(final Random random, final int count) {
        return Math.abs(random.nextInt()) % count;
    }

    /**
     * Calls onStart, checks the stream marker, then hands entries to the handler until the stream
     * ends at an entry boundary, and then calls onEnd. A wrong marker throws before any entry is
     * read, and onEnd is then not called.
     */
    private static void readResponses(final DataInputStream in, final ContentHandler handler) throws IOException {
        handler.onStart();
        expectBytes(in, responsesMarker);
        while (readResponseEntry(in, handler)) {}
        handler.onEnd();
    }

    /**
     * Case-insensitive match of "true" or "false"; any other text gives the default. A null text
     * throws inside toLowerCase and is caught, so a missing property also gives the default.
     * Example: "TRUE" gives true, "yes" gives the default.
     */
    static boolean parseBoolean(final String text, final boolean defaultValue) {
        try {
            final String t = text.toLowerCase();
            if (t.equals("true")) {
                return true;
            }
            if (t.equals("false")) {
                return false;
            }
            return defaultValue;
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Entry layout: marker, UTF key and value pairs ended by an empty key, UTF content type, long
     * body length, body. An EOFException anywhere in the marker means a clean end and returns
     * false. The handler sees only a length-limited view, and whatever it leaves unread is skipped
     * so the next entry starts on its marker. Example: length 100 and the handler reads 40, so 60
     * bytes are skipped.
     */
    private static boolean readResponseEntry(final DataInputStream in, final ContentHandler handler) throws IOException {
        try {
            expectBytes(in, AdContentActivity.contentMarker);
        }
        catch (EOFException ex) {
            return false;
        }
        Hashtable headers;
        String key;
        for (headers = new Hashtable(); (key = in.readUTF()).length() > 0; headers.put(key, in.readUTF())) {
        }
        final String contentType = in.readUTF();
        final long contentLength = in.readLong();
        final LengthLimitedStream stream = new LengthLimitedStream(in, contentLength);
        handler.onContent(headers, contentType, contentLength, stream);
        if (stream.getBytesRead() < contentLength) {
            final long skipLength = contentLength - stream.getBytesRead();
            // Skipped through the limited stream, whose skip reads on until the count is met or
            // the data ends, since the skip of a network stream may stop short.
            if (stream.skip(skipLength) != skipLength) {
                throw new IOException("Fail to read " + contentLength + " bytes from the Content Body.");
            }
        }
        return true;
    }

    /**
     * Returns the default for null or non-numeric text instead of throwing.
     */
    static int parseInt(final String text, final int defaultValue) {
        try {
            return Integer.parseInt(text);
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A wrong byte throws a RuntimeException naming the expected marker. Running out of data
     * throws EOFException from readByte, which readResponseEntry treats as the end of the entries.
     */
    private static void expectBytes(final DataInputStream in, final byte[] buffer) throws IOException {
        for (int length = buffer.length, index = 0; index < length; ++index) {
            final int read = in.readByte();
            if (read != buffer[index]) {
                final StringBuffer b = new StringBuffer();
                b.append("Input stream contains invalid characters.  Expected to read ");
                appendBytes(buffer, b);
                throw new RuntimeException(b.toString());
            }
        }
    }

    /**
     * Copies the stream in 1 KB chunks until read returns 0 or -1, then returns the collected
     * bytes.
     */
    private static byte[] readAll(final InputStream stream) throws IOException {
        final byte[] b = new byte[1024];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length;
        while ((length = stream.read(b)) > 0) {
            out.write(b, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * Fills the buffer from position index until it is full or the stream ends, and returns the
     * filled length including index. Example: index 10, buffer 100, one read of 50 and then -1
     * gives 60. If index already equals the buffer length, the zero-length read returns 0 and
     * index comes back unchanged.
     */
    static int readFully(final InputStream stream, final int index, final byte[] buffer) {
        try {
            int totalRead = index;
            int bytesRead;
            while ((bytesRead = stream.read(buffer, totalRead, buffer.length - totalRead)) > 0) {
                totalRead += bytesRead;
                if (totalRead == buffer.length) {
                    break;
                }
            }
            return totalRead;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Null-tolerant close that ignores failures, so cleanup in finally blocks can't replace an
     * exception already in flight; the three helpers below follow the same pattern.
     */
    private static void closeConnection(final Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            }
            catch (Exception ex) {}
        }
    }

    private static void closeInput(final InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception ex) {}
        }
    }

    private static void closeOutput(final OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception ex) {}
        }
    }

    final static void closeStore(final RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Keeps ASCII letters, digits and '.', and writes every other character as '%' followed by the
     * uppercase hex of its char code. Example: ' ' becomes %20 and '&' becomes %26.
     */
    private static void appendEncoded(final String original, final StringBuffer buffer) {
        for (int length = original.length(), i = 0; i < length; ++i) {
            final char c = original.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.') {
                buffer.append(c);
            }
            else {
                final String hex = Integer.toHexString(c).toUpperCase();
                buffer.append('%');
                buffer.append(hex);
            }
        }
    }

    /**
     * Reads its configuration from the application properties. On first run it saves the
     * configured login to the record store, and it fills in a default for each server URL left
     * unset.
     */
    public AdContentActivity(final MIDlet midlet) {
        super(null);
        this.formStack = new Stack();
        this.adManager = new AdCache(this);
        this.clickCommand = new Command("Click", Command.OK, 1);
        this.gotoGameCommand = new LinkCommand("cmd:gotoGame", "Goto Game", Command.EXIT, 0);
        this.exitCommand = new LinkCommand("cmd:exit", "Exit", Command.EXIT, 0);
        this.endCommand = new LinkCommand("cmd:end", "Exit", Command.EXIT, 0);
        this.nextAdCommand = new LinkCommand("cmd:nextAd", "Continue", Command.EXIT, 0);
        this.contentTypeHack = null;
        this.commands = new Vector();
        if (midlet == null) {
            throw new NullPointerException("midlet object cannot be null.");
        }
        // Routes this form's own commands, including those added later, to commandAction.
        this.setCommandListener(this);
        this.midlet = midlet;
        this.gatewayUrl = this.midlet.getAppProperty("Gateway");
        this.systemTimeout = parseBoolean(this.midlet.getAppProperty("SystemTimeout"), true);
        this.gameId = this.midlet.getAppProperty("GameID");
        this.contentTypeHack = this.midlet.getAppProperty("ContentTypeHack");
        this.distributorId = this.midlet.getAppProperty("DistributorID");
        this.adUrl = this.midlet.getAppProperty("UrlAd");
        this.loginUrl = this.midlet.getAppProperty("UrlLogin");
        this.helpUrl = this.midlet.getAppProperty("UrlHelp");
        this.communityUrl = this.midlet.getAppProperty("UrlCommunity");
        // Screen size text such as 176x208, sent with ad list requests.
        this.screenSize = new StringBuffer().append(this.getWidth()).append("x").append(this.getHeight()).toString();
        this.adCaching = parseBoolean(this.midlet.getAppProperty("AdCaching"), true);
        this.debugMode = parseBoolean(this.midlet.getAppProperty("Debug"), false);
        final String userName = this.midlet.getAppProperty("UserName");
        String hash = this.midlet.getAppProperty("PasswordHash");
        String subscriberId = this.midlet.getAppProperty("SubscriberID");
        // Each credential has two accepted property names; the second is used only when the first
        // is missing.
        if (subscriberId == null) {
            subscriberId = this.midlet.getAppProperty("SubID");
        }
        if (hash == null) {
            hash = this.midlet.getAppProperty("Hash");
        }
        try {
            // Configured credentials are saved only when no login is stored yet, so a login saved
            // later by onContent isn't replaced on the next start.
            if (!AdCache.hasLogin()) {
                AdCache.saveLogin(userName, hash, subscriberId);
            }
        }
        catch (RecordStoreException e) {
            // alertError shows a message only in debug mode, so outside it this failure is silent.
            this.alertError("Failed to save login information.");
        }
        if (this.adUrl == null) {
            this.adUrl = "http://www.portal.example:8080/GetAd.ashx";
        }
        if (this.gatewayUrl == null) {
            this.gatewayUrl = "http://www.portal.example:8080/Gateway.ashx";
        }
        if (this.loginUrl == null) {
            this.loginUrl = "http://www.portal.example:8080/Login.ashx";
        }
        if (this.helpUrl == null) {
            this.helpUrl = "http://wap.portal.example/wap/feedback.asp";
        }
        if (this.communityUrl == null) {
            this.communityUrl = "http://my.portal.example";
        }
    }

    /**
     * Keeps the mirror in step with the screen so removeMenuCommands and restoreCommands see every
     * command added here.
     */
    public final void addCommand(final Command command) {
        super.addCommand(command);
        this.commands.addElement(command);
    }

    /**
     * With caching on, shows stored ads; if none can be loaded, it records "-1" under TOC key 'a',
     * then exits the wrapper and destroys the MIDlet. With caching off, it asks the server for ads
     * with language "en" and a listener tied to the Exit command. The wrapper must already be set.
     */
    public final void checkAdsAndStart() {
        if (this.adCaching) {
            if (!this.adManager.loadAds(this, false)) {
                AdCache.saveTocEntry('a', "-1");
                this.wrapper.exitApp();
                this.midlet.notifyDestroyed();
            }
        }
        else {
            this.requestAdList(false, "en", new AdLoadListener(this, this.exitCommand));
        }
    }

    /**
     * Builds the ad list query from one-letter keys, adding the subscriber ID and log read from
     * records 2 and 5 of the TOC store. Null values are left out by appendCharParam. If the store
     * is missing, openRecordStore throws, a debug-only alert is shown and no request is made.
     */
    private void requestAdList(final boolean skipMenu, final String language, final AdCallback callback) {
        String subscriberId = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            subscriberId = AdCache.readRecordString(store, 2, null);
            final String log = AdCache.readRecordString(store, 5, null);
            final StringBuffer requestBuffer = new StringBuffer();
            appendCharParam(requestBuffer, 'a', "3.1");
            appendCharParam(requestBuffer, 'g', skipMenu + "");
            appendCharParam(requestBuffer, 'h', language);
            appendCharParam(requestBuffer, 'b', this.gameId);
            appendCharParam(requestBuffer, 'c', this.distributorId);
            appendCharParam(requestBuffer, 'i', this.screenSize);
            appendCharParam(requestBuffer, 'e', System.getProperty("microedition.jtwi.version"));
            appendCharParam(requestBuffer, 'd', subscriberId);
            appendCharParam(requestBuffer, 'f', log);
            final String adUrlParams = requestBuffer.toString();
            // A short query goes as GET in the URL and a long one as a POST body. Example: a
            // 40-character URL with 150 characters of parameters totals 190, so it is sent as GET.
            if (this.adUrl.length() + adUrlParams.length() < 250) {
                this.loadScreen(this.adUrl + '?' + adUrlParams, null, callback);
            }
            else {
                this.loadScreen(this.adUrl, adUrlParams, callback);
            }
        }
        catch (RecordStoreException e) {
            this.alertError("Failed to read SubscriberID/Log from recordstore");
        }
        finally {
            closeStore(store);
        }
    }

    /**
     * Shows the menu built from stored options, or from the defaults when none are stored.
     */
    public final void showCommandMenu() {
        final Vector menuCommands = this.buildCommandList();
        final LinkCommand[] commandsList = new LinkCommand[menuCommands.size()];
        menuCommands.copyInto(commandsList);
        this.setCurrent(new CommandMenu(this, commandsList));
    }

    public final void loadScreen(final String uri) {
        this.loadScreen(uri, null, null);
    }

    public final void loadScreen(final String uri, final String postData) {
        this.loadScreen(uri, postData, null);
    }

    /**
     * Puts this form on screen with a running gauge, replacing all current items, and hands the
     * fetcher a ChainedCallback around the optional callback. A new loader thread starts only when
     * none is alive, and the check and start happen under the object lock so two calls can't both
     * start one.
     */
    private void loadScreen(final String uri, final String postData, final AdCallback callback) {
        this.setCurrent(this);
        this.deleteAll();
        final Gauge progress = new Gauge("Loading", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        progress.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        this.append(progress);
        this.append("Syncing with server.  Please wait.");
        final UrlFetcher fetcher = new UrlFetcher(this, uri, postData);
        fetcher.execute(new ChainedCallback(this, callback));
        synchronized (this) {
            if (this.loaderThread == null || !this.loaderThread.isAlive()) {
                this.loaderThread = new Thread(fetcher);
                this.loaderThread.start();
            }
        }
    }

    /**
     * Only LinkCommand objects are handled. A non-null extra value is logged under TOC key 'd'
     * before the link is followed. Plain commands such as Click reach their items' own listeners
     * instead.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command instanceof LinkCommand) {
            final LinkCommand c = (LinkCommand)command;
            final String menuId = c.getExtra();
            if (menuId != null) {
                AdCache.saveTocEntry('d', menuId);
            }
            this.handleCommand(c);
        }
    }

    /**
     * Dispatches on the link's scheme or command name. http links log the transaction under 'b',
     * open inside this form for target "_self", and otherwise go to the platform. tel links log
     * under 'c' and go to the platform. Names starting with cmd: map to app actions. A null URL
     * does nothing.
     */
    public final void handleLink(String url, final String target) {
        if (url == null) {
            return;
        }
        if (url.startsWith("http:")) {
            AdCache.saveTocEntry('b', this.transactionId);
            if ("_self".equals(target)) {
                this.loadScreen(url);
                return;
            }
            this.openPlatformUrl(url);
        }
        else if (url.startsWith("tel:")) {
            AdCache.saveTocEntry('c', this.transactionId);
            this.openPlatformUrl(url);
        }
        else if (url.equals("cmd:help")) {
            this.openPlatformUrl(this.helpUrl);
        }
        else if (url.equals("cmd:community")) {
            final String[] entries = AdCache.getTocEntries();
            final StringBuffer sb = new StringBuffer(100);
            // Credentials are added only when the TOC yields exactly three entries, taking the
            // subscriber ID from index 1 and the hash from index 2; otherwise the community URL
            // opens with an empty query.
            if (entries != null && entries.length == 3) {
                appendParam(sb, "SubscriberID", entries[1]);
                appendParam(sb, "Hash", entries[2]);
            }
            this.openPlatformUrl(this.communityUrl + '?' + sb);
        }
        else if (url.equals("cmd:start")) {
            // Without a stored login, Start first runs a login with auto-login allowed. With
            // caching on and no ad able to show, the stored cache age decides between resuming the
            // game and downloading a new list.
            if (AdCache.hasLogin()) {
                if (this.adCaching) {
                    if (!this.adManager.loadAds(this, true)) {
                        RecordStore store = null;
                        long lastUpdate = 0L;
                        long cacheExpiration = 0L;
                        try {
                            store = RecordStore.openRecordStore("AdCacheTOC", false);
                            lastUpdate = AdCache.readRecordLong(store, 7, 0L);
                            cacheExpiration = AdCache.readRecordLong(store, 6, 0L);
                        }
                        catch (RecordStoreException ex) {}
                        finally {
                            closeStore(store);
                        }
                        // The cache counts as fresh while last update plus expiration lies in the
                        // future. Example: expiration 3600000 ms and last update 1000 ms ago means
                        // it is still fresh, so "0" is logged and the game resumes. A failed read
                        // leaves both at 0, so the cache counts as expired.
                        if (cacheExpiration + lastUpdate > new Date().getTime()) {
                            AdCache.saveTocEntry('a', "0");
                            this.wrapper.resumeAfterCheck();
                        }
                        else {
                            this.setTitle("Downloading");
                            this.requestAdList(true, "mx", this.adManager);
                        }
                    }
                }
                else {
                    this.requestAdList(false, "st", new AdLoadListener(this, this.gotoGameCommand));
                }
            }
            else {
                this.login(false);
            }
        }
        else if (url.equals("cmd:exit")) {
            this.wrapper.exitApp();
        }
        else if (url.equals("cmd:login")) {
            this.login(true);
        }
        else if (url.equals("cmd:gotoGame")) {
            // Runs run() on a new thread, away from the thread that delivered the command.
            new Thread(this).start();
        }
        else if (url.equals("cmd:gotoStart")) {
            this.showCommandMenu();
        }
        else if (url.equals("cmd:nextAd")) {
            this.showNextAd();
        }
        else if (url.equals("cmd:end")) {
            // The end menu keeps server-supplied entries, whose URIs don't start with "cmd", plus
            // Community and Exit, and drops the other app commands.
            final Vector commands = this.buildCommandList();
            final Vector filteredCommands = new Vector();
            for (int i = 0; i < commands.size(); ++i) {
                final LinkCommand command = (LinkCommand)commands.elementAt(i);
                final String uri = command.getUri();
                if (!uri.startsWith("cmd") || uri.equals("cmd:community") || uri.equals("cmd:exit")) {
                    filteredCommands.addElement(command);
                }
            }
            final LinkCommand[] commandsList = new LinkCommand[filteredCommands.size()];
            filteredCommands.copyInto(commandsList);
            this.setCurrent(new CommandMenu(this, commandsList));
        }
        else if (url.equals("cmd:start")) {
            System.out.println("TODO");
        }
        else if (url.startsWith("cmd:alert:")) {
            // Example: "cmd:alert:Title:Body" loses its 10-character prefix, giving "Title:Body".
            // The colon at 5 splits it into title "Title" and message "Body". Text without a colon
            // shows nothing.
            url = url.substring(10);
            final int pos = url.indexOf(':');
            if (pos != -1) {
                this.showAlert(url.substring(0, pos), url.substring(pos + 1), AlertType.INFO);
            }
        }
    }

    public final void handleCommand(final LinkCommand command) {
        if (command == null) {
            return;
        }
        this.handleLink(command.getUri(), command.getTarget());
    }

    /**
     * Posts the login form to the login URL. force is true when the user picks Login and false
     * when Start finds no stored login, and it is sent as DisableAutoLogin.
     */
    private void login(final boolean force) {
        final StringBuffer postData = new StringBuffer();
        appendParam(postData, "GameID", this.gameId);
        appendParam(postData, "DistributorID", this.distributorId);
        appendParam(postData, "DisableAutoLogin", force ? "true" : "false");
        appendParam(postData, "X-Hovr-User-Agent", "PortalBrowserV3.1");
        this.loadScreen(this.loginUrl, postData.toString(), null);
    }

    /**
     * A 404 throws. A 500 reads the body; the exact text "1000" becomes a SecurityException, the
     * type handleError answers with the network access screen. Any other body text is shown and
     * then thrown. Other statuses are dispatched by content type, and every exception leaves
     * unchecked through sneakyThrow.
     */
    public final void handleHttpResponse(final int httpStatus, final String contentType, final String uri, final InputStream data) {
        try {
            switch (httpStatus) {
                case HttpConnection.HTTP_NOT_FOUND: {
                    throw new Exception("404: File Not Found");
                }
                case HttpConnection.HTTP_INTERNAL_ERROR: {
                    final String errorText = new String(readAll(data));
                    if (errorText.equals("1000")) {
                        throw new SecurityException();
                    }
                    this.append(errorText);
                    throw new Exception(new StringBuffer().append("500: Internal Server Error.\n").append(errorText).toString());
                }
                default: {
                    if (contentType == null) {
                        throw new RuntimeException(new StringBuffer().append("Http Content-Type is not valid.  ").append(contentType).toString());
                    }
                    if (contentType.startsWith("text/plain")) {
                        this.append(new String(readAll(data)));
                    }
                    else if (contentType.equals("application/vnd.hovr.responses")) {
                        readResponsesFrom(data, this);
                    }
                    else if (contentType.equals("application/vnd.hovr.binary+xhtml+response")) {
                        readResponsesFrom(data, this);
                    }
                    else if (contentType.equals("application/vnd.hovr.ad+response")) {
                        readResponsesFrom(data, this.adManager);
                    }
                    else if (contentType.equals("application/vnd.hovr.binary+xhtml")) {
                        this.renderXhtml(new DataInputStream(data));
                    }
                    else {
                        throw new RuntimeException(new StringBuffer().append("Http Content-Type is not valid.  ").append(contentType).toString());
                    }
                }
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final WRAPPER getWrapper() {
        return this.wrapper;
    }

    final String getAdUrl() {
        return this.adUrl;
    }

    /**
     * For each entry, the UserName, PasswordHash and SubscriberID headers are passed to saveLogin,
     * present or not. An XHTML body renders into this form. An image body is kept for the next
     * image tag, the menu options type is accepted without action, and any other type throws.
     */
    public final void onContent(final Hashtable headers, final String contentType, final long contentLength, final InputStream data) {
        try {
            final String userName = (String)headers.get("UserName");
            final String passwordHash = (String)headers.get("PasswordHash");
            final String subscriberId = (String)headers.get("SubscriberID");
            try {
                AdCache.saveLogin(userName, passwordHash, subscriberId);
            }
            catch (RecordStoreException e) {
                throw new RuntimeException(new StringBuffer().append("Failed to save login information.\n\n").append(e.toString()).toString());
            }
            if (contentType.equals("application/vnd.hovr.binary+xhtml")) {
                this.renderXhtml(new DataInputStream(data));
            }
            else if (contentType.startsWith("image")) {
                this.adImage = Image.createImage(data);
                this.imageHeaders = headers;
            }
            else if (!contentType.equals("application/vnd.hovr.menu+options")) {
                throw new IOException(new StringBuffer().append("Uknown content type: ").append(contentType).toString());
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The image becomes clickable only when a URL is given. Its layout starts as LAYOUT_2 |
     * LAYOUT_LEFT and is replaced by a numeric Layout header. A missing header, non-numeric text
     * or null headers throw inside the try and keep the default.
     */
    private void appendImage(final Image image, final Hashtable headers, final String url, final String target) {
        final ImageItem imageItem = new ImageItem(null, image, ImageItem.LAYOUT_DEFAULT, null);
        if (url != null) {
            imageItem.setDefaultCommand(this.clickCommand);
            imageItem.setItemCommandListener(new LinkListener(this, url, target));
        }
        imageItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
        try {
            final String layout = (String)headers.get("Layout");
            imageItem.setLayout(Integer.parseInt(layout));
        }
        catch (Exception ex) {}
        this.append(imageItem);
    }

    /**
     * Attaches the element to the innermost open form. Outside any form the element is not
     * attached, so a hidden input there has no effect at all.
     */
    private void addToCurrentForm(final Element element) {
        if (!this.formStack.isEmpty()) {
            final PageForm group = (PageForm)this.formStack.peek();
            group.addElement(element);
        }
    }

    /**
     * ids and texts are parallel arrays; each choice shows its text and carries its id. The group
     * is both shown and registered with the open form.
     */
    private void addChoiceGroup(final String label, final String[] ids, final String[] texts) {
        final ChoiceInput group = new ChoiceInput(label);
        for (int i = 0; i < ids.length; ++i) {
            group.addChoice(texts[i], null, ids[i]);
        }
        group.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
        this.append(group);
        this.addToCurrentForm(group);
    }

    /**
     * The response stream needs no setup or teardown here, so both callbacks do nothing.
     */
    public final void onEnd() {
    }

    public final void onStart() {
    }

    /**
     * A size byte of 1 means small and 3 means large; any other value means medium. The family
     * names MONOSPACE and PROPORTIONAL pick those faces, and anything else, null included, picks
     * the system face. The style is masked to its low three bits, the bold, italic and underlined
     * flags; for example 0x0B becomes 3, bold and italic.
     */
    private static void applyFont(final StringItem stringItem, final byte style, final byte size, final String fontFamilyName) {
        int fontSize = Font.SIZE_MEDIUM;
        switch (size) {
            case 1: {
                fontSize = Font.SIZE_SMALL;
                break;
            }
            case 3: {
                fontSize = Font.SIZE_LARGE;
                break;
            }
        }
        int face = Font.FACE_SYSTEM;
        if (fontFamilyName != null) {
            if (fontFamilyName.equals("MONOSPACE")) {
                face = Font.FACE_MONOSPACE;
            }
            else if (fontFamilyName.equals("PROPORTIONAL")) {
                face = Font.FACE_PROPORTIONAL;
            }
        }
        final Font font = Font.getFont(face, style & 0x7, fontSize);
        stringItem.setFont(font);
    }

    /**
     * Takes the commands off the screen but keeps the mirror, so restoreCommands can put them all
     * back.
     */
    final void removeMenuCommands() {
        for (int i = 0; i < this.commands.size(); ++i) {
            super.removeCommand((Command)this.commands.elementAt(i));
        }
    }

    /**
     * Starts an ad sequence and shows the first ad straight away; ids must hold at least one slot,
     * since showNextAd reads the current index.
     */
    final void loadAds(final byte[] ids, final boolean isStartup) {
        this.adSlotIds = ids;
        this.adIndex = 0;
        this.isStartup = isStartup;
        this.showNextAd();
    }

    /**
     * Clears the form and starts a fresh form stack, then checks the page marker. An empty title
     * clears the screen title. The int that follows the title is skipped. Elements are then drawn
     * until the stream ends. Setting the stack to null afterwards makes form tags usable only
     * during rendering.
     */
    private void renderXhtml(final DataInputStream in) {
        try {
            this.formStack = new Stack();
            this.deleteAll();
            expectBytes(in, binaryXhtmlMarker);
            final String title = in.readUTF();
            if (title != null && title.length() != 0) {
                this.setTitle(title);
            }
            else {
                this.setTitle(null);
            }
            in.readInt();
            while (this.renderElement(in)) {}
            this.formStack = null;
            this.append("\n\n.");
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads one tag byte followed by that tag's fields and returns false at the end of the stream.
     * Tags: 0 text, 1 link, 2 image, 3 linked image, 4 line break, 5 open form, 6 close form, 7
     * hidden field, 8 text field, 9 password field, 10 choice group, 11 submit button. Any other
     * byte throws.
     */
    private boolean renderElement(final DataInputStream in) {
        try {
            final int element = in.read();
            if (element == -1) {
                return false;
            }
            switch (element) {
                case 0: {
                    final int color = in.readInt();
                    final byte style = in.readByte();
                    final byte size = in.readByte();
                    final String family = in.readUTF();
                    final String text = in.readUTF();
                    final StringItem stringItem = new StringItem(null, text);
                    applyFont(stringItem, style, size, family);
                    stringItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                    this.append(stringItem);
                    break;
                }
                case 1: {
                    final int color = in.readInt();
                    final byte style = in.readByte();
                    final byte size = in.readByte();
                    final String family = in.readUTF();
                    final String text = in.readUTF();
                    final String url = in.readUTF();
                    final String target = in.readUTF();
                    final StringItem stringItem = new StringItem(null, text, Item.HYPERLINK);
                    stringItem.setDefaultCommand(this.clickCommand);
                    stringItem.setItemCommandListener(new LinkListener(this, url, target));
                    applyFont(stringItem, style, size, family);
                    stringItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                    this.append(stringItem);
                    break;
                }
                case 2: {
                    // The image comes as a nested content entry. onContent decodes it into adImage
                    // and imageHeaders, which are then appended and cleared.
                    readResponseEntry(in, this);
                    this.appendImage(this.adImage, this.imageHeaders, null, null);
                    this.adImage = null;
                    break;
                }
                case 3: {
                    readResponseEntry(in, this);
                    final String url = in.readUTF();
                    final String target = in.readUTF();
                    this.appendImage(this.adImage, this.imageHeaders, url, target);
                    this.adImage = null;
                    break;
                }
                case 4: {
                    final StringItem separator = new StringItem(null, " \n");
                    separator.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
                    this.append(separator);
                    break;
                }
                case 5: {
                    final String title = in.readUTF();
                    final String action = in.readUTF();
                    // addElement puts the form at the top, the same place push would, so later
                    // inputs and buttons attach to it.
                    this.formStack.addElement(new PageForm(this, title, action));
                    break;
                }
                case 6: {
                    if (!this.formStack.isEmpty()) {
                        // Closing with no open form is ignored rather than failing on an empty
                        // stack.
                        this.formStack.pop();
                        break;
                    }
                    break;
                }
                case 7: {
                    final String name = in.readUTF();
                    final String value = in.readUTF();
                    this.addToCurrentForm(new HiddenInput(name, value));
                    break;
                }
                case 8: {
                    final String label = in.readUTF();
                    final String name = in.readUTF();
                    final int maxSize = in.readInt();
                    // A negative maximum size means 255 characters.
                    final TextInput field = new TextInput(label, name, (maxSize < 0) ? 255 : maxSize, TextField.ANY);
                    field.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                    this.append(field);
                    this.addToCurrentForm(field);
                    break;
                }
                case 9: {
                    final String label = in.readUTF();
                    final String name = in.readUTF();
                    final int maxSize = in.readInt();
                    final TextInput field = new TextInput(label, name, (maxSize < 0) ? 255 : maxSize, TextField.PASSWORD);
                    field.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                    this.append(field);
                    this.addToCurrentForm(field);
                    break;
                }
                case 10: {
                    final String title = in.readUTF();
                    final int choicesCount = in.readInt();
                    // A negative count is rejected before arrays of that size are created.
                    if (choicesCount < 0) {
                        throw new IOException("Input binary is not valid.  InputChoiceCount must be a positive number.");
                    }
                    final String[] ids = new String[choicesCount];
                    final String[] texts = new String[choicesCount];
                    for (int i = 0; i < choicesCount; ++i) {
                        ids[i] = in.readUTF();
                        texts[i] = in.readUTF();
                    }
                    this.addChoiceGroup(title, ids, texts);
                    break;
                }
                case 11: {
                    final String text = in.readUTF();
                    final StringItem item = new StringItem(null, text, Item.BUTTON);
                    // A button inside a form uses that PageForm as its item listener and submits
                    // it; outside a form the button is drawn but does nothing.
                    if (!this.formStack.isEmpty()) {
                        item.setDefaultCommand(this.clickCommand);
                        item.setItemCommandListener((PageForm)this.formStack.peek());
                    }
                    item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                    this.append(item);
                    break;
                }
                default: {
                    throw new IOException(new StringBuffer().append("Input binary is not valid.  Invalid Element ").append(element).toString());
                }
            }
            return true;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Wraps the raw body so readResponses can read markers, UTF strings and longs.
     */
    private static void readResponsesFrom(final InputStream stream, final ContentHandler handler) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        readResponses(in, handler);
    }

    /**
     * A true result from platformRequest means the request is served only after the MIDlet exits,
     * so the MIDlet destroys itself. An unsupported URL goes to showException, which shows it only
     * in debug mode.
     */
    private void openPlatformUrl(final String url) {
        try {
            if (this.midlet.platformRequest(url)) {
                this.midlet.notifyDestroyed();
            }
        }
        catch (ConnectionNotFoundException e) {
            this.showException(e);
        }
    }

    /**
     * Replaces the screen with a prompt to allow network access, plus Exit and a Help link that
     * opens in the platform browser.
     */
    final void showNetworkError() {
        this.setTitle("Error");
        this.deleteAll();
        this.append("Please allow network access.");
        this.addCommand(this.exitCommand);
        this.addCommand(new LinkCommand(null, Command.ITEM, 1, "http://portal.example/Phone/help.asp", "_blank", "Help"));
        this.setCurrent(this);
    }

    public final void removeCommand(final Command command) {
        super.removeCommand(command);
        this.commands.removeElement(command);
    }

    /**
     * Lets the ad cache finish its pending work first, then shows a loading form and resumes the
     * wrapper. Unlike alertError, a failure here is always shown to the user.
     */
    public final void run() {
        try {
            this.adManager.runPending();
            this.setCurrent(new Form("Loading Game"));
            this.wrapper.resumeAfterCheck();
        }
        catch (Exception ex) {
            this.showAlert("Error", new StringBuffer().append("Application cannot start because an exception was thrown.  ").append(ex.toString()).toString(), AlertType.ERROR);
        }
    }

    public final void setWrapper(final WRAPPER wrapper) {
        this.wrapper = wrapper;
    }

    public final void setGameId(final String gameId) {
        this.gameId = gameId;
    }

    final void setTransactionId(final String transactionId) {
        this.transactionId = transactionId;
    }

    final void restoreCommands() {
        for (int i = 0; i < this.commands.size(); ++i) {
            super.addCommand((Command)this.commands.elementAt(i));
        }
    }

    final void showException(final Exception ex) {
        this.alertError(ex.toString());
    }

    private void alertError(final String ex) {
        this.alertError("Error", ex);
    }

    /**
     * Errors are shown only in debug mode; otherwise they are dropped without a message.
     */
    private void alertError(final String title, final String message) {
        if (this.debugMode) {
            this.showAlert(title, message, AlertType.ERROR);
        }
    }

    /**
     * The alert stays until the user dismisses it, and then this form is shown again.
     */
    private void showAlert(final String title, final String message, final AlertType type) {
        final Alert alert = new Alert(title, message, null, type);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this.midlet).setCurrent(alert, this);
    }

    /**
     * Loads the ad stored under "AdCache" plus the current slot number, for example "AdCache3" for
     * slot 3, and advances the index. Every ad but the last gets Continue. The last gets Goto Game
     * at startup and Exit otherwise. Example with two slots: the first call leaves index 1 and
     * Continue, the second leaves index 2 and the final command.
     */
    private void showNextAd() {
        final String slotId = new StringBuffer().append("AdCache").append(this.adSlotIds[this.adIndex]).toString();
        final Object[] record = this.adManager.nextAd(this, slotId);
        Command currentCommand = this.nextAdCommand;
        ++this.adIndex;
        if (this.adIndex >= this.adSlotIds.length) {
            if (this.isStartup) {
                currentCommand = this.gotoGameCommand;
            }
            else {
                currentCommand = this.endCommand;
            }
        }
        // Continue is taken off first so it is never added twice; the finally block adds the
        // chosen command back even when loading fails.
        this.removeCommand(this.nextAdCommand);
        this.setTitle("Loading");
        try {
            // A record must be a pair of content type and bytes; anything else is reported as a
            // failed load.
            if (record == null || record.length != 2 || record[0] == null || record[1] == null) {
                throw new Exception(new StringBuffer().append("Failed to load ad from record store: ").append(slotId).toString());
            }
            final String contentType = (String)record[0];
            final byte[] content = (byte[])record[1];
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
            // An XHTML ad renders into this form. An image ad draws on a MenuCanvas that carries
            // the chosen command and sends it to this listener. Any other type shows nothing new.
            if (contentType.equals("application/vnd.hovr.binary+xhtml")) {
                readResponseEntry(in, this);
                this.setCurrent(this);
            }
            else if (contentType.startsWith("image")) {
                final MenuCanvas canvas = new MenuCanvas(this);
                readResponseEntry(in, canvas);
                canvas.addCommand(currentCommand);
                canvas.setCommandListener(this);
                this.setCurrent(canvas);
            }
            AdCache.saveTocEntry('a', this.transactionId);
        }
        catch (Exception ex) {
            this.showException(ex);
        }
        finally {
            this.addCommand(currentCommand);
        }
    }

    private void setCurrent(final Displayable displayable) {
        Display.getDisplay(this.midlet).setCurrent(displayable);
    }

    /**
     * Security failures become the network access screen; other failures are reported and leave a
     * Goto Game command so the user can continue.
     */
    final void handleError(final Exception e) {
        if (e instanceof SecurityException) {
            this.showNetworkError();
        }
        else {
            this.showException(e);
            this.addCommand(this.gotoGameCommand);
        }
    }

    /**
     * Start always comes first. Stored options follow the marker until a read fails, usually at
     * end of data, which ends the loop through the ignored exception. Each option's id and size
     * are read but not used, and its order becomes the command priority. With no stored option,
     * Login, Community, Help and Exit are added, giving five commands.
     */
    private Vector buildCommandList() {
        final Vector menu = new Vector();
        menu.addElement(new LinkCommand("cmd:start", "Start", Command.ITEM, 0));
        DataInputStream store = null;
        try {
            store = AdCache.getTocStream();
            expectBytes(store, menuOptionsMarker);
            while (true) {
                final String id = store.readUTF();
                final int size = store.readByte();
                final int order = store.readByte();
                final String uri = store.readUTF();
                final String target = store.readUTF();
                final String text = store.readUTF();
                menu.addElement(new LinkCommand(null, Command.ITEM, order, uri, target, text));
            }
        }
        catch (Exception ex) {}
        finally {
            closeInput(store);
        }
        if (menu.size() == 1) {
            menu.addElement(new LinkCommand("cmd:login", "Login", Command.ITEM, 1));
            menu.addElement(new LinkCommand("cmd:community", "Community", Command.ITEM, 2));
            menu.addElement(new LinkCommand("cmd:help", "Help", Command.ITEM, 3));
            menu.addElement(new LinkCommand("cmd:exit", "Exit", Command.ITEM, 4));
        }
        return menu;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to the type parameter lets a checked exception pass unchecked, and the
        // RuntimeException return type lets callers write throw sneakyThrow(t) so their branch
        // ends in a throw.
        throw (T) thrown;
    }
}
