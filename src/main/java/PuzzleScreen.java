/*
 * Runs one session of a grid picture puzzle. A puzzle's solution bitmask is loaded, run-length
 * clues are derived for every column and row, and the player fills or crosses cells until every
 * filled cell of the solution is filled. The owner calls update each tick, which runs updateLogic,
 * and then render, which draws according to screenState; between them they move a shared state
 * machine through the entry step, play, a scripted tutorial, the hint selection, the solved and
 * out-of-lives messages, and the picture selectors. loadLevel must run before any play state,
 * because it allocates the grids, derives clues through computeLayout and builds the offscreen
 * board, clue and minimap images that drawBoard blits. Progress, best times and saved games live
 * in static fields handed to MainCanvas.saveRecord and loadRecord by record number.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Apart from the owner, phase, prevPhase and dirty, every field is static, so only one puzzle
 * session exists at a time. Public fields such as screenState, levelIndex, solvedBits and the
 * saved-game fields are open to other classes.
 */
public final class PuzzleScreen
{
    /**
     * Owner screen; during tutorial text steps, input that is not a step advance is passed to its
     * handleInput.
     */
    private MainCanvas game;
    /**
     * -1 until the first update call, 0 while the screen runs; any other value makes update hand
     * control back by setting MainCanvas.state to 40.
     */
    private int phase;
    private int prevPhase;
    /**
     * Requests one full black clear on the next render; states that move or resize the layout set
     * it.
     */
    private boolean dirty = false;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Set when the final result zoom ends; the next zoom tick then snaps the cell size back to
     * minCellSize.
     */
    private static boolean rescaled = false;
    /**
     * Picture shown in the ten-picture selector, 0 to 9 with wrap-around.
     */
    private static int cursor = 0;
    /**
     * Current tutorial step; setTutorialStep lists what each step shows.
     */
    private static int tutorialStep = 0;
    /**
     * Step the tutorial returns to when the warning step 20 is dismissed.
     */
    private static int nextAction = 0;
    public static boolean tutorialMode = false;
    /**
     * Set by a wrong fill during the tutorial; it forces the warning in steps 9 and 12 and is
     * cleared there.
     */
    private static boolean pendingReset = false;
    private static boolean hasHint = false;
    /**
     * Column indices whose band in the top clue strip blinks; drawRowClues compares them with
     * column numbers.
     */
    private static byte[] markedRows;
    /**
     * Row indices whose band in the left clue strip blinks.
     */
    private static byte[] markedCols;
    /**
     * Line index cycled by tutorial step 2; lastBlinkTime holds the time of its last change.
     */
    private static byte blinkIndex = 0;
    private static long lastBlinkTime = 0L;
    /**
     * 0 during play; after a solve the steps run in the order 1, 2, 3, 5, 4.
     */
    private static int transitionStep = 0;
    /**
     * Last transition step that render saw; a difference triggers a full clear.
     */
    private static int prevTransitionStep = 0;
    /**
     * Percentage from 0 to 100 by which background colours are blended toward black during the
     * solved transition.
     */
    private static int fade = 0;
    /**
     * Pixel height of the solved picture revealed so far, grown in transition step 5.
     */
    private static int revealHeight = 0;
    /**
     * Remaining one-pixel slides of the board in transition step 3.
     */
    private static int shiftCounter = 0;
    /**
     * Set from transition step 2 until the next loadLevel; colours blend toward black and clue
     * text and strips are hidden.
     */
    private static boolean isFading = false;
    /**
     * True from the tick the puzzle counts as solved until the result screen is dismissed.
     */
    public static boolean resultShown = false;
    /**
     * Set when the score runs out; the next tick shows the out-of-lives message.
     */
    public static boolean outOfLives = false;
    /**
     * Frame sprites for drawFrame: two side pieces (left, right), two edge pieces (top, bottom),
     * four corners and two centre marks. They are not assigned in this class.
     */
    public static Sprite[] sideBorders;
    public static Sprite[] topBorders;
    public static Sprite[] cornerBorders;
    public static Sprite[] centerMarks;
    /**
     * Picture selector header sprite, loaded lazily and dropped on each level load.
     */
    private static Sprite headerImage;
    /**
     * Level caption drawn at the top of the selectors.
     */
    private static String caption = "";
    /**
     * Cache of the top strip, which holds the column clues, and its Graphics.
     */
    private static Image rowClueImage;
    private static Graphics rowClueGraphics;
    /**
     * Cache of the left strip, which holds the row clues, and its Graphics.
     */
    private static Image colClueImage;
    private static Graphics colClueGraphics;
    /**
     * Cache of the whole board at the current cell size, one pixel larger than the grid so the
     * closing grid lines fit.
     */
    private static Image boardImage;
    private static Graphics boardGraphics;
    /**
     * Each cache is repainted only when its flag is set; drawing clears the flag.
     */
    private static boolean boardDirty = true;
    private static boolean colCluesDirty = true;
    private static boolean rowCluesDirty = true;
    /**
     * 0 entry, 2 play, 4 result, 5 out of lives, 6 start menu over the board, 7 hint selection, 8
     * tutorial, 11 and 12 the 3 by 3 picture grid, 13 and 14 the ten-picture selector.
     */
    public static int screenState = 0;
    /**
     * Cell size in pixels; cellWidth and cellHeight are only ever set together to the same value.
     */
    public static int cellWidth = 0;
    public static int cellHeight = 0;
    /**
     * Zoom limits for the current level type, taken from cellSizeRanges.
     */
    private static int maxCellSize = 0;
    private static int minCellSize = 0;
    /**
     * Tables from MainCanvas indexed by level type: cell size ranges, minimap pixels per cell and
     * the final cell size of the result zoom.
     */
    private static int[] cellSizeRanges = MainCanvas.cellSizeRanges;
    private static int[] miniMapScales = MainCanvas.miniMapScales;
    private static int[] finalCellSizes = MainCanvas.finalCellSizes;
    /**
     * Screen position of the board's top-left cell when unscrolled.
     */
    public static int boardX = 0;
    public static int boardY = 0;
    /**
     * Screen area left for the board to the right of the left strip and below the top strip.
     */
    private static int viewWidth = 180;
    private static int viewHeight = 180;
    /**
     * Cells that fit in the view, partly visible ones included, capped at the grid size.
     */
    private static int visibleCols;
    private static int visibleRows;
    /**
     * Scroll offset that puts the cursor cell in the middle of the view.
     */
    private static int centerOffsetX;
    private static int centerOffsetY;
    /**
     * Largest scroll before the board's far edge meets the view edge; 0 when the board fits.
     */
    private static int maxScrollX;
    private static int maxScrollY;
    /**
     * Cursor position in board pixels, a multiple of the cell size.
     */
    private static int selX = 0;
    private static int selY = 0;
    /**
     * Cursor cell, derived from selX and selY at the end of each play tick; the hint animation
     * moves it directly.
     */
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    /**
     * Current scroll of the board view, eased toward the cursor.
     */
    public static int scrollX;
    public static int scrollY = 0;
    /**
     * Pixels the scroll moves per tick, a quarter or half of a cell.
     */
    private static int scrollStep = 2;
    /**
     * Width of the left clue strip, also the column holding the minimap.
     */
    private static int clueStripWidth = 0;
    /**
     * Grid size; loadLevel only builds square grids, so both are equal.
     */
    private static int gridCols;
    private static int gridRows;
    /**
     * One array per column (index col) with the column's runs listed bottom first and padded with
     * 0; drawn in the top strip.
     */
    private static int[][] rowClues;
    /**
     * One array per row with the row's runs listed left to right and padded with 0; drawn in the
     * left strip.
     */
    private static int[][] colClues;
    /**
     * Complete flag per column (index col), despite the name; the clue strip draws a complete
     * column in font 5.
     */
    private static boolean[] rowSolved;
    /**
     * Complete flag per row (index row).
     */
    private static boolean[] colSolved;
    /**
     * Per column, bit clue + 1 set when that clue is already matched from one end of the column;
     * colMarks does the same per row.
     */
    private static byte[] rowMarks;
    private static byte[] colMarks;
    /**
     * Player marks indexed [col][row]: 0 undecided, 1 filled, 2 crossed.
     */
    private static int[][] cellState;
    /**
     * Puzzle answer indexed [col][row]; 1 marks a filled cell.
     */
    private static int[][] solution;
    /**
     * The timer shows the time since startTime; stopTime is the end point saveState measures to.
     */
    public static long startTime;
    public static long stopTime;
    /**
     * Set once a play tick has run.
     */
    public static boolean layoutDone = false;
    /**
     * Remaining lives: starts at 9, 8 or 6 by level, loses 1 per wrong fill and 2 per hint;
     * reaching 0 on a wrong fill ends the puzzle.
     */
    private static int score = 0;
    /**
     * Time of the last hint selection start; more than 3 seconds later state 7 starts a round by
     * itself.
     */
    public static long lastInputTime;
    /**
     * Resource id of the loaded puzzle, kept for restartLevel and pictureIndex.
     */
    private static int levelResId = 0;
    /**
     * Type of the current level, 0 to 3 from menuLayout, or -1 before any selection.
     */
    public static int levelType = -1;
    /**
     * Level played or shown, 0 to 17; 17 holds the custom puzzles.
     */
    public static int levelIndex = -1;
    /**
     * Picture within the level.
     */
    public static int selectedIndex = 0;
    public static int[] levelOrder = MainCanvas.levelOrder;
    /**
     * Two entries per level, type at 2 * level and icon set at 2 * level + 1, eighteen levels in
     * all; levels 4, 8, 12 and 16 have type 3.
     */
    public static int[] menuLayout = {2, 0, 1, 0, 1, 1, 0, 0, 3, 0, 0, 1, 0, 2, 0, 3, 3, 1, 0, 4, 0, 5, 0, 6, 3, 2, 0, 7, 0,
            8, 0, 9, 3, 3, 0, 10};
    /**
     * Level indices of the four type-3 levels.
     */
    private static int[] slotIndices;
    /**
     * Per-level value passed to GameBase.control(3, ...) when a level loads.
     */
    public static int[] soundIds;
    /**
     * Icon sheet of the current type, split into equal squares; pictureIndex selects the solved
     * picture in it.
     */
    public static Sprite[] cellIcons;
    /**
     * Solved picture scaled to the board size, built by buildPreview; cellGraphics draws into it.
     */
    private static Image cellImage;
    private static Graphics cellGraphics;
    /**
     * Sprites drawn under the message bubble in drawMessage.
     */
    private static Sprite footerBar;
    private static Sprite footerIcon;
    /**
     * Face sprites of the guide, loaded through MainCanvas.loadFaces.
     */
    public static Sprite faceBase;
    public static Sprite[] faces;
    /**
     * Header sprite, tiled across the top by drawHeaderBar.
     */
    public static Sprite headerBar;
    /**
     * Picked cell in the 3 by 3 picture grid, each 0 to 2.
     */
    private static int pickCol;
    private static int pickRow;
    /**
     * Tutorial text panel geometry, set when the tutorial starts.
     */
    private static int panelY;
    private static int panelX;
    private static int panelWidth;
    public static int panelHeight;
    /**
     * True while the tutorial shows text; it blocks cell marking and cursor movement.
     */
    private static boolean panelVisible;
    /**
     * Wrapped lines of the current message bubble.
     */
    private static String[] messageLines;
    /**
     * Index into faces; 2 returns to 0 after 2500 ms measured from faceTimer, and 3 is set by the
     * warning step.
     */
    private static byte faceState;
    private static long faceTimer;
    /**
     * Padding in pixels around clue text; smallPadding is used at the strip edges.
     */
    private static int padding;
    private static int smallPadding;
    private static int bottomGap;
    /**
     * Mode codes of the cross key drag: crossMode crosses cells, eraseMode clears them, dragMode
     * holds the active one or 0.
     */
    private static int crossMode;
    private static int eraseMode;
    private static int dragMode;
    /**
     * Ticks since the last wrong fill, counted up to 5.
     */
    private static int flashTicks;
    private static boolean cursorFlash;
    /**
     * Set by a wrong fill and held until the fill key is released; it blocks further fills and
     * cursor moves.
     */
    private static boolean markedThisTouch;
    /**
     * Pixels added to the cell size per tick while targetCellSize differs from cellWidth.
     */
    private static int zoomStep;
    /**
     * Cell size the zoom is moving toward.
     */
    private static int targetCellSize;
    private static int spareIndex;
    /**
     * State of the cell the cursor last moved onto, for the tutorial undo.
     */
    private static int cursorCellState;
    /**
     * Cursor position before the last move, for the tutorial undo.
     */
    private static int prevSelX;
    private static int prevSelY;
    /**
     * Last cell crossed by dragging; -1 before any.
     */
    private static int lastMarkX;
    private static int lastMarkY;
    /**
     * Height of the header bar; strips and minimap start below it.
     */
    private static int headerHeight;
    /**
     * Inset of the status text from the top and right edges.
     */
    private static int timeY;
    /**
     * Last formatted time, kept when the clock stops.
     */
    private static String timeText;
    /**
     * Minimap image of filled cells and its Graphics.
     */
    private static Image miniMapImage;
    private static Graphics miniMapGraphics;
    /**
     * Minimap pixels per cell, from miniMapScales for the level type.
     */
    private static int cellPixelSize;
    /**
     * Blink amount, roughly 0 to 100; blinkDirection is +1 or -1.
     */
    private static int blinkPhase;
    private static int blinkDirection;
    /**
     * Number of loadLevel calls.
     */
    public static int attempts;
    /**
     * Puzzles solved outside type 2.
     */
    public static int completedCount;
    /**
     * Out-of-lives endings outside type 2.
     */
    private static int timeoutCount;
    public static int totalMistakes;
    /**
     * Wrong fills in the current puzzle, added to totalMistakes on a solve.
     */
    private static int mistakeCount;
    /**
     * Sum of solve times outside type 2, in milliseconds.
     */
    public static long totalTime;
    /**
     * Solve time of the last puzzle in milliseconds.
     */
    private static long lastElapsed;
    /**
     * Result of checkAllSolved after the last solve.
     */
    private static boolean solvedOnce;
    /**
     * Set once the unlock menu has been shown.
     */
    public static boolean unlocked;
    /**
     * One mask per level with bit n + 1 set when picture n is solved, as hasBit reads it.
     */
    public static short[] solvedBits;
    /**
     * Best time and score per picture at index level * 10 + picture; a time of 0 means no record.
     */
    public static int[] bestTimes;
    public static int[] bestScores;
    /**
     * Rounds of the hint selection; selecting, selectTicks, selectThreshold and selectStep drive
     * its slowing animation.
     */
    public static int selectTries;
    private static boolean selecting;
    private static int selectTicks;
    private static int selectThreshold;
    private static int selectStep;
    /**
     * Row of palettes used for the current level, chosen through themeMap.
     */
    public static int themeIndex;
    public static int accentIndex;
    /**
     * Colours of thin grid lines and of the cursor.
     */
    private static int gridColor;
    private static int cursorColor;
    private static int zeroIndex;
    /**
     * Colour of crosses and of the flashing cursor line after a wrong fill.
     */
    public static int errorColor;
    private static int zeroSlot;
    /**
     * Palette column indices: altRowIndex for alternate strip bands, clueIndex for strip lines and
     * clue tints, bgIndex and cellIndex for the minimap, fillIndex for filled cells, crossIndex
     * for the board base; column 0 is the background.
     */
    private static int altRowIndex;
    private static int clueIndex;
    private static int bgIndex;
    private static int cellIndex;
    public static int fillIndex;
    public static int crossIndex;
    /**
     * Nine colours per theme, indexed by the column constants above.
     */
    public static int[][] palettes;
    /**
     * Theme row constants used to fill themeMap.
     */
    private static int slotNone;
    private static int slotOne;
    private static int slotTwo;
    private static int slotThree;
    private static int slotFour;
    private static int slotFive;
    private static int slotSix;
    private static int slotSeven;
    private static int slotEight;
    /**
     * Theme row for each of the eighteen level indices.
     */
    private static int[] themeMap;
    /**
     * Background colour per level index behind the solved picture and in the selector.
     */
    private static int[] cellColors;
    /**
     * One mask per row for a custom puzzle, bit col + 1 set for a filled cell.
     */
    private static short[] initialMarks;
    /**
     * Set while a saved game is waiting to be resumed; render's entry step uses it to skip the
     * start menu.
     */
    public static boolean hasSavedState;
    public static long savedElapsed;
    public static int savedScore;
    /**
     * Per-row masks of filled and crossed cells in the saved game, bit col + 1 each.
     */
    public static short[] savedFilled;
    public static short[] savedCrossed;
    public static int savedLevelIndex;
    public static int savedSelected;
    /**
     * Set by restoreState while rebuilding a saved custom puzzle, so loadLevel skips the resource
     * and uses initialMarks as the solution.
     */
    private static boolean loadingBuiltin;

