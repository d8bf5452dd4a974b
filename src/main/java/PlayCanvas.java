/*
 * Runs one memory round on a ring of sixteen tiles around the screen centre: a title, a timed
 * preview that shows which tiles sink, then an answer phase where the player moves a pointer and
 * presses fire on tiles. startLevel flags the level's sinking tiles, shuffles the tile rows and
 * starts a thread whose loop advances phases by elapsed time and repaints about every sleepMs.
 * keyPressed moves the pointer or steps on a tile. A sinking tile or the clock running out sets
 * failed, and stepping on every safe tile sets won. The shared flags showingTitle, countingDown,
 * hit, failed, won and finished decide what paint draws, what a key does, and whether
 * Icarus.showGameOver or showLevelClear is called.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayCanvas extends FullCanvas implements Runnable {

        /**
         * Owner token for the loop in run: each loop runs only while this field still holds its
         * own thread, so assigning null or a new thread ends the old loop.
         */
        private Thread thread;
        private final CaveGameCanvas gameCanvas;
        private final Icarus game;

        Random random = new Random();

        /**
         * Direction index 0..7 into ringPositions; 0 lies right of centre and the indices go
         * clockwise on screen, since y grows downward.
         */
        private int cursor;
        /**
         * 0 for the inner ring and 1 for the outer, used as the second index of ringPositions.
         */
        private int layer;
        private int startTick;
        /**
         * Vertical offset that centres game.scrollImage on the screen; the clock and the points
         * text are placed relative to it.
         */
        private int topOffset;
        /**
         * Current round within the level, starting at 1; a higher round shortens both the preview
         * and the answer time.
         */
        private int round = 1;
        /**
         * Number of rounds in this level, read from column 6 of gameCanvas.levelConfig.
         */
        private int maxRounds = 1;
        private int levelIndex = 0;
        private int frameCounter = 1;
        /**
         * startLevel overwrites this with (13 - round) seconds, for example 12000 ms in round 1.
         */
        public int showTime = 3000;//记忆提示时间:毫秒
        public int waitTime = 1000;//游戏开始标题等待时间:毫秒
        /**
         * With this base of 21, advancePhase gives (10 - round + timeLimit + 1) seconds, 31 s in
         * round 1. formatTime caps the shown value at timeLimit - round + 10, which is 30 in round
         * 1.
         */
        private int timeLimit = 20 + 1; //游戏时间：秒
        public int points; //积分
        private int screenWidth;
        private int screenHeight;
        /**
         * Pause between loop ticks in run, in milliseconds.
         */
        private int sleepMs = 100;
        private boolean countingDown; //倒数提示标记
        private boolean showingTitle; //游戏开始标题标记
        private boolean finished; //游戏结束标记
        /**
         * Time the current phase began; the title and preview lengths are measured from it.
         */
        private long phaseStart;
        /**
         * Absolute time at which the answer phase runs out, set by advancePhase.
         */
        private long deadline;
        /**
         * Set by registerHit and cleared again by checkCleared while safe tiles remain.
         */
        public boolean hit;
        public boolean failed;
        public boolean paused;
        public boolean won;
        public boolean stopped;

        private int[][][] slotCoords = {{{103, 73}, {118, 73}}, {{87, 88}, {87, 103}}, {{57, 88}, {41, 103}}, {{44, 73}, {21, 73}}, 
            {{44, 41}, {22, 26}}, {{57, 29}, {41, 6}}, {{87, 29}, {87, 6}}, {{103, 41}, {118, 26}}};
        //共16块板，8个方向，每个方向内外两个位置：{相对屏幕中心的x偏移，y偏移，板编号}
        private int[][][] ringPositions = {{{30, 12, 0}, {50, 20, 0}}, {{12, 30, 0}, {21, 50, 0}}, {{-12, 30, 0}, {-20, 50, 0}}, {{-30, 12, 0}, {-50, 21, 0}},
            {{-30, -12, 0}, {-50, -20, 0}}, {{-12, -30, 0}, {-21, -50, 0}}, {{12, -30, 0}, {20, -50, 0}}, {{30, -12, 0}, {50, -21, 0}}};
        //{下沉标记，显示标记，是否已踩，保留}
        public int[][] tileStates = {{1, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0},
            {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0},
            {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}};

        /**
         * Tile number last stepped on, taken from ringPositions; registerHit and registerMiss mark
         * that row.
         */
        private int targetIndex;
        Image titleImage;
        Image girlImage;
        Image resultImage;
        Image backgroundImage;
        Image pointerImage;
        Image tileImage;

        /**
         * Loads the five images in order; on the first failure the exception is printed and the
         * images after it are not loaded.
         */
        public PlayCanvas(Icarus game, CaveGameCanvas gameCanvas) {
                this.game = game;
                this.gameCanvas = gameCanvas;
                try {
                        titleImage = Image.createImage("/memory/get.png");
                        backgroundImage = Image.createImage("/memory/bg.png");
                        girlImage = Image.createImage("/memory/girl.png");
                        tileImage = Image.createImage("/memory/tile.png");
                        pointerImage = Image.createImage("/memory/pointer.png");
                } catch (Exception e) {
                        System.out.println(e.toString());
                }
        }

        /**
         * Resets every flag and restarts a round. The preview length becomes (13 - round) seconds,
         * for example 8000 ms in round 5. points is seeded from gameCanvas.score only in round 1,
         * so later rounds add to the same total.
         */
        public void startLevel(int round, int level) {
                screenWidth = getWidth();
                screenHeight = getHeight();
                startTick = 0;
          
                topOffset = (getHeight() - game.scrollImage.getHeight()) / 2;
                countingDown = true;
                showingTitle = true;
                showTime = (10 - round + 3) * 1000;
                resultImage = null;
                if (round == 1){
                    points = this.gameCanvas.score;//level开始得的积分
                }
                this.round = round;
                levelIndex = level;
                maxRounds = this.gameCanvas.levelConfig[levelIndex][6];
                // This must run before shuffleTiles: it flags a count of rows by index, and the
                // shuffle then scatters those rows over the ring.
                markSinkingTiles();
                targetIndex = 0;
                cursor = 0;
                layer = 0;
                hit = false;
                failed = false;
                won = false;
                finished = false;
                stopped = false;
                // Both phase flags are true here; run and paint test showingTitle first, so the
                // title shows for waitTime before the preview starts.
                phaseStart = System.currentTimeMillis();
                tileStates = shuffleTiles(System.currentTimeMillis(), tileStates);
                //给16块板编号
                int e = 0;
                // The numbering is the same every round; the layout changes only through the row
                // shuffle.
                for (int i = 0; i < ringPositions.length; i++) {
                        for (int i2 = 0; i2 < 2; i2++) {
                                ringPositions[i][i2][2] = e;
                                e++;
                        }
                }
                // The new thread replaces the field, so a loop still running from the previous
                // round sees a different thread and exits.
                thread = new Thread(this);
                thread.start();
        }

        /**
         * Sets column 0 to 1 for the first levelConfig[levelIndex][5] rows and to 0 for the rest;
         * a value of 5 makes rows 0..4 sinking, whatever order an earlier shuffle left.
         */
        public void markSinkingTiles() {
                for (int i = 0; i < tileStates.length; i++) {
                        if (i < this.gameCanvas.levelConfig[levelIndex][5]) {
                                tileStates[i][0] = 1;//下沉状态
                        } else {
                                tileStates[i][0] = 0;
                        }
                }
        }

        /**
         * Steps from title to preview and from preview to answer. run calls it when a phase's time
         * is up, and keyPressed calls it on fire to skip ahead. In the answer phase it changes
         * nothing.
         */
        public void advancePhase() {
                if (showingTitle) {//标题结束，开始记忆倒数
                        phaseStart = System.currentTimeMillis();
                        showingTitle = false;
                        countingDown = true;
                } else if (countingDown) {//倒数结束
                        countingDown = false;
                        phaseStart = System.currentTimeMillis();
                        // In round 1 this is (10 - 1 + 22) * 1000 = 31000 ms after the preview
                        // ends.
                        deadline = phaseStart + (10 - round + (timeLimit + 1)) * 1000;
                }

        }

        /**
         * Marks every tile shown, unstepped and with a zero spare column, in place, and returns
         * the same array; the sinking column is kept.
         */
        private int[][] initTileStates(int[][] tileStates) {
                for (int i = 0; i < tileStates.length; i++) {
                        tileStates[i][1] = 1;//显示
                        tileStates[i][2] = 0;//未踩
                        tileStates[i][3] = 0;
                }
                return tileStates;
        }

        /**
         * Seeds random with seed, then swaps each row i with a row chosen by Math.abs(nextInt() %
         * length), and returns the same array permuted.
         */
        private int[][] shuffleTiles(long seed, int[][] tileStates) {
                int[][] shuffled = initTileStates(tileStates);
                random.setSeed(seed);

                for (int i = 0; i < shuffled.length; ++i) {
                        shuffled[i][2] = 0;
                        shuffled[i][3] = 0;
                        int swapIndex;
                        // The remainder lies in -15..15 for sixteen rows, so its absolute value is
                        // a valid index.
                        swapIndex = Math.abs(random.nextInt() % shuffled.length);
                        int[] swapped = shuffled[swapIndex];
                        shuffled[swapIndex] = shuffled[i];
                        shuffled[i] = swapped;
                }

                return shuffled;
        }

        /**
         * Clears the screen and draws both backgrounds, then draws by phase. The title phase shows
         * the title centred. The preview shows every tile in its sinking or safe frame plus the
         * seconds left. The answer phase shows only some tiles. After that come the pointer and
         * the clock while answering, and last the overlay for finished, won or failed.
         */
        public void paint(Graphics g) {
                //游戏背景
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(game.scrollImage, 0, topOffset, Graphics.LEFT | Graphics.TOP);
                g.drawImage(backgroundImage, 0, topOffset, Graphics.LEFT | Graphics.TOP);

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0xFFFFFF);

                String remaining;

                if (showingTitle) {
                        //title随大小变化而居中
                        g.drawImage(titleImage, screenWidth / 2 - titleImage.getWidth() / 2, screenHeight / 2 - titleImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                } else if (countingDown) {
                        int ringNo = 0;
                        //绘制窗口板
                        for (int row = 0; row < ringPositions.length; row++) {
                                for (int col = 0; col < 2; col++) {
                                        // The tile image holds two frames side by side;
                                        // subtracting a quarter of its width centres a half-width
                                        // frame on the ring point.
                                        int left = screenWidth / 2 + ringPositions[row][col][0] - tileImage.getWidth() / 4;
                                        int top = screenHeight / 2 + ringPositions[row][col][1] - tileImage.getHeight() / 2;
                                        g.setClip(left, top, tileImage.getWidth() / 2, tileImage.getHeight());
                                        //按下沉标记选取图片的左半或右半
                                        g.drawImage(tileImage, left - tileStates[ringNo][0] * tileImage.getWidth() / 2, top, Graphics.LEFT | Graphics.TOP);
                                        ringNo++;
                                }
                        }
                        //时间
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The cast to int happens before the division; with a 12000 ms preview and
                        // 3500 ms elapsed this gives 8, drawn as "08".
                        long seconds = (int) (phaseStart + showTime - System.currentTimeMillis()) / 1000;
                        // A negative value is drawn as "00".
                        remaining = (seconds < 10L ? ("0") : "") + Math.max(seconds, 0L);
                        game.gothicFont.drawString(g, remaining, (screenWidth - game.gothicFont.stringWidth(remaining)) / 2, topOffset + 8);
                } else {
                        int holeNo = 0;
                        //绘制窗口板
                        for (int ringNo = 0; ringNo < ringPositions.length; ringNo++) {
                                for (int position = 0; position < 2; position++) {
                                        // After a miss every tile is drawn in its sinking or safe
                                        // frame, revealing the whole layout.
                                        if (failed) {
                                                int left = screenWidth / 2 + ringPositions[ringNo][position][0] - tileImage.getWidth() / 4;
                                                int top = screenHeight / 2 + ringPositions[ringNo][position][1] - tileImage.getHeight() / 2;
                                                g.setClip(left, top, tileImage.getWidth() / 2, tileImage.getHeight());
                                                g.drawImage(tileImage, left - tileStates[holeNo][0] * tileImage.getWidth() / 2, top, Graphics.LEFT | Graphics.TOP);
                                                holeNo++;
                                        } else {
                                                // A tile that is shown and not stepped on is left
                                                // blank. A tile marked stepped by a miss, and a tile
                                                // hidden by a hit, are both drawn.
                                                if (tileStates[holeNo][1] > 0) { //已显示
                                                        if (tileStates[holeNo][2] > 0) { //已踩过
                                                                int left = screenWidth / 2 + ringPositions[ringNo][position][0] - tileImage.getWidth() / 4;
                                                                int top = screenHeight / 2 + ringPositions[ringNo][position][1] - tileImage.getHeight() / 2;
                                                                g.setClip(left, top, tileImage.getWidth() / 2, tileImage.getHeight());
                                                                g.drawImage(tileImage, left - tileStates[holeNo][0] * tileImage.getWidth() / 2, top, Graphics.LEFT | Graphics.TOP);
                                                        }
                                                } else {
                                                        int left = screenWidth / 2 + ringPositions[ringNo][position][0] - tileImage.getWidth() / 4;
                                                        int top = screenHeight / 2 + ringPositions[ringNo][position][1] - tileImage.getHeight() / 2;
                                                        g.setClip(left, top, tileImage.getWidth() / 2, tileImage.getHeight());
                                                        g.drawImage(tileImage, left - tileStates[holeNo][0] * tileImage.getWidth() / 2, top, Graphics.LEFT | Graphics.TOP);
                                                }
                                                holeNo++;
                                        }
                                }
                        }
                }
                //画指针
                g.setClip(0, 0, screenWidth, screenHeight);
                // The pointer is drawn at the ring point itself, not centred on it.
                if (!hit && !failed && !showingTitle && !countingDown && !stopped) {
                        int x = screenWidth / 2 + ringPositions[cursor][layer][0];
                        int y = screenHeight / 2 + ringPositions[cursor][layer][1];
                        g.drawImage(pointerImage, x, y, Graphics.LEFT | Graphics.TOP);

                        //画倒数
                        remaining = formatTime((deadline - System.currentTimeMillis()) / 1000L);
                        game.gothicFont.drawString(g, remaining, (screenWidth - game.gothicFont.stringWidth(remaining)) / 2, topOffset + 8);
                }

                g.setColor(255, 255, 255);

                //结束、过关或失败时均停止线程
                if (finished) { //游戏结束之后
                        //画结果
                        g.drawImage(resultImage, screenWidth / 2 - resultImage.getWidth() / 2, screenHeight / 2 - resultImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                        g.setColor(255, 255, 255);
                        //画得分
                        game.gothicFont.drawString(g, "Points: " + this.points, (screenWidth - game.gothicFont.stringWidth("Points: " + this.points)) / 2, screenHeight - topOffset - 20);
                        // Clearing thread lets the run loop end after its current tick.
                        thread = null;
                } else if (won) { //当前round全部踩完，过关
                        g.drawImage(girlImage, (screenWidth - girlImage.getWidth()) / 2, (screenHeight - girlImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                        game.gothicFont.drawString(g, "Points: " + this.points, (screenWidth - game.gothicFont.stringWidth("Points: " + this.points)) / 2, screenHeight - topOffset - 20);
                        thread = null;
                } else if (failed) { //错踩，或者时间完，均失败
                        try {
                                // A load error only skips drawing the image; the points are still
                                // drawn.
                                resultImage = Image.createImage("/memory/failed.png");
                                g.drawImage(resultImage, screenWidth / 2 - resultImage.getWidth() / 2, screenHeight / 2 - resultImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                        } catch (Exception e) {
                        }
                        game.gothicFont.drawString(g, "Points: " + this.points, (screenWidth - game.gothicFont.stringWidth("Points: " + this.points)) / 2, screenHeight - topOffset - 20);
                        thread = null;//死亡不能继续
                } 
        }

        //线程启动
        public void run() {
                // The loop exits once thread no longer refers to this thread, which paint,
                // keyPressed or a new startLevel can cause.
                Thread currentThread = Thread.currentThread();
                while (currentThread == thread) {
                        // wait needs this object's monitor, hence the synchronized block; each
                        // tick pauses about sleepMs.
                        synchronized (this) {
                                try {
                                        if (showingTitle) { //延迟
                                                if (System.currentTimeMillis() - phaseStart > waitTime) {
                                                        advancePhase();
                                                }
                                        } else if (countingDown) {
                                                // With showTime at 12000, the preview ends on the
                                                // first tick more than 12 s after phaseStart.
                                                if (System.currentTimeMillis() - phaseStart > showTime) {
                                                        advancePhase();
                                                }
                                        } else {
                                                if (frameCounter == 3) {
                                                        frameCounter = 1;
                                                } else {
                                                        frameCounter++;
                                                }
                                        }
                                        repaint(0, 0, screenWidth, screenHeight);
                                        // serviceRepaints makes the repaint finish before the
                                        // thread waits.
                                        serviceRepaints();
                                        wait(sleepMs);

                                } catch (InterruptedException e) {
                                }
                        }
                }
        }

        /**
         * Adds 100 points, marks the tile stepped, and lets checkCleared decide whether the round
         * is won.
         */
        private void registerHit() {
                hit = true;
                points += 100;
                tileStates[targetIndex][2] = 1;
                checkCleared();
        }

        /**
         * Marks the tile stepped so paint draws it; the next key press then ends the game through
         * keyPressed.
         */
        private void registerMiss() {
                failed = true;
                tileStates[targetIndex][2] = 1;
        }

        /**
         * Acts only on a tile that is still shown and not yet stepped, so fire on a cleared tile
         * does nothing. A sinking tile is a miss; a safe tile is hidden and counted as a hit.
         */
        private void tapTile() {
                targetIndex = ringPositions[cursor][layer][2];
                if (tileStates[targetIndex][1] > 0 && tileStates[targetIndex][2] == 0) {
                        if (tileStates[targetIndex][0] > 0) {
                                registerMiss();
                        } else {
                                tileStates[targetIndex][1] = 0;
                                registerHit();
                        }
                }
        }

        /**
         * Counts safe tiles still shown. If any are left, it clears hit, failed and both intro
         * flags so answering goes on; if none are left, it sets won.
         */
        private void checkCleared() {
                int remaining = 0;
                for (int i = 0; i < tileStates.length; i++) {
                        if (tileStates[i][0] == 0 && tileStates[i][1] == 1) {
                                remaining++;
                        }
                }
                if (remaining > 0) {
                        hit = false;
                        failed = false;
                        showingTitle = false;
                        countingDown = false;
                } else {
                        won = true;
                }
        }

        private void nextRoundOrFinish() {
                // The last round ends the challenge and calls showLevelClear; earlier rounds
                // restart with the next round number.
                if (round >= maxRounds) {
                        finished = true;
                        game.showLevelClear();
                } else {
                        round++;
                        // startLevel shuffles again and starts a new thread; points are kept
                        // because round is above 1.
                        startLevel(round, levelIndex);
                }

        }

        /**
         * Checks states in priority order: finished, won, hit, stopped, failed, then phase input.
         * While won, any key moves to the next round or ends the level; while failed, any key sets
         * finished and calls showGameOver.
         */
        public void keyPressed(int key) {
                int action = getGameAction(key);
                if (finished) {
                        thread = null;
                        return;
                } else if (won) {
                        this.nextRoundOrFinish();
                } else if (hit) {
                        checkCleared();
                } else if (stopped) {
                       thread = null;
                        return;
                } else {
                        if (failed) {
                                //被判失败，显示得分，结束按键
                                finished = true;
                                game.showGameOver();
                                return;
                        } else if (action == FIRE) {
                                if (!this.countingDown && !this.showingTitle) {
                                        this.tapTile(); //作答阶段，按触发键踩当前板
                                } else {
                                        this.advancePhase(); //标题或倒数阶段，按触发键跳到下一阶段
                                }
                        } else if (!this.countingDown && !this.showingTitle) {
                                //只有作答阶段才能移动指针
                                if (action == LEFT) {
                                        // On the inner ring, LEFT moves toward direction 3 or 4
                                        // and steps out at them; for example, from 1 it goes to 2,
                                        // then 3, then to the outer ring at 3.
                                        if (layer == 0) {//layer为0表示内圈，1表示外圈
                                                if (cursor < 3) {
                                                        cursor++;
                                                } else if (cursor > 4) {
                                                        --cursor;
                                                } else {
                                                        layer = 1;
                                                }
                                        } else {
                                                // On the outer ring, LEFT moves toward 3 or 4, steps
                                                // back in at 0 or 7, and leaves the pointer
                                                // unchanged at 3 or 4.
                                                if (cursor != 0 && cursor != 7) {
                                                        if (cursor < 3) {
                                                                ++cursor;
                                                        } else if (cursor > 4) {
                                                                --cursor;
                                                        }
                                                } else {
                                                       layer = 0;
                                                }
                                        }
                                } else if (action == RIGHT) {
                                        if (layer == 0) {
                                                // On the inner ring, RIGHT moves toward 0 or 7 and
                                                // steps out there; for example, from 2 it goes to 1,
                                                // then 0, then to the outer ring at 0.
                                                if (cursor != 0 && cursor != 7) {
                                                        if (cursor < 4) {
                                                                --cursor;
                                                        } else if (cursor > 3) {
                                                                ++cursor;
                                                        }
                                                } else {
                                                        layer = 1;
                                                }
                                        } else {
                                                // On the outer ring, RIGHT moves toward 0 or 7,
                                                // where it stays, and steps back in at 3 or 4.
                                                if (cursor != 4 && cursor != 3) {
                                                        if (cursor < 4 && cursor > 0) {
                                                                --cursor;
                                                        } else if (cursor > 3 && cursor < 7) {
                                                                ++cursor;
                                                        }
                                                } else {
                                                        layer = 0;
                                                }
                                        }
                                } else if (action == UP) {
                                        // On the inner ring, UP wraps 0 to 7, moves 1 and 7 down
                                        // by one, and moves 2..4 up toward 5. At 5 or 6 it steps
                                        // out; for example, from 2 it goes to 3, 4, 5, then out.
                                        if (layer == 0) {
                                                if (cursor == 0) {
                                                        cursor = 7;
                                                } else if (cursor < 2 || cursor > 6) {
                                                        --cursor;
                                                } else if (cursor < 5) {
                                                        ++cursor;
                                                } else {
                                                        layer = 1;
                                                }
                                        } else {
                                                // On the outer ring, UP steps in at 1 or 2, wraps 0
                                                // to 7, moves 3 and 4 up, moves 7 to 6, and leaves 5
                                                // and 6 unchanged.
                                                if (cursor != 2 && cursor != 1) {
                                                        if (cursor == 0) {
                                                                cursor = 7;
                                                        } else if (cursor < 5) {
                                                                ++cursor;
                                                        } else if (cursor > 6) {
                                                                --cursor;
                                                        }
                                                } else {
                                                        layer = 0;
                                                }
                                        }
                                } else if (action == DOWN) {
                                        // On the inner ring, DOWN wraps 7 to 0, moves 3..5 down,
                                        // and moves 0 and 6 up. At 1 or 2 it steps out; for
                                        // example, from 5 it goes to 4, 3, 2, then out.
                                        if (layer == 0) {
                                                if (cursor == 7) {
                                                        cursor = 0;
                                                } else if (cursor != 2 && cursor != 1) {
                                                        if (cursor > 2 && cursor < 6) {
                                                                --cursor;
                                                        } else {
                                                                ++cursor;
                                                        }
                                                } else {
                                                        layer = 1;
                                                }
                                        } else {
                                                // On the outer ring, DOWN steps in at 5 or 6, wraps
                                                // 7 to 0, moves 3 and 4 down, moves 0 to 1, and
                                                // leaves 1 and 2 unchanged.
                                                if (cursor != 5 && cursor != 6) {
                                                        if (cursor == 7) {
                                                                cursor = 0;
                                                        } else if (cursor > 2 && cursor < 6) {
                                                                --cursor;
                                                        } else if (cursor < 1 || cursor > 5) {
                                                                ++cursor;
                                                        }
                                                } else {
                                                        layer = 0;
                                                }
                                        }
                                }
                        }
                }

                // Once finished, no repaint is requested and the last painted frame stays.
                if (!finished){
                    this.repaint();
                }
        }

        /**
         * Clamps the seconds left to 0..(timeLimit - round + 10), which is 0..30 in round 1, and
         * pads them to two digits. A negative value also calls registerMiss, so a timeout fails
         * the round here.
         */
        private String formatTime(long time) {
                if (time < 0L) {
                        time = 0L;
                        registerMiss();//时间到，判为失败
                } else if (time > timeLimit - round + 10) {
                        time = timeLimit - round + 10;
                }

                return time < 10L ? "0" + time : String.valueOf(time);
        }

        private int randomInt(int bound) {
                return Math.abs(new Random().nextInt() % bound);
        }
}
