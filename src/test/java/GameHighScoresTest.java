/*
 * Checks the high score screen opened from the menu, and that a paused game's score is neither
 * shown there nor saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameHighScoresTest
{
    @Test
    public void menuShowsTheSavedListWithoutThePausedGamesScore() throws Exception
    {
        WordGameCanvas game = Phone.startGame();
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> game.state == 2);
        // Before any game is played, the only entry is 15000.
        assertArrayEquals(new String[] {"15000"}, (String[])Phone.get(game, "highScores"));

        Phone.keys(Phone.SOFT1, Phone.FIRE, Phone.FIRE);
        WordGameCanvas.score = 480;
        // '*' pauses the game holding 480 points before the list is opened again.
        Phone.keys('*', Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> game.state == 2);
        assertArrayEquals(new String[] {"15000"}, (String[])Phone.get(game, "highScores"));
        // The stored text keeps a trailing comma, which split leaves out.
        assertEquals("15000,", new RecordStorage().readData());
    }
}
