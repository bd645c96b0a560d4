/*
 * A full-screen canvas that draws and drives the whole game: title and menu screens, cutscenes,
 * save and load slots, and the bomb-laying board. The shared TileMap fields screenNumber and
 * pauseMenu decide what paint draws and which handler keyPressed calls. Handlers move between
 * screens only by rewriting those fields and requesting a repaint. One timer task, started by the
 * constructor, loops for the life of the canvas. It advances the animation counters of the current
 * screen and, on screen 5, runs a full board tick: bombs, controller result, at most one stored
 * key, enemy moves, then a synchronous repaint. The task reaches the screen's private fields
 * through the static accessors at the end.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Extending FullCanvas gives the game the whole display with no command labels. The soft keys
 * therefore arrive as raw negative key codes, which every key handler below switches on.
 */
public final class GameScreen extends FullCanvas {
    /**
     * The one game model every part works on: screen number, pause state, menu cursors, blink,
     * chapter and stage, and the board grids. The controller and bomb manager get it in their
     * constructors, and storage gets it on each save or load, so all of them read and write the
     * same fields.
     */
    private TileMap state;
    private EnemyController controller;
    /**
     * Public because the loop task calls bombs.tickAll() directly on every board tick. resetRound
     * also hands this object to the controller as its scentMap.
     */
    public BombManager bombs;
    /**
     * Opened once in the constructor. drawLoadProgress reads the occupied-slot mask from it,
     * handleLoadKey calls restoreSlot and handleSaveKey calls writeSlot.
     */
    private SaveData storage;
    /**
     * Scrolling text view for the message screens 100, 101, 102 and 104. paint creates it lazily,
     * and handleMessageKey clears its lines and sets it to null when leaving those screens.
     */
    private TextView dialog;
    public Game game;

    /**
     * Side of one cell in pixels. Every grid loop, sprite position and the cutscene scroll unit
     * are derived from it, so changing it reflows every screen.
     */
    private int cellSize;
    /**
     * Pixel offset of board cell (0,0). With 14 px cells, cell (3,2) is drawn at x = 1 + 3*14 =
     * 43, y = 1 + 2*14 = 29, and nine columns end at x 127.
     */
    private int originX;
    private int originY;

    /**
     * Image bank holding every sprite sheet. Screens load their sets lazily through TileMap flags
     * and free some when they are left, for example the logos and the press-any-key image.
     */
    private ImageBank renderer;

    /**
     * Set to 128 in the constructor rather than read from the display, so every layout figure in
     * the draw methods assumes a 128x128 screen.
     */
    public int canvasWidth;
    public int canvasHeight;

    /**
     * Holds the Timer whose single task becomes the endless game loop.
     */
    private Timer timer = null;
    /**
     * messageText and messageTitle only hold values while paint builds a message page. Both are
     * set back to null once the text is copied into state.label and the TextView is created.
     */
    private StringBuffer messageText;
    private String messageTitle;

    /**
     * Key last pressed on the board (screen 5), waiting for the loop task to act on it. 0 means no
     * key is pending. handleAction and keyReleased clear it.
     */
    private int keyCode;
    /**
     * Bomb sprite frame. The loop flips it between 0 and 1 on every board tick.
     */
    private int bombFrame;
    /**
     * Board ticks since the last resetRound. Every 100th tick also calls System.gc().
     */
    private int frameCount;
    /**
     * Explosion frame, cycled 0, 1, 2, 3, 0 by the loop on the board and on screen 105.
     */
    private int tileFrame;
    /**
     * Walking frame for the intro and epilogue, cycled 0..2 every 200 ms and drawn as sprite frame
     * 6 + walkFrame, so frames 6 to 8.
     */
    private int walkFrame;
    /**
     * Cutscene scroll counter, 0..60 with the fixed layout. The sprite row is placed at x = 128 -
     * scrollX*14/3.
     */
    private int scrollX;
    /**
     * Half the visible cutscene band in 2 px units. The band is 4*letterbox px tall between two
     * bars of 64 - 2*letterbox px each.
     */
    private int letterbox;
    /**
     * Intro caption page. 1 to 3 show captions, 0 and 4 show none, and from 4 onward the loop
     * closes the letterbox.
     */
    private int introStep;
    /**
     * Prologue conversation page, 0..4. handlePrologueKey advances it and wraps it back to 0.
     */
    private int storyIndex;
    /**
     * Ending conversation page, 0..11, advanced one per key by handleEndingKey.
     */
    private int dialogStep;
    /**
     * Epilogue caption page. It follows the same scheme as introStep, and the loop drives it on
     * screen 71.
     */
    private int endingStep;

    /**
     * Set by hideNotify. While true, paint draws only the notice box, the loop task only sleeps,
     * and the next key press only clears it.
     */
    private boolean paused;

    /**
     * Connects the controller and bomb manager to the shared TileMap and to this canvas, opens
     * storage, then starts the loop task. The task begins 500 ms after construction.
     */
    public GameScreen(Game game, SaveData storage, ImageBank renderer, TileMap state) {
        this.dialog = null;
        this.game = game;
        this.storage = storage;
        this.state = state;
        // Fixed layout: a 128x128 canvas, 14 px cells and a 1 px board margin.
        this.canvasWidth = 128;
        this.canvasHeight = 128;
        this.originX = 1;
        this.originY = 1;
        this.cellSize = 14;
        this.renderer = renderer;

        this.controller = new EnemyController(state, this);
        // BombManager receives the controller, so the controller has to exist first.
        this.bombs = new BombManager(state, this, this.controller);

        // The store is opened before any screen can reach the load or save screens that use it.
        storage.openStore();
        // hideNotify sets paused and requests a repaint. The assignment below then clears paused,
        // so construction ends unpaused. showNotify is the inherited one.
        hideNotify();
        showNotify();
        this.paused = false;
        // Started last, so the task sees the controller, bomb manager and opened storage already
        // in place.
        startGameLoop();
    }

    /**
     * The platform calls this when the canvas stops being shown. The null check covers a call that
     * arrives before state is set.
     */
    public final void hideNotify() {
        if (state != null) {
            // On the board, phase 0 makes drawBoard redraw the stage title and call resetTimers on
            // the next frame after the game resumes.
            if (state.screenNumber == 5) {
                state.phase = 0;
            }
            // paused both stops the loop task's work and turns the next key into a plain resume.
            this.paused = true;
            repaint();
        }
    }

