import javax.microedition.lcdui.Image;

/**
 * Every entity of the world: the player, the companion, shots, enemies,
 * platforms, items, objects and effects. y is the bottom edge; height
 * reaches up from it.
 */
public class GameObject {

  // Frames by kind (0 player, 1 companion, 2 hit marker, 3 shot, 4-11 enemies,
  // 12-19 platforms, 20-24 items, 25-30 objects, 31-32 effects): the image
  // entry of /i.pak, the first frame's x and bottom y in it, the frame size,
  // frames an animation and x offset. Animation a's frames stand side by side
  // in the row below animation a - 1.
  private static final byte[] SHEET = {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2,
    3, 3, 3, 3, 3, 5, 5, 5, 5, 5, 5, 7, 7};
  private static final short[] FRAME_X = {0, 32, 52, 68, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 44, 32, 64,
    0, 15, 30, 59, 74, 0, 0, 0, 0, 16, 64, 0, 30};
  private static final short[] FRAME_Y = {24, 10, 8, 4, 16, 80, 160, 272, 336, 400, 464, 528, 6, 30, 54, 78, 32, 32, 102, 16,
    15, 15, 15, 15, 15, 16, 16, 16, 16, 32, 32, 10, 16};
  private static final byte[] WIDTH = {16, 10, 8, 8, 16, 16, 32, 16, 16, 16, 16, 16, 32, 32, 32, 32, 12, 12, 48, 16,
    15, 15, 15, 15, 15, 16, 8, 16, 8, 24, 24, 10, 16};
  private static final byte[] HEIGHT = {24, 10, 8, 4, 16, 16, 32, 16, 16, 16, 16, 16, 6, 6, 6, 6, 32, 32, 6, 16,
    15, 15, 15, 15, 15, 16, 32, 24, 32, 32, 32, 10, 16};
  private static final byte[] FRAMES = {2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1,
    1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 3};

  public int x, y, homeX, homeY;
  public int width, height;
  public byte kind, moveMode, speed, param, linkedKind, targetKind;
  public byte facing = 1, direction = 1;
  public byte animState, aiState, loop;
  public short frame, health, maxHealth, damage, scoreValue, hitTimer = -1, hitCooldown;
  public short timer, respawn;
  public boolean alive = true, visible, used, collided;
  public Image image;
  // A scene marker's script: pairs of speaker colour and text id
  public byte[] script;

  public GameObject(byte kind, byte moveMode, int x, int y, byte speed, short health,
          byte param, short damage, short scoreValue, short timer, Image image) {
    this.kind = kind;
    this.moveMode = moveMode;
    this.x = homeX = x;
    this.y = homeY = y;
    this.speed = speed;
    this.health = maxHealth = health;
    this.param = param;
    this.damage = damage;
    this.scoreValue = scoreValue;
    this.timer = respawn = timer;
    this.image = image;
    width = WIDTH[kind];
    height = HEIGHT[kind];
  }

  /**
   * Frame data: 0 and 1 the frame's x and bottom y in its sheet, 2 and 3 its
   * width and height, 4 its x offset.
   */
  public static final int frameInfo(byte kind, short frame, int i) {
    switch (i) {
      case 0:
        return FRAME_X[kind] + (frame % FRAMES[kind]) * WIDTH[kind];
      case 1:
        return FRAME_Y[kind] + (frame / FRAMES[kind]) * HEIGHT[kind];
      case 2:
        return WIDTH[kind];
      case 3:
        return HEIGHT[kind];
      default:
        return 0;
    }
  }

  /** The image entry of /i.pak that holds the kind's frames. */
  public static final byte sheet(byte kind) {
    return SHEET[kind];
  }

  /**
   * Start an animation; loop -1 repeats it, n plays it n times and holds its
   * last frame.
   */
  public static final void setAnimation(GameObject entity, byte animation,
          boolean restart, byte loop) {
    if (restart || entity.animState != animation) {
      entity.frame = (short) (animation * FRAMES[entity.kind]);
    }
    entity.animState = animation;
    entity.loop = loop;
  }

  /**
   * Step the animation one frame; true when it has come to its end.
   */
  public static final boolean animate(GameObject entity) {
    int first = entity.animState * FRAMES[entity.kind];
    if (entity.frame + 1 < first + FRAMES[entity.kind]) {
      entity.frame++;
      return false;
    }
    if (entity.loop != 1) {
      if (entity.loop > 1) {
        entity.loop--;
      }
      entity.frame = (short) first;
    }
    return true;
  }

  public final void moveTo(int x, int y) {
    this.x = x;
    this.y = y;
  }
}
