import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

  public static boolean ready = false;
  boolean keyUp;
  private static long lastFrameTime = 0L;
  private static short frameDelayMs = 70;
  public final byte[] mainMenuItems;
  public byte[] optionsMenuItems;
  public byte[] toggleMenuItems;
  public byte[] currentMenuItems;  // Active menu item array
  public byte currentMenuKind;    // Active menu type (0=main, 1=pause)
  // Colors
  private static int hpBarColor = 0x2593EC;
  private static int panelColor = 0x0066FF;
  private static int menuBarColor = 0x3366;

  private static int colorWhite = 0xFFFFFF;
  private static int colorHighlight = 0x99CCFF;
  private static int colorBlack = 0x000000;

  private static int colorText = 0xFFFFFF;
  private static int colorShadow = 0x000000;
  private static int colorBlue = 0x2593EC;
  private static int colorBlueLight = 0x99CCCC;
  private static int colorOrange = 0xFF9900;
  private static int colorRed = 0xFF0000;
  private static int colorGray = 0x999999;
  private static int colorFrame = 0xAB620B;

  // Text rendering
  private static int textPaddingX = 3;   // Text start X (padding inside panel)
  private static int textTop = 89;       // Text vertical start Y
  private static int textPaddingY = 5;         // Dialog text padding (pixels)

  private static byte wrapStyle = 5;   // Lines per text page

  // Dialog
  private static byte dialogLines = 3;            // Visible dialog lines in text boxes

  // Menu
  private static short wrapWidth;   // Wrapped text width
  public byte lastMenuKind;
  private static short menuFirstLineY = 89;  // Menu first line Y position
  private short lineHeight = 18;      // Default menu line height
  private byte visibleMenuRows = 5;           // Total visible rows (1 center + 2 above + 2 below)

  byte arrowFrame;
  public static byte nameCharIndex = 0;
  public static byte[] nameChars = {0x0001, 0, 0, 0, 0};

  // States
  public byte menuCursor;    // Current menu cursor/selection
  public byte stateGame;
  public byte stateLoading;
  public byte stateMenu;
  public byte stateLevelComplete;
  public byte stateNewGame;
  public byte stateScore;
  public byte stateText;
  public byte stateNameEntry;
  public byte stateContinue;
  public byte stateGameOver;
  public byte stateTransition;

  // Transitions
  public static byte transitionStep;
  public static int curtainTop, curtainBottom, curtainTarget;
  public static int launchOffsetY = 70;
  public static int textIndex = 0;
  public static byte textColorIndex = 0;
  public static short savedHealth = 0;
  private static boolean bossDefeated = false;

  public static byte flashTimer = 0;
  public static String flashText; // temporary warning
  public byte loadStep;
  boolean menuReady;
  public byte state;
  public byte previousState;
  private boolean summaryShown;
  private boolean levelReadyPending;
  // Camera
  public static int viewWidth, viewHeight, cameraX, cameraY, cameraRight, cameraBottom, cameraAimXLeft, cameraAimX, cameraOffsetY, hudHeight;
  public byte panState;
  public static int panTargetX, panTargetY;
  public static boolean skipPan = false;
  int triggerType;
  byte triggerKind, triggerSubtype;
  public static int lastCameraX, lastCameraY;
  public static byte currentLevel = 1,
          completedLevel = 0;

  public static int screenWidth, screenHeight;
  private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static int lineSpacing = GameCanvas.font.getHeight() + 2;
  private static int pageStart, pageEnd;

  //Player
  public static Player2 player;
  public static GameObject companion, boss, hoverEntity, exitMarker;
  public static boolean blinkOn;

  //Text
  private boolean textPending;
  String message;
  //Progress bar
  private static ProgressBar loadingBar = null;
  // True when the ending was reached; the score screen then restarts the game
  private static boolean gameOverPending = false;

  public GameCanvas() {

    DisplayHelper.register(this);
    keyUp = false;
    mainMenuItems = new byte[]{3, 1, 6, 5, 4, 14, 8};
    optionsMenuItems = new byte[]{2, 3, 1, 6, 5, 4, 14, 8};
    toggleMenuItems = new byte[]{15, 16, 17, 20};
    currentMenuKind = 0;
    lastMenuKind = 0;
    lineHeight = 18;                   // Line height in pixels
    visibleMenuRows = 5;               // Visible menu rows (2 above, center, 2 below)

    arrowFrame = 0;

    menuCursor = 0;   //The menu option currently being used
    stateGame = 0;
    stateLoading = 1;
    stateMenu = 2;
    stateLevelComplete = 3;
    stateNewGame = 4;
    stateScore = 5;
    stateText = 6;
    stateNameEntry = 7;
    stateContinue = 8;
    stateGameOver = 9;
    stateTransition = 10;
    loadStep = 0;
    menuReady = false;
    state = 0;
    previousState = 0;
    panState = 0;
    textPending = false;

    setFullScreenMode(true);

    hudHeight = 20;
    viewWidth = screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    viewHeight = screenHeight - hudHeight;
    cameraX = 0;
    cameraY = hudHeight;

    cameraRight = cameraX + viewWidth;
    cameraBottom = cameraY + viewHeight;

    cameraAimXLeft = (viewWidth >> 1) + (viewWidth >> 3);
    cameraAimX = viewWidth >> 2;
    cameraOffsetY = viewHeight >> 1;

    wrapWidth = (short) (viewWidth - 10);

    GameCanvas.ready = true;

    state = stateLoading;
    loadStep = 0;
    loadingBar = new ProgressBar(0,
            screenHeight - 4,
            screenWidth, 4);

    run();
  }

  public final void startGame() {
    currentLevel = 1;
    LevelManager.loadLevel(this, currentLevel);
    player.newGame();
    centerCamera(player.x, player.y);
    lastCameraX = cameraX;
    lastCameraY = cameraY;
    smoothCamera(player.x, player.y, (byte) 12);
    try {
      Resources.saveProgress(player, currentLevel);
    } catch (Exception e) {
    }
  }

  /**
   * Restart from level 1 (retry).
   */
  public final void retryLevel() {
    currentLevel = 1;
    player.newGame();
    gameOverPending = false;
    try {
      Resources.saveProgress(player, currentLevel);
    } catch (Exception e) {
    }
  }

  private final void advanceLevel() {
    currentLevel++;
    if (!LevelManager.loadLevel(this, currentLevel)) {
      player.lives = 0;
      currentLevel = 1;
      LevelManager.loadLevel(this, currentLevel);
    }
    try {
      Resources.saveProgress(player, currentLevel);
    } catch (Exception e) {
    }
    centerCamera(player.x, player.y);
    smoothCamera(player.x, player.y, (byte) 12);
    lastCameraX = cameraX;
    lastCameraY = cameraY;
    player.command = 10;
    player.hitTimer = -1;
    levelReadyPending = true;
    gameOverPending = false;
  }

  private final void beginTransition(byte unusedLevelParam) {
    Resources.playSound(2);
    transitionStep = 0;
    curtainTop = 0;
    curtainBottom = screenHeight;
    state = stateTransition;
  }

  /**
   * Open the in-game pause menu.
   */
  public final void openMenu(boolean playSound) {
    textPending = false;
    if (playSound) {
      Resources.playSound(3);
    }
    previousState = state;
    state = stateMenu;
    menuCursor = 0;
    currentMenuKind = 1;
  }

  public final void keyPressed(int keyCode) {
    keyUp = false;
    if (keyCode < 0 && keyCode != (-6) && keyCode != (-7)
            && keyCode != (-8)) {
      keyCode = getGameAction(keyCode);
    }

    if (this.state == stateGame) {
      if (panState != 0 && (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM5
              || keyCode == Canvas.FIRE || keyCode == -8)) {
        skipPan = true;
      }
      if (panState != 0) {
        return;
      }
      switch (keyCode) {
        case -8:
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
          //Attack
          if (!textPending) {
            player.attack();
          }
          player.command = 10;
          break;
        case -7:
        case -6:
          this.openMenu(true);
          break;
        case Canvas.UP:
        case Canvas.KEY_NUM2:
          player.command = 2;
          break;
        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
          player.command = 1;
          break;
        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
          player.command = 0;
          break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
          if (textPending) {
            // Advance the dialog or close it
            if ((pageStart != pageEnd) && (pageEnd != message.length())) {
              pageStart = pageEnd;
              break;
            }
            textPending = false;
            break;
          }
          player.command = 3;
          break;
        case Canvas.KEY_NUM1:
          player.command = 5;
          break;
        case Canvas.KEY_NUM3:
          player.command = 6;
          break;
        case Canvas.KEY_NUM7:
          textPending = false;
          // Interact with the level exit
          player.atExit = false;
          for (short i = 0; i < LevelManager.objectCount; i++) {
            GameObject entity;
            if ((entity = LevelManager.objects[i]).alive && entity.visible && collides(player, entity)
                    && (entity.kind == 29 || entity.kind == 30)) {
              player.atExit = true;
              if (player.gems >= Player2.requiredGems && (currentLevel != 11 || (currentLevel == 11 && bossDefeated))) {
                // All gems collected
                player.score += 36;  //Reward
                summaryShown = true;
                levelReadyPending = false;
                state = stateLevelComplete;
                completedLevel = currentLevel;
                Resources.playSound(0);
              }
              if (player.gems < Player2.requiredGems) {
                setMessage(Resources.getText((short) 67));
                textPending = true;
              }
            }
          }
          if (!textPending && !player.atExit) {
            player.command = 7;
          }
          break;
        default:
          break;
      }
    } else if (this.state == stateMenu) {
      switch (keyCode) {
        case -8:
        case -7:
        case -6:
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
          if (currentMenuItems[menuCursor] == 1) {
            state = stateNewGame;
            currentMenuItems = optionsMenuItems;
          } else if (currentMenuItems[menuCursor] == 3) {
            state = stateContinue;
            menuReady = false;
            currentMenuItems = optionsMenuItems;
          } else if (currentMenuItems[menuCursor] == 2) {
            //Resume
            if ((player.lives > 0) && (currentLevel <= 17)) {
              state = stateGame;
              Resources.stopMusic();
              // Resume level transition if the menu was opened during it
              if (previousState == stateTransition) {
                state = stateTransition;
                Resources.playSound(2);
              }
            } else {
              state = stateGameOver;
            }
          } else if (currentMenuItems[menuCursor] == 8) {
            Resources.stopMusic();
            // Exit app
            Game.instance.exit();
          } else if (currentMenuItems[menuCursor] == 14) {
            lastMenuKind = currentMenuKind;
            currentMenuItems = toggleMenuItems;
            menuCursor = 0;
          } else if (currentMenuItems[menuCursor] == 20) {
            // Back
            if (lastMenuKind == 0) {
              currentMenuItems = mainMenuItems;
              currentMenuKind = 0;
            } else {
              currentMenuItems = optionsMenuItems;
              currentMenuKind = 1;
            }
            menuCursor = 0;
          } else if (currentMenuItems[menuCursor] == 15) {
            Resources.soundOn = !Resources.soundOn;
          } else if (currentMenuItems[menuCursor] == 16) {
            Resources.musicOn = !Resources.musicOn;
            if (!Resources.musicOn) {
              Resources.stopMusic();
            } else {
              Resources.playSound(3);
            }
          } else if (currentMenuItems[menuCursor] == 17) {
            Resources.hintsOn = !Resources.hintsOn;
          } else if (currentMenuItems[menuCursor] == 6) {
            setMessage(Resources.getText((short) 37));
            state = stateText;
          } else if (currentMenuItems[menuCursor] == 5) {
            setMessage(Resources.getText((short) 0)
                    + "\n" + Resources.getText((short) 23) + Resources.versionText
                    + "\n" + Resources.getText((short) 34)
                    + "\n" + Resources.getText((short) 36)
                    + "\n" + Resources.getText((short) 35));
            state = stateText;
          } else if (currentMenuItems[menuCursor] == 4) {
            setMessage(Resources.getScoreNames());
            state = stateScore;
          }
          break;
        case Canvas.UP:
        case Canvas.KEY_NUM2:
          // Cursor up
          menuCursor--;
          if (menuCursor < 0) {
            menuCursor = (byte) (currentMenuItems.length - 1);
          }
          break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
          menuCursor++;
          if (menuCursor > (currentMenuItems.length - 1)) {
            menuCursor = 0;
          }
          break;
        default:
          break;
      }
    } else if ((this.state == stateText) || (this.state == stateScore)) {
      switch (keyCode) {
        case -8:
        case -7:
        case -6:
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
          if (this.state == stateScore && gameOverPending) {
            retryLevel();
          }
          state = stateMenu;
          break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM8:
          // Next text page
          if ((pageStart != pageEnd) && (pageEnd != message.length())) {
            pageStart = pageEnd;
            break;
          }
          pageStart = 0;
          break;
        default:
          break;
      }
    } else if (state == stateNameEntry) {
      switch (keyCode) {
        case -8:
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
          nameCharIndex++;
          if (nameCharIndex > (nameChars.length - 1)) {
            nameCharIndex = 0;
          }
          break;
        case -7:
        case -6: {
          String name = "";
          for (byte i = 0; i < nameChars.length; i++) {
            if (Resources.alphabet[nameChars[i]] == '_') {
              name += " ";
            } else {
              name += Resources.alphabet[nameChars[i]];
            }
          }
          Resources.addHighScore(player.score, name);
          setMessage(Resources.getScoreNames());
          state = stateScore;
          currentMenuItems = mainMenuItems;
          currentMenuKind = 0;
          break;
        }
        case Canvas.UP:
        case Canvas.KEY_NUM2:
          nameChars[nameCharIndex]++;
          if (nameChars[nameCharIndex] > (Resources.alphabet.length - 1)) {
            nameChars[nameCharIndex] = 0;
          }
          break;
        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
          nameCharIndex--;
          if (nameCharIndex < 0) {
            nameCharIndex = (byte) (nameChars.length - 1);
          }
          break;
        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
          nameCharIndex++;
          if (nameCharIndex > (nameChars.length - 1)) {
            nameCharIndex = 0;
          }
          break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
          nameChars[nameCharIndex]--;
          if (nameChars[nameCharIndex] < 0) {
            nameChars[nameCharIndex] = (byte) (Resources.alphabet.length - 1);
          }
          break;
        default:
          break;
      }
    } else if (state == stateLevelComplete) {
      summaryShown = false;
    } else if (state == stateTransition) {
      if ((keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.DOWN
              || keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM8) && textPending) {
        // Advance the dialog or close it
        if ((pageStart != pageEnd) && (pageEnd != message.length())) {
          pageStart = pageEnd;
        } else {
          textPending = false;
        }
      }
      // Next line of the level intro script
      if ((!textPending) && (transitionStep == 4)) {
        textIndex += 2;
        if (textIndex >= exitMarker.script.length) {
          transitionStep = 5;
          return;
        }
      }
    } else if ((this.state == stateLoading)
            && (loadStep == 3) && keyCode == Canvas.KEY_NUM0) {
      loadStep = 5;
    }
  }

  public final void keyReleased(int keyCode) {
    keyUp = true;
  }

  public final void playerUpdate(Player player, String event,
          Object eventData) {
    if (event.equals(PlayerListener.STOPPED)
            || event.equals(PlayerListener.END_OF_MEDIA)
            || event.equals("stoppedAtTime")
            || event.equals(PlayerListener.DEVICE_UNAVAILABLE)
            || event.equals(PlayerListener.CLOSED)
            || event.equals(PlayerListener.ERROR)) {
      Resources.musicPlaying = false;
    }
    if (event.equals("started")) {
      Resources.musicPlaying = true;
    }
  }

  public final void registerPlayerListeners() {
    try {
      for (int i = 0; i < 22; i++) {
        Resources.sounds[i].addPlayerListener(this);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Main paint (synchronized with the run loop).
   */
  public final synchronized void paint(Graphics graphics) {
    graphics.setFont(GameCanvas.font);

    if (GameCanvas.ready) {
      if (state == stateGame) {
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        LevelManager.drawMap(graphics, currentLevel);

        for (short i = 0; i < LevelManager.itemCount; i++) {
          GameObject entity;
          if ((entity = LevelManager.items[i]).alive && !entity.used && entity.visible) {
            drawEntity(graphics, entity);
          }
        }

        for (short i = 0; i < LevelManager.objectCount; i++) {
          GameObject entity;
          if ((entity = LevelManager.objects[i]).alive && entity.visible
                  && entity.kind != 27 && entity.kind != 26 && entity.kind != 28) {
            drawEntity(graphics, entity);
          }
        }

        for (short i = 0; i < LevelManager.platformCount; i++) {
          GameObject entity;
          if ((entity = LevelManager.platforms[i]).alive && entity.visible) {
            drawEntity(graphics, entity);
          }
        }

        for (short i = 0; i < LevelManager.enemyCount; i++) {
          GameObject entity;
          if ((entity = LevelManager.enemies[i]).alive && entity.visible) {
            drawEntity(graphics, entity);
            if (entity.hitTimer >= 0) {
              Player2.hitMarker.x
                      = entity.x
                      + (entity.width >> 1)
                      - (Player2.hitMarker.width >> 1);
              Player2.hitMarker.y = entity.y - entity.height - 5;
              drawEntity(graphics, Player2.hitMarker);
              entity.hitTimer--;
            }
          }
        }

        if (player.visible) {
          drawEntity(graphics, player);
          drawEntity(graphics, companion);
          if (player.hitTimer >= 0) {
            Player2.hitMarker.x = player.x + 5;
            Player2.hitMarker.y = player.y - player.height - 5;
            drawEntity(graphics, Player2.hitMarker);
            player.hitTimer--;
          }
        }

        for (short i = 0; i < LevelManager.effectCount; i++) {
          GameObject entity;
          if ((entity = LevelManager.effects[i]).alive && entity.visible) {
            drawEntity(graphics, entity);
          }
        }
        for (int i = 0; i < CollisionManager.projectiles.length; i++) {
          GameObject entity;
          if ((entity = CollisionManager.projectiles[i]) != null && entity.alive && entity.visible) {
            drawEntity(graphics, entity);
          }
        }

        player.shotCount = 0;
        for (int i = 0; i < player.shots.length; i++) {
          if (player.shots[i] != null
                  && !GameCanvas.isInsideView(player.shots[i], cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
            player.shots[i].visible = false;
            player.shots[i].alive = false;
          }
          if ((player.shots[i] != null) && player.shots[i].alive && player.shots[i].visible) {
            drawEntity(graphics, player.shots[i]);
            // Drawing and collision check are done together
            if ((player.shots[i] != null) && player.shots[i].visible) {
              CollisionManager.update(player.shots[i]);
              if (player.shots[i].visible && player.shots[i].alive) {
                player.shotCount++;
              }
            }
          }
        }

        if ((hoverEntity != null) && (hoverEntity.alive)
                && (hoverEntity.kind == 29 || hoverEntity.kind == 30)) {
          drawEntity(graphics, hoverEntity);
        }

        this.drawHud(graphics);
        graphics.setClip(screenWidth - 10, screenHeight - 8, 7, 5);
        graphics.drawImage(Resources.hudImage, screenWidth - 10 - 176, screenHeight - 8 - 20, 20);
        // Restore clip for UI overlays
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (textPending) {
          pageEnd = this.drawDialogBox(graphics, pageStart, 0, GameCanvas.dialogLines, (byte) 1);
        }
        if (GameCanvas.flashTimer > 0) {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(GameCanvas.colorText);
          if (flashTimer % 4 <= 1) {
            drawWrappedText(graphics, GameCanvas.flashText, 0, 5, wrapWidth, textPaddingX, (viewHeight >> 1) - textPaddingY, 1);
          }
          GameCanvas.flashTimer--;
        }
      } else if (state == stateLoading) {
        drawBackground(graphics);
        graphics.drawImage(Resources.splashImage,
                ((screenWidth >> 1) - ((Resources.splashImage.getWidth() >> 1))),
                GameCanvas.screenHeight,
                36);
        if (loadStep < 3) {
          loadingBar.draw(graphics);
          graphics.setColor(colorShadow);
          drawWrappedText(graphics, Resources.getText((short) 25), 0, 2, wrapWidth, textPaddingX - 1, GameCanvas.screenHeight - 44, 1);
          drawWrappedText(graphics, Resources.getText((short) 25), 0, 2, wrapWidth, textPaddingX + 1, GameCanvas.screenHeight - 44, 1);
          drawWrappedText(graphics, Resources.getText((short) 25), 0, 2, wrapWidth, textPaddingX, GameCanvas.screenHeight - 45, 1);
          drawWrappedText(graphics, Resources.getText((short) 25), 0, 2, wrapWidth, textPaddingX, GameCanvas.screenHeight - 43, 1);
          graphics.setColor(colorText);
          drawWrappedText(graphics, Resources.getText((short) 25), 0, 2, wrapWidth, textPaddingX, GameCanvas.screenHeight - 44, 1);
        } else {
          graphics.setColor(colorShadow);
          drawWrappedText(graphics, Resources.getText((short) 24), 0, 2, wrapWidth, textPaddingX - 1, GameCanvas.screenHeight - 44, 1);
          drawWrappedText(graphics, Resources.getText((short) 24), 0, 2, wrapWidth, textPaddingX + 1, GameCanvas.screenHeight - 44, 1);
          drawWrappedText(graphics, Resources.getText((short) 24), 0, 2, wrapWidth, textPaddingX, GameCanvas.screenHeight - 45, 1);
          drawWrappedText(graphics, Resources.getText((short) 24), 0, 2, wrapWidth, textPaddingX, GameCanvas.screenHeight - 43, 1);
          graphics.setColor(colorText);
          drawWrappedText(graphics, Resources.getText((short) 24), 0, 2, wrapWidth, textPaddingX, GameCanvas.screenHeight - 44, 1);
        }
      } else if (this.state == stateMenu) {
        drawBackground(graphics);

        // Draw the menu
        short lineY = 0;
        byte halfRows;
        if ((halfRows = (byte) (currentMenuItems.length > 4 ? visibleMenuRows / 2 : 1)) == 1) {
          lineY = lineHeight;
        }
        for (byte index = (byte) (menuCursor - halfRows); index <= (byte) (menuCursor + halfRows); index++) {
          byte itemIndex = index;
          if (index < 0) {
            itemIndex = (byte) (currentMenuItems.length + index);
          } else if (index > (currentMenuItems.length - 1)) {
            itemIndex = (byte) (index - currentMenuItems.length);
          }
          String itemText = Resources.getText(currentMenuItems[itemIndex]);
          if (currentMenuItems[itemIndex] == 15) {
            itemText = Resources.soundOn ? (Resources.getText(currentMenuItems[itemIndex]) + Resources.getText((short) 18))
                    : (Resources.getText(currentMenuItems[itemIndex]) + Resources.getText((short) 19));
          } else if (currentMenuItems[itemIndex] == 16) {
            itemText = Resources.musicOn ? (Resources.getText(currentMenuItems[itemIndex]) + Resources.getText((short) 18))
                    : (Resources.getText(currentMenuItems[itemIndex]) + Resources.getText((short) 19));
          } else if (currentMenuItems[itemIndex] == 17) {
            itemText = Resources.hintsOn ? (Resources.getText(currentMenuItems[itemIndex]) + Resources.getText((short) 18))
                    : (Resources.getText(currentMenuItems[itemIndex]) + Resources.getText((short) 19));
          }
          if (itemIndex == menuCursor) {
            // Draw highlight bar
            graphics.setColor(menuBarColor);
            graphics.fillRect(0, (menuFirstLineY + lineY), screenWidth,
                    lineHeight);
          }
          if (itemIndex == menuCursor) {
            graphics.setColor(colorHighlight);
          } else {
            graphics.setColor(colorWhite);
          }
          graphics.drawString(itemText, (screenWidth >> 1),
                  (menuFirstLineY + lineY), 17);
          lineY += lineHeight;
        }

        graphics.setColor(colorWhite);
        short textWidth = (short) GameCanvas.font.stringWidth(Resources.getText((short) 21));
        graphics.drawString(Resources.getText((short) 21),
                (screenWidth - textWidth - 4),
                (screenHeight - GameCanvas.lineSpacing),
                20);
      } else if ((state == stateNewGame)
              || (state == stateLevelComplete)
              || (state == stateContinue)
              || (state == stateGameOver)) {
        if ((state == stateLevelComplete)
                && summaryShown) {
          this.drawBackground(graphics);
          drawLevelSummary(graphics);
        } else if (state != stateGameOver) {
          drawBackground(graphics);

          graphics.setColor(colorShadow);
          graphics.drawString(Resources.getText((short) 25),
                  (screenWidth >> 1) + 1,
                  (screenHeight >> 1) + 1,
                  17);

          graphics.setColor(colorText);
          graphics.drawString(Resources.getText((short) 25),
                  (screenWidth >> 1),
                  (screenHeight >> 1),
                  17);
        } else {
          graphics.setColor(colorShadow);
          graphics.drawString(Resources.getText((short) 28),
                  (screenWidth >> 1) + 1,
                  ((screenHeight >> 1) - 30) + 1,
                  17);

          graphics.setColor(colorText);
          graphics.drawString(Resources.getText((short) 28),
                  (screenWidth >> 1),
                  ((screenHeight >> 1) - 30),
                  17);
        }
        menuReady = true;
      } else if (state == stateText) {

        drawBackground(graphics);
        graphics.setColor(colorWhite);

        pageEnd = this.drawMessageText(graphics,
                pageStart,
                textPaddingX,
                textTop);
        if ((pageEnd != message.length()) || (pageStart != 0)) {
          graphics.setClip(((screenWidth >> 1)) - 2, screenHeight - 8, 7, 5);
          graphics.drawImage(Resources.hudImage, ((screenWidth >> 1)) - 2 - 176, screenHeight - 8 - 20, 20);
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        graphics.setColor(colorWhite);
        short textWidth = (short) GameCanvas.font.stringWidth(Resources.getText((short) 20));
        graphics.drawString(Resources.getText((short) 20),
                (screenWidth - textWidth - 4),
                (screenHeight - GameCanvas.lineSpacing),
                20);
      } else if (state == stateScore) {
        drawBackground(graphics);
        graphics.setColor(colorWhite);
        graphics.drawString(Resources.getText((short) 4),
                (screenWidth >> 1),
                textTop - (lineHeight >> 1),
                17);

        drawTextBlock(graphics,
                Resources.getScoreNames(),
                0, 5, textTop + (lineHeight >> 1));
        drawTextBlock(graphics,
                Resources.getScoreValues(),
                0, screenWidth >> 1, textTop + (lineHeight >> 1));

        graphics.setColor(colorWhite);
        short textWidth = (short) GameCanvas.font.stringWidth(Resources.getText((short) 20));
        graphics.drawString(Resources.getText((short) 20),
                (screenWidth - textWidth - 4),
                (screenHeight - GameCanvas.lineSpacing),
                20);
      } else if (state == stateNameEntry) {
        drawBackground(graphics);
        graphics.setColor(colorHighlight);

        graphics.drawString(Resources.getText((short) 4),
                (screenWidth >> 1),
                textTop,
                17);

        graphics.drawString(Resources.getText((short) 11),
                10,
                (textTop + lineHeight) + 9,
                20);
        graphics.drawString(String.valueOf(player.score),
                ((screenWidth >> 1)) + 24,
                (textTop + lineHeight) + 9,
                20);

        graphics.drawString(Resources.getText((short) 9),
                (screenWidth >> 1),
                textTop + (3 * lineHeight),
                17);

        short charX = (short) ((screenWidth >> 1) - 15);
        for (byte i = 0; i < nameChars.length; i++) {
          graphics.setColor(colorBlack);
          graphics.drawChar(Resources.alphabet[nameChars[i]],
                  charX + 1,
                  (textTop + (4 * lineHeight)) + 4 + 1,
                  17);
          if (i == nameCharIndex) {
            graphics.setColor(colorHighlight);
          } else {
            graphics.setColor(colorWhite);
          }
          graphics.drawChar(Resources.alphabet[nameChars[i]],
                  charX,
                  (textTop + (4 * lineHeight)) + 4,
                  17);
          charX += 9;
        }

        graphics.setColor(colorWhite);
        short textWidth = (short) GameCanvas.font.stringWidth(Resources.getText((short) 7));
        graphics.drawString(Resources.getText((short) 7), (screenWidth - textWidth - 4),
                screenHeight - GameCanvas.lineSpacing, 20);
      } else if (state == stateTransition) {
        if ((transitionStep == 0)
                || (transitionStep == 2)
                || (transitionStep == 3)
                || (transitionStep == 4)
                || (transitionStep == 5)) {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          LevelManager.drawMap(graphics, currentLevel);
          for (short i = 0; i < LevelManager.itemCount; i++) {
            GameObject entity;
            if ((entity = LevelManager.items[i]).alive && !entity.used && entity.visible) {
              drawEntity(graphics, entity);
            }
          }

          for (short i = 0; i < LevelManager.objectCount; i++) {
            GameObject entity;
            if ((entity = LevelManager.objects[i]).alive
                    && entity.kind != 27 && entity.kind != 26 && entity.kind != 28) {
              drawEntity(graphics, entity);
            }
          }

          for (short i = 0; i < LevelManager.platformCount; i++) {
            GameObject entity;
            if ((entity = LevelManager.platforms[i]).alive && entity.visible) {
              drawEntity(graphics, entity);
            }
          }

          for (short i = 0; i < LevelManager.enemyCount; i++) {
            GameObject entity;
            if ((entity = LevelManager.enemies[i]).alive && entity.visible) {
              drawEntity(graphics, entity);
              if (entity.hitTimer >= 0) {
                Player2.hitMarker.x
                        = entity.x
                        + (entity.width >> 1)
                        - (Player2.hitMarker.width >> 1);
                Player2.hitMarker.y = entity.y - entity.height - 5;
                drawEntity(graphics, Player2.hitMarker);
                entity.hitTimer--;
              }
            }
          }

          if (player.visible) {
            drawEntity(graphics, player);
          }
          this.drawHud(graphics);
        }

        graphics.setColor(colorBlack);
        // Draw curtain edges (top curtain and bottom curtain)
        graphics.fillRect(0, 0, screenWidth, curtainTop);
        graphics.fillRect(0, curtainBottom, screenWidth, screenHeight - curtainBottom);
        if (textPending) {
          pageEnd = this.drawDialogBox(graphics, pageStart, 0, GameCanvas.dialogLines, textColorIndex);
        }
      }

      Game.display.callSerially(this);
    }
  }

  /**
   * Build message by inserting a value at the '$' of a template.
   */
  private final String fillPlaceholder(String template, String value) {
    int dollarPos = template.indexOf('$');
    return template.substring(0, dollarPos)
            + value
            + template.substring(dollarPos + 1,
            template.length());
  }

  private final void drawBackground(Graphics graphics) {
    graphics.setColor(panelColor);
    LevelManager.fillGradient(graphics, 0, 0, screenWidth, screenHeight,
            0, 102, 102, 0, 204, 255, 2);
    graphics.drawImage(Resources.titleImage,
            (screenWidth >> 1) - (Resources.titleImage.getWidth() >> 1), 0, 20);
  }

  private final void drawHud(Graphics graphics) {
    // Power bar background
    graphics.setColor(colorBlack);
    graphics.fillRect(120, 6, 55, 7);

    // Power bar, blinking when nearly used up
    if ((player.action == 18)
            && (player.powerTime > 0)) {
      if (player.powerTime < Player2.powerDuration >> 2) {
        blinkOn = !blinkOn;
      }
      if (blinkOn) {
        int fillWidth = player.powerTime * 55 / Player2.powerDuration;
        graphics.setColor(hpBarColor);
        graphics.fillRect(120 + (55 - fillWidth), 6, fillWidth, 7);
      }
    }

    graphics.drawImage(Resources.hudImage, 0, 0, 20);

    // Health gauge
    short chargeHeight = (short) (18 * player.health / Player2.fullHealth);
    graphics.setClip(2, 18 - chargeHeight, 18, chargeHeight);
    graphics.drawImage(Resources.hudImage, -174, 0, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);

    // Lives count
    if ((player.lives - 1) > 0) {
      graphics.setColor(colorShadow);
      graphics.drawString(" " + (player.lives - 1), 19, 5, 0x14);

      graphics.setColor(hpBarColor);
      graphics.drawString(" " + (player.lives - 1), 18, 4, 0x14);
    }

    // Score
    graphics.setColor(colorShadow);
    graphics.drawString(" " + player.score, 41, 2, 0x14);

    graphics.setColor(hpBarColor);
    graphics.drawString(" " + player.score, 40, 1, 0x14);

    // Gem count (collected/required)
    if (Player2.requiredGems > 0) {
      graphics.setClip(0, screenHeight - 20, 15, 15);
      graphics.drawImage(Resources.images[3], -59,
              (screenHeight - 20), 0x14);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(colorShadow);
      graphics.drawString((player.gems) + "/" + Player2.requiredGems, 21,
              screenHeight - 17, 0x14);

      graphics.setColor(hpBarColor);
      graphics.drawString((player.gems) + "/" + Player2.requiredGems, 20,
              screenHeight - 18, 0x14);
    }
  }

  /**
   * Draw the level-complete message and level details.
   */
  private final void drawLevelSummary(Graphics graphics) {

    String summary = Resources.getText((short) (71 + completedLevel - 1));
    summary += "\n" + Resources.getText((short) 27);
    summary += "\n" + fillPlaceholder(Resources.getText((short) 29),
            Integer.toString(player.lives));
    summary += "\n" + fillPlaceholder(Resources.getText((short) 32),
            Integer.toString(player.score));
    this.setMessage(summary);

    graphics.setColor(colorText);
    drawMessageText(graphics, 0,
            GameCanvas.textPaddingX,
            GameCanvas.textTop);
  }

  /**
   * Draw a bordered box with colored title and wrapped text. Returns end
   * position.
   */
  private final int drawDialogBox(Graphics graphics,
          int textStart,
          int boxY,
          byte maxLines,
          byte speakerColor) {
    int boxHeight;
    int y = 0;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(colorBlack);
    boxHeight = (GameCanvas.lineSpacing * (maxLines + 1)) + 10;
    graphics.fillRect(0, boxY, (GameCanvas.viewWidth), boxHeight);
    graphics.setColor(GameCanvas.colorFrame);
    graphics.drawRect(1, 1,
            screenWidth - 3,
            boxHeight - 3);
    // Blinking "more" arrow
    arrowFrame = (byte) (arrowFrame > 0 ? 0 : 1);
    graphics.setClip(screenWidth - 10, boxHeight - 8 + arrowFrame, 7, 5);
    graphics.drawImage(Resources.hudImage, screenWidth - 10 - 176, boxHeight - 8 + arrowFrame - 20, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(colorFrame);
    graphics.drawRect(1, 1,
            screenWidth - 3,
            boxHeight - 3);
    graphics.drawImage(Resources.dialogImage,
            (screenWidth >> 1) - (Resources.dialogImage.getWidth() >> 1), boxHeight - 2,
            20);
    if (speakerColor == -1) {
      graphics.setColor(colorText);
    } else if (speakerColor == 0) {
      graphics.setColor(colorBlue);
      graphics.drawString(Resources.getText((short) 88),
              3, 3, 20);
      y = GameCanvas.lineSpacing;
    } else if (speakerColor == 2) {
      graphics.setColor(colorBlueLight);
      graphics.drawString(Resources.getText((short) 89), 3, 3,
              20);
      y = GameCanvas.lineSpacing;
    } else if (speakerColor == 3) {
      graphics.setColor(colorOrange);
      graphics.drawString(Resources.getText((short) 90), 3, 3,
              20);
      y = GameCanvas.lineSpacing;
    } else if (speakerColor == 1) {
      graphics.setColor(colorRed);
      graphics.drawString(Resources.getText((short) 92), 3, 3,
              20);
      y = GameCanvas.lineSpacing;
    } else if (speakerColor == 6) {
      graphics.setColor(colorGray);
      graphics.drawString(Resources.getText((short) 91), 3, 3,
              20);
      y = GameCanvas.lineSpacing;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    return drawWrappedText(graphics,
            message,
            textStart,
            maxLines,
            (GameCanvas.viewWidth) - 10,
            GameCanvas.textPaddingX,
            boxY
            + GameCanvas.textPaddingY
            + y,
            4);
  }

  private final int drawWrappedText(Graphics graphics,
          String text,
          int textStart, int maxLines, int maxWidth,
          int leftX, int startY, int alignment) {
    int lineStart = textStart;
    int wordEnd = textStart;
    int linesDrawn = 0;
    int width = 0;
    int prevAlignment = alignment;
    int currentAlignment = alignment;
    int lastSpace = textStart;
    int minBreak = textStart;
    int lineY = startY;
    while (wordEnd < text.length() && linesDrawn < maxLines) {
      char c = text.charAt(wordEnd);
      width += GameCanvas.font.charWidth(c);
      prevAlignment = currentAlignment;
      lastSpace = (c == ' ') ? wordEnd : lastSpace;
      currentAlignment = (c == '\n') ? alignment : (c == '\u0003') ? 8 : (c == '\u0002') ? 1 : (c == '\u0001') ? 4 : currentAlignment;
      if (width >= maxWidth) {
        // Line is full: break at the last space if it lies inside this line
        if (minBreak <= lastSpace) {
          wordEnd = lastSpace;
        }
        if (text.charAt(lineStart) == ' ') {
          lineStart++;
        }
        if (lineStart < wordEnd) {
          graphics.drawString(text.substring(lineStart, wordEnd),
                  (prevAlignment == 1) ? leftX + (maxWidth >> 1) : (prevAlignment == 8) ? (leftX + maxWidth) : leftX,
                  lineY, 0x10 | prevAlignment);
          if (c == ' ') {
            wordEnd++;
          }
          lineStart = wordEnd;
          minBreak = lineStart + 1;
          lineY += lineSpacing;
          linesDrawn++;
          width = 0;
          continue;
        }
        graphics.drawString(text.substring(wordEnd, lineStart),
                (prevAlignment == 1) ? leftX + (maxWidth >> 1) : (prevAlignment == 8) ? (leftX + maxWidth) : leftX,
                lineY, 0x10 | prevAlignment);
        minBreak = lineStart + 1;
        wordEnd = lineStart;
        lineY += lineSpacing;
        linesDrawn++;
        width = 0;
        continue;
      }
      // No wrap yet: only break on newline or alignment change
      if ((c != '\n') && (prevAlignment == currentAlignment)) {
        wordEnd++;
        continue;
      }
      if (text.charAt(lineStart) == ' ') {
        lineStart++;
      }
      graphics.drawString(text.substring(lineStart, wordEnd),
              (prevAlignment == 1) ? leftX + (maxWidth >> 1) : (prevAlignment == 8) ? (leftX + maxWidth) : leftX,
              lineY, 0x10 | prevAlignment);
      wordEnd++;
      lineStart = wordEnd;
      minBreak = lineStart + 1;
      lineY += lineSpacing;
      linesDrawn++;
      width = 0;
    }
    if ((wordEnd == text.length())
            && (lineStart < wordEnd)) {
      graphics.drawString(text.substring(lineStart, wordEnd),
              (prevAlignment == 1) ? leftX + (maxWidth >> 1) : (prevAlignment == 8) ? (leftX + maxWidth) : leftX,
              lineY,
              0x10 | prevAlignment);
      lineStart = wordEnd;
    }
    return lineStart;
  }

  private final int drawTextBlock(Graphics graphics,
          String text,
          int textStart,
          int leftX,
          int startY) {

    return drawWrappedText(graphics,
            text, textStart, wrapStyle,
            wrapWidth, leftX, startY, 4);
  }

  private final int drawMessageText(Graphics graphics,
          int textStart,
          int leftX,
          int startY) {
    return drawWrappedText(graphics,
            message, textStart, wrapStyle,
            wrapWidth, leftX, startY, 1);
  }

  private final void setMessage(String text) {
    message = (text);
    pageEnd = 0;
    pageStart = 0;
  }

  private final void drawEntity(Graphics graphics, GameObject entity) {
    int oldClipW = graphics.getClipWidth(), oldClipH = graphics.getClipHeight();
    // Compute draw origin (camera + HUD offset + anchor)
    int posX = entity.x - cameraX + GameObject.frameInfo(entity.kind, entity.frame, 4);
    int posY = entity.y + 2 - cameraY + hudHeight;
    if (entity.kind >= 12 && entity.kind <= 14) {
      posY += GameObject.frameInfo(entity.kind, entity.frame, 3) - 5;
    }
    int tempX = posX, tempY = posY;

    // Compute effective draw size
    int width = GameObject.frameInfo(entity.kind, entity.frame, 2), height = GameObject.frameInfo(entity.kind, entity.frame, 3);

    // Item offset
    if ((entity.kind >= 20 && entity.kind <= 24) || (entity.kind == 31)) {
      posY -= 5;
      tempY -= 5;
      posX += 2;
      tempX += 2;
    }

    // Clip left edge
    if (posX < 0) {
      width += posX;
      posX = 0;
    }

    // Clip top edge
    if (posY - height < 0) {
      height = posY;
    }

    // Clip right edge
    if (tempX + width > screenWidth) {
      width = screenWidth - tempX;
    }

    // Clip bottom edge
    if (tempY > screenHeight) {
      height -= tempY - screenHeight;
      posY = screenHeight;
    }

    graphics.setClip(posX, posY - height, width, height);
    graphics.drawImage(entity.image,
            tempX - GameObject.frameInfo(entity.kind, entity.frame, 0),
            tempY + (entity.image.getHeight() - GameObject.frameInfo(entity.kind, entity.frame, 1)),
            36);
    graphics.setClip(0, 0, oldClipW, oldClipH);
  }

  public static final boolean collides(GameObject entityA,
          GameObject entityB) {
    return GameCanvas.collidesWithMargin(entityA, entityB, (short) 0);
  }

  /**
   * Bounding-box collision with margin.
   */
  public static final boolean collidesWithMargin(GameObject entityA,
          GameObject entityB, short margin) {
    if (((entityB.x + entityB.width + margin) > entityA.x)
            && (entityB.y > (entityA.y - entityA.height))
            && ((entityB.x - margin) < (entityA.x + entityA.width))
            && ((entityB.y - entityB.height) < entityA.y)) {
      return true;
    }
    return false;
  }

  public static final boolean isInsideView(GameObject entity, int left, int top,
          int right, int bottom) {
    if ((entity.x >= left)
            && ((entity.x - entity.width) <= right)
            && (entity.y >= top)
            && ((entity.y - entity.height)
            <= bottom)) {
      return true;
    }
    return false;
  }

  public final void applyTriggers() {
    for (int i = 0; i < LevelManager.platformCount; i++) {
      if (LevelManager.platforms[i].kind == triggerType) {
        if (triggerKind == 9) {
          if (triggerSubtype == 3) {
            LevelManager.platforms[i].moveMode = 4;
          } else {
            LevelManager.platforms[i].moveMode = 3;
          }
        } else if (triggerKind == 10) {
          if ((LevelManager.platforms[i].kind >= 16) && (LevelManager.platforms[i].kind <= 18)) {
            if ((LevelManager.platforms[i].animState != 0)
                    && (LevelManager.platforms[i].animState != 2)) {
              GameObject.setAnimation(LevelManager.platforms[i], (byte) 2, true,
                      (byte) 1);
            } else {
              GameObject.setAnimation(LevelManager.platforms[i], (byte) 1, true,
                      (byte) 1);
            }
          } else {
            if (LevelManager.platforms[i].animState == 2) {
              GameObject.setAnimation(LevelManager.platforms[i], (byte) 3, true,
                      (byte) 1);
            } else if ((LevelManager.platforms[i].animState == 3)
                    || (LevelManager.platforms[i].animState == 0)
                    || (LevelManager.platforms[i].animState == 1)) {
              GameObject.setAnimation(LevelManager.platforms[i], (byte) 2, true,
                      (byte) 1);
              if (player.platformIndex == i) {
                player.onPlatform = false;
              }
            }
          }
        } else if (triggerKind == 11) {
          LevelManager.platforms[i].moveMode = 3;
        } else if (triggerKind == 12) {
          LevelManager.platforms[i].moveMode = 4;
        }
      }
    }
    Resources.playSound(21);
  }

  /**
   * Center camera on target coordinates.
   */
  public static final void centerCamera(int targetX, int targetY) {
    if (player.direction == -1) {
      cameraX = (targetX - cameraAimXLeft);
    } else {
      cameraX = (targetX - cameraAimX);
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    cameraRight = cameraX + viewWidth;
    cameraY = (targetY - cameraOffsetY);
    if (cameraY < 0) {
      cameraY = 0;
    }
    cameraBottom = cameraY + viewHeight;
    if (cameraBottom > LevelManager.mapHeight) {
      cameraBottom = LevelManager.mapHeight;
      cameraY = cameraBottom - viewHeight;
    }
  }

  private final void smoothCamera(int targetX, int targetY, byte speed) {
    if (player.direction == -1) {
      if (cameraX > (targetX - cameraAimXLeft + speed)) {
        cameraX -= speed;
      } else if (cameraX < (targetX - cameraAimXLeft - speed)) {
        cameraX += speed;
      } else {
        cameraX = (targetX - cameraAimXLeft);
      }
    } else {
      if (cameraX < (targetX - cameraAimX - speed)) {
        cameraX += speed;
      } else if (cameraX > (targetX - cameraAimX + speed)) {
        cameraX -= speed;
      } else {
        cameraX = (targetX - cameraAimX);
      }
    }
    if (cameraY > (targetY - cameraOffsetY + speed)) {
      cameraY -= speed;
    } else if (cameraY < (targetY - cameraOffsetY - speed)) {
      cameraY += speed;
    } else {
      cameraY = (targetY - cameraOffsetY);
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    cameraRight = cameraX + viewWidth;
    if (cameraRight > LevelManager.mapWidth) {
      cameraRight = LevelManager.mapWidth;
      cameraX = cameraRight - viewWidth;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }

    cameraBottom = cameraY + viewHeight;
    if (cameraBottom > LevelManager.mapHeight) {
      cameraBottom = LevelManager.mapHeight;
      cameraY = cameraBottom - viewHeight;
    }
  }

  public final void showNotify() {
    if ((state != stateLoading)
            && (state != stateNameEntry)) {
      Resources.playSound(3);
    }
  }

  public final void hideNotify() {
    if (state != stateLoading) {
      Resources.stopMusic();
      if (state != stateNameEntry && currentMenuItems != mainMenuItems) {
        openMenu(false);
      }
    }
  }

  private final void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception e) {
    }
  }

  public final void damageEntity(GameObject entity, int enemyIndex, short damage) {
    if (entity.kind == 6 && bossDefeated) {
      return;
    }
    if (entity.health != (-1)) {
      if (entity.kind != 6) {
        entity.health -= damage;
      }
      entity.hitTimer = 20;
      if ((entity.kind >= 4) && (entity.kind <= 11)) {
        if ((player.x < entity.x)) {
          if (entity.facing == 1) {
            // Turn towards the player
            entity.facing = -1;
            entity.direction = -1;
            GameObject.setAnimation(entity, (byte) 1, true,
                    (byte) -1);
          }
        } else if ((player.x > entity.x)) {
          if (entity.facing == -1) {
            entity.facing = 1;
            entity.direction = 1;
            GameObject.setAnimation(entity, (byte) 0, true,
                    (byte) -1);
          }
        }
      }

      if (entity.health <= 0) {
        player.score += entity.scoreValue;
        Resources.playSound(10);
        if ((entity.linkedKind > 0)
                && (entity.linkedKind >= 20)
                && (entity.linkedKind <= 24)) {
          byte itemIndex;
          itemIndex = LevelManager.spawn((byte) 3,
                  entity.linkedKind,
                  (byte) 3, entity.x,
                  entity.y, (byte) 0, (short) 0,
                  (byte) 127, (short) 0, (short) 0,
                  (short) 0, (byte) 0);
          if (itemIndex != -1) {
            GameObject.setAnimation(LevelManager.items[itemIndex],
                    (byte) 0, true, (byte) -1);
            LevelManager.items[itemIndex].visible = true;
            LevelManager.items[itemIndex].respawn = 0;
          }
        }
        LevelManager.enemies[enemyIndex].alive = false;
        byte effectIndex;
        effectIndex = LevelManager.spawn((byte) 5,
                (byte) 32, (byte) 5, entity.x,
                entity.y, (byte) 100, (short) 0,
                (byte) 0, (short) 0, (short) 0,
                (short) 0, (byte) 0);
        if (effectIndex != -1) {
          GameObject.setAnimation(
                  LevelManager.effects[effectIndex],
                  (byte) 0, true, (byte) -1);
          LevelManager.effects[effectIndex].visible = true;
        }
      } else if ((entity.kind >= 4)
              && (entity.kind <= 6)) {
        Resources.playSound(15);
      } else if (entity.kind == 7) {
        Resources.playSound(13);
      } else if (entity.kind == 8) {
        Resources.playSound(16);
      } else if (entity.kind == 9) {
        Resources.playSound(14);
      } else if (entity.kind == 10) {
        Resources.playSound(11);
      } else if (entity.kind == 11) {
        Resources.playSound(12);
      }
    }
  }

  public final void run() {
    this.repaint();
    // Key released: stop moving
    if (keyUp && state == stateGame) {
      player.command = 10;
      if ((player.action != 11) && (player.action != 12)) {
        if (player.aiState == 3) {
          player.setAction((byte) 4);
        } else if ((player.action != 3)
                && (player.action != 5)
                && (player.action != 7)
                && (player.action != 8)
                && (player.action != 6)
                && (player.action != 0)
                && (player.action != 17)
                && (player.action != 10)
                && (player.action != 18)
                && (player.action != 19)) {
          player.setAction((byte) 0);
        }
      } else {
        player.setAction((byte) 10);
      }
    }
    try {
      if (GameCanvas.ready) {
        if ((state == stateGame)) {
          if (!textPending) {
            if (player.collided) {
              player.resolveCollision();
            }
            player.update();
            if (!GameCanvas.isInsideView(companion, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)
                    && panState == 0) {
              companion.moveTo(cameraX + cameraAimXLeft, cameraY + cameraOffsetY);
            }
            CollisionManager.update(companion);
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            if ((skipPan && (panState != 0))) {
              skipPan = false;
              if (((panState) < 15) && (panState != -1)) {
                this.applyTriggers();
              }
              panState = 0;
              GameCanvas.centerCamera(player.x, player.y);
            }
            if (((panState >= 1))
                    && ((panState <= 10))) {
              panState++;
            }
            if (panState > 10) {
              smoothCamera(panTargetX, panTargetY,
                      (byte) 24);
              if ((cameraX == lastCameraX)
                      && (cameraY == lastCameraY)) {// the camera reached the point
                panState++;
              }
              if (panState == 15) {
                this.applyTriggers();
              }
              if (panState == 25) {
                panTargetX = player.x;
                panTargetY = player.y;
                panState = -1;
              }
            } else if ((panState < 0)) {
              smoothCamera(panTargetX, panTargetY,
                      (byte) 24);
              if ((cameraX == lastCameraX)
                      && (cameraY == lastCameraY)) {
                panState = 0;
              }
            } else {
              smoothCamera(player.x, player.y,
                      (byte) 12);
            }
            GameObject entity;
            int oldX, oldY;
            short n;
            for (n = 0; n < LevelManager.enemyCount; n++) {
              if ((entity = LevelManager.enemies[n]).alive) {
                if (isInsideView(entity, cameraX - 80,
                        cameraY - 80, cameraRight + 80,
                        cameraBottom + 80)) {
                  entity.visible = true;
                  entity.collided = CollisionManager.update(entity);
                } else {
                  entity.visible = false;
                  entity.aiState = 0;
                }
              }
            }

            for (n = 0; n < LevelManager.platformCount; n++) {
              oldX = (entity = LevelManager.platforms[n]).x;
              oldY = entity.y;
              if (entity.alive) {
                if (isInsideView(entity, cameraX - 80,
                        cameraY - 80, cameraRight + 80,
                        cameraBottom + 80)) {
                  entity.visible = true;
                  if (entity.kind == 19 && entity.health < entity.maxHealth) {
                    GameObject.setAnimation(entity, (byte) 1, true, (byte) -1);
                    if (((entity.health) * 10) <= (((entity.maxHealth * 10) / 4))) {//25% health
                      GameObject.setAnimation(entity, (byte) 3, true, (byte) -1);
                    } else if (((entity.health) * 10) <= (((entity.maxHealth * 10) / 4) * 2)) {//50%
                      GameObject.setAnimation(entity, (byte) 2, true, (byte) -1);
                    }
                  }
                  for (int i = 0; i < player.shots.length; i++) {
                    if ((player.shots[i] != null) && entity.alive && entity.visible
                            && player.shots[i].visible && player.shots[i].alive
                            && GameCanvas.collides(player.shots[i], entity)
                            && (entity.kind < 12 || entity.kind > 14) && entity.kind != 15) {
                      if (entity.kind == 19) {
                        entity.health -= player.attackDamage;
                        Resources.playSound(9);
                      }
                      player.shots[i].hitCooldown = (short) player.shots[i].timer;
                      player.shots[i].visible = false;
                      player.shots[i].alive = false;
                      byte itemIndex;
                      if ((itemIndex = LevelManager.spawn((byte) 5, (byte) 31,
                              (byte) 6, player.shots[i].facing == -1 ? (entity.x + entity.width)
                                      : entity.x, player.shots[i].y,
                              (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0)) != -1) {
                        GameObject.setAnimation(LevelManager.effects[itemIndex], (byte) 0, true, (byte) -1);
                        LevelManager.effects[itemIndex].visible = true;
                      }
                    }
                  }
                } else {
                  entity.visible = false;
                }

                if ((entity.kind >= 12) && (entity.kind <= 19)) {
                  entity.collided = CollisionManager.update(entity);
                }
                // While the player stands on a moving platform, move the player with it
                if (player.onPlatform && (player.platformIndex == n)
                        && (entity.kind >= 12) && (entity.kind <= 14)) {
                  int oldPlayerX = player.x;
                  byte oldPlayerDirection = player.facing;
                  if ((entity.x - oldX) > 0) {
                    player.facing = 1;
                  } else if ((entity.x - oldX) < 0) {
                    player.facing = -1;
                  }
                  int deltaX = entity.x - oldX;
                  int deltaY = entity.y - oldY;
                  player.moveTo(player.x + deltaX, player.y + deltaY);
                  if (!player.isPositionValid()) {
                    player.moveTo(oldPlayerX, player.y);
                  }
                  player.facing = oldPlayerDirection;
                }
              }
            }

            for (int i = 0; i < CollisionManager.projectiles.length; i++) {
              if (CollisionManager.projectiles[i] != null
                      && !GameCanvas.isInsideView(CollisionManager.projectiles[i], cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                CollisionManager.projectiles[i].visible = false;
                CollisionManager.projectiles[i].alive = false;
              }
              if ((CollisionManager.projectiles[i] != null) && (CollisionManager.projectiles[i].alive)) {
                CollisionManager.update(CollisionManager.projectiles[i]);
              }
            }

            for (n = 0; n < LevelManager.itemCount; n++) {
              if ((entity = LevelManager.items[n]).alive) {
                if (entity.used == false) {
                  if (GameCanvas.isInsideView(entity, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                    entity.visible = true;
                    CollisionManager.update(entity);
                  } else {
                    entity.visible = false;
                  }
                } else {
                  // Count down until a respawning item returns
                  entity.visible = false;
                  if (entity.respawn > 0) {
                    if (entity.timer == 0) {
                      entity.used = false;
                    } else {
                      entity.timer--;
                    }
                  }
                }
              }
            }

            for (n = 0; n < LevelManager.objectCount; n++) {
              if ((entity = LevelManager.objects[n]).alive) {
                if (GameCanvas.isInsideView(entity,
                        cameraX - 80,
                        cameraY - 80,
                        cameraRight + 80,
                        cameraBottom + 80)) {
                  entity.visible = true;
                  CollisionManager.update(entity);
                } else {
                  entity.visible = false;
                }
                if (entity.kind == 25) {
                  if (entity.used && (entity.timer > 0)) {
                    if (panState == 0) {
                      entity.timer--;
                    }
                  } else {
                    entity.used = false;
                    GameObject.setAnimation(entity,
                            (byte) 0, true, (byte) -1);
                  }
                }
              }
            }
            for (n = 0; n < LevelManager.effectCount; n++) {
              if ((entity = LevelManager.effects[n]).alive) {
                CollisionManager.update(entity);
                if (!entity.visible) {
                  LevelManager.effects[n].alive = false;
                }
              }
            }

            GameObject.animate(Player2.hitMarker);
            GameObject portalEntity;
            hoverEntity = null;
            exitMarker = null;
            if (player.action != 8) {
              for (n = 0; n < LevelManager.objectCount; n++) {
                oldY = (portalEntity = LevelManager.objects[n]).y;
                if (portalEntity.kind == 28) {
                  portalEntity.y = player.y;
                }

                if (portalEntity.visible && portalEntity.alive
                        && GameCanvas.collides(player, portalEntity)) {
                  portalEntity.y = oldY;
                  if (portalEntity.kind == 28) {
                    exitMarker = portalEntity;
                  }
                  hoverEntity = portalEntity;
                  if ((portalEntity.param == 126)
                          && player.isOnGround()) {
                    // Checkpoint
                    if (Math.abs(LevelManager.tileTop(LevelManager.tileAt(player.x + (player.width >> 1), player.y)) - player.y) == 0) {
                      player.homeX = portalEntity.x;
                      player.homeY = portalEntity.y;
                    }
                  } else if (portalEntity.kind == 27
                          && (!portalEntity.used) && player.isOnGround()) {
                    if (Resources.hintsOn) {
                      setMessage(Resources.getText(portalEntity.param));
                      textPending = true;
                      portalEntity.used = true;
                    }
                  } else if (portalEntity.kind == 28
                          && (!portalEntity.used)) {
                    if ((currentLevel != 11) || (currentLevel == 11 && bossDefeated)) {
                      this.beginTransition(currentLevel);
                      portalEntity.used = true;
                    }
                  } else if (((player.action == 5) || (player.action == 7))
                          && (portalEntity.kind == 25)
                          && (!portalEntity.used)) {
                    Resources.playSound(17);
                    GameObject.setAnimation(portalEntity,
                            (byte) 1, true, (byte) -1);
                    portalEntity.used = true;
                    byte effectIndex;
                    if ((effectIndex = LevelManager.spawn((byte) 5, (byte) 32,
                            (byte) 5, portalEntity.x,
                            portalEntity.y, (byte) 100,
                            (short) 0, (byte) 0, (short) 0,
                            (short) 0, (short) 0, (byte) 0)) != -1) {
                      GameObject.setAnimation(
                              LevelManager.effects[effectIndex],
                              (byte) 0, true, (byte) -1);
                      LevelManager.effects[effectIndex].visible = true;
                    }

                    for (int m = 0; m < LevelManager.platformCount; m++) {
                      if ((LevelManager.platforms[m].kind == portalEntity.targetKind)
                              && (LevelManager.platforms[m].alive)) {
                        if (portalEntity.kind == 25) {
                          // Switch: show the linked platform, then apply the trigger
                          panState = 1;
                          triggerType = portalEntity.targetKind;
                          triggerKind = portalEntity.param;
                          portalEntity.timer = 20;
                          LevelManager.platforms[m].x = LevelManager.platforms[m].homeX;
                          LevelManager.platforms[m].y = LevelManager.platforms[m].homeY;

                          panTargetX = LevelManager.platforms[m].x;
                          panTargetY = LevelManager.platforms[m].y;
                          skipPan = false;

                          triggerSubtype = LevelManager.platforms[m].moveMode;
                          LevelManager.platforms[m].moveMode = 0;
                          if ((LevelManager.platforms[m].kind < 16) || (LevelManager.platforms[m].kind > 18)) {
                            GameObject.setAnimation(LevelManager.platforms[m],
                                    (byte) 0, true, (byte) 1);
                          }
                        } else {
                          GameObject.setAnimation(LevelManager.platforms[m],
                                  (byte) 1, true, (byte) 1);
                        }
                      }
                    }
                  }
                }
                portalEntity.y = oldY;
              }
            }

            for (n = 0; n < LevelManager.itemCount; n++) {
              if ((entity = LevelManager.items[n]).alive && entity.visible && !entity.used
                      && GameCanvas.collides(player, entity)) {
                player.itemIndex = n;
                player.pickUpItem();
              }
            }
            for (n = 0; n < LevelManager.enemyCount; n++) {
              entity = LevelManager.enemies[n];
              if (entity.alive && entity.visible
                      && GameCanvas.collidesWithMargin(player, entity, (short) 0) && (player.hitTimer < 0)
                      && (player.action != 8)) {
                short oldHealth = player.health;
                player.health -= (entity.damage > 1 ? entity.damage >> 1 : entity.damage);
                if (oldHealth > player.health) {
                  player.hurt();
                  if (player.health <= 0) {
                    if (entity.kind == 6) {
                      boss = entity;
                      exitMarker = LevelManager.find((byte) 4, (byte) 28);
                      bossDefeated = true;
                      this.beginTransition(currentLevel);
                      player.health = Player2.fullHealth;
                    } else {
                      player.dead = true;
                    }
                  } else {
                    player.dead = false;
                  }
                  Resources.playSound(19);
                }
              }
              for (int i = 0; i < player.shots.length; i++) {
                if ((player.shots[i] != null) && entity.alive && entity.visible
                        && player.shots[i].visible && player.shots[i].alive
                        && GameCanvas.collides(player.shots[i], entity)) {
                  player.shots[i].hitCooldown = (short) player.shots[i].timer;
                  damageEntity(entity, n, player.attackDamage);
                  player.shots[i].alive = false;
                  byte effectIndex;
                  if ((effectIndex = LevelManager.spawn((byte) 5, (byte) 31,
                          (byte) 6, player.shots[i].facing == -1 ? (entity.x + entity.width)
                                  : entity.x, player.shots[i].y,
                          (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0)) != -1) {
                    GameObject.setAnimation(
                            LevelManager.effects[effectIndex],
                            (byte) 0, true, (byte) -1);
                    LevelManager.effects[effectIndex].visible = true;
                  }
                }
              }
            }
            // Enemy projectiles hitting the player
            for (int i = 0; i < CollisionManager.projectiles.length; i++) {
              if (CollisionManager.projectiles[i] != null
                      && CollisionManager.projectiles[i].alive
                      && (player.action != 8) && GameCanvas.collides(player, CollisionManager.projectiles[i])) {
                if (player.hitTimer < 0) {
                  player.health -= CollisionManager.projectiles[i].damage;
                  Resources.playSound(19);
                  player.hurt();
                  if (player.health <= 0) {
                    if (CollisionManager.projectiles[i].linkedKind == 6) {
                      boss = LevelManager.find((byte) 1, (byte) 6);
                      exitMarker = LevelManager.find((byte) 4, (byte) 28);
                      bossDefeated = true;
                      this.beginTransition(currentLevel);
                      player.health = Player2.fullHealth;
                    } else {
                      player.dead = true;
                    }
                  } else {
                    player.dead = false;
                  }
                }
                CollisionManager.projectiles[i].visible = false;
                CollisionManager.projectiles[i].alive = false;
              }
            }
          }
          long elapsed = System.currentTimeMillis() - lastFrameTime;
          long remaining;
          if ((remaining = GameCanvas.frameDelayMs - elapsed) > 0L) {
            sleep((int) remaining);
          } else {
            Thread.yield();
          }
          if (player.lives == 0) {
            state = stateGameOver;
          }
        } else if (state == stateTransition) {
          if (transitionStep == 0) {
            if (curtainTop >= curtainBottom) {
              transitionStep = 1;
            } else {
              curtainTop += 7;
              curtainBottom -= 7;
            }
            sleep(10);
          } else if (transitionStep == 1) {
            if ((currentLevel == 11) && (boss != null) && (boss.kind == 6)) {
              boss.x = exitMarker.x + 60 + 30;
              boss.moveMode = 0;
              boss.param = 0;
              boss.damage = 0;
              boss.facing = boss.direction = -1;
              GameObject.setAnimation(boss, (byte) 3, true, (byte) -1);
              GameObject.animate(boss);
              exitMarker.alive = false;
              exitMarker.used = true;
            }
            if (currentLevel == 17) {
              boss = LevelManager.find((byte) 1, (byte) 6);
              boss.facing = boss.direction = -1;
              GameObject.setAnimation(boss, (byte) 3, true, (byte) -1);
              GameObject.animate(boss);
            }
            CollisionManager.clear();
            player.resetState();
            player.x = exitMarker.x;
            player.y = exitMarker.y;
            player.homeX = player.x;
            player.homeY = player.y;
            player.direction = 1;
            player.facing = 1;
            savedHealth = player.health;
            player.health = Player2.fullHealth;
            player.hitTimer = -1;
            player.setAction((byte) 0);
            player.powerTime = 0;
            player.command = 10;
            player.update();
            GameCanvas.centerCamera(player.x, player.y - GameCanvas.launchOffsetY);
            smoothCamera(player.x, player.y - GameCanvas.launchOffsetY, (byte) 12);
            transitionStep = 2;
            sleep(10);
            curtainTop = screenHeight >> 1;
            curtainBottom = screenHeight >> 1;
            textIndex = 0;
            curtainTarget = (lineSpacing * dialogLines) + 10;
          } else if (transitionStep == 2) {
            if (curtainTop > curtainTarget) {
              curtainTop -= 7;
            }
            curtainBottom += 7;
            if ((curtainTop <= curtainTarget) && (curtainBottom >= screenHeight)) {
              transitionStep = 3;
              player.command = 0;
            }
            sleep(10);
          } else if (transitionStep == 3) {
            player.update();
            if (Math.abs(player.homeX - player.x) >= 60) {
              transitionStep = 4;
              player.setAction((byte) 0);
              player.command = 10;
              player.update();
            }
            smoothCamera(player.x, player.y - GameCanvas.launchOffsetY, (byte) 12);
            sleep(10);
          } else if (transitionStep == 4) {

            smoothCamera(player.x, player.y - GameCanvas.launchOffsetY, (byte) 12);
            player.update();
            for (short n = 0; n < LevelManager.objectCount; n++) {
              GameObject portalEntity;
              if ((portalEntity = LevelManager.objects[n]).alive
                      && GameCanvas.isInsideView(portalEntity,
                      cameraX - 80,
                      cameraY - 80,
                      cameraRight + 80,
                      cameraBottom + 80)) {
                CollisionManager.update(portalEntity);
              }
            }
            if (!textPending) {
              setMessage(Resources.getText(exitMarker.script[textIndex + 1]));
              textColorIndex = exitMarker.script[textIndex];
              textPending = true;
            }
            sleep(10);

          } else if (transitionStep == 5) {
            curtainTop -= 7;
            curtainBottom += 7;
            if ((curtainTop <= 0) && (curtainBottom >= screenHeight)) {
              transitionStep = 6;
              player.command = 0;
            }
            sleep(10);

          } else if (transitionStep == 6) {
            if (currentLevel == 17) {
              state = stateGameOver;
              gameOverPending = true;
            } else {
              state = stateGame;
            }
            player.health = savedHealth;
            Resources.stopMusic();
          }

        } else if ((state == stateLoading)) {
          if (loadStep == 0) {
            byte[] bytes;
            Resources.splashImage = Image.createImage(bytes = Resources.readPak("/i.pak", 6), 0, bytes.length);
            Resources.titleImage = Image.createImage(bytes = Resources.readPak("/i.pak", 4), 0, bytes.length);
          } else if (loadStep == 1) {
            try {
              Resources.loadScores("tsbase", GameCanvas.wrapStyle);
              loadingBar.advance(10);
              LevelManager.loadData();
              loadingBar.advance(10);
              LevelManager.loadTiles();
              loadingBar.advance(5);
              Resources.loadImages(loadingBar);
              Resources.loadSounds(loadingBar);
              player = new Player2((byte) 0);
              companion = new GameObject((byte) 1, (byte) 1, 0, 0,
                      (byte) 5, (short) 20, (byte) 0, (short) 0, (short) 0, (short) 0, player.spriteData);
              loadingBar.advance(5);
              // Listen for the end of songs
              registerPlayerListeners();
              Resources.playSound(3);
            } catch (Exception e) {
            }
          } else if (loadStep == 5) {
            Resources.splashImage = null;
            currentMenuItems = mainMenuItems;
            currentMenuKind = 0;
            state = stateMenu;
          }

          if (loadStep < 3) {
            loadStep++;
          }
        } else if (state == stateMenu) {
          sleep(50);
        } else if (state == stateNewGame) {
          if (menuReady) {
            sleep(100);
            startGame();
            state = stateGame;
            Resources.stopMusic();
            Resources.playSound(1);
          }
        } else if (state == stateLevelComplete) {
          if (menuReady && (!levelReadyPending)) {
            advanceLevel();
            sleep(400);
          }
          if (!summaryShown) {
            state = stateGame;
            Resources.playSound(1);
          }
        } else if (state == stateContinue) {
          if (menuReady) {
            sleep(100);

            try {
              currentLevel = Resources.loadProgress(player);
              if (currentLevel == -1) {
                startGame();
              } else {
                LevelManager.loadLevel(this, currentLevel);
              }
            } catch (Exception e) {
              startGame();
            }

            CollisionManager.clear();
            player.resetState();

            centerCamera(
                    player.x,
                    player.y);
            smoothCamera(player.x + 10, player.y, (byte) 12);
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            state = stateGame;
            Resources.stopMusic();
            Resources.playSound(1);
          }
        } else if (state == stateGameOver && menuReady) {
          sleep(1000);
          if (Resources.getScoreRank(player.score) != -1) {
            state = stateNameEntry;
            nameCharIndex = 0;
          } else {
            this.setMessage(Resources.getScoreNames());
            state = stateScore;
          }
          currentMenuItems = mainMenuItems;
          currentMenuKind = 0;
          currentLevel = 1;
          Resources.playSound(3);
        }
      }
    } catch (Exception e) {
      try {
        Resources.freeResources();
        state = stateLoading;
        loadStep = 0;
      } catch (Exception e2) {
      }
    }

  }

}
