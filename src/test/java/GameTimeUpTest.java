/*
 * Ends timed games early by moving startTime back 180 s. It checks that the score is merged into
 * the saved list in descending order and highlighted at its place. It also checks that the score
 * is not merged again when the list is reopened from the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTimeUpTest
{
    @Test
    public void timeTrialEndMergesTheScoreIntoTheSavedList() throws Exception
    {
        WordGameCanvas game = Phone.startGame();
        Phone.keys(Phone.FIRE, Phone.FIRE);
        WordGameCanvas.score = 20000;
        // Moving the start 180000 ms into the past lets the game end without waiting.
        Phone.set(game, "startTime", System.currentTimeMillis() - 180000);
        Phone.waitFor(() -> game.state == 2);
        assertArrayEquals(new String[] {"20000", "15000"}, (String[])Phone.get(game, "highScores"));
        // 20000 beats 15000, so it goes first and highlightIndex is 0.
        assertEquals(0, Phone.get(game, "highlightIndex"));
        assertTrue((Integer)Phone.get(game, "highlightTimer") > 0);
        assertEquals("20000,15000,", new RecordStorage().readData());
        Phone.keys(Phone.SOFT1);
        assertEquals(0, game.state);

        // a score below every entry goes at the end
        Phone.keys(Phone.FIRE, Phone.FIRE);
        WordGameCanvas.score = 700;
        Phone.set(game, "startTime", System.currentTimeMillis() - 180000);
        Phone.waitFor(() -> game.state == 2);
        assertEquals("20000,15000,700,", new RecordStorage().readData());
        // 700 is below both entries, so it lands at index 2.
        assertEquals(2, Phone.get(game, "highlightIndex"));

        // the list seen again from the menu does not take that score once more
        Phone.keys(Phone.SOFT1, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> game.state == 2);
        assertEquals("20000,15000,700,", new RecordStorage().readData());
    }
}
