import java.io.InputStream;

/**
 * Task that fetches one URL and hands the HTTP response to the app.
 */
final class UrlFetcher
    extends Task
    implements ResponseHandler
{

    // ------------------------------------------------------------------------
    //                                                                     State
    // ------------------------------------------------------------------------

    private final String url;
    private final String mimeType;


    public UrlFetcher(AdContentActivity app, String url, String mimeType)
    {
        super(app);
        this.url = url;
        this.mimeType = mimeType;
    }

    protected final void execute()
    {
        // Runs on the task, so the request does not run on the thread that created it.
        AdContentActivity.requestUrl(app, this, url, mimeType);
    }

    public final void handleHttpResponse(int code, String phrase, String contentType,
                                 InputStream is)
    {
        // Every status code goes to the app, including errors.
        app.handleHttpResponse(code, phrase, contentType, is);
    }
}
