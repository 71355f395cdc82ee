/*
 * Checks the splash: state 4 at first, progress strictly between 0 and 100 while images load, then
 * the menu with letter and scroll images set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameStartTest
{
    @Test
    public void splashShowsTheProgressWhileImagesLoadThenTheMenu() throws Exception
    {
        Phone.start("Midlet");
        WordGameCanvas game = Phone.screen(WordGameCanvas.class);
        assertEquals(4, game.state);
        Phone.waitFor(() -> game.loadProgress > 0 && game.loadProgress < 100);
        Phone.waitFor(() -> game.state == 0);
        assertNotNull(game.letterImages[0]);
        assertNotNull(game.scrollImages[2]);
    }
}
