/*
 * Holds the state of a path-drawing puzzle. A level code picks an entry in a packed table,
 * loadLevel decodes that entry into endpoint coordinates, and initBoard places them on the grid as
 * numbered pairs. Callers then drive the board with move. Outside manual mode the cursor just
 * moves. In manual mode a move either undoes the last step through a two-entry snapshot ring or
 * goes to applyMove, which edits the link bits of the cursor cell and its neighbour. traceAlong
 * and traceFrom follow links to a path's far end, leave it in lastRow/lastCol and record connected
 * pairs in marked, which applyMove checks to declare the board solved.
 */
package Pipeline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

/**
 * Grid of cells holding numbered endpoint pairs that are joined by drawn paths. Links are
 * direction bits: UP and DOWN step the row index, RIGHT and LEFT step the column index.
 */
public class PuzzleBoard {

    /**
     * Directions are single bits, so a cell's links combine with OR; the named combinations are
     * masks used by the switch statements and by traceFrom.
     */
    public static final int NONE        = 0;
    public static final int UP          = 1;
    public static final int RIGHT       = 2;
    public static final int UP_RIGHT    = 3;
    public static final int DOWN        = 4;
    public static final int UP_DOWN     = 5;
    public static final int UP_RIGHT_DOWN = 7;
    public static final int LEFT        = 8;
    public static final int LEFT_RIGHT_UP = 11;

    /**
     * Indexed [row][column], so rowCount and colCount must each stay at most 11. Transposed,
     * the largest boards have 11 rows.
     */
    public Cell[][] cells = new Cell[11][11];

    /**
     * Endpoint coordinates filled by loadLevel, two consecutive entries per pair (entries 2k and
     * 2k+1 belong to pair k+1), so 14 entries hold up to 7 pairs.
     */
    public int[] columns = new int[14];
    public int[] rows = new int[14];
    public int pairCount;
    /**
     * Indexed by pair number 1 to 7; traceAlong sets an entry true when a path joins both
     * endpoints of that pair.
     */
    private boolean[] marked = new boolean[8];
    public int rowCount;
    public int colCount;
    public int level;
    public int code;
    /**
     * Tier whose entries in slotCodes and pending the current board belongs to.
     */
    public int slot;
    /**
     * One stored code per tier; the constructor fills zero entries with a random code in that
     * tier's range, and nextLevel advances them and writes them back.
     */
    public int[] slotCodes = new int[5];
    /**
     * Set by markSolved for non-custom boards, so the next nextLevel call on that tier moves on to
     * the following code.
     */
    public boolean[] pending = new boolean[5];
    public int curRow;
    public int curCol;
    public boolean cursorVisible;
    /**
     * Blink counter for tick; setCursor resets it to 2 so the cursor stays visible for an extra
     * tick after each move.
     */
    private int waitCount;
    /**
     * When non-zero, stepping onto an endpoint in applyMove ends manual mode.
     */
    public int checkEnabled = 1;
    /**
     * When true, moves draw or erase paths; when false they only move the cursor.
     */
    public boolean manual;
    /**
     * Set after applyMove changes the board, cleared by initBoard.
     */
    public boolean touched;
    /**
     * Set by markSolved; it stops tick and is what isSolved reports.
     */
    public boolean done;
    public boolean customBoard;
    /**
     * Link bits a two-link cell keeps when applyMove redirects it; zeroed by reset and when an
     * endpoint restarts, and otherwise changed only through readState.
     */
    private int carry;
    /**
     * Cell where the last traceAlong stopped; applyMove and clearBits read it to continue from the
     * far end of a path.
     */
    private int lastRow;
    private int lastCol;
    /**
     * Set to -1 by every accepted move, to 0 when a move connects a pair, and to 1 once the board
     * is solved.
     */
    public int status;
    private static final int SNAPSHOT_COUNT = 2;
    /**
     * Undo ring: pushSnapshot writes at snapshotIndex and wraps, tryRestore reads the slot before
     * it, and snapshotCount (at most SNAPSHOT_COUNT) says how many are available.
     */
    private Snapshot[] snapshots = new Snapshot[SNAPSHOT_COUNT];
    private int snapshotCount;
    private int snapshotIndex;
    private boolean dirty;