    static {
        int[] regularSlots = {0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 15};
        slotIndices = new int[]{4, 8, 12, 16};
        soundIds = new int[]{2, 2, 2, 3, 3, 3, 3, 3, 4, 3, 3, 4, 4, 4, 4, 4, 4, 2};
        pickCol = 0;
        pickRow = 0;
        panelY = 0;
        panelX = 0;
        panelWidth = 0;
        panelHeight = 0;
        panelVisible = false;
        faceState = 0;
        faceTimer = 0L;
        padding = 2;
        smallPadding = 1;
        bottomGap = 0;
        crossMode = 2;
        eraseMode = 3;
        dragMode = 0;
        flashTicks = 5;
        cursorFlash = false;
        markedThisTouch = false;
        zoomStep = 5;
        // cellWidth is still 0 here; loadLevel sets the real target size.
        targetCellSize = cellWidth;
        spareIndex = 0;
        cursorCellState = 0;
        prevSelX = 0;
        prevSelY = 0;
        lastMarkX = -1;
        lastMarkY = -1;
        headerHeight = 0;
        timeY = 0;
        blinkPhase = 0;
        blinkDirection = 1;
        attempts = 0;
        completedCount = 0;
        timeoutCount = 0;
        totalMistakes = 0;
        mistakeCount = 0;
        totalTime = 0L;
        unlocked = false;
        // menuLayout has 36 entries, so there are 18 levels, each with ten best-time and
        // best-score slots.
        solvedBits = new short[menuLayout.length / 2];
        bestTimes = new int[menuLayout.length / 2 * 10];
        bestScores = new int[menuLayout.length / 2 * 10];
        selectTries = 0;
        selecting = false;
        selectTicks = 0;
        selectThreshold = 0;
        selectStep = 0;
        themeIndex = 0;
        accentIndex = 0;
        gridColor = 13092807;
        cursorColor = 16776960;
        zeroIndex = 0;
        errorColor = 16711680;
        zeroSlot = 0;
        altRowIndex = 1;
        clueIndex = 2;
        bgIndex = 3;
        cellIndex = 4;
        fillIndex = 7;
        crossIndex = 8;
        palettes = new int[][]{{13410711, 16777215, 9850463, 9850463, 16776960, 9850463, 8861529, 16776960, 16777215},
                {12910502, 16777215, 5555355, 5555355, 2577415, 5555355, 2792596, 2577415, 16777215},
                {16757983, 16777215, 14510765, 15749761, 7671652, 16740800, 15749761, 7671652, 16777215},
                {12058619, 16777215, 218826, 5495534, 218826, 5495534, 689873, 218826, 16777215},
                {15719167, 16777215, 12288486, 12288486, 7222894, 12288486, 9854145, 7222894, 16777215},
                {15197890, 16777215, 8815969, 12159832, 7356745, 12171412, 8815969, 7356745, 16777215},
                {14804629, 16777215, 8101698, 12174948, 23387, 12174948, 8101698, 23387, 16777215},
                {11727359, 16777215, 161986, 11727359, 16729495, 8901631, 7059711, 16729495, 16777215},
                {14079702, 16777215, 4342338, 11382189, 0, 11382189, 7566195, 8421504, 16777215}};
        slotNone = 0;
        slotOne = 1;
        slotTwo = 2;
        slotThree = 3;
        slotFour = 4;
        slotFive = 5;
        slotSix = 6;
        slotSeven = 7;
        slotEight = 8;
        // One theme per level index, 18 entries to match menuLayout.
        themeMap = new int[]{slotSeven, slotSix, slotSix, slotFour, slotFour, slotTwo, 0, slotTwo, slotOne, slotOne,
                slotFive, 0, slotThree, slotThree, slotEight, slotEight, slotFive, slotFive};
        int[] emptyMarks = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        cellColors = new int[]{10395294, 8176212, 16553591, 8476346, 16777113, 3581415, 4508791, 16777215, 16777113,
                7570856, 5941325, 4437996, 16777113, 1597622, 7570856, 12809727, 16777113, 16777113};
        hasSavedState = false;
        savedElapsed = 0L;
        savedScore = 0;
        savedLevelIndex = 0;
        savedSelected = 0;
        loadingBuiltin = false;
    }

    /**
     * Runs one updateLogic pass, which in state 0 loads the header and footer sprites and the
     * progress record, then sets phase to -1 so the first update call only switches to phase 0.
     */
    public PuzzleScreen(MainCanvas owner) {
        game = owner;
        updateLogic();
        MainCanvas.releaseResources();
        phase = -1;
        prevPhase = phase;
    }

