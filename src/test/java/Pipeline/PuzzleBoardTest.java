/*
 * Unit tests of PuzzleBoard without a canvas. Each test starts a board by code and moves its
 * cursor directly or through Solver. It then checks endpoints, link bits, pair values, the undo of
 * moves, saved state and code stepping. Transposition is a static setting, so the After method
 * sets it upright again before the next test.
 */
package Pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Board 0 lies as below (rows down, columns across):
 * <pre>
 * 1 2 . . . .
 * . . 3 . . .
 * 2 . . 1 3 .
 * . . . . . .
 * </pre>
 */
public class PuzzleBoardTest {

    private static final int UP = PuzzleBoard.UP;
    private static final int DOWN = PuzzleBoard.DOWN;
    private static final int LEFT = PuzzleBoard.LEFT;
    private static final int RIGHT = PuzzleBoard.RIGHT;

    @After
    public void upright() {
        PuzzleBoard.setTransposed(false);
    }

    private static PuzzleBoard board(int code) {
        PuzzleBoard board = new PuzzleBoard(null);
        board.startLevel(code);
        return board;
    }

    /** The endpoints as row, column pairs, in pair order. */
    private static String ends(PuzzleBoard board) {
        StringBuilder s = new StringBuilder();
        // Pair k's endpoints sit at 2k and 2k+1, each written as row digit then column digit: 23
        // is row 2, column 3.
        for (int i = 0; i < board.pairCount * 2; i++) s.append(board.rows[i]).append(board.columns[i]).append(' ');
        return s.toString().trim();
    }

    private static void moves(PuzzleBoard board, int... dirs) {
        // A refused move fails the test.
        for (int dir : dirs) assertTrue(board.move(dir));
    }

    private static void draw(PuzzleBoard board, int[][] path) {
        // toggleManual starts drawing at the first cell, and each move after that extends the
        // pipe.
        Solver.drawPipe(board, path, board::toggleManual, board::move);
    }

    private static void solve(PuzzleBoard board) {
        for (int[][] path : Solver.solve(board)) draw(board, path);
    }

    private static int[] bits(PuzzleBoard board, int row) {
        int[] bits = new int[board.colCount];
        for (int c = 0; c < bits.length; c++) bits[c] = board.cells[row][c].bits;
        return bits;
    }

    @Test
    public void loadLevelMirrorsAndReordersEachVariantAndTransposes() {
        PuzzleBoard board = board(0);
        assertEquals(4, board.rowCount);
        assertEquals(6, board.colCount);
        // Pair 1 is at (0,0) and (2,3), pair 2 at (0,1) and (2,0), pair 3 at (1,2) and (2,4), as
        // in the class comment.
        assertEquals("00 23 01 20 12 24", ends(board));
        // Each variant is 36 codes on in Beginner: mirrored columns with pairs 1 and 2 swapped,
        // mirrored rows with the pairs rotated, both mirrored with the pairs reversed
        board.loadLevel(36);
        // With columns mirrored (c to 5-c), old pair 2 becomes 04 25 and leads, then old pair 1
        // becomes 05 22.
        assertEquals("04 25 05 22 13 21", ends(board));
        board.loadLevel(72);
        // With rows mirrored (r to 3-r), the order becomes old pairs 2, 3, 1.
        assertEquals("31 10 22 14 30 13", ends(board));
        board.loadLevel(108);
        // With both mirrored, the order becomes old pairs 3, 2, 1.
        assertEquals("23 11 34 15 35 12", ends(board));

        PuzzleBoard.setTransposed(true);
        board.loadLevel(0);
        assertEquals(6, board.rowCount);
        assertEquals(4, board.colCount);
        // Each cell (r,c) moves to (c, 3-r): (0,0) goes to 03 and (2,4) to 41.
        assertEquals("03 31 13 01 22 41", ends(board));
    }

    @Test
    public void drawingFollowsTheCursorAndMovingBackRetractsThroughTheUndoRing() {
        PuzzleBoard board = board(0);
        // Goes to pair 3's first endpoint, (1,2).
        Solver.walk(board, 1, 2, board::move);
        // Outside drawing mode the cursor moves without drawing
        assertArrayEquals(new int[6], bits(board, 1));
        board.toggleManual();
        moves(board, RIGHT, RIGHT, RIGHT);
        // Each cell holds the sides it links to, and the far end holds only the side it was
        // entered from.
        assertArrayEquals(new int[] {0, 0, RIGHT, LEFT | RIGHT, LEFT | RIGHT, LEFT}, bits(board, 1));
        assertEquals(3, board.cells[1][5].value);

        // The last two steps come back from the undo ring, the first by retracting the link
        moves(board, LEFT, LEFT);
        assertArrayEquals(new int[] {0, 0, RIGHT, LEFT, 0, 0}, bits(board, 1));
        assertEquals(0, board.cells[1][4].value);
        moves(board, LEFT);
        assertArrayEquals(new int[6], bits(board, 1));
        assertEquals(2, board.curCol);
        // Back on its endpoint, drawing ends
        assertFalse(board.manual);
    }

