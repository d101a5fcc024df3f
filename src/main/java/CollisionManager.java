/**
 * Moves and animates each entity by its kind, and holds the enemies'
 * projectiles.
 */
public final class CollisionManager {

  public static GameObject[] projectiles = new GameObject[8];

  public static final void clear() {
    for (int i = 0; i < projectiles.length; i++) {
      projectiles[i] = null;
    }
  }

  /**
   * One frame of an entity; true where it ran into a wall.
   */
  public static final boolean update(GameObject entity) {
    byte kind = entity.kind;
    if (kind == 1) {
      follow(entity, GameCanvas.player);
    } else if (kind == 3) {
      // shots fly until a wall or the end of their time
      entity.x += entity.speed * entity.facing;
      if (--entity.timer <= 0 || LevelManager.blocked(entity.x, entity.y, entity.width, entity.height)) {
        entity.alive = false;
        entity.visible = false;
        return true;
      }
    } else if (kind >= 4 && kind <= 11) {
      return enemy(entity, GameCanvas.player);
    } else if (kind >= 12 && kind <= 14) {
      movePlatform(entity);
    } else if (kind == 19 && entity.health <= 0) {
      // the block breaks
      entity.alive = false;
      entity.visible = false;
      byte effectIndex = LevelManager.spawn((byte) 5, (byte) 32, (byte) 5, entity.x, entity.y,
              (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0);
      if (effectIndex != -1) {
        LevelManager.effects[effectIndex].visible = true;
      }
      return false;
    } else if (kind >= 31) {
      // effects play once
      if (GameObject.animate(entity)) {
        entity.visible = false;
      }
      return false;
    }
    GameObject.animate(entity);
    return false;
  }

  // The companion keeps above the player's shoulder, behind it
  private static final void follow(GameObject companion, Player2 player) {
    int dx = player.x + (player.facing == 1 ? -companion.width - 2 : player.width + 2) - companion.x;
    int dy = player.y - player.height - companion.y;
    companion.x += Math.max(-companion.speed, Math.min(companion.speed, dx));
    companion.y += Math.max(-companion.speed, Math.min(companion.speed, dy));
    companion.facing = companion.direction = player.facing;
    GameObject.setAnimation(companion, (byte) (player.facing == 1 ? 0 : 1), false, (byte) -1);
  }

  /**
   * Enemies fall, patrol (moveMode 1 walks and turns at walls and edges,
   * 2 flies and turns at walls or timer pixels from home) and, with the
   * player near, turn to it and attack: those with a param fire every param
   * frames, the others close in.
   */
  private static final boolean enemy(GameObject enemy, Player2 player) {
    if (enemy.moveMode != 2) {
      for (int i = 0; i < 4 && !LevelManager.blocked(enemy.x, enemy.y + 1, enemy.width, enemy.height); i++) {
        enemy.y++;
      }
      if (enemy.y - enemy.height > LevelManager.mapHeight) {
        enemy.alive = false;
      }
    }
    boolean near = Math.abs(player.x - enemy.x) < 64 && Math.abs(player.y - enemy.y) < 40;
    boolean wall = false;
    if (near) {
      enemy.facing = enemy.direction = (byte) (player.x < enemy.x ? -1 : 1);
      enemy.aiState = 1;
      GameObject.setAnimation(enemy, (byte) (enemy.facing == 1 ? 2 : 3), false, (byte) -1);
      if (enemy.param > 0) {
        if (--enemy.hitCooldown <= 0) {
          fire(enemy);
          enemy.hitCooldown = enemy.param;
        }
      } else if (enemy.moveMode != 0 && Math.abs(player.x - enemy.x) > 4) {
        wall = !step(enemy);
      }
    } else {
      enemy.aiState = 0;
      GameObject.setAnimation(enemy, (byte) (enemy.facing == 1 ? 0 : 1), false, (byte) -1);
      if (enemy.moveMode != 0 && !step(enemy)) {
        enemy.facing = enemy.direction = (byte) -enemy.facing;
        wall = true;
      }
    }
    GameObject.animate(enemy);
    return wall;
  }

  // One step forward; false where a wall, an edge or the end of its range stops it
  private static final boolean step(GameObject enemy) {
    int x = enemy.x + enemy.speed * enemy.facing;
    int front = enemy.facing == 1 ? x + enemy.width - 1 : x;
    if (LevelManager.blocked(x, enemy.y, enemy.width, enemy.height)
            || (enemy.moveMode == 1 && !LevelManager.blocked(front, enemy.y + 1, 1, 1))
            || (enemy.moveMode == 2 && enemy.timer > 0 && Math.abs(x - enemy.homeX) > enemy.timer)) {
      return false;
    }
    enemy.x = x;
    return true;
  }

  private static final void fire(GameObject enemy) {
    for (int i = 0; i < projectiles.length; i++) {
      if (projectiles[i] == null || !projectiles[i].alive) {
        GameObject shot = new GameObject((byte) 3, (byte) 0,
                enemy.facing == 1 ? enemy.x + enemy.width : enemy.x - 8, enemy.y - (enemy.height >> 1),
                (byte) 4, (short) 0, (byte) 0, enemy.damage, (short) 0, (short) 40,
                Resources.images[GameObject.sheet((byte) 3)]);
        shot.facing = shot.direction = enemy.facing;
        shot.linkedKind = enemy.kind;
        shot.visible = true;
        GameObject.setAnimation(shot, (byte) 3, true, (byte) -1);
        projectiles[i] = shot;
        Resources.playSound(8);
        return;
      }
    }
  }

  /**
   * Moving platforms: 12 along x, 13 up, 14 up and right, timer pixels from
   * home at speed. moveMode 1 goes back and forth, 3 goes out forwards and
   * stops, 4 goes out backwards and stops.
   */
  private static final void movePlatform(GameObject platform) {
    int done = platform.kind == 13 ? platform.homeY - platform.y : platform.x - platform.homeX;
    int target;
    if (platform.moveMode == 1) {
      if (done >= platform.timer) {
        platform.direction = -1;
      } else if (done <= 0) {
        platform.direction = 1;
      }
      target = platform.direction == 1 ? platform.timer : 0;
    } else if (platform.moveMode == 3) {
      target = platform.timer;
    } else if (platform.moveMode == 4) {
      target = -platform.timer;
    } else {
      return;
    }
    int move = Math.max(-platform.speed, Math.min(platform.speed, target - done));
    if (platform.kind != 13) {
      platform.x += move;
    }
    if (platform.kind != 12) {
      platform.y -= move;
    }
  }
}
