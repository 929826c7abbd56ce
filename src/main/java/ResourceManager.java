/*
 * Runs the whole game as one GameCanvas. The first run call starts a game thread, and that thread
 * steps through runState: it loads everything in initGame, then moves between a menu loop, level
 * loading and a play loop, while the display field state picks what render draws (intro, splash,
 * level, menus or the loading bar). Menus are ItemList screens built here, and each Item carries a
 * numeric extra code; the listener callbacks handleItem and then handleItemAction dispatch on
 * those codes to open screens, change settings, start levels or quit. During play, keys from the
 * event thread go straight to GameWorld; otherwise they go through pendingKey, guarded by
 * waitLock, to the menu loop, which passes them to handleCommand. Settings, language, the
 * GameWorld snapshot and two five-entry score tables are packed into record 1 of the record store
 * "op" and read back by loadRecord, while text, fonts and help pages come from per-language
 * resources listed in /lang.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor stores the single instance in the static field instance, which the static
 * loadText uses, and much of the shared state lives in static fields.
 */
public final class ResourceManager extends GameCanvas implements Runnable {
    public static GMIDlet midlet;
    public static ResourceManager instance = null;
    /**
     * Long.MAX_VALUE means no menu-tune restart is pending; updateTiming sets it to one second
     * after showNotify, and the menu loop fires it once that time has passed.
     */
    public long tuneRestartTime = Long.MAX_VALUE;
    public static Graphics graphics;
    public static GameWorld gameWorld;
    public final Display display;
    /**
     * Scales the startup timing in checkTimeout: at 0 the intro gives way to the splash after 2000
     * ms, and the splash ends after 4000 ms.
     */
    public byte levelDelay;
    public static int screenWidth, screenHeight;
    /**
     * Display mode read by render and the key handlers: -2 intro, -1 splash, 1 inside a level (the
     * world draws and gets keys), 2 a menu screen, 3 a menu screen with the loading bar drawn on
     * top.
     */
    public int state;
    /**
     * Step of the run state machine: 1 show the canvas and start the thread, 2 load, 3 menu loop,
     * 4 load a level, 5 play loop; run ends when it becomes -1.
     */
    public int runState = 1;
  /**
   * Holds the keys typed after # for the codes handled in keyPressed; cheatActive is true while
   * keys are being collected, and cheatEnabled is true once 56* has been entered.
   */
  private StringBuffer cheatBuffer = new StringBuffer(3);
  private boolean cheatEnabled,cheatActive;
    public static Thread gameThread;
    /**
     * Key handed from keyPressed on the event thread to the game thread; it is written and cleared
     * under waitLock, 0 means none, and -1 during play asks for the pause menu.
     */
    public int pendingKey;
    /**
     * showTime is 0 while the canvas is hidden, and hideTime stays nonzero until updateTiming has
     * handled the return to the foreground.
     */
    public long showTime, hideTime;
    public int listTopOffset;
    private static final Object textLock = new Object();
    /**
     * Guards pendingKey and is also the object the game thread waits on, both to pace frames and
     * to poll while hidden.
     */
    private final Object waitLock = new Object();
    public static int score;
    public static int storyScore;
    public ItemList currentScreen;
    public ItemList mainMenu;
    public ItemList pauseMenu;
    public ItemList languageMenu;
    public ItemList confirmMenu;
    public ItemList settingsMenu;
    public Item soundYesItem;
    public Item soundNoItem;
    public Item eraseYesItem;
    public Item endGameYesItem;
    public Item soundToggle;
    public Item vibrationToggle;
    public Item languageItem;
    public Item resetItem;
    public Item saveSettingsItem;
    public Item eraseScoresItem;
    public Item hintItem;
    public Item helpItem;
    public Item endGameItem;
    public Item settingsItem;
    public Item continueItem;
    public Item bonusModeItem;
    /**
     * Setting bits. Mask 3 drives sound (isFlagSet treats any bit of it as on) and mask 4 is set
     * from vibrationToggle, so the start value 7 has both on until loadRecord reads the stored
     * bits.
     */
    public static byte flagBits = 7;
    public static String[] texts;
    /**
     * Three string arrays read from the same language file, right after texts, by loadTextTable.
     */
    public static String[][] textTable;
    /**
     * languageCount counts the codes at the front of languageCodes whose text file opened;
     * languageIndex indexes that list and stays -1 until loadRecord or loadLanguages sets it.
     */
    public static byte languageCount;
    public static byte languageIndex;
    public static String[] languageCodes;
    /**
     * Appended to /font when the font is loaded: "__ru", "__el" or empty.
     */
    public static String fontSuffix;
    /**
     * Read from /lang under the key portalURL; when set, the main menu gets the portal entry.
     */
    public static String portalUrl;
    /**
     * Snapshot written by GameWorld.saveState; it is stored in the record with its bytes reversed
     * and restored through loadSavedState.
     */
    public static byte[] savedState;
    /**
     * Five entries each, kept in descending order by insertScore; 0 marks an empty slot, and the
     * score list stops at the first 0.
     */
    public static int[] storyScores;
    public static int[] bonusModeScores;
    public ItemList gameOverList;
    public ItemList victoryList;
    public ItemList bonusOverList;
    private Image introImage;
    private Image introTile;
    public static int progressValue;
    public static int progressMax;

    /**
     * Distance of the progress bar above the bottom edge: 20 on the splash, raised to 30 by render
     * on the loading screen.
     */
    public static int progressY = 20;
    /**
     * Chooses which table buildScoreMenu shows; left or right on the score screen flips it.
     */
    private boolean showBonusScores;
    public Item portalItem;
    public static String demoUrl;
    public static String demoMessage;
    /**
     * demoTriggered sends the continue action to the demo screen; demoMode is set when /lang
     * contains the key demo.
     */
    public static boolean demoTriggered;
    public static boolean demoMode;
    public int levelCount;
    /**
     * Number of stages on the stage screen, two more than levelCount; it bounds the
     * stageIconOffsets pairs and the levelProgress pairs that paintScreen reads.
     */
    private int stageCount;
    public int animFrame;
    public static int maxActors;
    public static int collectibleCount;
    public static int effectTemplateId;
    public static int effectSlotTemplateId;
    public static int secondaryPlayerId;
    /**
     * Parallel columns with one entry per actor id, filled from /l in initGame and copied into a
     * new Entity by createActor.
     */
    public static int[] actorTemplate;
    public static int[] actorHealth;
    public static int[] actorSpeed;
    public static int[] actorFlag;
    public static int[] actorDelay;
    public static byte[] actorFacing;
    public static byte[] actorSubType;
    public ItemList levelMenu;
    public ItemList worldMenu;
    public ItemList stageMenu;
    /**
     * Preview entity on the world menu; its animation follows the selected entry.
     */
    private Entity hero;
    /**
     * Index of the highlighted stage on the stage screen; handleCommand moves it only onto open
     * stages.
     */
    private int selectedStage;
    /**
     * levelProgress holds two bytes per stage, at 2i and 2i+1; paintScreen and isStageOpen treat a
     * value of 5 as finished.
     */
    public static byte[] defaultLevelProgress;
    /**
     * For each world-menu level, the maxUnlocked value needed before levelState reports it
     * unlocked.
     */
    public static int[] unlockRequirement;
    /**
     * For each stage, an offset into textTable[0], counted from entry 2, that gives the stage's
     * name.
     */
    public static byte[] stageNames;
    public static int bonusLevel;
    /**
     * One x,y pair per stage, relative to the screen centre and the stage icon baseline.
     */
    public static byte[] stageIconOffsets;
    public static byte targetMarkerId;
    /**
     * Built in showStageSelect and drawn by paintScreen on the stage screen.
     */
    private String stageTitle;

  private String stageSubtitle;

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. Storing instance lets
     * the static loadText reach the font loader, and languageIndex -1 marks that no language has
     * been chosen, which loadLanguages checks when deciding whether to show the language menu.
     */
    public ResourceManager(GMIDlet midlet) {
      super(false);
      graphics = getGraphics();
        ResourceManager.midlet = midlet;
        display = Display.getDisplay(midlet);
        instance = this;
        ItemList.canvas = this;
      languageIndex = -1;
    }
    /**
     * On the first call, run sees runState 1: it makes this canvas current, starts gameThread and
     * returns, so the rest of run executes on the new thread.
     */
    public final void start() {
        run();
    }
    /**
     * Reached through redraw, which run and initGame call. The Graphics object is fetched again
     * and handed to GMIDlet and GameWorld, so all three draw into the canvas buffer before
     * flushGraphics.
     */
    public final void render() {
        graphics = getGraphics();
        GMIDlet.graphics = graphics;
        GameWorld.screenGraphics = graphics;
        if (state == 1) {
            gameWorld.render();

        }
        else if (state == -2) {
            drawIntro();
        } else if (state == -1)  drawSplash();
        else if (currentScreen != null) {
            // A menu draws the tiled background first, then the list, then any screen-specific
            // extras from paintScreen.
            drawBackground();
            if ((currentScreen.flags & 8192) != 0) {
                // textLock is shared with loadText, so a screen with flag 8192 never paints while
                // the text arrays are being replaced after a language change.
                synchronized(textLock) {
                    currentScreen.paint(GMIDlet.graphics);
                }
            }
            else { currentScreen.paint(graphics);
                }
            paintScreen();
        } 
        // In state 3 the bar is drawn over whatever screen is current; setting progressY to 30
        // places it 30 pixels above the bottom edge.
        if (state == 3) {
          progressY=30;
            drawProgressBar();
        }
        // Once the codes are enabled, a C marks the top-left corner, followed by the keys typed so
        // far while a code is being collected.
        if (cheatEnabled) {
          int x=0;
          graphics.setClip(0,0,screenWidth,screenHeight);
          graphics.setColor(65280);
          graphics.drawChar('C',0,0,0);
          x+=Font.getDefaultFont().charWidth('C');
          if (cheatActive) graphics.drawString(cheatBuffer.toString(),x,0,0);
        }
        // Errors from flushGraphics are ignored, and the next frame paints again.
        try {
          flushGraphics();
        } catch (Exception e) {
        }
    }
    /**
     * Reads two images in sequence from /lm: the centre picture, then the tile drawn along the top
     * and bottom edges. A failure leaves the image not yet read as null, and drawIntro draws
     * nothing while introImage is null. The two half-second sleeps add a second to startup, and
     * the stream is closed in every case.
     */
    private void loadIntro() {
      InputStream inputStream = getClass().getResourceAsStream("/lm");
      try {
        DataInputStream in = new DataInputStream(inputStream);
        introImage=GMIDlet.readImage(in, -1);
        Thread.sleep(500);
        introTile=GMIDlet.readImage(in, -1);
        Thread.sleep(500);
      }
      catch (Exception e) {
      }
      finally{
        try {
          inputStream.close();
        }
        catch (Exception e1) {
        }
      }
    }
    private void clearIntro() {
      introImage = null;
      introTile = null;
    }
    /**
     * Fills the screen white and centres introImage, then repeats introTile from x 0 in steps of
     * its width along the top row and the bottom row. With a 176 pixel screen and a 40 pixel tile,
     * tiles go at x 0, 40, 80, 120 and 160, and the last one is clipped.
     */
    private void drawIntro() {
      if (introImage==null) return;
      Graphics g = GMIDlet.graphics;
      g.setColor(255,255,255);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      GMIDlet.drawImage(introImage, screenWidth/2, screenHeight/2,
                          Graphics.HCENTER | Graphics.VCENTER);
      int tw=introTile.getWidth(), th=introTile.getHeight();
      for (int x=0; x<screenWidth; x+=tw) {
        g.drawImage(introTile, x, 0, 0);
      }
      int y=screenHeight-th;
      for (int x=0; x<screenWidth; x+=tw) {
        g.drawImage(introTile, x, y, 0);
      }
    }

