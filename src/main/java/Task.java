/**
 * Work run on the loader thread; the callback hears whether it succeeded.
 */
abstract class Task
    implements Runnable
{
    protected final AdContentActivity app;
    private AdCallback callback;

    protected Task(AdContentActivity app)
    {
        this.app = app;
    }

    /**
     * Keeps the callback that run() reports to.
     */
    public final void execute(AdCallback callback)
    {
        // Must be called before run, or run fails on a null callback.
        this.callback = callback;
    }

    protected abstract void execute();

    public final void run()
    {
        try {
            execute();
        } catch (final Exception ex) {
            callback.onError(ex);
            return;
        }
        // Outside the try, so a failure inside onSuccess is never reported through onError as
        // well.
        callback.onSuccess();
    }
}
