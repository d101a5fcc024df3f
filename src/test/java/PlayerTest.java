/*
 * Checks walking, jumping, crouching, walls, gaps, items and damage on level 1 with real key
 * presses, with a new game started before each test. A lost life brings the player back at its
 * start or at its last checkpoint, with full health.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class PlayerTest extends GameDriver {

  @Before
  public void level1() throws Exception {
    newGame();
  }

  @Test
  public void keysWalkJumpAndCrouch() throws Exception {
    hold(Canvas.KEY_NUM6, 300);
    int x = player().x;
    assertTrue(x > 24);
    Thread.sleep(200);
    // Once the key is released the player stops at once, so x is unchanged 200 ms later.
    assertEquals(x, player().x);
    assertEquals(1, player().facing);
    hold(Canvas.KEY_NUM4, 200);
    assertTrue(player().x < x);
    assertEquals(-1, player().direction);
    key(Canvas.KEY_NUM3);
    until(() -> player().y < 160);
    until(() -> player().isOnGround());
    release();
    // Key 3 takes the player above y 160, and it lands back on the ground at y 176 further right
    // than before.
    assertEquals(176, player().y);
    assertTrue(player().x > x);
    key(Canvas.KEY_NUM8);
    until(() -> player().action == 3);
    release();
    until(() -> player().action == 0);
  }

  @Test
  public void wallsHoldAndGapsCostALife() throws Exception {
    put(250, 176);
    // the ledge's side stands in the way at the player's height
    hold(Canvas.KEY_NUM6, 600);
    // The walk stops at x 272, 16 pixels short of the ledge side at 288.
    assertEquals(288 - 16, player().x);
    // At x 200 the player falls into a gap, loses one of its three lives, and comes back at 24,
    // 176 with full health.
    put(200, 176);
    until(() -> player().lives == 2);
    until(() -> player().x == 24 && player().y == 176);
    assertEquals(Player2.fullHealth, player().health);
  }

  @Test
  public void itemsCountGemsChangeTheAttackAndPowerUp() throws Exception {
    put(100, 176);
    spawn(3, 23, 100, 176, 0, 0, 0);
    until(() -> player().gems == 1);
    spawn(3, 21, 100, 176, 0, 0, 0);
    until(() -> player().attackDamage == 3);
    // After item kind 21, the next shot carries damage 3.
    key(Canvas.FIRE);
    assertEquals(3, player().shots[0].damage);
    onDisplay(() -> player().health = 5);
    GameObject heart = spawn(3, 22, 100, 176, 0, 0, 10);
    until(() -> player().health == Player2.fullHealth);
    // a used item with a timer comes back
    assertTrue(heart.used);
    put(140, 176);
    // With timer 10, the used heart is expected to come back while the player stands at 140.
    until(() -> !heart.used);
    spawn(3, 24, 140, 176, 0, 0, 0);
    until(() -> player().action == 18);
    short power = player().powerTime;
    Thread.sleep(200);
    assertTrue(player().powerTime < power);
    assertTrue(GameCanvas.blinkOn);
  }

  @Test
  public void enemiesHurtAndTheLastLifeEndsTheGame() throws Exception {
    put(100, 176);
    spawn(1, 4, 100, 176, 3, 4, 0);
    until(() -> player().health == Player2.fullHealth - 2);
    assertTrue(player().hitTimer >= 0);
    // at 0 a life goes and the player restarts at the checkpoint it reached
    put(470, 176);
    walkTo(484);
    // Walking over x 480 makes it the checkpoint, stored in homeX.
    assertEquals(480, player().homeX);
    onDisplay(() -> {
      player().health = 1;
      player().hitTimer = -1;
      player().moveTo(100, 176);
    });
    until(() -> player().lives == 2);
    until(() -> player().x == 480);
    assertEquals(Player2.fullHealth, player().health);
    onDisplay(() -> {
      player().lives = 1;
      player().health = 1;
      player().hitTimer = -1;
      player().moveTo(100, 176);
    });
    until(() -> canvas.state == canvas.stateGameOver);
  }
}
