/*
 * Keeps every placed bomb in a Hashtable keyed by a comma-joined coordinate string. From those
 * bombs it derives a second table of the cells their reach covers, rebuilt after each add or
 * removal. Bombs are dropped in place by addBomb or aimed by throwBomb along a swinging offset.
 * notifyLinkedBombs groups them into chains under a shared target cell, and for a whole chain
 * triggerAt marks the blast cells on the TileMap grid while explodeAt clears them. Marking also
 * calls into the EnemyController to kill the player or enemies on hit cells, and tickAll drives
 * each stored piece once per call.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public final class BombManager {
    private TileMap  state;
    private GameScreen   screen;
    private EnemyController controller;
    /**
     * Maps a coordinate key to its Piece; a second put under the same key replaces the first, so
     * each key holds at most one bomb.
     */
    private Hashtable bombs;
    /**
     * Maps a chain's target key, built as targetColumn then targetRow, to a Hashtable of its
     * member Pieces, each keyed by its own column,row.
     */
    private Hashtable chains;
    /**
     * Maps each covered cell key to the column,row key of the first bomb found to reach it;
     * rebuildRange recomputes it from scratch.
     */
    private Hashtable blastRange;

    public BombManager(TileMap s, GameScreen p, EnemyController c) {
        state = s;
        screen = p;
        controller = c;
        new Random();
        // All three tables exist once this returns, which the methods that use bombs and
        // blastRange without a null check depend on.
        reset();
    }

    /**
     * Clears each old table and installs a fresh empty one. Pieces are not frozen here, which is
     * why removeAll freezes them before calling this.
     */
    private void reset() {
        if (bombs != null) {
            bombs.clear();
            bombs = null;
        }
        bombs = new Hashtable();
        if (blastRange != null) {
            blastRange.clear();
            blastRange = null;
        }
        blastRange = new Hashtable();
        if (chains != null) {
            chains.clear();
            chains = null;
        }
        chains = new Hashtable();
    }

    public final void addBomb(Walker walker) {
        // A dropped bomb sits on the walker's own cell; the last constructor argument is 0 here
        // and 1 for a thrown bomb.
        Piece piece = new Piece(this, controller, state, screen, walker, walker.row, walker.col, 0);
        StringBuffer key;
        (key = new StringBuffer()).append(walker.row);
        key.append(",");
        key.append(walker.col);
        bombs.put(key.toString(), piece);
        // blastRange has to be recomputed after every change to bombs, or isInBlastRange answers
        // from the previous set.
        rebuildRange();
    }

    /**
     * Places a bomb at an offset from the walker along its facing axis, picked by
     * walker.counters[0]. It returns false, placing nothing, when the target cell is 'B', 'U' or
     * 'V'.
     */
    public final boolean throwBomb(Walker walker) {
        int bombRow = walker.row;
        int bombCol = walker.col;
        int facing = walker.facing;
        // The swing phase comes from this counter, so different counter values send the bomb to
        // different cells.
        int counter = walker.counters[0];
        int lowClear = 0;
        int highClear = 0;
        int offset = 0;
        int phase = 0;
        int targetRow = 0;
        int targetCol = 0;

        // The offset swings back and forth across the free cells on both sides.
        switch (facing) {
          // With lowClear 2 and highClear 1 the period is 2*(2+1+1) = 8, and phases 0..7 give offsets
          // 0,-1,-2,-2,-1,0,1,1. Each end of the swing is held for two ticks and the bomb passes
          // back through its start.
          case 0:
              lowClear = state.measureClearance('N', bombRow, bombCol, 0);
              highClear = state.measureClearance('N', bombRow, bombCol, 1);
              // The period is 2*(lowClear+highClear+1). With both clearances 0 it is 2, and phases
              // 0 and 1 both give offset 0, so the bomb lands on the walker's cell.
              if ((phase = counter % (2 * (lowClear + highClear + 1))) <= lowClear) {
                offset = -phase;
              }
              else if (phase <= 2 * lowClear + 1) {
                offset = -(2 * lowClear + 1 - phase);
              }
              else if (phase < 2 * lowClear + 1 + highClear + 1) {
                offset = phase - 2 * lowClear - 1;
              }
              else if (phase >= 2 * lowClear + 1 + highClear + 1) {
                offset = 2 * (lowClear + highClear + 1) - phase;
              }
              targetRow = bombRow + offset;
              targetCol = bombCol;
              break;
          // Same clearances and period as facing 0, but the swing goes to the positive side first,
          // bounded by highClear.
          case 1:
              lowClear = state.measureClearance('N', bombRow, bombCol, 0);
              highClear = state.measureClearance('N', bombRow, bombCol, 1);
              if ((phase = counter % (2 * (lowClear + highClear + 1))) <= highClear) {
                offset = phase;
              }
              else if (phase <= 2 * highClear + 1) {
                offset = 2 * highClear + 1 - phase;
              }
              else if (phase < 2 * highClear + 1 + lowClear + 1) {
                offset = -(phase - 2 * highClear - 1);
              }
              else if (phase >= 2 * highClear + 1 + lowClear + 1) {
                offset = -(2 * (lowClear + highClear + 1) - phase);
              }
              targetRow = bombRow + offset;
              targetCol = bombCol;
              break;
          // Column counterpart of facing 0: clearances come from directions 2 and 3, the row stays
          // fixed and the negative side is swung first.
          case 2:
              lowClear = state.measureClearance('N', bombRow, bombCol, 2);
              highClear = state.measureClearance('N', bombRow, bombCol, 3);
              if ((phase = counter % (2 * (lowClear + highClear + 1))) <= lowClear) {
                offset = -phase;
              }
              else if (phase <= 2 * lowClear + 1) {
                offset = -(2 * lowClear + 1 - phase);
              }
              else if (phase < 2 * lowClear + 1 + highClear + 1) {
                offset = phase - 2 * lowClear - 1;
              }
              else if (phase >= 2 * lowClear + 1 + highClear + 1) {
                offset = 2 * (lowClear + highClear + 1) - phase;
              }
              targetRow = bombRow;
              targetCol = bombCol + offset;
              break;
          // Column counterpart of facing 1: the swing goes up to highClear on the positive side
          // first, then down to lowClear on the negative side.
          case 3:
              lowClear = state.measureClearance('N', bombRow, bombCol, 2);
              highClear = state.measureClearance('N', bombRow, bombCol, 3);
              if ((phase = counter % (2 * (lowClear + highClear + 1))) <= highClear) {
                offset = phase;
              }
              else if (phase <= 2 * highClear + 1) {
                offset = 2 * highClear + 1 - phase;
              }
              else if (phase < 2 * highClear + 1 + lowClear + 1) {
                offset = -(phase - 2 * highClear - 1);
              }
              else if (phase >= 2 * highClear + 1 + lowClear + 1) {
                offset = -(2 * (lowClear + highClear + 1) - phase);
              }
              targetRow = bombRow;
              targetCol = bombCol + offset;
              break;
          // Any other facing leaves the target at 0,0, which still goes through the blocked-cell
          // check below.
          default:
              break;
        }
        // A blocked target rejects the throw before any Piece is built, so bombs and blastRange
        // stay unchanged.
        if (state.isCell('B', targetRow, targetCol)  || state.isCell('U', targetRow, targetCol)  || state.isCell('V', targetRow, targetCol) ) {
            return false;
        }
        else {
            // The thrown piece is stored under its landing cell, row then column, not under the
            // walker's cell.
            Piece piece = new Piece(this, controller, state, screen, walker, targetRow, targetCol, 1);
            StringBuffer key;
            (key = new StringBuffer()).append(targetRow);
            key.append(",");
            key.append(targetCol);
            bombs.put(key.toString(), piece);
            rebuildRange();
            return true;
        }
    }

    /**
     * Arm 0 steps toward lower column starting at distance 0, so the bomb's own cell is always
     * included. Arm 1 steps toward higher column, and arms 2 and 3 toward lower and higher row,
     * each bounded by its reach[] entry and by state.width or state.height. A cell already present
     * keeps its first origin, and because Hashtable enumeration order is not defined, which of two
     * overlapping bombs owns a shared cell is not fixed.
     */
    private void rebuildRange() {
        Piece bomb1 = null;
        try {
            // Clearing first means a removed bomb leaves no covered cells behind.
            blastRange.clear();
            for (Enumeration elements = bombs.elements(); elements.hasMoreElements();) {
                bomb1 = (Piece)elements.nextElement();

                StringBuffer originBuf;
                (originBuf = new StringBuffer()).append(bomb1.column);
                originBuf.append(",");
                originBuf.append(bomb1.row);
                String origin = originBuf.toString();
                // A bomb at column 4, row 2 with reach[0] 1 writes "4,2" and "3,2"; with column 0
                // only "0,2" is written, because the loop stops below column 0.
                for (int i = 0; (i <= bomb1.reach[0]) &&
                         (bomb1.column -
                          i >= 0); i++) {
                    StringBuffer cellBuf;
                    (cellBuf = new StringBuffer()).append(bomb1.column
                        - i);
                    cellBuf.append(",");
                    cellBuf.append(bomb1.row);
                    if (!blastRange.containsKey(cellBuf.
                                                 toString()))
                    {
                        blastRange.put(cellBuf.toString(),
                                       origin);
                    }
                }
                for (int i = 1; i <= bomb1.reach[1] && 
                            (bomb1.column + i <=
                             state.width -
                             1); i++) {
                    StringBuffer cellBuf;
                    (cellBuf = new StringBuffer()).append(bomb1.column
                        + i);
                    cellBuf.append(",");
                    cellBuf.append(bomb1.row);
                    if (!blastRange.containsKey(cellBuf.
                                                 toString()))
                    {
                        blastRange.put(cellBuf.toString(),
                                       origin);
                    }
                }
                for (int i = 1; (i <= bomb1.reach[2]) &&
                         (bomb1.row -
                          i >= 0); i++) {
                    StringBuffer cellBuf;
                    (cellBuf = new StringBuffer()).append(bomb1.column);
                    cellBuf.append(",");
                    cellBuf.append(bomb1.row
                                  - i);
                    if (!blastRange.containsKey(cellBuf.
                                                 toString()))
                    {
                        blastRange.put(cellBuf.toString(),
                                       origin);
                    }
                }
                for (int i = 1; (i <= bomb1.reach[3]) &&
                         (bomb1.row +
                          i <=
                          state.height - 1);
                     i++) {
                    StringBuffer cellBuf;
                    (cellBuf = new StringBuffer()).append(bomb1.column);
                    cellBuf.append(",");
                    cellBuf.append(bomb1.row
                                  + i);
                    if (!blastRange.containsKey(cellBuf.
                                                 toString()))
                    {
                        blastRange.put(cellBuf.toString(),
                                       origin);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception stops the rebuild, so blastRange keeps only the cells written so far;
            // both tables are printed.
            e.printStackTrace();
            System.out.println("BombFactory hsrange:" +
                               blastRange);
            System.out.println("BombFactory hs:" +
                               bombs);
        }
    }

    /**
     * Counts bomb keys in the square of side 2*range+1 centred on (row, col), so range 1 checks up
     * to 9 keys. The first coordinate is bounded by state.width, the second by state.height, and
     * the outer loop ends at the first value not below state.width.
     */
    public final int countBombsNear(int row, int col,
                                      int range) {
        StringBuffer buf = null;
        int bombCount = 0;
        for (int i = (row - range);
                     i <= (row + range); i++) {
            if (i >= 0) {
                if (i < state.width) {
                    for (int j = (col - range);
                             j <= (col + range);
                             j++) {
                        if (j >= 0 &&
                            j < state.height) {
                            (buf = new StringBuffer()).
                                append(i);
                            buf.append(",");
                            buf.append(j);
                            if (bombs.containsKey(buf.toString())) {
                                bombCount++;
                            }
                        }
                    }
                }
                else {
                    break;
                }
            }
        }
        return bombCount;
    }

    public final boolean isInBlastRange(int row, int col) {
        StringBuffer buf;
        (buf = new StringBuffer()).append(row);
        buf.append(",");
        buf.append(col);
        String key = buf.toString();
        return blastRange.containsKey(key);
    }

    /**
     * Sums the Manhattan distances from (cc, cr) to every bomb within
     * range of (row, col).
     */
    private int sumDistance(int row, int col, int range,
                                    int cc, int cr) {
        StringBuffer buf = null;
        int dis = 0;
        for (int i = (row - range);
                 (i <= (row + range)); i++) {
            if (i >= 0) {
                if (i < state.width) {
                    for (int j = (col - range);
                             (j <= (col + range));
                             j++) {
                        // Cells outside the grid add nothing; for example, a bomb at 5,5 with cc 4
                        // and cr 6 adds 1 + 1 = 2.
                        if (j >= 0) {
                            if (j < state.height) {
                                (buf = new StringBuffer()).
                                    append(i);
                                buf.append(",");
                                buf.append(j);
                                if (bombs.containsKey(buf.toString())) {
                                    dis += Math.abs(i - cc) +
                                        Math.abs(j - cr);
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                // j only grows, so once it reaches state.height the rest of this
                                // row is out of range as well.
                                break;
                            }
                        }
                    }
                }
                else {
                    // The same holds for i against state.width, so the whole scan ends here.
                    break;
                }
            }
        }
        return dis;
    }

    /**
     * Returns the direction 0 to 3 whose neighbouring cell has the largest summed distance to
     * bombs within 3 cells, or -1 when no direction passes both hasNeighbor and a nonzero
     * countNeighborInDirection. sm starts at 0 and the test is sm <= sum, so the first eligible
     * direction is accepted and ties go to the later index. With sums 4, 6 and 6 for directions 0,
     * 1 and 3, the result is 3.
     */
    public final int chooseDirection(int row,
                                              int col) {
        int sum = 0;
        int sm = 0;
        int dest = -1;
        int er = 0;
        int ec = 0;
        for (int i = 0; i < 4; i++) {
            if (!controller.hasNeighbor(row, col, i)) {
                continue;
            }
            switch (i) {
            // Directions 0 and 1 move the row by -1 and +1; 2 and 3 move the column.
            case 0:
                er = row - 1;
                ec = col;
                break;
            case 1:
                er = row + 1;
                ec = col;
                break;
            case 2:
                er = row;
                ec = col - 1;
                break;
            case 3:
                er = row;
                ec = col + 1;
                break;
            default:
                break;
            }
            if ((sm <= (sum = sumDistance(row, col, 3, er, ec))) &&
                (state.countNeighborInDirection(row, col, i)) != 0) {
                sm = sum;
                dest = i;
            }
            else {
                continue;
            }
        }
        return dest;
    }

    /**
     * Stores start in the chain kept under its target key, then redirects to that target any
     * non-active bomb along start's four distances[] arms by calling moveTo and select on it.
     */
    public final void notifyLinkedBombs(Piece start) {
        int sc = start.column;
        int sr = start.row;
        int ec = start.targetColumn;
        int er = start.targetRow;
        int i = 0;
        Piece copy2 = null;
        try {
            if (chains != null) {
                StringBuffer buf = null;
                (buf = new StringBuffer()).append(ec);
                buf.append(",");
                buf.append(er);
                Hashtable allChained = null;
                // An idle start creates the chain when it is absent; a non-idle start only joins
                // an existing chain, and with none found nothing below runs.
                if (start.idle) {
                    if (chains.containsKey(buf.toString())) {
                        allChained = (Hashtable)chains.get(buf.toString());
                    }
                    else {
                        allChained = new Hashtable();
                        chains.put(buf.toString(), allChained);
                    }
                }
                else {
                    allChained = (Hashtable)chains.get(buf.toString());
                }
                if (allChained != null) {
                    StringBuffer startKey;
                    (startKey = new StringBuffer()).append(sc);
                    startKey.append(",");
                    startKey.append(sr);
                    // The first piece stored under a key stays; a repeat call for the same piece
                    // does not replace it.
                    if (!allChained.containsKey(startKey.toString())) {
                        allChained.put(startKey.toString(), start);
                    }
                    StringBuffer buf1 = null;
                    // Each arm starts one cell away from start and reads bombs by column,row keys;
                    // arms 0 and 1 stop at the grid's column bounds and arms 2 and 3 at its row
                    // bounds.
                    for (i = 1; (i <= start.distances[0]) && (sc - i >= 0);
                         i++) {
                        (buf1 = new StringBuffer()).append(sc - i);
                        buf1.append(",");
                        buf1.append(sr);
                        if (bombs.containsKey(buf1.toString())) {
                            copy2 = (Piece)bombs.get(buf1.toString());
                            // Only bombs not yet active are moved and selected; a failure on one
                            // piece is printed and the scan goes on to the next cell.
                            if (!copy2.active) {
                                try {
                                    copy2.moveTo(
                                        ec, er);
                                    copy2.select();
                                }
                                catch (Exception e) {
                                    System.out.println(
                                        "notifyAllLinkedBomb" +
                                        " bomb.rangeeffect[0]:" +
                                        start.distances[0] +
                                        " and bomb1:" +
                                        copy2);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    for (i = 1; (i <= start.distances[1]) && (sc + i <= state.width - 1);
                         i++) {
                        (buf1 = new StringBuffer()).append(sc + i);
                        buf1.append(",");
                        buf1.append(sr);
                        if (bombs.containsKey(buf1.toString())) {
                            copy2 = (Piece)bombs.get(
                                buf1.toString());
                            if (!copy2.active) {
                                try {
                                    copy2.moveTo(ec, er);
                                    copy2.select();
                                }
                                catch (Exception e) {
                                    System.out.println(
                                        "notifyAllLinkedBomb" +
                                        " bomb.rangeeffect[1]:" +
                                        start.distances[1] +
                                        " and bomb1:" +
                                        copy2);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    for (i = 1; (i <= start.distances[2]) && 
                             (sr - i >= 0);
                         i++) {
                        (buf1 = new StringBuffer()).append(sc);
                        buf1.append(",");
                        buf1.append(sr - i);
                        if (bombs.containsKey(buf1.toString())) {
                            copy2 = (Piece)bombs.get(
                                buf1.toString());
                            if (!copy2.active) {
                                try {
                                    copy2.moveTo(
                                        ec, er);
                                    copy2.select();
                                }
                                catch (Exception e) {
                                    System.out.println(
                                        "notifyAllLinkedBomb" +
                                        " bomb.rangeeffect[2]:" +
                                        start.distances[2] +
                                        " and bomb1:" +
                                        copy2);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    for (i = 1; (i <= start.distances[3]) && 
                             (sr + i <= state.height - 1);
                         i++) {
                        (buf1 = new StringBuffer()).append(sc);
                        buf1.append(",");
                        buf1.append(sr + i);
                        if (bombs.containsKey(buf1.toString())) {
                            copy2 = (Piece)bombs.get(
                                buf1.toString());
                            if (!copy2.active) {
                                try {
                                    copy2.moveTo(ec,
                                        er);
                                    copy2.select();
                                }
                                catch (Exception e) {
                                    System.out.println(
                                        "notifyAllLinkedBomb" +
                                        " bomb.rangeeffect[3]:" +
                                        start.distances[3] +
                                        " and bomb1:" +
                                        copy2);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Anything thrown outside the per-piece try ends the whole notification after
            // printing.
            e.printStackTrace();
        }
    }

    /**
     * Drops every piece of the chain at key "r,c" from bombs, freezes it, then empties and removes
     * the chain. rebuildRange runs even when no chain matched.
     */
    public final void removeChain(int r, int c) {
        StringBuffer buf = null;
        Piece bomb = null;
        Hashtable hs = null;
        if (chains != null) {
            (buf = new StringBuffer()).append(r);
            buf.append(",");
            buf.append(c);
            if (chains.containsKey(buf.toString())) {
                hs = (Hashtable)chains.get(buf.
                    toString());
                StringBuffer bombKey;
                for (Enumeration
                         elements = (hs.elements());
                         elements.hasMoreElements();) {
                    bomb = (Piece)elements.
                        nextElement();
                    if (bomb != null) {
                        (bombKey = new StringBuffer()).
                            append(bomb.column);
                        bombKey.append(",");
                        bombKey.append(bomb.row);
                        // Pieces leave bombs under their column,row key.
                        bombs.remove(bombKey.toString());
                        bomb.freeze();
                    }
                }
                hs.clear();
            }
            chains.remove(buf.toString());
            rebuildRange();
        }
    }

    /**
     * Returns -1 when no chain matches, otherwise the number of pieces in it, which is 0 for an
     * empty chain. Each piece marks its blast cells through triggerBomb.
     */
    public final int triggerAt(int row, int col) {
        StringBuffer buf = null;
        int triggered = -1;
        Hashtable hs = null;
        if (chains != null) {
            (buf = new StringBuffer()).append(row);
            buf.append(",");
            buf.append(col);
            if (chains.containsKey(buf.toString())) {
                hs = (Hashtable)chains.get(buf.
                    toString());
                triggered = 0;
                for (Enumeration
                         elements = (hs.elements());
                         elements.hasMoreElements();) {
                    triggered++;
                    triggerBomb((Piece)
                                       elements.nextElement());
                }
            }
        }
        return triggered;
    }

    public final int explodeAt(int r, int c) {
        StringBuffer buf = null;
        int exploded = -1;
        Hashtable chained = null;
        if (chains != null) {
            (buf = new StringBuffer()).append(r);
            buf.append(",");
            buf.append(c);
            // countTerrain runs before the chain lookup, so it runs even when the result is -1.
            state.countTerrain();
            if (chains.containsKey(buf.toString())) {
                chained = (Hashtable)chains.get(
                    buf.toString());
                exploded = 0;
                for (Enumeration
                         elements = (chained.elements());
                         elements.hasMoreElements();) {
                    exploded++;
                    clearBlast((Piece)
                        elements.nextElement());
                }
            }
        }
        // Same return rule as triggerAt, except that each piece's cells are reverted through
        // clearBlast.
        return exploded;
    }

    /**
     * Marks the bomb's own cell, then walks each arm for up to distances[k] cells. An arm stops as
     * soon as markCell reports an 'L' or 'W' cell; a 'W' cell is still turned into 'X' before the
     * stop, while an 'L' cell is left as it was. Every marked cell records the piece's id.
     */
    private void triggerBomb(Piece bomb) {
        int cc = bomb.column;
        int cr = bomb.row;
        int uniqueID = bomb.getId();
        markCell(cc, cr, uniqueID);
        for (int i = 1;
             (i <= bomb.distances[0]) && markCell(cc - i, cr, uniqueID);
             i++) {
        }
        for (int i = 1;
             (i <= bomb.distances[1]) && markCell(cc + i, cr, uniqueID);
             i++) {
        }
        for (int i = 1;
             (i <= bomb.distances[2]) && markCell(cc, cr - i, uniqueID);
             i++) {
        }
        // Spelled with an explicit break, but it stops on the same condition as the other three
        // arms.
        for (int i = 1; i <= bomb.distances[3]; i++) {
            if (!markCell(cc, cr + i, uniqueID)) {
                break;
            }
        }
    }

    /**
     * Returns false only for 'L' or 'W'. A 'P' or 'U' cell kills the player, and an 'E' or 'V'
     * cell is passed to killAt. Then any cell holding N, W, P, U, E, V or B becomes 'X' with
     * cellCodes set to bombType and a cooldown of 1; other values stay as they are.
     */
    private boolean markCell(int r, int c, int bombType) {
        boolean isValid = true;
        if (state.isCell('L', r, c) ||
            state.isCell('W', r, c) ) {
            isValid = false;
        }
        if (state.isCell('P', r, c) ||
            state.isCell('U', r, c) ) {
            controller.player.die();
        }
        else if (state.isCell('E', r, c) ||
                 state.isCell('V', r, c) ) {
            controller.killAt(r, c);
        }
        if (state.isCell('N', r, c) ||
            state.isCell('W', r, c) ||
            state.isCell('P', r, c) ||
            state.isCell('U', r, c) ||
            state.isCell('E', r, c) ||
            state.isCell('V', r, c) ||
            state.isCell('B', r, c) ) {
            state.tiles[r][c] = 'X';
            state.cellCodes[r][c] = bombType;  
            state.cooldowns[r][c] = 1;  
        }
        return isValid;
    }

    private void clearBlast(Piece bomb) {
        int cc = bomb.column;
        int cr = bomb.row;
        clearCell(cc, cr);
        // Unlike triggerBomb, each arm runs its full distances[k] with no early stop; the 'X'
        // check in clearCell limits which cells change.
        for (int i = 1; i <= bomb.distances[0]; i++) {
            clearCell(cc - i, cr);
        }
        for (int i = 1; i <= bomb.distances[1]; i++) {
            clearCell(cc + i, cr);
        }
        for (int i = 1; i <= bomb.distances[2]; i++) {
            clearCell(cc, cr - i);
        }
        for (int i = 1; i <= bomb.distances[3]; i++) {
            clearCell(cc, cr + i);
        }
    }

    private void clearCell(int r, int c) {
        // Only an 'X' cell reverts, to 'N' with cellCodes 65 and cooldown 1; every other cell is
        // untouched.
        if (state.isCell('X', r, c) ) {
            state.setCell('N', r, c);
            state.cellCodes[r][c] = 65;
            state.cooldowns[r][c] = 1;
        }
    }

    /**
     * Calls tick once on each stored piece, in the table's enumeration order.
     */
    public final void tickAll() {
        Piece p = null;
        if (bombs != null) {
            for (Enumeration
                     elements = (bombs.elements());
                     elements.hasMoreElements();) {
                p = (Piece)elements.nextElement();
                p.tick();
            }
        }
    }

    /**
     * Freezes every stored piece, then empties the tables as reset() does.
     */
    public final void removeAll() {
        // With bombs null there is nothing to freeze, and reset is skipped as well.
        if (bombs != null) {
            Piece bomb = null;
            for (Enumeration
                     elements = (bombs.elements());
                     elements.hasMoreElements();) {
                bomb = (Piece)elements.nextElement();
                bomb.freeze();
            }
            reset();
        }
    }
}
