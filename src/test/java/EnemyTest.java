/*
 * Plays level 1 through the real game loop to check enemies, breakable blocks, platforms and
 * switches, with a new game started before each test. Entities come from spawn or from
 * LevelManager's arrays and find. Fields the test sets go through onDisplay, so they change on the
 * display's thread, the one that runs the loop. Keys go in the same way, and then until polls for
 * the result and fails after 20 seconds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class EnemyTest extends GameDriver {

  @Before
  public void level1() throws Exception {
    newGame();
  }

  @Test
  public void shotsHurtKillAndBreakBlocks() throws Exception {
    put(100, 176);
    // With health 2, 50 pixels right of the player, the first press should take it to 1 and the
    // second should kill it.
    GameObject enemy = spawn(1, 5, 150, 176, 2, 4, 0);
    // With linkedKind 22, the kill should leave behind an entity of group 3 and kind 22.
    onDisplay(() -> enemy.linkedKind = 22);
    key(Canvas.FIRE);
    until(() -> enemy.health == 1);
    assertEquals(-1, enemy.facing);
    assertEquals(canvas.stateGame, canvas.state);
    Thread.sleep(300);
    key(Canvas.FIRE);
    until(() -> !enemy.alive);
    assertEquals(5, player().score);
    assertNotNull(LevelManager.find((byte) 3, (byte) 22));
    assertNotNull(LevelManager.find((byte) 5, (byte) 32));
    GameObject block = spawn(2, 19, 150, 176, 3, 0, 0);
    // Health 3 needs three presses, so left runs 2, 1, 0; it is copied on each pass so the lambda
    // sees an effectively final value.
    for (int i = 3; i > 0; i--) {
      int left = i - 1;
      key(Canvas.FIRE);
      until(() -> block.health == left);
      Thread.sleep(250);
    }
    until(() -> !block.alive);
    // with the item pool full the drop is left out and play goes on
    onDisplay(() -> {
      // spawn returns -1 once no slot is free, so this empty loop ends with every item slot taken.
      while (LevelManager.spawn((byte) 3, (byte) 20, (byte) 3, 2000, 0, (byte) 0, (short) 0,
              (byte) 127, (short) 0, (short) 0, (short) 0, (byte) 0) != -1) {
      }
    });
    GameObject carrier = spawn(1, 5, 150, 176, 1, 4, 0);
    onDisplay(() -> carrier.linkedKind = 22);
    key(Canvas.FIRE);
    until(() -> !carrier.alive);
    assertEquals(canvas.stateGame, canvas.state);
  }

  @Test
  public void shootersFireAndProjectilesCostHealth() throws Exception {
    put(480, 176);
    until(() -> player().health < Player2.fullHealth);
    assertEquals(Player2.fullHealth - 3, player().health);
  }

  @Test
  public void enemiesTurnAtWallsAndEdgesShotsDieOnWalls() throws Exception {
    put(100, 176);
    GameObject walker = spawn(1, 4, 4, 176, 1, 4, 0);
    onDisplay(() -> {
      walker.moveMode = 1;
      walker.facing = -1;
    });
    until(() -> walker.facing == 1);
    // the level's walker keeps between the gaps
    GameObject guard = LevelManager.enemies[0];
    put(300, 120);
    // Thirty checks 50 ms apart, about 1.5 seconds, keep the guard's left edge at 240 or more and
    // its right edge at 368 or less.
    for (int i = 0; i < 30; i++) {
      assertTrue(guard.x >= 240 && guard.x + guard.width <= 368);
      Thread.sleep(50);
    }
    GameObject shot = new GameObject((byte) 3, (byte) 0, 2, 170, (byte) 4, (short) 0, (byte) 0,
            (short) 3, (short) 0, (short) 40, Resources.images[0]);
    shot.facing = -1;
    onDisplay(() -> CollisionManager.projectiles[0] = shot);
    until(() -> !shot.alive);
  }

  @Test
  public void platformsMoveBySwitchModes() throws Exception {
    GameObject platform = LevelManager.platforms[0];
    onDisplay(() -> {
      platform.moveTo(platform.homeX, platform.homeY);
      platform.moveMode = 3;
    });
    until(() -> platform.x == platform.homeX + 64);
    // It is still at homeX + 64 after the pause, so mode 3 stops there; mode 4 heads to homeX - 64
    // instead.
    Thread.sleep(150);
    assertEquals(platform.homeX + 64, platform.x);
    onDisplay(() -> {
      platform.moveTo(platform.homeX, platform.homeY);
      platform.moveMode = 4;
    });
    until(() -> platform.x == platform.homeX - 64);
  }

  @Test
  public void movingPlatformsTakeAFallingPlayerAndCarryIt() throws Exception {
    GameObject platform = LevelManager.platforms[0];
    put(platform.x + 8, platform.y - 30);
    until(() -> player().onPlatform);
    // Slot 0 keeps the player's x relative to the platform and slot 1 the platform's x at landing;
    // the array lets the lambdas write them.
    int[] offset = new int[2];
    onDisplay(() -> {
      assertEquals(platform.y - platform.height, player().y);
      offset[0] = player().x - platform.x;
      offset[1] = platform.x;
    });
    until(() -> Math.abs(platform.x - offset[1]) > 10);
    onDisplay(() -> assertEquals(offset[0], player().x - platform.x));
  }

  @Test
  public void aSwitchPansToItsDoorAndOpensIt() throws Exception {
    GameObject door = LevelManager.find((byte) 2, (byte) 16);
    GameObject lever = LevelManager.find((byte) 4, (byte) 25);
    put(580, 176);
    key(Canvas.KEY_NUM7);
    until(() -> canvas.panState != 0);
    until(() -> GameCanvas.cameraX + 44 >= door.x - 24);
    // The door stays at animState 0 while the camera pans, and it turns 1 once panState is back to
    // 0.
    assertEquals(0, door.animState);
    until(() -> canvas.panState == 0);
    assertEquals(1, door.animState);
    assertTrue(player().isPositionValid());
    until(() -> !lever.used);
    // 0 skips the pan: the door closes at once
    key(Canvas.KEY_NUM7);
    until(() -> canvas.panState != 0);
    key(Canvas.KEY_NUM0);
    until(() -> canvas.panState == 0);
    assertEquals(2, door.animState);
  }

  @Test
  public void aSwitchLiftsThePlayerOnItsPlatform() throws Exception {
    save(2, 3, 0);
    play(3);
    GameObject lift = LevelManager.find((byte) 2, (byte) 13);
    put(596, 176);
    key(Canvas.KEY_NUM7);
    // The lift rises 80 pixels above homeY with the player standing on its top.
    until(() -> lift.y == lift.homeY - 80);
    assertTrue(player().onPlatform);
    assertEquals(lift.y - lift.height, player().y);
  }
}
