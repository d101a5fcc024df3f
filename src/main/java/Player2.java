/*
 * Runs the player one frame at a time. update reads command, moves the player across one pixel at
 * a time against isPositionValid, then either rides a platform or falls, picks the action from
 * ground contact and sets the animation. Shots take free slots of shots, and items change score,
 * gems, health, weapon or power. A death costs a life and, after the dying animation, puts the
 * player back at homeX, homeY while lives remain.
 */
import javax.microedition.lcdui.Image;

/**
 * The player. Actions: 0 standing, 1 walking, 3 crouching, 4 getting up,
 * 5 shooting, 6 in the air, 7 using (works a switch), 8 dying, 18 powered up.
 */
public final class Player2 extends GameObject {

  /**
   * Health given at construction, by newGame and at each respawn.
   */
  public static short fullHealth = 20;
  /**
   * Frames that action 18 lasts, counted down by update.
   */
  public static short powerDuration = 200;
  public static short requiredGems;
  // The marker drawn over whatever was hit
  public static GameObject hitMarker;

  // 0 right, 1 left, 2 jump, 3 down, 5 jump left, 6 jump right, 7 action, 10 none
  public byte command = 10;
  public byte action, lives, weapon;
  public int score;
  public short gems, powerTime, attackDamage = 1, itemIndex, shotCount;
  /**
   * Index into LevelManager.platforms while onPlatform, -1 otherwise.
   */
  public int platformIndex = -1;
  public boolean dead, atExit, onPlatform;
  public GameObject[] shots = new GameObject[3];
  public Image spriteData;
  /**
   * Vertical speed in pixels a frame, negative upward; fall adds 1 each frame up to 8.
   */
  private int vy;

  public Player2(byte kind) {
    super(kind, (byte) 0, 0, 0, (byte) 4, fullHealth, (byte) 0, (short) 0, (short) 0, (short) 0,
            Resources.images[GameObject.sheet(kind)]);
    spriteData = image;
    // hitMarker is static, so each new Player2 replaces it; it shares the player's sheet.
    hitMarker = new GameObject((byte) 2, (byte) 0, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0,
            (short) 0, (short) 0, spriteData);
    visible = true;
  }

  public final void newGame() {
    lives = 3;
    score = 0;
    gems = 0;
    health = fullHealth;
    weapon = 0;
    attackDamage = 1;
    resetState();
  }

  public final void resetState() {
    for (int i = 0; i < shots.length; i++) {
      shots[i] = null;
    }
    vy = 0;
    command = 10;
    onPlatform = false;
    platformIndex = -1;
    hitTimer = -1;
    powerTime = 0;
    timer = 0;
    dead = false;
    collided = false;
    visible = true;
    setAction((byte) 0);
  }

  public final void setAction(byte a) {
    action = a;
    // aiState is 3 while crouching and 0 otherwise.
    aiState = (byte) (a == 3 ? 3 : 0);
  }

  public final void update() {
    if (dead) {
      // A life goes; the player restarts at the last checkpoint
      dead = false;
      lives--;
      setAction((byte) 8);
      // Frames of the dying animation before the respawn.
      timer = 15;
    }
    if (action == 8) {
      GameObject.setAnimation(this, (byte) 4, false, (byte) 1);
      GameObject.animate(this);
      // When lives reach 0 the player stays in action 8, since nothing here moves it out.
      if (--timer <= 0 && lives > 0) {
        moveTo(homeX, homeY);
        health = fullHealth;
        resetState();
      }
      return;
    }
    if (action == 18 && --powerTime <= 0) {
      setAction((byte) 0);
    }
    // Shooting and using last the timer set by attack or command 7 (6 frames).
    if ((action == 5 || action == 7) && --timer <= 0) {
      setAction((byte) 0);
    }
    boolean onGround = isOnGround();
    int move = 0;
    switch (command) {
      case 0:
        move = 1;
        break;
      case 1:
        move = -1;
        break;
      case 5:
      case 6:
        move = (command == 5) ? -1 : 1;
        // and jump
      case 2:
        if (onGround) {
          // The first fall call adds 1 at once, so a normal jump rises 8+7+…+1 = 36 pixels and a
          // powered one 10+9+…+1 = 55, with no ceiling in the way.
          vy = (action == 18) ? -11 : -9;
          onPlatform = false;
          Resources.playSound(5);
        }
        break;
      case 3:
        if (onPlatform) {
          // drop through the platform
          y += 2;
          onPlatform = false;
        } else if (onGround && action != 18) {
          setAction((byte) 3);
        }
        break;
      case 7:
        setAction((byte) 7);
        timer = 6;
        // Cleared so that one press uses only once.
        command = 10;
        break;
      default:
        break;
    }
    if (move != 0 && action != 3) {
      facing = direction = (byte) move;
      // speed pixels (8 when powered, from speed 4) one at a time; the first blocked pixel is
      // undone, leaving the player flush with the wall.
      for (int i = (action == 18) ? speed * 2 : speed; i > 0; i--) {
        x += move;
        if (!isPositionValid()) {
          x -= move;
          break;
        }
      }
    }
    if (onPlatform) {
      GameObject p = LevelManager.platforms[platformIndex];
      // The player leaves the platform when it dies, has animState 2 or no longer overlaps the
      // player across.
      if (!p.alive || p.animState == 2 || p.x >= x + width || p.x + p.width <= x) {
        onPlatform = false;
      }
    }
    if (!onPlatform) {
      fall();
    }
    onGround = isOnGround();
    // Only the free actions are chosen from movement; crouching, shooting, using and power keep
    // theirs.
    if (action == 0 || action == 1 || action == 6) {
      setAction((byte) (!onGround ? 6 : move != 0 ? 1 : 0));
    }
    // Rows: 0 right, 1 left, 2 crouching right, 3 crouching left.
    GameObject.setAnimation(this, (byte) ((action == 3 ? 2 : 0) + (facing == -1 ? 1 : 0)), false, (byte) -1);
    if (move != 0 || !onGround) {
      GameObject.animate(this);
    }
    // While hitTimer is 0 or more this flips visible each frame, making the player flash.
    visible = hitTimer < 0 || !visible;
    if (y - height > LevelManager.mapHeight) {
      dead = true;
    }
    // Marks an overlap with something solid for resolveCollision.
    collided = !isPositionValid();
  }

