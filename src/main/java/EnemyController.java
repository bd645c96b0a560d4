/*
 * Spawns a stage's walkers on a character tile grid and drives each enemy's choices every pass.
 * spawnAll reads the enemy count from the level tables and samples a random cell for each actor.
 * It stamps each enemy's cell with 'E' and the player's with 'P', then builds the actor there.
 * moveEnemies then decides, for every live enemy, between laying a bomb, stepping onto numbered
 * terrain, fleeing blast range through the scent map, or walking toward a nearby numbered cell or
 * the player. updateState turns the actors' phases into result codes, and draw paints live
 * enemies. Direction codes are 0 for x-1, 1 for x+1, 2 for y-1, 3 for y+1 and 5 for turning in
 * place, and neighbor scans usually test them in that order, so earlier codes win ties.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EnemyController {
  /**
   * Shared by the spawn-cell sampling and by the coin flip in directionToward.
   */
  private Random random;
  
  /**
   * Sized to enemyCount by spawnAll; slot i holds the enemy whose index is i. Every loop in this
   * class skips null slots.
   */
  public Walker[] enemies;
  
  /**
   * Not assigned in this class. createActor hands its current value to every actor, and the
   * movement helpers query it for blast range, bomb counts and fallback directions.
   */
  public BombManager scentMap;
  
  private TileMap level;
  
  private GameScreen screen;
  
  /**
   * Direction code for the enemy being processed; moveEnemies rewrites it before each use, so no
   * value carries over from one enemy to the next.
   */
  private int nextMove;

  public Walker player;

  /**
   * Grows by one for every enemy slot moveEnemies visits, including null and dead slots.
   */
  private int tickCount;
  
  /**
   * Cell chosen by the last placeEnemy or placePlayer call. createActor builds the next actor
   * here, so a placement call must come before each createActor call.
   */
  private int randX;
  
  private int randY;
  
  /**
   * Row, column and counters[2] of the enemy that moveEnemies is handling; the helpers receive
   * these as x, y and range.
   */
  private int curX;
  
  private int curY;
  
  /**
   * Output of findNearestTarget; -1 means no numbered cell was found.
   */
  private int targetX;
  
  private int targetY;
  
  private int curRange;
  
  public boolean idle;
  
  /**
   * Bounds every enemy loop and equals enemies.length after spawnAll.
   */
  public int enemyCount;
  


  /**
   * Leaves enemies, player and scentMap null; updateState reads player.phase, so spawnAll must run
   * before it.
   */
  public EnemyController(TileMap level, GameScreen screen) {
    this.enemyCount = 0;
    this.nextMove = 0;
    this.idle = false;
    this.tickCount = 0;
    this.curX = 0;
    this.curY = 0;
    this.curRange = 0;
    this.targetX = -1;
    this.targetY = -1;
    this.level = level;
    this.screen = screen;
    this.random = new Random();
  }


  /**
   * Replaces any previous actors. Enemies are placed and built one at a time, and each placement
   * stamps 'E' into the grid so that later placements see it through hasCharNear. The player is
   * placed last, clear of every enemy.
   */
  public final void spawnAll() {
    this.enemies = null;
    this.player = null;
    // The enemy count comes from the level table for the current chapter and stage.
    this.enemyCount = this.level.stageEnemies[this.level.chapter][this.level.stage];
    this.enemies = new Walker[this.enemyCount];
    this.idle = false;
    for (int i = 0; i < this.enemyCount; ++i) {
      this.placeEnemy();
      // createActor reads the randX/randY set by the placeEnemy call just above; swapping these
      // two lines would build each enemy on the previous enemy's cell.
      this.enemies[i] = this.createActor(1);
      this.enemies[i].index = i;
      // With stageEnemyTypes above 1, the first enemy gets type 2 and the second type 3; everyone
      // else is type 1.
      if (this.level.stageEnemyTypes[this.level.chapter][this.level.stage] > 1) {
        if (i == 0) {
          this.enemies[i].type = 2;
        } else if (i == 1) {
          this.enemies[i].type = 3;
        } else {
          this.enemies[i].type = 1;
        }
      } else {
        this.enemies[i].type = 1;
      }
    }
    
    // Placed after all enemies so that its 'E' check sees every one of them; unlike placeEnemy it
    // does not test for 'P'.
    this.placePlayer();
    this.player = this.createActor(0);
  }

  /**
   * Both known kinds are built at the last placed randX/randY; any other kind returns null.
   */
  private Walker createActor(int kind) {
    Walker actor = null;
    switch (kind) {
        case 0:
            // Kind 0 is the Stalker that spawnAll stores in player.
            actor = new Stalker(this.scentMap, this, this.level, this.screen, this.randX, this.randY);
            break;
        case 1:
            // Kind 1 is an anonymous Walker subclass, used for every enemy.
            actor = new Walker(this.scentMap, this, this.level, this.screen, this.randX, this.randY) {};
            break;
        default:
            break;
    }

    return actor;
  }



  /**
   * Calls die() on the enemy found at (row, col); a -1 from indexAt leaves everything unchanged.
   */
  public final void killAt(int row, int col) {
    int index;
    if ((index = this.indexAt(row, col)) != -1) {
      this.enemies[index].die();
    }

  }

  /**
   * Scans slots in order and returns the first enemy whose row and col both match; null slots
   * count as misses. result is set to -1 on every miss, so a scan that never matches ends with -1.
   */
  private int indexAt(int row, int col) {
	int result = 0;

	for (int i = 0; i < this.enemyCount; i++) {
	    if (this.enemies[i] == null || this.enemies[i].row != row || this.enemies[i].col != col) {
	        result = -1;
	        continue;
	    }

	    result = i;
	    break;
	}

	return result;
  }
  
  /**
   * Draws random cells until one is 'N', passes hasNeighborsOfChar('N', x, y, 2), and has no 'E'
   * or 'P' within hasCharNear's radius 3. The loop has no retry limit and ends only when such a
   * cell is drawn.
   */
  private void placeEnemy() {
    do {
      // x is bounded by width and y by height, matching the tiles[x][y] indexing used below.
      randX = Math.abs(this.random.nextInt()) % this.level.width;
      randY = Math.abs(this.random.nextInt()) % this.level.height;
    } while (this.level.tiles[randX][randY] != 'N' || !this.level.hasNeighborsOfChar('N', randX, randY, 2) || 
      this.level.hasCharNear( randX, randY, 3, 'E') ||
      this.level.hasCharNear( randX, randY, 3, 'P'));
    
    this.level.tiles[randX][randY] = 'E';
  }

  /**
   * Same sampling as placeEnemy but without the 'P' test; the chosen cell is stamped 'P'.
   */
  private void placePlayer() {
    do {
      randX = Math.abs(this.random.nextInt()) % this.level.width;
      randY = Math.abs(this.random.nextInt()) % this.level.height;
    } while (this.level.tiles[randX][randY] != 'N' || !this.level.hasNeighborsOfChar('N', randX, randY, 2) ||
      this.level.hasCharNear( randX, randY, 3, 'E') );
    
    this.level.tiles[randX][randY] = 'P';
  }

  /**
   * Returns 0 for no change, 1 when some enemy is in phase 1, 2 when the player is in phase 1, 3
   * when every enemy is. Results 2 and 3 also set lost and clear the scent map.
   */
  public final int updateState() {
	int result = 0;

	if (this.player.phase == 1) {
	    this.level.lost = 1;
	    this.scentMap.removeAll();
	    result = 2;
	} else {
	    int finishedCount = 0;

	    // A dead player is ticked on every call that reaches this branch; while the player's phase
	    // is 1, no actor is ticked at all.
	    if (this.player.dead) {
	        this.player.tick();
	    }

	    // Phase-1 enemies are counted but no longer ticked; only dead enemies not yet in phase 1
	    // advance. Example: with three enemies, two in phase 1 give result 1 and all three give
	    // result 3.
	    for (int i = 0; i < this.enemyCount; ++i) {
	        if (this.enemies[i] == null) {
	        }
	        else if (this.enemies[i].phase == 1) {
	            ++finishedCount;
	            result = 1;
	        } else if (this.enemies[i].dead) {
	            this.enemies[i].tick();
	        }
	    }

	    // With enemyCount 0 this holds at once and yields 3.
	    if (finishedCount == this.enemyCount) {
	        this.level.lost = 0;
	        this.scentMap.removeAll();
	        result = 3;
	    }
	}

	return result;
    }
  
  /**
   * Picks one of the two axis steps that shrink the distance to the target. A coin flip decides
   * which step to try first and the other is the fallback; the result is -1 when neither cell
   * isPlain. A zero delta counts as positive, so dx = 0, dy = 0 takes the first branch. Example:
   * from (2,2) to (5,1), dx = 3 and dy = -1 select the third branch, which offers code 1 (x+1) and
   * code 2 (y-1).
   */
  private int directionToward(int varFromX, int varFromY, int varToX, int varToY) {
    int varResult = -1;
    int varDeltaX = varToX - varFromX;
    int varDeltaY = varToY - varFromY;
    
    int coin = Math.abs(this.random.nextInt()) % 2;
    // open[0] is the x step and open[1] the y step, so coin indexes an axis directly.
    boolean[] open = new boolean[2];
    if (varDeltaX >= 0 && varDeltaY >= 0) {
      if (this.level.isPlain(varFromX + 1, varFromY)) {
        open[0] = true;
      }

      if (this.level.isPlain(varFromX, varFromY + 1)) {
        open[1] = true;
      }

      if (open[coin]) {
        if (coin == 0) {
          varResult = 1;
        } else {
          varResult = 3;
        }
      } else if (open[1 - coin]) {
        if (1 - coin == 0) {
          varResult = 1;
        } else {
          varResult = 3;
        }
      }
    } else if (varDeltaX <= 0 && varDeltaY >= 0) {
      if (this.level.isPlain(varFromX - 1, varFromY)) {
        open[0] = true;
      }

      if (this.level.isPlain(varFromX, varFromY + 1)) {
        open[1] = true;
      }

      if (open[coin]) {
        if (coin == 0) {
          varResult = 0;
        } else {
          varResult = 3;
        }
      } else if (open[1 - coin]) {
        if (1 - coin == 0) {
          varResult = 0;
        } else {
          varResult = 3;
        }
      }
    } else if (varDeltaX >= 0 && varDeltaY <= 0) {
      if (this.level.isPlain(varFromX + 1, varFromY)) {
        open[0] = true;
      }

      if (this.level.isPlain(varFromX, varFromY - 1)) {
        open[1] = true;
      }

      if (open[coin]) {
        if (coin == 0) {
          varResult = 1;
        } else {
          varResult = 2;
        }
      } else if (open[1 - coin]) {
        if (1 - coin == 0) {
          varResult = 1;
        } else {
          varResult = 2;
        }
      }
    } else {
      if (this.level.isPlain(varFromX - 1, varFromY)) {
        open[0] = true;
      }

      if (this.level.isPlain(varFromX, varFromY - 1)) {
        open[1] = true;
      }

      if (open[coin]) {
        if (coin == 0) {
          varResult = 0;
        } else {
          varResult = 2;
        }
      } else if (open[1 - coin]) {
        if (1 - coin == 0) {
          varResult = 0;
        } else {
          varResult = 2;
        }
      }
    }

    return varResult;
  }

  /**
   * Never returns -1. It takes the directionToward step if that neighbor is outside blast range.
   * Next it tries the first other plain, out-of-blast neighbor in order 0..3. Failing that it
   * returns 5 when the current cell is out of blast range, and otherwise the scent map's
   * chooseDirection, falling back to 5.
   */
  private int pickDirection( int varFromX, int varFromY, int varToX, int varToY) {
	    int varResult = -1;
	    int varRandFreeDir = 0;

	    int preferred;
	    if ((preferred = this.directionToward(varFromX, varFromY, varToX, varToY)) != -1
	        && !this.isMarkedAt(varFromX, varFromY, preferred)) {
	        varResult = preferred;
	    }

	    if (varResult == -1) {
	        for (int dir = 0; dir < 4; ++dir) {
	            // preferred is skipped because it was already rejected; when preferred is -1 this
	            // test never excludes anything.
	            if (preferred != dir && this.hasNeighbor(varFromX, varFromY, dir)
	                && !this.isMarkedAt(varFromX, varFromY, dir)) {
	                varResult = dir;
	                break;
	            }
	        }
	    }

	    if (varResult == -1) {
	        // Out of blast range with no good step, the enemy turns in place instead of moving.
	        if (!this.scentMap.isInBlastRange(varFromX, varFromY)) {
	            varResult = 5;
	        } else if ((varResult = this.scentMap.chooseDirection(varFromX, varFromY)) == -1) {
	            varResult = 5;
	        }
	    }

	    return varResult;
	}
  
  /**
   * True only when a 'P' or 'U' is orthogonally adjacent and none of the four orthogonal cells
   * isPlain.
   */
  private boolean isDeadEnd( int varFromX, int varFromY) {
	    boolean result = false;
	    if (this.isThreatened(varFromX, varFromY) && !this.level.isPlain(varFromX - 1, varFromY)
	        && !this.level.isPlain(varFromX + 1, varFromY)
	        && !this.level.isPlain(varFromX, varFromY - 1)
	        && !this.level.isPlain(varFromX, varFromY + 1)) {
	        result = true;
	    }

	    return result;
	}

  
  /**
   * The nested tests amount to an OR: true as soon as any of x-1, x+1, y-1 or y+1, checked in that
   * order, holds 'P' or 'U'.
   */
  private boolean isThreatened( int varFromX, int varFromY) {
	    boolean result = false;
	    if (!this.level.isCell('P', varFromX - 1, varFromY) && !this.level.isCell('U', varFromX - 1, varFromY)) {
	        if (!this.level.isCell('P', varFromX + 1, varFromY)
	            && !this.level.isCell('U', varFromX + 1, varFromY)) {
	            if (!this.level.isCell('P', varFromX, varFromY - 1)
	                && !this.level.isCell('U', varFromX, varFromY - 1)) {
	                if (this.level.isCell('P', varFromX, varFromY + 1)
	                    || this.level.isCell('U', varFromX, varFromY + 1)) {
	                    result = true;
	                }
	            } else {
	                result = true;
	            }
	        } else {
	            result = true;
	        }
	    } else {
	        result = true;
	    }

	    return result;
	}
  
  /**
   * Makes two passes over the neighbors in order 0..3. The first pass wants a plain, out-of-blast
   * neighbor whose countPlainNeighbors equals neighbors exactly. If none qualifies, the second
   * pass accepts any plain, out-of-blast neighbor, and -1 remains when both passes fail.
   * moveEnemies passes 3.
   */
  private int findFreeDirection( int varFromX, int varFromY, int neighbors) {
    int varResult = -1;
    
    if (this.level.isPlain(varFromX - 1, varFromY) && !this.scentMap.isInBlastRange(varFromX - 1, varFromY)
        && this.level.countPlainNeighbors(varFromX - 1, varFromY) == neighbors) {
      varResult = 0;
    } else if (this.level.isPlain(varFromX + 1, varFromY)
        && !this.scentMap.isInBlastRange(varFromX + 1, varFromY)
        && this.level.countPlainNeighbors(varFromX + 1, varFromY) == neighbors) {
      varResult = 1;
    } else if (this.level.isPlain(varFromX, varFromY - 1)
        && !this.scentMap.isInBlastRange(varFromX, varFromY - 1)
        && this.level.countPlainNeighbors(varFromX, varFromY - 1) == neighbors) {
      varResult = 2;
    } else if (this.level.isPlain(varFromX, varFromY + 1)
        && !this.scentMap.isInBlastRange(varFromX, varFromY + 1)
        && this.level.countPlainNeighbors(varFromX, varFromY + 1) == neighbors) {
      varResult = 3;
    }

    if (varResult == -1) {
      if (this.level.isPlain(varFromX - 1, varFromY)
          && !this.scentMap.isInBlastRange(varFromX - 1, varFromY)) {
        varResult = 0;
      } else if (this.level.isPlain(varFromX + 1, varFromY)
          && !this.scentMap.isInBlastRange(varFromX + 1, varFromY)) {
        varResult = 1;
      } else if (this.level.isPlain(varFromX, varFromY - 1)
          && !this.scentMap.isInBlastRange(varFromX, varFromY - 1)) {
        varResult = 2;
      } else if (this.level.isPlain(varFromX, varFromY + 1)
          && !this.scentMap.isInBlastRange(varFromX, varFromY + 1)) {
        varResult = 3;
      }
    }

    return varResult;
  }
  
  /**
   * Returns the first neighbor in order 0..3 that hasNumberedTerrain and lies outside blast range,
   * else -1. moveEnemies tries this before any other move.
   */
  private int findOpenDirection( int varFromX, int varFromY) {
    int varResult = -1;

    if (this.level.hasNumberedTerrain(varFromX - 1, varFromY)
        && !this.scentMap.isInBlastRange(varFromX - 1, varFromY)) {
      varResult = 0;
    } else if (this.level.hasNumberedTerrain(varFromX + 1, varFromY)
        && !this.scentMap.isInBlastRange(varFromX + 1, varFromY)) {
      varResult = 1;
    } else if (this.level.hasNumberedTerrain(varFromX, varFromY - 1)
        && !this.scentMap.isInBlastRange(varFromX, varFromY - 1)) {
      varResult = 2;
    } else if (this.level.hasNumberedTerrain(varFromX, varFromY + 1)
        && !this.scentMap.isInBlastRange(varFromX, varFromY + 1)) {
      varResult = 3;
    }

    return varResult;
  }
  
  /**
   * Per-direction isPlain check on the neighbor; codes outside 0..3 give false.
   */
  public final boolean hasNeighbor( int varCol, int varRow, int dir) {
    boolean result = false;
    switch (dir) {
    case 0:
      if (this.level.isPlain(varCol - 1, varRow)) {
        result = true;
      }
      break;
    case 1:
      if (this.level.isPlain(varCol + 1, varRow)) {
        result = true;
      }
      break;
    case 2:
      if (this.level.isPlain(varCol, varRow - 1)) {
        result = true;
      }
      break;
    case 3:
      if (this.level.isPlain(varCol, varRow + 1)) {
        result = true;
      }
      break;
    }

    return result;
  }
  
  /**
   * Whether the neighbor in dir is in blast range; codes outside 0..3 give false.
   */
  private boolean isMarkedAt( int varCol, int varRow, int dir) {
    boolean result = false;

    switch (dir) {
    case 0:
      result = this.scentMap.isInBlastRange(varCol - 1, varRow);
      break;
    case 1:
      result = this.scentMap.isInBlastRange(varCol + 1, varRow);
      break;
    case 2:
      result = this.scentMap.isInBlastRange(varCol, varRow - 1);
      break;
    case 3:
      result = this.scentMap.isInBlastRange(varCol, varRow + 1);
        break;
    default:
        break;
    }

    return result;
  }
  
  
  

  /**
   * Searches the square of half-width range around the cell, skipping the centre and staying on
   * the grid, for hasNumberedTerrain cells. The one with the smallest Manhattan distance goes into
   * targetX/targetY, and ties keep the first found as dx, then dy, rise. Nothing is written when
   * no cell matches, which is why moveEnemies resets targetX first. Example: from (4,4) with range
   * 3, cells at (5,6) and (3,4) have distances 3 and 1, so (3,4) wins.
   */
  private void findNearestTarget( int varFromX, int varFromY, int range) {
    // An in-range distance is at most 2 * range, which is 6 for the range of 3 used here, so 100
    // acts as "nothing found yet".
    int best = 100;
    int dist = 0;
    
    // ~range + 1 equals -range in two's complement.
    for (int dx = ~range + 1; dx <= range; ++dx) {
      if (varFromX + dx >= 0) {
        // dx only grows, so once it passes the far edge every later column is off-grid too; the
        // same holds for dy below, hence break rather than continue.
        if (varFromX + dx >= this.level.width) {
            break;
        }
        
        for (int dy = ~range + 1; dy <= range; ++dy) {
          if ((dx != 0 || dy != 0) && varFromY + dy >= 0) {
            if (varFromY + dy >= this.level.height) {
                break;
            }
            
            if (this.level.hasNumberedTerrain(varFromX + dx, varFromY + dy)) {
              dist = Math.abs(dx) + Math.abs(dy);
              if (best > dist) {
                best = dist;
                this.targetX = varFromX + dx;
                this.targetY = varFromY + dy;
              }
            }
          }
        }
      }
    }  
  }
  
  /**
   * True when an L-shaped pair of free cells touches the cell (hasOpenPair) or a straight free run
   * of range + 2 cells leads away from it (isCorridor). Example: counters[2] of 2 requires a run
   * of four cells.
   */
  private boolean hasRoom( int varFromX, int varFromY, int range) {
	    boolean result = false;
	    if (this.hasOpenPair(varFromX, varFromY)) {
	        result = true;
	    } else if (this.isCorridor(varFromX, varFromY, range + 2)) {
	        result = true;
	    }

	    return result;
	}
  
  /**
   * Tests eight pairs, each an orthogonal neighbor plus the diagonal cell beside it, such as
   * (x-1,y) with (x-1,y-1); both cells must be plain and outside blast range. Because && binds
   * tighter than ||, each four-term group forms one pair.
   */
  private boolean hasOpenPair( int varFromX, int varFromY) {
	    boolean varResult = false;
	    if (this.level.isPlain(varFromX - 1, varFromY)
	        && !this.scentMap.isInBlastRange(varFromX - 1, varFromY)
	        && this.level.isPlain(varFromX - 1, varFromY - 1)
	        && !this.scentMap.isInBlastRange(varFromX - 1, varFromY - 1)
	        || this.level.isPlain(varFromX - 1, varFromY)
	            && !this.scentMap.isInBlastRange(varFromX - 1, varFromY)
	            && this.level.isPlain(varFromX - 1, varFromY + 1)
	            && !this.scentMap.isInBlastRange(varFromX - 1, varFromY + 1)
	        || this.level.isPlain(varFromX - 1, varFromY - 1)
	            && !this.scentMap.isInBlastRange(varFromX - 1, varFromY - 1)
	            && this.level.isPlain(varFromX, varFromY - 1)
	            && !this.scentMap.isInBlastRange(varFromX, varFromY - 1)
	        || this.level.isPlain(varFromX + 1, varFromY - 1)
	            && !this.scentMap.isInBlastRange(varFromX + 1, varFromY - 1)
	            && this.level.isPlain(varFromX, varFromY - 1)
	            && !this.scentMap.isInBlastRange(varFromX, varFromY - 1)
	        || this.level.isPlain(varFromX + 1, varFromY - 1)
	            && !this.scentMap.isInBlastRange(varFromX + 1, varFromY - 1)
	            && this.level.isPlain(varFromX + 1, varFromY)
	            && !this.scentMap.isInBlastRange(varFromX + 1, varFromY)
	        || this.level.isPlain(varFromX + 1, varFromY + 1)
	            && !this.scentMap.isInBlastRange(varFromX + 1, varFromY + 1)
	            && this.level.isPlain(varFromX + 1, varFromY)
	            && !this.scentMap.isInBlastRange(varFromX + 1, varFromY)
	        || this.level.isPlain(varFromX, varFromY + 1)
	            && !this.scentMap.isInBlastRange(varFromX, varFromY + 1)
	            && this.level.isPlain(varFromX + 1, varFromY + 1)
	            && !this.scentMap.isInBlastRange(varFromX + 1, varFromY + 1)
	        || this.level.isPlain(varFromX, varFromY + 1)
	            && !this.scentMap.isInBlastRange(varFromX, varFromY + 1)
	            && this.level.isPlain(varFromX - 1, varFromY + 1)
	            && !this.scentMap.isInBlastRange(varFromX - 1, varFromY + 1)) {
	        varResult = true;
	    }

	    return varResult;
	}
  
  
  /**
   * True when any of the four straight runs of length cells, checked in order x-1, x+1, y-1, y+1,
   * is entirely plain and outside blast range. An open x-1 run falls through to true; each later
   * direction returns true as soon as its run is open.
   */
  private boolean isCorridor( int varFromX, int varFromY, int length) {
	    boolean varResult = false;
	    // up, down, left and right follow the move mapping in moveEnemies: up is x-1, down x+1,
	    // left y-1 and right y+1.
	    int upOpen = 1;
	    int downOpen = 1;
	    int leftOpen = 1;
	    int rightOpen = 1;

	    int step;
	    for (step = 1; step <= length; ++step) {
	        if (this.level.isPlain(varFromX - step, varFromY)
	            && !this.scentMap.isInBlastRange(varFromX - step, varFromY)) continue;

	        upOpen = 0;
	        break;
	    }

	    if (upOpen == 0) {
	        for (step = 1; step <= length; ++step) {
	            if (this.level.isPlain(varFromX + step, varFromY)
	                && !this.scentMap.isInBlastRange(varFromX + step, varFromY)) continue;

	            downOpen = 0;
	            break;
	        }

	        if (downOpen != 0) {
	            return true;
	        }
	        for (step = 1; step <= length; ++step) {
	            if (this.level.isPlain(varFromX, varFromY - step)
	                && !this.scentMap.isInBlastRange(varFromX, varFromY - step)) continue;

	            leftOpen = 0;
	            break;
	        }

	        if (leftOpen != 0) {
	            return true;
	        }
	        for (step = 1; step <= length; ++step) {
	            if (this.level.isPlain(varFromX, varFromY + step)
	                && !this.scentMap.isInBlastRange(varFromX, varFromY + step)) continue;

	            rightOpen = 0;
	            break;
	        }

	        if (rightOpen != 0) {
	            varResult = true;
	        }

	        return varResult;
	    }

	    varResult = true;
	    return varResult;
	}
  
  /**
   * Counts consecutive 'N' cells leading away in dir, stopping at the first other cell or the grid
   * edge; unknown codes give 0. It tests isCell('N') rather than isPlain and ignores blast range.
   * Example: dir 1 from x = 2, with 'N' at x = 3, 4 and 5 and a different cell at 6, gives 3,
   * which meets the throw check in moveEnemies.
   */
  private int countOpenRun( int varFromX, int varFromY, int dir) {
	    int count = 0;
	    int step;
	    switch (dir) {
	        case 0:
	            for (step = 1; step < this.level.width && varFromX - step >= 0
	                && this.level.isCell('N', varFromX - step, varFromY); ++step) {
	                ++count;
	            }
	            break;
	        case 1:
	            for (step = 1; step < this.level.width && varFromX + step < this.level.width
	                && this.level.isCell('N', varFromX + step, varFromY); ++step) {
	                ++count;
	            }
	            break;
	        case 2:
	            for (step = 1; step < this.level.height && varFromY - step >= 0
	                && this.level.isCell('N', varFromX, varFromY - step); ++step) {
	                ++count;
	            }
	            break;
	        case 3:
	            for (step = 1; step < this.level.height && varFromY + step < this.level.height
	                && this.level.isCell('N', varFromX, varFromY + step); ++step) {
	                ++count;
	            }
	            break;
	        default:
	            break;
	    }

	    return count;
	}
  
  /**
   * Looks for a cell two moves away that is plain and outside blast range, examining only the
   * first plain neighbor among dir and its two sides. For dir 0 with (x-1,y) plain, any of
   * (x-2,y), (x-1,y-1) or (x-1,y+1) qualifies. Otherwise a plain side neighbor is checked for its
   * own continuation or the diagonal toward dir. The first-step cell is checked only for isPlain,
   * and codes outside 0..3 give false.
   */
  private boolean hasEscape( int varFromX, int varFromY, int dir) {
	    boolean result = false;
	    switch(dir) {
	        case 0:
	            if (this.level.isPlain(varFromX - 1, varFromY)) {
	                if (this.level.isPlain(varFromX - 2, varFromY)
	                    && !this.scentMap.isInBlastRange(varFromX - 2, varFromY)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX - 1, varFromY - 1)
	                    && !this.scentMap.isInBlastRange(varFromX - 1, varFromY - 1)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX - 1, varFromY + 1)
	                    && !this.scentMap.isInBlastRange(varFromX - 1, varFromY + 1)) {
	                    result = true;
	                }
	            } else if (this.level.isPlain(varFromX, varFromY - 1)) {
	                if (this.level.isPlain(varFromX, varFromY - 2)
	                    && !this.scentMap.isInBlastRange(varFromX, varFromY - 2)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX - 1, varFromY - 1)
	                    && !this.scentMap.isInBlastRange(varFromX - 1, varFromY - 1)) {
	                    result = true;
	                }
	            } else if (this.level.isPlain(varFromX, varFromY + 1)) {
	                if (this.level.isPlain(varFromX, varFromY + 2)
	                    && !this.scentMap.isInBlastRange(varFromX, varFromY + 2)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX - 1, varFromY + 1)
	                    && !this.scentMap.isInBlastRange(varFromX - 1, varFromY + 1)) {
	                    result = true;
	                }
	            }
	            break;
	        case 1:
	            if (this.level.isPlain(varFromX + 1, varFromY)) {
	                if (this.level.isPlain(varFromX + 2, varFromY)
	                    && !this.scentMap.isInBlastRange(varFromX + 2, varFromY)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX + 1, varFromY - 1)
	                    && !this.scentMap.isInBlastRange(varFromX + 1, varFromY - 1)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX + 1, varFromY + 1)
	                    && !this.scentMap.isInBlastRange(varFromX + 1, varFromY + 1)) {
	                    result = true;
	                }
	            } else if (this.level.isPlain(varFromX, varFromY - 1)) {
	                if (this.level.isPlain(varFromX, varFromY - 2)
	                    && !this.scentMap.isInBlastRange(varFromX, varFromY - 2)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX + 1, varFromY - 1)
	                    && !this.scentMap.isInBlastRange(varFromX + 1, varFromY - 1)) {
	                    result = true;
	                }
	            } else if (this.level.isPlain(varFromX, varFromY + 1)) {
	                if (this.level.isPlain(varFromX, varFromY + 2)
	                    && !this.scentMap.isInBlastRange(varFromX, varFromY + 2)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX + 1, varFromY + 1)
	                    && !this.scentMap.isInBlastRange(varFromX + 1, varFromY + 1)) {
	                    result = true;
	                }
	            }
	            break;
	        case 2:
	            if (this.level.isPlain(varFromX, varFromY - 1)) {
	                if (this.level.isPlain(varFromX, varFromY - 2)
	                    && !this.scentMap.isInBlastRange(varFromX, varFromY - 2)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX - 1, varFromY - 1)
	                    && !this.scentMap.isInBlastRange(varFromX - 1, varFromY - 1)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX + 1, varFromY - 1)
	                    && !this.scentMap.isInBlastRange(varFromX + 1, varFromY - 1)) {
	                    result = true;
	                }
	            } else if (this.level.isPlain(varFromX - 1, varFromY)) {
	                if (this.level.isPlain(varFromX - 2, varFromY)
	                    && !this.scentMap.isInBlastRange(varFromX - 2, varFromY)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX - 1, varFromY - 1)
	                    && !this.scentMap.isInBlastRange(varFromX - 1, varFromY - 1)) {
	                    result = true;
	                }
	            } else if (this.level.isPlain(varFromX + 1, varFromY)) {
	                if (this.level.isPlain(varFromX + 2, varFromY)
	                    && !this.scentMap.isInBlastRange(varFromX + 2, varFromY)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX + 1, varFromY - 1)
	                    && !this.scentMap.isInBlastRange(varFromX + 1, varFromY - 1)) {
	                    result = true;
	                }
	            }
	            break;
	        case 3:
	            if (this.level.isPlain(varFromX, varFromY + 1)) {
	                if (this.level.isPlain(varFromX, varFromY + 2)
	                    && !this.scentMap.isInBlastRange(varFromX, varFromY + 2)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX - 1, varFromY + 1)
	                    && !this.scentMap.isInBlastRange(varFromX - 1, varFromY + 1)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX + 1, varFromY + 1)
	                    && !this.scentMap.isInBlastRange(varFromX + 1, varFromY + 1)) {
	                    result = true;
	                }
	            } else if (this.level.isPlain(varFromX - 1, varFromY)) {
	                if (this.level.isPlain(varFromX - 2, varFromY)
	                    && !this.scentMap.isInBlastRange(varFromX - 2, varFromY)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX - 1, varFromY + 1)
	                    && !this.scentMap.isInBlastRange(varFromX - 1, varFromY + 1)) {
	                    result = true;
	                }
	            } else if (this.level.isPlain(varFromX + 1, varFromY)) {
	                if (this.level.isPlain(varFromX + 2, varFromY)
	                    && !this.scentMap.isInBlastRange(varFromX + 2, varFromY)) {
	                    result = true;
	                } else if (this.level.isPlain(varFromX + 1, varFromY + 1)
	                    && !this.scentMap.isInBlastRange(varFromX + 1, varFromY + 1)) {
	                    result = true;
	                }
	            }
	            break;
	    }

	    return result;
	}
  
  
    public final void moveEnemies() {
    try {
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.enemies[i] != null && !this.enemies[i].dead) {
                this.curX = this.enemies[i].row;
                this.curY = this.enemies[i].col;
                // counters[2] is the range passed to hasRoom.
                this.curRange = this.enemies[i].counters[2];

                // Check if enemy is trapped or in dead end
                if (!this.isThreatened(this.curX, this.curY) || !this.hasRoom(this.curX, this.curY, this.curRange) || this.scentMap.isInBlastRange(this.curX, this.curY)) {
                    // This branch handles an enemy that is unthreatened, cramped or in blast
                    // range; a dead end also requires a threat, so in that case the enemy bombs
                    // and skips movement.
                    if (this.isDeadEnd(this.curX, this.curY)) {
                        this.enemies[i].layBomb();
                        // Stands in for the increment at the loop end, which continue skips.
                        ++this.tickCount;
                        continue;
                    }

                    // Numbered terrain one step away takes precedence; the bombing and fleeing
                    // steps below run only when no such step exists.
                    this.nextMove = this.findOpenDirection(this.curX, this.curY);
                    if (this.nextMove == -1) {
                        // With room, a bomb is laid if the cell is out of blast range. A further
                        // bomb needs the cell in blast range, at most 3 bombs from countBombsNear
                        // within radius 3, and an escape from hasEscape in the facing direction.
                        if (this.hasRoom(this.curX, this.curY, this.curRange)) {
                            if (!this.scentMap.isInBlastRange(this.curX, this.curY)) {
                                this.enemies[i].layBomb();
                            }

                            if (this.scentMap.isInBlastRange(this.curX, this.curY)
                                && this.scentMap.countBombsNear(this.curX, this.curY, 3) <= 3
                                && this.hasEscape(this.curX, this.curY, this.enemies[i].facing)) {
                                this.enemies[i].layBomb();
                            }
                        }

                        // In blast range the enemy flees: first to a safe neighbor with three
                        // plain neighbors of its own, then to any safe neighbor, then to the scent
                        // map's choice.
                        if (this.scentMap.isInBlastRange(this.curX, this.curY)) {
                            this.nextMove = this.findFreeDirection(this.curX, this.curY, 3);
                            if (this.nextMove == -1) {
                                this.nextMove = this.scentMap.chooseDirection(this.curX, this.curY);
                            }
                        }

                        // If no escape found, chase player or move toward target
                        if (this.nextMove == -1) {
                            this.targetX = -1;
                            this.findNearestTarget(this.curX, this.curY, 3);
                            if (this.targetX == -1) {
                                // player.row and player.col are passed as the target x and y,
                                // matching curX = row and curY = col.
                                this.nextMove = this.pickDirection(this.curX, this.curY, this.player.row, this.player.col);
                                // Mark done when counter 0 exceeds 1 and at least 3 open cells lie ahead
                                if (this.enemies[i].counters[0] > 1
                                    && this.countOpenRun(this.curX, this.curY, this.enemies[i].facing) >= 3) {
                                    this.enemies[i].startThrow();
                                }
                            } else {
                                this.nextMove = this.pickDirection(this.curX, this.curY, this.targetX, this.targetY);
                            }
                        }
                    }

                    // Execute the chosen move
                    if (this.nextMove != -1) {
                        // Codes 0-3 map to moveUp, moveDown, moveLeft and moveRight (x-1, x+1,
                        // y-1, y+1), and 5 calls randomizeFacing; any other value from
                        // chooseDirection is ignored.
                        switch (this.nextMove) {
                            case 0:
                                this.enemies[i].moveUp();
                                break;
                            case 1:
                                this.enemies[i].moveDown();
                                break;
                            case 2:
                                this.enemies[i].moveLeft();
                                break;
                            case 3:
                                this.enemies[i].moveRight();
                                break;
                            case 5:
                                this.enemies[i].randomizeFacing();
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Threatened outside blast range with room to move
                    this.enemies[i].layBomb();
                }
            }

            ++this.tickCount;
        }
    } catch (Exception e) {
        // An exception from any enemy ends this pass for the remaining enemies after its stack
        // trace is printed.
        e.printStackTrace();
    }
}

    
    /**
     * Paints only enemies that are non-null and not dead; the player is not drawn here.
     */
    public final void draw(Graphics g, ImageBank images) {
    for (int i = 0; i < this.enemyCount; ++i) {
      if (this.enemies[i] != null && !this.enemies[i].dead) {
        this.enemies[i].drawWalking(g, images);
      }
    }

  }
}