    /**
     * Repeats image 28 in steps of its own size until the whole canvas is covered.
     */
    public final void drawBackground() {
      int width = getWidth(), height = getHeight();
      Image bg = GMIDlet.images[28];
      for (int y=0; y<height; y+=bg.getHeight()) {
        for (int x=0; x<width; x+=bg.getWidth())
        graphics.drawImage(bg,x,y,Graphics.TOP | Graphics.LEFT);
      }
      // Game-over, victory and bonus-over lists have their vertical padding forced to 4 on every
      // paint.
      if (currentScreen == gameOverList || currentScreen==victoryList || currentScreen==bonusOverList) {
        currentScreen.paddingY = 4;
      }
    }
    /**
     * Draws only after image 0 has loaded, which initGame reads before any other image; until then
     * the call draws nothing.
     */
    public final void drawSplash() {
        Image image;
        if ((image = GMIDlet.images[0]) != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(image, screenWidth >> 1, 15, Graphics.HCENTER | Graphics.TOP);
            drawProgressBar();
            return;
        }
    }
    public final void setProgress(int value, int max) {
        progressValue = value;
        progressMax = max;
        repaint();
    }

    /**
     * Centres an 80 by 3 bar. Subtraction binds before the shift, so a 176 pixel screen gives x =
     * 96 >> 1 = 48. The fill width is 80 * progressValue / progressMax, so 10 of 40 fills 20
     * pixels. progressMax must be nonzero before the bar is drawn, and initGame sets it before the
     * intro can end.
     */
    public final void drawProgressBar() {
        graphics.setColor(0x133040);
        final int barWidth = 80;
        final int h = 3;
        final int x = screenWidth - barWidth >> 1;
        final int y = screenHeight - progressY;
        graphics.fillRect(x, y, barWidth, h);
        graphics.setColor(0xFBB023);
        graphics.fillRect(x, y, barWidth * progressValue / progressMax, h);
        graphics.setColor(0);
        graphics.drawRect(x, y, barWidth, h);
        return;
    }

    /**
     * Advances the startup screens by the time elapsed since startTime, and clearIntro frees the
     * intro images when the splash takes over. It returns true whenever the splash period has run
     * out, but it switches to state 2 only once mainMenu exists, and initGame's final wait loop
     * depends on that.
     */
    public final boolean checkTimeout(final long startTime) {
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - startTime;
        long timeoutMillis = (levelDelay + 1) * 2000;
        if (state == -2 && timeDiff > timeoutMillis) {
          clearIntro();
          state = -1;
            redraw();
        }
        else if (state == -1 && timeDiff > timeoutMillis + 2000) {
            if (mainMenu != null) {
                state = 2;
            }
            return true;
        }
        return false;
    }

    /**
     * updateTiming waits for this timestamp after the canvas has been hidden.
     */
    public final void showNotify() {
      showTime = System.currentTimeMillis();
    }
    /**
     * Clearing showTime makes updateTiming wait until showNotify runs again. tuneRestartTime is
     * reset so no delayed restart fires while hidden.
     */
    public final void hideNotify() {
      hideTime = System.currentTimeMillis();
      showTime = 0;
      tuneRestartTime = Long.MAX_VALUE;
      GameWorld world = gameWorld;
      if (world != null) {
          // The world gets no input while hidden; setCurrentScreen(null) calls enableInput when
          // play resumes.
          world.disableInput();
      }
    }
    /**
     * Renders at once on the calling thread instead of going through repaint.
     */
    public final void redraw()
  {
    render();
  }

  /**
   * Each pass of the outer loop runs one runState step. The menu and play steps contain their own
   * loops, which end when another method changes runState.
   */
  public final void run() {
      long startTime = 0L;
      screenWidth=getWidth();
      screenHeight=getHeight();

      while (runState != -1) {
          switch (runState) {
              case 1:
                  if (display.getCurrent() != this) {
                      display.setCurrent(this);
                  }
                  runState = 2;
                  // The new thread re-enters run with runState 2 while this call returns and frees
                  // the calling thread.
                  gameThread = new Thread(this);
                  gameThread.start();
                  return;

              case 2:
                  // When loading succeeds, initGame returns only after the language menu or
                  // settingsMenu has been made current, so the menu loop starts with a screen.
                  initGame();
                  runState = 3;
                  break;

              case 3:
                  // One menu frame handles a pending key, repaints, then waits out the rest of 70
                  // ms: a frame that took 25 ms waits 45 ms. startGame and the continue action set
                  // runState to 4 or 5, which ends this loop.
                  while (runState == 3) {
                      updateTiming();
                      long currentTime;
                      // tuneRestartTime is set one second after the app returns to the foreground on
                      // a menu. Once that time passes the menu tune restarts, and the time is
                      // reset so this happens only once.
                      if ((currentTime = System.currentTimeMillis()) > tuneRestartTime) {
                          tuneRestartTime = Long.MAX_VALUE;
                          SoundPlayer.stopSound();
                          SoundPlayer.playSound(0);
                      }
                      int key;
                      // Reading and clearing under the lock keeps a key that keyPressed stores in
                      // between from being lost.
                      synchronized (waitLock) {
                          key = pendingKey;
                          pendingKey = 0;
                      }
                      if (key != 0) {
                          handleCommand(key);
                      }
                      redraw();
                      long elapsed = System.currentTimeMillis() - currentTime;
                      Thread.yield();
                      if (elapsed < 70) {
                          synchronized (waitLock) {
                              try {
                                  waitLock.wait(70 - elapsed);
                              } catch (InterruptedException e) {
                              }
                          }
                      }
                  }
                  break;

              case 4:
                  // Runs on the game thread after startGame has set runState 4, while the loading
                  // screen shows its bar.
                  gameWorld.loadLevel();
                  runState = 5;
                  break;

              case 5:
                  while (runState == 5) {
                      boolean pendingEvent;
                      // updateTiming is true right after the app returns from the background, and
                      // pendingKey -1 is a request to pause. Either one leaves play for the pause
                      // menu.
                      if (!(pendingEvent = updateTiming()) && pendingKey != -1) {
                          // updateFrame returning true ends the level: the world is unloaded and
                          // dropped, and control goes back to the menu loop.
                          if (gameWorld.updateFrame()) {
                              gameWorld.unloadLevel();
                              gameWorld = null;
                              runState = 3;
                              break;
                          }
                      } else {
                          // Pausing stops world input, resets the pause menu's selection and shows
                          // it; the tune is stopped only for an explicit pause, not after a return
                          // from the background.
                          pendingKey = 0;
                          runState = 3;
                          gameWorld.disableInput();
                          pauseMenu.resetSelection();
                          setCurrentScreen(pauseMenu);
                          if (!pendingEvent) {
                              SoundPlayer.stopSound();
                          }
                          break;
                      }
                  }
                  break;
          }
      }
      // Reached only after runState has become -1.
      midlet.notifyDestroyed();
  }

