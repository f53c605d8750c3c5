package Pipeline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetTest extends GameHarness {

    @Test
    public void poundThenYesClearsThePipesAndNoKeepsThem() throws Exception {
        newGameWithOnePipe();
        int drawn = linkedCells();
        assertEquals(Solver.solve(canvas.board)[0].length, drawn);

        keys('#');
        assertEquals(13, MainCanvas.gameState);
        keys(SOFT_RIGHT);
        assertEquals(10, MainCanvas.gameState);
        assertEquals(drawn, linkedCells());

        keys('#', SOFT_LEFT);
        assertEquals(10, MainCanvas.gameState);
        assertEquals(0, linkedCells());
    }
}