    @Test
    public void anotherPairsPipeCutsAPipeAndAPipeJoinsItsOwnPairsOtherHalf() {
        PuzzleBoard board = board(0);
        board.toggleManual();
        // Pair 1 runs (0,0), (1,0), (1,1); the cursor then goes to pair 3's endpoint at (1,2).
        moves(board, DOWN, RIGHT);
        board.toggleManual();
        moves(board, RIGHT);
        board.toggleManual();
        // Pair 3 runs into the tail of pair 1, which ends where it was cut
        moves(board, LEFT);
        // (1,0) keeps only its link up, and (1,1) now holds pair 3's link back to (1,2).
        assertArrayEquals(new int[] {UP, RIGHT, LEFT, 0, 0, 0}, bits(board, 1));
        assertEquals(3, board.cells[1][1].value);

        board = board(0);
        board.toggleManual();
        moves(board, DOWN, RIGHT);
        board.toggleManual();
        Solver.walk(board, 2, 3, board::move);
        board.toggleManual();
        // From (2,3) the cursor goes left twice and up, meeting the first half's head at (1,1).
        moves(board, LEFT, LEFT, UP);
        // The two halves of pair 1 make one pipe, and the joined pair is sounded
        assertEquals(0, board.status);
        assertEquals(LEFT | DOWN, board.cells[1][1].bits);
        assertEquals(1, board.cells[2][1].value);
        // Pairs 2 and 3 are still open.
        assertFalse(board.done);
    }

    @Test
    public void aMoveIntoAnotherPairsEndpointIsRefusedAndLeavesNoUndo() {
        PuzzleBoard board = board(0);
        board.toggleManual();
        moves(board, DOWN);
        ByteArrayOutputStream before = board.writeState(null);
        // (2,0) is pair 2's
        assertFalse(board.move(DOWN));
        // writeState covers the cursor, the mode and every link, so the refused move changed none
        // of them.
        assertArrayEquals(before.toByteArray(), board.writeState(null).toByteArray());
        // Up retracts the one real step, which shows the refusal pushed nothing to undo.
        moves(board, UP);
        assertArrayEquals(new int[6], bits(board, 0));
        assertEquals(0, board.curRow);
    }

    @Test
    public void reachingTheOtherEndpointEndsDrawingAndTheLastPairSolves() {
        PuzzleBoard board = board(0);
        int[][][] paths = Solver.solve(board);
        draw(board, paths[0]);
        // Drawing into the second endpoint switches drawing off by itself.
        assertFalse(board.manual);
        assertEquals(0, board.status);
        assertFalse(board.isSolved());
        for (int i = 1; i < paths.length; i++) draw(board, paths[i]);
        assertTrue(board.isSolved());
        assertEquals(1, board.status);
        // A solved board ignores ticks
        assertFalse(board.tick());
    }

    @Test
    public void writeStateAndReadStateRoundTrip() {
        PuzzleBoard board = board(0);
        draw(board, Solver.solve(board)[0]);
        // Drawing is switched on again so that the saved mode flag is one readState must restore.
        board.toggleManual();
        byte[] saved = board.writeState(null).toByteArray();

        PuzzleBoard other = board(0);
        assertTrue(other.readState(new ByteArrayInputStream(saved)));
        // Equal bytes after reading and writing back show every saved field was read.
        assertArrayEquals(saved, other.writeState(null).toByteArray());
        assertEquals(board.curRow, other.curRow);
        assertTrue(other.manual);
        // Short input fails
        assertFalse(board(0).readState(new ByteArrayInputStream(Arrays.copyOf(saved, 5))));
    }

    @Test
    public void nextLevelAdvancesOnlyAfterASolveOrWhenForced() {
        int[] codes = {10, 150, 400, 700, 999};
        PuzzleBoard board = new PuzzleBoard(codes);
        // The array holds one current code for each level. nextLevel loads level 0's code and
        // returns it, advancing only after a solve or when forced.
        assertEquals(10, board.nextLevel(0, false));
        assertFalse(board.customBoard);
        assertEquals(10, board.nextLevel(0, false));
        solve(board);
        assertEquals(11, board.nextLevel(0, false));
        assertEquals(12, board.nextLevel(0, true));
        // The advance is written into the caller's array.
        assertEquals(12, codes[0]);
        // The last code of a level wraps to its first
        assertEquals(840, board.nextLevel(4, true));

        // A board loaded by number is not advanced by its solve
        board.startLevel(0);
        solve(board);
        assertEquals(12, board.nextLevel(0, false));
    }

    @Test
    public void clampsKeepCodesInsideTheTableAndTheLevel() {
        // Codes run 0 to 999, and any code outside that range falls to 0.
        assertEquals(0, PuzzleBoard.clampCode(-1));
        assertEquals(999, PuzzleBoard.clampCode(999));
        assertEquals(0, PuzzleBoard.clampCode(1000));
        // Level 0 covers codes 0 to 143 and level 1 starts at 144. A code outside its level goes
        // to that level's first code.
        assertEquals(143, PuzzleBoard.clampSeed(143, 0));
        assertEquals(0, PuzzleBoard.clampSeed(144, 0));
        assertEquals(144, PuzzleBoard.clampSeed(144, 1));
        assertEquals(144, PuzzleBoard.clampSeed(143, 1));
        assertEquals(840, PuzzleBoard.clampSeed(1000, 4));
    }
}