  // Gravity, landing on tiles, solid platforms and the tops of moving ones
  private final void fall() {
    if (vy < 8) {
      vy++;
    }
    int step = vy > 0 ? 1 : -1;
    for (int i = vy * step; i > 0; i--) {
      // Platforms are checked only going down, so the player jumps up through them from below.
      if (step > 0 && landOnPlatform()) {
        vy = 0;
        return;
      }
      y += step;
      if (!isPositionValid()) {
        y -= step;
        vy = 0;
        // Zeroing vy lets a ceiling end a jump as well as the ground end a fall.
        return;
      }
    }
  }

  private final boolean landOnPlatform() {
    for (int n = 0; n < LevelManager.platformCount; n++) {
      GameObject p = LevelManager.platforms[n];
      if (p.alive && p.kind >= 12 && p.kind <= 15 && p.animState != 2
              && y == p.y - p.height && p.x < x + width && p.x + p.width > x) {
        onPlatform = true;
        platformIndex = n;
        return true;
      }
    }
    return false;
  }

  public final boolean isOnGround() {
    // Probes one pixel below the feet.
    y++;
    boolean blocked = !isPositionValid();
    y--;
    return onPlatform || blocked;
  }

  /**
   * No overlap with solid tiles, closed doors, open bridges or blocks.
   */
  public final boolean isPositionValid() {
    if (LevelManager.blocked(x, y, width, height)) {
      return false;
    }
    for (int n = 0; n < LevelManager.platformCount; n++) {
      GameObject p = LevelManager.platforms[n];
      // Blockers: kinds 16 and 17 unless animState is 1, 18 only with animState 1, and 19 until it
      // breaks.
      if (p.alive && ((p.kind >= 16 && p.kind <= 17 && p.animState != 1)
              || (p.kind == 18 && p.animState == 1) || p.kind == 19)
              && GameCanvas.collides(this, p)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Step up out of whatever closed over the player.
   */
  public final void resolveCollision() {
    // Climbs at most 32 pixels; collided is cleared even if still blocked.
    for (int i = 0; i < 32 && !isPositionValid(); i++) {
      y--;
    }
    collided = false;
  }

  public final void attack() {
    if (action == 8) {
      return;
    }
    for (int i = 0; i < shots.length; i++) {
      // At most three shots fly at once; with every slot busy, nothing is fired.
      if (shots[i] == null || !shots[i].alive) {
        // A shot starts beside the facing side, 12 pixels above the feet, moves 6 pixels a frame
        // for 24 frames, so it reaches at most 144 pixels.
        GameObject shot = new GameObject((byte) 3, (byte) 0, facing == 1 ? x + width : x - 8, y - 12,
                (byte) 6, (short) 0, (byte) 0, attackDamage, (short) 0, (short) 24, spriteData);
        shot.facing = shot.direction = facing;
        shot.visible = true;
        GameObject.setAnimation(shot, weapon, true, (byte) -1);
        shots[i] = shot;
        // A powered player stays in action 18 while shooting.
        if (action != 18) {
          setAction((byte) 5);
          timer = 6;
        }
        Resources.playSound(4);
        return;
      }
    }
  }

  /**
   * Take the item the player touches: LevelManager.items[itemIndex].
   */
  public final void pickUpItem() {
    GameObject item = LevelManager.items[itemIndex];
    item.used = true;
    item.visible = false;
    item.timer = item.respawn;
    score += item.scoreValue;
    if (item.kind == 23) {
      gems++;
      Resources.playSound(6);
    } else if (item.kind == 24) {
      setAction((byte) 18);
      powerTime = powerDuration;
      // the power bar shows steadily until it nears its end
      GameCanvas.blinkOn = true;
      Resources.playSound(20);
    } else {
      if (item.kind == 22) {
        health = fullHealth;
      } else {
        // weapons 20 and 21: another shot, more damage
        weapon = (byte) (item.kind - 19);
        // Kind 20 gives weapon 1 and damage 2, kind 21 weapon 2 and damage 3.
        attackDamage = (short) (weapon + 1);
      }
      Resources.playSound(7);
    }
  }

  public final void hurt() {
    hitTimer = 20;
  }
}
