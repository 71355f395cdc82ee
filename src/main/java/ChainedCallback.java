/**
 * Wraps an optional AdCallback with the app's command handling. On success or error it restores
 * the app's commands before forwarding, and on finish it removes menu commands before forwarding.
 * With no next callback, errors go to app.handleError and success and finish stop here.
 */
final class ChainedCallback
    implements AdCallback
{
    // ------------------------------------------------------------------------
    //                                                                     State
    // ------------------------------------------------------------------------

    private final AdContentActivity app;
    private final AdCallback next;


    // ------------------------------------------------------------------------
    //                                                             Constructors
    // ------------------------------------------------------------------------

    public ChainedCallback(AdContentActivity app, AdCallback next)
    {
        this.app = app;
        this.next = next;
    }


    // ------------------------------------------------------------------------
    //                                                      Implemented Methods
    // ------------------------------------------------------------------------

    public final void onSuccess()
    {
        app.restoreCommands();
        if (next != null) {
            next.onSuccess();
        }
    }

    public final void onError(Exception ex)
    {
        app.restoreCommands();
        if (next != null) {
            next.onError(ex);
        } else {
            app.handleError(ex);
        }
    }

    public final void onFinish()
    {
        app.removeMenuCommands();
        if (next != null) {
            next.onFinish();
        }
    }
}
