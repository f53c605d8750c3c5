/*
 * Plays a whole Beginner game. It draws every pipe but the last, sets the clock back ninety
 * seconds, and draws the last. It then checks the time-based score and that the score becomes the
 * level's best.
 */
package Pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameHarness {

    @Test
    public void solvingABeginnerBoardScoresItByTimeAndKeepsTheHighScore() throws Exception {
        skipSplash();
        choose(1);
        assertEquals(10, MainCanvas.gameState);
        PuzzleBoard board = canvas.board;
        assertEquals(0, board.level);
        assertFalse(board.customBoard);

        int[][] last = drawAllButLast(Solver.solve(board));
        assertFalse(board.done);
        // Ninety seconds of play: the first minute costs 100 a second, the rest 30 a second
        set("startTime", System.currentTimeMillis() - 90000);
        drawPipe(last);

        assertTrue(board.done);
        assertTrue((Boolean) get("levelFinished"));
        assertTrue(canvas.onMenu);
        // Worked at 900 tenths: 10000 - 6000 - (900 - 600) * 3 = 3100.
        int tenths = (int) (canvas.playTime / 100);
        assertEquals(10000 - 6000 - (tenths - 600) * 3, get("score"));
        assertTrue(canvas.newHighScore);
        // Index 0 is the Beginner level that was played.
        assertEquals(get("score"), ((int[]) get("bestScores"))[0]);
    }
}