    /**
     * Tier boundaries in table entries: tier t owns entries bounds[t] to bounds[t+1]-1 and codes
     * bounds[t]*4 to bounds[t+1]*4-1, four codes per entry for the four flip variants. For
     * example, tier 1 owns entries 36 to 93 and codes 144 to 375.
     */
    private static final int[] bounds = {0, 36, 94, 156, 210, 250};
    /**
     * loadLevel reads an entry one character at a time through decodeChar: two size digits, a pair
     * count, then two coordinate digits per endpoint.
     */
    private static final String[] table = {"643003210022142", "643003010411142", "643003110322153", "643004251123252", "643304241231153", "643502231234203", "643104330224112", "643003201312153", "643403201422153", "643104250122253", "643102320423011", "643204341221253", "643003211532113", "643105350114203", "643401341221242", "643003201312153", "643003231135112", "643004250112103", "643005251123253", "643402350221242", "643113221413152", "643004240122123", "643003101412153", "643002250123103", "643203211534103", "643502111534113", "643003212532242", "643004250123213", "643401150123103", "643004211533203", "643003211431242", "643003141331243", "643501131035112", "643303240031142", "643410251224203", "643003111434103", "7543034602111535113", "7542033413461132253", "7540012406421525113", "7543024114203433304", "7542063403360226143", "75520231133314241530334", "7541132215131644113", "753024412034213", "75500141043205160123153", "7543022112321333153", "75500121103514352240464", "7540043514412643204", "7540042225321641133", "7546042115231235103", "7542013113351036334", "7543004113451135314", "7541013113331434203", "7540041112431445112", "7540042213361136234", "7541151211332645204", "7540032406451041252", "7543032400311534213", "75530136031115351230334", "7540032514412642234", "7540034214231131244", "7540052103160211364", "753005010433164", "7546041116422035213", "7542004216351223253", "7541154216431245143", "7541133214241532254", "753313411445112", "7541162310451231264", "7540032604251221252", "7541133225232645334", "7540063605351123204", "7541142311241145104", "7540022500421511242", "7540043402221044223", "753114231644132", "7544011512412644363", "7540012215341645113", "7543004114221133253", "7541143311451124264", "7541042602322645244", "7541151213331545204", "7541151416412533204", "7542032115351136304", "7541163210431225132", "7543032513312645304", "7540033516412632304", "753304211514122", "7541151315341641243", "7542023404222645213", "7543064114241133204", "7541142211441532234", "7544042116451141254", "7546021115341525122", "8643125612322053335", "8641164214331055204", "86511334164226552134314", "8640061402321745164", "86521143144413451645215", "86511713124514512526305", "863007010140242", "86530541171516433734314", "8642064113552140354", "8644044215461021464", "86540521134416432244203", "86500531113215241631464", "86540751154313432625203", "8641145312451051252", "86570025155126332645314", "86540321142611452451364", "86500447063216451353214", "8641143611432756223", "86511642114416132355304", "8645042701411527153", "86530431163610242143364", "8640052411251245305", "8644022215331615205", "86500722173415442345223", "8640061411222756223", "86530521153611442641305", "86510431134311352646314", "8645034611422734204", "8640044704542051354", "86511342154312541745123", "86511242164615332627243", "8641154314552246405", "86511615122507543646314", "86511343164612332445273", "86511512161317543146335", "86500243053403421516114", "86540542133026252145374", "86510635052312412152265", "8640014204201611305", "86511633175614362332405", "86570241164217232624304", "86511633171427552234305", "86511642114514502437253", "86540231161311252146244", "8640075702321256245", "8640064015321355214", "86511644114614522034475", "86540751143611412426223", "8645013015322645225", "8640053213441045112", "86500143024116151647234", "86530146112225442756204", "8643164414461557223", "8640023703321620253", "8642022324452051345", "8647022014261135304", "86501422174611453247344", "86500712164415351333214", "8644042116321416122", "8643044116461026314", "86530537054113461133215", "8640034317461442373", "97540061175127343655314", "97560141124711232746466", "97580035115326233645236", "97551157122523672555314", "97500741145618471244375", "97511754115230633835325", "97530621155127264368415", "97550541164413671151335", "97511644153712452332336", "976003111367115634535651325", "97500622165618682143306", "97511646115711432623336", "97571332275430663351445", "97511344175526562153364", "97540741182611571457536", "97530631164413551152225", "97540215023117431627124", "976405511526112711562133476", "97500154072218471648234", "97550753156712533835306", "97511412164314652066214", "97580225125710672235314", "976116121534115130683548435", "97500411174711232157386", "976005480415135126322251575", "97500511154718553158325", "97511713265428662036324", "976305321145115617562552346", "97530555075513671221565", "976201250151162225642756314", "97511714143228453068334", "9740053511412562236", "97500641052814562153385", "97500324175517671127215", "97511433186610671526405", "97530431175711533657336", "97500524124711263351575", "97550542175318471335274", "976803211342233526472531444", "97550345155022512532206", "97570151172714203645484", "97511554165622443665376", "976703511632164417271151306", "97501621161516522866324", "97550457103025322833315", "97500548065822333867406", "97530251155223542566203", "97511443125126242765305", "976116241645175124532356306", "97500527123127562152456", "97540442156533463247546", "97520711146720363156436", "976301511655103712383464475", "97530538054113461047233", "b76316541029115728593551495", "b7511432173418513842486", "b76608211953164620392341445", "b771155412451912272326292743495", "b76005221539204915443959324", "b7511849134326673a38506", "b76306411545195729682152384", "b76608411959125623682a32356", "b77911342156274639344a484253555", "b7640741154515312a582162395", "b766055119151321394831534a6", "b77111591540325137563444595a384", "b7400821051601411a5", "b760062a0664134811214468406", "b771132419551159185136563259355", "b76305512936295921533942436", "b77113321743124518561a671459164", "b76400311243112419543761455", "b76309211956193425482146415", "b7700131194314341159125823485a6", "b760075a053511281a652856506", "b76116241846112911413831555", "b76519361829125227423955394", "b761164418522a6820344369415", "b7500155075318234a67396", "b777075a08401722144811442155346", "b76119251916184714603653325", "b746024701412557306", "b770034a02271959114326524065474", "b75116351a66195821433a5", "b7661157155913222a672069245", "b76119441559133224572952393", "b7500335094703291222384", "b7530735045706291953394", "b774091906111953124410603352385", "b760033113481a4919532061394", "b76608411456295924314642476", "b7781959164129332145215723544a6", "b7711742133412251956175815491a6", "b75006391752385330643a6"};
    /**
     * Static, so it applies to every board and takes effect at the next loadLevel; when set, the
     * sizes swap and the second coordinate is mirrored.
     */
    private static boolean transposed = false;

