/*
 * Checks that leaving a game with the right soft key adds a selected Continue row at the top of
 * the menu. Choosing that row returns the same board, with its pipe, cursor and mode byte for
 * byte.
 */
package Pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LeaveBoardTest extends GameHarness {

    @Test
    public void aSoftKeyLeavesTheBoardAndContinueBringsItBack() throws Exception {
        newGameWithOnePipe();
        PuzzleBoard board = canvas.board;
        int code = board.code;
        byte[] drawn = boardState();

        keys(SOFT_RIGHT);
        assertEquals(1, MainCanvas.gameState);
        assertEquals("Continue", menu()[0]);
        assertEquals(0, get("selectedIndex"));

        // Digit 0 picks row 0 now that Continue is shown.
        choose(0);
        assertEquals(10, MainCanvas.gameState);
        assertFalse(canvas.onMenu);
        assertEquals(code, board.code);
        assertArrayEquals(drawn, boardState());
    }
}
