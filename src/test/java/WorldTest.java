/*
 * Checks loading level 1 from its file, continuing from a save, the loader's limits, and recovery
 * after a fault in the loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class WorldTest extends GameDriver {

  @Test
  public void newGameLoadsLevelOneFromItsFile() throws Exception {
    newGame();
    assertEquals(1, GameCanvas.currentLevel);
    assertEquals(24, player().x);
    assertEquals(176, player().homeY);
    assertEquals(3, Player2.requiredGems);
    assertEquals(0, player().gems);
    assertEquals(3, player().lives);
    assertEquals(2, LevelManager.enemyCount);
    assertEquals(3, LevelManager.platformCount);
    assertEquals(4, LevelManager.itemCount);
    assertEquals(5, LevelManager.objectCount);
    assertEquals(768, LevelManager.mapWidth);
    GameObject marker = LevelManager.find((byte) 4, (byte) 28);
    assertEquals(4, marker.script.length);
    // the loop goes on drawing and stepping the level
    Thread.sleep(300);
    assertEquals(canvas.stateGame, canvas.state);
  }

  @Test
  public void continueLoadsTheSaveOrStartsANewGame() throws Exception {
    try {
      // Deleting a store that does not exist throws, and that is ignored; with no save, item 3
      // starts at level 1.
      RecordStore.deleteRecordStore("tssave");
    } catch (Exception e) {
    }
    play(3);
    assertEquals(1, GameCanvas.currentLevel);
    assertEquals(3, player().lives);
    save(5, 2, 77);
    // Resetting the player first shows that the level, lives and score come from the save.
    onDisplay(() -> player().newGame());
    play(3);
    assertEquals(5, GameCanvas.currentLevel);
    assertEquals(2, player().lives);
    assertEquals(77, player().score);
  }

  @Test
  public void loaderRules() throws Exception {
    newGame();
    onDisplay(() -> {
      // Levels 0 and 18 are refused, while 17 loads.
      assertFalse(LevelManager.loadLevel(canvas, 0));
      assertFalse(LevelManager.loadLevel(canvas, 18));
      assertTrue(LevelManager.loadLevel(canvas, 17));
      assertNull(LevelManager.find((byte) 3, (byte) 6));
      int spawned = 0;
      while (LevelManager.spawn((byte) 5, (byte) 31, (byte) 0, 0, 0, (byte) 0, (short) 0, (byte) 0,
              (short) 0, (short) 0, (short) 0, (byte) 0) != -1) {
        spawned++;
      }
      // Group 5 fills LevelManager.effects, and spawn returns -1 once every slot is used.
      assertEquals(LevelManager.effects.length, spawned);
      // the checkpoint test's tile top
      assertEquals(176, LevelManager.tileTop(LevelManager.tileAt(100, 176)));
    });
  }

  @Test
  public void aFaultInTheLoopLoadsEverythingAgain() throws Exception {
    newGame();
    // Setting shots to null makes the loop fail. It goes back to loading step 3, reloads the
    // splash image and builds shots again, and key 0 then opens the menu.
    onDisplay(() -> player().shots = null);
    until(() -> canvas.state == canvas.stateLoading && canvas.loadStep == 3);
    assertNotNull(Resources.splashImage);
    assertNotNull(player().shots);
    key(Canvas.KEY_NUM0);
    until(() -> canvas.state == canvas.stateMenu);
  }
}
