package Pipeline;

/**
 * One square of a PuzzleBoard: its links as direction bits, the number of the pair whose path
 * runs through it, and whether it is one of that pair's fixed endpoints. Every change flags it as
 * touched.
 */
public class Cell {

    public int bits;
    /**
     * Pair number 1..7, or 0 for none.
     */
    public int value;
    public boolean fixed;
    public boolean touched;

    public void clear() {
        bits = 0;
        value = 0;
        fixed = false;
        touched = true;
    }

    /**
     * Makes the cell the fixed endpoint of pair n.
     */
    public void mark(int n) {
        value = n;
        fixed = true;
        touched = true;
    }

    public void setBits(int b) {
        bits = b;
        touched = true;
    }

    /**
     * A fixed endpoint keeps its own value. Returns the value the cell holds afterwards.
     */
    public int apply(int v) {
        if (!fixed) value = v;
        touched = true;
        return value;
    }
}
