/**
 * Test helper: a board built as GameScreen builds it, with the game's own classes and no screen,
 * for the rules that don't need the running game. The emulator is started first for its fonts.
 */
public final class Board {
    public final TileMap map = new TileMap();
    public final EnemyController controller = new EnemyController(map, null);
    public final BombManager bombs = new BombManager(map, null, controller);

    static {
        try {
            Emulator.start().stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** rows[y] holds the cells of row y: '.' floor, 'L', 'W', 'P' the player, 'E' enemies. */
    public Board(String[] rows) {
        controller.scentMap = bombs;
        java.util.Vector enemies = new java.util.Vector();
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                char c = rows[y].charAt(x);
                map.tiles[x][y] = c == '.' ? 'N' : c;
                if (c == 'P') {
                    controller.player = new Stalker(bombs, controller, map, null, x, y);
                } else if (c == 'E') {
                    Walker enemy = new Walker(bombs, controller, map, null, x, y) {
                    };
                    enemy.type = 1;
                    enemies.addElement(enemy);
                }
            }
        }
        controller.enemies = new Walker[enemies.size()];
        enemies.copyInto(controller.enemies);
        controller.enemyCount = enemies.size();
    }

    public Walker enemy(int i) {
        return controller.enemies[i];
    }

    /** Runs a piece's clock n ticks, as the game loop does once a frame. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            bombs.tickAll();
        }
    }

    /** Row y as the constructor takes it. */
    public String row(int y) {
        StringBuffer b = new StringBuffer();
        for (int x = 0; x < 9; x++) {
            b.append(map.tiles[x][y] == 'N' ? '.' : map.tiles[x][y]);
        }
        return b.toString();
    }
}
