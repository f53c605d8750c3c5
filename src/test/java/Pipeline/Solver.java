package Pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Test helper: finds a pipe for every pair of a loaded PuzzleBoard, no two crossing, as the
 * cells that each one runs through from its first endpoint to its second.
 */
class Solver {

    private final PuzzleBoard board;
    private final int[][] used;
    private final int[][][] paths;

    private Solver(PuzzleBoard board) {
        this.board = board;
        used = new int[board.rowCount][board.colCount];
        paths = new int[board.pairCount][][];
        for (int i = 0; i < board.pairCount * 2; i++) used[board.rows[i]][board.columns[i]] = i / 2 + 1;
    }

    static int[][][] solve(PuzzleBoard board) {
        Solver s = new Solver(board);
        if (!s.place(0)) throw new AssertionError("no pipes found for board " + board.code);
        return s.paths;
    }

    /** Walks the cursor to a cell, giving each step's direction to step. */
    static void walk(PuzzleBoard board, int row, int col, IntConsumer step) {
        while (board.curRow > row) step.accept(PuzzleBoard.UP);
        while (board.curRow < row) step.accept(PuzzleBoard.DOWN);
        while (board.curCol > col) step.accept(PuzzleBoard.LEFT);
        while (board.curCol < col) step.accept(PuzzleBoard.RIGHT);
    }

    /** Draws one pipe: drawing toggled on at its first cell, then a step for each cell after. */
    static void drawPipe(PuzzleBoard board, int[][] path, Runnable toggle, IntConsumer step) {
        walk(board, path[0][0], path[0][1], step);
        toggle.run();
        for (int i = 1; i < path.length; i++) walk(board, path[i][0], path[i][1], step);
    }

    private boolean place(int pair) {
        if (pair == board.pairCount) return true;
        List<int[]> path = new ArrayList<>();
        path.add(new int[] {board.rows[pair * 2], board.columns[pair * 2]});
        return extend(pair, path);
    }

    private boolean extend(int pair, List<int[]> path) {
        int[] at = path.get(path.size() - 1);
        int tr = board.rows[pair * 2 + 1];
        int tc = board.columns[pair * 2 + 1];
        List<int[]> next = neighbours(at);
        next.sort((a, b) -> Math.abs(a[0] - tr) + Math.abs(a[1] - tc) - Math.abs(b[0] - tr) - Math.abs(b[1] - tc));
        for (int[] n : next) {
            if (n[0] == tr && n[1] == tc) {
                path.add(n);
                paths[pair] = path.toArray(new int[0][]);
                if (connectable(pair + 1, null) && place(pair + 1)) return true;
                path.remove(path.size() - 1);
            } else if (used[n[0]][n[1]] == 0) {
                used[n[0]][n[1]] = -1;
                path.add(n);
                if (connectable(pair, n) && extend(pair, path)) return true;
                path.remove(path.size() - 1);
                used[n[0]][n[1]] = 0;
            }
        }
        return false;
    }

    // The cells beside a cell that lie on the board
    private List<int[]> neighbours(int[] at) {
        List<int[]> cells = new ArrayList<>();
        int[][] next = {{at[0] - 1, at[1]}, {at[0] + 1, at[1]}, {at[0], at[1] - 1}, {at[0], at[1] + 1}};
        for (int[] n : next) {
            if (n[0] >= 0 && n[1] >= 0 && n[0] < board.rowCount && n[1] < board.colCount) cells.add(n);
        }
        return cells;
    }

    // Whether every pair from the given one on can still reach its other end through free cells,
    // the first from head where it is given
    private boolean connectable(int from, int[] head) {
        for (int pair = from; pair < board.pairCount; pair++) {
            boolean[][] seen = new boolean[board.rowCount][board.colCount];
            List<int[]> todo = new ArrayList<>();
            todo.add(pair == from && head != null ? head : new int[] {board.rows[pair * 2], board.columns[pair * 2]});
            boolean found = false;
            while (!todo.isEmpty() && !found) {
                int[] at = todo.remove(todo.size() - 1);
                for (int[] n : neighbours(at)) {
                    if (seen[n[0]][n[1]]) continue;
                    seen[n[0]][n[1]] = true;
                    if (n[0] == board.rows[pair * 2 + 1] && n[1] == board.columns[pair * 2 + 1]) found = true;
                    else if (used[n[0]][n[1]] == 0) todo.add(n);
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
