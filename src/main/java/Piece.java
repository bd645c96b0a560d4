/*
 * Represents one timed piece placed on the tile map for a Walker owner. The constructor marks its
 * cell and spreads the owner's counters[2] over a per-direction reach. tick then counts frames: at
 * actionDelay an idle piece is selected, which measures open distances and passes the piece to the
 * bomb manager, and is then triggered. When ticks reaches ticksPerMove the count restarts, and a
 * positive trigger score explodes and clears the chain at the piece's cell.
 */
import java.util.Random;

public final class Piece {
    private TileMap state;
    private BombManager bombs;
    private Walker owner;
    public int column;
    public int row;
    private int ticks = 0;
    /**
     * Ticks from placement to activation; ticksPerMove is four more, so with 40 an idle piece is
     * selected and triggered at tick 40 and acts on the result at tick 44.
     */
    private int actionDelay = 40;
    private int ticksPerMove = actionDelay + 4;
    /**
     * Score returned by triggerAt, kept so the later step explodes only when it was positive.
     */
    private int lastScore = 0;
    /**
     * Range per direction: 0 lowers the column, 1 raises it, 2 lowers the row and 3 raises it, as
     * computeDistances reads them.
     */
    public int[] reach = new int[4];
    public int[] distances = new int[4];
    public boolean active = false;
    private int kind;
    public boolean idle = true;
    public int targetColumn = 0;
    public int targetRow = 0;
    private boolean moved = false;
    private int frozen;

    public Piece(BombManager bombs, EnemyController controller, TileMap map,
            GameScreen screen, Walker owner, int column, int row, int team) {
        state = map;
        this.column = column;
        this.row = row;
        targetColumn = column;
        targetRow = row;
        this.bombs = bombs;

        // kind is 0 for a Stalker owner and 1 otherwise; it chooses the marker written to the cell
        // for team 0.
        if (owner instanceof Stalker) {
            kind = 0;
        } else {
            kind = 1;
        }

        // Team 0 overwrites the cell outright. For other teams an existing 'P' or 'E' becomes 'U'
        // or 'V' whatever the kind, an existing 'U' or 'V' is kept, and anything else becomes 'B'.
        if (team == 0) {
            if (kind == 0) {
                state.tiles[this.column][this.row] = 'U';
            } else {
                state.tiles[this.column][this.row] = 'V';
            }
        } else if (state.tiles[this.column][this.row] == 'P') {
            state.tiles[this.column][this.row] = 'U';
        } else if (state.tiles[this.column][this.row] == 'E') {
            state.tiles[this.column][this.row] = 'V';
        } else if (state.tiles[this.column][this.row] != 'U'
                && state.tiles[this.column][this.row] != 'V') {
            state.tiles[this.column][this.row] = 'B';
        }

        state.cooldowns[this.column][this.row] = 1;
        state.cellCodes[this.column][this.row] = owner.type;
        new Random();
        this.owner = owner;
        // Runs last because computeReach reads owner.counters, so owner must already be set.
        this.computeReach();
    }

    // Every direction reaches one cell, extra range is spread over the four directions
    private void computeReach() {
        for (int i = 0; i < 4; ++i) {
            this.reach[i] = 1;
        }

        // Example: counters[2] = 6 gives perDirection 1 and remainder 2, so reach becomes {3, 3,
        // 2, 2}; leftover range goes to the lower indices first.
        if (owner.counters[2] > 0) {
            int perDirection = owner.counters[2] / 4;
            int remainder = owner.counters[2] % 4;
            if (perDirection > 0) {
                for (int i = 0; i < 4; ++i) {
                    this.reach[i] = this.reach[i] + perDirection;
                }
            }

            for (int i = 0; i < remainder; ++i) {
                this.reach[i] = this.reach[i] + 1;
            }
        }
    }

    public final void tick() {
        try {
            if (frozen == 0) {
                ++ticks;
                // The equality test fires once per cycle; a piece that was moved becomes active
                // but is neither selected nor triggered.
                if (ticks == actionDelay) {
                    active = true;
                    if (!idle) {
                        return;
                    }
                    this.select();
                    this.lastScore = bombs.triggerAt(column, row);
                    return;
                }

                if (ticks >= ticksPerMove) {
                    ticks = 0;
                    if (idle && lastScore > 0 && bombs != null) {
                        bombs.explodeAt(column, row);
                        bombs.removeChain(column, row);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean canMoveTo(int column, int row) {
        boolean canMove = true;
        if (state.isCell('L', column, row) || state.isCell('W', column, row)) {
            canMove = false;
        }
        return canMove;
    }

    /**
     * Each direction walks outward up to its reach. The map edge stops it at the last in-bounds
     * cell (i - 1), while a blocking cell is itself counted (i). Since every reach is at least 1,
     * each entry is written. Example: reach 3 at column 1 with nothing blocking gives distances[0]
     * = 1.
     */
    private void computeDistances() {
        for (int i = 1; i <= reach[0]; ++i) {
            if (column - i < 0) {
                distances[0] = i - 1;
                break;
            }
            if (!canMoveTo(column - i, row)) {
                distances[0] = i;
                break;
            }
            distances[0] = i;
        }

        for (int i = 1; i <= reach[1]; ++i) {
            if (column + i > state.width - 1) {
                distances[1] = i - 1;
                break;
            }
            if (!canMoveTo(column + i, row)) {
                distances[1] = i;
                break;
            }
            distances[1] = i;
        }

        for (int i = 1; i <= reach[2]; ++i) {
            if (row - i < 0) {
                distances[2] = i - 1;
                break;
            }
            if (!canMoveTo(column, row - i)) {
                distances[2] = i;
                break;
            }
            distances[2] = i;
        }

        for (int i = 1; i <= reach[3]; ++i) {
            if (row + i > state.height - 1) {
                distances[3] = i - 1;
                break;
            }
            if (!canMoveTo(column, row + i)) {
                distances[3] = i;
                break;
            }
            distances[3] = i;
        }
    }

    public final void select() {
        // moved lets this run at most once, and a null bomb manager disables it.
        if (bombs != null && !moved) {
            active = true;
            notifyOwner(1);
            computeDistances();
            // The bomb manager receives this piece only after distances have been filled in.
            bombs.notifyLinkedBombs(this);
            moved = true;
        }
    }

    public final void moveTo(int column, int row) {
        // Clearing idle keeps tick from selecting, triggering or exploding this piece; the target
        // is only recorded.
        idle = false;
        targetColumn = column;
        targetRow = row;
    }

    private void notifyOwner(int delta) {
        if (owner != null) {
            owner.reduceLoad(delta);
        }
    }

    public final int getId() {
        return owner.type;
    }

    public final void freeze() {
        frozen = 1;
    }
}
