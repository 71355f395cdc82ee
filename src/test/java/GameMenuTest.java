/*
 * Checks menu moves: the cursor starts at 1, UP wraps to 4 and DOWN wraps back to 1 without
 * stopping at 0, and entry 3 opens state 5, which SOFT1 leaves for the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMenuTest
{
    @Test
    public void menuWrapsSkipsTheHiddenContinueAndAboutGoesBack() throws Exception
    {
        WordGameCanvas game = Phone.startGame();
        assertEquals(1, Phone.get(game, "menuIndex"));
        Phone.keys(Phone.UP);
        Phone.waitFor(() -> Phone.get(game, "menuIndex").equals(4));
        Phone.keys(Phone.DOWN);
        Phone.waitFor(() -> Phone.get(game, "menuIndex").equals(1));
        Phone.keys(Phone.DOWN);
        Phone.keys(Phone.DOWN);
        assertEquals(3, Phone.get(game, "menuIndex"));
        Phone.keys(Phone.FIRE);
        assertEquals(5, game.state);
        Phone.keys(Phone.SOFT1);
        assertEquals(0, game.state);
    }
}
