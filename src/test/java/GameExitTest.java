/*
 * Checks that choosing exit from the game's menu ends the MIDlet.
 */
import org.junit.Test;

public class GameExitTest
{
    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception
    {
        Phone.startGame();
        Phone.exitGame();
        Phone.waitFor(Phone::ended);
    }
}
