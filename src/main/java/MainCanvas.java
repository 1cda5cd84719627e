import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameBase
  implements Runnable, CommandListener
{

  private boolean paused;
  public static boolean frameDue;
  public static boolean running;
  public static boolean suspended;

  private static int pendingMusic = -1;
  private static boolean musicOn = true;

  private PuzzleScreen puzzle;

  // Display instance
  private static Display display;
  // Game midlet instance
  public static Main midlet;

  private static MainCanvas instance;

  private static Random random = new Random();
  private static int frameCount;
  private int lastBrandTime;

  public static Sprite[] sprites;

  public static int state = -1;
  private static int prevState = -1;
  private static int returnState;

  private long frameStartTime;

  private static int skipFrames = 0;

  private static int menuTopOffset = 9;

  private static boolean multiLocale = false;

  private static boolean needsRotate = false;

  private static boolean upsellEnabled = false;
  private static String upsellUrl;

  private static boolean cheatsEnabled = false;

  static boolean initDone = false;

  private static int brandIndex;
  private static Sprite brandLogo;

  private static boolean resetMusic = true;
  private static boolean soundChanged = false;

  private static Sprite splash;
  public static Sprite splashSprite;
  private static int jadVolume = 100;

  private static Menu languageMenu;

  private String[] multiNames;

  private static String langCode;

  public static boolean softkeyReversed;

  private static boolean cheatTyping = false;

  private static boolean doubleBuffer = false;
  private static Image screenBuffer = null;
  private static Graphics screenGraphics = null;

  private static boolean ignoreNotify = false;

  private static int idleThreshold = 0;

  private static boolean leftKeyEnabled = false;
  private static boolean rightKeyEnabled = false;
  private static int leftKeyCode = 0;
  private static int rightKeyCode = 0;

  private static boolean releaseAllKeys = false;

  private static boolean portrait = false;
  private static boolean landscape = false;

  public static int okOffset = 0;
  public static int backOffset = 0;

  public static boolean softkeysRight = false;
  public static boolean softkeysLeft = false;

  public static int softkeyHeight = 20;

  private static String messageText = "";

  private static int lineHeight;
  public static Menu currentMenu;
  public static Menu mainMenu;
  private static Menu soundMenu;
  private static Menu quitMenu;
  private static Menu musicMenu;
  public static Menu gameMenu;
  private static Menu continueMenu;
  private static Menu restartMenu;
  private static Menu leaveConfirmMenu;
  private static Menu resetConfirmMenu;
  public static Menu startMenu;
  public static Menu tutorialMenu;
  private static Menu helpMenu;
  private static Menu playMenu;
  private static Menu infoMenu;
  public static Menu levelListMenu;
  // the menu for when every puzzle is solved: none stands in the game, so none is shown
  public static Menu unlockMenu;

  private static int visibleItems;
  private static int menuHeight;

  private static int firstVisible;
  private static int lastVisible;

  private static boolean soundMenuMode = true;

  private static boolean demoPending = false;

  private static String pendingAction = "";

  public static boolean hintVisible = false;

  private static int[] percentValues;
  private static String[] levelLabels;

  private static String enteredText = "";
  private static int saveSlot;

  public static String[] strings;

  private static int heldKeys;
  private static int pressedKeys;
  private static int lastKey;
  private static int frameKeys;
  private static int releasedKeys;
  private static long nextRepeatTime;
  private static int keyDelay = 0;
  private static int firstKeyDelay = 150;
  private static int nextKeyDelay = 50;
  private static final String[] cheatCodes = { "179", "139" };
  private static StringBuffer typedText = new StringBuffer();
  private static int cheatIndex = -1;
  private static boolean cheatTriggered;

  public static int menuWidth = 0;

  public static Effect[] effects = new Effect[150];
  private static int effectIndex = 0;
  private static boolean spareFlag = false;

  public static byte menuMode = 0;
  private static byte spareByte = 0;

  public static byte customSize = 15;

  public static boolean useCustomData = false;
  public static boolean unsavedChanges = false;
  private static boolean spareFlagH = false;

  private static int[] keyTranslation = null;
  private static boolean keyTranslationOn = false;

  private static Menu clearConfirmMenu;
  private static Menu quitConfirmMenu;

  private static DataInputStream packStream;
  private static int[] packOffsets;
  private static byte[][] packEntries;
  private static int loadedPack = -1;

  static
  {
    getCanvasWidth();
    getCanvasHeight();
  }

  private static final int[] digitKeys = {
      Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
      Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
      Canvas.KEY_NUM8, Canvas.KEY_NUM9
  };

  private static char[] nameChars;
  private static int textLength;
  private static int textCursor;
  private static int charIndex;
  private static int charTimer;
  private static int lastCharKey;

  private static Player player;

  private static int[] midiResources = { 0, 1, -1, -1, -1, 2, 3, 4 };
  private static boolean[] midiLoop = { true, true, true, true, true, false, false, false };

  private static int[] midiTrack = { 0, 1, 2, 3, 4, 5, 6, 7 };

  // column indices of a polygon edge entry
  private static int IDX_BASE = 0;
  private static int IDX_END = 1;
  private static int IDX_X = 2;
  private static int IDX_STEP = 3;
  private static int[][] edgeTable = new int[4][];

  private static int[] spriteOffsets = { 10, 30, 30, 10, 12, 12, 24, 13 };

  public static final int[] cellSizeRanges = { 6, 15, 8, 14, 13, 13, 6, 15 };

  public static final int[] miniMapScales = { 2, 2, 3, 2 };
  public static final int[] finalCellSizes = { 2, 2, 3, 2 };

  public static final int[] levelOrder = { 0, 2, 1, 10, 11, 6, 4, 9, 3, 5, 7, 8, 13, 12, 15, 16, 14 };

  private static int messageMode;
  private static String demoUrl;
  private static int demoState;

  private static boolean demoEnabled = false;
  public static boolean gameLimitOn = false;
  public static int gameLimit = 0;
  public static int gamesPlayed = 0;

  private static boolean timeLimitOn = false;
  private static boolean timeTicked = false;
  private static int timeLimit = 0;

  private static boolean playLimitOn = false;
  private static int playLimit = 0;

  public static boolean demoAllowed = true;
  private static long demoElapsed = 0L;
  private static long demoLastTick = 0L;
  private static boolean demoTiming = false;

  private static String playRecordName = "10";
  private static byte[] playCountBuf = new byte[1];

  public MainCanvas(Main midlet)
  {
    MainCanvas.midlet = midlet;
    MainCanvas.instance = this;

    // Store the display object for later use
    display = Display.getDisplay(midlet);
    display.setCurrent(this);
    Thread gameThread = new Thread(this);
    gameThread.setPriority(Thread.MAX_PRIORITY);
    gameThread.start();
  }


  public final void run()
  {
    running = true;

    MainCanvas.state = 0;

    while (running)
    {
      frameStartTime = System.currentTimeMillis();
      try
      {
        if (frameDue)
        {
          frameDue = false;

          if (MainCanvas.state != 11)
          {
            // clear keypresses, but leave key holds intact
            clearKeys();

            if (MainCanvas.state != 4)
            {
              if (demoTiming && !timeTicked)
              {
                System.currentTimeMillis();
                timeTicked = true;
              }

              if (PuzzleScreen.layoutDone)
              {
                PuzzleScreen.stopTime = System.currentTimeMillis();
              }

              GameBase.control(1);

              if (strings != null)
              {
                returnState = MainCanvas.state;
                MainCanvas.state = 4;
              }
            }
          }
        }

        if (!MainCanvas.suspended)
        {
          MainCanvas.frameKeys &= (~MainCanvas.releasedKeys);
          MainCanvas.releasedKeys = 0;

          try
          {
            // demo countdown
            if (demoEnabled
                && (MainCanvas.state == 100
                || MainCanvas.state == 15))
            {
              long curTime = System.currentTimeMillis();
              if (demoLastTick == 0L)
              {
                demoLastTick = curTime;
              }
              else
              {
                demoElapsed += curTime - demoLastTick;
                demoLastTick = curTime;
              }
            }
            else
            {
              demoLastTick = 0L;
            }

            if (paused)
            {
              paused = (GameBase.control(2) == 0);
            }

            switch (MainCanvas.state)
            {
              case 0:
                initGame();
                break;

              case 2:
                // splash screen, any key opens the main menu
                if (consumeAnyKey())
                {
                  splash = null;
                  setMenu(mainMenu);
                }
                break;

              case 4:
                // "press any key" after an interruption
                if (consumeAnyKey())
                {
                  if (PuzzleScreen.layoutDone)
                  {
                    if (currentMenu != continueMenu) resetMusic = true;
                    accumulateTime();
                  }

                  MainCanvas.state = returnState;
                  if (resetMusic && pendingMusic != -1)
                  {
                    GameBase.control(3, pendingMusic);
                  }

                  PuzzleScreen.invalidateAll();
                  if (currentMenu == startMenu)
                    PuzzleScreen.drawBoard();
                  clearAllKeys();
                }
                break;

              case 5:
                // show brand logo
                showBrandLogo(false);
                break;

              case 10:
                // Menu
                if (hintVisible && consumeAnyKey())
                {
                  hintVisible = false;
                }

                handleInput();
                break;

              case 20:
              {
                String finalString;
                if (consumeKey(64))
                {
                  finalString = new String(nameChars).trim();
                  nameChars = null;
                }
                else
                {
                  charTimer -= 50;
                  if (charTimer < 0)
                  {
                    if (textCursor < textLength && textCursor < 7)
                    {
                      textCursor++;
                    }

                    charTimer = 0;
                  }

                  if (lastKey != 0)
                  {
                    int remaining = digitKeys.length;

                    while (true)
                    {
                      if (remaining-- != 0)
                      {
                        if (lastKey != digitKeys[remaining])
                        {
                          continue;
                        }

                        if (charTimer > 0 && remaining == lastCharKey)
                        {
                          if (++charIndex >= strings[remaining + 72].length())
                          {
                            charIndex = 0;
                          }
                        }
                        else
                        {
                          charIndex = 0;
                          if (textCursor < textLength && textCursor < 7)
                          {
                            textCursor++;
                          }

                          if (textLength < 8)
                          {
                            textLength++;
                          }
                        }

                        nameChars[textCursor] = strings[remaining + 72].charAt(charIndex);
                        lastCharKey = remaining;
                        charTimer = 1000;
                      }

                      lastKey = 0;
                      break;
                    }
                  }

                  if (consumeKey(128))
                  {
                    if (textLength > 0)
                    {
                      if (textLength < 8 && charTimer == 0)
                      {
                        // cursor position
                        textCursor--;
                      }

                      nameChars[textCursor] = '\u0000';
                      textLength--;
                      charTimer = 0;
                    }
                    else
                    {
                      setMenu(mainMenu);
                      MainCanvas.state = 10;
                    }
                  }

                  finalString = null;
                }

                enteredText = finalString;
                if (finalString != null)
                {
                  MainCanvas.state = 10;
                }
                break;
              }

              case 40:
                setMenu(levelListMenu);
                GameBase.control(3, 1);
                break;

              case 100:
                if ((PuzzleScreen.screenState == 12 || PuzzleScreen.screenState == 14) && consumeKey(64))
                {
                  pressedKeys |= 0x10;
                }

                if (consumeKey(128) && !PuzzleScreen.resultShown && !PuzzleScreen.outOfLives)
                {
                  PuzzleScreen.invalidateAll();
                  // pause time
                  PuzzleScreen.stopTime = System.currentTimeMillis();
                  PuzzleScreen.layoutDone = false;
                  if (PuzzleScreen.screenState != 12 && PuzzleScreen.screenState != 14)
                  {
                    GameBase.control(1);

                    if (MainCanvas.menuMode != 2)
                    {
                      if (PuzzleScreen.tutorialMode)
                      {
                        resetMusic = false;
                        setMenu(restartMenu);
                      }
                      else
                      {
                        resetMusic = false;
                        setMenu(gameMenu);
                      }
                    }
                  }
                  else
                  {
                    setMenu(levelListMenu);
                    PuzzleScreen.cellIcons = null;
                  }
                }
                else
                {
                  puzzle.update();
                }
                break;

              default:
                break;
            }
            MainCanvas.frameCount++;
          }
          catch (Exception ex)
          {
          }

          repaintNow();
          if (MainCanvas.releaseAllKeys)
            clearAllKeys();
        }

        long frameTime = System.currentTimeMillis() - frameStartTime;
        if (MainCanvas.idleThreshold > 0 && frameTime > MainCanvas.idleThreshold)
        {
          frameDue = true;
        }

        if (frameTime < 30L)
          Thread.sleep(50L - frameTime);
        else
          Thread.sleep(20L);
      }
      catch (Exception ex)
      {
      }
    }

    // exiting...
    GameBase.control(1);

    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  public final void paint(Graphics g)
  {
    // Clear when states change (otherwise residue may be left behind)
    if (MainCanvas.prevState != MainCanvas.state)
    {
      MainCanvas.prevState = MainCanvas.state;
      MainCanvas.clearScreen(g, 0);
    }

    if (MainCanvas.doubleBuffer)
    {
      // Create the screenBuffer if needed
      if (MainCanvas.screenBuffer == null)
      {
        MainCanvas.screenBuffer = null;
        MainCanvas.screenBuffer = Image.createImage(getWidth(), getHeight());
      }
      // Create Graphics objects if needed
      if (MainCanvas.screenGraphics == null)
      {
        MainCanvas.screenGraphics = MainCanvas.screenBuffer.getGraphics();
      }
      drawScreen(MainCanvas.screenGraphics);

      // draw screenBuffer on the screen
      g.drawImage(MainCanvas.screenBuffer, 0, 0, 0);
    }
    else
    {
      drawScreen(g);
    }
  }

  private void drawScreen(Graphics g)
  {
    if (needsRotate && !multiLocale)
    {
      g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
      g.setColor(0x000000);
      g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());

      // word-wrapped "rotate the phone" message
      String[] lines = wrapText(getString(305), getCanvasWidth() - 20, currentMenu.fontIndex);
      int y = (getCanvasHeight() >> 1) - 15;

      for (int i = 0; i < lines.length; i++)
      {
        TextRenderer.draw(currentMenu.fontIndex, g, lines[i], getCanvasWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += 18;
      }
      return;
    }

    // only every second frame is drawn
    if (skipFrames < 1)
    {
      skipFrames++;
      return;
    }

    skipFrames = 0;

    try
    {
      switch (MainCanvas.state)
      {
        case 2:
        {
          clearScreen(g, 0);

          if (splash != null)
            splash.draw(g, getCanvasWidth() - splash.width >> 1, 0);

          splashSprite = getSplash();
          splashSprite.draw(g, getCanvasWidth() - splashSprite.width >> 1, 0);

          g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
          int textHeight = TextRenderer.heights[0];
          if (isDemoActive())
          {
            TextRenderer.draw(0, g, strings[84], getCanvasWidth() >> 1, 4, Graphics.HCENTER | Graphics.TOP);
          }
          if ((MainCanvas.frameCount & 4) != 0)
          {
            TextRenderer.draw(1, g, strings[81], getCanvasWidth() >> 1, getCanvasHeight() - (textHeight << 1), Graphics.HCENTER | Graphics.TOP);
          }
          break;
        }

        case 3:
        case 40:
        {
          clearScreen(g, 0);

          if (strings == null)
          {
            TextRenderer.draw(1, g, strings == null ? "..." : strings[80], getCanvasWidth() >> 1, getCanvasHeight() - TextRenderer.heights[1] >> 1, Graphics.HCENTER | Graphics.TOP);
            break;
          }

          loadFaces();
          int blockHeight = PuzzleScreen.faceBase.height + TextRenderer.heights[1];
          PuzzleScreen.drawFace(g, getCanvasWidth() - PuzzleScreen.faceBase.width >> 1, PuzzleScreen.faceBase.height + (getCanvasHeight() - blockHeight >> 1));
          g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
          TextRenderer.draw(1, g, messageText, getCanvasWidth() >> 1, (getCanvasHeight() - blockHeight >> 1) + PuzzleScreen.faceBase.height, Graphics.HCENTER | Graphics.TOP);
          break;
        }

        case 4:
          clearScreen(g, 0);
          TextRenderer.draw(1, g, strings[81], getCanvasWidth() >> 1, getCanvasHeight() - TextRenderer.heights[1] >> 1, Graphics.TOP | Graphics.HCENTER);
          break;

        case 5:
          clearScreen(g, 0);

          if (brandLogo != null)
          {
            brandLogo.draw(g, getCanvasWidth() - brandLogo.width >> 1, getCanvasHeight() - brandLogo.height >> 1);
          }

          drawSoftKeys(g, 8);
          break;

        case 10:
          if (demoTiming && !timeTicked)
          {
            System.currentTimeMillis();
            timeTicked = true;
          }
          paintMenu(g);
          break;

        case 11:
          clearScreen(g, 0);
          TextRenderer.draw(0, g, strings[68], getCanvasWidth() >> 1, getCanvasHeight() - TextRenderer.heights[0] >> 1, Graphics.TOP | Graphics.HCENTER);
          break;

        case 15:
          if (demoTiming)
          {
            checkDemoTimeout();
          }
          break;

        case 20:
        {
          // draw entered string
          clearScreen(g, 0);
          int y = getCanvasHeight() - TextRenderer.heights[1] >> 1;
          String text = new String(nameChars).trim();
          int cursorX = TextRenderer.measureChars(1, text, 0, textLength);
          g.setColor(16777215);
          TextRenderer.draw(1, g, text, 2, y, Graphics.LEFT | Graphics.TOP);
          g.setColor(16711680);
          // draw cursor
          g.fillRect(cursorX + 2, y + TextRenderer.heights[1], TextRenderer.widths[1], 2);
          break;
        }

        case 100:
          if (demoTiming)
          {
            checkDemoTimeout();
          }
          puzzle.render(g);

          if (PuzzleScreen.screenState != 12 && PuzzleScreen.screenState != 14)
          {
            if (!PuzzleScreen.resultShown && !PuzzleScreen.outOfLives && PuzzleScreen.screenState != 6)
            {
              drawSoftKeys(g, 4);
            }
            break;
          }
          drawSoftKeys(g, 3);
          break;

        default:
          break;
      }

      // Draw hint text
      if (hintVisible)
      {
        int hintHeight = TextRenderer.heights[currentMenu.fontIndex];
        g.setColor(0x333333);
        g.fillRect(0, getCanvasHeight() >> 1, getCanvasWidth(), hintHeight << 1);
        TextRenderer.draw(currentMenu.fontIndex, g, strings[98], getCanvasWidth() >> 1, (getCanvasHeight() >> 1) + hintHeight / 2, Graphics.TOP | Graphics.HCENTER);
      }
    }
    catch (Exception ex)
    {
    }

    super.paint(g);
  }


  private void initGame()
  {
    TextRenderer.init();

    refreshText();

    // softkey and menu icons, ten frames in one strip
    Sprite strip = new Sprite(loadResource(65552));
    sprites = strip.split(strip.width / 10, strip.height);

    initDone = true;

    GameBase.control(0);

    String softkeyReverse;
    if ((softkeyReverse = getAppProperty2("Glu-Softkey-Reverse")) != null)
    {
      softkeyReversed = softkeyReverse.equals("true");
    }

    String okValue;
    if ((okValue = getAppProperty2("Glu-OK-Offset")) != null)
    {
      okOffset = Integer.valueOf(okValue);
    }

    String backValue;
    if ((backValue = getAppProperty2("Glu-BACK-Offset")) != null)
    {
      backOffset = Integer.valueOf(backValue);
    }

    String position;
    if ((position = getAppProperty2("Glu-Softkeys-Position")) != null)
    {
      MainCanvas.softkeysRight = position.equals("right");
      MainCanvas.softkeysLeft = position.equals("left");
    }

    String cheats;
    if ((cheats = getAppProperty2("Glu-Cheats-Enable")) != null)
    {
      cheatTyping = cheats.equals("true");
      cheatsEnabled = cheatTyping;
    }

    String buffer;
    if ((buffer = getAppProperty2("Glu-Use-Double-Buffer")) != null)
    {
      doubleBuffer = buffer.equals("true");
    }

    String notify;
    if ((notify = getAppProperty2("Glu-Ignore-Notify")) != null)
    {
      ignoreNotify = notify.equals("true");
    }

    String idle;
    if ((idle = getAppProperty2("Glu-Idle-Threshold")) != null)
    {
      idleThreshold = Integer.valueOf(idle);
    }

    String leftCode;
    if ((leftCode = getAppProperty2("Glu-Left-Key-Code")) != null)
    {
      leftKeyEnabled = true;
      leftKeyCode = Integer.valueOf(leftCode);
    }

    String rightCode;
    if ((rightCode = getAppProperty2("Glu-Right-Key-Code")) != null)
    {
      rightKeyEnabled = true;
      rightKeyCode = Integer.valueOf(rightCode);
    }

    String releaseAll;
    if ((releaseAll = getAppProperty2("Glu-Release-All-Keys")) != null)
    {
      releaseAllKeys = releaseAll.equals("true");
    }

    String keyTrans;
    if ((keyTrans = getAppProperty2("Glu-Key-Trans")) != null && !keyTrans.equals(""))
    {
      try
      {
        // space separated pairs: device code, translated code
        Vector parts = new Vector();

        int start;
        int space;
        for (start = 0; (space = keyTrans.indexOf(32, start)) != -1; start = space + 1)
        {
          parts.addElement(keyTrans.substring(start, space));
        }

        parts.addElement(keyTrans.substring(start));
        String[] tokens = new String[parts.size()];
        parts.copyInto(tokens);
        if ((tokens.length & 1) == 0)
        {
          int[] codes = new int[tokens.length];

          for (int i = 0; i < codes.length; i++)
          {
            codes[i] = Integer.parseInt(tokens[i]);
          }

          keyTranslation = codes;
          keyTranslationOn = true;
        }
      }
      catch (Exception ex)
      {
      }
    }

    String screenMode;
    if ((screenMode = getAppProperty2("Glu-Screen-Mode")) != null)
    {
      portrait = screenMode.equals("portrait");
      landscape = screenMode.equals("landscape");
    }

    if ((portrait && getCanvasWidth() > getCanvasHeight()) || (landscape && getCanvasWidth() < getCanvasHeight()))
    {
      needsRotate = true;
    }
    else
    {
      needsRotate = false;
    }

    String mlocale = getAppProperty2("Glu-Locale");
    if (needsRotate && "multi".equals(mlocale))
    {
      multiLocale = true;
    }

    String upsell = getAppProperty2("Glu-Upsell-Enabled");
    String wapType = getAppProperty2("Glu-Wap-Type");
    int wap = 0;
    if (wapType != null)
    {
      wap = Integer.valueOf(wapType);
    }

    if (upsell != null && wap == 2)
    {
      upsellEnabled = upsell.equals("true");
    }

    if (upsellEnabled && (upsellUrl = getAppProperty2("Glu-Upsell-URL")) == null)
    {
      upsellEnabled = false;
    }

    if (PuzzleScreen.headerBar != null)
    {
      softkeyHeight = PuzzleScreen.headerBar.width;
    }

    // Load the persistent game data
    setDemoMode(1);
    loadRecord(0);
    saveSlot++;

    // sprite borders
    PuzzleScreen.sideBorders = new Sprite(loadResource(65539)).split(spriteOffsets[0], spriteOffsets[1]);
    PuzzleScreen.topBorders = new Sprite(loadResource(65538)).split(spriteOffsets[2], spriteOffsets[3]);
    PuzzleScreen.cornerBorders = new Sprite(loadResource(65536)).split(spriteOffsets[4], spriteOffsets[5]);
    PuzzleScreen.centerMarks = new Sprite(loadResource(65537)).split(spriteOffsets[6], spriteOffsets[7]);

    menuWidth = getCanvasWidth() - (PuzzleScreen.cornerBorders[0].width << 1);
    menuTopOffset = PuzzleScreen.topBorders[0].height;

    refreshText();
    GameBase.control(1);
    this.puzzle = new PuzzleScreen(this);
    MainCanvas.state = 100;
    loadLanguage();

    for (int i = 0; i < 150; i++)
    {
      effects[i] = new Effect();
    }

    loadFaces();
  }


  public static void loadFaces()
  {
    if (PuzzleScreen.faceBase == null)
    {
      PuzzleScreen.faceBase = new Sprite(loadResource(65546));
    }

    if (PuzzleScreen.faces == null)
    {
      PuzzleScreen.faces = new Sprite(loadResource(65547)).split(14, 16);
    }
  }


  private void startSplash()
  {
    brandIndex = 0;
    clearKeys();
    MainCanvas.state = 5;
    showBrandLogo(true);
  }

  private void showBrandLogo(boolean force)
  {
    boolean goNext = false;
    if (!force && consumeKey(64))
    {
      goNext = true;
    }
    else if ((int) System.currentTimeMillis() - lastBrandTime > 2000 || force)
    {
      // show new brandLogo
      try
      {
        brandLogo = null;

        String filename = "brand" + brandIndex + ".png";
        byte[] bytes = readResource(filename, false);

        if (bytes != null)
        {
          brandLogo = new Sprite(bytes);
        }

        if (brandLogo == null)
        {
          goNext = true;
        }

        brandIndex++;
        lastBrandTime = (int) System.currentTimeMillis();
      }
      catch (Exception x)
      {
        goNext = true;
      }
    }

    if (goNext)
    {
      brandLogo = null;
      splash = getSplash();
      String volume;

      // use jad volume to init volume level
      if ((volume = getAppProperty2("Glu-Jad-Volume")) != null)
      {
        jadVolume = Integer.valueOf(volume);
      }

      GameBase.control(3, 0);

      clearKeys();
      MainCanvas.state = 2;
    }
  }

  public static void clearScreen(Graphics g, int color)
  {
    g.setColor(0x000000);
    g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
  }


  private static void selectDefaultItem()
  {
    setMenu(musicMenu);
    currentMenu.selectedIndex = 1;
  }


  private static final Sprite getSplash()
  {
    if (splash == null)
    {
      splash = new Sprite(loadResource(65554));
    }
    return splash;
  }


  public static void showSplash()
  {
    splashSprite = getSplash();
  }


  private void loadLanguage()
  {
    String lang;

    // should have 'locale' set in jad, defaults to 'en'
    if ((lang = getAppProperty2("Glu-Locale")) != null && !lang.equals("en"))
    {
      if (!lang.equals("multi"))
      {
        lang += ".dat";
      }
    }
    else
    {
      lang = "lang.dat";
    }

    if (lang != null)
    {
      if (lang.equals("multi"))
      {
        try
        {
          // Multi-Language selection screen
          multiLocale = true;
          byte[] bytes = readResource("multi.dat", false);

          DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
          int num = in.readInt();
          String[] codes = new String[num];
          multiNames = new String[num];

          for (int i = 0; i < num; i++)
          {
            codes[i] = in.readUTF();
          }
          for (int i = 0; i < num; i++)
          {
            multiNames[i] = in.readUTF();
          }

          setMenu(languageMenu = new Menu(" ", codes, 0));
          return;
        }
        catch (Exception ex)
        {
          return;
        }
      }

      loadLanguageFile(lang);
      selectDefaultItem();
      return;
    }

    loadLanguageFile("en");
    selectDefaultItem();
  }

  private void loadLanguageFile(String filename)
  {
    refreshText();

    loadStringTable("/" + filename);

    // copy language code (if available)
    if (!filename.equals("lang.dat"))
    {
      MainCanvas.langCode = filename.substring(0, 2);
    }
    else
    {
      MainCanvas.langCode = null;
    }

    byte[] bytes = null;

    if (langCode != null)
    {
      try
      {
        bytes = readResource("logo_" + langCode + ".png", false);
      }
      catch (Exception ex)
      {
      }
    }

    if (bytes == null)
    {
      // use default logo
      bytes = readResource("logo.png", false);
    }

    splashSprite = new Sprite(bytes);

    try
    {
      GameBase.control(1, strings[0]);
    }
    catch (Exception ex)
    {
    }

    if (GameBase.useEmbeddedFonts)
    {
      TextRenderer.loadFont(0);
      TextRenderer.loadFont(1);
      TextRenderer.loadFont(2);
      TextRenderer.loadFont(3);
      TextRenderer.loadFont(4);
      TextRenderer.loadFont(5);
    }

    initMenuStrings();
    buildMenus();
  }

  protected final void sizeChanged(int newWidth, int newHeight)
  {
  }

  public final void hideNotify()
  {
    if (!ignoreNotify)
    {
      super.hideNotify();
    }
  }

  public final void showNotify()
  {
    if (!ignoreNotify)
    {
      super.showNotify();
    }
  }


  private static void drawSoftKeys(Graphics g, int mask)
  {
    int leftX;
    int leftY;
    int rightX;
    int rightY;

    if (softkeysRight)
    {
      leftX = (multiLocale && needsRotate) ? 1 : (getCanvasWidth() - sprites[0].width - 1);
      leftY = getCanvasHeight() - sprites[0].height - okOffset;
      rightX = leftX;
      rightY = 1 + backOffset + softkeyHeight;
    }
    else if (softkeysLeft)
    {
      leftX = 1;
      leftY = 1 + backOffset + softkeyHeight;
      rightX = 1;
      rightY = getCanvasHeight() - sprites[0].height - okOffset;
    }
    else
    {
      leftX = 1 + okOffset;
      leftY = getCanvasHeight() - sprites[0].height;
      rightX = getCanvasWidth() - sprites[0].width - 1 - backOffset;
      rightY = leftY;
    }

    if ((mask & 1) != 0)
    {
      sprites[1].draw(g, softkeyReversed ? leftX : rightX, softkeyReversed ? leftY : rightY);
    }
    else if ((mask & 4) != 0)
    {
      sprites[2].draw(g, softkeyReversed ? leftX : rightX, softkeyReversed ? leftY : rightY);
    }

    if ((mask & 2) != 0)
    {
      sprites[0].draw(g, softkeyReversed ? rightX : leftX, softkeyReversed ? rightY : leftY);
    }
    else if ((mask & 8) != 0)
    {
      sprites[5].draw(g, softkeyReversed ? rightX : leftX, softkeyReversed ? rightY : leftY);
    }
  }


  public static void refreshText()
  {
    if (MainCanvas.strings == null)
    {
      showMessage("", false);
    }
    else
    {
      showMessage(MainCanvas.strings[80], false);
    }
  }

  private static void showMessage(String text, boolean wait)
  {
    int savedState = MainCanvas.state;
    messageText = text;
    if (text == "" && strings != null)
      messageText = strings[80];
    MainCanvas.state = 3;
    MainCanvas.repaintNow();
    MainCanvas.state = savedState;
    if (wait)
    {
      try
      {
        Thread.sleep(1000L);
      }
      catch (Exception ex)
      {
      }
    }
  }

  private static void buildMenus()
  {
    String[] items;

    String[] yesNo = new String[]{strings[58], strings[59]}; // "Yes", "No"
    String[] yesNoMaybe = new String[]{strings[58], strings[59], strings[60]};

    boolean upsell = false;
    if (upsellEnabled)
    {
      upsell = true;
    }

    Vector v = new Vector();
    if (isDemoActive())
    {
      v.addElement(strings[306]);
      v.addElement(strings[85]);
      v.addElement(strings[12]);

      if (upsell)
      {
        v.addElement(strings[91]);
      }
    }
    else
    {
      v.addElement(strings[4]);
      v.addElement(strings[12]);

      if (upsell)
      {
        v.addElement(strings[91]);
      }
    }

    v.addElement(strings[6]);
    v.addElement(strings[7]);
    v.addElement(strings[8]);
    v.addElement(strings[9]);

    items = new String[v.size()];
    for (int i = 0; i < items.length; i++)
    {
      items[i] = (String) v.elementAt(i);
    }

    mainMenu = new Menu(isDemoActive() ? strings[84] : strings[2], items, 0);
    quitMenu = new Menu(strings[9], yesNo, 1);
    musicMenu = new Menu(strings[57], yesNo, 0);

    startMenu = new Menu(strings[122], yesNo, 1);
    startMenu.background = false;
    startMenu.subtitles = wrapText(strings[123], menuWidth, 1);

    items = new String[]{strings[33], strings[6], strings[7], strings[2]};
    continueMenu = new Menu(strings[3], items, 1);

    items = new String[]{strings[33], strings[34], strings[6], strings[7], strings[2]};
    restartMenu = new Menu(strings[3], items, 1);

    if (isDemoActive())
    {
      items = new String[]{strings[33], strings[34], strings[6], strings[7], strings[40]};
    }
    else
    {
      items = new String[]{strings[33], strings[35], strings[34], strings[6], strings[7], strings[40]};
    }

    gameMenu = new Menu(strings[3], items, 1);

    items = new String[]{strings[40], strings[12]};
    playMenu = new Menu(strings[4], items, 1);

    items = new String[]{strings[41], strings[42]};
    infoMenu = new Menu(strings[5], items, 1);

    items = new String[]
        {
            strings[15], strings[17], strings[16], strings[25], strings[26], strings[21], strings[19], strings[24],
            strings[18], strings[20], strings[22], strings[23], strings[28], strings[27], strings[30], strings[31],
            strings[29]
        };
    levelListMenu = new Menu(strings[40], items, 1);

    helpMenu = new Menu(strings[7],
        new String[]
            {
                strings[107], strings[108], strings[110]
            },
        1);

    resetConfirmMenu = new Menu(strings[52], yesNo, 1);
    resetConfirmMenu.selectedIndex = 1;
    resetConfirmMenu.subtitles = wrapText(strings[53], menuWidth, 1);

    leaveConfirmMenu = new Menu("", yesNo, 1);
    leaveConfirmMenu.subtitles = wrapText(strings[37], menuWidth, 1);
    leaveConfirmMenu.selectedIndex = 1;

    buildOptionsMenu(true);
  }

  private static void buildOptionsMenu(boolean withReset)
  {
    soundMenuMode = withReset;

    String[] items;
    if (soundMenuMode)
    {
      items = new String[2];
      items[0] = strings[musicOn ? 48 : 49];
      items[1] = strings[52];
    }
    else
    {
      items = new String[1];
      items[0] = strings[musicOn ? 48 : 49];
    }

    soundMenu = new Menu(strings[6], items, 1);
  }

  public static void setMenu(Menu argMenu)
  {
    if (argMenu == null)
    {
      return;
    }

    if (currentMenu != levelListMenu)
      argMenu.selectedIndex = 0;

    if (argMenu == mainMenu)
    {
      MainCanvas.loadRecord(1);
      if (PuzzleScreen.hasSavedState)
      {
        if (mainMenu.items[0] == strings[4])
        {
          mainMenu.items[0] = strings[14]; // resume
        }

        if (mainMenu.items[1] == (isDemoActive() ? strings[85] : strings[4]))
        {
          mainMenu.items[1] = strings[14];
        }
      }
      else
      {
        if (mainMenu.items[0] == strings[14])
        {
          mainMenu.items[0] = strings[4];
        }
        if (mainMenu.items[1] == strings[14])
        {
          mainMenu.items[1] = (isDemoActive() ? strings[85] : strings[4]);
        }
      }

      if (isDemoActive() && demoPending)
      {
        setDemoMode(4);
        demoPending = false;
        return;
      }
    }

    if (argMenu.kind != 0 && argMenu.parent == null)
    {
      argMenu.parent = currentMenu;
    }

    currentMenu = argMenu;
    lineHeight = TextRenderer.heights[currentMenu.fontIndex];

    if (argMenu.kind == 2)
    {
      visibleItems = Math.min(currentMenu.size(), currentMenu.compact ? 2 : 3);
      menuHeight = (visibleItems + 1) * (lineHeight - 1) + 1;
    }
    else
    {
      visibleItems = Math.min(currentMenu.size(), 3);
      menuHeight = (visibleItems + 1) * (lineHeight - 1) + 1;
    }

    updateScrollWindow();

    // mark solved levels
    if (currentMenu == levelListMenu)
    {
      String completedSymbol;
      if (GameBase.useEmbeddedFonts && GameBase.fontFlags[1] == 0)
      {
        completedSymbol = "~";
      }
      else
      {
        completedSymbol = "*";
      }

      for (int i = 0; i < levelListMenu.items.length; i++)
      {
        boolean solved = false;
        int code = PuzzleScreen.levelOrder[i];
        if (PuzzleScreen.solvedBits[code] == 2046)
        {
          solved = true;
        }

        if (PuzzleScreen.solvedBits[code] == 1022 && PuzzleScreen.menuLayout[code << 1] == 3)
        {
          solved = true;
        }

        if (solved)
        {
          if (!levelListMenu.items[i].endsWith(completedSymbol))
          {
            levelListMenu.items[i] += " " + completedSymbol;
          }
        }
        else if (levelListMenu.items[i].endsWith(completedSymbol))
        {
          levelListMenu.items[i] = levelListMenu.items[i].substring(0, levelListMenu.items[i].length() - 2);
        }
      }
    }

    if (!currentMenu.compact)
    {
      state = 10;
    }
  }


  public static void paintMenu(Graphics g)
  {
    splashSprite = getSplash();
    int textHeight = 0;
    int menuTop = getCanvasHeight() - menuHeight >> 1;
    boolean scrollable = currentMenu.items.length > lastVisible - firstVisible;

    int fontHeight = TextRenderer.heights[currentMenu.fontIndex];
    int y;

    if (currentMenu.centered)
    {
      y = menuTop;
      if (currentMenu.subtitles != null)
      {
        textHeight = (lineHeight - 1) * (currentMenu.subtitles.length + lastVisible - firstVisible) + (fontHeight >> 1);

        if (currentMenu != startMenu && currentMenu != null)
        {
          y = getCanvasHeight() - textHeight >> 1;
        }
        else
        {
          y = getCanvasHeight() - textHeight >> 1;
        }
      }
    }
    else
    {
      y = Menu.marginY + (PuzzleScreen.panelHeight - (lineHeight - 1) * (lastVisible - firstVisible) >> 1);
    }

    // draw background
    if (currentMenu.centered && currentMenu.background)
    {
      if (needsRotate && multiLocale)
      {
        g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
        g.setColor(0xCCCCCC);
        g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
      }
      else
      {
        splashSprite.draw(g, getCanvasWidth() - splashSprite.width >> 1, 0);
      }
    }

    // find largest entry in menu
    int widest = 0;
    for (int i = 0; i < currentMenu.size(); i++)
    {
      int itemWidth;
      if ((itemWidth = TextRenderer.measure(currentMenu.fontIndex, currentMenu.items[i])) > widest)
      {
        widest = itemWidth;
      }
    }

    int rows = 3;

    if (currentMenu.centered)
    {
      // draw window background
      int panelX = getCanvasWidth() - menuWidth >> 1;
      if (currentMenu.subtitles != null)
      {
        PuzzleScreen.drawFrame(g, panelX, y - menuTopOffset, menuWidth, textHeight + (fontHeight - 1 << 1), 0);
      }
      else
      {
        if (currentMenu.kind == 2 && currentMenu.title == "")
        {
          rows = 2;
          y += lineHeight >> 1;
        }
        PuzzleScreen.drawFrame(g, panelX, y - menuTopOffset, menuWidth, (fontHeight - 1) * (lastVisible - firstVisible + rows), 0);
      }
    }

    g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());

    // menu title
    if (currentMenu.title != "")
    {
      int titleY = y - (lineHeight - 1);
      TextRenderer.draw(currentMenu.fontIndex, g, currentMenu.title, getCanvasWidth() >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
      y = titleY + (lineHeight - 1 << 1);
    }
    else if (currentMenu.kind == 2 && 0 < currentMenu.size() - 2 - 1)
    {
      y--;
    }

    if (currentMenu.subtitles != null)
    {
      // draw subtitles
      for (int i = 0; i < currentMenu.subtitles.length; i++)
      {
        TextRenderer.draw(currentMenu.fontIndex, g, currentMenu.subtitles[i], getCanvasWidth() >> 1, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight - 1;
      }

      // print items
      for (int i = firstVisible; i < lastVisible; i++)
      {
        g.setColor(16777215);
        if (currentMenu.centeredText)
        {
          TextRenderer.draw(currentMenu.fontIndex, g, currentMenu.items[i], getCanvasWidth() >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
          TextRenderer.draw(currentMenu.fontIndex, g, currentMenu.items[i], getCanvasWidth() - widest >> 1, y, Graphics.LEFT | Graphics.TOP);
        }

        if (i == currentMenu.selectedIndex)
        {
          TextRenderer.measure(currentMenu.fontIndex, currentMenu.items[i]);
          short pointerWidth = sprites[4].width;
          int pointerX = (getCanvasWidth() - widest >> 1) - pointerWidth;
          sprites[4].draw(g, pointerX, y + 2);

          g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
        }
        y += lineHeight - 1;
      }
    }
    else
    {
      // print items
      for (int i = firstVisible; i < lastVisible; i++)
      {
        boolean visible = true;
        // blink the "get full version" entry
        if (strings != null && currentMenu.items[i].equals(strings[91]) && frameCount % 10 < 5)
        {
          visible = false;
        }

        if (visible)
        {
          if (currentMenu.kind != 2 && i == currentMenu.selectedIndex)
          {
            g.setColor(16777215);
            if (currentMenu.centeredText)
            {
              TextRenderer.draw(currentMenu.fontIndex, g, currentMenu.items[i], getCanvasWidth() >> 1, y, Graphics.HCENTER | Graphics.TOP);
            }
            else
            {
              TextRenderer.draw(currentMenu.fontIndex, g, currentMenu.items[i], getCanvasWidth() - widest >> 1, y, Graphics.LEFT | Graphics.TOP);
            }

            if (i == currentMenu.selectedIndex)
            {
              TextRenderer.measure(currentMenu.fontIndex, currentMenu.items[i]);
              short pointerWidth = sprites[4].width;
              int pointerX = (getCanvasWidth() - widest >> 1) - pointerWidth;
              sprites[4].draw(g, pointerX, y + 2);

              g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
            }
          }
          else
          {
            g.setColor(10526880);
            if (currentMenu.centered)
            {
              if (currentMenu.centeredText)
              {
                TextRenderer.draw(currentMenu.fontIndex, g, currentMenu.items[i], getCanvasWidth() >> 1, y, Graphics.HCENTER | Graphics.TOP);
              }
              else
              {
                TextRenderer.draw(currentMenu.fontIndex, g, currentMenu.items[i], getCanvasWidth() - widest >> 1, y, Graphics.LEFT | Graphics.TOP);
              }
            }
            else
            {
              TextRenderer.draw(currentMenu.fontIndex, g, currentMenu.items[i], Menu.marginX + 5, y, Graphics.LEFT | Graphics.TOP);
            }
          }
        }
        y += lineHeight - 1;
      }
    }

    int limit = currentMenu.size();
    if (currentMenu.kind == 2)
    {
      limit -= (currentMenu.compact ? 2 : 3) - 1;
    }
    if (!currentMenu.compact && currentMenu.subtitles == null)
    {
      int shift = rows == 3 ? 0 : lineHeight >> 1;
      if (scrollable)
      {
        // scroll arrows
        if (currentMenu.selectedIndex > 0 || currentMenu.kind != 2)
        {
          sprites[3].draw(g, getCanvasWidth() - sprites[3].width >> 1, menuTop - sprites[3].height + (lineHeight - 1) - shift);
        }
        if (currentMenu.selectedIndex < limit - 1 || currentMenu.kind != 2)
        {
          sprites[2].draw(g, getCanvasWidth() - sprites[2].width >> 1, y);
        }
      }
    }

    int softkeyMask = 0;

    if (!currentMenu.compact)
    {
      if (currentMenu.parent != null || currentMenu == restartMenu)
      {
        softkeyMask = 1;
      }

      if (currentMenu.submenu != null || currentMenu.kind != 2)
      {
        softkeyMask |= 2;
      }
    }

    if (isDemoActive() && currentMenu.icon != -1)
    {
      String leftLabel = null;

      if (currentMenu.icon == 2)
      {
        leftLabel = getString(95);
      }
      else if (currentMenu.icon == 3)
      {
        leftLabel = getString(97);
      }

      String rightLabel = getString(94);

      if (softkeyReversed)
      {
        String swap = leftLabel;
        leftLabel = rightLabel;
        rightLabel = swap;
      }

      if (leftLabel != null)
      {
        TextRenderer.draw(1, g, leftLabel, 2, getCanvasHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (rightLabel != null)
      {
        TextRenderer.draw(1, g, rightLabel, getCanvasWidth() - 2, getCanvasHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
      }
      return;
    }

    drawSoftKeys(g, softkeyMask);
  }


  public final void handleInput()
  {
    boolean scrolled = false;

    if (!currentMenu.compact)
    {
      if (consumeKey(1))
      {
        // up
        if (--currentMenu.selectedIndex >= 0)
        {
          scrolled = true;
        }
        else if (currentMenu.kind == 2)
        {
          currentMenu.selectedIndex = 0;
        }
        else
        {
          currentMenu.selectedIndex = currentMenu.size() - 1;
          scrolled = true;
        }
      }
      else if (consumeKey(2))
      {
        // down
        int count = currentMenu.size();

        if (currentMenu.kind == 2)
        {
          int max = count - ((currentMenu.compact ? 2 : 3) - 1);
          if (++currentMenu.selectedIndex >= max)
          {
            currentMenu.selectedIndex = max - 1;
          }
          else
          {
            scrolled = true;
          }
        }
        else
        {
          if (++currentMenu.selectedIndex >= count)
          {
            currentMenu.selectedIndex = 0;
          }
          scrolled = true;
        }
      }
    }

    if (!consumeKey(16) && !consumeKey(64))
    {
      if (consumeKey(128))
      {
        // back key
        PuzzleScreen.invalidateAll();
        if (soundChanged && resetMusic)
        {
          if (pendingMusic != -1)
          {
            GameBase.control(3, pendingMusic);
          }
          soundChanged = false;
        }

        if (!currentMenu.compact)
        {
          if (isDemoActive() && currentMenu.icon != -1)
          {
            if (currentMenu.icon == 2)
            {
              setMenu(mainMenu);
              GameBase.control(2);
              refreshText();
              resetProgress();
            }
            else
            {
              setMenu(mainMenu);
              GameBase.control(2);
              refreshText();
              resetProgress();
            }
          }
          else if (currentMenu == continueMenu)
          {
            resetMusic = true;
          }
          else if (currentMenu == restartMenu)
          {
            resetMusic = true;
            GameBase.control(3, 2);
            state = 100;
          }
          else if (currentMenu == gameMenu)
          {
            resetMusic = true;
            accumulateTime();
            GameBase.control(3, PuzzleScreen.soundIds[PuzzleScreen.levelIndex]);
            state = 100;
          }
          else if (currentMenu.parent != null)
          {
            if (currentMenu == null)
            {
              menuMode = 0;
            }
            else if (currentMenu == null)
            {
              GameBase.control(3, PuzzleScreen.soundIds[PuzzleScreen.levelIndex]);
              state = 100;
            }
            else if (currentMenu == startMenu)
            {
              if (PuzzleScreen.levelType == 3)
              {
                PuzzleScreen.screenState = 12;
              }
              else
              {
                PuzzleScreen.screenState = 14;
              }
              PuzzleScreen.releaseImages(false);
              state = 100;
              GameBase.control(3, 1);
            }
            else if (currentMenu == resetConfirmMenu)
            {
              setMenu(soundMenu);
            }
            else if (currentMenu == levelListMenu)
            {
              resetMusic = true;
              GameBase.control(3, 0);
              if (isDemoActive())
              {
                demoPending = true;
              }
              setMenu(mainMenu);
            }
            else
            {
              if (!currentMenu.background)
              {
                PuzzleScreen.drawBoard();
              }
              currentMenu.selectedIndex = 0;
              setMenu(currentMenu.parent);
            }
          }
        }
      }
    }
    else if (currentMenu.compact)
    {
      currentMenu.selectedIndex += 2;
      scrolled = true;
    }
    else if (isDemoActive() && currentMenu.icon != -1)
    {
      int icon;
      if ((icon = currentMenu.icon) == 2)
      {
        if (playLimitOn)
        {
          int count = getPlayCount();
          count--;
          setPlayCount(count);
        }

        if (timeLimitOn)
        {
          System.currentTimeMillis();
          demoTiming = true;
          timeTicked = false;
        }

        startGame();
      }
      else if (icon == 3)
      {
        showNameMenu();
      }
    }
    else if (currentMenu.submenu != null)
    {
      currentMenu.submenu.selectedIndex = 0;
      setMenu(currentMenu.submenu);
    }
    else
    {
      Menu lc = currentMenu;
      int selected = currentMenu.selectedIndex;
      String item = lc.items[selected];

      if (lc == mainMenu)
      {
        if (item != strings[4] && item != strings[14])
        {
          if (item == strings[12]) // "tutorial"
          {
            PuzzleScreen.tutorialMode = true;
            PuzzleScreen.loadLevel(65733);
            state = 100;
          }
          else if (item == strings[5])
          {
            setMenu(infoMenu);
          }
          else if (item == strings[6])
          {
            buildOptionsMenu(true);
            setMenu(soundMenu);
          }
          else if (item == strings[7])
          {
            // help
            helpMenu.parent = lc;
            setMenu(helpMenu);
          }
          else if (item == strings[8])
          {
            // about
            String version = getAppProperty2("MIDlet-Version");
            if (version == null)
            {
              version = "?";
            }

            if (cheatTriggered)
            {
              setMenu(makeTextMenu(strings[54], getString(309) + "$Name: PUZZCHALLDLX_20100813-1032_J $\n\n", lc, null, menuWidth));
              cheatTriggered = false;
            }
            else if (cheatsEnabled)
            {
              setMenu(makeTextMenu(strings[54], formatString(55, new String[]{strings[1], version}) + "\n$Name: PUZZCHALLDLX_20100813-1032_J $\n\n", lc, null, menuWidth));
            }
            else
            {
              setMenu(makeTextMenu(strings[54], formatString(55, new String[]{strings[1], version}), lc, null, menuWidth));
            }

            currentMenu.centeredText = true;
          }
          else if (item == strings[41]) // stats
          {
            long avgTime = PuzzleScreen.totalTime == 0L ? 0L : PuzzleScreen.totalTime / PuzzleScreen.completedCount;
            String showScreenText = "";
            showScreenText += strings[43] + "\n";
            showScreenText += PuzzleScreen.attempts + "\n";
            showScreenText += strings[44] + "\n";
            showScreenText += PuzzleScreen.completedCount + "\n";
            showScreenText += strings[45] + "\n";
            showScreenText += PuzzleScreen.formatTime(avgTime) + "\n";
            showScreenText += strings[46] + "\n";
            showScreenText += (PuzzleScreen.totalMistakes == 0 ? 0 : PuzzleScreen.totalMistakes / PuzzleScreen.completedCount) + "\n";
            showScreenText += strings[47] + "\n";
            showScreenText += "99%\n";
            setMenu(makeTextMenu(strings[41], showScreenText, lc, null, menuWidth));
            currentMenu.centeredText = true;
          }
          else if (item == strings[9]) // exit
          {
            setMenu(quitMenu);
            currentMenu.selectedIndex = 1;
          }
        }
        else
        {
          startGame();
        }

        if (item == strings[91]) // get full version
        {
          String[] items = new String[]{strings[59], strings[58]};
          setMenu(quitConfirmMenu = new Menu(strings[308], items, 0));
        }

        if (isDemoActive() && item == (String) lookupRef(0))
        {
          handleRef(0, null);
        }

        if (isDemoActive())
        {
          if (item == getString(85))
          {
            if (!demoAllowed)
            {
              if (playLimitOn)
              {
                int count;
                if ((count = getPlayCount()) > 0)
                {
                  setDemoMode(3);
                }
                else
                {
                  setDemoMode(4);
                }
              }
              else
              {
                setDemoMode(3);
              }
            }
            else
            {
              setDemoMode(4);
            }
          }
          else if (item == (String) lookupRef(0))
          {
            handleRef(0, null);
          }

          if (lc == (Menu) lookupRef(1))
          {
            handleRef(1, item);
          }
        }
      }
      else if (lc == playMenu)
      {
        if (item == strings[40])
        {
          setMenu(levelListMenu);
          GameBase.control(3, 1);
        }
        else if (item == strings[12])
        {
          PuzzleScreen.tutorialMode = true;
          PuzzleScreen.loadLevel(65733);
          state = 100;
        }
        else if (item == strings[13])
        {
          setMenu(null);
        }
      }
      else if (lc != null)
      {
        if (lc == null)
        {
          if (item == strings[104])
          {
            refreshText();
            PuzzleScreen.saveCustom((byte) 0);
            menuMode = 0;
            pendingAction = item;
            showMessage(strings[38], true);
          }
          else if (item == strings[33])
          {
            resetMusic = true;
            GameBase.control(3, PuzzleScreen.soundIds[PuzzleScreen.levelIndex]);
            state = 100;
          }
          else if (item == strings[6])
          {
            buildOptionsMenu(false);
            setMenu(soundMenu);
          }
          else if (item == strings[7])
          {
            helpMenu.parent = lc;
            setMenu(helpMenu);
          }
          else if (item == strings[40])
          {
            if (unsavedChanges && !PuzzleScreen.isBoardEmpty())
            {
              setMenu(null);
              ((Menu) null).selectedIndex = 1;
            }
            else
            {
              menuMode = 0;
            }
          }
        }
        else if (lc == null)
        {
          if (item == strings[58])
          {
            unsavedChanges = false;
            menuMode = 0;
          }
          else if (item == strings[59])
          {
            setMenu(null);
          }
        }
        else if (lc == null)
        {
          if (item == strings[58])
          {
            menuMode = 2;
            PuzzleScreen.loadCustom((byte) 0);
            PuzzleScreen.clearForEditor();
            PuzzleScreen.updateMiniMap(false);
          }
          else if (item == strings[59])
          {
            setMenu(null);
          }
        }
        else if (lc == null)
        {
          if (item == strings[58])
          {
            if (pendingAction != strings[104] && pendingAction != strings[58])
            {
              if (pendingAction == strings[101])
              {
                PuzzleScreen.saveCustom((byte) 0);
                menuMode = 1;
                useCustomData = true;
                PuzzleScreen.loadCustom((byte) 0);
              }
            }
            else
            {
              PuzzleScreen.saveCustom((byte) 0);
              menuMode = 0;
            }
          }
          else if (item == strings[59])
          {
            currentMenu = null;
            state = 100;
          }

          pendingAction = "";
        }
        else if (lc == infoMenu)
        {
          if (item == strings[42])
          {
            setMenu(null);
            currentMenu.centeredText = true;
          }
        }
        else if (lc == levelListMenu)
        {
          PuzzleScreen.levelIndex = PuzzleScreen.levelOrder[levelListMenu.selectedIndex];

          // the demo only offers the first puzzles
          if (isDemoActive() && PuzzleScreen.levelIndex != 0 && PuzzleScreen.levelIndex != 2)
          {
            hintVisible = true;
          }
          else
          {
            if (PuzzleScreen.menuLayout[PuzzleScreen.levelIndex << 1] == 3)
            {
              PuzzleScreen.screenState = 11;
            }
            else
            {
              PuzzleScreen.screenState = 13;
              PuzzleScreen.selectedIndex = 0;
            }
            state = 100;
          }
        }
        else if (lc == null)
        {
          PuzzleScreen.selectLevel(levelListMenu.selectedIndex, selected);
          state = 100;
        }
        else if (lc == null)
        {
          PuzzleScreen.selectLevel(levelListMenu.selectedIndex, selected);
          state = 100;
        }
        else if (lc == gameMenu)
        {
          if (item == strings[33])
          {
            accumulateTime();
            resetMusic = true;
            GameBase.control(3, PuzzleScreen.soundIds[PuzzleScreen.levelIndex]);
            state = 100;
          }
          else if (item == strings[35])
          {
            refreshText();
            PuzzleScreen.saveState();
            showMessage(strings[38], true);
            GameBase.control(3, 0);
            setMenu(mainMenu);
          }
          else if (item == strings[34])
          {
            state = 100;
            PuzzleScreen.restartLevel();
          }
          else if (item == strings[6])
          {
            buildOptionsMenu(false);
            setMenu(soundMenu);
          }
          else if (item == strings[7])
          {
            helpMenu.parent = lc;
            setMenu(helpMenu);
          }
          else if (item == strings[40])
          {
            setMenu(leaveConfirmMenu);
            leaveConfirmMenu.selectedIndex = 1;
          }
          else if (item == strings[2])
          {
            resetMusic = true;
            GameBase.control(3, 0);
            demoPending = true;
            setMenu(mainMenu);
          }
        }
        else if (lc == continueMenu)
        {
          if (item == strings[33])
          {
            resetMusic = true;
          }
          else if (item == strings[6])
          {
            buildOptionsMenu(false);
            setMenu(soundMenu);
          }
          else if (item == strings[7])
          {
            helpMenu.parent = lc;
            setMenu(helpMenu);
          }
          else if (item == strings[2])
          {
            resetMusic = true;
            GameBase.control(3, 0);
            demoPending = true;
            setMenu(mainMenu);
          }
        }
        else if (lc == restartMenu)
        {
          if (item == strings[33])
          {
            resetMusic = true;
            GameBase.control(3, 2);
            state = 100;
          }
          else if (item == strings[34])
          {
            state = 100;
            PuzzleScreen.restartLevel();
          }
          else if (item == strings[6])
          {
            buildOptionsMenu(false);
            setMenu(soundMenu);
          }
          else if (item == strings[7])
          {
            helpMenu.parent = lc;
            setMenu(helpMenu);
          }
          else if (item == strings[2])
          {
            PuzzleScreen.resetTutorial();
            resetMusic = true;
            GameBase.control(3, 0);
            setMenu(mainMenu);
          }
        }
        else if (lc == leaveConfirmMenu)
        {
          if (item == strings[58])
          {
            if (PuzzleScreen.levelType == 3)
            {
              PuzzleScreen.screenState = 12;
            }
            else
            {
              PuzzleScreen.screenState = 14;
            }

            state = 100;
            GameBase.control(3, 1);
          }
          else if (item == strings[59])
          {
            resetMusic = false;
            setMenu(gameMenu);
          }
        }
        else if (lc == helpMenu)
        {
          refreshText();
          StringBuffer text = new StringBuffer();
          if (item == strings[107])
          {
            text.append(strings[111]);
          }
          else if (item == strings[108])
          {
            text.append(strings[112]);
          }
          else if (item == strings[109])
          {
            text.append(strings[113]);
          }
          else if (item == strings[110])
          {
            text.append(strings[114]);
            text.append(strings[120]);
          }
          else if (item == strings[99])
          {
            text.append(strings[121]);
            text.append(strings[116]);
          }
          refreshText();
          setMenu(makeTextMenu(item, text.toString(), lc, null, menuWidth));
          currentMenu.centeredText = true;
        }
        else if (lc == soundMenu)
        {
          if (item == strings[48])
          {
            musicOn = false;
            lc.setSelectedItem(strings[49]);
            GameBase.control(1);
            soundChanged = true;
          }
          else if (item == strings[49])
          {
            musicOn = true;
            lc.setSelectedItem(strings[48]);
            GameBase.control(3, 7);
            soundChanged = true;
          }
          else if (item == strings[52])
          {
            setMenu(resetConfirmMenu);
            resetConfirmMenu.selectedIndex = 1;
          }
        }
        else if (lc == resetConfirmMenu)
        {
          if (item == strings[58])
          {
            refreshText();
            resetProgress();
            showMessage(strings[39], true);
            GameBase.control(3, 0);
            setMenu(mainMenu);
          }
          else if (item == strings[59])
          {
            setMenu(soundMenu);
          }
        }
        else if (lc == quitMenu)
        {
          if (item == strings[58])
          {
            running = false;
          }
          else if (item == strings[59])
          {
            GameBase.control(3, 0);
            setMenu(mainMenu);
          }
        }
        else if (lc == musicMenu)
        {
          if (item == strings[58])
          {
            musicOn = true;
            buildOptionsMenu(false);
            startSplash();
          }
          else if (item == strings[59])
          {
            musicOn = false;
            buildOptionsMenu(false);
            startSplash();
          }
        }
        else if (lc == startMenu)
        {
          if (item == strings[58])
          {
            PuzzleScreen.lastInputTime = System.currentTimeMillis();
            PuzzleScreen.screenState = 7;
            PuzzleScreen.selectTries = 1;
            state = 100;
          }
          else if (item == strings[59])
          {
            PuzzleScreen.startTime = System.currentTimeMillis();
            PuzzleScreen.screenState = 2;
            state = 100;
          }
          else if (item == strings[60])
          {
            PuzzleScreen.drawBoard();
            setMenu(makeTextMenu(strings[60], strings[123], lc, null, menuWidth));
            currentMenu.centeredText = true;
            currentMenu.background = false;
          }
        }
        else if (lc != tutorialMenu)
        {
          if (lc == languageMenu)
          {
            loadLanguageFile(multiNames[languageMenu.selectedIndex]);
            multiNames = null;
            selectDefaultItem();
            multiLocale = false;
          }
          else if (lc == clearConfirmMenu)
          {
            if (item == strings[58])
            {
              openUrl(demoUrl);
            }
            else if (item == strings[59])
            {
              GameBase.control(3, 0);
              setMenu(mainMenu);
            }
          }
          else if (lc == quitConfirmMenu)
          {
            if (item == strings[58])
            {
              openUrl(upsellUrl);
            }
            else if (item == strings[59])
            {
              GameBase.control(3, 0);
              setMenu(mainMenu);
            }
          }
        }
      }

      if (isDemoActive() && lc == (Menu) lookupRef(1))
      {
        handleRef(1, item);
      }

      // clear keys so we don't trigger the screen immediately
      clearAllKeys();
    }

    if (scrolled)
    {
      updateScrollWindow();
    }
  }


  private static void updateScrollWindow()
  {
    if (currentMenu.kind == 2)
    {
      lastVisible = Math.min((firstVisible = currentMenu.selectedIndex) + (currentMenu.compact ? 2 : 3), currentMenu.size());
      return;
    }

    firstVisible = Math.max(0, currentMenu.selectedIndex - (visibleItems >> 1));
    lastVisible = firstVisible + visibleItems;
    if (lastVisible >= currentMenu.size())
    {
      lastVisible = currentMenu.size();
      firstVisible = Math.max(0, lastVisible - visibleItems);
    }
  }


  public static void showAbout()
  {
    setMenu(makeTextMenu(strings[165], getString(166), currentMenu, null, menuWidth));
  }

  private static void resetProgress()
  {
    deleteRecordStore("PUZZCHALLDLX1");
    deleteRecordStore("PUZZCHALLDLX2");
    deleteRecordStore("PUZZCHALLDLX3");
    deleteRecordStore("PUZZCHALLDLX4");
    deleteRecordStore("PUZZCHALLDLX5");
    deleteRecordStore("PUZZCHALLDLX6");
    deleteRecordStore("PUZZCHALLDLX7");
    deleteRecordStore("PUZZCHALLDLX8");
    deleteRecordStore("PUZZCHALLDLX9");
    deleteRecordStore("PUZZCHALLDLX10");
    deleteRecordStore("PUZZCHALLDLX11");
    deleteRecordStore("PUZZCHALLDLX12");
    deleteRecordStore("PUZZCHALLDLX13");

    PuzzleScreen.hasSavedState = false;
    int i;
    for (i = 0; i < PuzzleScreen.solvedBits.length; i++) PuzzleScreen.solvedBits[i] = 0;
    if (PuzzleScreen.savedFilled != null)
    {
      for (i = 0; i < PuzzleScreen.savedFilled.length; i++) PuzzleScreen.savedFilled[i] = 0;
    }
    for (i = 0; i < PuzzleScreen.bestTimes.length; i++)
    {
      PuzzleScreen.bestScores[i] = 0;
      PuzzleScreen.bestTimes[i] = 0;
    }

    PuzzleScreen.unlocked = false;
  }


  private static void startGame()
  {
    // resume a saved game or choose a level
    PuzzleScreen.invalidateAll();
    loadRecord(1);

    if (PuzzleScreen.hasSavedState)
    {
      PuzzleScreen.restoreState();
      state = 100;
      return;
    }

    setMenu(levelListMenu);
    GameBase.control(3, 1);
  }


  private static Menu makeTextMenu(String title, String text, Menu parent, Menu submenu)
  {
    Menu menu;
    (menu = new Menu(title, wrapText(text, menuWidth, 1), 2)).parent = parent;
    menu.submenu = null;
    return menu;
  }

  private static Menu makeTextMenu(String title, String text, Menu parent, Menu submenu, int size)
  {
    Menu menu;
    (menu = new Menu(title, wrapText(text, size, 1), 2)).parent = parent;
    menu.submenu = null;
    return menu;
  }


  public static Menu makeTextMenuFull(String title, String text, Menu parent, Menu submenu, int x, int y, int width, boolean flag, int extra)
  {
    Menu menu;
    (menu = new Menu(title, wrapText(text, width, 3), 2)).parent = null;
    menu.submenu = null;
    menu.centered = false;
    Menu.marginX = x;
    Menu.marginY = y;
    menu.fontIndex = 3;
    menu.compact = true;
    return menu;
  }


  public final void commandAction(Command command, Displayable displayable)
  {
  }


  private static void initMenuStrings()
  {
    percentValues = new int[10];
    levelLabels = new String[10];
    for (int i = 0; i < 10; i++)
    {
      percentValues[i] = (10 - i) * 10;
      levelLabels[i] = strings[64] + " " + (i + 1);
    }
  }


  // Read one of the persistent records
  public static void loadRecord(int slot)
  {
    String s = "PUZZCHALLDLX" + slot;

    // only the saved game's records say whether there is one: the best times (3), read when a
    // board starts, must not lose the flag that a resumed board is still to read
    if (slot == 1 || slot == 2)
      PuzzleScreen.hasSavedState = false;
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(s, true);

      if (rs.getNumRecords() > 0)
      {
        byte[] d = rs.getRecord(1);
        ByteArrayInputStream aInput = new ByteArrayInputStream(d);
        DataInputStream dataInput = new DataInputStream(aInput);

        int i;
        if (slot == 0)
        {
          saveSlot = dataInput.readInt();
          enteredText = dataInput.readUTF();
        }
        else if (slot == 1)
        {
          PuzzleScreen.hasSavedState = dataInput.readBoolean();
        }
        else if (slot == 2)
        {
          PuzzleScreen.hasSavedState = true;

          PuzzleScreen.savedElapsed = dataInput.readLong();
          PuzzleScreen.savedScore = dataInput.readInt();

          byte count = dataInput.readByte();

          PuzzleScreen.savedFilled = new short[count];
          PuzzleScreen.savedCrossed = new short[count];

          for (i = 0; i < count; i++)
          {
            PuzzleScreen.savedFilled[i] = dataInput.readShort();
            PuzzleScreen.savedCrossed[i] = dataInput.readShort();
          }

          PuzzleScreen.savedLevelIndex = dataInput.readInt();
          PuzzleScreen.savedSelected = dataInput.readInt();
        }
        else if (slot == 3)
        {
          for (i = 0; i < PuzzleScreen.solvedBits.length; i++)
          {
            PuzzleScreen.solvedBits[i] = dataInput.readShort();
          }

          for (i = 0; i < PuzzleScreen.bestTimes.length; i++)
          {
            PuzzleScreen.bestTimes[i] = dataInput.readInt();
            PuzzleScreen.bestScores[i] = dataInput.readByte();
          }
          PuzzleScreen.unlocked = PuzzleScreen.checkAllSolved();
        }

        dataInput.close();
        aInput.close();
      }

      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      // a record that can't be read whole must not keep its store open: reset could not delete it
      try
      {
        rs.closeRecordStore();
      }
      catch (Exception ex)
      {
      }
    }
  }


  public static boolean saveRecord(int slot)
  {
    String s = "PUZZCHALLDLX" + slot;

    deleteRecordStore(s);

    try
    {
      RecordStore rs = RecordStore.openRecordStore(s, true);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(bytes);

      int i;
      if (slot == 0)
      {
        dataOutput.writeInt(saveSlot);
        dataOutput.writeUTF(enteredText);
      }
      else if (slot == 1)
      {
        dataOutput.writeBoolean(PuzzleScreen.hasSavedState);
      }
      else if (slot == 2)
      {
        dataOutput.writeLong(PuzzleScreen.savedElapsed);
        dataOutput.writeInt(PuzzleScreen.savedScore);

        byte count = (byte) PuzzleScreen.savedFilled.length;
        dataOutput.writeByte(count);

        for (i = 0; i < count; i++)
        {
          dataOutput.writeShort(PuzzleScreen.savedFilled[i]);
          dataOutput.writeShort(PuzzleScreen.savedCrossed[i]);
        }

        dataOutput.writeInt(PuzzleScreen.savedLevelIndex);
        dataOutput.writeInt(PuzzleScreen.savedSelected);
      }
      else if (slot == 3)
      {
        for (i = 0; i < PuzzleScreen.solvedBits.length; i++)
        {
          dataOutput.writeShort(PuzzleScreen.solvedBits[i]);
        }

        for (i = 0; i < PuzzleScreen.bestTimes.length; i++)
        {
          dataOutput.writeInt(PuzzleScreen.bestTimes[i]);
          dataOutput.writeByte(PuzzleScreen.bestScores[i]);
        }
      }

      byte[] b = bytes.toByteArray();

      dataOutput.close();
      bytes.close();

      if (rs.getNumRecords() <= 0)
      {
        rs.addRecord(b, 0, b.length);
      }
      else
      {
        rs.setRecord(1, b, 0, b.length);
      }

      rs.closeRecordStore();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private static void deleteRecordStore(String recordName)
  {
    try
    {
      System.currentTimeMillis();
      RecordStore.deleteRecordStore(recordName);
    }
    catch (Exception ex)
    {
    }
  }


  // Load the localised string table
  private static void loadStringTable(String filename)
  {
    try
    {
      InputStream in = instance.getClass().getResourceAsStream(filename);
      DataInputStream data = new DataInputStream(in);
      strings = new String[data.readInt()];

      for (int i = 0; i < strings.length; i++)
      {
        strings[i] = data.readUTF();
      }
      data.close();
    }
    catch (Exception ex)
    {
    }
  }


  // Return localised string for the given id
  private static String getString(int index)
  {
    if (index < strings.length)
    {
      return strings[index];
    }
    else
    {
      return "No text: " + index;
    }
  }

  // Fill the "%U" placeholders of string 55 with the given values
  private static String formatString(int index, String[] values)
  {
    String result = new String(getString(55));
    if (values.length == 1)
    {
      result = replaceFirst(result, "%U", values[0]);
    }
    else
    {
      for (int i = 0; i < values.length; i++)
      {
        result = replaceFirst(result, "%U", values[i]);
      }
    }
    return result;
  }

  // Replace the first occurrence of a pattern
  private static String replaceFirst(String original, String pattern, String value)
  {
    int pos;
    String result;

    if ((pos = original.indexOf(pattern)) != -1)
    {
      result = original.substring(0, pos) + value + original.substring(pos + pattern.length());
    }
    else
    {
      result = original;
    }
    return result;
  }

  // Word wrap a text to the given pixel width
  public static String[] wrapText(String text, int splitWidth, int font)
  {
    Vector lines = new Vector();
    int lineStart = 0;
    int length = text.length();
    String line = null;

    while (true)
    {
      int end = lineStart;
      int newline = text.indexOf(10, end);

      while (true)
      {
        int prevEnd = end;
        String prevLine = line;
        end = nextLineBreak(text, end);
        if (newline > -1 && newline < end)
        {
          end = newline;
        }
        line = text.substring(lineStart, end).trim();

        if (TextRenderer.measure(font, line) > splitWidth)
        {
          if (prevEnd == lineStart)
          {
            // a single word is too long, cut it
            int cut = line.length() - 1;
            while (cut > 0)
            {
              String part = line.substring(0, cut);
              if (TextRenderer.measure(font, part) <= splitWidth)
              {
                end = prevEnd + cut;
                line = part;
                break;
              }
              cut--;
            }
          }
          else
          {
            end = prevEnd;
            line = prevLine;
          }
        }
        else if (end == newline)
        {
          end++;
        }
        else if (end < length)
        {
          continue;
        }

        lines.addElement(line);
        lineStart = end;
        if (end < length)
        {
          break;
        }

        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
      }
    }
  }

  private static int nextLineBreak(String line, int start)
  {
    char c;
    if (isCJKChar(c = line.charAt(start)))
    {
      return start + 1;
    }

    int space;
    for (; (space = line.indexOf(32, start)) == 0; start++)
    {
    }

    int end = space;
    if (end == -1)
    {
      end = line.length();
    }
    else
    {
      end++;
    }

    for (int i = start + 1; i < end; i++)
    {
      if (isCJKChar(line.charAt(i)))
      {
        return i;
      }
    }

    return end;
  }

  private static boolean isCJKChar(int code)
  {
    if (code >= 0x2e80 && code < 0xac00 || code >= 0xf900 && code < 0xfb00 || code >= 0xff00 && code < 0xffe0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  private static String getAppProperty2(String key)
  {
    String value;
    if ((value = midlet.getAppProperty(key)) != null)
    {
      return value.trim();
    }
    return null;
  }


  public static int randomPercent(int range)
  {
    return (random.nextInt() >>> 1) % range;
  }

  // key state system

  /**
   * Returns TRUE if the key specified is being held down.
   */
  public static boolean isKeyHeld(int key)
  {
    return (MainCanvas.heldKeys & key) != 0;
  }

  /**
   * Returns TRUE if the specified key was pressed; clears all pressed keys.
   */
  public static boolean consumeKey(int key)
  {
    if ((MainCanvas.pressedKeys & key) != 0)
    {
      MainCanvas.pressedKeys = 0;
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns TRUE if any key was pressed; clears all pressed keys.
   */
  public static boolean consumeAnyKey()
  {
    if (MainCanvas.pressedKeys != 0)
    {
      MainCanvas.pressedKeys = 0;
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Clear key pressed flags.
   */
  public static void clearKeys()
  {
    MainCanvas.lastKey = 0;
    MainCanvas.pressedKeys = 0;
  }

  /**
   * Clear all key flags.
   */
  public static void clearAllKeys()
  {
    MainCanvas.lastKey = 0;
    MainCanvas.pressedKeys = 0;
    MainCanvas.heldKeys = 0;
    MainCanvas.frameKeys = 0;
    MainCanvas.releasedKeys = 0;
  }

  /**
   * Process key input (called by device).
   *
   * @see #keyReleased
   */
  public final void keyPressed(int key)
  {
    try
    {
      if (mapKey(-key) == 64)
      {
        key = -key;
      }
      else if (mapKey(-key) == 128)
      {
        key = -key;
      }
    }
    catch (Exception ex)
    {
    }

    try
    {
      if (needsRotate && !MainCanvas.multiLocale)
      {
        return;
      }

      if (leftKeyEnabled && Math.abs(key) == Math.abs(leftKeyCode))
      {
        key = -6;
      }

      if (rightKeyEnabled && Math.abs(key) == Math.abs(rightKeyCode))
      {
        key = -7;
      }

      if (keyTranslationOn && keyTranslation != null)
      {
        for (int i = 0; i < keyTranslation.length; i += 2)
        {
          if (keyTranslation[i] == key)
          {
            key = keyTranslation[i + 1];
          }
        }
      }

      keyDelay = firstKeyDelay;
      nextRepeatTime = System.currentTimeMillis() + keyDelay;

      if (cheatTyping)
      {
        boolean typingCheat = false;

        typedText.append((char) key);
        String s = typedText.toString();

        if (Integer.MAX_VALUE == key)
        {
          cheatIndex = 0;
          cheatTriggered = true;
        }

        if (Integer.MAX_VALUE == key)
        {
          cheatIndex = 1;
          cheatTriggered = true;
        }

        for (int i = 0; i < cheatCodes.length; i++)
        {
          if (s.equals(cheatCodes[i]))
          {
            cheatIndex = i;
            cheatTriggered = true;
          }
          else if (cheatCodes[i].startsWith(s))
          {
            typingCheat = true;
          }
        }

        if (!typingCheat)
        {
          // reset buffer if no code matches
          typedText.delete(0, 8);
        }
      }

      int mapped = mapKey(key);

      MainCanvas.frameKeys |= mapped;
      MainCanvas.heldKeys |= mapped;
      MainCanvas.pressedKeys |= mapped;

      MainCanvas.lastKey = key;
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Process key release (called by device).
   *
   * @see #keyPressed
   */
  public final void keyReleased(int key)
  {
    try
    {
      if (mapKey(-key) == 64)
      {
        key = -key;
      }
      else if (mapKey(-key) == 128)
      {
        key = -key;
      }
    }
    catch (Exception ex)
    {
    }

    try
    {
      if (needsRotate && !MainCanvas.multiLocale)
      {
        return;
      }

      if (leftKeyEnabled && Math.abs(key) == Math.abs(leftKeyCode))
      {
        key = -6;
      }

      if (rightKeyEnabled && Math.abs(key) == Math.abs(rightKeyCode))
      {
        key = -7;
      }

      if (keyTranslationOn && keyTranslation != null)
      {
        for (int i = 0; i < keyTranslation.length; i += 2)
        {
          if (keyTranslation[i] == key)
          {
            key = keyTranslation[i + 1];
          }
        }
      }

      int mapped = mapKey(key);
      MainCanvas.releasedKeys |= mapped;
      MainCanvas.heldKeys &= (~mapped);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Returns TRUE if the specified key is held and its repeat delay has passed.
   */
  public static boolean isKeyRepeating(int key)
  {
    if ((MainCanvas.heldKeys & key) != 0)
    {
      boolean isRepeating;
      if (System.currentTimeMillis() > nextRepeatTime)
      {
        keyDelay = nextKeyDelay;
        nextRepeatTime = System.currentTimeMillis() + keyDelay;
        isRepeating = true;
      }
      else
      {
        isRepeating = false;
      }

      if (isRepeating)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Request a repaint and wait for it.
   */
  private static void repaintNow()
  {
    instance.repaint();
    instance.serviceRepaints();
  }

  // Replace the PLTE chunk of a PNG with the given chunk bytes
  public static byte[] spliceChunk(byte[] png, byte[] chunk)
  {
    int typePos = 37;
    for (int i = 0; i < png.length - 4; i++)
    {
      if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69)
      {
        typePos = i;
        break;
      }
    }

    int start = typePos - 4;
    int chunkLength = (png[start] & 255) << 24 | (png[start + 1] & 255) << 16 | (png[start + 2] & 255) << 8 | png[start + 3] & 255;
    chunkLength += 12;

    byte[] result = new byte[png.length - chunkLength + chunk.length];
    System.arraycopy(png, 0, result, 0, start);
    System.arraycopy(chunk, 0, result, start, chunk.length);
    System.arraycopy(png, start + chunkLength, result, start + chunk.length, png.length - (start + chunkLength));
    return result;
  }

  public static boolean checkPendingKey(int code)
  {
    if (cheatIndex == code)
    {
      cheatTriggered = true;
      cheatIndex = -1;
      return true;
    }
    else
    {
      return false;
    }
  }

  // shift the start time by the time spent paused
  private static void accumulateTime()
  {
    PuzzleScreen.startTime += System.currentTimeMillis() - PuzzleScreen.stopTime;
  }

  public static void releaseResources()
  {
    System.gc();
  }

  // a key still held from the last screen does not scroll the next one
  public static void resetScroll()
  {
    clearKeys();
  }

  public static void refreshMenu()
  {
    repaintNow();
  }

  public static int nextEffect()
  {
    if (++MainCanvas.effectIndex == 150)
    {
      MainCanvas.effectIndex = 0;
    }

    return MainCanvas.effectIndex;
  }

  private static void openUrl(String url)
  {
    if (url != null)
    {
      GameBase.control(1);
      try
      {
        GameBase.control(0, url);
      }
      catch (Exception ex)
      {
      }
      running = false;
    }
  }

  public static boolean isDemo()
  {
    return MainCanvas.isDemoActive();
  }

  public final void pointerPressed(int x, int y)
  {
  }

  public final void pointerReleased(int x, int y)
  {
  }

  public final void pointerDragged(int x, int y)
  {
  }

  private static void checkDemoTimeout()
  {
    if (demoElapsed >= timeLimit)
    {
      setDemoMode(4);
      demoTiming = false;
      demoAllowed = true;
    }
  }

  private static void showNameMenu()
  {
    String[] items = new String[]{strings[59], strings[58]};
    setMenu(clearConfirmMenu = new Menu(strings[307], items, 0));
  }

  public final static int getCanvasWidth()
  {
    if (MainCanvas.instance != null)
    {
      return MainCanvas.instance.getWidth();
    }
    else
    {
      return GameBase.defaultWidth;
    }
  }

  public final static int getCanvasHeight()
  {
    if (MainCanvas.instance != null)
    {
      return MainCanvas.instance.getHeight();
    }
    else
    {
      return GameBase.defaultHeight;
    }
  }


  // Resource id: pack number in the high 16 bits, entry index in the low 16 bits
  public static byte[] loadResource(int id)
  {
    if (id == -1)
    {
      return null;
    }

    int offset = id & 0xffff;
    int pack = id >> 16 & 0xffff;

    try
    {
      // not packed: read a single file
      if (pack == 0)
      {
        return readResource(offset + ".res", true);
      }

      if (loadedPack != pack)
      {
        loadPack(pack);
      }
      return packEntries[offset];
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private static byte[] readResource(String resourcePath, boolean skipHeader)
  {
    try
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      InputStream is = midlet.getClass().getResourceAsStream("/" + resourcePath);

      if (skipHeader)
      {
        is.skip(4L);
      }

      int b;
      while ((b = is.read()) != -1)
      {
        buf.write(b);
      }

      is.close();
      return buf.toByteArray();
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  // Packed resources
  private static void loadPack(int pack)
  {
    if (loadedPack != -1)
    {
      loadedPack = -1;
      packOffsets = null;
      packEntries = null;
      try
      {
        if (packStream != null)
        {
          packStream.close();
          packStream = null;
        }
      }
      catch (Exception ex)
      {
      }
    }

    loadedPack = pack;

    packStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + pack + ".pak"));

    try
    {
      // Read the number of resources
      short entries = packStream.readShort();
      int[] resourceLengths = new int[entries];
      int[] uncompressedLengths = new int[entries];
      packOffsets = new int[entries];

      for (int i = 0; i < entries; i++)
      {
        packOffsets[i] = packStream.readInt();
        resourceLengths[i] = packStream.readInt();
        uncompressedLengths[i] = packStream.readInt();
      }

      packEntries = new byte[entries][];
      for (int i = 0; i < entries; i++)
      {
        packEntries[i] = new byte[uncompressedLengths[i]];
        packStream.readFully(packEntries[i]);
      }

      packStream.close();
    }
    catch (Exception ex)
    {
    }
  }


  public static void playMusic(int index)
  {
    int track = midiTrack[index];

    if (midiLoop[track])
    {
      pendingMusic = index;
    }

    if (musicOn && !suspended)
    {
      try
      {
        stopMusic();

        player = Manager.createPlayer(new ByteArrayInputStream(loadResource(midiResources[track])), "audio/midi");
        player.realize();
        player.prefetch();
        player.setLoopCount(midiLoop[track] ? -1 : 1); // -1 == indefinitely
        player.setMediaTime(0L);

        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null)
        {
          vc.setLevel(jadVolume);
        }
        player.start();
      }
      catch (Exception ex)
      {
      }
    }
  }

  public static void stopMusic()
  {
    try
    {
      if (player != null)
      {
        player.stop();
        player.deallocate();
        player.close();
        player = null;
        System.gc();
      }
    }
    catch (Exception ex)
    {
    }
  }

  public static boolean ensureMusic()
  {
    int music = MainCanvas.pendingMusic;
    if (musicOn && music != -1 && !isPlaying())
    {
      playMusic(music);
      return isPlaying();
    }
    return true;
  }

  private static boolean isPlaying()
  {
    return (player != null) && (player.getState() == Player.STARTED);
  }


  // Scanline fill of a polygon clipped to the screen
  public static void fillPolygon(Graphics g, int[] xs, int xOffset, int[] ys, int yOffset)
  {
    int n = xs.length;
    for (int i = 0; i < 4; i++)
    {
      edgeTable[i] = new int[4];
    }

    int prevX = xs[n - 1] + xOffset;
    int startY = ys[n - 1] + yOffset;
    int prevY = startY;
    int maxY = startY;
    int minY = startY;
    int edgeCount = 0;

    int index = 0;
    while (index < n)
    {
      int x = xs[index] + xOffset;
      int y;
      edge:
      {
        int top;
        int bottom;
        int topX;
        int bottomX;
        if ((y = ys[index] + yOffset) > prevY)
        {
          if (y > maxY)
          {
            maxY = y;
          }
          top = prevY;
          bottom = y;
          topX = prevX;
          bottomX = x;
        }
        else
        {
          if (y >= prevY)
          {
            break edge;
          }
          if (y < minY)
          {
            minY = y;
          }
          top = y;
          bottom = prevY;
          topX = x;
          bottomX = prevX;
        }

        if (bottom > 0 && top < getCanvasHeight())
        {
          int fx = topX << 16;
          int step = (bottomX - topX << 16) / (bottom - top);
          if (top < 0)
          {
            fx += step * (0 - top);
            top = 0;
          }
          edgeTable[edgeCount][IDX_BASE] = top;
          edgeTable[edgeCount][IDX_END] = bottom;
          edgeTable[edgeCount][IDX_X] = fx;
          edgeTable[edgeCount][IDX_STEP] = step;
          edgeCount++;
        }
      }
      index++;
      prevX = x;
      prevY = y;
    }

    // sort edges by their top
    for (int i = 0; i < edgeCount; i++)
    {
      for (int j = i + 1; j < edgeCount; j++)
      {
        if (edgeTable[i][IDX_BASE] > edgeTable[j][IDX_BASE])
        {
          int[] swap = edgeTable[i];
          edgeTable[i] = edgeTable[j];
          edgeTable[j] = swap;
        }
      }
    }

    if (minY < 0)
    {
      minY = 0;
    }
    if (maxY > getCanvasHeight())
    {
      maxY = getCanvasHeight();
    }

    int first = 0;
    int active = 0;
    for (int y = minY; y < maxY; y++)
    {
      for (; active < edgeCount && edgeTable[active][IDX_BASE] <= y; active++)
      {
      }

      for (int i = first; i < active; i++)
      {
        if (edgeTable[i][IDX_END] <= y)
        {
          edgeTable[i] = edgeTable[first];
          edgeTable[first] = new int[4];
          first++;
        }
      }

      for (int i = first; i + 1 < active; i += 2)
      {
        for (int j = i + 1; j < active; j++)
        {
          if (edgeTable[i][IDX_X] > edgeTable[j][IDX_X])
          {
            int[] swap = edgeTable[i];
            edgeTable[i] = edgeTable[j];
            edgeTable[j] = swap;
          }
        }
        for (int j = i + 2; j < active; j++)
        {
          if (edgeTable[i + 1][IDX_X] > edgeTable[j][IDX_X])
          {
            int[] swap = edgeTable[i + 1];
            edgeTable[i + 1] = edgeTable[j];
            edgeTable[j] = swap;
          }
        }

        int x1 = edgeTable[i][IDX_X] >> 16;
        int x2 = edgeTable[i + 1][IDX_X] >> 16;
        if (x1 < getCanvasWidth() && x2 > 0)
        {
          if (x1 < 0)
          {
            x1 = 0;
          }
          if (x2 > getCanvasWidth())
          {
            x2 = getCanvasWidth();
          }

          g.fillRect(x1 + 1, y, x2 - x1, 1);
        }
      }

      for (int i = first; i < active; i++)
      {
        edgeTable[i][IDX_X] += edgeTable[i][IDX_STEP];
      }
    }
  }

  public static void setDemoMode(int mode)
  {
    messageMode = mode;

    if (mode == 1)
    {
      String demoModeValue;

      if ((demoModeValue = getAppProperty2("Glu-Demo-Enabled")) != null)
      {
        demoEnabled = demoModeValue.equals("true");
      }

      demoUrl = getAppProperty2("Glu-Demo-URL");

      if (demoEnabled && demoUrl != null)
      {
        demoState = 1;
        demoEnabled = true;
      }
      else
      {
        demoState = 0;
        demoEnabled = false;
      }

      String limit;
      if (demoEnabled && (limit = getAppProperty2("Glu-Demo-Game-Limit")) != null)
      {
        gameLimit = Integer.valueOf(limit);
        gameLimitOn = true;
      }

      if (demoEnabled && (limit = getAppProperty2("Glu-Demo-Play-Limit")) != null)
      {
        playLimit = Integer.valueOf(limit);
        playLimitOn = true;
      }

      if (demoEnabled && (limit = getAppProperty2("Glu-Demo-Time-Limit")) != null)
      {
        timeLimit = Integer.valueOf(limit);
        timeLimitOn = true;
      }

      if (!timeLimitOn && !gameLimitOn && !playLimitOn)
      {
        if (demoModeValue != null)
        {
          gameLimit = 3;
          gameLimitOn = demoModeValue.equals("true");
          timeLimit = 120000;
          timeLimitOn = demoModeValue.equals("true");
        }
        else
        {
          demoState = 0;
          demoEnabled = false;
        }
      }

      if (demoEnabled)
      {
        demoAllowed = false;
      }
      return;
    }

    if (messageMode == 3)
    {
      resetProgress();

      Menu menu;
      (menu = makeTextMenu("",
          getString(1) + "\n" + getString(84) + "\n\n" +
              getString(87) + ":\n" +
              (timeLimitOn ? ((int) (timeLimit - demoElapsed) / 1000 + " " + getString(88) + ".\n") : "") +
              (gameLimitOn ? (gameLimit - gamesPlayed + " " + getString(89) + ".\n") : "") +
              (playLimitOn ? (getPlayCount() + " " + getString(90) + ".\n") : ""), null, null)).centeredText = true;

      menu.icon = 2;
      setMenu(menu);
      return;
    }

    if (messageMode == 4 || messageMode == -1)
    {
      currentMenu = null;

      Menu menu;
      (menu = makeTextMenu(getString(86), getString(demoState == 2 ? 302 : 303), mainMenu, null)).icon = 3;
      setMenu(menu);
    }
  }

  private static boolean isDemoActive()
  {
    return demoState != 0;
  }

  private static Object lookupRef(int type)
  {
    switch (type)
    {
      case 0:
        return getString(306);
      default:
        return null;
    }
  }


  private static void handleRef(int type, String item)
  {
    switch (type)
    {
      case 0:
        if (demoState == 1)
        {
          showNameMenu();
          return;
        }
        if (demoState == 2)
        {
          openUrl(demoUrl);
          return;
        }
        break;

      case 1:
        if (item == getString(58))
        {
          openUrl(demoUrl);
          return;
        }
        if (item == getString(59))
        {
          setMenu(mainMenu);
        }
        break;

      default:
        break;
    }
  }

  // remaining demo plays, kept in its own record store
  private static int getPlayCount()
  {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore(playRecordName, true);
      recordStore.getRecord(1, playCountBuf, 0);

      if (playCountBuf != null)
      {
        recordStore.closeRecordStore();
        return playCountBuf[0];
      }

      playCountBuf[0] = (byte) playLimit;
      recordStore.addRecord(playCountBuf, 0, 1);
      recordStore.closeRecordStore();
      return playLimit;
    }
    catch (Exception e)
    {
      // no record yet: create it with the full limit
      try
      {
        playCountBuf[0] = (byte) playLimit;
        RecordStore recordStore = RecordStore.openRecordStore(playRecordName, true);
        recordStore.addRecord(playCountBuf, 0, 1);
        recordStore.closeRecordStore();
      }
      catch (Exception ex)
      {
      }
      return playLimit;
    }
  }


  private static void setPlayCount(int count)
  {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore(playRecordName, true);
      playCountBuf[0] = (byte) count;
      recordStore.setRecord(1, playCountBuf, 0, 1);
      recordStore.closeRecordStore();
    }
    catch (Throwable t)
    {
    }
  }
}
