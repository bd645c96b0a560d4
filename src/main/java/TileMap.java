/*
 * Keeps a 9 by 9 grid of terrain characters, with a per-cell code and a per-cell cooldown, and
 * answers bounds-checked queries about it. It also holds the menu labels, story text, colour
 * tables and counters that other game code reads and updates. loadMap reads a resource text file
 * into tiles and cellCodes. resetTimers then sets every cooldown to 1, and updateCooldowns ages
 * the cooldowns on each call according to the tile under them. The lookups and neighbour counts
 * all go through isCell, so a coordinate off the grid reads as "not that terrain" and never raises
 * an error.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class TileMap
{
  public int width = 9;
  public int height = 9;
  /**
   * Each grid is indexed [x][y] and is sized from width and height when the object is built, so
   * changing width or height later does not resize them.
   */
  public char[][] tiles = new char[this.width][this.height];
  public int[][] cellCodes = new int[this.width][this.height];
  public int[][] cooldowns = new int[this.width][this.height];
  public int logosLoaded;
  public int fmLoaded;
  public int selectedMenu = 0;
  public int selectedIndex = 0;
  public int helpCursor = 0;
  public int phase = 0;
  public int elapsedTicks = 0;
  public int saveSlot = 0;
  public int remainingLives = 0;
  public int tickCount;
  public int blink = 0;
  public String label;
  public final String[] mainMenuItems = { "开始游戏", "游戏帮助", "读取进度", "退出游戏" };
  public final String[] helpMenuItems = { "游戏背景", "游戏规则", "按键说明", "游戏关于" };
  public final String[] pauseMenuItems = { "继续游戏", "保存进度", "游戏帮助", "读取进度", "回主菜单" };
  public final String[] gameOverMenuItems = { "开始新游戏", "返回主菜单" };
  public final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public int mainMenuFlag = 0;
  public int cursorY = 0;
  public int resultFlag = 0;
  public int bombImagesLoaded = 0;
  public int ren0Loaded = 0;
  public int ren1Loaded = 0;
  public int ren2Loaded = 0;
  public int stage = 0;
  public int chapter = 0;
  public String[][] storyLines = { { "甘.迪司来到布鲁塞尔", "法国特种空勤队第4营", "在此战斗。刚到就遇上", "混乱的巷战。甘.迪司", "必须用雷或者手榴弹", "炸死德国兵" }, { "甘.迪司碰到特勤队", "3营一个掉队的士兵", "得知4营已转战荷兰.", "甘.迪司来到荷兰", "发现要前进必须冒险", "穿过纳粹的封锁线" }, { "甘.迪司终于到达4营", "得知纳粹正在反扑", "情况危急。约.辉迦", "已经潜入纳粹阵地", "甘.迪司决定参加", "他们的行动" }, { "摧毁了四座军火库", "甘.迪司开始执行", "斩首行动,必须消灭", "所有的纳粹卫兵以及", "指挥官.这样一来", "敌军将陷入瘫痪" } };
  public String[][] dialogLines = { { "混乱的巷战...", "纳粹还在顽抗...", "死神在呼唤...", "披荆斩棘...", "阿姆斯特丹" }, { "穿越死亡封锁线...", "黎明前的黑暗...", "前进，前进，前进...", "风雨欲来风满楼...", "炸毁军火库" }, { "深入虎穴...", "让纳粹的军火见鬼去...", "让火烧得更大吧...", "落照碧空映红霞...", "斩首行动" }, { "斩首进行时...", "擒贼先擒王...", "侠肝义胆...", "英雄本色...", "威加海内兮归故乡" } };
  public String[] poemLines = { "怒发冲冠,凭阑处,", "潇潇雨歇。抬望眼,", "仰天长啸,壮怀激烈。", "三十功名尘与土,", "八千里路云和月。", "莫等闲、白了少年头", "空悲切。" };
  public int[][] wallColors = { { 793657, 1912915, 3624050, 7111601, 8821958, 11123679 }, { 2827268, 5457163, 8613398, 13086302, 14468475, 15257735 }, { 1519877, 3037712, 4289566, 8039767, 9618033, 10341246 }, { 4079166, 5263697, 6447971, 11777461, 14672096, 14343388 } };
  public int[][] solidWallColors = { { 6577221, 8419424, 12630176, 5397074, 7104860 }, { 3809804, 11298347, 13398588, 7157780, 10969125 } };
  public int[][] soldierColors = { { 10359828, 13770784, 15675954, 13816273 }, { 11119017, 12171448, 13355722, 15658734 } };
  public int[][] stageEnemies = { { 1, 2, 3, 3 }, { 2, 2, 2, 3 }, { 3, 2, 2, 3 }, { 2, 2, 3, 4 } };
  public int[][] stageEnemyTypes = { { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 2, 2, 2, 2 } };
  public int slotMask = 0;
  public int loadCursor = 0;
  public int pauseCursor = 0;
  public final String[] progressLabels = { "进度一", "进度二", "进度三" };
  public int animFrame = 0;
  public int cellWidth = 30;
  public int cellHeight = 10;
  public int screenNumber;
  public int returnScreen;
  public int pauseMenu;
  public int lost = 0;
  /**
   * Slots 0 to 3 hold the counts of tiles '0' to '3', and slot 4 holds their sum; countTerrain
   * fills them.
   */
  public int[] terrainCounts = new int[5];
  public boolean keyHeld;
  public int slotsRead = 0;
  public int chapterDone = 0;
  public int frameDelay = 100;
  public int minFrameDelay = 10;

  public TileMap()
  {
    new Random();
    Font.getFont(64, 0, 16);
    int[][] spareColors = { { 793657, 1912915, 3624050, 4020878, 7111601, 8821958 }, { 2827268, 5457163, 8613398, 7692037, 13086302, 14468475 } };
  }

  public final boolean loadMap(String mapPath)
  {
    // Clearing lost here means every load attempt resets it, including one that finds no resource.
    this.lost = 0; InputStream stream = null;
    try {
      // mapPath is appended as-is, so loadMap("3") looks up /res/map/screen3; a missing resource
      // returns false without parsing.
      if ((stream = getClass().getResourceAsStream(new StringBuffer().append("/res/map/screen").append(mapPath).toString())) == null) {
        return false;
      }
      parseMap(stream);
      stream.close();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  // Each map line is a row; every two characters form one cell
  private void parseMap(InputStream stream)
  {
    // i is the byte just read, j is the row and k is the character column within that row.
    int i = 0; int j = 0; int k = 0;
    try {
      while ((i = stream.read()) != -1)
        switch (i) {
        // A newline (byte 10) moves to the next row and back to column 0.
        case 10:
          j++; k = 0; break;
        case 48:
          // k is incremented before it is halved, so a terrain digit must come first in each
          // two-character cell: for "0a", '0' gives k=1 and writes tiles[0][j], then 'a' is stored
          // in cellCodes[0][j] and k becomes 2.
          k++; this.tiles[(k / 2)][j] = 'N';
          break;
        case 49:
          k++; this.tiles[(k / 2)][j] = 'W';
          break;
        case 50:
          k++; this.tiles[(k / 2)][j] = 'L';
          break;
        default:
          // Any other byte, including a carriage return, is stored as the cell code and takes up a
          // column. A line longer than 18 characters indexes past column 8; the exception is
          // caught below and stops the parse.
          this.cellCodes[(k / 2)][j] = i;
          k++;
        }
    }
    catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void resetTimers()
  {
    this.phase = 1;
    for (int x = 0; x < this.width; x++)
      for (int y = 0; y < this.height; y++)
        this.cooldowns[x][y] = 1;
  }

  public final void updateCooldowns()
  {
    for (int x = 0; x < this.width; x++)
      for (int y = 0; y < this.height; y++)
        if ((this.cooldowns[x][y] <= 1) || (this.tiles[x][y] == 'D'))
        {
          // Tiles not listed here keep their current cooldown of 0 or 1.
          switch (this.tiles[x][y]) {
          case 'B':
          case 'D':
          case 'E':
          case 'N':
          case 'P':
          case 'U':
          case 'V':
          case 'X':
            // A 'D' tile enters this branch whatever its cooldown, so it is reset to 1 on every
            // call.
            this.cooldowns[x][y] = 1;
            break;
          case 'L':
          case 'W':
            this.cooldowns[x][y] = 0;
            break;
          }
        } else {
          // A value above 1 drops one per call: 3 becomes 2, then 1, then stays set by the tile.
          this.cooldowns[x][y] -= 1;
        }
  }

  public final void countTerrain()
  {
    for (int i = 0; i < 5; i++) this.terrainCounts[i] = 0;
    for (int x = 0; x < this.width; x++)
      for (int y = 0; y < this.height; y++)
        switch (this.tiles[x][y]) {
        case '0':
          this.terrainCounts[0] += 1; this.terrainCounts[4] += 1; break;
        case '1':
          this.terrainCounts[1] += 1; this.terrainCounts[4] += 1; break;
        case '2':
          this.terrainCounts[2] += 1; this.terrainCounts[4] += 1; break;
        case '3':
          this.terrainCounts[3] += 1; this.terrainCounts[4] += 1;
        }
  }

  /**
   * Counts how many consecutive cells next to (x, y) match terrain, walking left (0), right (1),
   * up (2) or down (3). The count stops before the first mismatch or at the grid edge. Any other
   * direction returns 0.
   */
  public final int measureClearance(char terrain, int x, int y, int direction)
  {
    int distance = 0; int steps = 0;
    switch (direction) {
    case 0:
      if (x == 0) distance = 0; else {
        distance = x;
        for (int d = 1; d <= x; d++)
          if (!isCell(terrain, x - d, y)) {
            // Example: with x=4 going left, if cells 3 and 2 match and cell 1 does not, the
            // mismatch at d=3 gives distance 2.
            distance = d - 1;

            break;
          }
      }
      break;
    case 1:
      if (x == this.width - 1) distance = 0; else {
        // If every cell up to the edge matches, the result is the full distance to the edge.
        distance = this.width - 1 - x;
        for (int d = 1; d <= this.width - 1 - x; d++)
          if (!isCell(terrain, x + d, y)) {
            distance = d - 1;

            break;
          }
      }
      break;
    case 2:
      if (y == 0) distance = 0; else {
        distance = y;
        for (int d = 1; d <= y; d++)
          if (!isCell(terrain, x, y - d)) {
            distance = d - 1;

            break;
          }
      }
      break;
    case 3:
      if (y == this.height - 1) distance = 0; else {
        distance = this.height - 1 - y;
        for (int d = 1; d <= this.height - 1 - y; d++)
          if (!isCell(terrain, x, y + d)) {
            distance = d - 1;

            break;
          }
      }
      break;
    }
    return distance;
  }

  /**
   * An off-grid coordinate returns false, so callers may probe neighbours of edge cells without
   * their own bounds checks.
   */
  public final boolean isCell(char terrain, int x, int y)
  {
    if (x < 0) return false; 
    if (x >= this.width) return false; 
    if (y < 0) return false; 
    if (y >= this.height) return false; 
    if (this.tiles[x][y] == terrain) return true; 
    return false;
  }

  public final boolean isPlain(int x, int y)
  {
    return isCell('N', x, y);
  }

  /**
   * The terrain characters tested here are '0' to '3', the same ones that countTerrain tallies.
   */
  public final boolean hasNumberedTerrain(int x, int y)
  {
    boolean ok = false;
    if (isCell('0', x, y))
      ok = true;
    else if (isCell('1', x, y))
      ok = true;
    else if (isCell('2', x, y))
      ok = true;
    else if (isCell('3', x, y)) {
      ok = true;
    }
    return ok;
  }

  /**
   * Only the four orthogonal neighbours are checked, so the result ranges from 0 to 4.
   */
  public final int countPlainNeighbors(int x, int y)
  {
    int count = 0;
    if (isPlain(x - 1, y)) count++;
    if (isPlain(x + 1, y)) count++;
    if (isPlain(x, y - 1)) count++;
    if (isPlain(x, y + 1)) count++;

    return count;
  }

  /**
   * Counts the plain neighbours of the cell one step in the given direction. That count includes
   * (x, y) itself if it is 'N': at (2,2) with direction 1, it counts around (3,2), and (2,2) is
   * one of those neighbours.
   */
  public final int countNeighborInDirection(int x, int y, int direction)
  {
    int count = 0;
    switch (direction) {
    case 0:
      count += countPlainNeighbors(x - 1, y);
      break;
    case 1:
      count += countPlainNeighbors(x + 1, y);
      break;
    case 2:
      count += countPlainNeighbors(x, y - 1);
      break;
    case 3:
      count += countPlainNeighbors(x, y + 1);
    }return count;
  }

  /**
   * Unlike the neighbour counts, this scans the full square around (x, y), diagonals included, out
   * to radius on each axis.
   */
  public final boolean hasCharNear(int x, int y, int radius, char terrain)
  {
    boolean ok = false;
    // Offsets run from -radius to radius on each axis, skipping the centre, so radius 0 checks
    // nothing and returns false.
    for (int i = -radius; i <= radius; i++) {
      for (int j = -radius; j <= radius; j++) {
        if (((i == 0) && (j == 0)) || 
          (!isCell(terrain, x + i, y + j))) continue;
        ok = true;
        // This break leaves only the inner loop; the outer loop keeps scanning, but ok stays true
        // once set.
        break;
      }
    }

    return ok;
  }

  public final void setCell(char terrain, int x, int y)
  {
    // '?' means "leave the cell unchanged", and off-grid writes are silently ignored.
    if (terrain != '?') {
      if (x >= 0) 
        if (x < this.width)
          if (y >= 0)
            if (y < this.height)
              this.tiles[x][y] = terrain;
    }
  }

  public final boolean hasNeighborsOfChar(char terrain, int x, int y, int minCount)
  {
    int count = 0;
    if (isCell(terrain, x - 1, y)) count++;
    if (isCell(terrain, x, y - 1)) count++;
    if (isCell(terrain, x + 1, y)) count++;
    if (isCell(terrain, x, y + 1)) count++;
    // A minCount of 0 always returns true, and a minCount above 4 never can.
    if (count >= minCount) return true; 
    return false;
  }
}
