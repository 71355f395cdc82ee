/**
 * Told how a request made with loadScreen ended.
 */
interface AdCallback
{
    void onSuccess();

    /**
     * Receives the exception that ended the request.
     */
    void onError(Exception ex);

    void onFinish();
}
