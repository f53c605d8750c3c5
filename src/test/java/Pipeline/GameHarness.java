package Pipeline;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;

/**
 * Test helper: starts Game in MicroEmulator's headless device, once for each test class (Surefire
 * forks a JVM for each), and drives the canvas that it shows with keys.
 */
abstract class GameHarness {

    static final int SOFT_LEFT = MainCanvas.KEY_SOFT_LEFT;
    static final int SOFT_RIGHT = MainCanvas.KEY_SOFT_RIGHT;
    static final int MENU_UP = -1;
    static final int MENU_DOWN = -2;

    static MIDlet midlet;
    static MainCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pipeline.Game"});
        midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        canvas = (MainCanvas) waitFor(() -> Display.getDisplay(midlet).getCurrent());
        waitFor(() -> (Boolean) get("loaded") ? canvas : null);
    }

    interface Probe {
        Object value() throws Exception;
    }

    /** Polls for up to ten seconds until the probe gives something other than null. */
    static Object waitFor(Probe probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            Object value = probe.value();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Presses each key and waits until the screen shows what it changed. */
    static void keys(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.serviceRepaints();
        }
    }

    /** Skips the splash with keys, as a player would. */
    static void skipSplash() throws Exception {
        while (MainCanvas.gameState == 0) {
            keys(SOFT_LEFT);
            Thread.sleep(20);
        }
    }

    /** Picks a main menu item by its number. */
    static void choose(int item) {
        keys('0' + item, SOFT_LEFT);
    }

    static Object get(String name) {
        try {
            Field f = MainCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = MainCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String[] menu() {
        return (String[]) get("menuLabels");
    }

    /** Presses the keypad key that moves the cursor in a board direction. */
    static void step(int dir) {
        keys(dir == PuzzleBoard.UP ? '2' : dir == PuzzleBoard.DOWN ? '8' : dir == PuzzleBoard.LEFT ? '4' : '6');
    }

    static void drawPipe(int[][] path) {
        Solver.drawPipe(canvas.board, path, () -> keys('*'), GameHarness::step);
    }

    /** Starts a new game from the menu and draws the first pair's pipe. */
    static void newGameWithOnePipe() throws Exception {
        skipSplash();
        choose(1);
        drawPipe(Solver.solve(canvas.board)[0]);
    }

    /** The board as writeState saves it: cursor, drawing mode and every cell's links. */
    static byte[] boardState() {
        return canvas.board.writeState(null).toByteArray();
    }

    /** The number of cells that hold a link. */
    static int linkedCells() {
        PuzzleBoard board = canvas.board;
        int n = 0;
        for (int r = 0; r < board.rowCount; r++)
            for (int c = 0; c < board.colCount; c++)
                if (board.cells[r][c].bits != 0) n++;
        return n;
    }

    /** Draws every pipe of a solution but the last, which it returns. */
    static int[][] drawAllButLast(int[][][] paths) {
        for (int i = 0; i < paths.length - 1; i++) drawPipe(paths[i]);
        return paths[paths.length - 1];
    }
}