    /**
     * The # key arms a three-key code. While armed, digits are collected, and any other key
     * clears the buffer and disarms. The third key is usually '*', which both completes the code
     * and then clears the buffer. "56*" enables the debug codes, and the other codes work only
     * after that.
     */
    public final void keyPressed(int keyCode) {
      if (cheatActive) {
        // Number keys and * have key codes equal to their characters, so pressing 5, 6 and *
        // builds the string "56*".
        cheatBuffer.append((char) keyCode);
        if (cheatBuffer.length()==3) {
          String code;
          if ((code=cheatBuffer.toString()).equals("56*")) {
            cheatEnabled=true;
            cheatBuffer.setLength(0);
            cheatActive=false;
            return;
          }
          if (cheatEnabled) {
            if (!code.equals("57*")) {
              if (code.equals("11*")) {
                if (gameWorld!=null) {
                  Entity[] platforms=gameWorld.platforms;
                  int plen=platforms.length;
                  // If the last platform is of the finish type, it gets action 2 before
                  // finishLevel(true) is called.
                  if (plen>0&&platforms[plen-1].type==GameWorld.finishType) platforms[plen-1].setAction(2, false);
                  gameWorld.finishLevel(true);
                }
              }
              else if (code.equals("44*")) {
                GameWorld.hideEnemies=!GameWorld.hideEnemies;
              }
              else if (code.equals("22*")) {
                // With maxUnlocked at 20, isStageOpen reports every stage open.
                GameWorld.maxUnlocked=20;
                if (gameWorld!=null) {
                  gameWorld.finishLevel(true);
                }
              }
              else if (code.equals("66*")) {
                if (gameWorld!=null) {
                  // Flips the current level's bit, for example mask 8 for level 3, and altVariant
                  // then follows the new bit.
                  GameWorld.levelFlags^=1<<GameWorld.currentLevel;
                  GameWorld.altVariant=((GameWorld.levelFlags&(1<<GameWorld.currentLevel)))!=0;
                }
              }
              else if (code.equals("88*")) {
                GameWorld.hideScenery=!GameWorld.hideScenery;
              }
              else if (code.equals("99*")) {
                GameWorld.playerInvulnerable=!GameWorld.playerInvulnerable;
              }
            }
            cheatBuffer.setLength(0);
            cheatActive=false;
          }
        }
        // Digits keep the code collecting; any other key, or a buffer that has reached four keys,
        // clears the buffer and stops collecting.
        if (cheatBuffer.length()!=4&&keyCode>=Canvas.KEY_NUM0&&keyCode<=Canvas.KEY_NUM9) {
          return;
        }
        else {
          cheatBuffer.setLength(0);
          cheatActive=false;
          return;
        }
      }
      // When no code is being collected, # only starts one and goes no further.
      if (keyCode == Canvas.KEY_POUND) {
        cheatActive=true;
        return;
      }
      // During play, keys go straight to the world on this thread, except -1, which goes through
      // pendingKey so the play loop opens the pause menu.
      if (state == 1 && keyCode != -1) {
        gameWorld.onKeyPressed(keyCode);
      } else {
        synchronized (waitLock) {
          pendingKey = keyCode;
        }
      }
    }
    /**
     * Releases matter only during play; menus act on presses alone.
     */
    public final void keyReleased(int keyCode) {
        if (state == 1) {
            gameWorld.onKeyReleased(keyCode);
        }
    }
    /**
     * Reads three arrays, in order, from the language file right after the texts array;
     * showHelpPage skips exactly these four arrays to reach its pages.
     */
    public static final void loadTextTable(DataInputStream in) throws IOException {
        textTable = new String[3][];
        textTable[0] = readStringArray(in);
        textTable[1] = readStringArray(in);
        textTable[2] = readStringArray(in);
    }
    // saves status
    public final void saveGame() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(150);
            DataOutputStream stream = new DataOutputStream(out); stream.writeByte(flagBits);
            stream.writeByte(languageIndex);
            saveRecord(stream, out, true);
        } catch (Exception ex) {
        }
    }
    /**
     * Returns 1 when any bit of the mask is set in flagBits: with flagBits 5, mask 3 gives 1 and
     * mask 4 gives 1; with flagBits 2, mask 4 gives 0.
     */
    public static final int isFlagSet(int flag) {
        return ((flag & flagBits) > 0) ? 1 : 0;
    }
    /**
     * For masks other than 3, any nonzero value becomes -1 so that every bit of the mask is set.
     * Mask 3 keeps the value as given, so setFlag(3,1) on 7 gives (7&~3)|1 = 5. Turning sound off
     * stops playback; turning it on restarts tune 0 only while no level is loaded.
     */
    public static final void setFlag(int flag, int value) {
        if (flag != 3 && value != 0) {
            value = -1;
        }
        flagBits = (byte)((flagBits & ~flag) | (value & flag));
        if (flag == 3) {
          if (value==0) {
            SoundPlayer.stopSound();
            return;
          }
          if (gameWorld == null) {
              SoundPlayer.stopSound();
            SoundPlayer.playSound(0);
          }
        }
      }
      /**
       * With select true and more than one language, builds and shows a list of flag icons;
       * otherwise it goes straight to settingsMenu, the screen with the sound yes and no keys.
       */
      public final void showLanguageMenu(boolean select) {
        if (select && languageCount > 1) {
          languageMenu = new ItemList(getWidth() - 4, getHeight(), true, -1);
          languageMenu.itemAnchor = Graphics.TOP | Graphics.HCENTER;
          languageMenu.paddingX = (mainMenu.width >> 1) + 2;
          Item item = null;
          // Icons that fail to load are left out. Each entry's extra is 50 plus its language
          // index, which handleItem turns back into languageIndex.
          for (int i = 0; i < languageCount; i++) {
            try {
              DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lp__" + languageCodes[i]));
              // Each icon resource starts with a short byte count, followed by that many bytes of
              // encoded image data.
              byte[] buf = new byte[in.readShort()];
              in.readFully(buf);
              in.close();
              Image icon = Image.createImage(buf, 0, buf.length);
              (item = languageMenu.addEntry(0, icon)).extra = 50 + i;
            }
            catch (Exception e) {
            }
          }
          // The /lpok image becomes the left key, as an Item of kind 4.
          try {
              DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lpok"));
              byte[] buf = new byte[in.readShort()];
              in.readFully(buf);
              in.close();
              Image icon = Image.createImage(buf, 0, buf.length);
              item = new Item(4, null, icon);
          }
          catch (Exception e) {
          }
            languageMenu.leftKeyItem = item;
            languageMenu.resetSelection();
            languageMenu.listener = this;
            setCurrentScreen(languageMenu);
          } else {
            setCurrentScreen(settingsMenu);
        }
    }
    /**
     * Builds screens by kind: 1 score-erase confirmation, 2 end-game confirmation, 3 settings, 4
     * main menu together with the shared settings items and the pause menu, 6 pause menu, 7
     * language picker, 8 portal confirmation. Any other kind returns null so that
     * createSpecialScreen can handle it. Item extra values are the action codes that handleItem
     * and handleItemAction dispatch on.
     */
    public final ItemList createMenu(final int kind, final ItemList payload) {
      ItemList menu;
      switch (kind) {
        case 1:
                menu = new ItemList(getWidth() - 4, getHeight(), true, -1);
                menu.itemAnchor = Graphics.HCENTER | Graphics.LEFT;
                menu.paddingX = menu.width / 2;
                menu.addTextEntry(2, 30, null);
                // The yes item is created once and reused; extra 2 makes handleItem clear both
                // score tables.
                if (eraseYesItem == null) {
                    eraseYesItem = new Item(0, 23);
                    eraseYesItem.extra = 2;
                }
                menu.leftKeyItem = eraseYesItem;
                // The right key carries payload, the screen the confirmation was opened from.
                menu.rightKeyItem = new Item(3, 24, payload);
                menu.listener = this;
                menu.resetSelection();
                return menu;
        case 2:
            menu = new ItemList(getWidth() - 4, getHeight(), true, -1);
            menu.itemAnchor = Graphics.TOP | Graphics.HCENTER;
            menu.paddingX = (menu.width + 4) >> 1;
            menu.addEntry(2, texts[39]);
            // Extra 6 ends the game in handleItem, which also clears this field, so a fresh item
            // is built next time.
            if (endGameYesItem == null) {
                endGameYesItem = new Item(0, 23, mainMenu);
                endGameYesItem.extra = 6;
            }
            menu.leftKeyItem = endGameYesItem;
            menu.rightKeyItem = new Item(3, 24, pauseMenu);
            menu.listener = this;
            menu.resetSelection();
            return menu;
    case 3:
      menu = new ItemList(getWidth() - 4, getHeight(), true, -1);
        menu.paddingY = listTopOffset + 6;
        // Flag 8192 makes render paint this screen under textLock, since a language change can
        // happen while it is current.
        menu.flags = 8192;
                // Toggle indexes are refreshed from flagBits each time the screen is built; 1
                // means the setting is on.
                soundToggle.index = isFlagSet(3);
            menu.addItemWithExtra(soundToggle, soundToggle.extra);
                vibrationToggle.index = isFlagSet(4);
                menu.addItemWithExtra(vibrationToggle, vibrationToggle.extra);
            // The language entry appears only when no level is loaded and more than one language
            // exists.
            if (gameWorld == null && languageCount > 1) {
                languageItem.index=languageIndex;
                menu.addItemWithExtra(languageItem, languageItem.extra);
                menu.flags |= 8192;
            }
          // Resetting progress is offered only outside a level; extra 21 opens a confirmation
          // whose yes item runs action 22.
          if (gameWorld==null) {
          resetItem = new Item(0, 42);
          menu.addItemWithExtra(resetItem, 21);
      }
          // Extra 11 saves the record; the item carries payload, the screen that opened the
          // settings.
          saveSettingsItem = new Item(3, 14, payload);
        saveSettingsItem.extra = 11;
            menu.rightKeyItem = saveSettingsItem;
            menu.listener = this;
            menu.resetSelection();
            return menu;
        case 4: // main menu
            // Must run before kind 6 and before kinds 3 and 7. It creates continueItem,
            // endGameItem, settingsItem and helpItem, which the pause menu adds, and soundToggle,
            // vibrationToggle and languageItem, which those kinds use.
            mainMenu = new ItemList(getWidth() - 4, getHeight(), true, -1);
            mainMenu.flags |= 1;
            hintItem=new Item(0, 6);
      hintItem.extra=15;
                // Becomes the score screen's left key whenever any score exists; extra 1 opens the
                // erase confirmation.
                eraseScoresItem = new Item(0, 29);
                eraseScoresItem.extra = 1;
                Item storyEntry = new Item(0, 4);
                mainMenu.addItemWithExtra(storyEntry, 12);
                bonusModeItem = new Item(0, 10);
                mainMenu.addItemWithExtra(bonusModeItem, 17);
                Item scoresEntry = new Item(0, 28);
                mainMenu.addItemWithExtra(scoresEntry, 3);
                // The portal entry exists only when /lang supplied portalURL.
                if (portalUrl != null) {
                    Item portalEntry = new Item(0, 44);
                    mainMenu.addItemWithExtra(portalEntry, 18);
                }
                settingsItem = new Item(0, 3);
                mainMenu.addItemWithExtra(settingsItem, 7);
                helpItem = new Item(0, 7);
                mainMenu.addItemWithExtra(helpItem, 13);
                Item aboutEntry = new Item(0, 8);
                mainMenu.addItemWithExtra(aboutEntry, 14);
                Item exitEntry = new Item(0, 1);
                mainMenu.addItemWithExtra(exitEntry, 4);
                mainMenu.resetSelection();
                mainMenu.listener = this;
                int[] toggleText = { 22, 21 };
                soundToggle = new Item(0, toggleText, null);
                soundToggle.headerTextIndex = 18;
                soundToggle.extra = 8;
                // settingsMenu here is the yes/no screen shown after startup when no language menu
                // is needed; handleItem matches its two keys by identity.
                settingsMenu = new ItemList(getWidth() - 4, getHeight(), true, -1);
                settingsMenu.listener = this;
                settingsMenu.itemAnchor = Graphics.TOP | Graphics.HCENTER;
                settingsMenu.paddingX = (settingsMenu.width + 4) >> 1;
                settingsMenu.paddingY = 10;
                settingsMenu.addEntry(1, "");
                settingsMenu.addEntry(2, texts[9]);
                soundYesItem = new Item(0, 23);
                soundNoItem = new Item(0, 24);
                settingsMenu.leftKeyItem = soundYesItem;
                settingsMenu.rightKeyItem = soundNoItem;
                settingsMenu.resetSelection();
                vibrationToggle = new Item(0, toggleText, null);
                vibrationToggle.headerTextIndex = 19;
                vibrationToggle.extra = 9;
          // The language toggle gets one entry per language, each with text id 12.
          if (languageCount>1) {
            int[] languageText=new int[languageCount];
              for (int i=0; i<languageCount; ++i) {
              languageText[i]=12;
            }
                languageItem = new Item(0, languageText, null);
                languageItem.headerTextIndex = 11;
                languageItem.extra = 10;
              }
                continueItem = new Item(0, 17);
            endGameItem = new Item(0, 13);
            // Builds pauseMenu now, from the items created above.
            createSpecialScreen(6, null);
                return mainMenu;
            case 6:
                // Settings and help are the same Item objects as those in the main menu.
                pauseMenu = new ItemList(getWidth() - 4, getHeight(), true, -1);
                pauseMenu.flags |= 1;
                pauseMenu.addItemWithExtra(continueItem, 16);
                pauseMenu.addItem(settingsItem);
                pauseMenu.addItem(helpItem);
                pauseMenu.addItemWithExtra(endGameItem, 5);
                pauseMenu.resetSelection();
                pauseMenu.listener = this;
                return pauseMenu;
            case 7:
        menu = new ItemList(getWidth() - 4, getHeight(), true, -1);
              // Needs languageItem, which exists only when more than one language was found. The
              // spaceAbove set here, a quarter of the height, goes back to 1 whenever mainMenu is
              // shown again.
              languageItem.index=languageIndex;
              languageItem.spaceAbove=menu.height>>2;
        menu.addItem(languageItem);
                saveSettingsItem = new Item(3, 0, settingsMenu);
              saveSettingsItem.extra = 11;
                menu.rightKeyItem = saveSettingsItem;
              menu.resetSelection();
              menu.listener=this;
        return menu;
            case 8:
              menu=new ItemList(getWidth() - 4, getHeight(), true, -1);
              menu.itemAnchor = Graphics.TOP | Graphics.HCENTER;
              menu.paddingX=(mainMenu.width>>1)+2;
              menu.addEntry(2,texts[45]);
              // Yes (extra 19) saves, opens portalUrl and destroys the app; no carries mainMenu.
              menu.leftKeyItem=new Item(0,23,mainMenu);
              menu.leftKeyItem.extra=19;
              menu.rightKeyItem=new Item(3,24,mainMenu);
              menu.resetSelection();
          menu.listener=this;
              return menu;
            default:
                return null;
        }
    }
    /**
     * The erase key is hidden when both tables are empty. Checking slot 0 is enough, because
     * insertScore keeps the tables in descending order and 0 means empty.
     */
    private void showScores() {
      // scores preview
      ItemList menu;
      menu = buildScoreMenu(-1);
      menu.rightKeyItem = new Item(3, 14, mainMenu);
      if (storyScores[0] == 0 && bonusModeScores[0] == 0)  menu.leftKeyItem = null;
          else menu.leftKeyItem = eraseScoresItem;
        setCurrentScreen(menu);
    }
    /**
     * First half of item dispatch: handleItemAction calls this and then runs its own switch, so
     * the two switches use disjoint codes (this one handles 1-11, 13, 14, 16, 18 and 19). A null
     * item does nothing. After the switch, identity checks handle language entries, the sound yes
     * and no items and the demo link item.
     */
    public final void handleItem(Item item, ItemList containerMenu) {
        if (item==null) return;
        switch (item.extra) {
            case 1:
              setCurrentScreen(createSpecialScreen(1, containerMenu));
                break;
            case 2: // erase scores
                // New zeroed tables replace the old ones, and the record is rewritten before the
                // empty list is shown.
                storyScores = new int[5];
                bonusModeScores = new int[5];
                saveGame();
                showScores();
                break;
            case 3:
                showScores();
                break;
            case 4:
                // Exit asks first; the yes item carries action 23, which saves and quits in
                // handleItemAction.
                showConfirm(23);
                return;
            case 5:
              setCurrentScreen(createSpecialScreen(2, containerMenu));
                break;
            case 6: // confirm ending the game
                // Clearing endGameYesItem makes createMenu build a new one next time; the level is
                // then unloaded and the world dropped.
                endGameYesItem = null;
                setCurrentScreen(mainMenu);
              gameWorld.unloadLevel();
              gameWorld=null;
                break;
            case 7:
                setCurrentScreen(createSpecialScreen(3, containerMenu));
                break;
            case 8:
                // Toggle indexes are 0 or 1 and are written straight into the setting bits.
                setFlag(3, soundToggle.index);
                break;
            case 9:
                setFlag(4, vibrationToggle.index);
                break;
            case 10:
              // Changing language inside the settings reloads text and font under textLock, then
              // resets the list's selection.
              if (languageCount>1) {
                languageIndex=(byte)(languageItem.index);
                loadText();
                currentScreen.resetSelection();
              }
                break;
            case 11:
              saveSettingsItem = null;
              saveGame();
                break;
        case 13:
              showHelpPage(4,containerMenu);
          break;
        case 14:
              showHelpPage(5,containerMenu);
          break;
    case 16:
      // Continue: a null screen switches to state 1 and turns world input back on, and runState 5
      // makes the menu loop hand over to the play loop, with tune 1 started.
      SoundPlayer.stopSound();
      setCurrentScreen(null);
      runState=5;
              SoundPlayer.playSound(1);
              break;
        case 18: {
          ItemList screen;
          screen=createSpecialScreen(8, containerMenu);
          screen.flags|=0x4000;
          setCurrentScreen(screen);
          break;
        }
        case 19:
          // The link is opened after saving; a failure is ignored, and the app is destroyed either
          // way.
          try {
            saveGame();
            midlet.platformRequest(portalUrl);
          }
          catch (Exception e) {
          }
          midlet.destroyApp(true);
          return;
    }
        // Language entries carry extra 50+i, so extra 52 selects language 2. The settingsMenu body
        // is rebuilt with texts[9] in the new language, and the flag list is dropped.
        if (containerMenu==languageMenu) {
          if (languageCodes.length>1) {
            languageIndex=(byte)(item.extra-50);
            loadText();
            saveGame();
          }
          settingsMenu.items.removeAllElements();
          settingsMenu.addEntry(1,texts[9]);
          setCurrentScreen(settingsMenu);
          languageMenu=null;
        }
        // soundYesItem turns the sound bit on if sound was off. Otherwise it writes the current bits
        // back.
        if (item==soundYesItem) {
          if (isFlagSet(3)==0) setFlag(3,1);
          else setFlag(3,isFlagSet(3));
          setCurrentScreen(mainMenu);
        }
        else if (item==soundNoItem) {
          setFlag(3,0);
          setCurrentScreen(mainMenu);
        }
        if (item==portalItem) {
          try {
          midlet.platformRequest(demoUrl);
          }
          catch (Exception e) {
          }
          midlet.destroyApp(true);
          return;
        }
    }
    /**
     * Generic yes/no dialog. Yes gets extra yesAction (23 quits and 22 resets progress in
     * handleItemAction), and no carries the screen that was current when the dialog opened.
     */
    public final void showConfirm(int yesAction) {
      confirmMenu = new ItemList(screenWidth - 4, screenHeight, true, -1);
      confirmMenu.paddingX = (confirmMenu.width + 4) >> 1;
      confirmMenu.listener = this;
      confirmMenu.leftKeyItem = new Item(0, 23);
      confirmMenu.rightKeyItem = new Item(3, 24, currentScreen);
      confirmMenu.addEntry(1, texts[40]);
      confirmMenu.itemAnchor = Graphics.TOP | Graphics.HCENTER;
      confirmMenu.frozen = true;
      confirmMenu.leftKeyItem.extra = yesAction;
      setCurrentScreen(confirmMenu);
    }

  /**
   * Feeds the stored snapshot to GameWorld.loadState; if the data is malformed, loading stops at
   * the failure and the error is ignored.
   */
  public final void loadSavedState() {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedState));
    try {
      GameWorld.loadState(in);
    } catch (Exception e) {}
    finally {
      try {
        in.close();
        }
        catch (IOException e) {
        }
        }
  }

    /**
     * Takes a snapshot of the world state and writes the full record; if GameWorld.saveState
     * throws, savedState keeps its previous bytes, and those are what get written.
     */
    public final void saveState()
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream stateFile = new DataOutputStream(out);
      try {
        GameWorld.saveState(stateFile);
        savedState = out.toByteArray();
      }
      catch (IOException e) {
      }
      finally{
        try {
          stateFile.close();
        }
        catch (IOException e1) {
      }}
      saveGame();
    }
    /**
     * A non-null screen becomes current in menu mode and has its selection reset. Null returns to
     * play: it clears ItemList.animThread, sets state 1 and calls gameWorld.enableInput, so it
     * needs a loaded world.
     */
    public final void setCurrentScreen(ItemList screen) {
        if (screen != null) {
            currentScreen = screen;
            // && binds before ||, so this reads: on the splash with the main or language menu, or
            // during play.
            if (state == -1 && (screen == mainMenu || screen == languageMenu) || state == 1) {
                state = 2;
            }
            currentScreen.resetSelection();
            // Showing mainMenu restores languageItem's spacing after kind 7 changed it, refreshes
            // the bonus entry and starts tune 0.
            if (screen == mainMenu) {
              if (languageItem != null) {
                languageItem.spaceAbove=1;
              }
              // The bonus-mode entry is selectable, and drawn in the normal font, only after bonus
              // mode has been unlocked.
              bonusModeItem.selectable=GameWorld.bonusModeUnlocked;
              bonusModeItem.fontId=GameWorld.bonusModeUnlocked?1:2;
              SoundPlayer.playSound(0);
              return;
            }
        } else {
            ItemList.animThread = null;
            state = 1;
            gameWorld.enableInput();
        }
    }
    /**
     * Inserts value into a descending five-slot table, shifting lower entries down and dropping
     * the last one. With [50,30,20,0,0] and 25: slot 2 takes 25 and keeps 20, slot 3 takes 20 and
     * keeps 0, and slot 4 takes 0, giving [50,30,25,20,0]. An equal score goes before the existing
     * one, and a value lower than all five entries changes nothing.
     */
    public final void insertScore(final int value, final boolean bonusMode) {
        final int[] scores = bonusMode ? bonusModeScores : storyScores;
        int temp = -1;
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] <= value) {
                if (temp == -1) {
                    temp = scores[i];
                    scores[i] = value;
                } else {
                    int replacement = scores[i];
                    scores[i] = temp;
                    temp = replacement;
                }
            }
        }
    }
    /**
     * Builds the score screen: the title, the mode name in parentheses (text 10 for bonus and 4
     * for story, the same ids as the main-menu entries), then lines such as "1: 500" up to the
     * first empty slot, or text 33 when there are none. Its flags include 0x8000, which
     * handleCommand checks.
     */
    public final ItemList buildScoreMenu(int unused) {
        ItemList menu;
        (menu = new ItemList(getWidth() - 4, getHeight(), true, -1)).itemAnchor = Graphics.TOP | Graphics.HCENTER;
        menu.paddingX = (menu.width + 4) >> 1;
      menu.rightArrow=true;
      menu.leftArrow=true;
      menu.flags=0x0000C000;
        menu.addTextEntry(1, 28, null);
        menu.addEntry(1, new StringBuffer().append("(").append(texts[showBonusScores ? 10 : 4]).append(")").toString());
      int[] scores = showBonusScores ? bonusModeScores : storyScores;
      if (scores[0] == 0) menu.addTextEntry(1, 33, null);
      else {
        for (int i = 0; i < 5 && scores[i] != 0; i++) {
          String line = new StringBuffer().append(i + 1).append(": ").append(String.valueOf(scores[i])).toString();
          String[] wrapped = ItemList.wrapText(line, menu.width, 1);
          for (int j = 0; j < wrapped.length; j++) {
            menu.addEntry(1, wrapped[j]);
          }
        }
      }
      menu.resetSelection();
        menu.listener = this;
        return menu;
    }
    /**
     * Returns true once for each trip to the background. It clears hideTime, then blocks the game
     * thread, polling every 100 ms, until showNotify sets showTime. On a menu with no level
     * loaded, the tune restart is scheduled for one second after the canvas was shown again.
     */
    public final boolean updateTiming() {
        if (hideTime > 0) {
            hideTime = 0;
      while (showTime<=0) {
        synchronized (waitLock) {
              try {
          waitLock.wait(100);
        } catch (InterruptedException e) {
          }
        }
      }
            if (state == 2 && gameWorld == null) {
              tuneRestartTime=showTime+1000;
      }
      return true;
        }
        return false;
    }
    /**
     * Reads a short count, then that many readUTF strings; each string is a short length followed
     * by its bytes, which is what lets showHelpPage skip strings with skipBytes.
     */
    public static final String[] readStringArray(DataInputStream stream) throws IOException {
        String[] result = new String[stream.readShort()];
        for (int i = 0; i < result.length; i++) {
            result[i] = stream.readUTF();
        }
        return result;
    }
    /**
     * Returns true when the current font can stay. ru and el set their own suffix and ask for a
     * reload. Any other code asks for a reload with an empty suffix only when the suffix is unset
     * or one of the four-character ones, so ru followed by en reloads, while en followed by de
     * keeps the font.
     */
    private final boolean selectLanguage(String code) {
      if (code.equals("ru")) {
        fontSuffix="__ru";
      }
      else if (code.equals("el")) {
        fontSuffix="__el";
      }
      else {
        if (fontSuffix==null||fontSuffix.length()>3) fontSuffix = "";
        else return true;
      }
      return false;
    }
    /**
     * Loads /font plus the suffix only when selectLanguage reports a change; failures are ignored.
     */
    private final synchronized void loadFont() {
    if (!selectLanguage(languageCodes[languageIndex])) {
      try {
          DataInputStream fontStream=new DataInputStream(getClass().getResourceAsStream("/font"+fontSuffix));
          GMIDlet.loadFont(fontStream);
      }
      catch (Exception e) {
      }
    }
    }

    /**
     * Replaces texts and textTable from /text__<code>.txt while holding textLock, so flagged
     * screens never paint during the swap; the font is handled first. If the file fails, language
     * 0 is tried once; a failure at language 0 ends the attempts, and the arrays are left as far
     * as they got.
     */
    public final static synchronized void loadText() {
      synchronized (textLock) {
        DataInputStream stream;
        instance.loadFont();
        try {
          stream = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex]+".txt"));
          texts = null;
          ResourceManager.texts = readStringArray(stream);
          loadTextTable(stream);
          stream.close();
      }
        catch (Exception e) {
          if (languageIndex!=0) {
            languageIndex=0;
            loadText();
          }
      }
    }
    }
    /**
     * Keeps the languages whose text file opens, moving them to the front: [en, de, fr] with de
     * missing becomes [en, fr, fr] with languageCount 2. Key strings are then read until an
     * exception ends the loop, which leads to the catch. The catch closes the stream and, if no
     * language is set yet, picks the first code that microedition.locale starts with, or 0. It
     * returns true only in that case, which tells initGame to show the language menu.
     */
    public final boolean loadLanguages() {
      DataInputStream langStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
      try {
        DataInputStream in;
        languageCodes = readStringArray(langStream);
        languageCount = 0;
        for (int i = 0; i < languageCodes.length; i++) {
          try {
          (in = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[i]+".txt"))).close();
            System.gc();
          }
          catch (Exception e) {
            languageCodes[i] = null;
            continue;
          }
          languageCodes[languageCount++] = languageCodes[i];
        }
        while (true) {
          String currentKey=langStream.readUTF();
          if ("portalURL".equals(currentKey)) portalUrl=langStream.readUTF();
          if ("demo".equals(currentKey))
            demoMode=true;
        }
      }
      catch (Exception e) {
          try {
            langStream.close();
          }
          catch (Exception ex) {
          }
          boolean result=false;
          if (languageIndex<0) {
          String str;
          // A locale such as de-DE matches the code de by prefix; with no match, the index falls
          // back to 0.
          if ((str=System.getProperty("microedition.locale"))==null) languageIndex=0;
          else {
            for (languageIndex=0; languageIndex<languageCount&&str.startsWith(languageCodes[languageIndex])==false; ++languageIndex) {
            }
            if (languageIndex>=languageCount) languageIndex=0;
          }
          result = true;
          }
          return result;
      }
    }
    /**
     * Pages sit in the same language file after the four arrays that loadText reads. Each skipped
     * array is a short count of strings, and each string is skipped by its own short length. Page
     * 4 is the first array after them and page 5 the second; page 5 also gets a line with
     * texts[25] and the MIDlet-Version property. Any error leaves the current screen unchanged.
     */
    private final void showHelpPage(int pageIndex, ItemList payload) {
    DataInputStream stream=null;
      ItemList page;
      try {
        stream = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex]+".txt"));
        (page = new ItemList(getWidth() - 8, getHeight(), true, -1)).flags = 0x4000 | ItemList.NO_WRAP;
        page.itemAnchor = Graphics.TOP | Graphics.LEFT;
        page.paddingX = 4;
      for (int i = 0; i < pageIndex; i++) {
        short lineCount=stream.readShort();
              for (int q = 0; q < lineCount; q++) {
                  stream.skipBytes(stream.readShort());
              }
          }
        short lineCount=stream.readShort();
      for (int l = 0; l < lineCount; l++) {
        page.addEntry(2, stream.readUTF());
      }
          stream.close();
      if (pageIndex==5) page.addEntry(1,new StringBuffer().append(texts[25]).append(": ").append(midlet.getAppProperty("MIDlet-Version")).toString());
      page.rightKeyItem = new Item(3, 14, payload);
      page.resetSelection();
      setCurrentScreen(page);
        }
      catch (Exception e) {
      }
    }

    /**
     * The record layout is flagBits byte, languageIndex byte (both written by saveGame), a short
     * length, that many state bytes, then five pairs of ints with the story and bonus-mode score for
     * each rank interleaved. loadRecord reads the fields in exactly this order.
     */
    public static final void saveRecord(DataOutputStream stream, ByteArrayOutputStream out,
                                        boolean closeStreams) throws Exception {
       // save state
      byte[] gs;
      if ((gs = savedState) != null) {
          final int len = gs.length;
          stream.writeShort(len);
          // Bytes go out last to first, and loadRecord fills its array from the end, so [a,b,c] is
          // written as c,b,a and restored as [a,b,c].
          for (int i = len - 1; i >= 0; i--) {
              stream.writeByte(gs[i]);
          }
      } else {
          // A length of 0 means no snapshot, and loadRecord then leaves savedState null.
          stream.writeShort(0);
      }
      // save scores
    for (int i = 0; i < 5; i++) {
    stream.writeInt(storyScores[i]);
    stream.writeInt(bonusModeScores[i]);
    }
      // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns everything
      // written.
      if (closeStreams) {
        out.close();
        stream.close();
      }
      RecordStore rs=null;
      byte[] rawData=out.toByteArray();
    try {
      // A fresh store gets the data as record 1, and later saves overwrite record 1; store errors
      // are dropped.
      rs=RecordStore.openRecordStore("op",true);
      if (rs.getNumRecords()==0) rs.addRecord(rawData,0,rawData.length);
      else rs.setRecord(1,rawData,0,rawData.length);
    }
    catch (Exception e) {
    }
      finally {
      try {
        if (rs!=null) rs.closeRecordStore();
      }
      catch (RecordStoreException e1) {
      }
    }
    }

  /**
   * Reads the layout written by saveRecord. If the store or record 1 cannot be read, the store is
   * deleted and stream stays null, so the first read throws at once: flagBits, languageIndex and
   * savedState stay unchanged and both score tables are zero. A read that fails partway keeps the
   * fields already read but zeroes the scores.
   */
  public final void loadRecord()
    {
      DataInputStream stream = null;
      RecordStore rs=null;
      boolean initialize=false;
  try {
    rs = RecordStore.openRecordStore("op", false);
    stream=new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
  }
  catch (Exception e) {
    initialize=true;
  }
  finally {
    if (rs!=null) {
      try {
        rs.closeRecordStore();
      }
      catch (RecordStoreException e1) {
      }
    }
    if (initialize) {
      try {
        RecordStore.deleteRecordStore("op");
      }
      catch (RecordStoreException e1) {
      }
      }
    }
      storyScores = new int[5];
      bonusModeScores = new int[5];
      try {
        flagBits = stream.readByte();
        languageIndex= stream.readByte();
        final int len = stream.readShort();
        byte[] gs = null;
        if (len > 0) {
          gs = new byte[len];
          for (int i = len - 1; i >= 0; i--) {
            gs[i] = stream.readByte();
          }
        }
        savedState = gs;
        for (int i = 0; i < 5; i++) {
          storyScores[i] = stream.readInt();
          bonusModeScores[i] = stream.readInt();
        }
      }
      catch (Exception e) {
        for (int i = 0; i < 5; i++) {
          storyScores[i] = 0;
          bonusModeScores[i] = 0;
        }
      }
      finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException e1) {
        }
        }
      }
    }
    /**
     * Shows the demo message for the current language. When there is a demo link, the screen has
     * yes and no keys, and yes is portalItem, which handleItem matches in order to open demoUrl.
     */
    public final void showDemoScreen() {
    ItemList screen;
    (screen=new ItemList(screenWidth-4,screenHeight,true,-1)).flags=ItemList.NO_WRAP;
    screen.itemAnchor = Graphics.TOP | Graphics.HCENTER;
    screen.paddingX=screenWidth>>1;
    loadDemoStrings();
    screen.addEntry(2,demoMessage);
    if (demoUrl!=null) {
    if (portalItem==null) portalItem=new Item(0,23);
    screen.leftKeyItem=portalItem;
    screen.rightKeyItem=new Item(3,24,mainMenu);
    }
    else {
      screen.rightKeyItem=new Item(3,14,mainMenu);
    }
    screen.listener=this;
    screen.resetSelection();
    setCurrentScreen(screen);
  }
    /**
     * Skips the code list at the head of /lang, then reads strings until the stream ends. When one
     * equals demoMsg__<code> or demoURL__<code> (code in lower case, for example demoMsg__en), the
     * next string is kept as its value. Both values are cleared first, so a missing key leaves
     * null.
     */
    private final void loadDemoStrings() {
    InputStream inputStream=getClass().getResourceAsStream("/lang");
      try {
        DataInputStream langStream=new DataInputStream(inputStream);
        readStringArray(langStream);
        String messageKey;
        String portalUrlKey;
      messageKey = new StringBuffer().append("demoMsg__").append(languageCodes[languageIndex].toLowerCase()).toString();
      portalUrlKey = new StringBuffer().append("demoURL__").append(languageCodes[languageIndex].toLowerCase()).toString();
      demoMessage=null;
      demoUrl=null;
      while (true) {
          String currentKey=langStream.readUTF();
          if (messageKey.equals(currentKey)) demoMessage=langStream.readUTF();
          if (portalUrlKey.equals(currentKey)) demoUrl=langStream.readUTF();
      }
      }
      catch (Exception e) {
      }
    finally {
        try {
          if (inputStream != null) {
              inputStream.close();
          }
        } catch (Exception e) {
      }
    }
    }
    /**
     * Startup sequence on the game thread: the intro images; then /l (level tables, actor table,
     * images, sounds), calling checkTimeout and redraw between images so the intro and splash
     * advance; then the record, languages, frames and sprites, text and menus. It then waits for
     * state 2 and shows the language menu or settingsMenu. An exception at any point skips the
     * rest, and run still enters the menu loop.
     */
    public final void initGame() {
      boolean showLangMenu;
      long startTime;
      loadIntro();
      startTime=System.currentTimeMillis();
      state=-2;
        checkTimeout(startTime);
        redraw();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/l"));
            levelCount = in.readByte();
            stageCount = levelCount + 2;
            GameWorld.starFlags = new byte[levelCount];
            // Most tables in /l are a short length followed by that many entries, read in the
            // file's fixed order.
            int[] data = new int[in.readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readInt();
            }
            GameWorld.messageColors = data;
            defaultLevelProgress = new byte[in.readShort()];
            in.readFully(defaultLevelProgress);
            GameWorld.levelProgress = new byte[defaultLevelProgress.length];
            GameWorld.unlockedLevels = new byte[in.readShort()];
            in.readFully(GameWorld.unlockedLevels);
            maxActors = in.readByte();
            in.readByte();
            collectibleCount = in.readByte();
            effectTemplateId = in.readByte();
            effectSlotTemplateId = in.readByte();
            GameWorld.healthPickupType = in.readByte();
            GameWorld.collectibleType = in.readByte();
            secondaryPlayerId = in.readByte();
            GameWorld.switchType = -2;
            GameWorld.eliotType = in.readByte();
            GameWorld.finishType = in.readByte();
            targetMarkerId = in.readByte();
            unlockRequirement = new int[in.readShort()];
            for (int i = 0; i < unlockRequirement.length; i++) {
                unlockRequirement[i] = in.readByte();
            }
            GameWorld.bossLevel = in.readByte();
            stageNames = new byte[in.readShort()];
            in.readFully(stageNames);
            bonusLevel = in.readByte();
            GameWorld.bonusEnemyActors = new byte[in.readShort()];
            in.readFully(GameWorld.bonusEnemyActors);
            GameWorld.spawnSchedule = new byte[in.readShort()];
            in.readFully(GameWorld.spawnSchedule);
            GameWorld.spawnPositions = new byte[in.readShort()];
            in.readFully(GameWorld.spawnPositions);
            GameWorld.pointsTypeA = in.readByte();
            GameWorld.pointsTypeB = in.readByte();
            GameWorld.pointsTypeC = in.readByte();
            GameWorld.pointsTypeD = -2;
            GameWorld.pointsTypeE = -2;
            GameWorld.characterType = in.readByte();
            GameWorld.shakeOffsets = new byte[in.readShort()];
            in.readFully(GameWorld.shakeOffsets);
            stageIconOffsets = new byte[in.readShort()];
            in.readFully(stageIconOffsets);
            in.readShort();
            short count = in.readShort();
            actorTemplate = new int[count];
            actorHealth = new int[count];
            actorSpeed = new int[count];
            actorFlag = new int[count];
            actorDelay = new int[count];
            actorFacing = new byte[count];
            actorSubType = new byte[count];
            // Each actor has fixed fields, then a count of tagged extras; tag 1 is followed by a
            // facing byte, and any other tag is just its tag byte.
            for (int i = 0; i < count; i++) {
                short fieldCount = 0;
                actorTemplate[i] = in.readByte();
                actorHealth[i] = in.readByte();
                actorSpeed[i] = in.readByte();
                actorFlag[i] = in.readByte();
                actorDelay[i] = in.readShort();
                actorSubType[i] = in.readByte();
                fieldCount = in.readShort();
                for (int val = 0; val < fieldCount; val++) {
                    switch (in.readByte()) {
                        case 1:
                            actorFacing[i] = in.readByte();
                            break;
                    }
                }
            }
            // imageCount sizes GMIDlet's image table. Images 0 and 1 are read first, so the splash
            // image 0 is available early.
            byte imageCount = in.readByte();
            byte firstSpriteImage = in.readByte();
            GMIDlet.initImageTable(imageCount);
            int imageIndex = 0;
            ++imageIndex;
            GMIDlet.readImage(in, 0);
            ++imageIndex;
            GMIDlet.readImage(in, 1);
            // progressMax is twice the image count here. The loop starts at index 2 because images
            // 0 and 1 were read above.
            progressMax = imageCount + imageCount;
            while (imageIndex < imageCount) {
                checkTimeout(startTime);
                redraw();
                // With imageCount 40 and progressMax 80, the last image sets progressValue to 39,
                // so image loading fills about the first half of the bar.
                progressValue = imageIndex;
                GMIDlet.loadImage(in, GMIDlet.images, GMIDlet.imageData, imageIndex++, -1, false);
            }
            in.readByte();
            SoundPlayer.loadSounds(in);
            in.close();
          // resetGame sets the defaults first, and loadRecord and the snapshot then overwrite
          // them. Reading the record before loadLanguages means a stored languageIndex skips the
          // language menu.
          GameWorld.resetGame();
          loadRecord();
          if (savedState!=null) {
            loadSavedState();
          }
          showLangMenu=loadLanguages();
          try {
            in=new DataInputStream(getClass().getResourceAsStream("/subtitle__" + languageCodes[0]));
            GMIDlet.readImage(in, -1);
            in.close();
            repaint();
          }
          catch (Exception e) {
          }
            Entity.setFirstImage(firstSpriteImage);
            in = new DataInputStream(getClass().getResourceAsStream("/fr"));
            Entity.loadFrames(in);
            in.close();
            in = new DataInputStream(getClass().getResourceAsStream("/spr"));
            short spriteCount;
            // Sprites fill the second half of the bar: progressMax is twice spriteCount and
            // progressValue counts up from spriteCount, so 30 sprites move the bar from 30/60 to
            // 59/60.
            Entity.allocate(spriteCount = in.readShort());
            progressMax = spriteCount + spriteCount;
            for (int i = 0; i < spriteCount; i++) {
                Entity template;
                (template = new Entity()).loadFrom(in);
                template.type = i;
                Entity.spriteTemplates[i] = template;
                checkTimeout(startTime);
                progressValue = spriteCount + i;
                repaint();
            }
            in.close();
            hero = new Entity(maxActors);
            hero.init();
            // Text must be loaded before kind 4 is built, because its settings screen uses
            // texts[9].
            loadText();
            createSpecialScreen(4, null);
            // Waits until checkTimeout reaches state 2, which it can do now that mainMenu exists;
            // with levelDelay 0 that is at least 4000 ms after startup.
            while (state != 2) {
                checkTimeout(startTime);
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }
            showLanguageMenu(showLangMenu);
        } catch (Exception e) {
        }
        return;
    }
    /**
     * World-menu entries carry extra 30+i, so the sprite frame is levelState of level i, or 0 in
     * bonus mode.
     */
    public final void paintItem(Graphics g, int anchor, ItemList menu,
                                Item item, boolean isFocused) {
        if (menu == worldMenu) {
          final int levelIndex = item.extra - 30;
          GMIDlet.drawSprite(22, 85, -8, 3, 1, GameWorld.inBonusMode?0:levelState(levelIndex), 0);
        }
        return;
    }
    /**
     * Tries createMenu first; only kind 5, the loading screen, is built here. Kind 5 sets state 3
     * so render adds the progress bar, and resets progress to 0 of 1.
     */
    public final ItemList createSpecialScreen(final int kind, ItemList payload) {
        ItemList result;
        if ((result = createMenu(kind, payload)) != null) {
            return result;
        }
        switch (kind) {
            case 5: // loading screen
              state = 3;
                progressValue = 0;
                progressMax = 1;
                (result = new ItemList(getWidth() - 4, getHeight(), true, -1)).flags |= 1;
                result.itemAnchor = Graphics.TOP | Graphics.HCENTER;
                result.paddingX = (mainMenu.width >> 1) + 2;
              int level=GameWorld.currentLevel;
                // Subtitle priority: level 0, then the boss level, then bonus mode, then texts[43]
                // followed by ": 3" for level 3.
                String subtitle = (level == 0) ? texts[20] : (level == GameWorld.bossLevel) ? textTable[0][7] : (GameWorld.inBonusMode) ? texts[10] :
                    new StringBuffer().append(texts[43]).append(": ").append(level).toString();
                Item item=result.addEntry(1, subtitle);
              item.headerTextIndex=31;
                result.resetSelection();
                break;
        }
        return result;
    }
  /**
   * Second half of item dispatch, after handleItem. A world-menu entry starts level extra-30 when
   * it is playable. The other codes are 12 story, 17 bonus, 20 continue after a result screen, 21
   * and 22 reset progress, 23 save and quit, 40 run startGame again, and 41 main menu.
   */
  public final void handleItemAction(Item item, ItemList payload) {
    handleItem(item, payload);
    if (item==null) return;
    // In story mode only state-0 levels start. Bonus mode starts any level.
    if (payload==worldMenu&&item.kind==0) {
      int level=item.extra-30;
      if (GameWorld.inBonusMode||levelState(level)==0) {
        GameWorld.startPlayerIndex=level;
        startGame();
      }
      return;
    }
        switch (item.extra) {
          case 12:
            GameWorld.inBonusMode = false;
            // With bonus mode unlocked, maxUnlocked is at least 1, so the stage screen appears; at
            // 0, a new game starts straight away.
            if (GameWorld.bonusModeUnlocked) {
              if (GameWorld.maxUnlocked<1) GameWorld.maxUnlocked=1;
            }
            if (GameWorld.maxUnlocked != 0) showStageSelect();
            else {
              GameWorld.resetGame();
              startGame();
            }
            break;
          case 17:
            GameWorld.inBonusMode = true;
            GameWorld.currentLevel=bonusLevel;
            // The story score is set aside, and the bonus run starts from 0.
            storyScore = score;
            score = 0;
            showWorldMenu();
            break;
          case 20:
            // Once demoTriggered is set, continuing leads only to the demo screen.
            if (demoTriggered) {
              showDemoScreen();
              return;
            }
            // Reaching progress 5 unlocks bonus mode once, saves it, and shows the unlock message
            // instead of the stage list.
            if (GameWorld.maxUnlocked >= 5 && !GameWorld.bonusModeUnlocked) {
              GameWorld.bonusModeUnlocked = true;
              saveState();
              // The message screen's left key has extra 20 again, so pressing it comes back here
              // and, with bonus mode now unlocked, reaches the stage screen.
              setCurrentScreen(buildTextScreen(textTable[1][71], true));
              return;
            }
            showStageSelect();
            break;
          case 21:
            showConfirm(22);
            return;
          case 22:
            // Reset clears progress, bonus mode and loopCounter, then stores the result before the
            // main menu returns.
            GameWorld.resetGame();
            GameWorld.bonusModeUnlocked = false;
            GameWorld.loopCounter = 0;
            saveState();
            setCurrentScreen(mainMenu);
            break;
      case 23:
        saveGame();
        midlet.destroyApp(true);
            return;
            case 40:
            startGame();
          return;
          case 41:
            setCurrentScreen(mainMenu);
            return;
        }
    }
    public final static Entity createActor(int i) {
        // health and maxHealth both come from actorHealth. The remaining fields map to the other
        // actor columns in order.
        Entity result = new Entity(Entity.spriteTemplates[actorTemplate[i]]);
        result.health = result.maxHealth = actorHealth[i];
        result.moveSpeed = actorSpeed[i];
        result.flags = actorFlag[i];
        result.attackDelayMax = actorDelay[i];
        result.facing = actorFacing[i];
        result.subType = actorSubType[i];
        result.init();
        result.resetAnim();
        return result;
    }
  /**
   * Starts on the boss stage when any level is in state 2, otherwise on the last unlocked stage:
   * maxUnlocked 3 selects stage 2. An index past the end of stageNames falls back to 0. The arrows
   * show only when two or more stages are open.
   */
  private void showStageSelect() {
    selectedStage=hasCompletedLevel()?GameWorld.bossLevel-1:GameWorld.maxUnlocked-1;
    if (selectedStage>=stageNames.length) selectedStage=0;
    if (stageMenu==null) {
      stageMenu=new ItemList(getWidth()-4,getHeight(),false,-1);
      stageMenu.listener=this;
      stageMenu.leftKeyItem=new Item(0,15);
      stageMenu.rightKeyItem= new Item(3, 2, mainMenu);
      stageMenu.flags=0x00004000;
    }
    int temp=0;
    for (int i=0; i<stageCount; i++) {
      if (isStageOpen(i)) ++temp;
    }
    stageMenu.leftArrow=stageMenu.rightArrow=temp>1;
    stageTitle=new StringBuffer().append(textTable[0][0]).append(GameWorld.countSpareLives()).toString();
    stageSubtitle=new StringBuffer().append(textTable[0][23]).append(GameWorld.computeRemainingBonus()).toString();
    setCurrentScreen(stageMenu);
  }
  /**
   * Rebuilds the five level entries with extras 30 to 34 and their names, and points the back key
   * at the screen it came from. Each level is then made selectable according to levelState (all of
   * them in bonus mode), and the others use font 2.
   */
  private void showWorldMenu() {
      hero.setLook(-1);
      if (worldMenu == null) {
          worldMenu = new ItemList(getWidth() - 4, getHeight(), false, -1);
          worldMenu.listener = this;
          worldMenu.leftKeyItem = new Item(0, 15);
          worldMenu.rightKeyItem = new Item(3, 14);
          worldMenu.flags = 0x4000 | ItemList.CYCLIC;
          worldMenu.paddingY = (screenHeight >= 150) ? 12 : 2;
      }
      worldMenu.items.removeAllElements();
      for (int i = 0; i < 5; i++) {
               worldMenu.addItemWithExtra(new Item(0,-1 , textTable[0][8 + i]),30 + i);
      }
  worldMenu.rightKeyItem.payload=currentScreen;
              setCurrentScreen(worldMenu);
      for (int j = 0; j < 5; j++) {
        Item item;
        (item = (Item) worldMenu.items.elementAt(j)).selectable = GameWorld.inBonusMode || levelState(j) == 0;
          item.fontId = item.selectable? 1 : 2;
      }
    worldMenu.resetSelection();
    }
    /**
     * Returns 1 for a locked or out-of-range level, 2 for an unlocked level whose collectedMask
     * bit is set, and 0 for any other unlocked level. If unlockRequirement[2] were 3, maxUnlocked
     * 4 and collectedMask 4 would make level 2 return 2.
     */
    public static final int levelState(int level) {
        if ((level >= 0 && level < 5) && GameWorld.maxUnlocked >= unlockRequirement[level]) {
            if ((GameWorld.collectedMask & (1 << level)) != 0) {
                return 2;
            } else {
                return 0;
            }
        }
        return 1;
    }
    /**
     * True when any of the five levels is in state 2; this is what opens the boss stage.
     */
    public final static boolean hasCompletedLevel() {
        for (int i = 0; i < 5; i++) {
            if (levelState(i) == 2) {
                return true;
            }
        }
        return false;
    }
    /**
     * Creates the world and shows the loading screen; runState 4 ends the menu loop, so run loads
     * the level and then enters play.
     */
    private void startGame() {
        gameWorld = new GameWorld(this);
        setCurrentScreen(createSpecialScreen(5, null));
        runState = 4;
    }

    /**
     * levelMenu is built once and reused, with only its message changing. Its left key has extra
     * 20, and paintScreen draws the score rows beneath it.
     */
    public final void showLevelResult(int messageIndex) {
        if (levelMenu == null) {
            levelMenu = new ItemList(getWidth() - 4, getHeight(), false, -1);
            levelMenu.listener = this;
            levelMenu.leftKeyItem = new Item(0, 6);
            levelMenu.leftKeyItem.extra = 20;
            levelMenu.flags = 0x00004000;
            levelMenu.itemAnchor = Graphics.TOP | Graphics.HCENTER;
            levelMenu.paddingX = (levelMenu.width + 4) >> 1;
        }
        levelMenu.items.removeAllElements();
        levelMenu.addEntry(2, textTable[0][messageIndex]);
        levelMenu.resetSelection();
        setCurrentScreen(levelMenu);
    }
    /**
     * Built once, together with its message. Left (40) runs startGame again, and right (41)
     * returns to the main menu.
     */
    public final void showGameOver() {
        if (gameOverList == null) {
            gameOverList = new ItemList(getWidth() - 4, getHeight(), false, -1);
            gameOverList.listener = this;
            gameOverList.leftKeyItem = new Item(0, 5);
            gameOverList.leftKeyItem.extra = 40;
            gameOverList.rightKeyItem = new Item(0, 2);
            gameOverList.rightKeyItem.extra = 41;
            gameOverList.flags = 0x4000;
            gameOverList.itemAnchor = Graphics.TOP | Graphics.HCENTER;
            gameOverList.paddingX = (gameOverList.width + 4) >> 1;
            gameOverList.addEntry(2, textTable[1][66]);
        }
        gameOverList.resetSelection();
        setCurrentScreen(gameOverList);
    }
    /**
     * victoryList is built once and reused; its text is refilled on each call.
     */
    public final void showVictory(boolean allStars) {
        if (victoryList == null) {
            victoryList = new ItemList(getWidth() - 4, getHeight(), false, -1);
            victoryList.listener = this;
            victoryList.leftKeyItem = new Item(3, 6, null);
            victoryList.flags = 0x4000 | ItemList.NO_WRAP;
            victoryList.itemAnchor = Graphics.TOP | Graphics.HCENTER;
            victoryList.paddingX = (victoryList.width + 4) >> 1;
        }
        // The left key leads to a second screen whose text, like the first, depends on whether every
        // star was found.
        victoryList.leftKeyItem.payload = buildTextScreen(textTable[1][allStars ? 63 : 65], false);
        victoryList.items.removeAllElements();
        victoryList.addEntry(2, textTable[1][allStars ? 62 : 64]);
        victoryList.resetSelection();
        setCurrentScreen(victoryList);
    }
    /**
     * Has only a right key (41) back to the main menu.
     */
    public final void showBonusOver() {
        if (bonusOverList == null) {
            bonusOverList = new ItemList(getWidth() - 4, getHeight(), false, -1);
            bonusOverList.listener = this;
            bonusOverList.rightKeyItem = new Item(0, 2);
            bonusOverList.rightKeyItem.extra = 41;
            bonusOverList.flags = 0x00004000;
            bonusOverList.itemAnchor = Graphics.TOP | Graphics.HCENTER;
            bonusOverList.paddingX = (bonusOverList.width + 4) >> 1;
            bonusOverList.addEntry(2, textTable[0][30]);
        }
        bonusOverList.resetSelection();
        setCurrentScreen(bonusOverList);
    }
    /**
     * Single-text screen: continueKey gives a left key with extra 20, otherwise a right key
     * carrying mainMenu; the top padding is 20.
     */
    private ItemList buildTextScreen(final String text, final boolean continueKey) {
        final ItemList menu = new ItemList(getWidth() - 4, getHeight(), true, -1);
        menu.listener = this;
        if (continueKey) {
            menu.leftKeyItem = new Item(0, 6);
            menu.leftKeyItem.extra = 20;
        } else {
            menu.rightKeyItem = new Item(3, 2, mainMenu);
        }
        menu.flags = 0x00004000;
        menu.itemAnchor = Graphics.TOP | Graphics.HCENTER;
        menu.paddingX = (menu.width + 4) >> 1;
        menu.paddingY = 20;
        menu.addEntry(2, text);
        menu.resetSelection();
        return menu;
    }
  /**
   * Draws screen-specific extras after the list. animFrame cycles 0, 1, 2, and the selected stage
   * icon is skipped when it is 0, so the icon blinks off one frame in three.
   */
  public final void paintScreen() {
    animFrame++;
    if (animFrame>2) animFrame=0;
    final int width = getWidth();
    final int midX =width >> 1;
    final int height = getHeight();
        // Undoes any translation left over from painting the list, so the coordinates below are
        // screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    if (currentScreen == stageMenu) {
      // Icon baseline: 55 pixels above the bottom on screens taller than 140, 46 otherwise.
      int baseY=height - ((screenHeight > 140) ? 48 + 7 : 39 + 7);
      int fh = GMIDlet.getFontHeight(1);
      GMIDlet.drawString(1,stageTitle, midX,6, Graphics.TOP | Graphics.HCENTER);
      int y = 6 + fh;
      GMIDlet.drawString(1, stageSubtitle, midX,y, Graphics.TOP | Graphics.HCENTER);
            y += (fh);

             //// draw separator
            drawSeparator(y);
      y+=9;
      String stageName;
      int temp=selectedStage+selectedStage;
            byte first = GameWorld.levelProgress[temp];
            byte second = GameWorld.levelProgress[temp+1];
      stageName=textTable[0][1];
            // A stage whose two progress values have both reached 5 gets textTable[0][24]
            // appended; each value under 5 is shown as that frame of sprite 11 after the name.
            if (first>=5&&second>=5) stageName=new StringBuffer().append(stageName).append(textTable[0][24]).toString();
            GMIDlet.drawString(1,textTable[0][2+stageNames[selectedStage]],20,y, Graphics.TOP | Graphics.LEFT);
            y+=fh;
      GMIDlet.drawString(1,stageName,20,y, Graphics.TOP | Graphics.LEFT);
      temp=GMIDlet.stringWidth(1,stageName)+20+2;
      if (second<5) {
        GMIDlet.drawSprite(11,temp,y-2,5,1,second,0);
        temp+=14;
      }
      if (first<5) GMIDlet.drawSprite(11,temp,y-2,5,1,first,0);
            // paint stage icons
            for (int i = 0; i < stageCount; i++) {
                // stageIconOffsets holds an x,y offset pair per stage, relative to the screen
                // centre and baseY.
                int x = midX + stageIconOffsets[i + i];
                int iconY = baseY + stageIconOffsets[i + i + 1];
                final boolean open = isStageOpen(i);
                // The boss stage uses sprite 24, frame 0 when open and frame 1 when closed.
                if (i == GameWorld.bossLevel - 1) {
                    if (selectedStage!=i||animFrame!=0) GMIDlet.drawSprite(24, x, iconY, 2, 1, open ? 0 : 1, 0);
                } else {
                    if (open) {
                        GMIDlet.drawImage(25, x - 3, iconY - 7, Graphics.TOP | Graphics.LEFT);
                    }
                    Image image;
                    Image faceImage;
                    // Closed stages use image 21 for both layers; open ones use image 15 plus each
                    // progress value, so progress 2 uses image 17.
                    if (!open) faceImage=image=GMIDlet.images[21];
                    else {
                      image=GMIDlet.images[15+GameWorld.levelProgress[i + i]];
                      faceImage=GMIDlet.images[15+GameWorld.levelProgress[i+i+1]];
                    }
                   if (selectedStage!=i||animFrame!=0) {
                     graphics.drawImage(image,x, iconY,Graphics.BOTTOM | Graphics.LEFT);
                     graphics.drawImage(faceImage,x, iconY-4,Graphics.BOTTOM | Graphics.LEFT);
                   }
                }
      }
      }
    else if (currentScreen == worldMenu) {
      final int selectedLevel=worldMenu.selectedIndex;
      int fh = GMIDlet.getFontHeight(1);
      // Leaves room for five font lines above the bottom: with height 208 and a 12 pixel font,
      // baseY is 208 - 60 - 16 = 132.
      int baseY = screenHeight - 5 * fh - ((screenHeight > 145) ? 15 + 1 : 9 + 1);

      if (screenHeight > 145) {
        drawSeparator(baseY-12);
            }
            // paint name and description
            int w = 18 + 17;
        drawSwatch(27,baseY + 1,0xB4D6D8);
            GMIDlet.drawString(1, textTable[0][13 + selectedLevel], w, baseY, Graphics.TOP | Graphics.LEFT);
            int y = baseY + fh;
            drawSwatch(27,y + 1,0xB4D6D8);
          String description[] = ItemList.wrapText(textTable[0][18 + selectedLevel], screenWidth - w, 1);

            for (int i = 0; i < description.length; i++) {
          GMIDlet.drawString(1, description[i], w, y, Graphics.TOP | Graphics.LEFT);
                y += fh;
            }
      // The preview entity plays the action numbered like the selected entry, switching only when
      // the selection changes, and advances one frame per paint.
      int action=currentScreen.selectedIndex;
      if (hero.currentAction!=action) {
        hero.setAction(action, false);
      }
      hero.advanceFrame(false);
      hero.paintAt(15, height-35);
        } else if (currentScreen == levelMenu) {
            final int fh = GMIDlet.getFontHeight(1);
            // Four label and value rows, with labels at x 3 and values right-aligned at width-3:
            // kill, pickup and script scores, then the total.
            final int top = screenHeight - (fh * 5) - ((screenHeight > 140) ? 32 : 24);
            int x = screenWidth - 3;
            int y = top + fh;
        drawSeparator(y);
            y += 10;
            GMIDlet.drawString(1, textTable[0][32], 3, y, Graphics.TOP | Graphics.LEFT);
            GMIDlet.drawString(1, String.valueOf(GameWorld.killScore), x, y, Graphics.TOP | Graphics.RIGHT);
            y += fh;
            GMIDlet.drawString(1, textTable[0][33], 3, y, Graphics.TOP | Graphics.LEFT);
            GMIDlet.drawString(1, String.valueOf(GameWorld.pickupScore), x, y, Graphics.TOP | Graphics.RIGHT);
            y += fh;
            GMIDlet.drawString(1, textTable[0][34], 3, y, Graphics.TOP | Graphics.LEFT);
            GMIDlet.drawString(1, String.valueOf(GameWorld.scriptScore), x, y, Graphics.TOP | Graphics.RIGHT);
            y += fh;
            GMIDlet.drawString(1, textTable[0][35], 3, y, Graphics.TOP | Graphics.LEFT);
            GMIDlet.drawString(1, String.valueOf(score), x, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
  /**
   * Four one-pixel lines from x 20 to width-20, white on the outside and two other colours inside.
   */
  private void drawSeparator(int y) {
    int endX=screenWidth-20;
    graphics.setColor(0xFFFFFF);
    graphics.drawLine(20,y,endX,y);
    graphics.drawLine(20,y+3,endX,y+3);
    graphics.setColor(0x498188);
    graphics.drawLine(20,y+1,endX,y+1);
    graphics.setColor(0x81B2B6);
    graphics.drawLine(20,y+2,endX,y+2);
  }
  /**
   * A 5 by 5 fill with a black outline; drawRect covers one pixel more, so the outline box is 6 by
   * 6.
   */
  private void drawSwatch(int x,int y,int color) {
    graphics.setColor(color);
    graphics.fillRect(x,y,5,5);
    graphics.setColor(0);
    graphics.drawRect(x,y,5,5);
    }
    /**
     * Every stage is open when maxUnlocked is 20. Otherwise a stage is closed if maxUnlocked is at
     * least 6, countSpareLives is 0 and the stage is 0-4 or the boss stage, or if it is stage 5
     * and countSpareLives is not 0. Past that, the boss stage opens when any level is in state 2.
     * Any other stage opens when it is below maxUnlocked, unless both its progress values are 5
     * and a later stage is unlocked: with maxUnlocked 3, stage 1 at 5,5 is closed but stage 2 at
     * 5,5 is open.
     */
    public static final boolean isStageOpen(final int stageIndex) {
    if (GameWorld.maxUnlocked==20) return true;
    final boolean isTrial = GameWorld.countSpareLives() == 0;
    return !((GameWorld.maxUnlocked>=6&&isTrial&&(stageIndex<5||stageIndex==GameWorld.bossLevel-1))||(stageIndex==5&&!isTrial)) &&
                ((stageIndex==GameWorld.bossLevel-1)?hasCompletedLevel():
                          (stageIndex < GameWorld.maxUnlocked && !(GameWorld.levelProgress[stageIndex + stageIndex] == 5 &&
                           GameWorld.levelProgress[stageIndex + stageIndex + 1] == 5 && stageIndex+1<GameWorld.maxUnlocked)));
    }
  /**
   * run passes this the keys taken from pendingKey. The stage screen handles its own left, right
   * and select keys, the score screen flips tables, and everything else goes to the current list.
   */
  public final void handleCommand(int keyCode) {
    if (currentScreen==stageMenu) {
      if (keyCode==-62||keyCode==Canvas.KEY_NUM6) {
        do {
          // The loop wraps modulo stageCount and keeps going until it finds an open stage, so at
          // least one stage must be open.
          selectedStage=(selectedStage+1)%stageCount;
        } while (!isStageOpen(selectedStage));
      }
      else if (keyCode==-61||keyCode==Canvas.KEY_NUM4) {
        do {
          // Adding stageCount before the modulo keeps the index non-negative: with 7 stages, left
          // from 0 gives 6.
          selectedStage=(selectedStage+stageCount-1)%stageCount;
        } while (!isStageOpen(selectedStage));
      }
      else if (keyCode==-1||keyCode==-26||keyCode==Canvas.KEY_NUM5) {
        // Stage i plays level i+1. Level 6 starts at once with startPlayerIndex 0, and the others
        // go through the world menu.
        if (isStageOpen(selectedStage)) {
          GameWorld.currentLevel=selectedStage+1;
          if (GameWorld.currentLevel!=6) showWorldMenu();
          else {
            GameWorld.startPlayerIndex=0;
            startGame();
          }
        }
        return;
      }
    }
        // On the score screen (flag 0x8000), left or right switches between story and bonus-mode
        // scores and rebuilds the list.
        if ((currentScreen.flags&0x00008000)!=0&&(keyCode==-62||keyCode==Canvas.KEY_NUM6||keyCode==-61||keyCode==Canvas.KEY_NUM4) ) {
            showBonusScores = !showBonusScores;
            showScores();
            return;
        }
        if (currentScreen != null) {
          currentScreen.handleKey(keyCode);
        }
    }
}
