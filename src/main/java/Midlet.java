import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Midlet for launching the game.
 */
public class Midlet extends MIDlet
{
    // private
    private WordGameCanvas gameCanvas;
    
    // ------------------------------------------------------------------------
    //                                                             Constructors
    // ------------------------------------------------------------------------
    
    public Midlet()
    {
    }

    // ------------------------------------------------------------------------
    //                                                       Implemented Methods
    // ------------------------------------------------------------------------

    public void startApp()
    {
        // A resume after pause shows the running game again instead of starting a second game loop.
        if (gameCanvas != null) {
            Display.getDisplay(this).setCurrent(gameCanvas);
            return;
        }
        // Launch the game
        gameCanvas = new WordGameCanvas(this);
        // The canvas must be current before its thread starts, so the first frames paint onto a
        // visible screen.
        Display.getDisplay(this).setCurrent(gameCanvas);
        new Thread(gameCanvas).start();
    }

    public void pauseApp()
    {
        
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
