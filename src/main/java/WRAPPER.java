import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** MIDlet that runs the ad check before the game starts. */

public class WRAPPER
    extends Midlet
{

    // ------------------------------------------------------------------------
    //                                                            Static State
    // ------------------------------------------------------------------------

    /**
     * Starts the ad check for the given MIDlet if it is a WRAPPER;
     * any other MIDlet is destroyed.
     */

    public static void checkLicense(final MIDlet midlet)
    {
        // Only a WRAPPER can be handed to the ad check; any other MIDlet ends at once.
        if (midlet instanceof WRAPPER) {
            // Static flag, shared by every instance; while true, startApp does nothing.
            checking = true;
            final AdContentActivity app = new AdContentActivity(midlet);
            app.setGameId("YOUR_APP_ID");
            app.setWrapper((WRAPPER)midlet);
            app.checkAdsAndStart();
        } else {
            midlet.notifyDestroyed(); // this will signal back failure
        }
    }
    
    
    // ------------------------------------------------------------------------
    //                                                              Public API
    // ------------------------------------------------------------------------


    /**
     * Ends the game.
     */
    public final void exitApp()
    {
        checking = false;
        notifyDestroyed();
    }


    // ------------------------------------------------------------------------
    //                                                       Overrides MIDlet
    // ------------------------------------------------------------------------

    /**
     * On the first start runs the ad check; afterwards restores the
     * previous screen and starts the game.
     */

    public void startApp()
    {
        if (initialized) {
            if (!checking) {
                if (previousScreen != null) {
                    // Restores the screen that was showing before the ad check replaced it.
                    Display.getDisplay(this).setCurrent(previousScreen);
                }
                try {
                    // Exceptions from the game start are swallowed, so a failed launch leaves the
                    // current screen as it is.
                    super.startApp();
                } catch (final Exception ex) {
                }
            }
        } else {
            // The first call only starts the ad check; the game starts later through
            // resumeAfterCheck.
            checking = true;
            initialized = true;
            // Saved here because showCommandMenu changes the current screen.
            previousScreen = Display.getDisplay(this).getCurrent();
            final AdContentActivity app = new AdContentActivity(this);
            app.setGameId("YOUR_APP_ID");
            app.setWrapper(this);
            app.showCommandMenu();
        }
    }

    /**
     * Resumes the game once the ad check is done.
     */

    public final void resumeAfterCheck()
    {
        // Must be cleared before startApp, or startApp would skip the game start.
        checking = false;
        try {
            startApp();
        } catch (final Exception ex) {
            // Rethrown as an Error, which the catch in startApp does not catch, so the failure
            // reaches the caller.
            throw new Error(ex.getMessage());
        }
    }

    
    // ------------------------------------------------------------------------
    //                                                              Private API
    // ------------------------------------------------------------------------
    
    private Displayable previousScreen;
    private boolean initialized;
    private static boolean checking;
}