    /**
     * One undo step: the board bytes from writeState, taken just before a move, plus the direction
     * that undoes that move.
     */
    public class Snapshot {
        private int lastMove;
        private byte[] data;
        Snapshot() {}
        /**
         * Restores only when dir is 0 or the reverse of the captured move, so moving back the way
         * the path came undoes it. Bytes that fail to load reset the board through initBoard, and
         * the step still counts as restored.
         */
        public boolean restore(int dir) {
            if(dir == 0 || dir == lastMove) {
                if(!load(data)) initBoard();
            } else {
                return false;
            }
            return true;
        }

        /**
         * Stores the opposite of dir; for example, a RIGHT move records LEFT, so restore accepts
         * the next LEFT move as its undo.
         */
        public void capture(int dir) {
            lastMove = opposite(dir);
            data = writeState(null).toByteArray();
        }
    }

    /**
     * A null codes array keeps the default five zero slots. Each zero slot gets a random code
     * inside its tier; for slot 1 that is 144 plus a value below 232, so 144 to 375. All 11 by 11
     * cells and both snapshots are created here, and later loads only reset them.
     */
    public PuzzleBoard(int[] codes) {
        if(codes != null)
            slotCodes = codes;
        Random rand = new Random();
        for (int i = 0; i < 5; i++) {
            if (slotCodes[i] == 0) {
                slotCodes[i] = bounds[i] * 4 + Math.abs(rand.nextInt()) % ((bounds[i + 1] - bounds[i]) * 4);
            }
        }
        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 11; j++) {
                cells[i][j] = new Cell();
            }
        }
        for (int i = 0; i < SNAPSHOT_COUNT; i++) {
            snapshots[i] = new Snapshot();
        }
    }

    /**
     * After setCursor sets waitCount to 2, the first tick only counts down. Later ticks flip
     * cursorVisible off and on in turn. Once the puzzle is solved, ticks do nothing.
     */
    public boolean tick() {
        // Ticks return true only when they set cursor visibility.
        if(done) return false;
        if (waitCount > 1) {
            waitCount--;
            return false;
        }
        waitCount ^= 1;
        return setCursorVisible(waitCount == 1);
    }

    // Extends or retracts the path at the cursor by one step towards dir.
    private boolean applyMove(int dir) {
        if(dir == 0) return false;
        Cell curCell = cells[curRow][curCol];
        int curBits = curCell.bits;
        int curValue = curCell.value;
        boolean curFixed = curCell.fixed;
        int neighborRow = shiftRow(curRow, dir);
        int neighborCol = shiftColumn(curCol, dir);
        Cell neighborCell = cells[neighborRow][neighborCol];
        int neighborBits = neighborCell.bits;
        int neighborValue = neighborCell.value;
        boolean neighborFixed = neighborCell.fixed;
        boolean enteringEndpoint = false;
        // An endpoint can be entered only by an unnumbered path or by a path of its own pair. For
        // example, a path carrying 2 cannot step onto an endpoint of pair 3, and nothing is
        // changed or snapshotted then.
        if(neighborFixed) {
            if(curValue != 0 && curValue != neighborValue) return false;
            enteringEndpoint = true;
        }
        int oppositeDir = opposite(dir);
        boolean retrace = false;
        // The snapshot is taken before any bits change, so undo returns to the state before this
        // move.
        pushSnapshot(dir);
        // Holds when the cursor cell is a path end whose single link leads to the neighbour.
        // Clearing neighborFixed sends the values through the plain apply exchange below instead
        // of a trace.
        if(dir == curBits && !curFixed) {
            // Stepping back along the path: drop the link
            neighborBits = neighborBits & ~oppositeDir;
            curBits = 0;
            neighborFixed = false;
        } else {
            // existingBits decides below whether the link already exists; an endpoint that
            // restarts zeroes it, so any direction counts as new.
            int existingBits = curBits;
            int keptValue = 0;
            boolean overlap = false;
            int origValue = curValue;
            switch(curBits) {
                case NONE:
                case UP:
                case RIGHT:
                case DOWN:
                case LEFT:
                    // An empty cell or a path end simply gains the new link.
                    if(!curFixed) {
                        curBits |= dir;
                        break;
                    }
                    // A fixed endpoint drops its current link and restarts from here with its own
                    // value.
                    keptValue = curValue;
                    carry = 0;
                    existingBits = 0;
                // Reached for cells with two links and for restarting endpoints. A link that
                // already exists is an overlap and leaves the bits unchanged. Otherwise propagate
                // cuts every link outside carry from its neighbour, and the cell keeps only dir
                // plus carry, taking keptValue (0 for a path cell, the endpoint's own value for an
                // endpoint).
                default:
                    if((existingBits & dir) != 0) {
                        overlap = true;
                    } else {
                        int newBits = dir | carry;
                        int cutBits = curBits & ~carry;
                        propagate(curRow, curCol, cutBits);
                        retrace = true;
                        curValue = keptValue;
                        curBits = newBits;
                    }
                    break;
            }
            // Classifies the neighbour's other links (rest); when joined ends up true, those links
            // are cut so the neighbour links only back to the cursor cell.
            if(!overlap) {
                boolean joined = neighborFixed;
                int rest = neighborBits & ~oppositeDir;
                check: {
                    switch(rest) {
                        // The neighbour is empty or linked only to the cursor cell, so nothing
                        // needs cutting.
                        case NONE:
                            break check;
                        // The neighbour is the end of another path. For a non-endpoint the path is
                        // traced: if it leads back to the cursor cell, joining would close a loop,
                        // so it is cut. Two different numbered pairs are also cut. Otherwise the
                        // paths merge, taking the neighbour's number if the cursor path has none,
                        // and a same-number match is checked for completion as if an endpoint was
                        // reached. An endpoint that already has a link keeps joined true and loses
                        // that link.
                        case UP:
                        case RIGHT:
                        case DOWN:
                        case LEFT:
                            if(!neighborFixed) {
                                traceAlong(neighborRow, neighborCol, rest, false);
                                if(lastCol == curCol && lastRow == curRow) {
                                    break;
                                }
                                if(neighborValue == origValue) {
                                    if(neighborValue != 0) {
                                        neighborFixed = true;
                                    }
                                } else {
                                    if(neighborValue != 0 && origValue != 0) {
                                        break;
                                    }
                                    if(neighborValue != 0) {
                                        curValue = neighborValue;
                                    }
                                    retrace = true;
                                }
                            }
                            break check;
                        // The neighbour sits in the middle of a path, so that path is cut open
                        // there; if it carried the same number as the cursor path, the cursor
                        // cell's value is cleared and the path is retraced.
                        default:
                            break;
                    }
                    joined = true;
                    if(neighborValue == origValue) {
                        curValue = 0;
                        retrace = true;
                    }
                }
                if(joined) {
                    propagate(neighborRow, neighborCol, rest);
                    rest = 0;
                }
                // The neighbour ends up linked back toward the cursor cell, plus whatever links
                // were kept in rest.
                neighborBits = rest | oppositeDir;
            }
        }
        curCell.setBits(curBits);
        neighborCell.setBits(neighborBits);
        // The neighbour's apply result goes to the cursor cell when no tracing is needed;
        // otherwise the values are renumbered by tracing.
        int prevValue = neighborCell.apply(curValue);
        if(!neighborFixed && !retrace) {
            curCell.apply(prevValue);
        } else {
            // Walks from the neighbour back through the cursor cell to the far end, giving each
            // cell the neighbour's value; lastRow and lastCol then hold that far end.
            traceAlong(neighborRow, neighborCol, oppositeDir, true);
            if(neighborFixed) {
                // Traces again from the far end toward the neighbour. This returns true only when
                // both ends are endpoints of the same nonzero pair, which also sets marked for
                // that pair. Pairs 1 to pairCount are then counted, and solving needs all of them:
                // with 5 pairs, 4 marked entries leave the board unsolved.
                if(traceFrom(lastRow, lastCol, true)) {
                    status = 0;
                    int connected = 0;
                    int k = 0;
                    while(k < pairCount) {
                        if(marked[++k]) {
                            connected++;
                        }
                    }
                    if(connected == pairCount) {
                        markSolved();
                    }
                }
            } else {
                traceFrom(lastRow, lastCol, true);
            }
        }
        // Entering an endpoint ends the drawing stroke when checkEnabled is set, so further moves
        // only move the cursor.
        if(enteringEndpoint && checkEnabled != 0) manual = false;
        return true;
    }

    /**
     * Takes one horizontal step, and RIGHT wins if both horizontal bits are set; there is no
     * bounds check here, as move does that.
     */
    private int shiftColumn(int col, int dir) {
        if ((dir & RIGHT) != 0) {
            col += 1;
        } else if ((dir & LEFT) != 0) {
            col -= 1;
        }
        return col;
    }

    /**
     * Takes one vertical step, with UP lowering the row and winning over DOWN.
     */
    private int shiftRow(int row, int dir) {
        if ((dir & UP) != 0) {
            row -= 1;
        } else if ((dir & DOWN) != 0) {
            row += 1;
        }
        return row;
    }

    /**
     * Accepts codes 0 to 999 (bounds[5]*4 is 1000) and turns anything else into 0.
     */
    public static int clampCode(int value) {
        return value >= 0 && value < bounds[5] * 4 ? value : 0;
    }

    /**
     * Keeps a code inside tier level's range; tier 0, for example, accepts 0 to 143, and a code
     * past the end such as 144 wraps to the tier's first code.
     */
    public static int clampSeed(int value, int level) {
        int lo = bounds[level] * 4;
        int hi = bounds[level + 1] * 4;
        return value >= lo && value < hi ? value : lo;
    }

    /**
     * Removes the given link bits from one cell and passes 0 to apply. It then retraces from the
     * cell and from the far end it reaches, so the remaining path is renumbered from that side.
     */
    private void clearBits(int row, int col, int bits) {
        Cell c = cells[row][col];
        c.setBits(c.bits & ~bits);
        c.apply(0);
        traceFrom(row, col, true);
        traceFrom(lastRow, lastCol, true);
    }

    /**
     * Clears carry and the undo history; called when a board starts and when the cursor moves
     * outside manual mode.
     */
    private void reset() {
        carry = 0;
        snapshotIndex = 0;
        snapshotCount = 0;
        dirty = false;
    }

    /**
     * For each bit set in bits, removes the matching link on the neighbour in that direction, so
     * both sides of a cut link agree; for example, RIGHT clears LEFT on the cell to the right.
     */
    private void propagate(int row, int col, int bits) {
        if ((bits & UP) != 0) clearBits(row - 1, col, DOWN);
        if ((bits & RIGHT) != 0) clearBits(row, col + 1, LEFT);
        if ((bits & DOWN) != 0) clearBits(row + 1, col, UP);
        if ((bits & LEFT) != 0) clearBits(row, col - 1, RIGHT);
    }

    /**
     * Custom boards from startLevel never set pending, so solving them does not advance the tier's
     * stored code.
     */
    private void markSolved() {
        if (!customBoard) {
            pending[slot] = true;
        }
        status = 1;
        done = true;
        setCursorVisible(false);
    }

    /**
     * Walks a path from row,col along the links in mask, dropping the link it arrived through at
     * each cell. It stops at a single-link cell or when no links are left, and leaves that last
     * cell in lastRow/lastCol. With mark set, each visited cell after the start receives the start
     * cell's value. Returns true, and sets marked for the value, only when the value is nonzero
     * and both start and end cells are fixed.
     */
    private boolean traceAlong(int row, int col, int mask, boolean mark) {
        Cell cell = cells[row][col];
        int bits = cell.bits & mask;
        int value = cell.value;
        boolean startFixed = cell.fixed;
        // Cleared first, so the start cell's pair counts as connected only if this trace ends on
        // an endpoint.
        marked[value] = false;
        lastRow = row;
        lastCol = col;
        if (bits == NONE) return false;

        do {
            lastRow = shiftRow(lastRow, bits);
            lastCol = shiftColumn(lastCol, bits);
            cell = cells[lastRow][lastCol];
            if (mark) cell.apply(value);
            int cellBits = cell.bits;
            // A cell with a single link is treated as a path end: that link points back to where
            // the walk came from.
            if (cellBits == DOWN || cellBits == UP || cellBits == RIGHT || cellBits == LEFT) break;
            bits = cellBits & ~opposite(bits);
        } while (bits != NONE);

        if (value != 0 && startFixed && cell.fixed) {
            marked[value] = true;
            return true;
        }
        return false;
    }

    /**
     * Mask 15 covers all four directions, so the walk follows whatever links the start cell has.
     */
    private boolean traceFrom(int row, int col, boolean mark) {
        return traceAlong(row, col, UP_RIGHT_DOWN | LEFT, mark);
    }

    /**
     * Returns false for null data; otherwise readState decides, and it needs the current level's
     * size.
     */
    public boolean load(byte[] data){
        if(data == null) return false;
        return this.readState(new ByteArrayInputStream(data));
    }

    /**
     * Flips each axis that is present. For example, UP_RIGHT (3) becomes DOWN|LEFT (12).
     */
    public int opposite(int dir) {
        if ((dir & (UP | DOWN)) != 0) dir ^= UP | DOWN;
        if ((dir & (LEFT | RIGHT)) != 0) dir ^= LEFT | RIGHT;
        return dir;
    }

    /**
     * Looks only at the most recent snapshot, the slot just before snapshotIndex (slot 1 when the
     * index is 0). On success the index and count step back, so a second undo can reach the older
     * snapshot.
     */
    private boolean tryRestore(int dir) {
        if (snapshotCount > 0) {
            int index = snapshotIndex;
            if (index == 0) index = SNAPSHOT_COUNT;
            Snapshot snap = snapshots[--index];
            if (snap.restore(dir)) {
                snapshotIndex = index;
                snapshotCount--;
                return true;
            }
        }
        return false;
    }

    /**
     * The code selects a tier, a table entry and a flip variant. For example, code 205 gives 205/4
     * = 51, which is tier 1 (entries 36 to 93), offset 205 - 144 = 61, span 58, flip 61/58 = 1 and
     * entry 36 + 61%58 = 39. Codes of 1000 or more fall back to code 0.
     */
    public void loadLevel(int code) {
        int level = code / 4;
        int tier = 0;
        int count = bounds.length - 1;
        while (tier < count && level >= bounds[tier + 1]) {
            tier++;
        }
        if (tier >= 5) {
            tier = 0;
            code = 0;
        }
        this.code = code;
        this.level = tier;
        level = code - bounds[tier] * 4;
        int span = bounds[tier + 1] - bounds[tier];
        int flip = level / span;
        int idx = bounds[tier] + level % span;
        String s = table[idx];
        // first and second are the two board sizes; without transposition the first is the column
        // count, and each endpoint's first coordinate is its column.
        int first = decodeChar(s.charAt(0));
        int second = decodeChar(s.charAt(1));
        if (transposed) {
            this.colCount = second;
            this.rowCount = first;
        } else {
            this.colCount = first;
            this.rowCount = second;
        }
        this.pairCount = decodeChar(s.charAt(2));
        int pos = 3;
        int n = this.pairCount * 2;
        for (int i = 0; i < n; i++) {
            int coord = decodeChar(s.charAt(pos++));
            // Flip bit 0 mirrors the first coordinate, so 0 becomes first - 1; flip bit 1 mirrors
            // the second.
            if ((flip & 0x1) != 0) coord = first - coord - 1;
            if (transposed) {
                this.rows[i] = coord;
            } else {
                this.columns[i] = coord;
            }
            coord = decodeChar(s.charAt(pos++));
            if ((flip & 0x2) != 0) coord = second - coord - 1;
            if (transposed) {
                // When transposed, the second coordinate becomes the column and is mirrored again,
                // so with flip bit 1 set the two mirrors cancel.
                this.columns[i] = second - coord - 1;
            } else {
                this.rows[i] = coord;
            }
        }
        int half, k;
        // Each flipped variant also reorders the pairs, which changes the number initBoard gives
        // each one. With 5 pairs, flip 1 swaps pairs (0,1) and (2,3), flip 2 swaps (0,2), (1,3)
        // and (2,4), and flip 3 reverses them by swapping (0,4) and (1,3).
        switch (flip) {
            case 1:
                for (k = 0; k < n / 2 - 1; k += 2) swapPairs(k, k + 1);
                break;
            case 2:
                half = n / 2 / 2;
                for (k = 0; k < half + (n / 2 & 0x1); k++) swapPairs(k, half + k);
                break;
            case 3:
                for (k = 0; k < n / 2 / 2; k++) swapPairs(k, n / 2 - k - 1);
                break;
        }
    }

    public boolean isSolved() {
        return done;
    }

    public boolean isCursorAt(int r, int c) {
        return r == curRow && c == curCol;
    }

    /**
     * Plays the board chosen by a code; customBoard keeps markSolved from flagging the tier, and
     * slot becomes the tier the code fell in.
     */
    public void startLevel(int levelAndFlip) {
        customBoard = true;
        loadLevel(levelAndFlip);
        slot = level;
        initBoard();
    }

    /**
     * Reloads tier level from its stored code, moving one code forward if the tier was solved or
     * forceNext is set, and wrapping within the tier through clampSeed. For example, tier 0 at
     * code 143 after a solve goes to 144, which clampSeed turns back into 0. The new code is
     * stored and returned.
     */
    public int nextLevel(int level, boolean forceNext) {
        slot = level;
        code = slotCodes[slot];
        if (pending[slot] || forceNext) {
            code++;
        }
        code = clampSeed(code, slot);
        slotCodes[slot] = code;
        pending[slot] = false;
        customBoard = false;
        loadLevel(code);
        initBoard();
        return code;
    }

    /**
     * Reads the writeState layout: cursor row and column nibbles, carry and the manual flag, then
     * one byte per active cell with links in the high nibble and the value in the low nibble.
     * Fixed flags are not in the stream, so the cells must already hold the level's endpoints;
     * each endpoint is then traced without marking to rebuild marked. A short stream returns false
     * part-way, with earlier fields already changed.
     */
    public boolean readState(ByteArrayInputStream stream) {
        if(stream == null) return false;
        int n = stream.read();
        if (n < 0) return false;
        curRow = n >> 4;
        curCol = n & 15;
        if((n = stream.read()) < 0) return false;
        carry = n >> 4;
        manual = (n & 0x1) != 0;
        for(int i=0; i<rowCount; i++) {
            for(int j=0; j<colCount; j++) {
                if((n = stream.read()) < 0) return false;
                cells[i][j].bits = n >> 4;
                cells[i][j].value = n & 0xF;
            }
        }
        for(int i=0; i<rowCount; i++) {
            for(int j=0; j<colCount; j++) {
                if(cells[i][j].fixed)
                    traceFrom(i, j, false);
            }
        }
        return true;
    }

    /**
     * Only single directions are accepted, and a step off the board returns false with nothing
     * changed.
     */
    public boolean move(int dir) {
        int row = curRow;
        int col = curCol;
        switch (dir) {
            case DOWN:
                if (++row >= rowCount) return false;
                break;
            case UP:
                if (--row < 0) return false;
                break;
            case LEFT:
                if (--col < 0) return false;
                break;
            case RIGHT:
                if (++col >= colCount) return false;
                break;
            default:
                return false;
        }

        // status is reset on every accepted move; applyMove may then raise it to 0 or 1.
        status = -1;
        // Outside manual mode only the cursor moves, and the undo history is dropped.
        if (!manual) {
            reset();
            setCursor(row, col);
            return true;
        }

        // Moving back the way the last step came restores its snapshot; the restored bytes also
        // hold the cursor position, so setCursor is not called.
        if (tryRestore(dir)) {
            return true;
        }

        if (applyMove(dir)) {
            touched = true;
            setCursor(row, col);
            return true;
        }

        return false;
    }

    /**
     * Needs rowCount, colCount, pairCount, rows and columns from loadLevel, and clears only the
     * active area. Pair n gets endpoint entries 2n-2 and 2n-1, and at most 7 pairs are placed,
     * matching the size of marked.
     */
    public void initBoard() {
        reset();
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                cells[i][j].clear();
            }
        }

        int idx = 0;
        int n = 0;
        while (n < pairCount && n < 7) {
            marked[++n] = false;
            int r = rows[idx];
            int c = columns[idx++];
            cells[r][c].mark(n);
            r = rows[idx];
            c = columns[idx++];
            cells[r][c].mark(n);
        }

        manual = false;
        touched = false;
        done = false;
        curRow = 0;
        curCol = 0;
        setCursor(0, 0);
    }

    /**
     * Writes 2 + rowCount*colCount bytes, and each packed field must fit in four bits; for
     * example, a cursor at row 3, column 5 gives a first byte of 0x35. A null stream gets a new
     * one.
     */
    public ByteArrayOutputStream writeState(ByteArrayOutputStream stream) {
        if(stream == null) stream = new ByteArrayOutputStream();
        stream.write((curRow << 4) + curCol);
        stream.write((carry << 4) + (manual ? 1 : 0));
        for(int i=0; i<rowCount; i++) {
            for(int j=0; j<colCount; j++) {
                stream.write((cells[i][j].bits << 4) + cells[i][j].value);
            }
        }
        return stream;
    }

    /**
     * Flags the old cursor cell as touched before moving, flags the new one through
     * setCursorVisible, and restarts the blink delay.
     */
    private void setCursor(int row, int col) {
        cells[curRow][curCol].touched = true;
        curRow = row;
        curCol = col;
        waitCount = 2;
        setCursorVisible(true);
    }

    public static void setTransposed(boolean transposed) {
        PuzzleBoard.transposed = transposed;
    }

    /**
     * Overwrites the older entry once both slots are used; the count is capped at SNAPSHOT_COUNT,
     * so at most two steps can be undone.
     */
    private void pushSnapshot(int dir) {
        if (snapshotCount < SNAPSHOT_COUNT) snapshotCount++;
        if (snapshotIndex >= SNAPSHOT_COUNT) snapshotIndex = 0;
        snapshots[snapshotIndex++].capture(dir);
    }

    /**
     * Always returns true, and tick and toggleManual pass that result on.
     */
    public boolean setCursorVisible(boolean on) {
        cursorVisible = on;
        cells[curRow][curCol].touched = true;
        return true;
    }

    /**
     * Swaps pair a with pair b by moving both endpoint entries (2a and 2a+1 with 2b and 2b+1) in
     * columns and in rows.
     */
    private void swapPairs(int a, int b) {
        int aIndex = a * 2;
        int bIndex = b * 2;
        int tmp = columns[aIndex];
        columns[aIndex] = columns[bIndex];
        columns[bIndex] = tmp;
        tmp = rows[aIndex];
        rows[aIndex] = rows[bIndex];
        rows[bIndex] = tmp;
        aIndex++;
        bIndex++;
        tmp = columns[aIndex];
        columns[aIndex] = columns[bIndex];
        columns[bIndex] = tmp;
        tmp = rows[aIndex];
        rows[aIndex] = rows[bIndex];
        rows[bIndex] = tmp;
    }

    /**
     * Toggles drawing mode without touching the undo history, and shows the cursor.
     */
    public boolean toggleManual() {
        manual = !manual;
        return setCursorVisible(true);
    }

    /**
     * Turns a digit character into its value: '0' to '9' give 0 to 9, and lowercase letters
     * continue from 'a' as 10, so 'b' gives 11.
     */
    private static int decodeChar(int c) {
        if ((c -= 48) > 9) c -= 39;
        return c;
    }
}
