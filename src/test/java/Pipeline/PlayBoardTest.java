/*
 * Types a board number on the Play Board screen and solves that board. A board picked by number
 * counts as custom: finishing it sets no new high score and leaves every best score at zero.
 */
package Pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayBoardTest extends GameHarness {

    @Test
    public void typedNumberLoadsThatBoardAsACustomBoardWithoutScore() throws Exception {
        skipSplash();
        choose(6);
        assertEquals(6, MainCanvas.gameState);
        // With nothing typed, the left soft key stays on this screen.
        keys(SOFT_LEFT);
        assertEquals(6, MainCanvas.gameState);
        // The result is 937: neither the leading 0 nor the fourth digit is kept.
        keys('0', '9', '3', '7', '1');
        assertEquals("937", get("numberInput"));
        // The right soft key removes the last digit, so 8 replaces the 7.
        keys(SOFT_RIGHT, '8');
        assertEquals("938", get("numberInput"));

        keys(SOFT_LEFT);
        assertEquals(10, MainCanvas.gameState);
        PuzzleBoard board = canvas.board;
        assertTrue(board.customBoard);
        assertEquals(937, board.code);
        // A Master board, on its side on the tall screen
        assertEquals(4, board.level);
        assertEquals(11, board.rowCount);

        // drawAllButLast draws the other pipes and returns the last one, which drawPipe then
        // draws.
        drawPipe(drawAllButLast(Solver.solve(board)));
        assertTrue(board.done);
        assertTrue((Boolean) get("levelFinished"));
        assertFalse(canvas.newHighScore);
        assertArrayEquals(new int[5], (int[]) get("bestScores"));
    }
}
