package Pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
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
        restart();

        skipSplash();
        assertEquals("Continue", menu()[0]);
        assertEquals("Level:Medium", menu()[4]);
        assertEquals("Sound:Off", menu()[5]);
        assertFalse(Game.soundEnabled);
        assertEquals(4321, ((int[]) get("bestScores"))[2]);

        // Left from the menu without Continue, the restored game is saved again
        restart();
        skipSplash();
        assertEquals("Continue", menu()[0]);
        choose(0);
        assertEquals(code, canvas.board.code);
        assertArrayEquals(drawn, boardState());
    }

    private static void restart() throws Exception {
        // What destroyApp does, then a fresh canvas. Showing it hides the old one, which pauses
        // the game and saves once more on the event thread: that ends before the defaults are
        // put back in place.
        canvas.shutDown();
        Game.paused = false;
        MainCanvas restarted = new MainCanvas(Display.getDisplay(midlet));
        waitFor(() -> Game.paused ? true : null);
        CountDownLatch hidden = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(hidden::countDown);
        hidden.await();
        Game.soundEnabled = true;
        set("selectedLevel", 0);
        canvas = restarted;
        // A new Game would hold the new canvas
        Field screen = Game.class.getDeclaredField("screen");
        screen.setAccessible(true);
        screen.set(null, restarted);
        canvas.setState(MainCanvas.gameState);
        waitFor(() -> (Boolean) get("loaded") ? canvas : null);
    }
}
