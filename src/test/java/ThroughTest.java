/*
 * Plays through hints, level exits, scripted scenes, the boss, name entry and pausing, with each
 * test starting its own game. playLevel saves at a level with 3 lives and a score, continues from
 * it with item 3, and then gives the player every gem the level needs, so its exit will open.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ThroughTest extends GameDriver {

  /** Play level n from a save, with all its gems. */
  static void playLevel(int n, int score) throws Exception {
    save(n, 3, score);
    play(3);
    onDisplay(() -> player().gems = Player2.requiredGems);
  }

  @Test
  public void hintsOpenOnceWhenOnAndCloseWith8() throws Exception {
    newGame();
    GameObject sign = LevelManager.find((byte) 4, (byte) 27);
    // With hints off from newGame, walking past the sign at 80 leaves it unused.
    walkTo(80);
    assertFalse(sign.used);
    play(1);
    Resources.hintsOn = true;
    // The sign is looked up again after play(1) starts the level anew.
    GameObject shown = LevelManager.find((byte) 4, (byte) 27);
    key(Canvas.KEY_NUM6);
    until(() -> shown.used);
    assertEquals(Resources.getText(shown.param), canvas.message);
    int x = player().x;
    Thread.sleep(200);
    // While the hint shows, the player does not move, even though key 6 stays pressed.
    assertEquals(x, player().x);
    key(Canvas.KEY_NUM8);
    walkTo(120);
  }

  @Test
  public void exitsNeedAllGemsThenTheNextLevelFollowsAndIsSaved() throws Exception {
    newGame();
    put(740, 176);
    key(Canvas.KEY_NUM7);
    // Without the gems, key 7 at the exit only shows text 67, and play goes on.
    assertEquals(Resources.getText((short) 67), canvas.message);
    assertEquals(canvas.stateGame, canvas.state);
    onDisplay(() -> player().gems = 3);
    key(Canvas.KEY_NUM7);
    assertEquals(canvas.stateLevelComplete, canvas.state);
    // Three gems let the level end, with the score at 36.
    assertEquals(36, player().score);
    until(() -> GameCanvas.currentLevel == 2);
    key(Canvas.KEY_NUM5);
    until(() -> canvas.state == canvas.stateGame);
    assertEquals(2, Resources.loadProgress(player()));
    // after the last level the game ends
    playLevel(17, 0);
    put(740, 176);
    key(Canvas.KEY_NUM7);
    // The exit of level 17 sends currentLevel back to 1, and key 5 then goes to the score screen.
    until(() -> GameCanvas.currentLevel == 1);
    key(Canvas.KEY_NUM5);
    until(() -> canvas.state == canvas.stateScore);
  }

  @Test
  public void scenesPlayTheirScriptLineByLine() throws Exception {
    newGame();
    GameObject marker = LevelManager.find((byte) 4, (byte) 28);
    put(650, 176);
    key(Canvas.KEY_NUM6);
    until(() -> canvas.state == canvas.stateTransition);
    release();
    until(() -> GameCanvas.transitionStep == 4 && canvas.message != null);
    // The scene walks the player to 60 pixels right of the marker, within 4 pixels.
    assertEquals(marker.x + 60, player().x, 4);
    // The marker's script pairs a colour index with a text number. Entries 0 and 1 show first,
    // entries 2 and 3 show after key 5, and key 0 ends the scene.
    assertEquals(Resources.getText(marker.script[1]), canvas.message);
    assertEquals(marker.script[0], GameCanvas.textColorIndex);
    key(Canvas.KEY_NUM5);
    until(() -> Resources.getText(marker.script[3]).equals(canvas.message));
    assertEquals(marker.script[2], GameCanvas.textColorIndex);
    key(Canvas.KEY_NUM0);
    until(() -> canvas.state == canvas.stateGame);
  }

  @Test
  public void theBossWinsItsSceneAndTheEndingEndsTheGame() throws Exception {
    playLevel(11, 500);
    GameObject boss = LevelManager.find((byte) 1, (byte) 6);
    put(690, 176);
    key(Canvas.KEY_NUM7);
    assertEquals(canvas.stateGame, canvas.state);
    put(650, 176);
    onDisplay(() -> player().facing = 1);
    for (int i = 0; i < 3; i++) {
      key(Canvas.FIRE);
      Thread.sleep(300);
    }
    assertEquals(20, boss.health);
    onDisplay(() -> player().health = 1);
    until(() -> canvas.state == canvas.stateTransition);
    until(() -> GameCanvas.transitionStep == 4);
    // Once the scene runs the boss's damage is 0, and three presses of 5 end the scene.
    assertEquals(0, boss.damage);
    for (int i = 0; i < 3; i++) {
      key(Canvas.KEY_NUM5);
      Thread.sleep(100);
    }
    until(() -> canvas.state == canvas.stateGame);
    put(690, 176);
    key(Canvas.KEY_NUM7);
    assertEquals(canvas.stateLevelComplete, canvas.state);
    // level 17's scene ends the game; the score asks for a name
    playLevel(17, 500);
    put(650, 176);
    key(Canvas.KEY_NUM6);
    until(() -> canvas.state == canvas.stateTransition);
    release();
    // The level 17 scene takes four presses of 5, each one after transitionStep reaches 4.
    for (int i = 0; i < 4; i++) {
      until(() -> GameCanvas.transitionStep >= 4);
      key(Canvas.KEY_NUM5);
      Thread.sleep(100);
    }
    until(() -> canvas.state == canvas.stateNameEntry);
    key(-7);
    key(Canvas.FIRE);
    // the high scores of a later game leave its run alone
    newGame();
    onDisplay(() -> player().score = 40);
    key(-6);
    choose(4);
    key(Canvas.FIRE);
    // Opening the score table from the pause menu keeps the score of the game in play.
    assertEquals(40, player().score);
  }

  @Test
  public void gameOverAsksARankingScoreForAName() throws Exception {
    newGame();
    onDisplay(() -> {
      player().score = 300;
      player().lives = 0;
      // The name starts from the five codes 1, 0, 0, 0, 0; the keys below edit it and -7 stores
      // it.
      System.arraycopy(new byte[]{1, 0, 0, 0, 0}, 0, GameCanvas.nameChars, 0, 5);
    });
    until(() -> canvas.state == canvas.stateNameEntry);
    key(Canvas.KEY_NUM2);
    key(Canvas.KEY_NUM6);
    key(Canvas.KEY_NUM8);
    key(Canvas.KEY_NUM4);
    key(Canvas.KEY_NUM4);
    key(Canvas.KEY_NUM2);
    key(-7);
    assertEquals(canvas.stateScore, canvas.state);
    assertTrue(Resources.getScoreNames().contains(". C AAB\n"));
    key(Canvas.FIRE);
    assertEquals(canvas.stateMenu, canvas.state);
    newGame();
    onDisplay(() -> player().lives = 0);
    // Without a ranking score, game over goes straight to the score screen.
    until(() -> canvas.state == canvas.stateScore);
  }

  @Test
  public void pauseAndResume() throws Exception {
    newGame();
    key(-6);
    assertEquals(canvas.stateMenu, canvas.state);
    assertEquals(1, canvas.currentMenuKind);
    choose(2);
    assertEquals(canvas.stateGame, canvas.state);
    onDisplay(() -> canvas.hideNotify());
    assertEquals(canvas.stateMenu, canvas.state);
    choose(2);
    // a scene goes on where the menu interrupted it
    put(650, 176);
    key(Canvas.KEY_NUM6);
    until(() -> canvas.state == canvas.stateTransition);
    release();
    // Key -7 in a scene opens the menu, and resuming returns to the scene.
    key(-7);
    choose(2);
    assertEquals(canvas.stateTransition, canvas.state);
  }
}
