/*
 * Moves one actor cell by cell across a shared TileMap. It writes its marker letter into
 * board.tiles, and a cooldown into board.cooldowns, for both the cell it leaves and the cell it
 * enters. Bomb placement and throws are handed to a BombManager, while the actor keeps its own
 * load count. The move methods change row or col at once and set moving; drawWalking then animates
 * the sprite from the old cell to the new one over several calls and clears moving at the end.
 * While moving is set, moves, facing changes and bomb laying are refused, so the caller must keep
 * calling drawWalking for the actor to act again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Walker {
  private TileMap board;
  private GameScreen screen;
  private BombManager bombs;
  public int row, col;
  /**
   * Starts as {4, 0, 0, 2}. Stepping on a digit tile '0'-'3' adds one at that index. counters[0]
   * must be above 0 for a throw, counters[1] picks the speed when a move ends, and counters[3] + 1
   * is the cap on load.
   */
  public int[] counters;
  /**
   * 0 for Stalker instances, which mark their cell 'P' and turn a left 'U' into 'B'; 1 for all
   * others, which use 'E' and 'V'.
   */
  private int mode;
  /**
   * load counts bombs laid or thrown and only drops through reduceLoad. facing is 0 up (row - 1),
   * 1 down, 2 left (col - 1) and 3 right.
   */
  public int load, facing = 0;
  /**
   * idleTicks drives tick's phase 0 wait. stepNum is the animation step: 0 to 3 for a walk and 0
   * to 2 for a throw.
   */
  private int idleTicks = 0, stepNum = 0;
  /**
   * delay counts drawWalking calls up to speed before each step, so speed 1 advances every second
   * call and speed 0 every call. speed also sets the cooldown 5 * (speed + 1) written on each
   * move.
   */
  private int speed = 1, delay = 0;
  private boolean throwing = false;
  public boolean moving = false;
  public int index = -1;
  /**
   * Selects the sprite row in imgBank.renImages and the bomb image in drawThrow, and is stored in
   * board.cellCodes on death.
   */
  public int type;
  public boolean dead = false;
  /**
   * Starts at 0 by the Java default; tick moves it to 1 after its wait.
   */
  public int phase;
  private Random random;

  /**
   * x becomes row and y becomes col. The drawing code uses row for the horizontal pixel position
   * (1 + row * 14).
   */
  public Walker(BombManager bombs, EnemyController en, TileMap board,
      GameScreen screen, int x, int y) {
    this.board = board;
    this.screen = screen;
    row = x;
    col = y;
    this.bombs = bombs;

    counters = new int[4];
    counters[0] = 4;
    counters[3] = 2;
    if (this instanceof Stalker) {
      mode = 0;
      index = -1;
    } else {
      mode = 1;
    }

    load = 0;
    random = new Random();
  }

  /**
   * Refused while a move or throw is running. Also refused when load has reached counters[3] + 1
   * (3 with the starting counters[3] of 2), or when the actor's cell already holds 'B', 'U' or
   * 'V'. Otherwise load rises before the BombManager gets the call.
   */
  public final void layBomb() {
    if (moving)
      return;

    if ((load >= (counters[3] + 1))
        || board.isCell('B', row, col)
        || board.isCell('U', row, col)
        || board.isCell('V', row, col))
      return;
    else {
      addLoad();
      bombs.addBomb(this);
    }
  }

  /**
   * Setting throwing makes drawWalking hand over to drawThrow until its three-call sequence ends.
   */
  public final void startThrow() {
    if (moving)
      return;
    // Setting moving here blocks moves, layBomb and randomizeFacing until drawThrow's last step
    // clears it.
    moving = true;
    throwing = true;
  }

  /**
   * A cell can be entered if TileMap calls it plain or it holds 'X'. On 'X' the move methods kill
   * the actor instead of moving it.
   */
  private boolean isPassable(int x, int y) {
    if (!(board.isPlain(x, y) || board.isCell('X', x, y)))
      return false;
    return true;
  }

  public final void randomizeFacing() {
    if (moving == true)
      return;
    // Math.abs of a random int modulo 4 gives 0..3. Even for Integer.MIN_VALUE, whose abs stays
    // negative, the remainder is 0.
    facing = Math.abs(random.nextInt()) % 4;
  }

  public final void moveUp() {
    char below;
    if (moving == true)
      return;

    // Facing changes even when the move is then refused, so a blocked move still turns the sprite.
    facing = 0;

    if (!isPassable(row - 1, col))
      return;
    below = board.tiles[row - 1][col];
    if (below == 'X') {
      die();
      return;
    }

    // moving is set before the tiles change; drawWalking clears it once the step animation ends.
    moving = true;
    switch (mode) {
    case 0:
      // The cell left becomes 'B' if it held 'U', else 'N'. It gets a cooldown of 5 * (speed + 1),
      // which is 10 at the starting speed of 1.
      if (board.tiles[row][col] == 'U')
        board.tiles[row][col] = 'B';
      else
        board.tiles[row][col] = 'N';
      board.cooldowns[row][col] = 5 * (speed + 1);

      row -= 1;
      // Entering a digit tile adds one to counters at that digit; for example, '3' raises the load
      // cap by one. The digit is then overwritten by the marker.
      switch (board.tiles[row][col]) {
      case '0':
      case '1':
      case '2':
      case '3':
        incrementCounter(Character.digit(board.tiles[row][col], 10));
        break;
      default:
        break;
      }
      board.tiles[row][col] = 'P';
      board.cooldowns[row][col] = 5 * (speed + 1);
      break;
    case 1:
      // Same as mode 0, but a left 'V' becomes 'B' and the new cell is marked 'E'.
      if (board.tiles[row][col] == 'V')
        board.tiles[row][col] = 'B';
      else
        board.tiles[row][col] = 'N';
      board.cooldowns[row][col] = 5 * (speed + 1);

      row -= 1;
      switch (board.tiles[row][col]) {
      case '0':
      case '1':
      case '2':
      case '3':
        incrementCounter(Character.digit(board.tiles[row][col], 10));
        break;
      default:
        break;
      }
      board.tiles[row][col] = 'E';
      board.cooldowns[row][col] = 5 * (speed + 1);
      break;
    }
  }

  /**
   * Same steps as moveUp toward row + 1, with facing 1.
   */
  public final void moveDown() {
    if (moving == true)
      return;

    facing = 1;

    if (!isPassable(row + 1, col))
      return;
    else if (board.tiles[row + 1][col] == 'X') {
      die();
      return;
    }

    moving = true;
    switch (mode) {
    case 0:
      if (board.tiles[row][col] == 'U')
        board.tiles[row][col] = 'B';
      else
        board.tiles[row][col] = 'N';
      board.cooldowns[row][col] = 5 * (speed + 1);

      row += 1;
      switch (board.tiles[row][col]) {
      case '0':
      case '1':
      case '2':
      case '3':
        incrementCounter(Character.digit(board.tiles[row][col], 10));
        break;
      default:
        break;
      }
      board.tiles[row][col] = 'P';
      board.cooldowns[row][col] = 5 * (speed + 1);
      break;
    case 1:
      if (board.tiles[row][col] == 'V')
        board.tiles[row][col] = 'B';
      else
        board.tiles[row][col] = 'N';
      board.cooldowns[row][col] = 5 * (speed + 1);

      row += 1;
      switch (board.tiles[row][col]) {
      case '0':
      case '1':
      case '2':
      case '3':
        incrementCounter(Character.digit(board.tiles[row][col], 10));
        break;
      default:
        break;
      }
      board.tiles[row][col] = 'E';
      board.cooldowns[row][col] = 5 * (speed + 1);
      break;
    }
  }

  /**
   * Same steps as moveUp toward col - 1, with facing 2.
   */
  public final void moveLeft() {
    if (moving == true)
      return;

    facing = 2;

    if (!isPassable(row, col - 1))
      return;
    else if (board.tiles[row][col - 1] == 'X') {
      die();
      return;
    }

    moving = true;
    switch (mode) {
    case 0:
      if (board.tiles[row][col] == 'U')
        board.tiles[row][col] = 'B';
      else
        board.tiles[row][col] = 'N';
      board.cooldowns[row][col] = 5 * (speed + 1);

      col -= 1;
      switch (board.tiles[row][col]) {
      case '0':
      case '1':
      case '2':
      case '3':
        incrementCounter(Character.digit(board.tiles[row][col], 10));
        break;
      default:
        break;
      }
      board.tiles[row][col] = 'P';
      board.cooldowns[row][col] = 5 * (speed + 1);
      break;
    case 1:
      if (board.tiles[row][col] == 'V')
        board.tiles[row][col] = 'B';
      else
        board.tiles[row][col] = 'N';
      board.cooldowns[row][col] = 5 * (speed + 1);

      col -= 1;
      switch (board.tiles[row][col]) {
      case '0':
      case '1':
      case '2':
      case '3':
        incrementCounter(Character.digit(board.tiles[row][col], 10));
        break;
      default:
        break;
      }
      board.tiles[row][col] = 'E';
      board.cooldowns[row][col] = 5 * (speed + 1);
      break;
    }
  }

  /**
   * Same steps as moveUp toward col + 1, with facing 3.
   */
  public final void moveRight() {
    if (moving == true)
      return;

    facing = 3;

    if (!isPassable(row, col + 1))
      return;
    else if (board.tiles[row][col + 1] == 'X') {
      die();
      return;
    }

    moving = true;
    switch (mode) {
    case 0:
      if (board.tiles[row][col] == 'U')
        board.tiles[row][col] = 'B';
      else
        board.tiles[row][col] = 'N';
      board.cooldowns[row][col] = 5 * (speed + 1);

      col += 1;
      switch (board.tiles[row][col]) {
      case '0':
      case '1':
      case '2':
      case '3':
        incrementCounter(Character.digit(board.tiles[row][col], 10));
        break;
      default:
        break;
      }
      board.tiles[row][col] = 'P';
      board.cooldowns[row][col] = 5 * (speed + 1);
      break;
    case 1:
      if (board.tiles[row][col] == 'V')
        board.tiles[row][col] = 'B';
      else
        board.tiles[row][col] = 'N';
      board.cooldowns[row][col] = 5 * (speed + 1);

      col += 1;
      switch (board.tiles[row][col]) {
      case '0':
      case '1':
      case '2':
      case '3':
        incrementCounter(Character.digit(board.tiles[row][col], 10));
        break;
      default:
        break;
      }
      board.tiles[row][col] = 'E';
      board.cooldowns[row][col] = 5 * (speed + 1);
      break;
    }
  }

  /**
   * Marks the cell 'D', records type in cellCodes and sets cooldown 1. Setting dead stops
   * drawWalking from drawing or stepping this actor; row, col, moving and load are left unchanged.
   */
  public final void die() {
    dead = true;
    board.tiles[row][col] = 'D';
    board.cellCodes[row][col] = type;
    board.cooldowns[row][col] = 1;
  }

  /**
   * In phase 0 the first three calls only count idleTicks up to 3. The fourth call resets it,
   * switches to phase 1, clears the cell to 'N' and resets board.tickCount. Other phases do
   * nothing.
   */
  public final void tick() {
    switch (phase) {
    case 0:
      if (idleTicks == 3) {
        idleTicks = 0;
        phase = 1;
        board.tiles[row][col] = 'N';
        board.tickCount = 0;
        return;
      } else
        idleTicks += 1;
      break;
    case 1:
      break;
    default:
      break;
    }
  }

  public final void incrementCounter(int index) {
    // index is not range-checked here; the move methods only pass 0 to 3.
    counters[index]++;
  }

  public final void addLoad() {
    load += 1;
  }

  public final void reduceLoad(int amount) {
    // Clamped at zero, so extra reductions never make load negative.
    load -= amount;
    if (load < 0)
      load = 0;
  }

  /**
   * Runs over three calls, stepNum 0, 1, 2; the third call clears moving and throwing so moves and
   * layBomb are accepted again.
   */
  public final void drawThrow(Graphics g, ImageBank imgBank) {
    int myCroppedCell = 0;
    int myMirrorFlag = 0;
    // Base sprite cell per facing matches drawWalking: up 6, down 6 mirrored, left 3, right 0.
    switch (facing) {
    case 0:
      myCroppedCell = 6;
      break;
    case 1:
      myCroppedCell = 6;
      myMirrorFlag = 1;
      break;
    case 2:
      myCroppedCell = 3;
      break;
    case 3:
      myCroppedCell = 0;
      break;
    default:
      break;
    }

    Image renImage = imgBank.renImages[type][1];

    // Steps 0 and 1 show frame base + 1 and step 2 shows base + 2, so facing left gives cells 4,
    // 4, 5.
    int rowShiftD = 0;
    if (stepNum <= 1)
      rowShiftD = 1;
    else
      rowShiftD = 2;

    ImageBank.drawTiled(g, renImage, myCroppedCell + rowShiftD,
        1 + row * 14, 1 + col * 14, 14,
        14, 0, 0, screen.canvasWidth, screen.canvasHeight, myMirrorFlag);

    int tileX = 0;
    int tileY = 0;

    // The target is the cell one step in the facing direction.
    switch (facing) {
    case 0:
      tileX = row - 1;
      tileY = col;
      break;
    case 1:
      tileX = row + 1;
      tileY = col;
      break;
    case 2:
      tileX = row;
      tileY = col - 1;
      break;
    case 3:
      tileX = row;
      tileY = col + 1;
      break;
    default:
      break;
    }

    // Only a plain, in-bounds target gets drawn over, clipped to 128 by 128. Step 0 draws a bomb
    // image: bomb1 for type above 0, bomb0 otherwise. Step 1 redraws the map frame stored in
    // cellCodes for that cell.
    if (board.isPlain(tileX, tileY) && tileX > -1 && tileX < board.width
        && tileY > -1 && tileY < board.height) {
      if (stepNum == 0) {
        if (type > 0) {
          ImageBank.drawTiled(g, imgBank.bomb1Image, 0, 1 + tileX
              * 14, 1 + tileY * 14, 14,
              14, 0, 0, 128, 128, 0);
        } else {
          ImageBank.drawTiled(g, imgBank.bomb0Image, 0, 1 + tileX
              * 14, 1 + tileY * 14, 14,
              14, 0, 0, 128, 128, 0);
        }
      } else if (stepNum == 1) {
        int frameSquare = board.cellCodes[tileX][tileY];
        ImageBank.drawClippedFrame(g, imgBank.mapImage, frameSquare, 1 + tileX
            * 14, 1 + tileY * 14, 14,
            14, 20, 0, 0, 128, 128, 0);
      }
    }

    // At most one trigger per sequence, only while under the load cap; load grows only when the
    // bomb manager accepts the trigger.
    if (stepNum == 1 && counters[0] > 0
        && load < (counters[3] + 1)) {
      if (bombs.throwBomb(this))
        addLoad();
    }

    // After the third call stepNum is back at 0, so a later walk animation starts from its first
    // frame.
    if (stepNum >= 2) {
      throwing = false;
      moving = false;
      stepNum = 0;
    } else {
      stepNum++;
    }
  }

  /**
   * Called once per frame. Dead actors draw nothing, and a running throw is drawn by drawThrow
   * instead. Otherwise it draws the walk sprite and advances the move animation, ending the move
   * after step 3.
   */
  public final void drawWalking(Graphics g, ImageBank imgBank) {
    int cellOffset = 0;
    if (!dead) {
      if (throwing) {
        drawThrow(g, imgBank);
      } else {
        // Step 3 reuses frame 0, so frames cycle base + 0, + 1, + 2, + 0.
        if (stepNum == 3)
        {
          cellOffset = 0;
        } else {
          cellOffset = stepNum;
        }
        try {
          switch (facing) {
          case 0:
            // While moving, row already holds the new cell, so the sprite starts from the old cell
            // row + 1. It shifts by stepNum * 14 / 3 pixels: 0, 4, 9 and 14 for steps 0 to 3,
            // reaching the new cell at step 3.
            if (moving) {
              ImageBank.drawTiled(g, imgBank.renImages[type][0], 6 + cellOffset,
                  1 + (row + 1) * 14 - ((stepNum * 14) / 3),
                  1 + col * 14, 14, 14,
                  0, 0, screen.canvasWidth, screen.canvasHeight, 0);
            } else {
              ImageBank.drawTiled(g, imgBank.renImages[type][0], 6 + cellOffset,
                  1 + row * 14, 1 + col * 14,
                  14, 14, 0, 0,
                  screen.canvasWidth, screen.canvasHeight, 0);
            }
            break;
          case 1:
            // Down uses the up frames mirrored (flag 1), sliding from row - 1.
            if (moving) {
              ImageBank.drawTiled(g, imgBank.renImages[type][0], 6 + cellOffset,
                  1 + (row - 1) * 14 + ((stepNum * 14) / 3),
                  1 + col * 14, 14, 14, 0,
                  0, screen.canvasWidth, screen.canvasHeight,
                  1);
            } else {
              ImageBank.drawTiled(g, imgBank.renImages[type][0], 6 + cellOffset,
                  1 + row * 14, 1 + col * 14,
                  14, 14, 0, 0,
                  screen.canvasWidth, screen.canvasHeight,
                  1);
            }
            break;
          case 2:
            // Left and right slide along col from col + 1 and col - 1, using the same stepNum * 14
            // / 3 offsets.
            if (moving) {
              ImageBank.drawTiled(g, imgBank.renImages[type][0], 3 + cellOffset,
                  1 + row * 14,
                  1 + (col + 1) * 14
                      - ((stepNum * 14) / 3), 14,
                  14, 0, 0, screen.canvasWidth, screen.canvasHeight, 0);
            } else {
              ImageBank.drawTiled(g, imgBank.renImages[type][0], 3 + cellOffset,
                  1 + row * 14, 1 + col * 14,
                  14, 14, 0, 0,
                  screen.canvasWidth, screen.canvasHeight, 0);
            }
            break;
          case 3:
            if (moving) {
              ImageBank.drawTiled(g, imgBank.renImages[type][0], 0 + cellOffset,
                  1 + row * 14,
                  1 + (col - 1) * 14
                      + ((stepNum * 14) / 3), 14,
                  14, 0, 0, screen.canvasWidth, screen.canvasHeight, 0);
            } else {
              ImageBank.drawTiled(g, imgBank.renImages[type][0], 0 + cellOffset,
                  1 + row * 14, 1 + col * 14,
                  14, 14, 0, 0,
                  screen.canvasWidth, screen.canvasHeight, 0);
            }
            break;
          default:
            break;
          }

          // At step 3 one more delay wait passes before the move ends. At speed 1 a whole move
          // takes eight calls (two per step plus two to finish); at speed 0 it takes four.
          if (stepNum >= 3) {
            if (delay == speed) {
              delay = 0;
              stepNum = 0;
              moving = false;
              // Speed is picked only here, so a pickup during a move applies from the next move. A
              // counters[1] of 2 or more gives speed 0, and 1 gives speed 1.
              if (counters[1] >= 2) { // PowerUp SpeedBoost
                speed = 0;
              } else if (counters[1] >= 1) { // PowerUp SpeedBoost
                speed = 1;
              }
              // Both the new cell and the one just left get cooldown 0. The left cell is found by
              // stepping back against facing.
              switch (facing) {
              case 0:
                board.cooldowns[row][col] = 0;
                board.cooldowns[row + 1][col] = 0;
                break;
              case 1:
                board.cooldowns[row][col] = 0;
                board.cooldowns[row - 1][col] = 0;
                break;
              case 2:
                board.cooldowns[row][col] = 0;
                board.cooldowns[row][col + 1] = 0;
                break;
              case 3:
                board.cooldowns[row][col] = 0;
                board.cooldowns[row][col - 1] = 0;
                break;
              default:
                break;
              }
              return;
            } else {
              delay++;
              return;
            }
          } else if (moving) {
            if (delay == speed) {
              delay = 0;
              stepNum++;
            } else {
              delay++;
              return;
            }
          }
        } catch (Exception e) {
          System.out.println("g:" + g + " and index:" + index + " and type"
              + type + " and showStepNum" + stepNum + " and iX" + row
              + " and iY:" + col);
          e.printStackTrace();
        }
      }
    }
  }
}
