/*
 * Runs a lane-crossing arcade game on a MIDP canvas. The player hops up from the bottom row and
 * dies on touching an item in the lower lanes (logs) or on standing in the upper lanes (vehicles)
 * with nothing under it. It scores by filling five home slots before a per-level timer runs out.
 * readSprites and readData load config and level geometry, loadResources and buildScreens build
 * fonts, save data and screen lists, and initGame sets retCode 4 so the first update opens the
 * main menu. Each update, onUpdate runs a pending retCode action and then the game step, onTick
 * scrolls and counts down, and handle turns keys, timers and widget events into flags and retCode
 * values. Positions are fixed point with 8 fractional bits, and the shared state bit field gates
 * pausing, messages, scrolling, redraws and menu returns.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Frogger extends GameMidlet {
    /**
     * One TileMap per level, read in readData; nextLevel steps through them by levelIndex and
     * shows the end screen after the last one.
     */
    private TileMap[] levels;
    /**
     * Scoring values chosen by easyScoring: entry 0 is the home-centering tolerance, 1 the score
     * interval that grants a life, 2 the points per new row, 3 the bonus for all five homes, 4 the
     * points per home and 5 the points per second left.
     */
    private short[] scoreTable;
    private final int slotRandomBound;
    /**
     * Integer.MAX_VALUE divided by the number of vehicle slots, set in buildScreens and passed to
     * nextRandom for findFreeVehicle's starting index.
     */
    private int randomBound;
    /**
     * Base step count from readSprites; paintOverlay adds the onLoadStep calls of readData to it
     * to size the progress bar.
     */
    private int loadSteps;
    private AnimationPlayer player;
    private int score;
    /**
     * Top limit for the player's y, set in initPlayer; clampFrog keeps y between this and
     * playerStartY.
     */
    private int minPlayerY;
    private int playerStartY;
    /**
     * Smallest row index reached since the last resetFrog; gameProgress pays only when the player
     * gets above it.
     */
    private int homeRow;
    private AnimationPlayer[] vehicles;
    private AnimationPlayer[] logs;
    /**
     * Slot 0 is the fly that appears in a free home and slot 1 the bonus that rides items in
     * vehicles, as placeSpecials sets their kinds.
     */
    private final AnimationPlayer[] specials;
    private byte levelIndex;
    private short tileSize;
    private CharPicker userChoice;
    /**
     * Counts updates down to the next keepAlive(true); each hop and each expiry reload it from
     * hopTimeout.
     */
    private int moveCounter;
    /**
     * Tile size shifted left 8, one row in fixed point; a tileSize of 16 gives 4096.
     */
    private short rowStridePx;
    /**
     * Cleared at the start of each game step and set by gameOver; it picks loseLife or
     * showGameOver at the end of the same step.
     */
    private boolean death;
    public Sprite[] loadingScreens;
    private byte lives;
    private int homeY;
    private int vehicleLanesEnd;
    private short rowStride;
    private int logLanesStart;
    private int logLanesEnd;
    private int lastKeyState;
    /**
     * Key bits from updateKeyState: 1 left, 2 right, 4 up, 8 down; lastKeyState holds the previous
     * update's copy for isNewPress.
     */
    private int keyState;
    /**
     * Milliseconds left on the level clock; onTick lowers it while flag 1 is clear and the game
     * step ends the life at zero.
     */
    private int timeLeft;
    private AnimationPlayer[] frogs;
    private int homedCount;
    /**
     * Bit field read by most methods: 1 freezes the player, 2 skips the game step, 4 marks a
     * message that restarts the round, 8 scrolling, 16 and 32 tell how a scroll ends, 64 asks for
     * a lane stage change, 128 a background redraw, 256 the pause menu, 512 an open message, 1024
     * and 2048 the high-score and instruction views.
     */
    private int state;
    /**
     * Milliseconds until updateFly next toggles the fly.
     */
    private int collTimer;
    /**
     * Number of updates in 5000 ms, from initGame; with a deltaTime of 40 that is 125.
     */
    private int hopTimeout;
    private char[] scoreString;
    private char[] timeString;
    /**
     * Home slot where the fly shows, or -1; setFrogHome calls collectFly when the player fills
     * that slot.
     */
    private int targetHome;
    private short timeBarHeight;
    private int gameWidth;
    private int viewHeight;
    private short viewWidthPx;
    private short viewHeightPx;
    private int maxPlayerX;
    /**
     * Milliseconds until respawnSpecial next toggles the bonus.
     */
    private int nextSpawnTimer;
    /**
     * The player and the bonus special, the sprites collisionCheck lets ride items in vehicles.
     */
    private AnimationPlayer[] collidables;
    /**
     * Milliseconds of swapped directions from collectBonus; while positive, updateFrogSprite swaps
     * opposite patterns.
     */
    private short swapTimer;
    private byte[][] hiScoreNames;
    private int[] hiScores;
    private boolean easyScoring;
    private Sprite[] gameScreens;
    private Sprite[] mainMenuScreens;
    private Sprite[] statsScreens;
    private Sprite[] pauseMenuScreens;
    private Sprite[] introScreens;
    private Sprite[] transitionScreens;
    private ImageBlock scroller;
    private ImageBlock hudImage;
    private int timeLimit;
    private TileMap currentLevel;
    private boolean scrollEnabled;
    private int gameHeight;
    /**
     * Top of the visible window in fixed point, kept by setViewport between 0 and gameHeight -
     * viewHeight.
     */
    private int viewportOffset;
    private int viewportBottom;
    private ImageBlock backdrop;
    private SpriteLayer startLayer;
    private SpriteLayer vehicleLayer;
    private SpriteLayer logLayer;
    private short hudY;
    private Image timeBar;
    private Image lostLifeIcon;
    private Image lifeIcon;
    private SpriteLayer specialLayer;
    private int scrollSpeed;
    private int specialTimer;
    private boolean messageWaits;
    private int scrollUpSpeed;
    private int scrollDownSpeed;
    /**
     * Current lane stage 1 to 4, advanced by moveLanes each time flag 64 is set.
     */
    private int laneStage;
    private boolean firstMenu;
    protected Tile[] patterns;
    private Bounds[] imageRects;
    /**
     * Rows shared by both menus: in three-entry rows entry 0 is the chosen option, 0 meaning on,
     * and two-entry rows are actions; entry 1 of row 6 is switched between the main and pause
     * menus.
     */
    private short[][] menuItems;
    private FrameCycler mainMenu;
    private FrameCycler pauseMenu;
    private TextRenderer chars;
    private ItemList inTextView;
    private String fireInput;
    private String warning;
    private String turnUp;
    private String turnDown;
    private String turnLeft;
    private String turnRight;
    private short[] config;
    private SpriteLayer playerLayer;
    private SpriteLayer frogLayer;
    /**
     * Fixed-point margin subtracted from an item's right edge in collisionCheck for items with
     * oldState flag 256.
     */
    private int gridCheck;
    private char[] messBuf;
    private int messLen;
    private Sprite[] endScreens;
    private byte shownLives;
    /**
     * Time-bar height last drawn by paintOverlay; -1, like shownLives -1, forces a full redraw of
     * that part.
     */
    private int lastTimer;
    private short layerSpacing;
    private boolean hudDirty;
    /**
     * Per-frog amounts taken off each end-screen frog's delay, symmetric around the middle frog.
     */
    private int[] bonuses;
    /**
     * Pending action run by onUpdate, or -1 for none; handle and several methods set it so work
     * runs in the update loop.
     */
    private int retCode;
    private int painting;
    /**
     * Save record: one flag byte then five entries of a 4-byte score and 3 name bytes, 1 + 5 × 7 =
     * 36 bytes.
     */
    private byte[] saveData;
    /**
     * True while a repaint requested by scheduleRepaint has not yet reached paintOverlay.
     */
    private boolean repainting;
    private boolean fullRedraw;
    private short heartHeight;
    private short scrollbarX;
    private short livesX;

    public Frogger() {
        super(0, (byte) 0);
        // Bound for the random start of findFreeSlot's search.
        slotRandomBound = 429496729;
        specials = new AnimationPlayer[2];
        // Seven chars hold the marker at index 0 and six score digits; timeString holds the marker
        // and four bonus digits.
        scoreString = new char[7];
        timeString = new char[5];
        specialTimer = -1;
        firstMenu = true;
        bonuses = new int[]{0, 500, 1000, 500, 0};
        saveData = new byte[36];
    }

    private String getKeyName(int key) {
        return canvas.getKeyName(canvas.getKeyCode(key));
    }

    protected void onUpdate() {
        // retCode -1 means no pending action. Each action may set retCode again, for example
        // checkHighScore setting 4, and the loop runs that follow-up in the same update before
        // the game step.
        while (true) {
            if (retCode == -1) {
                if (sprites != null) {
                    // The game step runs only while gameScreens is the active list and flag 2 is
                    // clear; the end screen only animates its frogs.
                    if (sprites == gameScreens) {
                        if (!BitUtil.has(state, 2)) {
                            boolean paused = BitUtil.has(state, 1);
                            death = false;
                            // Read before advance, so a hop that ends during this update still
                            // blocks new input and gameProgress until the next one.
                            boolean animating = player.isAnimating();
                            // The negated result of advancing the player is passed as busy, so
                            // home checks run only on updates where advance returns true.
                            collisionCheck(paused, !player.advance(deltaTime));
                            if (!paused) {
                                // Running out of time is death cause 0 and costs a life like any
                                // collision.
                                if (timeLeft <= 0) {
                                    gameOver((byte) 0);
                                }
                                if (!death) {
                                    updateFrogSprite(animating);
                                    clampFrog();
                                }
                            }
                            // Lanes and specials keep moving while flag 1 freezes the player, so
                            // they animate under waiting messages.
                            moveLanes(vehicles, currentLevel.vehicleSpeeds);
                            moveLanes(logs, currentLevel.logSpeeds);
                            updateSpecials(paused);
                            updateSprites();
                            if (!paused) {
                                if (death) {
                                    if (lives > 0) {
                                        loseLife();
                                    } else {
                                        showGameOver();
                                    }
                                } else if (!animating) {
                                    gameProgress();
                                }
                            }
                            // keepAlive runs once every hopTimeout updates without a hop; a hop
                            // reloads the counter in updateFrogSprite.
                            if (--moveCounter <= 0) {
                                keepAlive(true);
                                moveCounter = hopTimeout;
                            }
                        }
                    } else if (sprites == endScreens) {
                        updateSprites();
                    }
                }
                return;
            }
            int action = retCode;
            retCode = -1;
            switch (action) {
                case 1:
                    viewInstructions();
                    continue;
                case 2:
                    viewHighScores();
                    continue;
                case 3:
                    viewPauseMenu();
                    continue;
                case 4:
                    viewMainMenu();
                    continue;
                case 5:
                    insertHighScore();
                    viewHighScores();
                    continue;
                case 6:
                    showEndScreen();
                    continue;
                case 7:
                    checkHighScore();
                    continue;
                case 8:
                    onMenuSelect(pauseMenu);
                    requestRedraw();
                    continue;
                case 9:
                    onMenuSelect(mainMenu);
                    requestRedraw();
                    continue;
                default:
                    continue;
            }
        }
    }

    private void requestRedraw() {
        // Flag 128 makes the next paintBase repaint the background before the sprites.
        state = BitUtil.set(state, 128);
        scheduleRepaint();
    }

    private void updateSprites() {
        for (int i = 0; i < frogs.length; i++) {
            frogs[i].advance(deltaTime);
        }
    }

    protected void onTick() {
        if (sprites != null && sprites == gameScreens) {
            // Scrolls up once the player, not mid-hop and with no message open, is above
            // logLanesStart while the view is not yet at the top.
            if (scrollEnabled && !BitUtil.has(state, 8) && !BitUtil.has(state, 512) && !player.isAnimating()
                    && player.dy < logLanesStart && viewportOffset > 0) {
                startScrollUp();
            }
            if (BitUtil.has(state, 8)) {
                // scrollSpeed is -256 or 256, one pixel per tick; setViewport clamps, so the
                // scroll stops at the top or when the bottom reaches gameHeight.
                setViewport(viewportOffset + scrollSpeed);
                if (viewportOffset == 0 || viewportBottom == gameHeight) {
                    stopScroll();
                }
            }
            if (!BitUtil.has(state, 1)) {
                // The level clock only runs while the player is not frozen by flag 1.
                timeLeft -= deltaTime;
            }
        }
        // A non-waiting message that is not scrolling turns incremental repaint off.
        if (BitUtil.has(state, 4) && !BitUtil.has(state, 8)) {
            useRepaint = false;
        }
    }

    private void startScrollUp() {
        // Mask 24 sets scrolling and flag 16, so stopScroll later closes the message shown here
        // and resumes the round.
        state = BitUtil.set(state, 24);
        scrollSpeed = scrollUpSpeed;
        showMessage(9, false, 3, 5000, false);
    }

    /**
     * Called after a lost life or a filled home; mask 40 scrolls down with flag 32, which
     * stopScroll clears without closing a message.
     */
    private void scrollBack() {
        if (scrollEnabled) {
            scrollSpeed = scrollDownSpeed;
            state = BitUtil.set(state, 40);
        }
    }

    private void stopScroll() {
        if (BitUtil.has(state, 16)) {
            closeMessage(true);
            resetRound(false);
        }
        // Mask 56 clears the scrolling flag and both end-of-scroll flags together.
        state = BitUtil.clear(state, 56);
    }

    /**
     * Clamps the requested top, then moves every layer to it. For example, gameHeight 51200 and
     * viewHeight 40960 allow tops from 0 to 10240 (40 px).
     */
    private void setViewport(int offset) {
        int top = IntUtil.clamp(offset, 0, gameHeight - viewHeight);
        viewportOffset = top;
        viewportBottom = IntUtil.clamp(top + viewHeight, 0, gameHeight);
        // The backdrop takes the offset in whole pixels, while the sprite layers keep it in fixed
        // point.
        backdrop.bounds2.y = (short) (top >> 8);
        Bounds startView = startLayer.viewport;
        Bounds specialView = specialLayer.viewport;
        Bounds playerView = playerLayer.viewport;
        Bounds vehicleView = vehicleLayer.viewport;
        Bounds frogView = frogLayer.viewport;
        logLayer.viewport.y = top;
        frogView.y = top;
        vehicleView.y = top;
        playerView.y = top;
        specialView.y = top;
        startView.y = top;
    }

    private void updateSpecials(boolean paused) {
        for (int i = specials.length - 1; i >= 0; i--) {
            AnimationPlayer special = specials[i];
            if (special.isActive()) {
                special.advance(deltaTime);
            }
            // Kind 0 is the fly in a home slot and kind 1 is the bonus that rides carriers.
            // placeSpecials sets kind -1 when the level has neither, so the special is then only
            // advanced.
            switch (special.kind) {
                case 0:
                    if (!paused) {
                        updateFly(special);
                    }
                    break;
                case 1:
                    // The bonus wraps like lane items; collisionCheck moves it along with the item
                    // it rides.
                    wrapPosition(special, special.width);
                    if (!paused) {
                        respawnSpecial(special);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void collectBonus() {
        // On pickup, the bonus is either an extra life or 10000 ms of swapped directions
        // (swapTimer). Timer 5 ends the 1000 ms notice and starts timer 6 for swapTimer ms.
        if ((nextRandom(1) & 1) == 0) {
            addLife();
        } else {
            swapTimer = 10000;
            showMessage(11, false, 5, 1000, false);
            configureSound(1, 100, 500, 0);
            playSound(6, 1);
        }
        // Clearing bit 1 hides the bonus, and the spawn timer gains 15000 ms before it can toggle
        // again.
        specials[1].state = BitUtil.clear(specials[1].state, 1);
        nextSpawnTimer += 15000;
    }

    private void respawnSpecial(AnimationPlayer special) {
        if ((nextSpawnTimer -= deltaTime) <= 0) {
            // Each expiry toggles visibility: an appearing bonus is placed on a random carrier, a
            // disappearing one just hides.
            special.state = BitUtil.toggle(special.state, 1);
            boolean active = special.isActive();
            if (active) {
                SpriteState carrier = findFreeVehicle();
                if (carrier != null) {
                    special.dy = carrier.dy;
                    // Centres the bonus on the carrier while keeping the carrier's low byte, so
                    // both stay in the same sub-pixel step as they move.
                    special.dx = mergeLowByte(carrier.dx,
                            carrier.dx + (carrier.width - special.width >> 1));
                    specials[1].setPatternEx(patterns[5], -1);
                } else {
                    // With no free carrier the bonus stays hidden until the next expiry.
                    special.state = BitUtil.clear(special.state, 1);
                }
            }
            // Visible spells last 10000 ms and hidden ones 15000 ms.
            nextSpawnTimer = active ? 10000 : 15000;
        }
    }

    /** Keeps the high bits of the second value and takes the low byte of the first. */
    private static int mergeLowByte(int low, int high) {
        // For example, low 0x1234 and high 0x5678 give 0x5634.
        return high & ~0xff | low & 0xff;
    }

    /**
     * Starts at a random slot and walks the vehicles in a circle, returning the first active item
     * with oldState flag 64, or null after a full lap.
     */
    private AnimationPlayer findFreeVehicle() {
        AnimationPlayer found = null;
        int length = vehicles.length;
        byte start = (byte) nextRandom(randomBound);
        byte index = start;
        while (index < length) {
            found = vehicles[index++];
            if (found.isActive() && BitUtil.has(found.oldState, 64)) {
                break;
            }
            if (index == length) {
                index = 0;
            }
            if (index == start) {
                found = null;
                break;
            }
        }
        return found;
    }

    private void updateFly(AnimationPlayer fly) {
        // Every 7000 ms the fly toggles; collectFly shortens the wait to 1000 ms so an eaten fly
        // hides soon after.
        if ((collTimer -= deltaTime) <= 0) {
            fly.state = BitUtil.toggle(fly.state, 1);
            boolean active = fly.isActive();
            if (active) {
                byte slot = findFreeSlot();
                // With every home filled the fly stays hidden and the timer is not reloaded, so it
                // retries on the next update.
                if (slot == -1) {
                    fly.state = BitUtil.clear(fly.state, 1);
                    return;
                }
                targetHome = slot;
                fly.dy = minPlayerY;
                // Homes sit at odd multiples of the row stride, as in placeFrogs; stride 4096 and
                // slot 2 give 4096 + 4 × 4096 = 20480 (80 px).
                fly.dx = rowStridePx + (slot << 1) * rowStridePx;
                fly.setPatternEx(patterns[6], -1);
            } else {
                targetHome = -1;
            }
            collTimer = 7000;
        }
    }

    /**
     * Starts at a random slot and walks upward, wrapping at 5, past homes marked with oldState
     * flag 16; returns -1 when all five are filled or the walk gets back to its start.
     */
    private byte findFreeSlot() {
        if (homedCount == 5) {
            return -1;
        }
        byte slot = (byte) nextRandom(slotRandomBound);
        byte start = slot;
        while (BitUtil.has(frogs[slot].oldState, 16)) {
            slot++;
            if (slot >= 5) {
                slot = 0;
            }
            if (slot == start) {
                slot = -1;
                break;
            }
        }
        return slot;
    }

    private void stopLastSound() {
        clearFlag(4);
    }

    private void checkHighScore() {
        // Goes to the main menu unless the score qualifies for the table, in which case
        // openNameEntry has already opened it.
        if (!openNameEntry()) {
            retCode = 4;
        }
    }

    private void closeMessage(boolean resume) {
        // Does nothing when no message timer is pending. With resume, a waiting message only lifts
        // the freeze flag 1, while a non-waiting one, which also set flag 2, restarts the round.
        if (specialTimer == -1) {
            return;
        }
        stopTimer(specialTimer);
        state = BitUtil.clear(state, 512);
        if (resume) {
            if (messageWaits) {
                clearWaitingFlag();
            } else {
                resetRound(false);
                state = BitUtil.clear(state, 4);
            }
        }
        inTextView.visible = false;
        specialTimer = -1;
    }

    private void nextLevel() {
        // Past the last level the end screen runs instead of a new level.
        levelIndex++;
        if (levelIndex >= levels.length) {
            showEndScreen();
        } else {
            currentLevel = levels[levelIndex];
            startLevel();
        }
    }

    private void showEndScreen() {
        // Reuses the five home frogs as the end-screen animation over the scroller and a text
        // view.
        playSound(4, 1);
        placeFrogs();
        for (int i = 0; i < frogs.length; i++) {
            AnimationPlayer frog = frogs[i];
            // Moves each frog to the config[15] row and shifts it right by half the gap between
            // display and view width; 176 and 160 give 16 << 7 = 2048 (8 px).
            frog.dy = config[15] << 8;
            frog.dx += displayWidth - viewWidthPx << 7;
            frog.setPatternEx(patterns[16], -1);
            // Delays drop by 0, 500, 1000, 500 and 0, so the frogs start out of step around the
            // middle one.
            frog.delay -= bonuses[i];
            frog.state = 1;
        }
        layoutTextView();
        scroller.dirty = false;
        scroller.visible = true;
        inTextView.reset((short) 0);
        inTextView.appendItem(getShortArray(0));
        setScreens(false, endScreens, inTextView);
    }

    private void showGameOver() {
        playHitEffect(true);
        stopBonusTimers();
        // Timer 0 lasts 3000 ms; handle then closes the message and checks the high-score table.
        showMessage(8, true, 0, 3000, true);
    }

    private void stopBonusTimers() {
        stopTimer(6);
        stopTimer(5);
    }

    private void insertHighScore() {
        // Finds the first rank whose score is not above the new one and shifts lower ranks down,
        // dropping the last. For example, [500, 400, 300, 200, 100] with 350 becomes [500, 400,
        // 350, 300, 200]. A score below all entries changes nothing, though the settings are still
        // saved.
        int length = hiScores.length;
        int slot = 0;
        while (slot < length) {
            int entry = hiScores[slot];
            if (score < entry) {
                slot++;
                continue;
            }
            System.arraycopy(hiScores, slot, hiScores, slot + 1, length - slot - 1);
            // Names and rendered table lines shift with the scores, so the three arrays stay
            // aligned by rank.
            for (int row = length - 1; row >= slot && row > 0; row--) {
                System.arraycopy(hiScoreNames[row - 1], 0, hiScoreNames[row], 0, hiScoreNames[row - 1].length);
                System.arraycopy(dataBlocks[row - 1], 0, dataBlocks[row], 0, dataBlocks[row - 1].length);
            }
            hiScores[slot] = score;
            System.arraycopy(userChoice.displayChars, 0, hiScoreNames[slot], 0, userChoice.displayChars.length);
            GameMidlet.writeText(score, hiScoreNames[slot], dataBlocks[slot], chars);
            break;
        }
        saveSettings();
    }

    private boolean openNameEntry() {
        int length = hiScores.length;
        // A score equal to the lowest entry still qualifies, matching insertHighScore's not-above
        // test.
        if (score >= hiScores[length - 1]) {
            userChoice.reset();
            inTextView.reset((short) 0);
            inTextView.appendItem(getShortArray(1));
            layoutTextView();
            setScreens(true, transitionScreens, userChoice);
            return true;
        }
        return false;
    }

    private void activateScreen(Sprite screen, int duration, int timerId) {
        screen.visible = true;
        screen.dirty = false;
        startTimer(duration, timerId);
    }

    /**
     * Back to gameScreens with this class as key listener and flag 2 cleared; showLevel shows the
     * level message, which freezes play for 3000 ms, otherwise the freeze lifts at once.
     */
    private void resetRound(boolean showLevel) {
        collectGarbage();
        // Clearing both key states keeps keys held across the message from counting as new
        // presses.
        lastKeyState = 0;
        keyState = 0;
        resetHud();
        setScreens(false, gameScreens, this);
        inTextView.bounds.set(2, 2, viewWidthPx - 4, viewHeightPx - 4);
        inTextView.dirty = false;
        state = BitUtil.clear(state, 2);
        if (showLevel) {
            showMessage(0, false, 3, 3000, false);
        } else {
            clearWaitingFlag();
        }
    }

    private void setWaitingFlag() {
        state = BitUtil.set(state, 1);
    }

    private void clearWaitingFlag() {
        state = BitUtil.clear(state, 1);
    }

    private void addDistance(int amount) {
        // Every crossing of a scoreTable[1] boundary gives a life; with an interval of 10000,
        // going from 9900 to 10100 crosses once.
        short interval = scoreTable[1];
        int before = score / interval;
        score += amount;
        if (score / interval > before) {
            addLife();
        }
        // Beating the top table entry updates the shown best score at once.
        if (score > hiScores[0]) {
            setBestScore(score, '^');
        }
    }

    private void gameProgress() {
        // Each row climbed above the best one this life earns scoreTable[2]; stepping back down
        // and up again earns nothing.
        int row = player.dy / rowStridePx;
        if (row < homeRow) {
            addDistance(scoreTable[2]);
            homeRow = row;
        }
    }

    private void startLevel() {
        // Order matters: lanes, specials and the viewport at the bottom must be set before
        // resetFrog and resetRound show the level.
        nextSpawnTimer = 15000;
        placeFrogs();
        homedCount = 0;
        layoutLanes(vehicles, homeY, currentLevel.vehicleRows);
        layoutLanes(logs, logLanesStart, currentLevel.logRows);
        placeSpecials(currentLevel);
        // The view starts at the bottom of the playfield, where the player starts.
        setViewport(gameHeight - viewHeight);
        laneStage = startStageTimer();
        resetFrog();
        resetRound(true);
    }

    private void placeSpecials(TileMap level) {
        // Level flag 1 enables the fly and flag 2 the bonus; a missing one gets kind -1 and state
        // 0, so updateSpecials only advances it.
        boolean hasFly = BitUtil.has(level.flags, 1);
        AnimationPlayer fly = specials[0];
        fly.setFrames(getShortArray(16));
        fly.setPatternEx(null, 0);
        fly.kind = hasFly ? 0 : -1;
        fly.dy = minPlayerY;
        fly.state = hasFly ? 2 : 0;
        boolean hasBonus = BitUtil.has(level.flags, 2);
        AnimationPlayer bonus = specials[1];
        bonus.setFrames(getShortArray(17));
        bonus.kind = hasBonus ? 1 : -1;
        bonus.state = hasBonus ? 2 : 0;
    }

    private void loseLife() {
        playHitEffect(false);
        stopBonusTimers();
        // Timer 2 runs 3000 ms, after which handle puts the player back at the start.
        showMessage(2, true, 2, 3000, true);
        scrollBack();
    }

    private void playHitEffect(boolean lastLife) {
        configureSound(1, 100, 250, 0);
        playSound(lastLife ? 2 : 1, 1);
    }

    private void showMessage(int textId, boolean withScore, int timerId, int duration, boolean wait) {
        // beginMessage must run first, since it records timerId for closeMessage and sets the
        // flags the message needs.
        beginMessage(timerId, wait);
        inTextView.reset((short) 0);
        inTextView.appendItem((short) textId);
        if (withScore) {
            appendDistanceString();
        }
        // Text 0 is the level message, so the 1-based level number goes into the two chars after
        // the label in messBuf.
        if (textId == 0) {
            inTextView.appendItem((short) -1);
            Utils.formatInt(levelIndex + 1, messBuf, messLen, 2);
            inTextView.add(messBuf);
        }
        activateScreen(inTextView, duration, timerId);
    }

    private void appendDistanceString() {
        inTextView.appendItem((short) -1);
        inTextView.appendItem((short) 36);
        // The marker goes at index 0 and six score digits follow from index 1.
        scoreString[0] = '^';
        inTextView.add(Utils.formatInt(score, scoreString, 1, 6));
        // When the score equals the top entry, a blank line and text 35 follow.
        if (score == hiScores[0]) {
            inTextView.add("");
            inTextView.appendItem((short) 35);
        }
    }

    /**
     * Returns the first candidate in the given range whose state has the mask
     * and that overlaps the subject, also checking the copy wrapped around the
     * lane edges.
     */
    private SpriteState findOverlap(SpriteState subject, SpriteState[] candidates, byte start, byte count, int mask) {
        int subY = subject.dy;
        int subX = subject.dx;
        int subWidth = subject.width;
        int subHeight = subject.height;
        int halfWidth = subject.width >> 1;
        byte end = (byte) (start + count);
        for (int index = start; index < end; index++) {
            SpriteState lane = candidates[index];
            if (BitUtil.has(lane.state, mask)) {
                int laneY = lane.dy;
                // First the subject must overlap the item vertically.
                if (IntUtil.isInside(subY, laneY - subHeight, laneY + lane.height)) {
                    int laneWidth = lane.width;
                    int laneX = lane.dx;
                    // Items without oldState flag 2 count any horizontal touch; items with it need
                    // the subject's centre over them, so riders need half their width on the item.
                    if (!BitUtil.has(lane.oldState, 2)) {
                        if (IntUtil.isWithin(subX, laneX - subWidth, laneX + laneWidth)) {
                            return lane;
                        }
                        // An item past the right edge also covers x from 0 up to the part that
                        // wrapped round.
                        if (laneX > gameWidth - laneWidth && IntUtil.isWithin(subX, 0, laneWidth - (gameWidth - laneX))) {
                            return lane;
                        }
                        // An item left of 0 also covers the stretch at the right edge where its
                        // wrapped part shows.
                        if (laneX < 0 && IntUtil.isWithin(subX, gameWidth + laneX - subWidth, gameWidth)) {
                            return lane;
                        }
                    } else {
                        if (IntUtil.isWithin(subX, laneX - halfWidth, laneX + laneWidth - halfWidth)) {
                            return lane;
                        }
                        if (laneX > gameWidth - laneWidth
                                && IntUtil.isWithin(subX, 0, laneWidth - (gameWidth - laneX) - halfWidth)) {
                            return lane;
                        }
                        if (laneX < 0 && IntUtil.isWithin(subX, gameWidth + laneX - halfWidth, gameWidth)) {
                            return lane;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void collisionCheck(boolean paused, boolean busy) {
        int playerY = player.dy;
        // Home checks run only above homeY, while the player can move and is not busy.
        if (playerY < homeY && !paused && !busy) {
            SpriteState home = findOverlap(player, frogs, (byte) 0, (byte) 5, 2);
            if (home != null) {
                // Entering needs a free home and an x within scoreTable[0] of its x; an occupied
                // home or an off-centre landing ends the life with cause 4.
                if (!BitUtil.has(home.oldState, 16)
                        && IntUtil.isWithin(player.dx, home.dx - scoreTable[0], home.dx + scoreTable[0])) {
                    setFrogHome((AnimationPlayer) home, home.kind);
                    home = null;
                }
                if (home != null) {
                    gameOver((byte) 4);
                }
            }
        }
        if (!paused && playerY >= logLanesStart && playerY < logLanesEnd) {
            // Each row has four slots, so lane 2 checks slots 8 to 11; rowStride 4096 and an
            // offset of 9000 give lane 2.
            byte lane = (byte) ((playerY - logLanesStart) / rowStride);
            if (findOverlap(player, logs, (byte) (lane << 2), (byte) 4, 3) != null) {
                gameOver((byte) 1);
            }
        }
        for (int i = collidables.length - 1; i >= 0; i--) {
            SpriteState rider = collidables[i];
            // oldState flag 32 marks the player; the bonus is processed even while the player is
            // frozen.
            boolean isPlayer = BitUtil.has(rider.oldState, 32);
            if (!isPlayer || !paused) {
                int riderY = rider.dy;
                if (riderY >= homeY && riderY < vehicleLanesEnd) {
                    if (isPlayer) {
                        // Only the bonus pays out; kind 0 overlaps are ignored here, since the fly
                        // is paid through setFrogHome.
                        SpriteState special = findOverlap(player, specials, (byte) 0, (byte) specials.length, 3);
                        if (special != null) {
                            switch (special.kind) {
                                case 1:
                                    collectBonus();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    byte lane = (byte) ((riderY - homeY) / rowStride);
                    SpriteState carrier = findOverlap(rider, vehicles, (byte) (lane << 2), (byte) 4, 3);
                    if (carrier != null) {
                        // carried along by the lane's movement
                        if (BitUtil.has(carrier.oldState, 2)) {
                            // Aligns the rider's low byte with the carrier's before adding the row
                            // speed, so both move together.
                            rider.dx = mergeLowByte(carrier.dx, rider.dx);
                            rider.dx += currentLevel.vehicleSpeeds[carrier.kind];
                        }
                        if (isPlayer) {
                            // On flag-256 items, passing the right edge less gridCheck and the
                            // rider's width is fatal; on flag-1 items, which stage 3 marks, any
                            // contact is.
                            if (BitUtil.has(carrier.oldState, 256)) {
                                int edge = carrier.dx + carrier.width - gridCheck - rider.width;
                                if (rider.dx <= edge) {
                                    // Safe on the item, so the no-carrier check below is skipped.
                                    continue;
                                }
                                gameOver((byte) 3);
                            } else if (BitUtil.has(carrier.oldState, 1)) {
                                gameOver((byte) 3);
                            }
                        }
                    }
                    // A player in these lanes with nothing under it dies with cause 2.
                    if (isPlayer && carrier == null) {
                        gameOver((byte) 2);
                    }
                }
            }
        }
    }

    private void setFrogHome(AnimationPlayer frog, int homeNum) {
        // oldState flag 16 marks the home as taken for findFreeSlot and later landings.
        frog.oldState = BitUtil.set(frog.oldState, 16);
        frog.state = BitUtil.set(frog.state, 1);
        frog.setPatternEx(patterns[15], -1);
        addDistance(scoreTable[4]);
        if (targetHome == homeNum) {
            collectFly();
        }
        // The fifth home pays scoreTable[3] and ends the level through awardTimeBonus; other homes
        // show the time bonus and continue.
        if (++homedCount == 5) {
            addDistance(scoreTable[3]);
            awardTimeBonus();
        } else {
            showTimeBonus(false);
        }
    }

    private void collectFly() {
        // The fly pays 200 and hides after 1000 ms through updateFly.
        addDistance(200);
        collTimer = 1000;
        targetHome = -1;
        specials[0].setPatternEx(patterns[7], 1);
    }

    private void resetFrog() {
        lastKeyState = 0;
        // Centres the player horizontally; gameWidth 40960 and stride 4096 give 18432 (72 px).
        player.dx = gameWidth - rowStridePx >> 1;
        player.dy = playerStartY;
        player.state = BitUtil.set(player.state, 1);
        player.setPatternEx(null, 0);
        playerLayer.visible = false;
        startLayer.visible = true;
        resetHud();
        homeRow = player.dy / rowStridePx;
        timeLimit = currentLevel.timeLimit;
        // timeLimit is in seconds and timeLeft in milliseconds.
        timeLeft = timeLimit * 1000;
        clearBoost();
    }

    /** Forces a full HUD redraw on the next paint. */
    private void resetHud() {
        hudImage.visible = true;
        hudDirty = true;
        shownLives = -1;
        lastTimer = -1;
    }

    private void awardTimeBonus() {
        // Hides the player; timer 1 later leads to nextLevel.
        hidePlayer();
        showTimeBonus(true);
        playSound(3, 1);
    }

    private void showTimeBonus(boolean allFilled) {
        // Whole seconds left times scoreTable[5]; 12345 ms at 10 points gives 120.
        int bonus = timeLeft / 1000 * scoreTable[5];
        stopBonusTimers();
        addDistance(bonus);
        inTextView.reset((short) 0);
        timeString[0] = '^';
        inTextView.appendItem((short) 1);
        inTextView.add(Utils.formatInt(bonus, timeString, 1, 4));
        appendDistanceString();
        // Timer 1 leads to the next level after 4000 ms; timer 7 puts the player back at the start
        // after 3000 ms.
        int timerId = allFilled ? 1 : 7;
        beginMessage(timerId, true);
        hidePlayer();
        if (!allFilled) {
            scrollBack();
            playSound(7, 1);
        }
        activateScreen(inTextView, allFilled ? 4000 : 3000, timerId);
    }

    private void hidePlayer() {
        player.state = BitUtil.clear(player.state, 1);
    }

    private void beginMessage(int timerId, boolean wait) {
        // A waiting message only freezes the player with flag 1, so lanes keep moving; a
        // non-waiting one also sets flags 2 and 4, stopping the whole game step until closeMessage
        // restarts the round.
        int flags = 512;
        if (wait) {
            setWaitingFlag();
        } else {
            enterWaitState();
            flags |= 4;
        }
        specialTimer = timerId;
        this.messageWaits = wait;
        state = BitUtil.set(state, flags);
    }

    private void gameOver(byte cause) {
        // Causes: 0 time out, 1 hit by a logs item, 2 no carrier, 3 thrown off or sunk, 4 bad home
        // landing.
        death = true;
        lives--;
        switch (cause) {
            case 0:
            case 4:
                break;
            case 1:
                player.setPatternEx(patterns[12], 1);
                break;
            case 2:
            case 3:
                // For causes 2 and 3 the player is drawn by playerLayer, which comes before
                // vehicleLayer in gameScreens and ends at vehicleLanesEnd, instead of startLayer.
                playerLayer.visible = true;
                startLayer.visible = false;
                player.setPatternEx(patterns[13], 1);
                break;
            default:
                fail("Uncaught C.O.D.");
                break;
        }
    }

    private void clearBoost() {
        // Ends swapped directions and cancels timer 6, which would otherwise show the end notice.
        swapTimer = 0;
        stopTimer(6);
    }

    private void moveLanes(AnimationPlayer[] rows, short[] speeds) {
        // Only the first moveLanes call in an update sees bit 64, because this call clears it.
        // Stage changes therefore reach the items in vehicles and never those in logs. The stages
        // run 1, then 3 (3000 ms), then 4 (5000 ms), then 2 (3000 ms), then back to 1 (5000 ms
        // through startStageTimer). Timer 8 sets bit 64 to start each step.
        boolean switching = BitUtil.has(state, 64);
        byte newStage = 0;
        if (switching) {
            state = BitUtil.clear(state, 64);
            switch (laneStage) {
                case 1:
                    newStage = 3;
                    startTimer(3000, 8);
                    break;
                case 2:
                    newStage = startStageTimer();
                    break;
                case 3:
                    newStage = 4;
                    startTimer(5000, 8);
                    break;
                case 4:
                    newStage = 2;
                    startTimer(3000, 8);
                    break;
                default:
                    break;
            }
        }
        for (int idx = 0; idx < rows.length; idx++) {
            AnimationPlayer item = rows[idx];
            if (item.isActive()) {
                // kind is the row index set by layoutLanes, so every item in a row moves at that
                // row's speed.
                short speed = speeds[item.kind];
                item.dx += speed;
                wrapPosition(item, item.width);
                // applyStagePattern reads laneStage before it is replaced below, so each item gets
                // the pattern of the stage that is ending.
                if (switching && BitUtil.has(item.oldState, 8)) {
                    applyStagePattern(item);
                }
                item.advance(deltaTime);
            }
        }
        if (switching) {
            laneStage = newStage;
        }
    }

    private void wrapPosition(AnimationPlayer sprite, int width) {
        // For example, with gameWidth 40960 and width 8192, x -8192 becomes 32768 and x 40960
        // becomes 0.
        if (sprite.dx <= -width) {
            sprite.dx += gameWidth;
        } else if (sprite.dx >= gameWidth) {
            sprite.dx -= gameWidth;
        }
    }

    private void applyStagePattern(AnimationPlayer sprite) {
        // Stage 3 sets oldState flag 1, which collisionCheck treats as fatal for a rider, and
        // stage 4 clears it.
        switch (laneStage) {
            case 1:
                sprite.setPatternEx(patterns[1], -1);
                break;
            case 2:
                sprite.setPatternEx(patterns[0], -1);
                break;
            case 3:
                sprite.oldState = BitUtil.set(sprite.oldState, 1);
                sprite.setPatternEx(patterns[3], -1);
                break;
            case 4:
                sprite.oldState = BitUtil.clear(sprite.oldState, 1);
                sprite.setPatternEx(patterns[2], -1);
                break;
            default:
                break;
        }
    }

    private byte startStageTimer() {
        // Restarts timer 8 for 5000 ms and returns stage 1.
        stopTimer(8);
        startTimer(5000, 8);
        return 1;
    }

    private void updateFrogSprite(boolean animating) {
        if (!animating) {
            // While swapTimer runs, opposite directions swap patterns. Left and right exclude
            // each other, as do up and down, while one of each pair can start together.
            boolean reversed = swapTimer > 0;
            // Unswapped, left uses patterns[9], right patterns[10], up patterns[8] and down
            // patterns[11].
            if (isNewPress((byte) 1)) {
                player.setPatternEx(reversed ? patterns[10] : patterns[9], 1);
                moveCounter = hopTimeout;
            } else if (isNewPress((byte) 2)) {
                player.setPatternEx(reversed ? patterns[9] : patterns[10], 1);
                moveCounter = hopTimeout;
            }
            if (isNewPress((byte) 4)) {
                player.setPatternEx(reversed ? patterns[11] : patterns[8], 1);
                moveCounter = hopTimeout;
            } else if (isNewPress((byte) 8)) {
                player.setPatternEx(reversed ? patterns[8] : patterns[11], 1);
                moveCounter = hopTimeout;
            }
        }
        // Runs even during a hop, so keys pressed mid-hop are not new presses afterwards.
        lastKeyState = keyState;
    }

    private void clampFrog() {
        player.dx = IntUtil.clamp(player.dx, 0, maxPlayerX);
        player.dy = IntUtil.clamp(player.dy, minPlayerY, playerStartY);
    }

    /** True when the key bit is down now but was up on the previous update. */
    private boolean isNewPress(byte key) {
        return BitUtil.has(keyState, key) && !BitUtil.has(lastKeyState, key);
    }

    private void viewMainMenu() {
        enterWaitState();
        keepAlive(true);
        mainMenu.reset();
        if (firstMenu) {
            playSound(0, 1);
        }
        // Row 6 shows text 39 here and 38 in the pause menu, the same slot that quits or returns
        // to the main menu.
        menuItems[6][1] = 39;
        scroller.visible = true;
        scroller.dirty = true;
        setScreens(false, mainMenuScreens, mainMenu);
        firstMenu = false;
    }

    private void restartGame() {
        stopLastSound();
        resetGameState();
        startLevel();
    }

    private void addLife() {
        // Lives are capped at 5.
        lives++;
        lives = (byte) IntUtil.clamp(lives, 0, 5);
        playSound(5, 1);
    }

    private void resetGameState() {
        collectGarbage();
        score = 0;
        levelIndex = 0;
        lives = 3;
        currentLevel = levels[levelIndex];
    }

    private void initSprites(AnimationPlayer[] sprites) {
        for (int idx = sprites.length - 1; idx >= 0; idx--) {
            AnimationPlayer sprite = new AnimationPlayer(this);
            // State 0 hides each new sprite until layoutLanes or placeSpecials sets it.
            sprite.state = 0;
            sprites[idx] = sprite;
        }
    }

    private void placeFrogs() {
        int xpos = this.rowStridePx;
        // Five square homes at x = stride, 3, 5, 7 and 9 strides; oldState 128 drops any flag 16
        // left from the last level.
        for (int i = 0; i < 5; i++) {
            AnimationPlayer frog = frogs[i];
            frog.setPatternEx(null, 0);
            frog.oldState = 128;
            frog.state = 2;
            frog.dx = xpos;
            frog.dy = minPlayerY;
            frog.width = this.rowStridePx;
            frog.height = this.rowStridePx;
            xpos += this.rowStridePx << 1;
        }
        frogLayer.viewport.set(0, 0, gameWidth, viewHeight);
    }

    private void loadFrogSprites() {
        frogs = new AnimationPlayer[5];
        for (int i = 0; i < 5; i++) {
            AnimationPlayer frog = new AnimationPlayer(this);
            frog.setFrames(getShortArray(21));
            // kind is the home index that setFrogHome compares with targetHome.
            frog.kind = i;
            frog.state = 2;
            frogs[i] = frog;
        }
    }

    private void initPlayer() {
        player = new AnimationPlayer(this);
        short[] frames = getShortArray(4);
        player.setFrames(frames);
        player.state = 1;
        player.oldState = 32;
        // The player's x limit leaves one stride of room at the right edge.
        maxPlayerX = gameWidth - rowStridePx;
        // Rows are aligned to the bottom of the playfield, so this remainder is the smallest y the
        // frog may reach. For example, gameHeight 51200 with stride 4096 leaves 2048 (8 px).
        minPlayerY = gameHeight % rowStridePx;
        playerStartY = gameHeight - rowStridePx;
    }

    /** Places the lane items from pairs of (type, column) per row, four slots per row. */
    private void layoutLanes(AnimationPlayer[] rows, int startY, byte[][] rowData) {
        int ypos = startY;
        for (int k = rows.length - 1; k >= 0; k--) {
            SpriteState item = rows[k];
            // Clearing bits 1 and 2 first hides slots that the level's rows do not use.
            item.state = BitUtil.clear(item.state, 3);
        }
        int slot = 0;
        short step = this.rowStridePx;
        short[] types = getShortArray(71);
        for (int rowIdx = 0; rowIdx < rowData.length; rowIdx++) {
            byte[] entries = rowData[rowIdx];
            int numInRow = 0;
            for (int idx = 0; idx < entries.length; idx += 2) {
                short type = (short) entries[idx];
                short column = (short) entries[idx + 1];
                numInRow++;
                AnimationPlayer item = rows[slot++];
                item.state = 3;
                item.dx = step * column;
                item.dy = ypos;
                item.kind = rowIdx;
                // Each type leads to a record of frames array, pattern index or -1, and oldState
                // flags.
                short[] info = getShortArray(types[type]);
                short[] frames = getShortArray(info[0]);
                short patternIndex = info[1];
                Tile pattern = patternIndex != -1 ? patterns[patternIndex] : null;
                item.oldState = info[2];
                // Items with oldState flag 512 get state 1 instead of 3.
                if (BitUtil.has(item.oldState, 512)) {
                    item.state = 1;
                }
                item.setFrames(frames);
                item.setPatternEx(pattern, -1);
            }
            ypos += step;
            // Skips to the next row's block of four; a row of three uses slots 0 to 2, then slot
            // goes from 3 to 4.
            slot += 4 - numInRow;
        }
    }

    protected void loadResources() throws Exception {
        displayWidth = canvas.getWidth();
        displayHeight = canvas.getHeight();
        byte[] empty = new byte[0];
        CharEncoder fontData = new CharEncoder(getShortArray(53), getByteArray(18), empty, empty);
        chars = new TextRenderer(takeImage(3, false), config[17], config[18], config[19], fontData);
        turnUp = new StringBuffer().append(getString(0, 24)).append(getKeyName(2).toUpperCase()).toString();
        turnDown = new StringBuffer().append(getString(0, 25)).append(getKeyName(5).toUpperCase()).toString();
        turnLeft = new StringBuffer().append(getString(0, 26)).append(getKeyName(1).toUpperCase()).toString();
        turnRight = new StringBuffer().append(getString(0, 27)).append(getKeyName(6).toUpperCase()).toString();
        String label = getString(0, 28);
        String key = getKeyName(8).toUpperCase();
        // The fire line stays whole if it fits in (displayWidth - 4) / cellWidth chars, for
        // example 28 at 176 px and 6-px cells; otherwise the label goes on a separate line.
        if (label.length() + key.length() <= (displayWidth - 4) / chars.cellWidth) {
            fireInput = new StringBuffer().append(label).append(key).toString();
        } else {
            fireInput = new StringBuffer().append("^").append(key).toString();
            warning = label;
        }
        loadSave();
        // Built after loadSave so the toggle rows start from the saved music, sound and scoring
        // flags.
        menuItems = new short[][]{{0, 22}, {easyScoring ? (short) 0 : (short) 1, 17, 18}, {0, 20},
                {musicEnabled ? (short) 0 : (short) 1, 13, 14}, {sfxEnabled ? (short) 0 : (short) 1, 15, 16}, {0, 19},
                {0, 39}};
        buildScreens();
        collectGarbage();
    }

    protected void initGame() throws MIDletStateChangeException {
        // Action 4 makes the first update open the main menu.
        retCode = 4;
        startLoop((byte) config[1]);
        hopTimeout = 5000 / deltaTime;
        moveCounter = hopTimeout;
    }

    private void buildScreens() throws IOException {
        Image image = takeImage(5, true);
        // One text view is shared by every screen list; each view refills it before showing it.
        inTextView = new ItemList(this, (byte) 75, chars, config[24], true);
        String levelLabel = getString(0, 70);
        messBuf = new char[levelLabel.length() + 2];
        levelLabel.getChars(0, levelLabel.length(), messBuf, 0);
        messLen = levelLabel.length();
        introScreens = new Sprite[1];
        introScreens[0] = inTextView;
        statsScreens = new Sprite[1];
        statsScreens[0] = inTextView;
        transitionScreens = new Sprite[2];
        transitionScreens[0] = inTextView;
        Bounds pickerArea = imageRects[3];
        // The picker is centred for three chars and takes imageRects[3], which is then released.
        userChoice = new CharPicker(this, chars, 3, displayWidth - 3 * chars.cellWidth >> 1, config[20], image, pickerArea);
        userChoice.bounds.x = 0;
        userChoice.bounds.width = displayWidth;
        userChoice.bounds.height = displayHeight;
        imageRects[3] = null;
        userChoice.visible = true;
        transitionScreens[1] = userChoice;
        pauseMenu = new FrameCycler(this, 0, menuItems, chars, displayWidth - config[16] >> 1, config[15], config[16],
                chars.cellHeight);
        pauseMenu.visible = true;
        pauseMenuScreens = new Sprite[2];
        pauseMenuScreens[0] = inTextView;
        pauseMenuScreens[1] = pauseMenu;
        // Nine slots are filled below, drawn in this order; the rest stay null.
        gameScreens = new Sprite[20];
        int slot = 0;
        backdrop = new ImageBlock(takeImage(1, false), (short) 0, (short) 0, false);
        gameScreens[slot++] = backdrop;
        hudImage = new ImageBlock(takeImage(4, false), viewWidthPx, (short) 0, true);
        gameScreens[slot++] = hudImage;
        initPlayer();
        // Four slots per lane row, matching layoutLanes and collisionCheck.
        vehicles = new AnimationPlayer[config[2] * 4];
        randomBound = Integer.MAX_VALUE / vehicles.length;
        logs = new AnimationPlayer[config[3] * 4];
        loadFrogSprites();
        playerLayer = new SpriteLayer(new AnimationPlayer[]{player}, (short) 0, (short) 0, viewWidthPx, viewHeightPx, 1);
        playerLayer.bounds.x = 0;
        playerLayer.bounds.width = viewWidthPx;
        // Bounds end at vehicleLanesEnd, so this layer only shows the player in the upper lanes.
        playerLayer.bounds.height = vehicleLanesEnd >> 8;
        playerLayer.viewport.set(0, 0, gameWidth, viewHeight);
        gameScreens[slot++] = playerLayer;
        vehicleLayer = new SpriteLayer(vehicles, (short) 0, (short) 0, viewWidthPx, viewHeightPx, 1) {
            // Draws each sprite that has the mask and overlaps the viewport vertically, plus a
            // copy shifted by the layer width when it crosses either side edge, so items wrap
            // across the screen.
            public void paint(Graphics g) {
                paintSelf(g);
                int wrapWidth = bounds.width;
                int count = pats.length;
                int viewportTop = this.viewport.y;
                int viewportEnd = this.viewport.y + this.viewport.height;
                int drawMask = this.mask;
                for (int i = 0; i < count; i++) {
                    AnimationPlayer sprite = pats[i];
                    int y = sprite.dy;
                    if (BitUtil.has(sprite.state, drawMask)
                            && IntUtil.isInside(y, viewportTop - sprite.height, viewportEnd)) {
                        short x = (short) (sprite.dx >> 8);
                        short drawY = (short) (y - viewportTop >> 8);
                        Image img = sprite.image;
                        g.drawImage(img, x, drawY, 0);
                        if (x + sprite.pixelWidth > viewWidthPx) {
                            g.drawImage(img, x - wrapWidth, drawY, 0);
                        } else if (x < 0) {
                            g.drawImage(img, x + wrapWidth, drawY, 0);
                        }
                    }
                }
                paintClip(g);
            }
        };
        vehicleLayer.viewport.x = -1;
        vehicleLayer.viewport.height = viewHeight;
        gameScreens[slot++] = vehicleLayer;
        initSprites(vehicles);
        initSprites(logs);
        initSprites(specials);
        frogLayer = new SpriteLayer(frogs, (short) 0, (short) 0, viewWidthPx, viewHeightPx, 1);
        gameScreens[slot++] = frogLayer;
        collidables = new AnimationPlayer[2];
        collidables[0] = player;
        collidables[1] = specials[1];
        specialLayer = new SpriteLayer(specials, (short) 0, (short) 0, viewWidthPx, viewHeightPx, 1) {
            // Same wrapping draw as the vehicle layer, for the fly and bonus.
            public void paint(Graphics g) {
                paintSelf(g);
                int wrapWidth = bounds.width;
                int count = pats.length;
                int viewportTop = this.viewport.y;
                int viewportEnd = this.viewport.y + this.viewport.height;
                int drawMask = this.mask;
                for (int i = 0; i < count; i++) {
                    AnimationPlayer sprite = pats[i];
                    int y = sprite.dy;
                    if (BitUtil.has(sprite.state, drawMask)
                            && IntUtil.isInside(y, viewportTop - sprite.height, viewportEnd)) {
                        short x = (short) (sprite.dx >> 8);
                        short drawY = (short) (y - viewportTop >> 8);
                        Image img = sprite.image;
                        g.drawImage(img, x, drawY, 0);
                        if (x + sprite.pixelWidth > viewWidthPx) {
                            g.drawImage(img, x - wrapWidth, drawY, 0);
                        } else if (x < 0) {
                            g.drawImage(img, x + wrapWidth, drawY, 0);
                        }
                    }
                }
                paintClip(g);
            }
        };
        specialLayer.viewport.x = -1;
        specialLayer.viewport.height = viewHeight;
        gameScreens[slot++] = specialLayer;
        AnimationPlayer[] players = new AnimationPlayer[1];
        players[0] = player;
        startLayer = new SpriteLayer(players, (short) 0, (short) 0, viewWidthPx, viewHeightPx, 1);
        startLayer.viewport.set(0, 0, gameWidth, viewHeight);
        gameScreens[slot++] = startLayer;
        logLayer = new SpriteLayer(logs, (short) 0, (short) 0, viewWidthPx, viewHeightPx, 1) {
            // Same wrapping draw again, for the items in logs.
            public void paint(Graphics g) {
                paintSelf(g);
                int wrapWidth = bounds.width;
                int count = pats.length;
                int viewportTop = this.viewport.y;
                int viewportEnd = this.viewport.y + this.viewport.height;
                int drawMask = this.mask;
                for (int i = 0; i < count; i++) {
                    AnimationPlayer sprite = pats[i];
                    int y = sprite.dy;
                    if (BitUtil.has(sprite.state, drawMask)
                            && IntUtil.isInside(y, viewportTop - sprite.height, viewportEnd)) {
                        short x = (short) (sprite.dx >> 8);
                        short drawY = (short) (y - viewportTop >> 8);
                        Image img = sprite.image;
                        g.drawImage(img, x, drawY, 0);
                        if (x + sprite.pixelWidth > viewWidthPx) {
                            g.drawImage(img, x - wrapWidth, drawY, 0);
                        } else if (x < 0) {
                            g.drawImage(img, x + wrapWidth, drawY, 0);
                        }
                    }
                }
                paintClip(g);
            }
        };
        logLayer.viewport.x = -1;
        logLayer.viewport.height = viewHeight;
        gameScreens[slot++] = logLayer;
        // Copies the HUD icons out of the shared image, then releases their rects.
        lifeIcon = Utils.copyImage(image, imageRects[0]);
        lostLifeIcon = Utils.copyImage(image, imageRects[1]);
        timeBar = Utils.copyImage(image, imageRects[2]);
        heartHeight = (short) timeBar.getHeight();
        scrollbarX = (short) (viewWidthPx + config[6]);
        livesX = (short) (viewWidthPx + config[7]);
        layerSpacing = (short) (lifeIcon.getHeight() + 1);
        imageRects[1] = null;
        imageRects[0] = null;
        imageRects[2] = null;
        gameScreens[slot++] = inTextView;
        Image menuImage = takeImage(0, false);
        mainMenuScreens = new Sprite[4];
        int index = 0;
        scroller = new ImageBlock(menuImage, (short) 0, (short) 0, true);
        mainMenuScreens[index++] = scroller;
        mainMenuScreens[index++] = new WaveImage(menuImage, (short) 0, hudY, (short) menuImage.getWidth(),
                (short) menuImage.getHeight(), (short) 0, hudY, getByteArray(20));
        Sprite title = new ImageBlock(takeImage(2, false), false);
        title.bounds.x = 0;
        title.bounds.width = displayWidth;
        title.bounds.height = displayHeight;
        mainMenuScreens[index++] = title;
        mainMenu = new FrameCycler(this, 0, menuItems, chars, displayWidth - config[16] >> 1, config[15], config[16],
                chars.cellHeight);
        mainMenu.visible = true;
        mainMenuScreens[index++] = mainMenu;
        endScreens = new Sprite[3];
        // The end screen reuses the scroller, the text view and the home frogs.
        endScreens[0] = scroller;
        endScreens[1] = inTextView;
        endScreens[2] = frogLayer;
    }

    private void loadSave() {
        // Defaults first; a stored record overwrites them and a storage failure keeps them.
        System.arraycopy(getByteArray(19), 0, saveData, 0, saveData.length);
        try {
            RecordStore store = openStore();
            if (store != null) {
                try {
                    if (store.getNumRecords() > 0) {
                        // Record 1 is the only record saveSettings writes.
                        store.getRecord(1, saveData, 0);
                    }
                } finally {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreException e) {
        }
        dataBlocks = new byte[5][];
        for (int i = 0; i < dataBlocks.length; i++) {
            dataBlocks[i] = new byte[11];
        }
        // Flag bits 1, 2 and 4 hold music, sound and easy scoring.
        musicEnabled = (saveData[0] & 1) != 0;
        sfxEnabled = (saveData[0] & 2) != 0;
        easyScoring = (saveData[0] & 4) != 0;
        loadScoring();
        hiScores = new int[5];
        hiScoreNames = new byte[5][];
        int offset = 1;
        // Each rank takes a 4-byte score then three name bytes, starting after the flag byte.
        for (int i = 0; i < hiScores.length; i++) {
            hiScores[i] = Utils.readInt(saveData, offset);
            offset += 4;
            hiScoreNames[i] = new byte[3];
            hiScoreNames[i][0] = saveData[offset++];
            hiScoreNames[i][1] = saveData[offset++];
            hiScoreNames[i][2] = saveData[offset++];
            GameMidlet.writeText(hiScores[i], hiScoreNames[i], dataBlocks[i], chars);
        }
        setBestScore(hiScores[0], '^');
    }

    private void loadScoring() {
        scoreTable = getShortArray(easyScoring ? 54 : 55);
    }

    private static RecordStore openStore() throws RecordStoreException {
        return RecordStore.openRecordStore("prefs", true);
    }

    private void saveSettings() {
        saveData[0] = (byte) ((musicEnabled ? 1 : 0) | (sfxEnabled ? 2 : 0) | (easyScoring ? 4 : 0));
        int offset = 1;
        for (int i = 0; i < hiScores.length; i++) {
            Utils.writeInt(hiScores[i], saveData, offset);
            offset += 4;
            System.arraycopy(hiScoreNames[i], 0, saveData, offset, 3);
            offset += 3;
        }
        try {
            RecordStore store = openStore();
            if (store != null) {
                try {
                    // The first save adds the record, which is id 1 in a new RecordStore; later
                    // saves overwrite record 1.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(saveData, 0, saveData.length);
                    } else {
                        store.setRecord(1, saveData, 0, saveData.length);
                    }
                } finally {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreException e) {
        }
    }

    protected void enterWaitState() {
        // Freezes the whole game step with flag 2 as well as the player with flag 1.
        state = BitUtil.set(state, 2);
        setWaitingFlag();
    }

    protected void pauseGame() {
        if (sprites == gameScreens) {
            viewPauseMenu();
        }
    }

    protected void onLoadStep() {
        // Counts load steps for the progress bar and paints at once, since loading blocks the
        // update loop.
        painting++;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    protected void readSprites(int steps) throws IOException {
        loadSteps = steps;
        // config is read before readData, which needs it for geometry.
        config = getShortArray(72);
        loadingScreens = new Sprite[1];
        Sprite loading = new ImageBlock(Image.createImage("/loading.png"), true);
        loading.bounds.x = 0;
        loading.bounds.width = canvas.getWidth();
        loading.bounds.height = canvas.getHeight();
        loadingScreens[0] = loading;
        state = BitUtil.set(state, 128);
        setScreens(true, loadingScreens, null);
        canvas.serviceRepaints();
        // The image is released, but the loading list stays active, so paintOverlay keeps drawing
        // the progress bar.
        loadingScreens[0] = null;
        collectGarbage();
    }

    protected void readData(DataInputStream stream) throws IOException {
        short vehicleRowCount = config[2];
        tileSize = config[4];
        // All geometry is fixed point: tileSize 16 gives rows of 4096.
        rowStridePx = (short) (tileSize << 8);
        rowStride = rowStridePx;
        timeBarHeight = config[5];
        scrollEnabled = config[8] == 1;
        viewWidthPx = config[9];
        viewHeightPx = config[10];
        gameWidth = viewWidthPx << 8;
        viewHeight = viewHeightPx << 8;
        short levelCount = config[11];
        homeY = config[12] << 8;
        gameHeight = config[13] << 8;
        scrollUpSpeed = -256;
        scrollDownSpeed = 256;
        // Vehicle rows start at homeY; with homeY 8192, stride 4096 and 5 rows they end at 28672.
        vehicleLanesEnd = homeY + vehicleRowCount * rowStridePx;
        // One empty row separates the vehicle lanes from the log lanes, so logs start at 32768 in
        // that example.
        logLanesStart = homeY + (vehicleRowCount + 1) * rowStridePx;
        short logRowCount = config[3];
        logLanesEnd = logLanesStart + logRowCount * rowStridePx;
        hudY = config[14];
        gridCheck = config[23] << 8;
        patterns = Tile.loadTiles(this, stream, (byte) 2, "ISO-8859-1");
        // One load step here, one per level and one at the end, as paintOverlay's total expects.
        onLoadStep();
        levels = new TileMap[levelCount];
        for (int i = 0; i < levelCount; i++) {
            FrameData data = DataReader.readConfig(stream, 3, configData, "ISO-8859-1");
            levels[i] = new TileMap(data, vehicleRowCount, logRowCount);
            onLoadStep();
        }
        imageRects = Bounds.loadRects(this, stream, (byte) 4, "ISO-8859-1");
        collectGarbage();
        onLoadStep();
    }

    private void updateKeyState(Canvas pad, int keyCode, boolean pressed) {
        if (sprites == gameScreens) {
            switch (pad.getGameAction(keyCode)) {
                case Canvas.UP:
                    keyState = BitUtil.combine(keyState, 4, pressed);
                    break;
                case Canvas.LEFT:
                    keyState = BitUtil.combine(keyState, 1, pressed);
                    break;
                case Canvas.RIGHT:
                    keyState = BitUtil.combine(keyState, 2, pressed);
                    break;
                case Canvas.DOWN:
                    keyState = BitUtil.combine(keyState, 8, pressed);
                    break;
                case Canvas.FIRE:
                    // Releasing fire opens the pause menu unless a message is open.
                    if (!pressed && !BitUtil.has(state, 512)) {
                        retCode = 3;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void viewPauseMenu() {
        enterWaitState();
        // Flag 256 makes closed text views return to the pause menu.
        state = BitUtil.set(state, 256);
        pauseMenu.reset();
        menuItems[6][1] = 38;
        inTextView.reset((short) 0);
        inTextView.appendItem((short) 37);
        appendDistanceString();
        layoutTextView();
        setScreens(true, pauseMenuScreens, pauseMenu);
    }

    private void onMenuSelect(FrameCycler menu) {
        int selection = menu.getIndex();
        // Two-entry rows are actions; three-entry rows are toggles.
        if (menu.frames[selection].length == 2) {
            switch (selection) {
                case 0:
                    if (menu == mainMenu) {
                        restartGame();
                        break;
                    }
                    resumeGame();
                    break;
                case 2:
                    retCode = 1;
                    break;
                case 5:
                    retCode = 2;
                    break;
                case 6:
                    if (menu == mainMenu) {
                        quit();
                        break;
                    }
                    state = BitUtil.clear(state, 256);
                    retCode = 4;
                    break;
                default:
                    break;
            }
        } else {
            // Pause menu row 1, the scoring mode, cannot be changed during a game.
            if (menu != pauseMenu || selection != 1) {
                menu.advanceFrame();
            }
            applySettings();
        }
    }

    private void viewHighScores() {
        // Flag 1024 is cleared with 2048 when the view closes from the pause menu.
        state = BitUtil.set(state, 1024);
        inTextView.reset((short) 0);
        inTextView.appendItem((short) 40);
        inTextView.appendItem((short) -1);
        for (int i = 0; i < dataBlocks.length; i++) {
            inTextView.add(dataBlocks[i]);
        }
        layoutTextView();
        setScreens(true, statsScreens, inTextView);
    }

    private void setScreens(boolean fullRedraw, Sprite[] screens, Handler listener) {
        sprites = screens;
        this.fullRedraw = fullRedraw;
        // A full redraw also turns incremental repaint off and asks for the background.
        useRepaint = !fullRedraw;
        super.listener = listener;
        if (fullRedraw) {
            requestRedraw();
        }
    }

    private void viewInstructions() {
        inTextView.reset((short) 0);
        inTextView.appendItem(getShortArray(2));
        inTextView.add(turnUp);
        inTextView.add(turnDown);
        inTextView.add(turnLeft);
        inTextView.add(turnRight);
        inTextView.add(fireInput);
        if (warning != null) {
            inTextView.add(warning);
        }
        inTextView.appendItem(getShortArray(3));
        // Flag 2048 marks the instructions view, cleared with 1024 on return to the pause menu.
        state = BitUtil.set(state, 2048);
        layoutTextView();
        setScreens(true, introScreens, inTextView);
    }

    private void layoutTextView() {
        inTextView.visible = true;
        inTextView.bounds.set(2, 2, displayWidth - 4, displayHeight - 4);
    }

    private void applySettings() {
        // Reads the toggle rows, 0 meaning on, reloads the scoring table and saves; save errors
        // are ignored.
        musicEnabled = menuItems[3][0] == 0;
        sfxEnabled = menuItems[4][0] == 0;
        easyScoring = menuItems[1][0] == 0;
        loadScoring();
        try {
            saveSettings();
        } catch (Throwable thr) {
        }
    }

    protected void playSound(int soundId, int repeat) {
        // Sound ids index a byte table of sound numbers.
        configureSound(4, getByteArray(0)[soundId], repeat, 0);
    }

    public void paintBase(Graphics g) {
        // The background is painted only when flag 128 asks for it.
        if (BitUtil.has(state, 128)) {
            if (scroller == null) {
                Utils.fillScreen(g, 16777215);
            } else {
                scroller.paint(g);
            }
            state = BitUtil.clear(state, 128);
        }
    }

    public void paintOverlay(Graphics g) {
        g.setClip(0, 0, displayWidth, displayHeight);
        if (loadingScreens != null && sprites == loadingScreens) {
            // Total steps are the base steps plus one after the patterns, one per level and one
            // after the bounds, matching the onLoadStep calls in readData.
            Utils.drawProgress(g, painting, loadSteps + 1 + config[11] + 1, displayWidth - config[22] >> 1, config[21],
                    config[22], 4, config[0] == 0 ? 61440 : 0);
        } else if (gameScreens != null && sprites == gameScreens) {
            // Lives are drawn as lives - 1 icons; a full redraw draws them all, otherwise only the
            // changed icon.
            if (shownLives != lives || hudDirty) {
                short y = 1;
                if (hudDirty) {
                    for (int i = lives - 2; i >= 0; i--) {
                        g.drawImage(lifeIcon, livesX, y, 0);
                        y += layerSpacing;
                    }
                } else if (shownLives > lives) {
                    // A lost life covers its slot with the lost-life icon; 3 lives shown and 2 now
                    // draw at (3 - 2) × layerSpacing + 1.
                    g.drawImage(lostLifeIcon, livesX, (shownLives - 2) * layerSpacing + 1, 0);
                } else if (shownLives < lives) {
                    g.drawImage(lifeIcon, livesX, (lives - 2) * layerSpacing + 1, 0);
                }
                shownLives = lives;
            }
            // Bar height in pixels; timeLeft 30000 with timeBarHeight 100 and timeLimit 60 gives
            // 50.
            int barHeight = timeLeft * timeBarHeight / timeLimit / 1000;
            if (lastTimer != barHeight || hudDirty) {
                short barTop = (short) (displayHeight - barHeight - heartHeight);
                // Starts from the last drawn top, or the full height on a full redraw.
                int row = displayHeight - (!hudDirty && lastTimer != -1 ? lastTimer : (int) timeBarHeight) - heartHeight;
                if (hudDirty || lastTimer == -1) {
                    barTop++;
                }
                // Draws the bar image once per pixel row from the old top down to the new one; 50
                // to 48 draws two rows.
                for (; row < barTop; row++) {
                    g.drawImage(timeBar, scrollbarX, row, 0);
                }
                lastTimer = barHeight;
            }
            hudDirty = false;
            repainting = false;
        }
    }

    public Object handle(Object target, int code, int arg) {
        Object out = super.handle(target, code, arg);
        // Only events the base class does not consume reach the code below.
        if (out != lock) {
            return out;
        }
        if (target == null) {
            switch (code) {
                // 1048577 is a key release.
                case Handler.KEY_PRESSED:
                case 1048577:
                    updateKeyState(canvas, arg, code == Handler.KEY_PRESSED);
                    break;
                case 3145729:
                    switch (arg) {
                        // Id 0 ends the game-over message and moves on to the high-score check.
                        case 0:
                            closeMessage(true);
                            checkHighScore();
                            break;
                        case 1:
                            // Id 1 ends the level message without restarting the round, since
                            // nextLevel restarts it.
                            closeMessage(false);
                            nextLevel();
                            break;
                        case 2:
                            // Ids 2 and 7 put the player back at the start after a lost life or a
                            // filled home.
                            closeMessage(true);
                            resetFrog();
                            stopLastSound();
                            break;
                        case 3:
                            closeMessage(true);
                            stopLastSound();
                            break;
                        case 4:
                            closeMessage(true);
                            resetRound(false);
                            break;
                        case 5:
                            closeMessage(true);
                            // Id 5 ends the bonus notice and starts timer 6 for the swapTimer
                            // milliseconds.
                            startTimer(swapTimer, 6);
                            resetRound(false);
                            break;
                        case 6:
                            // Id 6 ends swapped directions and shows text 12 for 1000 ms under
                            // timer 4.
                            swapTimer = 0;
                            showMessage(12, false, 4, 1000, false);
                            break;
                        case 7:
                            closeMessage(true);
                            resetFrog();
                            break;
                        case 8:
                            // Id 8 sets flag 64, which the next moveLanes call reads.
                            state = BitUtil.set(state, 64);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (target == inTextView) {
            switch (code) {
                case 1:
                    setupMode();
                    break;
                case 2:
                    // Closing text opened from the pause menu returns to it. Text on endScreens
                    // leads to the high-score check, and other text leads to the main menu.
                    if (BitUtil.has(state, 256)) {
                        state = BitUtil.clear(state, 3072);
                        retCode = 3;
                        break;
                    }
                    if (sprites == endScreens) {
                        retCode = 7;
                        break;
                    }
                    retCode = 4;
                    break;
                default:
                    break;
            }
        } else if (target == mainMenu) {
            switch (code) {
                case 1:
                    retCode = 9;
                    break;
                case 2:
                    requestRedraw();
                    break;
                default:
                    break;
            }
        } else if (target == pauseMenu) {
            switch (code) {
                case 1:
                    retCode = 8;
                    break;
                case 2:
                    requestRedraw();
                    break;
                default:
                    break;
            }
        } else if (target == userChoice) {
            if (code == 1) {
                // A finished name goes into the table, then the table is shown.
                retCode = 5;
            } else if (code == 0) {
                setupMode();
            }
        }
        return null;
    }

    private void setupMode() {
        playSound(5, 1);
        requestRedraw();
    }

    private void scheduleRepaint() {
        // Only one repaint is requested until paintOverlay clears repainting, unless a full redraw
        // is wanted.
        if (fullRedraw || !repainting) {
            repainting = true;
            canvas.repaint();
        }
    }

    private void resumeGame() {
        // Leaving the pause menu shows the level message again before play resumes.
        state = BitUtil.clear(state, 256);
        resetRound(true);
    }

    protected void resumeApp() throws Exception {
        // Keys held while the application was suspended start as up.
        lastKeyState = 0;
        keyState = 0;
    }
}
