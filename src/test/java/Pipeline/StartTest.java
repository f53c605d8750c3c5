package Pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void splashShowsLogoThenTitleAndAKeySkipsToTheMenu() throws Exception {
        assertEquals(0, MainCanvas.gameState);
        // The logo steps, then the title, which paint marks with step 99
        waitFor(() -> (Integer) get("animStep") == 99 ? canvas : null);
        assertEquals(0, MainCanvas.gameState);
        keys('5');
        assertEquals(1, MainCanvas.gameState);
        // No saved game: Continue is hidden and New Game is selected
        assertArrayEquals(new String[] {"New Game", "Instructions", "High Scores", "Level:Beginner", "Sound:On", "Play Board", "About"}, menu());
        assertEquals(0, get("selectedIndex"));
    }
}
