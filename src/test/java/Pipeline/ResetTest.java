package Pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetTest extends GameHarness {

    @Test
    public void poundThenYesClearsThePipesAndNoKeepsThem() throws Exception {
        newGameWithOnePipe();
        int drawn = linkedCells();
        assertEquals(Solver.solve(canvas.board)[0].length, drawn);

        // A minute already played still counts once the confirmation is answered
        set("startTime", clockStart() - 60000);
        keys('#');
        assertEquals(13, MainCanvas.gameState);
        keys(SOFT_RIGHT);
        assertEquals(10, MainCanvas.gameState);
        assertEquals(drawn, linkedCells());
        long restarted = clockStart();
        assertTrue(System.currentTimeMillis() - restarted >= 60000);

        keys('#', SOFT_LEFT);
        assertEquals(10, MainCanvas.gameState);
        assertEquals(0, linkedCells());
    }

    /** Waits until paint has started the play clock, and gives the time it started from. */
    private static long clockStart() throws Exception {
        return (Long) waitFor(() -> (Long) get("startTime") > 0 ? get("startTime") : null);
    }
}
