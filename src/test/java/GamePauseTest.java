/*
 * Checks that '#' shuffles the board for 1000 points only while the score allows it. It then
 * checks each way of pausing: the '*' key, another screen being shown, and the platform pausing
 * and restarting the MIDlet. Each one returns to the menu and resumes the same board.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GamePauseTest
{
    @Test
    public void shuffleCostsAThousandAndPauseResumesTheSameBoard() throws Exception
    {
        WordGameCanvas game = Phone.startGame();
        Phone.keys(Phone.FIRE, Phone.FIRE);
        int[] board = (int[])Phone.get(game, "board");
        int[] before = board.clone();
        WordGameCanvas.score = 1500;
        // 1500 - 1000 = 500, and the letters change in the same array.
        Phone.keys('#');
        assertEquals(500, WordGameCanvas.score);
        assertFalse(java.util.Arrays.equals(before, board));
        // At 500 a second '#' leaves the score at 500.
        Phone.keys('#');
        assertEquals(500, WordGameCanvas.score);

        Phone.keys('*');
        assertEquals(0, game.state);
        // Pausing puts the cursor on entry 0, which FIRE then uses to continue.
        assertEquals(0, Phone.get(game, "menuIndex"));
        int left = (Integer)Phone.get(game, "savedTime");
        before = board.clone();
        Phone.keys(Phone.FIRE);
        assertEquals(1, game.state);
        // Resuming sets timeLimit to the savedTime taken at the pause.
        assertEquals(left, Phone.get(game, "timeLimit"));
        assertArrayEquals(before, (int[])Phone.get(game, "board"));

        // Showing a plain Form hides the canvas, which pauses the game.
        Display.getDisplay(Phone.midlet).setCurrent(new Form("Call"));
        Phone.waitFor(() -> game.state == 0);
        Display.getDisplay(Phone.midlet).setCurrent(game);
        // Waits until the canvas is current again before sending keys.
        Phone.waitFor(() -> Phone.current() == game);
        Phone.keys(Phone.FIRE);
        assertEquals(1, game.state);
        assertArrayEquals(before, (int[])Phone.get(game, "board"));

        // the phone pauses the MIDlet and starts it again: showing the canvas again hides it
        // first, which pauses the game; the same game then goes on
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        access.pauseApp();
        access.startApp();
        Phone.waitFor(() -> game.state == 0);
        // After startApp the same canvas object is on screen, not a new one.
        assertSame(game, Phone.current());
        Phone.keys(Phone.FIRE);
        assertEquals(1, game.state);
        assertArrayEquals(before, (int[])Phone.get(game, "board"));
    }
}
