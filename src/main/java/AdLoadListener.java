import javax.microedition.lcdui.Command;

/**
 * Callback of an ad page request made without the ad cache: once the page is in, or has failed,
 * its command lets the user go on.
 */
final class AdLoadListener
    implements AdCallback
{
    private final AdContentActivity app;
    private final Command command;

    public AdLoadListener(AdContentActivity app, Command command)
    {
        this.app = app;
        this.command = command;
    }

    public final void onSuccess()
    {
        app.addCommand(command);
    }

    public final void onError(Exception ex)
    {
        // The command is added on failure too, so the user is never left without a way on.
        app.showException(ex);
        app.addCommand(command);
    }

    public final void onFinish()
    {
    }
}
