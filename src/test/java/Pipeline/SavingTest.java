package Pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class SavingTest extends GameHarness {

    @Test
    public void settingsAndTheGameInProgressAreReadBackWhenTheCanvasStartsAgain() throws Exception {
        newGameWithOnePipe();
        int code = canvas.board.code;
        byte[] drawn = boardState();
        keys(SOFT_LEFT);
        choose(4);
        choose(4);
        choose(5);
        ((int[]) get("bestScores"))[2] = 4321;
        // What destroyApp does, then a fresh canvas. Showing it hides the old one, which saves
        // once more on the event thread: that ends before the defaults are put back in place.
        canvas.shutDown();
        MainCanvas restarted = new MainCanvas(Display.getDisplay(midlet));
        CountDownLatch hidden = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(hidden::countDown);
        hidden.await();
        Game.soundEnabled = true;
        set("selectedLevel", 0);
        canvas = restarted;
        canvas.setState(MainCanvas.gameState);
        waitFor(() -> (Boolean) get("loaded") ? canvas : null);

        skipSplash();
        assertEquals("Continue", menu()[0]);
        assertEquals("Level:Medium", menu()[4]);
        assertEquals("Sound:Off", menu()[5]);
        assertFalse(Game.soundEnabled);
        assertEquals(4321, ((int[]) get("bestScores"))[2]);
        choose(0);
        assertEquals(code, canvas.board.code);
        assertArrayEquals(drawn, boardState());
    }
}
