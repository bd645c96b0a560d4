/**
 * The player's walker. Walker and Piece test for this class: it marks its cell 'P', its bombs
 * 'U', and a blast on either kills the player.
 */
public final class Stalker extends Walker {
  public Stalker(BombManager bombs, EnemyController en, TileMap board,
      GameScreen screen, int x, int y) {
    super(bombs, en, board, screen, x, y);
  }
}
