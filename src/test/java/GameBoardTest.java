/*
 * Drives the word game by keys from its menu into a new game and checks the deal of 16 letter
 * codes 0 to 25. It then checks that FIRE on a cell adds its letter and marks the cell by
 * subtracting 1000, and that a word stops at seven letters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameBoardTest
{
    @Test
    public void newGameDealsSixteenLettersAndSelectMarksUpToSevenCells() throws Exception
    {
        WordGameCanvas game = Phone.startGame();
        // The first FIRE moves to state 3 and the second starts the game in state 1.
        Phone.keys(Phone.FIRE);
        assertEquals(3, game.state);
        Phone.keys(Phone.FIRE);
        assertEquals(1, game.state);
        int[] board = (int[])Phone.get(game, "board");
        assertEquals(16, board.length);
        for (int letter : board) {
            assertTrue(letter >= 0 && letter < 26);
        }
        // The cursor moves wrap around the 4x4 board and end at column 3, row 3, which is board
        // index 3 * 4 + 3 = 15.
        Phone.keys(Phone.LEFT);
        Phone.keys(Phone.LEFT);
        Phone.keys(Phone.UP);
        Phone.keys(Phone.UP);
        assertEquals(3, Phone.get(game, "cursorCol"));
        assertEquals(3, Phone.get(game, "cursorRow"));
        int first = board[15];
        // Two presses on the same cell leave one letter in the word and the cell marked.
        Phone.keys(Phone.FIRE);
        Phone.keys(Phone.FIRE);
        assertEquals("" + (char)('a' + first), Phone.get(game, "currentWord"));
        assertEquals(first - 1000, board[15]);
        // Eight more moves and presses, with one step down, ask for more than seven letters; both
        // the word and the count of marked cells stop at seven.
        for (int i = 0; i < 8; i++) {
            Phone.keys(Phone.RIGHT);
            if (i == 3) {
                Phone.keys(Phone.DOWN);
            }
            Phone.keys(Phone.FIRE);
        }
        assertEquals(7, ((String)Phone.get(game, "currentWord")).length());
        int used = 0;
        for (int letter : board) {
            used += letter < 0 ? 1 : 0;
        }
        assertEquals(7, used);
    }
}
