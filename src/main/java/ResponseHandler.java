import java.io.InputStream;

/**
 * Receives the response to one request made through the gateway.
 */
interface ResponseHandler
{
    /**
     * status is the HTTP status code of the response.
     */
    void handleHttpResponse(int status, String contentType, String uri, InputStream data);
}
