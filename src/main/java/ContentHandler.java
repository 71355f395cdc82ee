import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives the entries of a response set: onStart, one onContent for each entry, then onEnd.
 */
interface ContentHandler
{
    void onStart();

    /**
     * Called once per entry, between onStart and onEnd.
     */
    void onContent(Hashtable headers, String contentType, long contentLength, InputStream is)
        throws IOException;

    void onEnd();
}