    /**
     * Draws the current screenState and, in states 0 and 6, also moves the state machine on, so
     * the first frame after loadLevel decides between the tutorial, a resumed game and the start
     * menu. The Graphics passed in is kept in the static graphics field, which resetClip and every
     * draw helper use.
     */
    public final void render(Graphics target) {
        // A change of phase or transition step, or a pending dirty request, clears the whole
        // canvas to black once, so a layout that shrinks or moves leaves no stale pixels behind.
        if (prevPhase != phase) {
            MainCanvas.clearScreen(target, 0);
            prevPhase = phase;
        }
        if (prevTransitionStep != transitionStep) {
            MainCanvas.clearScreen(target, 0);
            prevTransitionStep = transitionStep;
        }
        if (dirty) {
            MainCanvas.clearScreen(target, 0);
            dirty = false;
        }
        graphics = target;
        switch (screenState) {
            // Entry step. The tutorial puzzle gets a text panel three lines tall along the bottom
            // and starts at tutorial step 0; other puzzles clear tutorial leftovers and go
            // straight to play when resuming a saved game or editing (menuMode 2), else to the
            // start menu over the board.
            case 0:
                // 65733 is the tutorial puzzle
                if (levelResId == 65733) {
                    int lineHeight = TextRenderer.heights[3];
                    panelX = 5;
                    // The panel is inset 5 pixels on each side and ends one pixel above the bottom
                    // edge.
                    panelWidth = MainCanvas.getCanvasWidth() - (panelX << 1);
                    panelHeight = lineHeight * 3;
                    panelY = MainCanvas.getCanvasHeight() - panelHeight - 1;
                    screenState = 8;
                    setTutorialStep(0);
                    return;
                }
                resetTutorial();
                if (!hasSavedState && MainCanvas.menuMode != 2) {
                    screenState = 6;
                    return;
                }
                screenState = 2;
                // The saved-game flag is consumed here, so a later reload of a level passes
                // through the start menu again.
                hasSavedState = false;
                return;
            case 2:
                drawBoard();
                // During the solved animation the scaled picture in cellImage is drawn over the
                // board, clipped to revealHeight so it appears from the top down while steps 5 and
                // 4 run; the bottom bar area is then covered with the background colour blended
                // toward black by fade.
                if (resultShown) {
                    switch (transitionStep) {
                        case 4:
                            graphics.setClip(boardX, boardY, cellWidth * gridCols, revealHeight);
                            graphics.drawImage(cellImage, boardX + 1, boardY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 5:
                            graphics.setClip(boardX, boardY, cellWidth * gridCols, revealHeight);
                            graphics.drawImage(cellImage, boardX + 1, boardY, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                    resetClip();
                    graphics.setColor(blendColor(palettes[themeIndex][0], 0, fade));
                    graphics.fillRect(0, MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height,
                            MainCanvas.getCanvasWidth(), MainCanvas.sprites[0].height + 1);
                    return;
                }
                break;
            case 4: {
                // Result screen: status bar, the solved picture centred in a frame filled with the
                // level colour, and the message bubble.
                drawStatus();
                // Division binds tighter than the shift, so the picture starts at two sevenths of
                // the canvas height, e.g. 90 pixels on a 320-pixel canvas (320 / 7 = 45, times 2).
                int imageY = MainCanvas.getCanvasHeight() / 7 << 1;
                // The frame is wider than the picture by 10 pixels plus half the picture width and
                // 10 pixels taller; drawFrame draws its borders outside this rectangle.
                int frameWidth = cellImage.getWidth() + 10 + (cellImage.getWidth() >> 1);
                int frameHeight = cellImage.getHeight() + 10;
                // Subtraction binds tighter than the shift, so this is (canvas width - frame
                // width) / 2, a horizontal centring.
                drawFrame(graphics, MainCanvas.getCanvasWidth() - frameWidth >> 1, imageY - 5, frameWidth, frameHeight,
                        cellColors[levelIndex]);
                resetClip();
                graphics.drawImage(cellImage, MainCanvas.getCanvasWidth() - cellImage.getWidth() >> 1, imageY,
                        Graphics.TOP | Graphics.LEFT);
                drawMessage();
                return;
            }
            // Out-of-lives screen: the board stays visible behind the bubble prepared by
            // showMessage.
            case 5:
                drawBoard();
                drawMessage();
                return;
            // Start menu over the board: the menu opens with item 1 selected and any hint
            // selection state is reset, so a later hint selection starts from its first round.
            case 6:
                drawBoard();
                MainCanvas.setMenu(MainCanvas.startMenu);
                MainCanvas.currentMenu.selectedIndex = 1;
                selectTries = 0;
                selecting = false;
                selectTicks = 0;
                selectThreshold = 0;
                selectStep = 0;
                return;
            case 7:
                drawBoard();
                return;
            // Tutorial. While panelVisible, the panel with its outline, the face standing on its
            // top edge, the text menu and the confirm-key sprite are drawn over the board; with
            // the panel hidden the player is on a hands-on step and only the board shows.
            case 8:
                drawBoard();
                if (panelVisible) {
                    resetClip();
                    graphics.setColor(16777215);
                    graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
                    graphics.setColor(0);
                    graphics.drawRect(panelX, panelY, panelWidth, panelHeight);
                    drawFace(graphics, 0, panelY);
                    MainCanvas.paintMenu(graphics);
                    int keyX;
                    int keyY;
                    // The key sprite goes to the corner matching the softkey layout: on the right
                    // or left side reversed order swaps top and bottom, on the bottom edge it
                    // swaps left and right; okOffset moves it away from the edge.
                    if (MainCanvas.softkeysRight) {
                        keyX = MainCanvas.getCanvasWidth() - MainCanvas.sprites[0].width - 1;
                        if (!MainCanvas.softkeyReversed) {
                            keyY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height - MainCanvas.okOffset;
                        } else {
                            keyY = 1 + MainCanvas.softkeyHeight + MainCanvas.okOffset;
                        }
                    } else if (MainCanvas.softkeysLeft) {
                        keyX = 1;
                        if (!MainCanvas.softkeyReversed) {
                            keyY = 1 + MainCanvas.softkeyHeight + MainCanvas.okOffset;
                        } else {
                            keyY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height - MainCanvas.okOffset;
                        }
                    } else {
                        if (!MainCanvas.softkeyReversed) {
                            keyX = 1 + MainCanvas.okOffset;
                        } else {
                            keyX = MainCanvas.getCanvasWidth() - MainCanvas.sprites[0].width - 1 - MainCanvas.okOffset;
                        }
                        keyY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height;
                    }
                    MainCanvas.sprites[5].draw(graphics, keyX, keyY);
                    return;
                }
                break;
            // Picture grid of a type-3 level: nine icons in a 3 by 3 grid, solved ones drawn from
            // cellIcons and the others as outlines, with the picked cell outlined twice in a
            // colour pulsing with blinkPhase.
            case 12: {
                resetClip();
                drawHeaderBar();
                TextRenderer.draw(0, graphics, caption, MainCanvas.getCanvasWidth() >> 1, -2,
                        Graphics.TOP | Graphics.HCENTER);
                short iconWidth = cellIcons[0].width;
                short iconHeight = cellIcons[0].height;
                // The grid is centred horizontally and sits 3 pixels below the vertical centre.
                int gridWidth = iconWidth * 3;
                int gridHeight = iconHeight * 3;
                int gridX = MainCanvas.getCanvasWidth() - gridWidth >> 1;
                int gridY = (MainCanvas.getCanvasHeight() - gridHeight >> 1) + 3;
                drawFrame(graphics, gridX, gridY, gridWidth, gridHeight, 0);
                int iconIndex = 0;
                graphics.setColor(8421504);
                // iconIndex counts 0 to 8 row by row, the same order as pickRow * 3 + pickCol in
                // updateLogic, and hasBit tests bit iconIndex + 1 of the level's mask.
                for (int rowOffset = 0; rowOffset < gridWidth; rowOffset += iconHeight) {
                    for (int colOffset = 0; colOffset < gridHeight; colOffset += iconWidth) {
                        if (hasBit(solvedBits[levelIndex], iconIndex)) {
                            cellIcons[iconIndex].draw(graphics, gridX + colOffset, gridY + rowOffset);
                        } else {
                            resetClip();
                            graphics.drawRect(gridX + colOffset, gridY + rowOffset, iconWidth, iconHeight);
                        }
                        iconIndex++;
                    }
                }
                resetClip();
                // blinkPhase runs roughly 0 to 100, and blendColor turns it into a mix of the two
                // outline colours.
                graphics.setColor(blendColor(16776960, 16744448, blinkPhase));
                graphics.drawRect(gridX + pickCol * iconWidth, gridY + pickRow * iconHeight, iconWidth, iconHeight);
                graphics.drawRect(gridX + pickCol * iconWidth - 1, gridY + pickRow * iconHeight - 1, iconWidth + 2,
                        iconHeight + 2);
                break;
            }
            // Ten-picture selector: splash art on top, then a frame with the level caption, the
            // header image with arrows, the solved picture's icon, its name or a numbered label,
            // and best time, best score and position out of ten.
            case 14: {
                MainCanvas.showSplash();
                MainCanvas.splashSprite.draw(graphics, MainCanvas.getCanvasWidth() - MainCanvas.splashSprite.width >> 1, 0);
                loadHeaderImage();
                int lineHeight = TextRenderer.heights[1];
                int frameWidth = MainCanvas.menuWidth;
                int frameHeight = (lineHeight << 2) + headerImage.height;
                int frameX = MainCanvas.getCanvasWidth() - frameWidth >> 1;
                // Addition binds tighter than the shift, so frameY is (2 + canvas height - frame
                // height) / 2, e.g. (2 + 320 - 100) / 2 = 111.
                int frameY = 2 + (MainCanvas.getCanvasHeight() - frameHeight) >> 1;
                drawFrame(graphics, frameX, frameY, frameWidth, frameHeight, 0);
                // levelType is refreshed from the layout of the level on display.
                levelType = menuLayout[levelIndex << 1];
                int iconSet = menuLayout[(levelIndex << 1) + 1];
                // A picture counts as solved when bit cursor + 1 of the level's mask is set; the
                // negative-index guard reports unsolved.
                boolean solved = levelIndex < 0 ? false : hasBit(solvedBits[levelIndex], cursor);
                int textY = frameY;
                TextRenderer.draw(1, graphics, caption, MainCanvas.getCanvasWidth() >> 1, textY,
                        Graphics.TOP | Graphics.HCENTER);
                String title;
                if (!solved) {
                    // Unsolved pictures show a generic label with their 1-based number; the real
                    // name appears only once solved.
                    title = new StringBuffer().append(MainCanvas.strings[32]).append(" ").append(cursor + 1).toString();
                } else {
                    title = levelNameFor(levelIndex, cursor);
                }
                String timeLine = "";
                String scoreLine = "";
                if (solved) {
                    String timeLabel;
                    String scoreLabel;
                    // Embedded fonts with flag 0 use single glyph labels; otherwise the labels
                    // come from the string table.
                    if (GameBase.useEmbeddedFonts && GameBase.fontFlags[3] == 0) {
                        timeLabel = "@ ";
                        scoreLabel = "$ ";
                    } else {
                        timeLabel = new StringBuffer().append(MainCanvas.strings[127]).append(" ").toString();
                        scoreLabel = new StringBuffer().append(MainCanvas.strings[128]).append(" ").toString();
                    }
                    timeLine = new StringBuffer().append(timeLabel)
                            .append(formatTime(bestTimes[levelIndex * 10 + cursor])).toString();
                    scoreLine = new StringBuffer().append(scoreLabel).append(bestScores[levelIndex * 10 + cursor]).toString();
                }
                int imageX = MainCanvas.getCanvasWidth() - headerImage.width >> 1;
                int imageY = textY + lineHeight;
                headerImage.draw(graphics, imageX, imageY);
                resetClip();
                TextRenderer.draw(1, graphics, "<              >", MainCanvas.getCanvasWidth() >> 1,
                        imageY + headerImage.height / 3, Graphics.TOP | Graphics.HCENTER);
                if (solved) {
                    // Icons in the sheet come ten per icon set, so the index is iconSet * 10 +
                    // picture, the same index pictureIndex gives for that level.
                    Sprite icon = cellIcons[iconSet * 10 + cursor];
                    graphics.setColor(cellColors[levelIndex]);
                    // A 17 by 17 square of the level colour is filled behind the icon, centred in
                    // the header image.
                    graphics.fillRect(imageX + (headerImage.width - 17 >> 1), imageY + (headerImage.height - 17 >> 1), 17, 17);
                    icon.draw(graphics, imageX + (headerImage.width - icon.width >> 1),
                            imageY + (headerImage.height - icon.height >> 1));
                }
                resetClip();
                int lineY = imageY + headerImage.height;
                TextRenderer.draw(1, graphics, title, MainCanvas.getCanvasWidth() >> 1, lineY,
                        Graphics.TOP | Graphics.HCENTER);
                // Level 0 shows only the title, without time, score and counter lines.
                if (levelIndex != 0) {
                    lineY += lineHeight;
                    TextRenderer.draw(1, graphics, timeLine, MainCanvas.getCanvasWidth() >> 1, lineY,
                            Graphics.TOP | Graphics.HCENTER);
                    lineY += lineHeight;
                    TextRenderer.draw(1, graphics, scoreLine, 10, lineY, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.draw(1, graphics, new StringBuffer().append(cursor + 1).append("/10").toString(),
                            MainCanvas.getCanvasWidth() - 10, lineY, Graphics.TOP | Graphics.RIGHT);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Skips logic on the first call after construction (phase -1 becomes 0), runs updateLogic
     * while phase is 0, and for any other phase hands control back by setting MainCanvas.state to
     * 40.
     */
    public final void update() {
        if (phase != 0) {
            if (phase == -1) {
                phase = 0;
                return;
            }
            MainCanvas.state = 40;
            return;
        }
        updateLogic();
    }

    /**
     * Per-tick logic. Most states handle their own input and return; state 2, and state 8 whenever
     * it breaks out of the labelled switch, fall through to the shared play code that marks cells,
     * moves the cursor, animates zoom, runs the solved transition, scrolls the view and updates
     * effects. cursorCol and cursorRow are derived from selX and selY only after input, so marking
     * works on the cell selected at the end of the previous tick.
     */
    private void updateLogic() {
        logic: switch (screenState) {
            case 0:
                // Screen size is taken only once MainCanvas reports its setup done; the height
                // excludes the height of sprites[0] and 2 more pixels.
                if (MainCanvas.initDone) {
                    screenWidth = MainCanvas.getCanvasWidth() - 1;
                    screenHeight = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height - 2;
                }
                // Header and footer sprites are loaded once and kept across levels.
                if (headerBar == null) {
                    headerBar = new Sprite(MainCanvas.loadResource(65553));
                }
                if (footerBar == null) {
                    footerBar = new Sprite(MainCanvas.loadResource(65540));
                }
                if (footerIcon == null) {
                    footerIcon = new Sprite(MainCanvas.loadResource(65541));
                }
                timeY = 1;
                headerHeight = headerBar.height;
                // Progress is reloaded from record 3 on entry; the same record number is written
                // whenever solvedBits or best records change.
                MainCanvas.loadRecord(3);
                return;
            case 2:
                break;
            case 4:
                // Result screen: either confirm key leaves it, going to the picture grid (state
                // 11) for type-3 levels or to the ten-picture selector (state 13) otherwise.
                if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(64)) {
                    resultShown = false;
                    outOfLives = false;
                    if (levelType == 3) {
                        GameBase.control(3, 1);
                        screenState = 11;
                    } else {
                        GameBase.control(3, 1);
                        screenState = 13;
                        if (MainCanvas.isDemo()) {
                            // solvedBits[0] of 2046 means all ten pictures of level 0; 62 is bits
                            // 1 to 5, pictures 0 to 4 of level 2, the ones a demo may open (see
                            // the cursor > 4 check in state 14).
                            if (solvedBits[0] >= 2046 && solvedBits[2] >= 62) {
                                MainCanvas.setDemoMode(4);
                            }
                            if (MainCanvas.gameLimitOn && ++MainCanvas.gamesPlayed == MainCanvas.gameLimit) {
                                MainCanvas.setDemoMode(4);
                                MainCanvas.gamesPlayed = 0;
                                MainCanvas.demoAllowed = true;
                            }
                        }
                    }
                    // solvedOnce is set by checkAllSolved on each solve; the first time it is true
                    // the unlock menu replaces the current one, and unlocked keeps that from
                    // repeating.
                    if (solvedOnce && !unlocked) {
                        unlocked = true;
                        MainCanvas.currentMenu = MainCanvas.unlockMenu;
                        MainCanvas.refreshMenu();
                    }
                }
                // Keys are cleared every tick in this state so a held key cannot carry into the
                // next screen.
                MainCanvas.clearKeys();
                return;
            case 5:
                // Out of lives: confirming returns to the selector the level belongs to, the 3 by
                // 3 grid (state 12) for type-3 levels or the ten-picture selector (state 14).
                if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(64)) {
                    GameBase.control(3, 1);
                    if (levelType == 3) {
                        screenState = 12;
                    } else {
                        screenState = 14;
                    }
                    outOfLives = false;
                }
                MainCanvas.clearKeys();
                return;
            case 6:
                return;
            // Hint selection. Each press of the select key, or 3 seconds without one, starts a
            // round and raises selectTries. Round 1 moves the column and row pointers every tick,
            // round 2 keeps the column spinning while the row slows down and stops, round 3 slows
            // the column down and then reveals the chosen column and row.
            case 7:
                // Both clue strips are redrawn every tick because their cursor highlight follows
                // the spinning pointers.
                colCluesDirty = true;
                rowCluesDirty = true;
                if (MainCanvas.consumeKey(16) && !selecting
                        || System.currentTimeMillis() - lastInputTime > 3000L && !selecting) {
                    lastInputTime = System.currentTimeMillis();
                    selectTicks = 0;
                    selectThreshold = 0;
                    selectStep = 1;
                    selectTries++;
                    selecting = true;
                }
                if (selectTries == 1) {
                    moveCursorCol();
                    moveCursorRow();
                }
                if (selectTries == 2) {
                    moveCursorCol();
                    // Slowing down: a move happens once selectTicks exceeds selectThreshold, and
                    // each move raises the threshold by selectStep (1). Moves happen at thresholds
                    // 0 to 6, so a stop takes 7 moves over 1 + 2 + ... + 7 = 28 ticks.
                    if (selecting && ++selectTicks > selectThreshold) {
                        moveCursorRow();
                        selectTicks = 0;
                        if ((selectThreshold += selectStep) > 6) {
                            selecting = false;
                            selectStep = 0;
                        }
                    }
                }
                if (selectTries == 3 && selecting && ++selectTicks > selectThreshold) {
                    moveCursorCol();
                    selectTicks = 0;
                    if ((selectThreshold += selectStep) > 6) {
                        selecting = false;
                        selectStep = 0;
                        selectTries = 0;
                        // cursorCol and cursorRow were moved directly by moveCursorCol and
                        // moveCursorRow; selX and selY are recomputed so the end-of-tick
                        // derivation keeps the chosen cell instead of snapping back.
                        selX = cursorCol * cellWidth;
                        selY = cursorRow * cellHeight;
                        colSolved[cursorRow] = true;
                        rowSolved[cursorCol] = true;
                        // reveal the chosen column and row
                        for (int i = 0; i < gridCols; i++) {
                            // The loop runs i to gridCols for both the column and the row, which
                            // covers both because every grid is square. Solution cells become
                            // filled and the rest crossed, so both lines are complete.
                            cellState[cursorCol][i] = solution[cursorCol][i] == 1 ? 1 : 2;
                            cellState[i][cursorRow] = solution[i][cursorRow] == 1 ? 1 : 2;
                        }
                        // The hint costs 2 points of score and restarts the timer from now.
                        score -= 2;
                        startTime = System.currentTimeMillis();
                        refreshHints();
                        updateMiniMap(false);
                        screenState = 2;
                        boardDirty = true;
                        // A hint can complete the picture, in which case the solved transition
                        // starts at step 1 at once.
                        if (!tutorialMode && isSolved() && MainCanvas.menuMode != 2) {
                            transitionStep = 1;
                            resultShown = true;
                            return;
                        }
                        return;
                    }
                }
                return;
            // Tutorial. Steps 4, 6, 9 and 12 are hands-on: each checks the board for its goal and
            // for moves outside the allowed cells, and on a wrong move clears the cursor cell,
            // sets nextAction to the step that explains the task again and shows warning step 20.
            // The other steps show text and advance when the menu is scrolled near its end and a
            // confirm key is pressed.
            case 8:
                if (MainCanvas.currentMenu != MainCanvas.tutorialMenu) {
                    MainCanvas.setMenu(MainCanvas.tutorialMenu);
                }
                switch (tutorialStep) {
                    case 2:
                        // Step 2 highlights one column and the row with the same index together,
                        // moving on every 250 ms and wrapping at gridCols.
                        if (System.currentTimeMillis() - lastBlinkTime > 250L) {
                            lastBlinkTime = System.currentTimeMillis();
                            byte[] blinkLine = {blinkIndex};
                            if (++blinkIndex >= gridCols) {
                                blinkIndex = 0;
                            }
                            markedRows = blinkLine;
                            markedCols = blinkLine;
                        }
                        break;
                    case 4:
                        // rowSolved is indexed by column, so this waits for column 2 to be
                        // complete.
                        if (rowSolved[2]) {
                            faceTimer = System.currentTimeMillis();
                            faceState = 2;
                            setTutorialStep(5);
                            MainCanvas.clearKeys();
                        }
                        // Allowed moves: every cell outside column 2 stays untouched and no cell
                        // of column 2 is crossed. While that holds the step keeps waiting;
                        // otherwise the warning branch below runs.
                        if (cellState[0][0] == 0 && cellState[0][1] == 0 && cellState[0][2] == 0 && cellState[0][3] == 0
                                && cellState[0][4] == 0 && cellState[1][0] == 0 && cellState[1][1] == 0
                                && cellState[1][2] == 0 && cellState[1][3] == 0 && cellState[1][4] == 0
                                && cellState[3][0] == 0 && cellState[3][1] == 0 && cellState[3][2] == 0
                                && cellState[3][3] == 0 && cellState[3][4] == 0 && cellState[4][0] == 0
                                && cellState[4][1] == 0 && cellState[4][2] == 0 && cellState[4][3] == 0
                                && cellState[4][4] == 0 && cellState[2][0] != 2 && cellState[2][1] != 2
                                && cellState[2][2] != 2 && cellState[2][3] != 2 && cellState[2][4] != 2) {
                            break logic;
                        }
                        setCellState(cursorCol, cursorRow, 0);
                        updateMiniMap(false);
                        nextAction = 3;
                        setTutorialStep(20);
                        MainCanvas.clearKeys();
                        break logic;
                    case 6:
                        // colSolved is indexed by row, so this waits for row 2; the allowed moves
                        // leave every cell outside row 2 and column 2 untouched and cross nothing
                        // in row 2.
                        if (colSolved[2]) {
                            faceTimer = System.currentTimeMillis();
                            faceState = 2;
                            setTutorialStep(7);
                            MainCanvas.clearKeys();
                        }
                        if (cellState[0][0] == 0 && cellState[0][1] == 0 && cellState[0][3] == 0 && cellState[0][4] == 0
                                && cellState[1][0] == 0 && cellState[1][1] == 0 && cellState[1][3] == 0
                                && cellState[1][4] == 0 && cellState[3][0] == 0 && cellState[3][1] == 0
                                && cellState[3][3] == 0 && cellState[3][4] == 0 && cellState[4][0] == 0
                                && cellState[4][1] == 0 && cellState[4][3] == 0 && cellState[4][4] == 0
                                && cellState[0][2] != 2 && cellState[1][2] != 2 && cellState[3][2] != 2
                                && cellState[4][2] != 2) {
                            break logic;
                        }
                        setCellState(cursorCol, cursorRow, 0);
                        nextAction = 5;
                        setTutorialStep(20);
                        MainCanvas.clearKeys();
                        break logic;
                    case 9:
                        // Step 9 is complete when these twelve cells are crossed. The cells (1,1),
                        // (1,4), (3,1) and (3,4) must stay empty, and a wrong fill recorded in
                        // pendingReset also brings up the warning.
                        if (cellState[0][0] == 2 && cellState[1][0] == 2 && cellState[3][0] == 2 && cellState[4][0] == 2
                                && cellState[0][1] == 2 && cellState[4][1] == 2 && cellState[0][3] == 2
                                && cellState[1][3] == 2 && cellState[3][3] == 2 && cellState[4][3] == 2
                                && cellState[0][4] == 2 && cellState[4][4] == 2) {
                            faceTimer = System.currentTimeMillis();
                            faceState = 2;
                            setTutorialStep(10);
                            MainCanvas.clearKeys();
                        }
                        if (cellState[1][1] == 0 && cellState[1][4] == 0 && cellState[3][1] == 0 && cellState[3][4] == 0
                                && !pendingReset) {
                            break logic;
                        }
                        setCellState(cursorCol, cursorRow, 0);
                        nextAction = 8;
                        setTutorialStep(20);
                        MainCanvas.clearKeys();
                        updateMiniMap(false);
                        pendingReset = false;
                        break logic;
                    case 12:
                        // Step 12 is complete when the six listed cells are filled; crossing any
                        // of them or a recorded wrong fill brings up the warning.
                        if (cellState[1][1] == 1 && cellState[1][2] == 1 && cellState[1][4] == 1 && cellState[3][1] == 1
                                && cellState[3][2] == 1 && cellState[3][4] == 1) {
                            faceTimer = System.currentTimeMillis();
                            faceState = 2;
                            setTutorialStep(13);
                            MainCanvas.clearKeys();
                        }
                        if (cellState[1][1] != 2 && cellState[1][2] != 2 && cellState[1][4] != 2 && cellState[3][1] != 2
                                && cellState[3][2] != 2 && cellState[3][4] != 2 && !pendingReset) {
                            break logic;
                        }
                        setCellState(cursorCol, cursorRow, 0);
                        nextAction = 11;
                        setTutorialStep(20);
                        MainCanvas.clearKeys();
                        updateMiniMap(false);
                        pendingReset = false;
                        break logic;
                    case 20:
                        // undo the last cursor move while the warning is shown
                        if (prevSelX != selX || prevSelY != selY) {
                            // While the warning shows, a cursor move made since the last saved
                            // position is reverted: the cursor returns, the cell there is cleared,
                            // and the cell it had moved onto gets cursorCellState written back.
                            int movedX = selX;
                            int movedY = selY;
                            selX = prevSelX;
                            selY = prevSelY;
                            cellState[selX / cellWidth][selY / cellHeight] = 0;
                            cellState[movedX / cellWidth][movedY / cellHeight] = cursorCellState;
                        }
                        // The warning closes on a confirm key; faceState returns to 0 and the
                        // tutorial resumes at nextAction.
                        if (!MainCanvas.consumeKey(16) && !MainCanvas.consumeKey(64)) {
                            break logic;
                        }
                        faceState = 0;
                        setTutorialStep(nextAction);
                        MainCanvas.clearKeys();
                        break logic;
                    default:
                        break;
                }
                // Text steps: once the menu's selected item is within two of its size, a confirm
                // key moves to the next step; until then input goes to the owner's handleInput.
                if (MainCanvas.currentMenu.size() - MainCanvas.currentMenu.selectedIndex <= 2) {
                    if (!MainCanvas.consumeKey(16) && !MainCanvas.consumeKey(64)) {
                        break;
                    }
                    setTutorialStep(++tutorialStep);
                    MainCanvas.clearKeys();
                    break;
                }
                game.handleInput();
                break;
            // Entering the picture grid: the pick starts at the centre cell (1, 1), and the header
            // image is dropped so it is loaded again when needed.
            case 11:
                headerImage = null;
                pickCol = 1;
                pickRow = 1;
                outOfLives = false;
                caption = MainCanvas.strings[15 + levelIndex];
                loadLevelIcons();
                screenState = 12;
                return;
            // Picture grid input. Offscreen board and clue images are released every tick, the
            // arrows move the pick with wrap-around inside 0 to 2, and the select key loads
            // picture pickRow * 3 + pickCol, e.g. row 2, column 1 is picture 7.
            case 12:
                dirty = true;
                releaseImages(false);
                if (cellIcons == null) {
                    loadLevelIcons();
                }
                stepBlink(5);
                if (MainCanvas.consumeKey(4) && --pickCol < 0) {
                    pickCol = 2;
                }
                if (MainCanvas.consumeKey(8) && ++pickCol > 2) {
                    pickCol = 0;
                }
                if (MainCanvas.consumeKey(1) && --pickRow < 0) {
                    pickRow = 2;
                }
                if (MainCanvas.consumeKey(2) && ++pickRow > 2) {
                    pickRow = 0;
                }
                if (MainCanvas.consumeKey(16)) {
                    selectLevel(levelIndex, pickRow * 3 + pickCol);
                }
                // When checkPendingKey(1) reports true, the grid level (4, 8, 12 or 16; any other
                // index falls back to the first) gets bits 1 to 9 set, 1022 in total, the value
                // checkAllSolved expects for these levels, and the progress record is saved.
                if (MainCanvas.checkPendingKey(1)) {
                    int slot = 0;
                    if (levelIndex == 4) {
                        slot = 0;
                    }
                    if (levelIndex == 8) {
                        slot = 1;
                    }
                    if (levelIndex == 12) {
                        slot = 2;
                    }
                    if (levelIndex == 16) {
                        slot = 3;
                    }
                    for (int bit = 0; bit < 9; bit++) {
                        solvedBits[slotIndices[slot]] |= 2 << bit;
                    }
                    MainCanvas.saveRecord(3);
                }
                return;
            // Entering the ten-picture selector starts on the last played picture.
            case 13:
                releaseImages(false);
                loadHeaderImage();
                cursor = selectedIndex;
                loadLevelSprites(levelIndex);
                caption = MainCanvas.strings[15 + levelIndex];
                screenState = 14;
                MainCanvas.resetScroll();
                return;
            // Ten-picture selector: left and right move the cursor with wrap-around between 0 and
            // 9; any key first dismisses a visible hint.
            case 14:
                releaseImages(false);
                if (MainCanvas.hintVisible && MainCanvas.consumeAnyKey()) {
                    MainCanvas.hintVisible = false;
                }
                if (MainCanvas.consumeKey(4)) {
                    cursor--;
                }
                if (MainCanvas.consumeKey(8)) {
                    cursor++;
                }
                if (cursor < 0) {
                    cursor = 9;
                }
                if (cursor > 9) {
                    cursor = 0;
                }
                // When checkPendingKey(1) reports true, all ten pictures of the level are marked
                // solved with a best time of 3600000 ms, which formatTime shows as 1:00:00, and
                // the current score, then saved.
                if (MainCanvas.checkPendingKey(1)) {
                    if (levelType >= 0) {
                        for (int i = 0; i < 10; i++) {
                            solvedBits[levelIndex] |= 2 << i;
                            bestTimes[levelIndex * 10 + i] = 3600000;
                            bestScores[levelIndex * 10 + i] = score;
                        }
                    }
                    MainCanvas.saveRecord(3);
                }
                if (!MainCanvas.consumeKey(16) && !MainCanvas.consumeKey(64)) {
                    return;
                }
                // Demo builds refuse pictures 5 and above of level 2 and show the hint instead.
                if (MainCanvas.isDemo() && levelIndex == 2 && cursor > 4) {
                    MainCanvas.hintVisible = true;
                    return;
                }
                selectLevel(levelIndex, cursor);
                return;
            default:
                return;
        }
        // Shared play code. Marking and cursor movement are blocked while a tutorial panel, a
        // result, an out-of-lives message or a running transition is showing.
        resetClip();
        if (!panelVisible && !resultShown && !outOfLives && transitionStep == 0) {
            // step is cellWidth on both axes, which is correct because cellHeight always equals
            // it.
            int step = cellWidth;
            // Fill key. It acts only on an undecided cell, so holding it can fill along a path but
            // never changes a decided cell. A solution cell is filled, its column and row are
            // checked, and the puzzle may finish; any other cell is crossed instead, the cursor
            // flashes and the score drops, or in the tutorial pendingReset is set.
            if (!markedThisTouch && MainCanvas.isKeyHeld(16448)) {
                MainCanvas.unsavedChanges = true;
                if (getCellState(cursorCol, cursorRow) == 0) {
                    if (solution[cursorCol][cursorRow] == 1) {
                        setCellState(cursorCol, cursorRow, 1);
                        // isLineSatisfied with true tests the cursor's column, whose flag lives in
                        // rowSolved; with false it tests the row, flagged in colSolved.
                        if (isLineSatisfied(cursorCol, true)) {
                            rowSolved[cursorCol] = true;
                            rowCluesDirty = true;
                        }
                        if (isLineSatisfied(cursorRow, false)) {
                            colSolved[cursorRow] = true;
                            colCluesDirty = true;
                        }
                        updateMiniMap(false);
                        // Outside the tutorial and the editor, filling the last solution cell
                        // starts the solved transition.
                        if (!tutorialMode && isSolved() && MainCanvas.menuMode != 2) {
                            transitionStep = 1;
                            resultShown = true;
                        }
                        MainCanvas.effects[MainCanvas.nextEffect()].spawn(cursorCol, cursorRow, (byte) 1, 10, 2);
                    } else {
                        MainCanvas.effects[MainCanvas.nextEffect()].spawn(cursorCol, cursorRow, (byte) 0, cellWidth,
                                cellWidth / 5);
                        setCellState(cursorCol, cursorRow, 2);
                        markedThisTouch = true;
                        flashTicks = 0;
                        if (tutorialMode) {
                            pendingReset = true;
                        } else {
                            mistakeCount++;
                            // With a starting score of 6, the sixth wrong fill brings it to 0 and
                            // ends the puzzle; the clamp keeps it from going negative.
                            if (--score < 1) {
                                score = 0;
                                outOfLives = true;
                            }
                        }
                    }
                    refreshHints();
                }
                if (MainCanvas.isKeyHeld(64)) {
                    MainCanvas.clearKeys();
                }
            }
            // A wrong fill restarts flashTicks at 0, so cursorFlash is true for the next 5 ticks
            // and the clue strips draw the cursor line in errorColor.
            if (flashTicks < 5) {
                flashTicks++;
                cursorFlash = true;
            } else {
                cursorFlash = false;
            }
            // The lock set by a wrong fill lasts until the fill key is released.
            if (markedThisTouch && !MainCanvas.isKeyHeld(16448)) {
                markedThisTouch = false;
            }
            // Cross key. On its first tick the mode is chosen from the cell under the cursor,
            // crossing for an undecided cell and erasing for a crossed one, and none on a filled
            // cell. While the key stays held, each non-filled cell the cursor reaches is crossed
            // or cleared, so dragging never changes a filled cell. In the editor the key clears
            // the cell instead.
            if (MainCanvas.isKeyHeld(16)) {
                if (MainCanvas.menuMode != 2) {
                    if (dragMode == 0) {
                        if (getCellState(cursorCol, cursorRow) == 0) {
                            dragMode = crossMode;
                        }
                        if (getCellState(cursorCol, cursorRow) == 2) {
                            dragMode = eraseMode;
                        }
                    } else if (getCellState(cursorCol, cursorRow) != 1) {
                        if (dragMode == crossMode) {
                            setCellState(cursorCol, cursorRow, 2);
                            if (cursorCol != lastMarkX || cursorRow != lastMarkY) {
                                lastMarkX = cursorCol;
                                lastMarkY = cursorRow;
                            }
                        }
                        if (dragMode == eraseMode) {
                            setCellState(cursorCol, cursorRow, 0);
                        }
                        refreshHints();
                    }
                } else {
                    MainCanvas.unsavedChanges = true;
                    setCellState(cursorCol, cursorRow, 0);
                    updateMiniMap(false);
                }
            }
            if (!MainCanvas.isKeyHeld(16)) {
                dragMode = 0;
            }
            // Cursor movement waits while the wrong-fill lock holds. One direction is handled per
            // tick, each move is one cell and stops at the grid edges, and codes 256, 512, 1024
            // and 2048 move up-left, up-right, down-left and down-right. The strip whose highlight
            // moves is marked dirty.
            if (!markedThisTouch) {
                // The position before the move is kept for the tutorial warning, which can revert
                // it.
                prevSelX = selX;
                prevSelY = selY;
                if (MainCanvas.consumeKey(4) || MainCanvas.isKeyRepeating(4)) {
                    if (selX > 0) {
                        selX -= step;
                    }
                    rowCluesDirty = true;
                } else if (MainCanvas.consumeKey(8) || MainCanvas.isKeyRepeating(8)) {
                    if (selX < (gridCols - 1) * cellWidth) {
                        selX += step;
                    }
                    rowCluesDirty = true;
                } else if (MainCanvas.consumeKey(1) || MainCanvas.isKeyRepeating(1)) {
                    if (selY > 0) {
                        selY -= step;
                    }
                    colCluesDirty = true;
                } else if (MainCanvas.consumeKey(2) || MainCanvas.isKeyRepeating(2)) {
                    if (selY < (gridRows - 1) * cellHeight) {
                        selY += step;
                    }
                    colCluesDirty = true;
                } else if (MainCanvas.consumeKey(256) || MainCanvas.isKeyRepeating(256)) {
                    if (selX > 0) {
                        selX -= step;
                    }
                    if (selY > 0) {
                        selY -= step;
                    }
                    colCluesDirty = true;
                    rowCluesDirty = true;
                } else if (MainCanvas.consumeKey(512) || MainCanvas.isKeyRepeating(512)) {
                    if (selX < (gridCols - 1) * cellWidth) {
                        selX += step;
                    }
                    if (selY > 0) {
                        selY -= step;
                    }
                    colCluesDirty = true;
                    rowCluesDirty = true;
                } else if (MainCanvas.consumeKey(1024) || MainCanvas.isKeyRepeating(1024)) {
                    if (selX > 0) {
                        selX -= step;
                    }
                    if (selY < (gridRows - 1) * cellHeight) {
                        selY += step;
                    }
                    colCluesDirty = true;
                    rowCluesDirty = true;
                } else if (MainCanvas.consumeKey(2048) || MainCanvas.isKeyRepeating(2048)) {
                    if (selX < (gridCols - 1) * cellWidth) {
                        selX += step;
                    }
                    if (selY < (gridRows - 1) * cellHeight) {
                        selY += step;
                    }
                    colCluesDirty = true;
                    rowCluesDirty = true;
                }
                // Records what the newly selected cell holds, for the tutorial undo.
                cursorCellState = cellState[selX / cellWidth][selY / cellHeight];
            }
        }
        layoutDone = true;
        // Zoom animation: while targetCellSize differs from cellWidth, the cell size moves by
        // zoomStep each tick, the layout and offscreen images are rebuilt, the cursor keeps its
        // cell and the view recentres.
        if (targetCellSize != cellWidth) {
            // The zoom snaps back to minCellSize after the result zoom (rescaled) or when a
            // shrinking step would pass the target; e.g. with target 10 and step -5, size 12 is
            // below 15, so it becomes 10 instead of 7.
            if (rescaled || !resultShown && zoomStep < 0 && cellWidth < targetCellSize - zoomStep) {
                rescaled = false;
                zoomStep = 0;
                cellWidth = minCellSize;
                cellHeight = minCellSize;
                targetCellSize = cellWidth;
            }
            cellWidth += zoomStep;
            cellHeight += zoomStep;
            computeLayout();
            selX = cursorCol * cellWidth;
            selY = cursorRow * cellHeight;
            centerView();
            invalidateAll();
        } else if (MainCanvas.consumeKey(4096)) {
            if (targetCellSize >= minCellSize && targetCellSize < maxCellSize - 1) {
                zoomStep = 5;
                targetCellSize += 5;
            } else {
                zoomStep = -5;
                targetCellSize = minCellSize;
            }
        }
        // When checkPendingKey(0) reports true in a normal game, the puzzle is finished as solved
        // at once and startTime moves back 1800000 ms, so the recorded time gains 30 minutes.
        if (!tutorialMode && !MainCanvas.isDemo() && MainCanvas.menuMode != 2 && MainCanvas.checkPendingKey(0)) {
            updateMiniMap(false);
            transitionStep = 1;
            resultShown = true;
            startTime -= 1800000L;
            return;
        }
        // Solved transition, advanced one step per tick in the order 1, 2, 3, 5, 4.
        if (resultShown) {
            switch (transitionStep) {
                // Step 1 keeps the board image, drops the strips and shrinks the cells one pixel
                // per tick toward the type's minimum size. Once there, the picture is recorded as
                // solved and, for types other than 2, completion, mistake and time totals are
                // updated.
                case 1:
                    releaseImages(true);
                    GameBase.control(3, 5);
                    zoomStep = -1;
                    targetCellSize = cellSizeRanges[levelType << 1];
                    if (cellWidth <= targetCellSize) {
                        dirty = true;
                        transitionStep = 2;
                        if (resultShown) {
                            solvedBits[levelIndex] |= 2 << selectedIndex;
                            // checkAllSolved runs after the new bit is set, so solving the last
                            // picture makes solvedOnce true for state 4 to act on.
                            solvedOnce = checkAllSolved();
                            if (levelType != 2) {
                                completedCount++;
                                totalMistakes += mistakeCount;
                                lastElapsed = System.currentTimeMillis() - startTime;
                                totalTime += lastElapsed;
                            }
                            MainCanvas.releaseResources();
                        }
                    }
                    break;
                // Step 2 replaces the player's marks with the solution, which removes every cross,
                // clears the solved flags, starts the fade, and measures how far the board must
                // slide to be centred without its clue strip.
                case 2:
                    rowSolved = new boolean[gridCols];
                    colSolved = new boolean[gridRows];
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            cellState[col][row] = solution[col][row];
                        }
                    }
                    isFading = true;
                    // E.g. boardX 70, canvas width 176 and a 10 by 10 board of 10-pixel cells give
                    // 70 - (176 - 100) / 2 = 32 ticks of sliding.
                    shiftCounter = boardX - (MainCanvas.getCanvasWidth() - gridCols * cellWidth >> 1);
                    selX = 0;
                    selY = 0;
                    dirty = true;
                    transitionStep = 3;
                    break;
                // Step 3 slides the board one pixel up and left per tick while fade rises by 4
                // percent; then the fade is completed and, outside the tutorial, the picture is
                // scaled to the current cell size.
                case 3:
                    if (--shiftCounter >= 0) {
                        boardX--;
                        boardY--;
                        fade += 4;
                        break;
                    }
                    dirty = true;
                    revealHeight = 0;
                    fade = 100;
                    if (!tutorialMode) {
                        buildPreview(cellIcons[pictureIndex()], cellWidth);
                    }
                    dirty = true;
                    transitionStep = 5;
                    break;
                // Step 4 shrinks the cells one pixel per tick toward the type's final size,
                // rebuilding the scaled picture each tick to match. When done it stores a new best
                // time and score if the time beats the record or none exists, builds the message
                // and moves to the result screen.
                case 4: {
                    dirty = true;
                    releaseImages(false);
                    zoomStep = -1;
                    targetCellSize = finalCellSizes[levelType];
                    cellImage = null;
                    if (!tutorialMode) {
                        buildPreview(cellIcons[pictureIndex()], cellWidth);
                    }
                    // True while cellWidth is still above the target, so the step repeats until
                    // the size is reached.
                    if (cellWidth != targetCellSize && cellWidth >= targetCellSize) {
                        break;
                    }
                    rescaled = true;
                    // Types 2 and 3 get the plain solved text, without name, time or score.
                    if (levelType != 2 && levelType != 3) {
                        String timeLabel;
                        String scoreLabel;
                        if (GameBase.useEmbeddedFonts && GameBase.fontFlags[3] == 0) {
                            timeLabel = "@ ";
                            scoreLabel = "$ ";
                        } else {
                            timeLabel = new StringBuffer().append(MainCanvas.strings[127]).append(" ").toString();
                            scoreLabel = new StringBuffer().append(MainCanvas.strings[128]).append(" ").toString();
                        }
                        int recordIndex = levelIndex * 10 + selectedIndex;
                        // A stored time of 0 means no record yet, so the first solve of a picture
                        // sets it.
                        boolean newRecord = bestTimes[recordIndex] == 0 || lastElapsed < bestTimes[recordIndex];
                        if (newRecord) {
                            bestTimes[recordIndex] = (int) lastElapsed;
                            bestScores[recordIndex] = score;
                        }
                        String name = levelNameFor(levelIndex, selectedIndex);
                        // The message holds the picture name (left out when levelNameFor returned
                        // its empty default), the solved text, the new-record text when set, then
                        // the time and score lines.
                        showMessage(new StringBuffer()
                                .append(name != "" ? new StringBuffer().append(name).append("\n").toString() : "")
                                .append(MainCanvas.strings[124]).append("\n")
                                .append(newRecord ? new StringBuffer().append(MainCanvas.strings[126]).append("\n").toString()
                                        : "")
                                .append(timeLabel).append(formatTime(lastElapsed)).append("\n").append(scoreLabel)
                                .append(score).toString());
                        MainCanvas.menuMode = 0;
                    } else {
                        showMessage(MainCanvas.strings[124]);
                    }
                    MainCanvas.clearKeys();
                    screenState = 4;
                    MainCanvas.clearKeys();
                    MainCanvas.saveRecord(3);
                    break;
                }
                case 5:
                    // Step 5 reveals the picture half a cell per tick; e.g. 15 rows of 10-pixel
                    // cells need revealHeight above 151, reached after 31 ticks, before step 4
                    // runs.
                    if ((revealHeight += cellHeight / 2) > gridRows * cellHeight + 1) {
                        dirty = true;
                        transitionStep = 4;
                    }
                    break;
                default:
                    break;
            }
        }
        // The cursor cell is derived from its pixel position after input and zoom have run.
        cursorCol = selX / cellWidth;
        cursorRow = selY / cellHeight;
        // The view moves by scrollStep per tick toward the scroll that centres the cursor.
        if (scrollX < targetScrollX()) {
            scrollX += scrollStep;
        }
        if (scrollX > targetScrollX()) {
            scrollX -= scrollStep;
        }
        if (scrollY < targetScrollY()) {
            scrollY += scrollStep;
        }
        if (scrollY > targetScrollY()) {
            scrollY -= scrollStep;
        }
        // The step is a quarter cell while the cursor is at least two cells inside the view on
        // every side and half a cell otherwise; e.g. with 20-pixel cells it is 5 or 10 pixels.
        if (selX - viewWidth + cellWidth * 3 <= scrollX && selY - viewHeight + cellHeight * 3 <= scrollY
                && selX - (cellWidth << 1) >= scrollX && selY - (cellHeight << 1) >= scrollY) {
            scrollStep = cellWidth / 4;
        } else {
            scrollStep = cellWidth / 2;
        }
        // Hard limits then keep the cursor cell fully inside the view whatever the easing did, and
        // the scroll never goes below 0.
        if (selX - viewWidth + cellWidth > scrollX) {
            scrollX = selX - viewWidth + cellWidth;
        }
        if (selX < scrollX) {
            scrollX = selX;
        }
        if (selY - viewHeight + cellHeight > scrollY) {
            scrollY = selY - viewHeight + cellHeight;
        }
        if (selY < scrollY) {
            scrollY = selY;
        }
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        // All 150 effect slots update each tick; once the puzzle ends, slots in state 1 are
        // stopped.
        for (int i = 0; i < 150; i++) {
            MainCanvas.effects[i].update();
            if ((resultShown || outOfLives) && MainCanvas.effects[i].state == 1) {
                MainCanvas.effects[i].state = 0;
            }
        }
        // Out of lives: the failure count rises for types other than 2, the board zooms out to its
        // minimum size, and the out-of-lives message appears in state 5.
        if (outOfLives) {
            GameBase.control(3, 6);
            if (levelType != 2) {
                timeoutCount++;
            }
            zoomStep = -5;
            targetCellSize = minCellSize;
            showMessage(MainCanvas.strings[125]);
            screenState = 5;
            MainCanvas.clearKeys();
            return;
        }
    }

    /**
     * Loads the selector header sprite the first time it is needed after being dropped.
     */
    private static void loadHeaderImage() {
        if (headerImage == null) {
            headerImage = new Sprite(MainCanvas.loadResource(65542));
        }
    }

    /**
     * Loads the sheet of 30 by 30 icons for the current level's icon set, used by the 3 by 3 grid.
     */
    private static void loadLevelIcons() {
        int iconSet = menuLayout[(levelIndex << 1) + 1];
        cellIcons = new Sprite(MainCanvas.loadResource(iconSet + 65548)).split(30, 30);
    }

    /**
     * Returns a picture's name from blocks of ten string entries per level: levels 0, 1 and 2
     * start at 172, 182 and 192, and the other ten-picture levels follow from 202 to 292 in level
     * order; type-3 levels and level 17 get the empty default. E.g. level 1, picture 3 reads entry
     * 185.
     */
    private static String levelNameFor(int level, int picture) {
        String name = "";
        if (levelType == 3 || MainCanvas.menuMode == 1) {
            name = "";
        }
        switch (level) {
            case 0:
            case 1:
            case 2:
                name = MainCanvas.strings[level * 10 + 172 + picture];
                break;
            case 3:
                name = MainCanvas.strings[picture + 202];
                break;
            case 5:
                name = MainCanvas.strings[picture + 212];
                break;
            case 6:
                name = MainCanvas.strings[picture + 222];
                break;
            case 7:
                name = MainCanvas.strings[picture + 232];
                break;
            case 9:
                name = MainCanvas.strings[picture + 242];
                break;
            case 10:
                name = MainCanvas.strings[picture + 252];
                break;
            case 11:
                name = MainCanvas.strings[picture + 262];
                break;
            case 13:
                name = MainCanvas.strings[picture + 272];
                break;
            case 14:
                name = MainCanvas.strings[picture + 282];
                break;
            case 15:
                name = MainCanvas.strings[picture + 292];
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Leaves tutorial mode and clears its panel and line highlights; render calls it on entry to
     * every other puzzle.
     */
    public static void resetTutorial() {
        tutorialMode = false;
        pendingReset = false;
        panelVisible = false;
        hasHint = false;
        markedRows = null;
        markedCols = null;
    }

    /**
     * Replaces the tutorial menu with a text menu inside the panel, 10 pixels narrower than it,
     * and makes it current.
     */
    private static void showTutorialText(String text) {
        MainCanvas.setMenu(MainCanvas.tutorialMenu = MainCanvas.makeTextMenuFull("", text, null, null, panelX, panelY,
                panelWidth - 10, false, 3));
    }

    /**
     * Sets the tutorial step with its text and highlights. Text steps show the panel; steps 4, 6,
     * 9 and 12 hide it so the player can mark cells; step 14 ends the tutorial in normal play with
     * the game menu; step 20 is the warning after a wrong move.
     */
    private static void setTutorialStep(int step) {
        tutorialStep = step;
        switch (step) {
            case 0:
                showTutorialText(MainCanvas.strings[130]);
                themeIndex = slotSeven;
                tutorialMode = true;
                panelVisible = true;
                hasHint = false;
                markedRows = null;
                markedCols = null;
                return;
            case 1:
                showTutorialText(MainCanvas.strings[131]);
                return;
            case 2:
                showTutorialText(MainCanvas.strings[132]);
                panelVisible = true;
                hasHint = false;
                return;
            case 3:
                showTutorialText(MainCanvas.strings[133]);
                panelVisible = true;
                hasHint = false;
                markedRows = null;
                markedCols = null;
                // Step 3 highlights column 2, the target of step 4.
                markedRows = new byte[]{2};
                return;
            case 4:
                panelVisible = false;
                return;
            case 5:
                showTutorialText(MainCanvas.strings[134]);
                panelVisible = true;
                markedRows = null;
                markedCols = null;
                // Step 5 highlights row 2, the target of step 6.
                markedCols = new byte[]{2};
                return;
            case 6:
                panelVisible = false;
                return;
            case 7:
                showTutorialText(MainCanvas.strings[135]);
                panelVisible = true;
                markedRows = null;
                markedCols = null;
                // Columns 0 and 4 and rows 0 and 3 are highlighted; every cross asked for in step
                // 9 lies in these lines.
                markedRows = new byte[]{0, 4};
                markedCols = new byte[]{0, 3};
                return;
            case 8:
                showTutorialText(MainCanvas.strings[136]);
                panelVisible = true;
                hasHint = false;
                return;
            case 9:
                panelVisible = false;
                return;
            case 10:
                showTutorialText(MainCanvas.strings[137]);
                panelVisible = true;
                markedRows = null;
                markedCols = null;
                return;
            case 11:
                showTutorialText(MainCanvas.strings[138]);
                panelVisible = true;
                // Columns 1 and 3 hold the cells filled in step 12.
                markedRows = new byte[]{1, 3};
                return;
            case 12:
                panelVisible = false;
                return;
            case 13:
                GameBase.control(3, 5);
                showTutorialText(MainCanvas.strings[139]);
                panelVisible = true;
                markedRows = null;
                markedCols = null;
                return;
            case 14:
                panelVisible = false;
                hasHint = false;
                screenState = 2;
                GameBase.control(3, 0);
                MainCanvas.setMenu(MainCanvas.gameMenu);
                break;
            case 20:
                faceState = 3;
                showTutorialText(MainCanvas.strings[140]);
                panelVisible = true;
                return;
            default:
                break;
        }
    }

    /**
     * Returns true when levels 0 to 16 are all complete: nine pictures for type-3 levels, bits 1
     * to 9 summing to 1022, and ten for the others, bits 1 to 10 summing to 2046. Level 17 is not
     * checked, and each mask must equal the value exactly.
     */
    public static boolean checkAllSolved() {
        for (int level = 0; level < 17; level++) {
            if (menuLayout[level << 1] == 3) {
                if (solvedBits[level] != 1022) {
                    return false;
                }
            } else if (solvedBits[level] != 2046) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a framed panel: side and edge sprites are tiled just outside the rectangle, each run
     * clipped to the panel's length so the last tile is cut off, the inside is filled with color,
     * and corners and centre marks are drawn last over the tile ends. The clip is left as the full
     * canvas.
     */
    public static void drawFrame(Graphics target, int x, int y, int width, int height, int color) {
        short sideWidth = sideBorders[0].width;
        short sideHeight = sideBorders[0].height;
        target.setClip(x - sideWidth, y, width + (sideWidth << 1), height);
        // The tile count rounds up: a 50-pixel side with 16-pixel tiles needs 3 + 1 = 4 tiles.
        for (int i = 0; i < height / sideHeight + (height % sideHeight == 0 ? 0 : 1); i++) {
            sideBorders[0].draw(target, x - sideWidth, y + i * sideHeight);
            sideBorders[1].draw(target, x + width, y + i * sideHeight);
        }
        short edgeWidth = topBorders[0].width;
        short edgeHeight = topBorders[0].height;
        target.setClip(x, y - edgeHeight, width, height + (edgeHeight << 1));
        for (int i = 0; i < width / edgeWidth + (width % edgeWidth == 0 ? 0 : 1); i++) {
            topBorders[0].draw(target, x + i * edgeWidth, y - edgeHeight);
            topBorders[1].draw(target, x + i * edgeWidth, y + height);
        }
        target.setClip(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
        target.setColor(color);
        target.fillRect(x, y, width, height);
        short cornerWidth = cornerBorders[0].width;
        short cornerHeight = cornerBorders[0].height;
        cornerBorders[0].draw(target, x - cornerWidth, y - cornerHeight);
        cornerBorders[1].draw(target, x + width, y - cornerHeight);
        cornerBorders[2].draw(target, x - cornerWidth, y + height);
        cornerBorders[3].draw(target, x + width, y + height);
        int markX = x + (width - centerMarks[0].width >> 1);
        centerMarks[0].draw(target, markX, y - centerMarks[0].height);
        centerMarks[1].draw(target, markX, y + height);
    }

    /**
     * Restores a full-canvas clip on the Graphics that render stored; the play code in updateLogic
     * calls it too, so it relies on a frame having been rendered.
     */
    private static void resetClip() {
        graphics.setClip(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
    }

    /**
     * Marks the board and both clue strips for repainting on the next drawBoard.
     */
    public static void invalidateAll() {
        boardDirty = true;
        colCluesDirty = true;
        rowCluesDirty = true;
    }

    /**
     * Draws the play screen back to front: background, cached board, clue strips, bottom bar,
     * confirm key, cursor frame, the minimap corner, effects and status bar. The board and strip
     * images are repainted only when their dirty flags are set, and each strip follows only one
     * scroll axis so the clues stay beside their lines.
     */
    public static void drawBoard() {
        resetClip();
        graphics.setColor(palettes[themeIndex][0]);
        if (isFading) {
            graphics.setColor(blendColor(palettes[themeIndex][0], 0, fade));
        }
        graphics.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
        // Board cache: the cross colour fills the base, filled cells take the fill colour, crossed
        // cells get an X inset 2 pixels, and thin grid lines mark each cell's left and top edges.
        if (boardDirty) {
            if (boardGraphics != null) {
                Graphics board = boardGraphics;
                board.setColor(palettes[themeIndex][crossIndex]);
                board.fillRect(0, 0, cellWidth * gridCols, cellHeight * gridRows);
                int cellY = 0;
                for (int row = 0; row < gridRows; row++) {
                    for (int col = 0; col < gridCols; col++) {
                        int state = getCellState(col, row);
                        int cellX = col * cellWidth;
                        cellY = row * cellHeight;
                        switch (state) {
                            case 1:
                                board.setColor(palettes[themeIndex][fillIndex]);
                                board.fillRect(cellX, cellY, cellWidth, cellHeight);
                                break;
                            case 2: {
                                board.setColor(errorColor);
                                int left = cellX + 2;
                                int top = cellY + 2;
                                int right = cellX + cellWidth - 2;
                                int bottom = cellY + cellHeight - 2;
                                board.drawLine(left, top, right, bottom);
                                board.drawLine(right, top, left, bottom);
                                break;
                            }
                            default:
                                break;
                        }
                        board.setColor(gridColor);
                        board.drawLine(cellX, 0, cellX, 0 + cellHeight * gridRows);
                    }
                    board.setColor(gridColor);
                    board.drawLine(0, cellY, 0 + cellWidth * gridCols, cellY);
                }
                // heavier lines every five cells
                board.setColor(0);
                // Heavy lines go on every fifth boundary including the outer edges, because the
                // loops run one past the last cell; e.g. 15 cells give lines at 0, 5, 10 and 15.
                for (int row = 0; row < gridRows + 1; row++) {
                    for (int col = 0; col < gridCols + 1; col++) {
                        if (col % 5 == 0) {
                            int lineX = col * cellWidth;
                            board.drawLine(lineX, 0, lineX, 0 + cellHeight * gridRows);
                        }
                    }
                    if (row % 5 == 0) {
                        int lineY = row * cellHeight;
                        board.drawLine(0, lineY, cellWidth * gridCols, lineY);
                    }
                }
            }
            boardDirty = false;
        }
        if (boardImage != null) {
            // The board image is offset by the scroll, so its top-left cell sits at boardX, boardY
            // when unscrolled.
            graphics.drawImage(boardImage, boardX - scrollX, boardY - scrollY, 0);
        }
        if (MainCanvas.menuMode != 2) {
            if (markedRows != null || markedCols != null) {
                stepBlink(7);
            }
            // Left strip cache, one band per row: alternating background, the cursor row in
            // cursorColor or errorColor while flashing, blinking tutorial rows, then the row's
            // clues right-aligned. Clues already matched from an edge (colMarks) and whole
            // complete rows use font 5.
            if (colCluesDirty) {
                if (colClueGraphics != null) {
                    Graphics strip = colClueGraphics;
                    int lineHeight = TextRenderer.heights[4];
                    int font = 4;
                    for (int row = 0; row < gridRows + 1; row++) {
                        if (row > -1 && row < colClues.length) {
                            int rowY = row * cellHeight;
                            if (row % 2 == 0) {
                                strip.setColor(palettes[themeIndex][0]);
                                if (isFading) {
                                    strip.setColor(blendColor(palettes[themeIndex][0], 0, fade));
                                }
                            } else {
                                strip.setColor(palettes[themeIndex][altRowIndex]);
                                if (isFading) {
                                    strip.setColor(blendColor(palettes[themeIndex][altRowIndex], 0, fade));
                                }
                            }
                            if (isCursorVisible() && cursorRow == row) {
                                if (cursorFlash) {
                                    strip.setColor(errorColor);
                                } else {
                                    strip.setColor(cursorColor);
                                }
                            }
                            if (markedCols != null) {
                                for (int i = 0; i < markedCols.length; i++) {
                                    if (markedCols[i] == row) {
                                        strip.setColor(blendColor(12008822, 16751285, blinkPhase));
                                    }
                                }
                            }
                            strip.fillRect(0, rowY, clueStripWidth, cellHeight);
                            strip.setColor(palettes[themeIndex][clueIndex]);
                            if (isFading) {
                                strip.setColor(blendColor(palettes[themeIndex][clueIndex], 0, fade));
                            }
                            strip.drawLine(clueStripWidth - 1, 0, clueStripWidth - 1, cellWidth * gridCols);
                            if (colSolved[row]) {
                                font = 5;
                            }
                            if (!isFading && row < gridRows) {
                                int offset = 0;
                                // Clues are drawn last to first, each placed left of the previous
                                // one; e.g. {3, 1, 0}: index 2 is 0 and skipped, "1 " goes at the
                                // right edge and "3 " left of it. A row whose first clue is 0
                                // shows "0 ".
                                for (int clue = colClues[row].length - 1; clue > -1; clue--) {
                                    if (!colSolved[row]) {
                                        if (hasBit(colMarks[row], clue)) {
                                            font = 5;
                                        } else {
                                            font = 4;
                                        }
                                        if (resultShown) {
                                            font = 4;
                                        }
                                    }
                                    if (colClues[row][clue] != 0) {
                                        String text = new StringBuffer().append(colClues[row][clue]).append(" ").toString();
                                        offset += TextRenderer.measure(font, text);
                                        TextRenderer.draw(font, strip, text, clueStripWidth - smallPadding - offset,
                                                rowY + (cellHeight - lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                                    } else if (clue == 0) {
                                        TextRenderer.draw(font, strip, "0 ", clueStripWidth - smallPadding,
                                                rowY + (cellHeight - lineHeight >> 1), Graphics.TOP | Graphics.RIGHT);
                                    }
                                }
                            }
                        }
                    }
                }
                colCluesDirty = false;
            }
            if (rowCluesDirty) {
                if (rowClueGraphics != null) {
                    // drawRowClues repaints the top strip one column band at a time.
                    drawRowClues(rowClueGraphics);
                }
                rowCluesDirty = false;
            }
            // highlighted lines keep blinking, so redraw them every frame
            if (markedRows != null) {
                rowCluesDirty = true;
            }
            if (markedCols != null) {
                colCluesDirty = true;
            }
            // The strips are hidden while fading; the left strip follows only the vertical scroll
            // and the top strip only the horizontal one, placed below the header.
            if (!isFading) {
                graphics.setClip(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
                if (colClueImage != null) {
                    graphics.drawImage(colClueImage, boardX - clueStripWidth, boardY - scrollY,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (rowClueImage != null) {
                    graphics.drawImage(rowClueImage, boardX - scrollX, headerHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // When MainCanvas.state is 100 outside the selectors, a band of background colour covers
        // the area of the bottom bar.
        if (MainCanvas.state == 100 && screenState != 12 && screenState != 14) {
            graphics.setColor(palettes[themeIndex][0]);
            int barY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height;
            graphics.fillRect(0, barY, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight() - barY);
        }
        resetClip();
        // The confirm-key sprite is drawn except in states 6 and 7, after a solve, and on tutorial
        // text steps.
        if (screenState != 6 && screenState != 7 && !resultShown
                && !(tutorialMode && tutorialStep != 4 && tutorialStep != 6 && tutorialStep != 12)) {
            MainCanvas.getCanvasWidth();
            MainCanvas.getCanvasHeight();
            int keyX;
            int keyY;
            if (MainCanvas.softkeysRight) {
                keyX = MainCanvas.getCanvasWidth() - MainCanvas.sprites[0].width - 1;
                if (!MainCanvas.softkeyReversed) {
                    keyY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height - MainCanvas.okOffset;
                } else {
                    keyY = 1 + MainCanvas.softkeyHeight + MainCanvas.backOffset;
                }
            } else if (MainCanvas.softkeysLeft) {
                keyX = 1;
                if (!MainCanvas.softkeyReversed) {
                    keyY = 1 + MainCanvas.softkeyHeight + MainCanvas.okOffset;
                } else {
                    keyY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height - MainCanvas.okOffset;
                }
            } else {
                if (!MainCanvas.softkeyReversed) {
                    keyX = 1 + MainCanvas.okOffset;
                } else {
                    keyX = MainCanvas.getCanvasWidth() - MainCanvas.sprites[0].width - 1 - MainCanvas.okOffset;
                }
                keyY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height;
            }
            MainCanvas.sprites[6].draw(graphics, keyX, keyY);
        }
        resetClip();
        // Cursor frame, drawn when no hint selection is running: a ring of thickness cellWidth / 5
        // around the cell, over a black copy offset down-right by 2 pixels, or 1 when the ring is
        // 1 pixel thick. E.g. 20-pixel cells give a 4-pixel ring, 28 pixels across, starting 4
        // pixels up and left of the cell.
        if (selectTries == 0 && isCursorVisible()) {
            int frameX = boardX + selX - scrollX - cellWidth / 5;
            int frameY = boardY + selY - scrollY - cellHeight / 5;
            int thickness = cellWidth / 5;
            int shadow = 2;
            if (thickness == 1) {
                shadow = 1;
            }
            int frameWidth = cellWidth + (cellWidth / 5 << 1);
            int frameHeight = cellHeight + (cellHeight / 5 << 1);
            graphics.setColor(0);
            graphics.fillRect(shadow + frameX, shadow + frameY, thickness, frameHeight);
            graphics.fillRect(shadow + frameX + frameWidth - thickness, shadow + frameY, thickness, frameHeight);
            graphics.fillRect(shadow + frameX + thickness, shadow + frameY, frameWidth - (thickness << 1), thickness);
            graphics.fillRect(shadow + frameX + thickness, shadow + frameY + frameHeight - thickness,
                    frameWidth - (thickness << 1), thickness);
            graphics.setColor(cursorColor);
            graphics.fillRect(frameX, frameY, thickness, frameHeight);
            graphics.fillRect(frameX + frameWidth - thickness, frameY, thickness, frameHeight);
            graphics.fillRect(frameX + thickness, frameY, frameWidth - (thickness << 1), thickness);
            graphics.fillRect(frameX + thickness, frameY + frameHeight - thickness, frameWidth - (thickness << 1),
                    thickness);
        }
        resetClip();
        // The minimap is centred horizontally in the left strip's column and vertically between
        // the header and boardY; a rectangle over it marks the visible cells and a filled square
        // marks the cursor.
        int mapX = boardX - clueStripWidth + (clueStripWidth - gridCols * cellPixelSize >> 1);
        int mapY = boardY - headerHeight - miniMapImage.getHeight() >> 1;
        graphics.setColor(palettes[themeIndex][altRowIndex]);
        if (isFading) {
            graphics.setColor(blendColor(palettes[themeIndex][altRowIndex], 0, fade));
        }
        // The strips are drawn at scrolled positions, so the left strip slides up into this corner
        // and the top strip slides left into it; this fill covers those parts each frame.
        graphics.fillRect(boardX - clueStripWidth, 0, clueStripWidth, boardY);
        if (!isFading && MainCanvas.state == 100 && screenState != 12 && screenState != 14) {
            graphics.setColor(palettes[themeIndex][0]);
            graphics.fillRect(0, 0, boardX - clueStripWidth, boardY);
            graphics.setColor(palettes[themeIndex][altRowIndex]);
        }
        if (!isFading) {
            graphics.drawImage(miniMapImage, mapX, mapY + headerHeight, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(cursorColor);
        if (isFading) {
            graphics.setColor(blendColor(cursorColor, 0, fade));
        }
        // Scroll is turned into whole cells and then into minimap pixels; e.g. scrollX 45 with
        // 20-pixel cells and 2-pixel map cells gives column 2, 4 pixels in.
        int viewLeft = scrollX / cellWidth * cellPixelSize;
        int viewTop = scrollY / cellHeight * cellPixelSize;
        graphics.drawRect(mapX + viewLeft - 1, mapY + viewTop + headerHeight - 1, visibleCols * cellPixelSize + 1,
                visibleRows * cellPixelSize + 1);
        if (selectTries == 0 && isCursorVisible()) {
            graphics.setColor(cursorColor);
            if (isFading) {
                graphics.setColor(blendColor(cursorColor, 0, fade));
            }
            graphics.fillRect(mapX + cursorCol * cellPixelSize, mapY + cursorRow * cellPixelSize + headerHeight,
                    cellPixelSize, cellPixelSize);
        }
        for (int i = 0; i < 150; i++) {
            MainCanvas.effects[i].draw(graphics);
        }
        drawStatus();
    }

    /**
     * Starts a picture of a level: sets the theme, reads type and icon set from menuLayout, and
     * builds the resource id as a per-type base plus the icon set times the pictures per set (ten,
     * or nine for type 3) plus the picture. E.g. type 0 with icon set 1, picture 2, gives 65587 +
     * 10 + 2 = 65599.
     */
    public static void selectLevel(int level, int picture) {
        levelIndex = level;
        selectedIndex = picture;
        themeIndex = themeMap[levelIndex];
        int layoutIndex = level + level;
        levelType = menuLayout[layoutIndex];
        int resourceId = 0;
        switch (levelType) {
            case 0:
                resourceId = 65587 + menuLayout[layoutIndex + 1] * 10 + picture;
                break;
            case 1:
                resourceId = 65567 + menuLayout[layoutIndex + 1] * 10 + picture;
                break;
            case 2:
                resourceId = 65687 + menuLayout[layoutIndex + 1] * 10 + picture;
                break;
            case 3:
                resourceId = 65697 + menuLayout[layoutIndex + 1] * 9 + picture;
                break;
            default:
                break;
        }
        loadLevel(resourceId);
    }

    /**
     * Loads a puzzle and resets the session: builds solution and cellState from the resource or
     * the custom marks, resets the transition, sizes the cells for the type, creates the minimap,
     * computes clues and layout, centres the cursor, crosses empty lines, sets the score and
     * clears effects and cached pictures. It ends in screenState 0, so the next render chooses
     * tutorial, play or start menu.
     */
    public static void loadLevel(int resourceId) {
        levelResId = resourceId;
        invalidateAll();
        attempts++;
        mistakeCount = 0;
        // Built-in puzzles come from the resource unless a saved custom game is being rebuilt
        // (loadingBuiltin); editor and custom modes take the other branch.
        if (MainCanvas.menuMode == 0 && !loadingBuiltin) {
            try {
                byte[] data = MainCanvas.loadResource(resourceId);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                // The first short is the side length; the grid is square.
                short size = stream.readShort();
                cellState = new int[size][size];
                solution = new int[size][size];
                gridCols = cellState.length;
                gridRows = cellState[0].length;
                int row = 0;
                short rowBits;
                // one bit mask per row, terminated by -1
                while ((rowBits = stream.readShort()) != -1) {
                    for (int col = 0; col < gridCols; col++) {
                        // Each row mask has bit col set for a filled cell; e.g. mask 22 (binary
                        // 10110) fills columns 1, 2 and 4. Reading stops at the -1 terminator, and
                        // an exception ends the read, keeping the rows read so far.
                        if ((rowBits & 1 << col) == 1 << col) {
                            solution[col][row] = 1;
                        }
                    }
                    row++;
                }
                stream.close();
            } catch (Exception ex) {}
        } else {
            // Custom puzzles are squares of MainCanvas.customSize. In the editor path the solution
            // is all filled, so any fill counts as right, and cells start filled from
            // initialMarks; when playing or rebuilding a custom puzzle, initialMarks becomes the
            // solution. initialMarks uses bit col + 1, as hasBit reads.
            byte size = MainCanvas.customSize;
            cellState = new int[size][size];
            solution = new int[size][size];
            gridCols = cellState.length;
            gridRows = cellState[0].length;
            if (MainCanvas.useCustomData) {
                if (MainCanvas.menuMode != 1 && !loadingBuiltin) {
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            solution[col][row] = 1;
                            if (hasBit(initialMarks[row], col)) {
                                cellState[col][row] = 1;
                            }
                        }
                    }
                } else {
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            if (hasBit(initialMarks[row], col)) {
                                solution[col][row] = 1;
                            }
                        }
                    }
                }
            }
        }
        resultShown = false;
        isFading = false;
        transitionStep = 0;
        shiftCounter = 0;
        revealHeight = 0;
        fade = 0;
        // The tutorial puzzle is sized as type 2 and drawn with theme slotSeven and level 0's
        // sound value.
        if (levelResId == 65733) {
            levelType = 2;
        }
        // cellSizeRanges holds a minimum and a maximum per type at 2 * type and 2 * type + 1; play
        // starts at the minimum.
        minCellSize = cellSizeRanges[levelType << 1];
        maxCellSize = cellSizeRanges[(levelType << 1) + 1];
        cellWidth = minCellSize;
        cellHeight = minCellSize;
        targetCellSize = cellWidth;
        if (levelResId == 65733) {
            themeIndex = slotSeven;
            levelIndex = 0;
            GameBase.control(3, soundIds[0]);
        } else {
            GameBase.control(3, soundIds[levelIndex]);
        }
        cellPixelSize = miniMapScales[levelType];
        // The minimap starts as a plain field of the background colour, cellPixelSize pixels per
        // cell.
        miniMapImage = Image.createImage(gridCols * cellPixelSize, gridRows * cellPixelSize);
        miniMapGraphics = miniMapImage.getGraphics();
        miniMapGraphics.setColor(palettes[themeIndex][bgIndex]);
        miniMapGraphics.fillRect(0, 0, gridCols * cellPixelSize, gridRows * cellPixelSize);
        // computeLayout needs the solution and cellPixelSize set above, since it derives the clues
        // and sizes the strip from the minimap width.
        computeLayout();
        // The cursor starts at the middle cell; e.g. 15 columns give column 7.
        selX = gridCols / 2 * cellWidth;
        selY = gridRows / 2 * cellHeight;
        cursorCol = selX / cellWidth;
        cursorRow = selY / cellHeight;
        centerView();
        rowSolved = new boolean[gridCols];
        colSolved = new boolean[gridRows];
        rowMarks = new byte[gridCols];
        colMarks = new byte[gridRows];
        // empty lines are crossed out from the start
        for (int col = 0; col < rowClues.length; col++) {
            // A column whose first clue is 0 has no filled cells, so it is marked complete and
            // crossed out; rows get the same treatment below.
            if (rowClues[col][0] == 0) {
                rowSolved[col] = true;
                for (int row = 0; row < gridRows; row++) {
                    cellState[col][row] = 2;
                }
            }
        }
        for (int row = 0; row < colClues.length; row++) {
            if (colClues[row][0] == 0) {
                colSolved[row] = true;
                for (int col = 0; col < gridCols; col++) {
                    cellState[col][row] = 2;
                }
            }
        }
        // Lives per puzzle: 9 for level 0, 8 for levels 1 and 2, 6 for the rest.
        switch (levelIndex) {
            case 0:
                score = 9;
                break;
            case 1:
            case 2:
                score = 8;
                break;
            default:
                score = 6;
                break;
        }
        selectTries = 0;
        cursorFlash = false;
        resultShown = false;
        outOfLives = false;
        for (int i = 0; i < 150; i++) {
            if (MainCanvas.effects[i] != null) {
                MainCanvas.effects[i].reset();
                MainCanvas.effects[i].age = 0;
            }
        }
        // Cached pictures and face sprites are dropped so they are rebuilt for the new level; the
        // tutorial loads no level sprites.
        cellImage = null;
        cellGraphics = null;
        headerImage = null;
        faceBase = null;
        faces = null;
        if (!tutorialMode) {
            loadLevelSprites(levelIndex);
        }
        screenState = 0;
    }

    /**
     * Loads the icon sheet for a level's type only when the type changes or no sheet is loaded:
     * types 0, 1 and 2 use one fixed sheet each with 15, 10 and 5 pixel icons, and type 3 loads
     * its icon set's sheet of 30-pixel icons. levelType is then set to the level's type.
     */
    private static void loadLevelSprites(int level) {
        int type;
        if ((type = menuLayout[level << 1]) != levelType || cellIcons == null) {
            switch (type) {
                case 0:
                    cellIcons = new Sprite(MainCanvas.loadResource(65544)).split(15, 15);
                    break;
                case 1:
                    cellIcons = new Sprite(MainCanvas.loadResource(65543)).split(10, 10);
                    break;
                case 2:
                    cellIcons = new Sprite(MainCanvas.loadResource(65545)).split(5, 5);
                    break;
                case 3: {
                    int iconSet = menuLayout[(level << 1) + 1];
                    cellIcons = new Sprite(MainCanvas.loadResource(iconSet + 65548)).split(30, 30);
                    break;
                }
                default:
                    break;
            }
        }
        levelType = type;
    }

    /**
     * Returns the solved picture's index in the current icon sheet: for types 0 to 2 the resource
     * id's offset from its type base, which equals iconSet * 10 + picture as built by selectLevel,
     * and for type 3 the picture itself, since its sheet holds one icon set. Custom mode uses 0.
     */
    private static int pictureIndex() {
        int index = 0;
        switch (levelType) {
            case 0:
                index = levelResId - 65587;
                break;
            case 1:
                index = levelResId - 65567;
                break;
            case 2:
                index = levelResId - 65687;
                break;
            case 3:
                index = selectedIndex;
                break;
            default:
                break;
        }
        if (MainCanvas.menuMode == 1) {
            index = 0;
        }
        return index;
    }

    /**
     * Derives clues and layout from the solution. rowClues gets one array per column with runs
     * bottom first, colClues one per row with runs left to right; each has size / 2 + 1 slots,
     * enough for the most runs a line can hold, e.g. 3 slots for 5 cells (1 0 1 0 1), with unused
     * slots 0.
     */
    private static void computeLayout() {
        int[][] columnRuns = new int[solution.length][];
        for (int i = 0; i < solution.length; i++) {
            columnRuns[i] = new int[solution.length / 2 + 1];
        }
        // column runs are counted from the bottom up
        for (int col = 0; col < solution.length + 1; col++) {
            // The scan runs from the bottom row to one past the top, where getSolution returns -1,
            // and closes a run whenever a non-filled cell sits above a filled one. E.g. a column
            // reading 1 1 0 1 0 from the top yields {1, 2, 0}. The extra outer index past the last
            // column reads only -1 and stores nothing.
            int run = 0;
            int clue = 0;
            for (int row = solution[0].length - 1; row > -2; row--) {
                if (getSolution(col, row) == 1) {
                    run++;
                } else if (getSolution(col, row + 1) == 1) {
                    columnRuns[col][clue] = run;
                    run = 0;
                    clue++;
                }
            }
        }
        rowClues = columnRuns;
        int[][] rowRuns = new int[solution.length][];
        for (int i = 0; i < solution.length; i++) {
            rowRuns[i] = new int[solution.length / 2 + 1];
        }
        // Rows are scanned left to right to one past the end, closing a run when the cell to the
        // left was filled.
        for (int row = 0; row < solution[0].length + 1; row++) {
            int run = 0;
            int clue = 0;
            for (int col = 0; col < solution.length + 1; col++) {
                if (getSolution(col, row) == 1) {
                    run++;
                } else if (getSolution(col - 1, row) == 1) {
                    rowRuns[row][clue] = run;
                    run = 0;
                    clue++;
                }
            }
        }
        colClues = rowRuns;
        // The widest left-strip text sets the strip width unless the minimap plus 6 pixels is
        // wider.
        int widest = 0;
        for (int row = 0; row < colClues.length; row++) {
            String text = "";
            int clue = 0;
            while (clue < colClues[row].length) {
                if (colClues[row][clue] != 0) {
                    text = new StringBuffer().append(text).append(colClues[row][clue]).append(" ").toString();
                    clue++;
                    continue;
                }
                if (clue == 0) {
                    text = "0 ";
                }
                break;
            }
            if (TextRenderer.measure(4, text) > widest) {
                widest = TextRenderer.measure(4, text);
            }
        }
        clueStripWidth = Math.max(widest + (smallPadding << 1), gridCols * cellPixelSize + 6);
        int totalWidth = clueStripWidth + gridCols * cellWidth;
        // Strip and board are centred together when they fit the screen width, else the board
        // starts right after the strip; during step 4 of the solved transition the board alone is
        // centred.
        if (totalWidth < screenWidth) {
            boardX = (screenWidth - totalWidth >> 1) + clueStripWidth;
        } else {
            boardX = clueStripWidth;
        }
        if (transitionStep == 4) {
            boardX = screenWidth - gridCols * cellWidth >> 1;
        }
        int maxClueWidth = 0;
        for (int row = 0; row < solution.length; row++) {
            int rowWidth = 0;
            if (row < gridRows) {
                for (int clue = colClues[row].length - 1; clue > -1; clue--) {
                    if (colClues[row][clue] != 0) {
                        rowWidth += TextRenderer.measure(4,
                                new StringBuffer().append(colClues[row][clue]).append(" ").toString());
                    }
                }
            }
            if (rowWidth > maxClueWidth) {
                maxClueWidth = rowWidth;
            }
        }
        int overflow;
        // overflow is the widest row's clue text minus the room left of the board, boardX +
        // smallPadding, floored at -2, with 4 pixels added when it is -1 or more. E.g. text 40
        // with boardX 50 gives -11, floored to -2, moving the board 2 pixels left; text 60 gives 9
        // + 4 = 13 pixels right.
        if ((overflow = Math.max(-2, maxClueWidth - (boardX + smallPadding))) >= -1) {
            overflow += 4;
        }
        boardX += overflow;
        // boardY leaves room under the header for the tallest column clue stack plus padding, or
        // for the minimap plus 6 pixels, whichever is taller.
        boardY = Math.max(clueStripHeight() + (padding << 1) + headerHeight, gridRows * cellPixelSize + headerHeight + 6);
        viewWidth = screenWidth - boardX;
        viewHeight = screenHeight - boardY;
        // Partly visible cells count and the totals are capped at the grid; e.g. a 130-pixel view
        // with 20-pixel cells shows 7 columns.
        visibleCols = viewWidth / cellWidth + (viewWidth % cellWidth > 0 ? 1 : 0);
        visibleRows = viewHeight / cellHeight + (viewHeight % cellHeight > 0 ? 1 : 0);
        if (visibleCols >= gridCols) {
            visibleCols = gridCols;
        }
        if (visibleRows >= gridRows) {
            visibleRows = gridRows;
        }
        centerOffsetX = (viewWidth >> 1) - (cellWidth >> 1);
        centerOffsetY = (viewHeight >> 1) - (cellHeight >> 1);
        maxScrollX = gridCols * cellWidth - viewWidth;
        maxScrollY = gridRows * cellHeight - viewHeight;
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }
        if (maxScrollY < 0) {
            maxScrollY = 0;
        }
        // All three images are dropped and, unless a solve is being shown, recreated at the new
        // sizes; the top strip spans from the header down to boardY.
        releaseImages(false);
        if (!resultShown) {
            boardImage = Image.createImage(cellWidth * gridCols + 1, cellHeight * gridRows + 1);
            boardGraphics = boardImage.getGraphics();
            colClueImage = Image.createImage(clueStripWidth, cellHeight * gridRows);
            colClueGraphics = colClueImage.getGraphics();
            rowClueImage = Image.createImage(cellWidth * gridCols + 1, boardY - headerHeight);
            rowClueGraphics = rowClueImage.getGraphics();
        }
    }

    /**
     * Drops the clue strip images and, unless keepBoard is true, the board image; drawBoard skips
     * an image that is null.
     */
    public static void releaseImages(boolean keepBoard) {
        if (!keepBoard) {
            boardImage = null;
            boardGraphics = null;
        }
        colClueImage = null;
        colClueGraphics = null;
        rowClueImage = null;
        rowClueGraphics = null;
    }

    /**
     * Returns the horizontal scroll that centres the cursor, clamped to 0 through maxScrollX, and
     * 0 when the board fits the view; e.g. selX 100 with centerOffsetX 55 gives 45.
     */
    private static int targetScrollX() {
        int target;
        if ((target = selX - centerOffsetX) <= 0) {
            target = 0;
        } else if (target >= maxScrollX) {
            if (gridCols * cellWidth < viewWidth) {
                target = 0;
            } else {
                target = maxScrollX;
            }
        }
        return target;
    }

    /**
     * Vertical counterpart of targetScrollX.
     */
    private static int targetScrollY() {
        int target;
        if ((target = selY - centerOffsetY) <= 0) {
            target = 0;
        } else if (target >= maxScrollY) {
            if (gridRows * cellHeight < viewHeight) {
                target = 0;
            } else {
                target = maxScrollY;
            }
        }
        return target;
    }

    /**
     * Jumps the scroll straight to the centred and clamped position, used after the layout changes
     * so the easing has nothing to catch up.
     */
    private static void centerView() {
        scrollX = selX - centerOffsetX;
        scrollY = selY - centerOffsetY;
        if (scrollX <= 0) {
            scrollX = 0;
        } else if (scrollX >= maxScrollX) {
            scrollX = maxScrollX;
        }
        if (scrollY <= 0) {
            scrollY = 0;
            return;
        }
        if (scrollY >= maxScrollY) {
            scrollY = maxScrollY;
        }
    }

    /**
     * Loads the face sprites and wraps the text into messageLines at the width of the bubble
     * beside the footer sprite.
     */
    private static void showMessage(String text) {
        MainCanvas.loadFaces();
        messageLines = MainCanvas.wrapText(text,
                MainCanvas.getCanvasWidth() - footerBar.width + (footerBar.width >> 2) - 2, 3);
    }

    /**
     * Draws the footer sprite at the bottom left and a bubble to its right, overlapping it by a
     * quarter of its width and one line taller than the text, with a pointer on its left edge and
     * centred lines; the footer icon is left out after a solve.
     */
    private static void drawMessage() {
        resetClip();
        int lineHeight = TextRenderer.heights[3];
        int boxX = footerBar.width - (footerBar.width >> 2);
        int boxWidth = MainCanvas.getCanvasWidth() - footerBar.width + (footerBar.width >> 2) - 2;
        int boxHeight = lineHeight * (messageLines.length + 1);
        int boxY = MainCanvas.getCanvasHeight() - boxHeight - 1;
        if (resultShown) {
            footerBar.draw(graphics, 0, MainCanvas.getCanvasHeight() - footerBar.height);
        } else {
            footerBar.draw(graphics, 0, MainCanvas.getCanvasHeight() - footerBar.height);
            footerIcon.draw(graphics, 8, MainCanvas.getCanvasHeight() - footerBar.height + 23);
        }
        resetClip();
        graphics.setColor(16777215);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        // speech bubble pointer: dark outline first, then the white fill
        int[] outerX = {0, 0, -7};
        // Both triangles start at the bubble's left edge halfway down; the black one is one pixel
        // larger on each side, so it shows as an outline around the white one.
        int[] outerY = {-1, 7, -1};
        graphics.setColor(0);
        MainCanvas.fillPolygon(graphics, outerX, boxX, outerY, boxY + (boxHeight >> 1));
        int[] innerX = {0, 0, -6};
        int[] innerY = {0, 6, 0};
        graphics.setColor(16777215);
        MainCanvas.fillPolygon(graphics, innerX, boxX, innerY, boxY + (boxHeight >> 1));
        int textY = boxY + (lineHeight >> 1);
        for (int i = 0; i < messageLines.length; i++) {
            TextRenderer.draw(3, graphics, messageLines[i], boxX + (boxWidth >> 1), textY,
                    Graphics.TOP | Graphics.HCENTER);
            textY += lineHeight;
        }
        int keyX;
        int keyY;
        if (MainCanvas.softkeysRight) {
            keyX = MainCanvas.getCanvasWidth() - MainCanvas.sprites[0].width - 1;
            if (!MainCanvas.softkeyReversed) {
                keyY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height - MainCanvas.okOffset;
            } else {
                keyY = 1 + MainCanvas.softkeyHeight + MainCanvas.okOffset;
            }
        } else if (MainCanvas.softkeysLeft) {
            keyX = 1;
            if (!MainCanvas.softkeyReversed) {
                keyY = 1 + MainCanvas.softkeyHeight + MainCanvas.okOffset;
            } else {
                keyY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height - MainCanvas.okOffset;
            }
        } else {
            if (!MainCanvas.softkeyReversed) {
                keyX = 1 + MainCanvas.okOffset;
            } else {
                keyX = MainCanvas.getCanvasWidth() - MainCanvas.sprites[0].width - 1 - MainCanvas.okOffset;
            }
            keyY = MainCanvas.getCanvasHeight() - MainCanvas.sprites[0].height;
        }
        MainCanvas.sprites[5].draw(graphics, keyX, keyY);
    }

    /**
     * Draws the guide face: the base sprite stands on y and faces[faceState] is drawn over it.
     * State 2 returns to 0 once 2500 ms have passed since faceTimer; in state 0 frames 4 and 1 are
     * overlaid on frames chosen by randomPercent.
     */
    public static void drawFace(Graphics target, int x, int y) {
        if (faceState == 2 && System.currentTimeMillis() > faceTimer + 2500L) {
            faceState = 0;
        }
        MainCanvas.loadFaces();
        faceBase.draw(target, x, y - faceBase.height);
        faces[faceState].draw(target, x + 7, y - faceBase.height + 11);
        if (faceState == 0) {
            if (MainCanvas.randomPercent(100) > 50) {
                faces[4].draw(target, x + 7, y - faceBase.height + 11);
            }
            if (MainCanvas.randomPercent(100) > 85) {
                faces[1].draw(target, x + 7, y - faceBase.height + 11);
            }
        }
    }

    /**
     * Repaints the top clue strip one column band at a time: alternating background, cursor column
     * highlight, blinking tutorial columns, a line along the bottom, then the clues centred and
     * stacked upward. Clues are stored bottom first, so clue 0 sits on the bottom line and clue k
     * sits k lines higher; matched clues (rowMarks) and complete columns use font 5, and an empty
     * column shows a single 0.
     */
    private static void drawRowClues(Graphics target) {
        int lineHeight = TextRenderer.heights[4];
        int font = 4;
        int height = rowClueImage.getHeight();
        for (int col = 0; col < gridCols + 1; col++) {
            if (col > -1 && col < rowClues.length) {
                int colX = col * cellWidth;
                if (col % 2 == 0) {
                    target.setColor(palettes[themeIndex][0]);
                    if (isFading) {
                        target.setColor(blendColor(palettes[themeIndex][0], 0, fade));
                    }
                } else {
                    target.setColor(palettes[themeIndex][altRowIndex]);
                    if (isFading) {
                        target.setColor(blendColor(palettes[themeIndex][altRowIndex], 0, fade));
                    }
                }
                if (isCursorVisible() && cursorCol == col) {
                    if (cursorFlash) {
                        target.setColor(errorColor);
                    } else {
                        target.setColor(cursorColor);
                    }
                }
                if (markedRows != null) {
                    for (int i = 0; i < markedRows.length; i++) {
                        if (markedRows[i] == col) {
                            target.setColor(blendColor(12008822, 16751285, blinkPhase));
                        }
                    }
                }
                target.fillRect(colX, 0, cellWidth + 1, height);
                target.setColor(palettes[themeIndex][clueIndex]);
                if (isFading) {
                    target.setColor(blendColor(palettes[themeIndex][clueIndex], 0, fade));
                }
                target.drawLine(0, height - 1, cellWidth * gridCols, height - 1);
                if (rowSolved[col]) {
                    font = 5;
                }
                if (!isFading && col < gridCols) {
                    int clue = 0;
                    while (clue < rowClues[col].length) {
                        if (!rowSolved[col]) {
                            if (hasBit(rowMarks[col], clue)) {
                                font = 5;
                            } else {
                                font = 4;
                            }
                            if (resultShown) {
                                font = 4;
                            }
                        }
                        // Centring measures the text in font 4 even when it is drawn in font 5.
                        int textX = cellWidth
                                - TextRenderer.measure(4, new StringBuffer().append("").append(rowClues[col][clue]).toString())
                                >> 1;
                        if (rowClues[col][clue] != 0) {
                            TextRenderer.draw(font, target,
                                    new StringBuffer().append("").append(rowClues[col][clue]).toString(), colX + textX,
                                    height - lineHeight - clue * lineHeight - padding, Graphics.TOP | Graphics.LEFT);
                            clue++;
                            continue;
                        }
                        int zeroX = cellWidth - TextRenderer.measure(4, "0") >> 1;
                        if (clue == 0) {
                            TextRenderer.draw(font, target, "0", colX + zeroX, height - lineHeight - padding,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The cursor is hidden after a solve and on tutorial text steps, and shown in normal play and
     * on tutorial steps 4, 6, 9, 12, 14 and 20.
     */
    private static boolean isCursorVisible() {
        if (resultShown) {
            return false;
        }
        if (tutorialMode && (tutorialStep == 0 || tutorialStep == 1 || tutorialStep == 2 || tutorialStep == 3
                || tutorialStep == 5 || tutorialStep == 7 || tutorialStep == 8 || tutorialStep == 10 || tutorialStep == 11
                || tutorialStep == 13)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the cell state, or -1 outside the grid, so neighbour tests at the edges need no
     * bounds checks.
     */
    private static int getCellState(int col, int row) {
        if (col >= 0 && row >= 0 && col <= gridCols - 1 && row <= gridRows - 1) {
            return cellState[col][row];
        }
        return -1;
    }

    /**
     * Solution counterpart; the -1 outside the grid is what closes runs at the edges in
     * computeLayout.
     */
    private static int getSolution(int col, int row) {
        if (col >= 0 && row >= 0 && col <= gridCols - 1 && row <= gridRows - 1) {
            return solution[col][row];
        }
        return -1;
    }

    /**
     * Sets a cell and marks the board for repainting. In the tutorial, clearing a cell also drops
     * the complete flags of the cursor's column and row; the cursor is used rather than the
     * arguments, which at every call in this class are the cursor cell.
     */
    private static void setCellState(int col, int row, int state) {
        cellState[col][row] = state;
        boardDirty = true;
        if (tutorialMode && state == 0) {
            rowSolved[cursorCol] = false;
            rowCluesDirty = true;
            colSolved[cursorRow] = false;
            colCluesDirty = true;
        }
    }

    /**
     * Returns the height the top strip needs: the line height times the most leading non-zero
     * clues in any column; e.g. at most 3 runs with 8-pixel lines gives 24.
     */
    private static int clueStripHeight() {
        int height = 0;
        int lineHeight = TextRenderer.heights[4];
        for (int col = 0; col < rowClues.length; col++) {
            for (int clue = 0; clue < rowClues[col].length && rowClues[col][clue] != 0; clue++) {
                if (lineHeight * (clue + 1) > height) {
                    height = lineHeight * (clue + 1);
                }
            }
        }
        return height;
    }

    /**
     * Returns true when every solution-filled cell of the line is filled; crosses and undecided
     * cells elsewhere do not matter. With isColumn true, line is a column checked over gridRows
     * cells, else a row over gridCols cells.
     */
    private static boolean isLineSatisfied(int line, boolean isColumn) {
        for (int i = 0; i < (isColumn ? gridRows : gridCols); i++) {
            if (isColumn) {
                if (solution[line][i] == 1 && cellState[line][i] != solution[line][i]) {
                    return false;
                }
            } else if (solution[i][line] == 1 && cellState[i][line] != solution[i][line]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when every solution-filled cell on the board is filled; crosses are ignored.
     */
    private static boolean isSolved() {
        for (int col = 0; col < gridCols; col++) {
            for (int row = 0; row < gridRows; row++) {
                if (solution[col][row] == 1 && cellState[col][row] != solution[col][row]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reloads the current resource; a custom puzzle first sets useCustomData so loadLevel takes
     * its custom branch again.
     */
    public static void restartLevel() {
        if (MainCanvas.menuMode == 1) {
            MainCanvas.useCustomData = true;
        }
        loadLevel(levelResId);
    }

    /**
     * Tiles the header sprite across the top of the canvas.
     */
    private static void drawHeaderBar() {
        headerBar.draw(graphics, 0, 0);
        for (int x = headerBar.width; x < MainCanvas.getCanvasWidth(); x += headerBar.width) {
            headerBar.draw(graphics, x, 0);
        }
    }

    /**
     * Draws the header with the elapsed time on the left and the score on the right, or the editor
     * caption in menuMode 2. The clock runs from startTime until the puzzle ends, then keeps its
     * last value; in the tutorial and states 6 and 7 it shows 0:00:00.
     */
    private static void drawStatus() {
        drawHeaderBar();
        if (MainCanvas.menuMode == 2) {
            TextRenderer.draw(0, graphics, MainCanvas.strings[99], MainCanvas.getCanvasWidth() >> 1, timeY - 2,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (!tutorialMode && screenState != 7 && screenState != 6) {
            if (!resultShown && !outOfLives) {
                timeText = formatTime(System.currentTimeMillis() - startTime);
            }
        } else {
            timeText = "0:00:00";
        }
        String timeLabel;
        if (GameBase.useEmbeddedFonts && GameBase.fontFlags[0] == 0) {
            timeLabel = "@ ";
            TextRenderer.draw(0, graphics, new StringBuffer().append(score).append(" $ ").toString(),
                    MainCanvas.getCanvasWidth() - timeY, timeY - 2, Graphics.TOP | Graphics.RIGHT);
        } else {
            timeLabel = new StringBuffer().append(MainCanvas.strings[127]).append("").toString();
            TextRenderer.draw(3, graphics, new StringBuffer().append(MainCanvas.strings[128]).append(score).toString(),
                    MainCanvas.getCanvasWidth() - timeY, timeY - 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (GameBase.useEmbeddedFonts && GameBase.fontFlags[0] == 0) {
            TextRenderer.draw(0, graphics, new StringBuffer().append(timeLabel).append(timeText).toString(), timeY,
                    timeY - 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        TextRenderer.draw(3, graphics, new StringBuffer().append(timeLabel).append(timeText).toString(), timeY,
                timeY - 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Formats milliseconds as hours:mm:ss with unpadded hours; e.g. 3725000 ms is 3725 s, that is
     * 1 hour, 2 minutes and 5 seconds, giving 1:02:05.
     */
    public static String formatTime(long millis) {
        long totalSeconds = millis / 1000L;
        int hours = (int) (totalSeconds / 3600L);
        int minutes = (int) (totalSeconds % 3600L / 60L);
        int seconds = (int) (totalSeconds % 3600L % 60L);
        String secondsText = seconds < 10 ? new StringBuffer().append("0").append(seconds).toString()
                : new StringBuffer().append("").append(seconds).toString();
        String minutesText = minutes < 10 ? new StringBuffer().append("0").append(minutes).toString()
                : new StringBuffer().append("").append(minutes).toString();
        return new StringBuffer().append(hours).append(":").append(minutesText).append(":").append(secondsText)
                .toString();
    }

    /**
     * Redraws the minimap from scratch: the background colour, then one cellPixelSize square per
     * filled cell.
     */
    public static void updateMiniMap(boolean unused) {
        miniMapGraphics.setColor(palettes[themeIndex][bgIndex]);
        miniMapGraphics.fillRect(0, 0, cellPixelSize * gridCols, cellPixelSize * gridRows);
        miniMapGraphics.setColor(palettes[themeIndex][cellIndex]);
        for (int col = 0; col < gridCols; col++) {
            for (int row = 0; row < gridRows; row++) {
                if (getCellState(col, row) == 1) {
                    miniMapGraphics.fillRect(col * cellPixelSize, row * cellPixelSize, cellPixelSize, cellPixelSize);
                }
            }
        }
    }

    /**
     * Builds cellImage, the solved picture at scale pixels per cell. In custom mode the solution
     * is painted as dark squares on the level colour; otherwise the icon is drawn over the level
     * colour and enlarged by nearest-neighbour sampling, first across and then down.
     */
    private static void buildPreview(Sprite picture, int scale) {
        if (MainCanvas.menuMode == 1) {
            int background = cellColors[levelIndex];
            int ink = 4210752;
            cellImage = Image.createImage(gridCols * scale, gridRows * scale);
            cellGraphics = cellImage.getGraphics();
            cellGraphics.setColor(background);
            cellGraphics.fillRect(0, 0, gridCols * scale, gridRows * scale);
            for (int col = 0; col < gridCols; col++) {
                for (int row = 0; row < gridRows; row++) {
                    cellGraphics.setColor(ink);
                    if (getSolution(col, row) == 1) {
                        cellGraphics.fillRect(col * scale, row * scale, scale, scale);
                    }
                }
            }
            return;
        }
        int targetWidth = gridCols * scale;
        int targetHeight = gridRows * scale;
        int background = cellColors[levelIndex];
        Image source = Image.createImage(picture.width, picture.height);
        Graphics sourceGraphics = source.getGraphics();
        sourceGraphics.setColor(background);
        sourceGraphics.fillRect(0, 0, picture.width, picture.height);
        picture.draw(sourceGraphics, 0, 0);
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // stretch horizontally one pixel column at a time (16.16 fixed point)
        Image stretched = Image.createImage(targetWidth, sourceHeight);
        Graphics stretchedGraphics = stretched.getGraphics();
        // Each target column copies one source column chosen in 16.16 fixed point, sampling the
        // middle of each step; e.g. 15 source pixels to 150 gives stepX 6553, about 0.1, so target
        // columns 0 to 9 take source column 0 and 10 to 19 take column 1. The one-pixel clip lets
        // a shifted draw of the whole image copy just that column.
        int stepX = (sourceWidth << 16) / targetWidth;
        int posX = stepX / 2;
        for (int x = 0; x < targetWidth; x++) {
            stretchedGraphics.setClip(x, 0, 1, sourceHeight);
            stretchedGraphics.drawImage(source, x - (posX >> 16), 0, Graphics.TOP | Graphics.LEFT);
            posX += stepX;
        }
        // then vertically one pixel row at a time
        Image scaled = Image.createImage(targetWidth, targetHeight);
        Graphics scaledGraphics = scaled.getGraphics();
        // The same sampling per row, applied to the stretched image, yields the final picture.
        int stepY = (sourceHeight << 16) / targetHeight;
        int posY = stepY / 2;
        for (int y = 0; y < targetHeight; y++) {
            scaledGraphics.setClip(0, y, targetWidth, 1);
            scaledGraphics.drawImage(stretched, 0, y - (posY >> 16), Graphics.TOP | Graphics.LEFT);
            posY += stepY;
        }
        cellImage = scaled;
    }

    /**
     * Moves blinkPhase by amount in the current direction and turns around once it has passed 100
     * or dropped below 0, so it can overshoot by up to one step; e.g. with amount 7 it goes 98,
     * 105, 98.
     */
    private static void stepBlink(int amount) {
        if (blinkPhase > 100) {
            blinkDirection = -1;
        }
        if (blinkPhase < 0) {
            blinkDirection = 1;
        }
        blinkPhase += amount * blinkDirection;
    }

    /**
     * Mixes two 0xRRGGBB colours per channel, percent 0 giving from and 100 or more giving to. In
     * between the factor is 10 / (1000 / percent) in integer steps, e.g. 50 gives 10 / 20, one
     * half, so red 200 blended toward 0 becomes 100; 30 gives 10 / 33, a little above 0.3.
     */
    private static int blendColor(int from, int to, int percent) {
        int fromRed = from >> 16 & 0xff;
        int fromGreen = from >> 8 & 0xff;
        int fromBlue = from & 0xff;
        int toRed = to >> 16 & 0xff;
        int toGreen = to >> 8 & 0xff;
        int toBlue = to & 0xff;
        int red;
        int green;
        int blue;
        if (percent >= 100) {
            red = toRed;
            green = toGreen;
            blue = toBlue;
        } else if (percent <= 0) {
            red = fromRed;
            green = fromGreen;
            blue = fromBlue;
        } else {
            red = fromRed + (toRed - fromRed) * 10 / (1000 / percent);
            green = fromGreen + (toGreen - fromGreen) * 10 / (1000 / percent);
            blue = fromBlue + (toBlue - fromBlue) * 10 / (1000 / percent);
        }
        return red << 16 | green << 8 | blue;
    }

    // bit n is stored at position n + 1
    private static boolean hasBit(int bits, int index) {
        // E.g. hasBit(6, 1) tests 2 << 1 = 4 and is true; hasBit(6, 2) tests 8 and is false.
        if ((bits & 2 << index) == 2 << index) {
            return true;
        }
        return false;
    }

    /**
     * Moves cursorCol to the next column with at least one filled cell, wrapping to 0 and trying
     * at most gridCols columns.
     */
    private static void moveCursorCol() {
        cursorCol++;
        for (int i = 0; i < gridCols; i++) {
            if (cursorCol > gridCols - 1) {
                cursorCol = 0;
            }
            if (rowClues[cursorCol][0] != 0) {
                break;
            }
            cursorCol++;
        }
    }

    /**
     * Row counterpart of moveCursorCol.
     */
    private static void moveCursorRow() {
        cursorRow++;
        for (int i = 0; i < gridRows; i++) {
            if (cursorRow > gridRows - 1) {
                cursorRow = 0;
            }
            if (colClues[cursorRow][0] != 0) {
                break;
            }
            cursorRow++;
        }
    }

    /**
     * Snapshots the game for resuming: record 1 is saved with hasSavedState already true, then the
     * elapsed time up to stopTime, score, level, picture and two masks per row (bit col + 1 for
     * filled and for crossed cells) are stored, and record 2 is saved.
     */
    public static void saveState() {
        hasSavedState = true;
        MainCanvas.saveRecord(1);
        savedElapsed = stopTime - startTime;
        savedScore = score;
        savedLevelIndex = levelIndex;
        savedSelected = selectedIndex;
        savedFilled = new short[gridRows];
        savedCrossed = new short[gridRows];
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (cellState[col][row] == 1) {
                    savedFilled[row] |= 2 << col;
                }
                if (cellState[col][row] == 2) {
                    savedCrossed[row] |= 2 << col;
                }
            }
        }
        MainCanvas.saveRecord(2);
    }

    /**
     * Resumes a snapshot: loads record 2 into the saved fields and reloads the level (level 17 is
     * rebuilt from its slot with loadingBuiltin, so its marks become the solution), restores the
     * score, shifts startTime so the clock continues, and rewrites every cell from the masks, a
     * cross winning over a fill.
     */
    public static void restoreState() {
        MainCanvas.loadRecord(2);
        levelIndex = savedLevelIndex;
        selectedIndex = savedSelected;
        if (levelIndex == 17) {
            MainCanvas.menuMode = 1;
            loadingBuiltin = true;
            MainCanvas.useCustomData = true;
            loadCustom((byte) selectedIndex);
        }
        selectLevel(levelIndex, selectedIndex);
        if (levelIndex == 17) {
            loadingBuiltin = false;
            MainCanvas.useCustomData = false;
        }
        score = savedScore;
        startTime = System.currentTimeMillis() - savedElapsed;
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                cellState[col][row] = 0;
                if (hasBit(savedFilled[row], col)) {
                    cellState[col][row] = 1;
                }
                if (hasBit(savedCrossed[row], col)) {
                    cellState[col][row] = 2;
                }
            }
        }
        updateMiniMap(false);
        // Record 1 is saved with hasSavedState false, then the flag is set true again in memory
        // only.
        hasSavedState = false;
        MainCanvas.saveRecord(1);
        hasSavedState = true;
        // Marks are rebuilt for each index below gridCols as both a row and a column, which covers
        // all lines because the grid is square.
        if (MainCanvas.menuMode != 2) {
            for (int i = 0; i < gridCols; i++) {
                updateColMarks(i);
                updateRowMarks(i);
            }
        }
    }

    /**
     * Reads record slot + 4 and starts the custom puzzle as level 17, picture slot; in the editor
     * the minimap is redrawn because cells can start filled.
     */
    public static void loadCustom(byte slot) {
        MainCanvas.loadRecord(slot + 4);
        selectLevel(17, slot);
        if (MainCanvas.menuMode == 2) {
            updateMiniMap(false);
        }
        MainCanvas.state = 100;
    }

    /**
     * Prepares a blank editor canvas: every cell joins the solution, so each fill is accepted, and
     * all marks are cleared.
     */
    public static void clearForEditor() {
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                solution[col][row] = 1;
                cellState[col][row] = 0;
            }
        }
        MainCanvas.menuMode = 2;
    }

    /**
     * Saves the edited picture into custom slot slot: its bit in level 17's mask is set and record
     * 3 saved, then initialMarks gets one mask per row with bit col + 1 per filled cell, and
     * record slot + 4 is saved.
     */
    public static void saveCustom(byte slot) {
        MainCanvas.unsavedChanges = false;
        solvedBits[17] |= 2 << slot;
        MainCanvas.saveRecord(3);
        initialMarks = new short[gridRows];
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (cellState[col][row] == 1) {
                    initialMarks[row] |= 2 << col;
                }
            }
        }
        MainCanvas.saveRecord(slot + 4);
    }

    /**
     * Recomputes the matched-clue marks of the cursor's row and column after a change; the editor
     * has no clues to mark.
     */
    private static void refreshHints() {
        if (MainCanvas.menuMode == 2) {
            return;
        }
        updateColMarks(cursorRow);
        updateRowMarks(cursorCol);
    }

    /**
     * Finds which clues of a row are already matched from either end so the strip draws them in
     * font 5. From the left, the leading decided cells are walked and filled cells counted; when
     * the count equals the next clue and the following cell is crossed or the edge, that clue's
     * bit (clue + 1) is set. The same is then done from the right, matching clues from the last
     * backward.
     */
    private static void updateColMarks(int row) {
        if (colSolved[row]) {
            return;
        }
        int filled = 0;
        int run = 0;
        int clue = 0;
        byte previous = colMarks[row];
        colMarks[row] = 0;
        // match clues from the left edge
        for (int col = 0; col < gridCols && cellState[col][row] != 0; col++) {
            filled++;
        }
        if (filled > 0) {
            filled--;
            for (int col = filled; col > -1 && cellState[col][row] == 1
                    && cellState[col + (col != gridCols - 1 ? 1 : 0)][row] == 2; col--) {
                filled--;
            }
        }
        // E.g. clues {2, 1} with cells filled, filled, crossed, undecided, undecided: the count
        // reaches 2 at column 1 with column 2 crossed, so bit 1 (value 2) is set and clue 2 shows
        // as matched.
        for (int col = 0; col < filled; col++) {
            if (cellState[col][row] == 1) {
                run++;
            }
            if (run == colClues[row][clue] && run == colClues[row][clue]
                    && (col + 1 >= gridCols || cellState[col + 1][row] == 2)) {
                colMarks[row] |= 2 << clue;
                clue++;
                run = 0;
            }
        }
        // A row found complete here is flagged, which skips the right-edge pass and returns early
        // on later calls.
        if (isLineSatisfied(row, false)) {
            colSolved[row] = true;
        }
        if (!colSolved[row]) {
            // and from the right edge
            int fromEnd = 0;
            int endRun = 0;
            for (int i = 0; i < gridCols && cellState[gridCols - 1 - i][row] != 0; i++) {
                fromEnd++;
            }
            if (fromEnd > 0) {
                fromEnd--;
                for (int i = fromEnd; i > -1 && cellState[gridCols - 1 - i][row] == 1
                        && cellState[gridCols - 1 - i - (gridCols - 1 - i != 0 ? 1 : 0)][row] == 2; i--) {
                    fromEnd--;
                }
            }
            int endClue = countLeadingRuns(colClues[row]) - 1;
            for (int i = 0; i < fromEnd; i++) {
                if (cellState[gridCols - 1 - i][row] == 1) {
                    endRun++;
                }
                if (endRun == colClues[row][endClue]) {
                    colMarks[row] |= 2 << endClue;
                    endClue--;
                    endRun = 0;
                }
            }
        }
        // A full set of bits, (2 << count) - 2, e.g. 6 for two clues, is cleared when the line is
        // not complete; a row with every cell decided also loses its marks. Only a change marks
        // the strip dirty.
        int clueCount = countLeadingRuns(colClues[row]);
        if (colMarks[row] == (2 << clueCount) - 2 && !isLineSatisfied(row, false)) {
            colMarks[row] = 0;
        }
        int decided = 0;
        for (int col = 0; col < gridCols; col++) {
            if (cellState[col][row] != 0) {
                decided++;
            }
        }
        if (decided == gridCols) {
            colMarks[row] = 0;
        }
        if (colMarks[row] != previous) {
            colCluesDirty = true;
        }
    }

    /**
     * Column counterpart of updateColMarks. Column clues are stored bottom first, so the top-down
     * pass matches from the last stored clue backward and the bottom-up pass from clue 0 forward.
     */
    private static void updateRowMarks(int col) {
        if (rowSolved[col]) {
            return;
        }
        int filled = 0;
        int run = 0;
        int matched = 0;
        int lastClue = countLeadingRuns(rowClues[col]) - 1;
        byte previous = rowMarks[col];
        rowMarks[col] = 0;
        // match clues from the top edge (clues are stored bottom first)
        for (int row = 0; row < gridRows && cellState[col][row] != 0; row++) {
            filled++;
        }
        if (filled > 0) {
            filled--;
            for (int row = filled; row > -1 && cellState[col][row] == 1
                    && cellState[col][row + (row != gridRows - 1 ? 1 : 0)] == 2; row--) {
                filled--;
            }
        }
        for (int row = 0; row < filled; row++) {
            if (cellState[col][row] == 1) {
                run++;
            }
            if (run == rowClues[col][lastClue - matched] && (row + 1 >= gridRows || cellState[col][row + 1] == 2)) {
                rowMarks[col] |= 2 << lastClue - matched;
                matched++;
                run = 0;
            }
        }
        if (isLineSatisfied(col, true)) {
            rowSolved[col] = true;
        }
        if (!rowSolved[col]) {
            // and from the bottom edge
            int fromEnd = 0;
            int endRun = 0;
            int endClue = 0;
            for (int i = 0; i < gridRows && cellState[col][gridRows - 1 - i] != 0; i++) {
                fromEnd++;
            }
            if (fromEnd > 0) {
                fromEnd--;
                for (int i = fromEnd; i > -1 && cellState[col][gridRows - 1 - i] == 1
                        && cellState[col][gridRows - 1 - i - (gridRows - 1 - i != 0 ? 1 : 0)] == 2; i--) {
                    fromEnd--;
                }
            }
            for (int i = 0; i < fromEnd; i++) {
                if (cellState[col][gridRows - 1 - i] == 1) {
                    endRun++;
                }
                if (endRun == rowClues[col][endClue]) {
                    rowMarks[col] |= 2 << endClue;
                    endClue++;
                    endRun = 0;
                }
            }
        }
        // Same clearing rules as for rows.
        int clueCount = countLeadingRuns(rowClues[col]);
        if (rowMarks[col] == (2 << clueCount) - 2 && !isLineSatisfied(col, true)) {
            rowMarks[col] = 0;
        }
        int decided = 0;
        for (int row = 0; row < gridRows; row++) {
            if (cellState[col][row] != 0) {
                decided++;
            }
        }
        if (decided == gridRows) {
            rowMarks[col] = 0;
        }
        if (rowMarks[col] != previous) {
            rowCluesDirty = true;
        }
    }

    /**
     * Returns how many entries come before the first 0, the number of runs; e.g. {2, 1, 0} gives
     * 2.
     */
    private static int countLeadingRuns(int[] runs) {
        int count = 0;
        for (int i = 0; i < runs.length; i++) {
            if (runs[i] == 0) {
                return count;
            }
            count++;
        }
        return count;
    }

    /**
     * Returns true when no cell is filled or crossed.
     */
    public static boolean isBoardEmpty() {
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (cellState[col][row] != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