    /**
     * Screen selection. While paused, only the notice box is drawn. pauseMenu 1 draws the pause
     * menu, and pauseMenu 0 draws the screen named by screenNumber. With pauseMenu 2 neither branch
     * draws.
     */
    public final void paint(Graphics g) {
        // The notice box is drawn without clearing the screen, so the last frame stays visible
        // around it.
        if (this.paused) {
            drawPauseNotice(g);
            return;
        }

        // The pause menu replaces the whole screen below it. Its key handling is routed the same
        // way in keyPressed.
        if (state.pauseMenu == 1) {
            drawPauseMenu(g);
        } else if (state.pauseMenu == 0) {
            switch (this.state.screenNumber) {
                case 0:
                    this.drawTitle(g);
                    break;
                case 1:
                    this.drawPressAnyKey(g);
                    break;
                case 2:
                    this.drawMainMenu(g);
                    break;
                case 3:
                    this.drawIntro(g);
                    break;
                case 4:
                    this.drawChapter(g);
                    break;
                // Image sets load lazily when their flag is 0. The ren2 set loads only from
                // chapter index 3 onward, and only while ren2Loaded is 0.
                case 5: {
                    if (state.bombImagesLoaded == 0) {
                        this.renderer.loadBombAndDieImages(this.state);
                    }

                    if (state.ren0Loaded == 0) {
                        this.renderer.loadRen0Images(this.state);
                    }

                    if (state.ren1Loaded == 0) {
                        this.renderer.loadRen1Images(this.state);
                    }

                    if (state.chapter > 2 && state.ren2Loaded == 0) {
                        this.renderer.loadRen2Images(this.state);
                    }

                    // The cells are drawn first, then updateCooldowns runs, then the enemies and
                    // finally the player, so the actors appear on top of the cells. Any exception
                    // is printed and the frame stays partly drawn instead of ending paint.
                    try {
                        drawBoard(g);
                        this.state.updateCooldowns();

                        this.controller.draw(g, this.renderer);
                        this.controller.player.drawWalking(g, this.renderer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 6:
                    this.drawResult(g);
                    break;
                case 7:
                    this.drawEnding(g);
                    break;
                case 8:
                    this.drawSelectMenu(g);
                    break;
                case 31:
                    this.drawPrologue(g);
                    break;
                case 71:
                    this.drawEpilogue(g);
                    break;
            }
        }

        // This switch runs for every pauseMenu. Screens 11, 12, 14 and 100..104 therefore draw over
        // the pause menu when they are reached from it.
        switch (this.state.screenNumber) {
            case 11:
                this.drawHelpMenu(g);
                return;
            case 12:
                // Screens 11 and 12 return at once, and 14 breaks out of the switch, which also
                // ends paint.
                this.drawLoadProgress(g);
                return;
            case 14:
                this.drawSaveProgress(g);
                break;
            case 100:
            case 101:
            case 102:
            case 104: {
                // A TextView is built only while saveSlot is 0. handleMessageKey sets it back
                // to 0 and drops dialog on exit, so the next page gets a fresh view. dialog must
                // not be null once saveSlot is nonzero.
                if (state.saveSlot == 0) {
                    // The body text goes into state.label before the TextView is built. The view
                    // is created with the canvas size, state and title.
                    messageText = new StringBuffer();
                    switch (this.state.screenNumber) {
                        case 100:
                            messageText.append(
                                    "二战期间,法国特种空勤队第4营的法国普通士兵约.辉迦其家族所有成员三十多人,因为参加\"法国抵抗运动\"被纳粹送进了集中营,全部被秘密屠杀。\n\r1945年6月6日，盟军进行了诺曼底登陆在攻占巴黎后，才知道事情真相；此时，约.辉迦并不知情，正踏上进攻柏林的路上。\n\r自由法国的领袖戴高乐将军获知这不幸的消息后，亲自向法国外籍军团最优秀的特种兵甘.迪司下达命令，要他不惜一切代价把约.辉迦找到，带回安全的后方。\n\r甘.迪司冒着炮火与硝烟，踏上去寻找约.辉迦的路程.....");
                            messageTitle = this.state.helpMenuItems[0];
                            break;
                        case 101:
                            messageText.append(
                                    "玩家通过埋炸弹或者扔掷炸弹袭击敌人。\n\r每场战斗都必需消灭所有的敌人。\n\r人物在行走时不能放置炸弹。");
                            messageTitle = this.state.helpMenuItems[1];
                            break;
                        case 102:
                            messageText.append(
                                    "行走：五向导行杆的上下左右方向或者2、4、6、8键\n\r\n\r放炸弹：按下五向导行杆或者5键\n\r\n\r扔炸弹：按0键扔炸弹,扔炸弹时炸弹遇到障碍物会反弹。\n\r\n\r游戏过程中按右软键弹出暂停菜单");

                            messageTitle = state.helpMenuItems[2];
                            break;
                        case 104:
                            messageText.append(
                                    "本游戏由独立游戏开发商示例工作室鼎立打造\n\r版本:1.0\n\r示例发行集团\n\r精彩游戏 尽在掌中\n\r中国地区独家发行\n\r客服电话:\n\r000-00000000\n\r客服邮箱:support@publisher.example");

                            messageTitle = state.mainMenuItems[2];
                            break;
                    }

                    state.label = messageText.toString();
                    messageText = null;
                    dialog = new TextView(canvasWidth, canvasHeight, state, messageTitle);
                    messageTitle = null;
                }
                // paint runs on every repaint, but the view is built only on the first paint of a
                // visit. Later paints redraw the same view, which keeps the scroll position set by
                // scrollUp and scrollDown.
                dialog.paint(g, renderer, state);
                return;
            }
        }
    }

    /**
     * Draws one of the two logos centred on white, chosen by animFrame, which the loop task
     * switches every 2 s. Anchor 3 is HCENTER|VCENTER, so each image is centred on (64,64). The
     * logos load on first use while logosLoaded is 0.
     */
    private void drawTitle(Graphics g) {
        if (this.state.logosLoaded == 0) {
            this.renderer.showLogos(this.state);
        }

        g.setColor(16777215);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

        switch (this.state.animFrame) {
            case 0:
                g.drawImage(this.renderer.logo1, this.canvasWidth / 2, this.canvasHeight / 2, 3);
                break;
            case 1:
                g.drawImage(this.renderer.logo2, this.canvasWidth / 2, this.canvasHeight / 2, 3);
                break;
        }
    }

    /**
     * The image loads lazily while fmLoaded is 0, and keyPressed frees it when this screen is
     * left.
     */
    private void drawPressAnyKey(Graphics g) {
        if (this.state.fmLoaded == 0) {
            this.renderer.loadFm(this.state);
        }

        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        g.drawImage(this.renderer.fmImage, this.canvasWidth / 2, this.canvasHeight / 2, 3);
        g.setFont(this.state.smallFont);
        g.setColor(5869779);
        // Anchor 33 is HCENTER|BOTTOM, so the prompt's bottom edge sits at y 115, 13 px above the
        // screen bottom.
        g.drawString("按任意键", this.canvasWidth / 2, this.canvasHeight - 13, 33);
    }

    /**
     * The main-menu flag is enabled on first draw. handleMainMenuKey disables it when an entry is
     * confirmed, so the next visit enables it again.
     */
    private void drawMainMenu(Graphics g) {
        if (this.state.mainMenuFlag == 0) {
            ImageBank.enableMainMenuFlag(this.state);
        }

        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

        // 10 columns (128/14 + 1) by 5 rows (128/28 + 1) of 14x28 tiles cover 140x140 px. The last
        // column and row spill past the 128 px edge, so no gap remains. The same backdrop is drawn
        // by the prologue, chapter, result, ending, select and board-title screens.
        for (int col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (int row = 0; row < this.canvasHeight / (2 * this.cellSize) + 1; ++row) {
                ImageBank.drawClippedFrame(g, renderer.sbgImage, 0, col * cellSize, row * 2 * cellSize,
                        cellSize, 2 * cellSize, 20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        g.setColor(16777215);
        g.setFont(this.state.largeFont);
        // Anchor 17 is TOP|HCENTER, so the title is centred with its top at y 5.
        g.drawString("主 菜 单", this.canvasWidth / 2, 5, 17);

        // Items sit at y = 64 - 40 + 25i, i.e. 24, 49, 74 and 99, as 80x20 boxes centred
        // horizontally. The selected one changes colour with the parity of blink.
        for (int i = 0; i < 4; ++i) {
            if (this.state.selectedMenu == i) {
                if (this.state.blink % 2 == 0) {
                    g.setColor(16777215);
                } else {
                    g.setColor(16575943);
                }
            } else {
                g.setColor(16575943);
            }

            // Each label is drawn 2 px below its box top, in the same column as the box centre.
            g.fillRoundRect(this.canvasWidth / 2 - 40, this.canvasHeight / 2 - 40 + 25 * i, 80, 20, 5, 5);
            g.setColor(1644825);
            g.setFont(this.state.smallFont);
            g.drawString(this.state.mainMenuItems[i], this.canvasWidth / 2, this.canvasHeight / 2 - 40 + 25 * i + 2, 17);
        }
    }

    /**
     * Draws one intro frame: a four-row ground strip, a block of scrolling sprites, letterbox bars
     * and the caption for introStep. The loop task changes all four counters, and this method only
     * reads them.
     */
    private void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        int col;
        int row;
        // The ground strip is 4 rows of 14 px from y 36 to 92, centred on the screen.
        for (col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (row = 0; row < 4; ++row) {
                ImageBank.drawClippedFrame(
                        g, renderer.mapImage, 66,
                        col * cellSize, canvasHeight / 2 - 2 * cellSize + row * cellSize,
                        cellSize, cellSize, 20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        for (col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (row = 0; row < 4; ++row) {
                // A 10 by 4 block of the same sprite frame starts at x = 128 - scrollX*14/3. At
                // scrollX 0 it is just past the right edge, and at scrollX 3 it has moved 14 px.
                // At 30 the first column is at -12, and at 60 it is at -152, where the whole block
                // (126 px wide) is off the left edge.
                ImageBank.drawTiled(
                        g, renderer.renImages[0][0], 6 + walkFrame, canvasWidth - scrollX * cellSize / 3 + col * cellSize,
                        canvasHeight / 2 - 2 * cellSize + row * cellSize, cellSize, cellSize, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        g.setColor(6842456);
        // Each bar leaves 2*letterbox px on each side of the centre. At 18 the top bar is 64
        // - 36 = 28 px tall and the visible band is 72 px. At 0 the bars meet.
        g.fillRect(0, 0, canvasWidth, canvasHeight / 2 - letterbox * 2);
        g.fillRect(0, canvasHeight / 2 + letterbox * 2, canvasWidth, canvasHeight / 2 - letterbox * 2);
        g.setColor(16777215);
        g.setFont(state.smallFont);

        // Captions sit inside the bars: two lines at y 2 and 23 at the top, and two at 89 and 108
        // at the bottom. Steps 0 and 4 draw no caption.
        switch (introStep) {
            case 1:
                g.drawString("1945年6月6日,盟军在", 10, 2, 20);
                g.drawString("诺曼底成功登陆", 10, 2 + 21, 20);
                g.drawString("同年8月25日,法国", 10, this.canvasHeight - 39, 20);
                g.drawString("联军解放巴黎", 10, this.canvasHeight - 20, 20);
                break;
            case 2:
                g.drawString("10月6日,巴黎郊区发现", 10, 2, 20);
                g.drawString("大量被纳粹屠杀的", 10, 2 + 21, 20);
                g.drawString("\"法国抵抗运动\"", 10, this.canvasHeight - 39, 20);
                g.drawString("成员尸体", 10, this.canvasHeight - 20, 20);
                break;
            case 3:
                g.drawString("法国特种空勤队第4营", 10, 2, 20);
                g.drawString("士兵约.辉迦家族成员", 10, 2 + 21, 20);
                g.drawString("被集体屠杀.约.辉迦", 10, this.canvasHeight - 39, 20);
                g.drawString("正在进攻柏林的路上", 10, this.canvasHeight - 20, 20);
                break;
        }
    }

    /**
     * Draws a two-speaker conversation page. One portrait is at the top left and one at y 68, with
     * each name drawn 16 px to the right of its portrait. The text for storyIndex goes under the
     * speaker.
     */
    private void drawPrologue(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        for (int col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (int row = 0; row < this.canvasHeight / (2 * this.cellSize) + 1; ++row) {
                ImageBank.drawClippedFrame(
                        g, renderer.sbgImage, 0,
                        col * cellSize, row * 2 * cellSize, cellSize, 2 * cellSize,
                        20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        // Both portraits use frame 0 of the same sprite sheet as the intro sprites.
        ImageBank.drawTiled(
                g, renderer.renImages[0][0], 0,
                2, 1, cellSize, cellSize, 0, 0, canvasWidth, canvasHeight, 0);
        ImageBank.drawTiled(g, renderer.renImages[0][0], 0,
                2, this.canvasHeight - 60, cellSize, cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
        g.setColor(16777215);
        g.setFont(this.state.smallFont);
        g.drawString("<戴高乐将军>", cellSize + 2, 1, 20);
        g.drawString("<甘.迪司>", cellSize + 2, this.canvasHeight - 60, 20);

        // Pages 0 and 4 place their two lines under the lower portrait at y 88 and 108. Pages 1 to
        // 3 place them under the upper one at y 21 and 41.
        switch (storyIndex) {
            case 0:
                g.drawString("法国外籍军团特种兵", 2, this.canvasHeight - 40, 20);
                g.drawString("甘.迪司前来报到", 2, this.canvasHeight - 40 + 20, 20);
                break;
            case 1:
                g.drawString("你是我们最优秀的", 2, 21, 20);
                g.drawString("特种兵，交给你", 2, 41, 20);
                break;
            case 2:
                g.drawString("一项特殊的任务", 2, 21, 20);
                g.drawString("特种空勤队4营有一个", 2, 41, 20);
                break;
            case 3:
                g.drawString("士兵叫约.辉迦,找到", 2, 21, 20);
                g.drawString("他把他安全带回巴黎", 2, 41, 20);
                break;
            case 4:
                g.drawString("是", 2, this.canvasHeight - 40, 20);
                g.drawString("长官", 2, this.canvasHeight - 40 + 20, 20);
                break;
        }

    }

    /**
     * Shows the chapter's story text after the usual backdrop. Any key except the pause keys then
     * moves on to the result screen.
     */
    private void drawChapter(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        for (int col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (int row = 0; row < this.canvasHeight / (2 * this.cellSize) + 1; ++row) {
                ImageBank.drawClippedFrame(
                        g, renderer.sbgImage, 0, col * cellSize, row * 2 * cellSize,
                        cellSize, 2 * cellSize, 20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        g.setColor(16777215);
        g.setFont(this.state.smallFont);

        // Every line of storyLines[chapter] is drawn in 22 px rows from y 2. Six lines reach y 2 +
        // 5*22 = 112, and more would run off the 128 px screen.
        for (int i = 0; i < this.state.storyLines[this.state.chapter].length; ++i) {
            g.drawString(this.state.storyLines[this.state.chapter][i], 2, 2 + i * 22, 20);
        }

    }

    /**
     * lost 0 shows the stage line dialogLines[chapter][stage] at y 50. Otherwise it
     * shows the failure title and poemLines in 16 px rows.
     */
    private void drawResult(Graphics g) {
        // The result flag is enabled on first draw while resultFlag is 0.
        if (this.state.resultFlag == 0) {
            ImageBank.enableResultFlag(this.state);
        }

        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

        for (int col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (int row = 0; row < this.canvasHeight / (2 * this.cellSize) + 1; ++row) {
                ImageBank.drawClippedFrame(
                        g, renderer.sbgImage, 0, col * cellSize, row * 2 * cellSize, cellSize, 2 * cellSize,
                        20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        g.setColor(16777215);
        g.setFont(this.state.smallFont);
        // canvasHeight/2 - 14 = 50, the row used for the stage line.
        int textY = this.canvasHeight / 2 - 14;

        if (this.state.lost == 0) {
            g.drawString(this.state.dialogLines[this.state.chapter][this.state.stage], 2, textY, 20);
            return;
        }

        // The failure title is centred at the top (anchor TOP|HCENTER), and the poem rows start
        // below it at y 16, 32 and so on.
        g.drawString("游戏失败", this.canvasWidth / 2, 0, 17);

        for (int i = 0; i < this.state.poemLines.length; ++i) {
            g.drawString(this.state.poemLines[i], 2, 16 + 16 * i, 20);
        }

    }

    /**
     * Uses the same two-portrait layout as the prologue, with the lower portrait at y 73 and both
     * names drawn 16 px to the right.
     */
    private void drawEnding(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        for (int col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (int row = 0; row < this.canvasHeight / (2 * this.cellSize) + 1; ++row) {
                ImageBank.drawClippedFrame(
                        g, renderer.sbgImage, 0, col * cellSize, row * 2 * cellSize, cellSize, 2 * cellSize,
                        20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        ImageBank.drawTiled(
                g, renderer.renImages[0][0], 0, 2, 1, cellSize, cellSize,
                0, 0, canvasWidth, canvasHeight, 0);
        ImageBank.drawTiled(
                g, renderer.renImages[0][0], 0, 2, canvasHeight - 55, cellSize, cellSize,
                0, 0, canvasWidth, canvasHeight, 0);
        g.setColor(16777215);
        g.setFont(this.state.smallFont);
        g.drawString("(甘.迪司)", cellSize + 2, 1, 20);
        g.drawString("(约.辉迦)", cellSize + 2, this.canvasHeight - 55, 20);
        // The upper speaker has pages 0, 2, 4, 6, 8 and 9, with lines at y 19, 37 and 55 (59 on
        // page 2). The lower speaker has pages 1, 3, 5, 7, 10 and 11, with lines at y 91 and 109
        // (95 on page 1).
        switch (this.dialogStep) {
            case 0:
                g.drawString("约.辉迦  约.辉迦！", cellSize + 2, 19, 20);
                g.drawString("终于找到你了", cellSize + 2, 37, 20);
                break;
            case 1:
                g.drawString("你是?", cellSize + 2, this.canvasHeight - 51 + 18, 20);
                break;
            case 2:
                g.drawString("甘.迪司", cellSize + 2, 19, 20);
                g.drawString("法国外籍军团.", cellSize + 2, 37, 20);
                g.drawString("特种兵", cellSize + 2, 59, 20);
                break;
            case 3:
                g.drawString("你好", cellSize + 2, this.canvasHeight - 55 + 18, 20);
                g.drawString("你好像找我有事", cellSize + 2, this.canvasHeight - 55 + 36, 20);
                break;
            case 4:
                g.drawString("嗬,兄弟", cellSize + 2, 19, 20);
                g.drawString("有一个不幸的消息", cellSize + 2, 37, 20);
                g.drawString("你的亲人牺牲了", cellSize + 2, 55, 20);
                break;
            case 5:
                g.drawString("(震惊)....", cellSize + 2, this.canvasHeight - 55 + 18, 20);
                g.drawString("(难过)...哪一个?", cellSize + 2, this.canvasHeight - 55 + 36, 20);
                break;
            case 6:
                g.drawString("....", cellSize + 2, 19, 20);
                g.drawString("(低沉)...全部...", cellSize + 2, 37, 20);
                g.drawString("纳粹进行了集体屠杀", cellSize + 2, 55, 20);
                break;
            case 7:
                g.drawString("....", cellSize + 2, this.canvasHeight - 55 + 18, 20);
                g.drawString("(抽泣).....", cellSize + 2, this.canvasHeight - 55 + 36, 20);
                break;
            case 8:
                g.drawString("约,我很抱歉", cellSize + 2, 19, 20);
                g.drawString("他们都很勇敢,法国", cellSize + 2, 37, 20);
                g.drawString("人民不会忘记他们", cellSize + 2, 55, 20);
                break;
            case 9:
                g.drawString("戴高乐将军", cellSize + 2, 19, 20);
                g.drawString("要我们把你安全", cellSize + 2, 37, 20);
                g.drawString("带回巴黎", cellSize + 2, 55, 20);
                break;
            case 10:
                g.drawString("不,我不会回去", cellSize + 2, this.canvasHeight - 55 + 18, 20);
                g.drawString("(哽咽)我也不能回去", cellSize + 2, this.canvasHeight - 55 + 36, 20);
                break;
            case 11:
                g.drawString("战争没有结束", cellSize + 2, this.canvasHeight - 55 + 18, 20);
                g.drawString("我的任务就没有结束", cellSize + 2, this.canvasHeight - 55 + 36, 20);
                break;
        }

    }

    /**
     * Shares drawIntro's layout and reads endingStep instead of introStep. On this screen the loop
     * opens the letterbox up to 24, leaving 16 px bars and a 96 px band.
     */
    private void drawEpilogue(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        int col;
        int row;
        for (col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (row = 0; row < 4; ++row) {
                ImageBank.drawClippedFrame(
                        g, renderer.mapImage, 66, col * cellSize, this.canvasHeight / 2 - 2 * cellSize + row * cellSize,
                        cellSize, cellSize, 20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        for (col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (row = 0; row < 4; ++row) {
                ImageBank.drawTiled(
                        g, renderer.renImages[0][0], 6 + walkFrame, canvasWidth - scrollX * cellSize / 3 + col * cellSize,
                        canvasHeight / 2 - 2 * cellSize + row * cellSize, cellSize, cellSize, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        g.setColor(6842456);
        // The bars use the same formula as the intro. At letterbox 24 the top bar covers y 0–15
        // and the bottom bar y 112–127.
        g.fillRect(0, 0, canvasWidth, canvasHeight / 2 - letterbox * 2);
        g.fillRect(0, canvasHeight / 2 + letterbox * 2, canvasWidth, canvasHeight / 2 - letterbox * 2);
        g.setColor(16777215);
        g.setFont(state.smallFont);

        // Captions are drawn at y 10 and 32 near the top and at 83 and 105 near the bottom,
        // whatever the bar size. Steps 0 and 4 or more draw none.
        switch (endingStep) {
            case 1:
                g.drawString("约.辉迦没有随", 2, 10, 20);
                g.drawString("甘.迪司回到巴黎", 2, 32, 20);
                g.drawString("法国特种空勤队4营", 2, this.canvasHeight - 45, 20);
                g.drawString("继续浴血奋战", 2, this.canvasHeight - 23, 20);
                break;
            case 2:
                g.drawString("1945年5月6日", 2, 10, 20);
                g.drawString("配合盟军攻入柏林", 2, 32, 20);
                g.drawString("1945年5月7日", 2, this.canvasHeight - 45, 20);
                g.drawString("德国宣布无条件投降", 2, this.canvasHeight - 23, 20);
                break;
            case 3:
                g.drawString("甘.迪司回巴黎复命", 2, 10, 20);
                g.drawString("后又有新的任务", 2, 32, 20);
                g.drawString("10月,戴高乐将军亲自", 2, this.canvasHeight - 45, 20);
                g.drawString("接约.辉迦回到巴黎", 2, this.canvasHeight - 23, 20);
                break;
        }

    }

    /**
     * Anchor 65 is HCENTER|BASELINE, putting the baselines at 54 and 84. The selected item uses a
     * second colour when blink is not 0.
     */
    private void drawSelectMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

        for (int col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (int row = 0; row < this.canvasHeight / (2 * this.cellSize) + 1; ++row) {
                ImageBank.drawClippedFrame(g, renderer.sbgImage, 0, col * cellSize, row * 2 * cellSize,
                        cellSize, 2 * cellSize, 20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        g.setFont(state.smallFont);

        // On screen 8 the loop flips blink between 0 and 1 every 120 ms, so the highlighted item
        // alternates between white and a second colour while the other item stays white.
        for (int i = 0; i < 2; ++i) {
            if (i == this.state.selectedIndex) {
                if (this.state.blink == 0) {
                    g.setColor(16777215);
                } else {
                    g.setColor(16764422);
                }
            } else {
                g.setColor(16777215);
            }

            g.drawString(state.gameOverMenuItems[i], this.canvasWidth / 2, this.canvasHeight / 2 - 10 + i * 30, 65);
        }

    }

    /**
     * The first nested loop plus the top strip form the backdrop shared by the help, load, save
     * and pause-menu screens. It is a full 10x10 grid of mapImage frame 65, then mapTiles[0] frame
     * 67 along the top row. mapTiles come from loadMapTiles, which runs when the press-any-key
     * screen is left.
     */
    private void drawHelpMenu(Graphics g) {
        g.setColor(6842456);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

        int col;
        for (col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (int row = 0; row < this.canvasHeight / this.cellSize + 1; ++row) {
                ImageBank.drawClippedFrame(
                        g, renderer.mapImage, 65, col * cellSize, row * cellSize, cellSize, cellSize,
                        20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        for (col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            ImageBank.drawClippedFrame(
                    g, renderer.mapTiles[0], 67, col * cellSize, 0, cellSize, cellSize, 20, 0, 0,
                    canvasWidth, canvasHeight, 0);
        }

        g.setColor(16777215);
        g.setFont(state.largeFont);
        g.drawString("游 戏 帮 助", this.canvasWidth / 2, 15, 17);

        // Boxes are 70x19 at y 34, 55, 76 and 97, and each label sits 2 px below its box top. The
        // entry at helpCursor blinks with blink parity.
        for (int i = 0; i < 4; ++i) {
            if (this.state.helpCursor == i) {
                if (this.state.blink % 2 == 0) {
                    g.setColor(16777215);
                } else {
                    g.setColor(16575943);
                }
            } else {
                g.setColor(16575943);
            }

            g.fillRect(this.canvasWidth / 2 - 35, this.canvasHeight / 2 - 30 + 21 * i, 70, 19);
            g.setColor(1644825);
            g.setFont(this.state.smallFont);
            g.drawString(this.state.helpMenuItems[i], this.canvasWidth / 2, this.canvasHeight / 2 - 30 + 21 * i + 2, 17);
        }

        g.setColor(16575943);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which places the two soft-key labels in
        // the bottom corners.
        g.drawString("确定", 2, this.canvasHeight - 2, 36);
        g.drawString("返回", this.canvasWidth - 2, this.canvasHeight - 2, 40);
    }

    /**
     * Lists only the occupied save slots, in a layout chosen by the slot mask, and highlights
     * loadCursor. The layout also forces the cursor onto an occupied slot when the current one is
     * empty.
     */
    private void drawLoadProgress(Graphics g) {
        int i;

        // slotsRead makes the storage read happen once per visit. handleLoadKey clears it on every
        // exit, so the next visit reads the mask again.
        if (this.state.slotsRead == 0) {
            this.state.slotsRead = 1;
            this.state.slotMask = storage.getSlotMask();
        }

        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        for (i = 0; i < this.canvasWidth / this.cellSize + 1; ++i) {
            for (int row = 0; row < this.canvasHeight / this.cellSize + 1; ++row) {
                ImageBank.drawClippedFrame(
                        g, this.renderer.mapImage, 65, i * this.cellSize, row * this.cellSize,
                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
            }
        }

        for (i = 0; i < this.canvasWidth / this.cellSize + 1; ++i) {
            ImageBank.drawClippedFrame(
                    g, this.renderer.mapTiles[0], 67, i * this.cellSize, 0, this.cellSize, this.cellSize,
                    20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
        }

        g.setColor(16777215);
        g.setFont(this.state.smallFont);
        g.drawString("读取进度", this.canvasWidth / 2, 16, 17);
        g.setColor(16575943);
        g.drawString("装载", 2, this.canvasHeight - 3, 36);
        g.drawString("放弃", this.canvasWidth - 2, this.canvasHeight - 3, 40);

        // slotMask is a bit mask of the occupied save slots
        switch (this.state.slotMask) {
            // A single occupied slot: the cursor is forced to its index, so mask 1 gives 0, mask 2
            // gives 1 and mask 4 gives 2. The label is drawn at baseline 72, and confirm loads
            // that slot.
            case 1:
            case 2:
            case 4:
                this.state.loadCursor = this.state.slotMask / 2;
                g.setColor(16764422);
                g.drawString(this.state.progressLabels[this.state.loadCursor], this.canvasWidth / 2,
                        this.canvasHeight / 2 + 8, 65);
                break;

            // Mask 3 (slots 0 and 1) puts the labels at baselines 67 and 88. Anchor 65 is
            // HCENTER|BASELINE.
            case 3:
                for (i = 0; i < 2; ++i) {
                    if (this.state.loadCursor == i) {
                        g.setColor(16764422);
                    } else {
                        g.setColor(16777215);
                    }

                    g.drawString(this.state.progressLabels[i], this.canvasWidth / 2, this.canvasHeight / 2 + 3 + 21 * i, 65);
                }
                break;

            // Mask 5 (binary 101, slots 0 and 2) skips i == 1. Because 21*i/2 halves the step,
            // slot 2 lands at 64 + 3 + 21 = 88, directly under slot 0 at 67.
            case 5:
                for (i = 0; i < 3; ++i) {
                    if (this.state.loadCursor == i) {
                        g.setColor(16764422);
                    } else {
                        g.setColor(16777215);
                    }

                    if (i != 1) {
                        g.drawString(this.state.progressLabels[i], this.canvasWidth / 2, this.canvasHeight / 2 + 3 + 21 * i / 2, 65);
                    }
                }
                break;

            // Mask 6 (slots 1 and 2): a cursor still at 0 is moved to 1, since slot 0 is empty.
            // The rows use i - 1, so they land at 67 and 88.
            case 6:
                if (this.state.loadCursor == 0) {
                    this.state.loadCursor = 1;
                }

                for (i = 1; i < 3; ++i) {
                    if (this.state.loadCursor == i) {
                        g.setColor(16764422);
                    } else {
                        g.setColor(16777215);
                    }

                    g.drawString(this.state.progressLabels[i], this.canvasWidth / 2, this.canvasHeight / 2 + 3 + 21 * (i - 1), 65);
                }
                break;

            // Mask 7 lists all three slots with anchor TOP|HCENTER at y 44, 65 and 86, the same
            // rows the save screen uses. A mask of 0 or any other value draws no slot.
            case 7:
                for (i = 0; i < 3; ++i) {
                    if (this.state.loadCursor == i) {
                        g.setColor(16764422);
                    } else {
                        g.setColor(16777215);
                    }

                    g.drawString(this.state.progressLabels[i], this.canvasWidth / 2, this.canvasHeight / 2 - 20 + 21 * i, 17);
                }
                break;
        }
    }

    /**
     * Lists all three slots because any of them may be overwritten. saveSlot marks the highlighted
     * one and is also the index handleSaveKey passes to writeSlot.
     */
    private void drawSaveProgress(Graphics g) {
        int i;
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        for (i = 0; i < this.canvasWidth / this.cellSize + 1; ++i) {
            for (int row = 0; row < this.canvasHeight / this.cellSize + 1; ++row) {
                ImageBank.drawClippedFrame(
                        g, this.renderer.mapImage, 65, i * this.cellSize, row * this.cellSize, this.cellSize, this.cellSize,
                        20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
            }
        }

        for (i = 0; i < this.canvasWidth / this.cellSize + 1; ++i) {
            ImageBank.drawClippedFrame(g, this.renderer.mapTiles[0], 67, i * this.cellSize, 0, this.cellSize,
                    this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
        }

        g.setColor(16777215);
        g.setFont(this.state.smallFont);
        g.drawString("保存进度", this.canvasWidth / 2, 16, 17);
        g.setColor(16575943);
        g.drawString("保存", 3, this.canvasHeight - 6, 36);
        g.drawString("放弃", this.canvasWidth - 3, this.canvasHeight - 6, 40);

        // The highlighted slot gets the accent colour and the others are white.
        for (i = 0; i < 3; ++i) {
            if (this.state.saveSlot == i) {
                g.setColor(16764422);
            } else {
                g.setColor(16777215);
            }

            g.drawString(this.state.progressLabels[i], this.canvasWidth / 2, this.canvasHeight / 2 - 20 + 21 * i, 17);
        }

    }

    /**
     * Drawn over the current frame whenever paused is set. Any key clears paused through
     * resumeFromPause.
     */
    private void drawPauseNotice(Graphics g) {
        g.setColor(0);
        // A 122x42 black rectangle under a 120x40 box leaves a 1 px border on every side.
        g.fillRect(this.canvasWidth / 2 - 61, this.canvasHeight / 2 - 21, 122, 42);
        g.setColor(16764422);
        g.fillRect(this.canvasWidth / 2 - 60, this.canvasHeight / 2 - 20, 120, 40);
        g.setColor(16777215);
        // Anchor 65 (HCENTER|BASELINE) puts the text baseline exactly on the screen centre.
        g.drawString("按任何键继续", this.canvasWidth / 2, this.canvasHeight / 2, 65);
    }

    /**
     * Draws the shared backdrop and then the five pause entries, blinking the one at pauseCursor.
     */
    private void drawPauseMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

        int col;
        for (col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            for (int row = 0; row < this.canvasHeight / this.cellSize + 1; ++row) {
                ImageBank.drawClippedFrame(
                        g, renderer.mapImage, 65, col * cellSize, row * cellSize, cellSize, cellSize,
                        20, 0, 0, canvasWidth, canvasHeight, 0);
            }
        }

        for (col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
            ImageBank.drawClippedFrame(g, renderer.mapTiles[0], 67, col * cellSize, 0, cellSize,
                    cellSize, 20, 0, 0, canvasWidth, canvasHeight, 0);
        }

        // Five boxes of 80x22 at y 4, 29, 54, 79 and 104. The last one ends at 126, inside the 128
        // px screen. Five entries match the 0..4 range that movePauseCursor keeps.
        for (int i = 0; i < 5; ++i) {
            if (this.state.pauseCursor == i) {
                if (this.state.blink % 2 == 0) {
                    g.setColor(16777215);
                } else {
                    g.setColor(16575943);
                }
            } else {
                g.setColor(16575943);
            }

            g.fillRect(this.canvasWidth / 2 - 40, this.canvasHeight / 2 - 60 + 25 * i, 80, 22);
            g.setColor(1644825);
            g.setFont(this.state.smallFont);
            g.drawString(this.state.pauseMenuItems[i], this.canvasWidth / 2, this.canvasHeight / 2 - 60 + 25 * i + 3, 17);
        }

    }

    /**
     * Draws the board grid from TileMap.tiles. The letter in each cell picks the images, and
     * cellCodes usually picks the frame. Each cell is placed at originX/originY plus its index
     * times cellSize.
     */
    private void drawBoard(Graphics g) {
        // phase 0 marks the first frame after resetRound or after leaving the board for the pause
        // menu. The screen is cleared to the backdrop, the stage line dialogLines[chapter][stage]
        // is centred at y 10, and resetTimers is called. The cells are then drawn over it as
        // usual.
        if (this.state.phase == 0) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

            for (int col = 0; col < this.canvasWidth / this.cellSize + 1; ++col) {
                for (int row = 0; row < this.canvasHeight / (2 * this.cellSize) + 1; ++row) {
                    ImageBank.drawClippedFrame(
                            g, renderer.sbgImage, 0, col * cellSize, row * 2 * cellSize, cellSize, 2 * cellSize,
                            20, 0, 0, canvasWidth, canvasHeight, 0);
                }
            }

            g.setColor(16777215);
            g.setFont(this.state.smallFont);
            g.drawString(this.state.dialogLines[this.state.chapter][this.state.stage], this.canvasWidth / 2, 10, 17);
            this.state.resetTimers();
        }

        // col and row live outside the try so the catch can report the cell the loop had reached.
        int col = 0;
        int row = 0;
        try {
            for (col = 0; col < this.state.width; ++col) {
                for (row = 0; row < this.state.height; ++row) {
                    // Cells whose cooldown is below 1 are skipped and get no drawing from this
                    // method.
                    if (this.state.cooldowns[col][row] >= 1) {
                        switch (this.state.tiles[col][row]) {
                            // 'B' draws floor frame 65 and then a bomb sprite. A cellCodes value
                            // above 0 selects bomb1Image, otherwise bomb0Image. The frame comes
                            // from bombFrame, which alternates 0 and 1 each tick.
                            case 'B':
                                ImageBank.drawClippedFrame(g, this.renderer.mapImage, 65,
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                if (this.state.cellCodes[col][row] > 0) {
                                    ImageBank.drawTiled(g, this.renderer.bomb1Image, this.bombFrame,
                                            this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                } else {
                                    ImageBank.drawTiled(g, this.renderer.bomb0Image, this.bombFrame,
                                            this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                }
                                break;
                            // 'D' draws the death sprite over the floor. The same cellCodes rule
                            // as 'B' chooses die1Image or die0Image.
                            case 'D':
                                ImageBank.drawClippedFrame(g, this.renderer.mapImage, 65,
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                if (this.state.cellCodes[col][row] > 0) {
                                    // The frame is tickCount clamped to 2, so it plays 0, 1, 2 and
                                    // then stays on 2. For example, tickCount 7 shows frame 2.
                                    ImageBank.drawTiled(g, this.renderer.die1Image,
                                            this.state.tickCount > 2 ? 2 : this.state.tickCount,
                                            this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                } else {
                                    ImageBank.drawTiled(g, this.renderer.die0Image,
                                            this.state.tickCount > 2 ? 2 : this.state.tickCount,
                                            this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                }
                                break;
                            // 'E', 'N' and 'P' draw mapImage frame cellCodes[col][row] directly,
                            // with no floor underneath.
                            case 'E':
                                ImageBank.drawClippedFrame(g, this.renderer.mapImage,
                                        this.state.cellCodes[col][row],
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                break;
                            // 'L' draws floor frame 65 first and then the wall frame from
                            // cellCodes on top.
                            case 'L':
                                ImageBank.drawClippedFrame(g, this.renderer.mapImage, 65,
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                // Rows alternate between the two solidWallTiles images: even rows
                                // use 0, odd rows use 1.
                                ImageBank.drawClippedFrame(g, this.renderer.solidWallTiles[row % 2],
                                        this.state.cellCodes[col][row],
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                break;
                            case 'N':
                                ImageBank.drawClippedFrame(g,
                                        this.renderer.mapImage, this.state.cellCodes[col][row], this.originX + col * this.cellSize,
                                        this.originY + row * this.cellSize, this.cellSize, this.cellSize,
                                        20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                break;
                            case 'P':
                                ImageBank.drawClippedFrame(g, this.renderer.mapImage,
                                        this.state.cellCodes[col][row], this.originX + col * this.cellSize,
                                        this.originY + row * this.cellSize, this.cellSize, this.cellSize, 20, 0, 0,
                                        this.canvasWidth, this.canvasHeight, 0);
                                break;
                            case 'U':
                                ImageBank.drawClippedFrame(g, this.renderer.mapImage, 65,
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                // 'U' and 'V' choose bomb1Image only for codes above 1, so code 1
                                // still draws bomb0Image.
                                if (this.state.cellCodes[col][row] > 1) {
                                    ImageBank.drawTiled(g, this.renderer.bomb1Image,
                                            this.bombFrame, this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                } else {
                                    ImageBank.drawTiled(g, this.renderer.bomb0Image,
                                            this.bombFrame, this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                }
                                break;
                            case 'V':
                                ImageBank.drawClippedFrame(g, this.renderer.mapImage, 65,
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                if (this.state.cellCodes[col][row] > 1) {
                                    ImageBank.drawTiled(g, this.renderer.bomb1Image,
                                            this.bombFrame, this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                } else {
                                    ImageBank.drawTiled(g, this.renderer.bomb0Image,
                                            this.bombFrame, this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                }
                                break;
                            case 'W':
                                ImageBank.drawClippedFrame(g, this.renderer.mapImage, 65,
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                // 'W' picks one of four sheets by (col + row) % 4, which gives a
                                // diagonal pattern. Cells (3,2) and (1,0) both use mapTiles[1],
                                // and the frame comes from cellCodes.
                                ImageBank.drawClippedFrame(g, this.renderer.mapTiles[(col + row) % 4],
                                        this.state.cellCodes[col][row],
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                break;
                            // 'X' draws the explosion over the floor. The cellCodes rule selects
                            // explore1Image or explore0Image, and tileFrame cycles the frame 0..3.
                            case 'X':
                                ImageBank.drawClippedFrame(g, this.renderer.mapImage, 65,
                                        this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                        this.cellSize, this.cellSize, 20, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                if (this.state.cellCodes[col][row] > 0) {
                                    ImageBank.drawTiled(g, this.renderer.explore1Image, this.tileFrame,
                                            this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                } else {
                                    ImageBank.drawTiled(g, this.renderer.explore0Image, this.tileFrame,
                                            this.originX + col * this.cellSize, this.originY + row * this.cellSize,
                                            this.cellSize, this.cellSize, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                                }
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the grid pass for this frame only. The message reports the column,
            // row and tile letter reached.
            e.printStackTrace();
            System.out.println("paintBoard e:" + e.toString() + " and oBoard.chTypeBoard[" + col + "][" + row + "]" + this.state.tiles[col][row]);
        }

    }

    /**
     * Routes each key by pause state first, then by pauseMenu, then by screenNumber.
     */
    public final void keyPressed(int key) {
        // The key that ends the pause is used up and does not reach any screen.
        if (this.paused) {
            this.resumeFromPause();
        } else {
            // The pause menu owns all keys when pauseMenu is 1. With pauseMenu 2 the keys go to the
            // current screen.
            if (this.state.pauseMenu == 1) {
                this.handlePauseMenuKey(key);
            } else {
                switch (this.state.screenNumber) {
                    // hideLogos frees the logo images. The loop's own 2 s switch checks
                    // screenNumber again, so it does not repeat this step.
                    case 0:
                        this.state.screenNumber = 1;
                        this.renderer.hideLogos(this.state);
                        break;
                    // Leaving the press-any-key screen frees its image and loads the map tiles
                    // that the menu backdrops and the board draw from.
                    case 1:
                        this.state.screenNumber = 2;
                        this.renderer.unloadFm(this.state);
                        this.renderer.loadMapTiles(this.state);
                        break;
                    case 2:
                        this.handleMainMenuKey(key);
                        break;
                    case 3:
                        this.handleIntroKey(key);
                        break;
                    case 4:
                        this.handleChapterKey(key);
                        break;
                    // On the board the key is only stored here, and the loop task acts on it at
                    // its next tick.
                    case 5:
                        this.keyCode = key;
                        break;
                    case 6:
                        this.handleResultKey(key);
                        break;
                    case 7:
                        this.handleEndingKey(key);
                        break;
                    case 8:
                        this.handleSelectKey(key);
                        break;
                    case 11:
                        this.handleHelpMenuKey(key);
                        break;
                    case 12:
                        this.handleLoadKey(key);
                        break;
                    case 14:
                        this.handleSaveKey(key);
                        break;
                    case 31:
                        this.handlePrologueKey(key);
                        break;
                    case 71:
                        this.handleEpilogueKey(key);
                        break;
                    case 100:
                    case 101:
                    case 102:
                    case 104:
                        this.handleMessageKey(key);
                }

            }
        }
    }

    /**
     * Acts only on the board (screen 5). Canvas game actions map as UP (1) → moveLeft, LEFT (2) →
     * moveUp, RIGHT (5) → moveDown, DOWN (6) → moveRight. Setting keyHeld keeps the timer loop from
     * handling the same key again.
     */
    public final void keyRepeated(int key) {
        if (this.state.pauseMenu != 1 && this.state.screenNumber == 5) {
            this.keyCode = key;
            this.state.keyHeld = true;

            switch (this.getGameAction(this.keyCode)) {
                case UP:
                    this.controller.player.moveLeft();
                    break;
                case LEFT:
                    this.controller.player.moveUp();
                    break;
                case RIGHT:
                    this.controller.player.moveDown();
                    break;
                case DOWN:
                    this.controller.player.moveRight();
                    break;
            }
        }
    }

    /**
     * Releasing a key on the board drops any stored key and clears keyHeld, so the loop task has
     * nothing left to act on.
     */
    public final void keyReleased(int key) {
        if (this.state.pauseMenu != 1 && this.state.screenNumber == 5) {
            this.keyCode = 0;
            this.state.keyHeld = false;
        }

    }

    /**
     * -6/-5 confirm the highlighted entry, -4/-2 move down and -3/-1 move up. '1' to '4' select an
     * entry directly without confirming it.
     */
    private void handleMainMenuKey(int key) {
        switch (key) {
            case -6:
            case -5:
                // blink is reset on confirm, and the main-menu flag is disabled so drawMainMenu
                // enables it again on the next visit.
                this.state.blink = 0;
                ImageBank.disableMainMenuFlag(this.state);
                switch (state.selectedMenu) {
                    case 0:
                        state.screenNumber = 3;
                        break;
                    case 1:
                        // The help and load screens return to the screen saved in returnScreen.
                        state.returnScreen = state.screenNumber;
                        state.screenNumber = 11;
                        break;
                    case 2:
                        state.returnScreen = state.screenNumber;
                        state.screenNumber = 12;
                        break;
                    case 3:
                        // Entry 3 ends the application through Game.destroyApp(true).
                        game.destroyApp(true);
                        break;
                }
                break;
            case -4:
            case -2:
                moveMenuCursor(1);
                break;
            case -3:
            case -1:
                moveMenuCursor(-1);
                break;
            // The digit keys map to indices by subtraction, so KEY_NUM3 gives index 2.
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
                this.state.selectedMenu = key - KEY_NUM1;
        }

    }

    /**
     * Wraps within 0..3: up from 0 goes to 3 and down from 3 goes to 0. Any other value leaves the
     * cursor unchanged.
     */
    private void moveMenuCursor(int direction) {
        switch (this.state.selectedMenu) {
            case 0:
                if (direction > 0) {
                    ++this.state.selectedMenu;
                } else {
                    this.state.selectedMenu = 3;
                }
                break;
            case 1:
            case 2:
                if (direction > 0) {
                    ++this.state.selectedMenu;
                } else {
                    --this.state.selectedMenu;
                }
                break;
            case 3:
                if (direction > 0) {
                    this.state.selectedMenu = 0;
                } else {
                    --this.state.selectedMenu;
                }

                return;
        }
    }

    /**
     * Other keys are ignored and the cutscene keeps running under the loop task.
     */
    private void handleIntroKey(int key) {
        switch (key) {
            case -7:
            case -11:
                this.state.pauseMenu = 1;
                this.repaint();
                // serviceRepaints makes the pause menu paint before the handler returns.
                this.serviceRepaints();
                break;
            case -6:
            case -5:
                // Skipping resets all four cutscene counters, so a later intro starts from the
                // beginning, and jumps to the prologue (31).
                this.walkFrame = this.scrollX = this.letterbox = this.introStep = 0;
                this.state.screenNumber = 31;
                this.repaint();
                this.serviceRepaints();
        }
    }

    /**
     * Every key except the pause keys turns one page.
     */
    private void handlePrologueKey(int key) {
        switch (key) {
            case -7:
            case -11:
                this.state.pauseMenu = 1;

                this.repaint();
                this.serviceRepaints();
                break;
            default:
                // After page 4 the next key resets storyIndex and shows the chapter text (screen
                // 4).
                if (storyIndex >= 4) {
                    storyIndex = 0;
                    state.screenNumber = 4;
                } else {
                    ++storyIndex;
                }

                repaint();
                serviceRepaints();
        }
    }

    /**
     * The pause keys open the pause menu. Any other key moves to the result screen, which starts
     * the stage.
     */
    private void handleChapterKey(int key) {
        switch (key) {
            case -7:
            case -11:
                this.state.pauseMenu = 1;
                break;
            default:
                this.state.screenNumber = 6;
        }
    }

    /**
     * Screen 6. When lost is 1, any key goes to the select menu (8). Otherwise any key other
     * than right soft or end loads the stage map and starts the board.
     */
    private void handleResultKey(int key) {
        if (this.state.lost == 1) {
            this.state.screenNumber = 8;
            this.repaint();
        } else {
            switch (key) {
                case -11:
                case -7:
                    this.state.pauseMenu = 1;
                    this.repaint();
                    break;
                default:
                    // startStage loads the map and resets the round before screenNumber becomes 5,
                    // so the loop's first board tick sees the new stage.
                    this.startStage();
                    this.state.screenNumber = 5;
                    this.repaint();
            }
        }
    }

    /**
     * Twelve pages, 0 to 11. The repaint after the switch also covers the pause keys.
     */
    private void handleEndingKey(int key) {
        switch (key) {
            case -7:
            case -11:
                this.state.pauseMenu = 1;
                break;
            default:
                // The key after page 11 resets dialogStep and starts the epilogue (71).
                if (dialogStep >= 11) {
                    dialogStep = 0;
                    state.screenNumber = 71;
                } else {
                    dialogStep++;
                }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Only the confirm keys skip the epilogue, and other keys are ignored.
     */
    private void handleEpilogueKey(int key) {
        switch (key) {
            case -11:
            case -7:
                this.state.pauseMenu = 1;
                this.repaint();
                this.serviceRepaints();
                break;
            case -6:
            case -5:
                // Skipping clears the cutscene counters and goes straight to the select menu (8),
                // as the loop does when the epilogue ends.
                this.letterbox = this.endingStep = this.scrollX = this.walkFrame = 0;
                this.state.screenNumber = 8;
                this.repaint();
                this.serviceRepaints();
        }
    }

    /**
     * Select menu: any arrow toggles between the two items with 1 - x. Both choices clear the
     * chapter, stage and lost.
     */
    private void handleSelectKey(int key) {
        if (key == -3 || key == -1 || key == -4 || key == -2) {
            this.state.selectedIndex = 1 - this.state.selectedIndex;
        } else if (key == -6 || key == -5) {
            // Choice 0 restarts from the intro cutscene (3). Choice 1 returns to the main menu (2)
            // and moves the highlight back to the first item.
            if (this.state.selectedIndex == 0) {
                this.state.stage = this.state.chapter = this.state.lost = 0;
                this.state.screenNumber = 3;
            } else {
                this.state.stage = this.state.chapter = this.state.lost = 0;
                this.state.screenNumber = 2;
                this.state.selectedIndex = 0;
            }
        } else if (key == -7 || key == -11) {
            this.state.pauseMenu = 1;
        }
    }

    /**
     * Help menu. Back returns to the screen stored in returnScreen, and to the pause menu if it was
     * opened from there (pauseMenu 2).
     */
    private void handleHelpMenuKey(int key) {
        switch (key) {
            case -3:
            case -1:
                this.moveHelpCursor(-1);
                break;
            case -4:
            case -2:
                this.moveHelpCursor(1);
                break;
            case -7:
            case -11:
                // The cursor is reset so the next visit opens on the first entry.
                this.state.helpCursor = 0;
                this.state.screenNumber = this.state.returnScreen;
                if (this.state.pauseMenu == 2) {
                    this.state.pauseMenu = 1;
                }
                break;
            case -6:
            case -5:
                // The four entries open the message screens 100, 101, 102 and 104. Back from any
                // of them, in handleMessageKey, returns here.
                switch (this.state.helpCursor) {
                    case 0:
                        this.state.screenNumber = 100;
                        break;
                    case 1:
                        this.state.screenNumber = 101;
                        break;
                    case 2:
                        this.state.screenNumber = 102;
                        break;
                    case 3:
                        this.state.screenNumber = 104;
                }
        }

    }

    /**
     * Clears paused and repaints. The loop task resumes its work on its next pass.
     */
    private void resumeFromPause() {
        this.paused = false;
        this.repaint();
    }

    /**
     * Pause menu: 0 resumes, 1 saves, 2 opens help, 3 loads, 4 quits to the main menu. Help and
     * load set pauseMenu 2 so their back key lands on this menu again.
     */
    private void handlePauseMenuKey(int key) {
        switch (key) {
            case -3:
            case -1:
                this.movePauseCursor(-1);
                break;
            case -4:
            case -2:
                this.movePauseCursor(1);
                break;
            case -6:
            case -5:
                switch (this.state.pauseCursor) {
                    case 0:
                        this.state.pauseMenu = 0;
                        return;
                    case 1:
                        // Save sets pauseMenu to 0 because keyPressed sends keys to the pause menu
                        // while it is 1. With 0, the save screen receives keys and is painted by
                        // paint's second switch. handleSaveKey sets pauseMenu back to 1 on
                        // leaving.
                        this.state.pauseMenu = 0;
                        this.state.returnScreen = this.state.screenNumber;
                        this.state.screenNumber = 14;
                        return;
                    case 2:
                        // Help and load use pauseMenu 2. Neither paint branch draws then, but keys
                        // still reach the current screen, and their back keys turn 2 back into 1.
                        this.state.pauseMenu = 2;
                        this.state.returnScreen = this.state.screenNumber;
                        this.state.screenNumber = 11;
                        return;
                    case 3:
                        this.state.pauseMenu = 2;
                        this.state.returnScreen = this.state.screenNumber;
                        this.state.screenNumber = 12;
                        return;
                    case 4:
                        // Quitting resets pauseCursor, the intro counters, the prologue page, and
                        // chapter, stage and lost, so a new game from the main menu starts at the
                        // first stage.
                        this.state.pauseCursor = 0;
                        this.state.screenNumber = 2;
                        this.state.pauseMenu = 0;
                        this.walkFrame = 0;
                        this.scrollX = 0;
                        this.letterbox = 0;
                        this.introStep = 0;
                        this.storyIndex = 0;
                        this.state.stage = 0;
                        this.state.chapter = 0;
                        this.state.lost = 0;
                }
        }
    }

    /**
     * Wraps within 0..3: moving -1 from 0 gives 3, and +1 from 3 gives 0.
     */
    private void moveHelpCursor(int delta) {
        this.state.helpCursor += delta;
        if (this.state.helpCursor < 0) {
            this.state.helpCursor = 3;
        }
        if (this.state.helpCursor > 3) {
            this.state.helpCursor = 0;
        }
    }

    /**
     * Wraps within the five pause entries, 0..4.
     */
    private void movePauseCursor(int delta) {
        this.state.pauseCursor += delta;
        if (this.state.pauseCursor < 0) {
            this.state.pauseCursor = 4;
        }

        if (this.state.pauseCursor > 4) {
            this.state.pauseCursor = 0;
        }

    }

    /**
     * Back and scroll keys for the message screens. All other keys are ignored.
     */
    private void handleMessageKey(int key) {
        switch (key) {
            case -7:
            case -11:
                this.state.screenNumber = 11;
                // saveSlot set back to 0 makes the next paint of a message screen build a new
                // TextView.
                this.state.saveSlot = 0;
                this.dialog.clearLines();
                this.dialog = null;
                this.repaint();
                break;
            case -3:
            case -1:
                // Scrolling acts on the view that paint built for this visit.
                this.dialog.scrollUp();
                this.repaint();
                break;
            case -4:
            case -2:
                this.dialog.scrollDown();
                this.repaint();
        }

    }

    /**
     * Load screen. slotMask is the slot bit mask read in drawLoadProgress.
     */
    private void handleLoadKey(int key) {
        // Loading needs some occupied slot. With mask 0 a confirm key falls into the navigation
        // branch and does nothing.
        if (this.state.slotMask > 0 && (key == -6 || key == -5)) {
            // When load was opened from the pause menu, pauseMenu becomes 0 here, so the pause
            // menu is not shown after loading.
            if (this.state.pauseMenu == 2) {
                this.state.pauseMenu = 0;
            }

            this.storage.restoreSlot(this.state.loadCursor, this.state);
            // The cursors and slotsRead are reset so the menus and the next load visit start
            // fresh. This method does not set screenNumber itself.
            this.state.loadCursor = 0;
            this.state.selectedMenu = 0;
            this.state.pauseCursor = 0;
            this.state.slotsRead = 0;
            this.repaint();
        } else if (key != -7 && key != -11) {
            switch (state.slotMask) {
                // Arrow keys toggle the cursor between the two occupied slots. Mask 3 flips 0 and
                // 1 (1 - x), mask 5 flips 0 and 2 (2 - x), and mask 6 flips 1 and 2 (3 - x).
                case 3:
                    if (key != -3 && key != -4 && key != -1 && key != -2) {
                        return;
                    }

                    this.state.loadCursor = 1 - this.state.loadCursor;
                    this.repaint();
                    return;
                case 5:
                    if (key != -3 && key != -4 && key != -1 && key != -2) {
                        return;
                    }

                    this.state.loadCursor = 2 - this.state.loadCursor;
                    this.repaint();
                    return;
                case 6:
                    if (key != -3 && key != -4 && key != -1 && key != -2) {
                        return;
                    }

                    this.state.loadCursor = 3 - this.state.loadCursor;
                    this.repaint();
                    return;
                // Mask 7 cycles through all three slots with moveLoadCursor, then drops into the
                // default case, which returns.
                case 7:
                    if (key != -3 && key != -1) {
                        if (key != -4 && key != -2) {
                            return;
                        }

                        this.moveLoadCursor(1);
                        this.repaint();
                    } else {
                        this.moveLoadCursor(-1);
                        this.repaint();
                    }
                default:
                    return;
            }
        } else {
            // Back from the pause menu's load (pauseMenu 2) shows the pause menu again.
            if (this.state.pauseMenu == 2) {
                this.state.pauseMenu = 1;
            }

            this.state.screenNumber = this.state.returnScreen;
            // The cursor is left on the first slot the next visit will show: 1 for mask 6, 0
            // otherwise.
            switch (this.state.slotMask) {
                case 6:
                    this.state.loadCursor = 1;
                    break;
                default:
                    this.state.loadCursor = 0;
            }

            this.state.slotsRead = 0;
            this.repaint();
        }

    }

    /**
     * Save screen: '1'..'3' pick slots 0..2 directly. Both confirm and back return to the pause
     * menu (pauseMenu 1).
     */
    private void handleSaveKey(int key) {
        switch (key) {
            case -7:
            case -11:
                this.state.screenNumber = this.state.returnScreen;
                this.state.saveSlot = 0;
                this.state.pauseMenu = 1;
                this.repaint();
                break;
            case -6:
            case -5:
                // writeSlot gets the index 0..2 and the whole state. saveSlot is then reset to 0,
                // the same value paint uses on the message screens to build a new text view.
                this.storage.writeSlot(this.state.saveSlot, this.state);
                this.state.saveSlot = 0;
                this.state.screenNumber = this.state.returnScreen;
                this.state.pauseMenu = 1;
                this.repaint();
                break;
            // '1' to '3' select slots 0 to 2 by subtraction, for example KEY_NUM2 gives slot 1.
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
                this.state.saveSlot = key - KEY_NUM1;
                this.repaint();
                break;
            case -4:
            case -2:
                this.moveSaveSlot(1);
                this.repaint();
                break;
            case -3:
            case -1:
                this.moveSaveSlot(-1);
                this.repaint();
        }

    }

    /**
     * Wraps within 0..2: down from 2 goes to 0 and up from 0 goes to 2.
     */
    private void moveSaveSlot(int delta) {
        switch (this.state.saveSlot) {
            case 0:
                if (delta > 0) {
                    ++this.state.saveSlot;
                } else {
                    this.state.saveSlot = 2;
                }
                break;
            case 1:
                if (delta > 0) {
                    ++this.state.saveSlot;
                } else {
                    --this.state.saveSlot;
                }
                break;
            case 2:
                if (delta > 0) {
                    this.state.saveSlot = 0;
                } else {
                    --this.state.saveSlot;
                }
        }
    }

    /**
     * Same 0..2 wrap as moveSaveSlot. handleLoadKey uses it only for mask 7, where all three slots
     * exist.
     */
    private void moveLoadCursor(int delta) {
        switch (this.state.loadCursor) {
            case 0:
                if (delta > 0) {
                    this.state.loadCursor++;
                } else {
                    this.state.loadCursor = 2;
                }
                break;
            case 1:
                if (delta > 0) {
                    this.state.loadCursor++;
                } else {
                    this.state.loadCursor--;
                }
                break;
            case 2:
                if (delta > 0) {
                    this.state.loadCursor = 0;
                } else {
                    this.state.loadCursor--;
                }
        }
    }

    /**
     * Appends two digits, chapter then stage: chapter 2, stage 3 gives "23". Both stay
     * single digits because each resets on reaching 4.
     */
    private void startStage() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.state.chapter);
        buffer.append(this.state.stage);
        this.state.loadMap(buffer.toString());
        // resetRound runs after the map is loaded.
        this.resetRound();
    }

    /**
     * Prepares a fresh board round after the map is loaded.
     */
    private void resetRound() {
        this.keyCode = 0;
        this.frameCount = 0;
        // The bomb manager is handed to the controller as its scentMap before the actors are
        // spawned.
        this.controller.scentMap = this.bombs;
        this.controller.spawnAll();
        // phase 0 makes the first board frame show the stage title and call resetTimers.
        this.state.phase = 0;
    }

    /**
     * Applies one stored key on the board using the same direction mapping as keyRepeated. FIRE
     * (8) calls layBomb, and key '0' calls startThrow. Right soft or end opens the pause menu
     * and resets phase so the banner shows on return.
     */
    private void handleAction(int gameAction, int key) {
        switch (gameAction) {
            case UP: {
                this.controller.player.moveLeft();
                break;
            }
            case LEFT: {
                this.controller.player.moveUp();
                break;
            }
            case RIGHT: {
                this.controller.player.moveDown();
                break;
            }
            case DOWN: {
                this.controller.player.moveRight();
                break;
            }
            case FIRE: {
                this.controller.player.layBomb();
                break;
            }
            default: {
                if (key == KEY_NUM0) {
                    this.controller.player.startThrow();
                    break;
                }

                // Resetting phase makes drawBoard show the stage title again when play returns
                // from the pause menu.
                if (key == -7 || key == -11) {
                    this.state.pauseMenu = 1;
                    this.state.phase = 0;
                    break;
                }
            }
        }

        // Cleared for every call, including keys with no effect, so each stored key is used at
        // most once.
        this.keyCode = 0;
        this.state.keyHeld = false;
    }

    /**
     * schedule(task, 500) runs the task once after 500 ms. Its run() never returns, so the Timer
     * thread becomes the game loop for the life of the canvas. Each branch sleeps before or after
     * its work, which sets the tick rate for that screen.
     */
    private void startGameLoop() {
        TimerTask task = new TimerTask() {
            public final GameScreen screen;

            {
                // The instance initializer keeps the enclosing screen in a field that every branch
                // uses.
                screen = GameScreen.this;
            }

            public final void run() {
                // Exactly one branch runs per pass. Pause checks come first, then screen-specific
                // animation, then the board tick.
                while (true) {
                    // While the pause notice is shown the loop only waits for a key.
                    if (GameScreen.isPaused(screen)) {
                        try {
                            Thread.sleep(120L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    if (GameScreen.getState(screen).pauseMenu == 1) {
                        try {
                            Thread.sleep(120L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // With the pause menu up (pauseMenu 1), blink flips every 120 ms, so
                        // the highlighted entry blinks via blink % 2.
                        GameScreen.getState(screen).blink = 1 - GameScreen.getState(screen).blink;
                        screen.repaint();
                    } else if (GameScreen.getState(screen).screenNumber == 0) {
                        // Each logo stays up for 2 s, then screen 1 follows. A key press on screen
                        // 0 advances earlier through keyPressed, and the screen it leads to stays.
                        switch (GameScreen.getState(screen).animFrame) {
                            case 0:
                                try {
                                    Thread.sleep(2000L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // After 2 s on logo 0 the second logo shows, and after 2 s more
                                // screen 1 follows. Because of the sleeps, each pass of this
                                // branch lasts 2 s.
                                GameScreen.getState(screen).animFrame = 1;
                                break;
                            case 1:
                                try {
                                    Thread.sleep(2000L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                GameScreen.getState(screen).animFrame = 0;
                                if (GameScreen.getState(screen).screenNumber == 0) {
                                    GameScreen.getState(screen).screenNumber = 1;
                                    GameScreen.getRenderer(screen).hideLogos(GameScreen.getState(screen));
                                }
                                break;
                        }

                        screen.repaint();
                    } else if (GameScreen.getState(screen).screenNumber == 2) {
                        try {
                            Thread.sleep(120L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The main menu cycles blink 0..3. The highlight reads blink
                        // % 2, so it still blinks every 120 ms.
                        if (GameScreen.getState(screen).blink == 3) {
                            GameScreen.getState(screen).blink = 0;
                        } else {
                            GameScreen.getState(screen).blink++;
                        }

                        screen.repaint();
                    } else if (GameScreen.getState(screen).screenNumber == 3) {
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Walk frame cycles 0, 1, 2, 0 every 200 ms.
                        if (GameScreen.getWalkFrame(screen) == 2) {
                            GameScreen.setWalkFrame(screen, 0);
                        } else {
                            GameScreen.setWalkFrame(screen, GameScreen.getWalkFrame(screen) + 1);
                        }

                        // With a 128 px width and 14 px cells the unit is 128/14+1 = 10, so introStep
                        // steps when scrollX hits 30 and 60, and scrollX wraps after 60. Each
                        // 61-tick pass steps introStep twice: 0→1→2 on the first pass, 2→3→4 on the
                        // second.
                        if (GameScreen.getScrollX(screen) == (screen.canvasWidth / GameScreen.getCellSize(screen) + 1) * 3 * 1 || GameScreen.getScrollX(screen) == (screen.canvasWidth / GameScreen.getCellSize(screen) + 1) * 3 * 2) {
                            GameScreen.setIntroStep(screen, GameScreen.getIntroStep(screen) + 1);
                        }

                        if (GameScreen.getScrollX(screen) >= (screen.canvasWidth / GameScreen.getCellSize(screen) + 1) * 6) {
                            GameScreen.setScrollX(screen, 0);
                        } else {
                            GameScreen.setScrollX(screen, GameScreen.getScrollX(screen) + 1);
                            // While introStep is below 4 the letterbox opens one step per tick up to
                            // 18. From introStep 4 it closes one step per tick, and at 0 the prologue
                            // (31) starts. At 200 ms per tick the intro lasts about 140 ticks,
                            // roughly 28 s.
                            if (GameScreen.getIntroStep(screen) < 4) {
                                if (GameScreen.getLetterbox(screen) < 18) {
                                    GameScreen.setLetterbox(screen, GameScreen.getLetterbox(screen) + 1);
                                }
                            } else {
                                if (GameScreen.getLetterbox(screen) <= 0) {
                                    GameScreen.getState(screen).screenNumber = 31;
                                    GameScreen.setWalkFrame(screen, 0);
                                    GameScreen.setScrollX(screen, 0);
                                    GameScreen.setLetterbox(screen, 0);
                                    GameScreen.setIntroStep(screen, 0);
                                } else {
                                    GameScreen.setLetterbox(screen, GameScreen.getLetterbox(screen) - 1);
                                }
                            }
                        }

                        screen.repaint();
                    } else if (GameScreen.getState(screen).screenNumber == 71) {
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (GameScreen.getWalkFrame(screen) == 2) {
                            GameScreen.setWalkFrame(screen, 0);
                        } else {
                            GameScreen.setWalkFrame(screen, GameScreen.getWalkFrame(screen) + 1);
                        }

                        if (GameScreen.getScrollX(screen) == (screen.canvasWidth / GameScreen.getCellSize(screen) + 1) * 3 * 1 || GameScreen.getScrollX(screen) == (screen.canvasWidth / GameScreen.getCellSize(screen) + 1) * 3 * 2) {
                            GameScreen.setEndingStep(screen, GameScreen.getEndingStep(screen) + 1);
                        }

                        if (GameScreen.getScrollX(screen) >= (screen.canvasWidth / GameScreen.getCellSize(screen) + 1) * 6) {
                            GameScreen.setScrollX(screen, 0);
                        } else {
                            GameScreen.setScrollX(screen, GameScreen.getScrollX(screen) + 1);
                            if (GameScreen.getEndingStep(screen) < 4) {
                                if (GameScreen.getLetterbox(screen) < 24) {
                                    GameScreen.setLetterbox(screen, GameScreen.getLetterbox(screen) + 1);
                                }
                            } else {
                                if (GameScreen.getLetterbox(screen) <= 0) {
                                    GameScreen.getState(screen).screenNumber = 8;
                                    GameScreen.setWalkFrame(screen, 0);
                                    GameScreen.setScrollX(screen, 0);
                                    GameScreen.setLetterbox(screen, 0);
                                    GameScreen.setEndingStep(screen, 0);
                                } else {
                                    GameScreen.setLetterbox(screen, GameScreen.getLetterbox(screen) - 1);
                                }
                            }
                        }

                        screen.repaint();
                    } else if (GameScreen.getState(screen).screenNumber == 4 || GameScreen.getState(screen).screenNumber == 8 || GameScreen.getState(screen).screenNumber == 11 || GameScreen.getState(screen).screenNumber == 12 || GameScreen.getState(screen).screenNumber == 103) {
                        try {
                            Thread.sleep(120L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        GameScreen.getState(screen).blink = 1 - GameScreen.getState(screen).blink;
                        screen.repaint();
                    } else if (GameScreen.getState(screen).screenNumber == 105) {
                        try {
                            Thread.sleep(120L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        GameScreen.getState(screen).blink = 1 - GameScreen.getState(screen).blink;

                        if (GameScreen.getTileFrame(screen) == 3) {
                            GameScreen.setTileFrame(screen, 0);
                        } else {
                            GameScreen.setTileFrame(screen, GameScreen.getTileFrame(screen) + 1);
                        }

                        screen.repaint();
                    } else {
                        // Screens without a branch above (1, 6, 7, 14, 31, 100..104) wait 120 ms
                        // and loop again. They repaint only in response to key events.
                        if (GameScreen.getState(screen).screenNumber != 5) {
                            try {
                                Thread.sleep(120L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        // Board tick order: bombs tick, updateState reports the round outcome, the
                        // stored key and enemy moves apply only for results below 3, and then the
                        // frame is painted synchronously and the counters advance.
                        try {
                            // startTime is taken before any work so that elapsed covers the bomb
                            // tick, the logic and the paint.
                            long startTime = System.currentTimeMillis();
                            screen.bombs.tickAll();
                            int result;
                            // Board tick outcome. 2 switches to screen 6. 3 counts a cleared
                            // stage: stage 3 plus a clear gives 4, which resets stage to
                            // 0 and bumps chapter. When chapter then reaches 4 it wraps to 0
                            // and the ending dialog (screen 7) starts; otherwise screen 4 shows
                            // the next chapter's lines. Any other result keeps screen 5.
                            switch (result = GameScreen.getController(screen).updateState()) {
                                case 2:
                                    GameScreen.getState(screen).screenNumber = 6;
                                    break;
                                case 3:
                                    GameScreen.getState(screen).stage++;
                                    GameScreen.getState(screen).chapterDone = 0;

                                    if (GameScreen.getState(screen).stage == 4) {
                                        GameScreen.getState(screen).stage = 0;
                                        GameScreen.getState(screen).chapter++;
                                        GameScreen.getState(screen).chapterDone = 1;
                                    }

                                    if (GameScreen.getState(screen).chapterDone == 0) {
                                        GameScreen.getState(screen).screenNumber = 6;
                                    } else {
                                        if (GameScreen.getState(screen).chapter == 4) {
                                            GameScreen.getState(screen).chapter = 0;
                                            GameScreen.getState(screen).screenNumber = 7;
                                        } else {
                                            GameScreen.getState(screen).screenNumber = 4;
                                        }
                                    }
                                    break;
                                default:
                            }
                            if (result < 3) {
                                // On screen 5, keyPressed only stores keyCode. The key is acted on
                                // here at most once per tick, and handleAction clears keyCode and
                                // keyHeld, so one press gives one action.
                                if (!GameScreen.getController(screen).player.dead && GameScreen.getKeyCode(screen) != 0 && !GameScreen.getState(screen).keyHeld) {
                                    GameScreen.handleActionFor(screen,
                                            screen.getGameAction(GameScreen.getKeyCode(screen)), GameScreen.getKeyCode(screen));
                                }
                                GameScreen.getController(screen).moveEnemies();
                            }
                            System.currentTimeMillis();
                            screen.repaint();
                            // serviceRepaints blocks until paint has run, so elapsed includes
                            // drawing time.
                            screen.serviceRepaints();
                            long elapsed = System.currentTimeMillis() - startTime;
                            // The check is made before the increment, so collection runs on ticks
                            // 100, 200 and so on, never on tick 0.
                            if (GameScreen.getFrameCount(screen) > 0 && GameScreen.getFrameCount(screen) % 100 == 0) {
                                System.gc();
                            }

                            GameScreen.setFrameCount(screen, GameScreen.getFrameCount(screen) + 1);
                            // Writes 1 minus the current value, so bombFrame alternates 0, 1, 0 on
                            // successive ticks.
                            GameScreen.setBombFrame(screen, 1 - GameScreen.getBombFrameToggle(screen));

                            // Flipping blink each tick makes the parity checks in the draw
                            // code blink highlights.
                            GameScreen.getState(screen).blink = 1 - GameScreen.getState(screen).blink;

                            // tileFrame cycles 0..3 for the 'X' explosion cells.
                            if (GameScreen.getTileFrame(screen) == 3) {
                                GameScreen.setTileFrame(screen, 0);
                            } else {
                                GameScreen.setTileFrame(screen, GameScreen.getTileFrame(screen) + 1);
                            }
                            // tickCount drives the clamped death-animation frame in drawBoard.
                            GameScreen.getState(screen).tickCount++;
                            // Each tick lasts frameDelay in total. For example, with frameDelay
                            // 150 and 40 ms of work the sleep is 110 ms. minFrameDelay is the
                            // floor when the work runs longer than frameDelay.
                            Thread.sleep(Math.max(GameScreen.getState(screen).frameDelay - elapsed, GameScreen.getState(screen).minFrameDelay));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            // A failed tick is reported with the screen number, bomb manager,
                            // controller idle flag and lost, and the loop continues with the next
                            // tick.
                            System.out.println("oBoard.screeNum:" + GameScreen.getState(screen).screenNumber + " and bombs:" + screen.bombs + " and manFactory.isDie:" + GameScreen.getController(screen).idle + " and oBoard.isWin:" + GameScreen.getState(screen).lost);
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // A new Timer gets its own thread for the loop task.
        this.timer = new Timer();
        this.timer.schedule(task, 500L);
    }

    /**
     * The static accessors below give the timer task read and write access to the screen's private
     * fields. Each one only returns or stores a single field.
     */
    public static boolean isPaused(GameScreen screen) {
        return screen.paused;
    }

    public static TileMap getState(GameScreen screen) {
        return screen.state;
    }

    public static ImageBank getRenderer(GameScreen screen) {
        return screen.renderer;
    }

    public static int getWalkFrame(GameScreen screen) {
        return screen.walkFrame;
    }

    public static void setWalkFrame(GameScreen screen, int value) {
        screen.walkFrame = value;
    }

    public static int getScrollX(GameScreen screen) {
        return screen.scrollX;
    }

    public static int getCellSize(GameScreen screen) {
        return screen.cellSize;
    }

    public static int getIntroStep(GameScreen screen) {
        return screen.introStep;
    }

    public static void setIntroStep(GameScreen screen, int value) {
        screen.introStep = value;
    }

    public static void setScrollX(GameScreen screen, int value) {
        screen.scrollX = value;
    }

    public static int getLetterbox(GameScreen screen) {
        return screen.letterbox;
    }

    public static void setLetterbox(GameScreen screen, int value) {
        screen.letterbox = value;
    }

    public static int getEndingStep(GameScreen screen) {
        return screen.endingStep;
    }

    public static void setEndingStep(GameScreen screen, int value) {
        screen.endingStep = value;
    }

    public static int getTileFrame(GameScreen screen) {
        return screen.tileFrame;
    }

    public static void setTileFrame(GameScreen screen, int value) {
        screen.tileFrame = value;
    }

    public static EnemyController getController(GameScreen screen) {
        return screen.controller;
    }

    public static int getKeyCode(GameScreen screen) {
        return screen.keyCode;
    }

    /**
     * Lets the loop task run the private handleAction for the key it took from keyCode.
     */
    public static void handleActionFor(GameScreen screen, int gameAction, int key) {
        screen.handleAction(gameAction, key);
    }

    public static int getFrameCount(GameScreen screen) {
        return screen.frameCount;
    }

    public static void setFrameCount(GameScreen screen, int newValue) {
        screen.frameCount = newValue;
    }

    /**
     * Returns bombFrame. The loop stores 1 minus this value to alternate the frame.
     */
    public static int getBombFrameToggle(GameScreen screen) {
        return screen.bombFrame;
    }

    public static void setBombFrame(GameScreen screen, int value) {
        screen.bombFrame = value;
    }
}
