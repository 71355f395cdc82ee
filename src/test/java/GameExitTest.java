import org.junit.Test;

public class GameExitTest
{
    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception
    {
        Phone.startGame();
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.waitFor(Phone::ended);
    }
}
