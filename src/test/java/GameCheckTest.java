/*
 * Checks what SOFT2 does with the current word on a board whose top row is set by hand after each
 * new game. A scored word clears and frees its cells. A repeat sets scrollIndex instead. A
 * two-letter word is kept without an error, and caz sets errorTime. The untimed game scores
 * differently.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class GameCheckTest
{
    private WordGameCanvas game;

    /** Selects the cells of the top row at the given columns, from the top left corner. */
    private void select(int... columns) throws InterruptedException
    {
        // Tracks the cursor locally, starting from the game's fields, so keys are sent without
        // rereading them.
        int[] cursor = {(Integer)Phone.get(game, "cursorCol"), (Integer)Phone.get(game, "cursorRow")};
        for (; cursor[1] > 0; cursor[1]--) {
            Phone.keys(Phone.UP);
        }
        for (int column : columns) {
            // RIGHT wraps from column 3 to 0, so moving forward always reaches the wanted column.
            for (; cursor[0] != column; cursor[0] = (cursor[0] + 1) % 4) {
                Phone.keys(Phone.RIGHT);
            }
            Phone.keys(Phone.FIRE);
        }
    }

    private void newGame(boolean timed) throws InterruptedException
    {
        Phone.keys(Phone.FIRE);
        // Without DOWN the second FIRE starts the timed game; with it, the entry below is chosen.
        if (!timed) {
            Phone.keys(Phone.DOWN);
        }
        Phone.keys(Phone.FIRE);
        // The dealt array is changed in place, so the game sees these letters; code 2 is 'a' + 2.
        int[] board = (int[])Phone.get(game, "board");
        // c a t z in the top row
        board[0] = 2;
        board[1] = 0;
        board[2] = 19;
        board[3] = 25;
    }

    @Test
    public void checkScoresListedWordsFlagsOthersAndClearFreesTheCells() throws Exception
    {
        game = Phone.startGame();
        newGame(true);
        select(0, 1, 2);
        Phone.keys(Phone.SOFT2);
        // The expected timed score works out to 3 * 160 = 480.
        Phone.waitFor(() -> WordGameCanvas.score == 3 * (100 + 20 * 3));
        assertEquals("", Phone.get(game, "currentWord"));
        // After scoring, the word is empty and board[0] is the plain code 2 again, not 2 - 1000.
        assertEquals(2, ((int[])Phone.get(game, "board"))[0]);

        select(0, 1, 2);
        Phone.keys(Phone.SOFT2);
        // The same word a second time sets scrollIndex to 2 instead of scoring; SOFT1 then clears
        // the word and frees the cells.
        assertEquals(2, Phone.get(game, "scrollIndex"));
        Phone.keys(Phone.SOFT1);
        assertEquals("", Phone.get(game, "currentWord"));
        assertEquals(2, ((int[])Phone.get(game, "board"))[0]);

        select(0, 1);
        Phone.keys(Phone.SOFT2);
        // The two letters stay selected and errorTime stays 0.
        assertEquals("ca", Phone.get(game, "currentWord"));
        assertEquals(0L, Phone.get(game, "errorTime"));

        select(3);
        Phone.keys(Phone.SOFT2);
        // Adding z gives caz, which sets errorTime and keeps the word.
        assertNotEquals(0L, Phone.get(game, "errorTime"));
        assertEquals("caz", Phone.get(game, "currentWord"));

        // Key code 42 is '*', which returns to the menu at entry 0; DOWN moves to the next entry
        // before the untimed game starts.
        Phone.keys(42);
        Phone.keys(Phone.DOWN);
        newGame(false);
        select(0, 1, 2);
        Phone.keys(Phone.SOFT2);
        // The untimed game scores the same word as 1.
        Phone.waitFor(() -> WordGameCanvas.score == 1);
    }
}
