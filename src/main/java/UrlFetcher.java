/*
 * Runs a single HTTP request as a Task. execute passes the app, this object as the
 * ResponseHandler, the URL and the optional post data to AdContentActivity.requestUrl, and
 * handleHttpResponse passes the status, content type, URI and body stream straight on to the app.
 */
import java.io.InputStream;

final class UrlFetcher
    extends Task
    implements ResponseHandler
{

    // ------------------------------------------------------------------------
    //                                                                     State
    // ------------------------------------------------------------------------

    private final String url;
    private final String postData;


    public UrlFetcher(AdContentActivity app, String url, String postData)
    {
        super(app);
        this.url = url;
        this.postData = postData;
    }

    protected final void execute()
    {
        // Registers itself as the handler, so the response comes back through handleHttpResponse
        // below.
        AdContentActivity.requestUrl(app, this, url, postData);
    }

    public final void handleHttpResponse(int status, String contentType, String uri,
                                 InputStream data)
    {
        app.handleHttpResponse(status, contentType, uri, data);
    }
}
