/*
 * Pages through Instructions with the left soft key until the text ends. It then checks that one
 * more press moves on to state 7, and that the right soft key returns to the menu.
 */
package Pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest extends GameHarness {

    @Test
    public void moreTurnsThePagesThenShowsTheControlsThenAboutAndBackLeaves() throws Exception {
        skipSplash();
        choose(2);
        assertEquals(2, MainCanvas.gameState);
        assertEquals(0, get("animStep"));
        int page = 0;
        // Each page starts where the one before it ended, until the text runs out
        while ((Integer) get("animStep") != 1000) {
            int start = (Integer) get("animStep");
            keys(SOFT_LEFT);
            // Allows at most five presses, so a page that never reaches the end fails the test
            // instead of looping forever.
            assertTrue(page++ < 5);
            assertTrue((Integer) get("animStep") > start);
        }
        assertNotNull(get("titleImage"));
        keys(SOFT_LEFT);
        assertEquals(7, MainCanvas.gameState);
        keys(SOFT_RIGHT);
        assertEquals(1, MainCanvas.gameState);
    }
}
