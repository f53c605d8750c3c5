/*
 * Checks the clear command on the High Scores screen. The test sets two level scores in the
 * canvas's array and opens the screen from the menu. Answering No to the confirmation keeps the
 * scores, and answering Yes zeroes them.
 */
package Pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest extends GameHarness {

    @Test
    public void clearThenYesZeroesTheScoresAndNoKeepsThem() throws Exception {
        skipSplash();
        // The reflected field is the canvas's own array, so these writes reach the screen, and the
        // later checks see the canvas zero it in place.
        int[] scores = (int[]) get("bestScores");
        scores[0] = 9000;
        scores[3] = 50000;
        choose(3);
        assertEquals(3, MainCanvas.gameState);
        // One line a level; only the levels with a score count
        assertEquals(2, get("scoreCount"));

        // The left soft key asks before clearing, which is state 12. The right soft key answers No
        // and returns to state 3.
        keys(SOFT_LEFT);
        assertEquals(12, MainCanvas.gameState);
        keys(SOFT_RIGHT);
        assertEquals(3, MainCanvas.gameState);
        assertArrayEquals(new int[] {9000, 0, 0, 50000, 0}, scores);

        // The first press asks again and the second answers Yes.
        keys(SOFT_LEFT, SOFT_LEFT);
        assertEquals(3, MainCanvas.gameState);
        assertArrayEquals(new int[5], scores);
        assertEquals(0, get("scoreCount"));
        // With nothing to clear the left soft key does nothing
        keys(SOFT_LEFT);
        assertEquals(3, MainCanvas.gameState);
        keys(SOFT_RIGHT);
        assertEquals(1, MainCanvas.gameState);
    }
}
