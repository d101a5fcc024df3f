import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: the tile map and the entity groups (1 enemies, 2 platforms,
 * 3 items, 4 objects, 5 effects) of the level that plays.
 *
 * A level, /levelN.txt, is its map rows ('#' solid, '.' empty), then a line
 * "startX startY requiredGems", then a line an entity: "group kind moveMode
 * x y speed health param damage score timer linkedKind targetKind" and, for a
 * scene marker, its script's pairs of speaker colour and text id. Positions
 * are pixels, y the bottom edge; missing numbers are 0.
 */
public final class LevelManager {

  public static final int TILE = 16;
  public static GameObject[] enemies = new GameObject[24], platforms = new GameObject[16],
          items = new GameObject[32], objects = new GameObject[24], effects = new GameObject[16];
  public static short enemyCount, platformCount, itemCount, objectCount, effectCount;
  // Map size in pixels
  public static int mapWidth, mapHeight;
  private static int columns, rows;
  private static byte[] map;
  private static String[] levels;
  private static Image tiles;

  public static final void loadData() throws IOException {
    Vector found = new Vector();
    String level;
    while ((level = Resources.readText("/level" + (found.size() + 1) + ".txt")) != null) {
      found.addElement(level);
    }
    levels = new String[found.size()];
    found.copyInto(levels);
  }

  public static final void loadTiles() throws IOException {
    tiles = Resources.readImage(10);
  }

  /**
   * Load level n and place the player at its start; false where there is no
   * level n.
   */
  public static final boolean loadLevel(GameCanvas canvas, int n) {
    if (n < 1 || n > levels.length) {
      return false;
    }
    enemyCount = platformCount = itemCount = objectCount = effectCount = 0;
    CollisionManager.clear();
    Vector mapRows = new Vector();
    boolean started = false;
    String data = levels[n - 1];
    int start = 0;
    while (start < data.length()) {
      int end = data.indexOf('\n', start);
      if (end < 0) {
        end = data.length();
      }
      String line = data.substring(start, end).trim();
      start = end + 1;
      if (line.length() == 0) {
        continue;
      }
      char c = line.charAt(0);
      if (c != '-' && (c < '0' || c > '9')) {
        mapRows.addElement(line);
        continue;
      }
      int[] v = numbers(line);
      if (!started) {
        started = true;
        Player2 player = GameCanvas.player;
        player.moveTo(v[0], v[1]);
        player.homeX = v[0];
        player.homeY = v[1];
        player.health = Player2.fullHealth;
        player.gems = 0;
        player.resetState();
        Player2.requiredGems = (short) v[2];
        continue;
      }
      byte group = (byte) v[0];
      byte index = spawn(group, (byte) v[1], (byte) v[2], v[3], v[4], (byte) v[5], (short) v[6],
              (byte) v[7], (short) v[8], (short) v[9], (short) v[10], (byte) v[11]);
      GameObject entity = group(group)[index];
      entity.targetKind = (byte) v[12];
      if (v.length > 13) {
        entity.script = new byte[v.length - 13];
        for (int i = 0; i < entity.script.length; i++) {
          entity.script[i] = (byte) v[13 + i];
        }
      }
    }
    rows = mapRows.size();
    columns = ((String) mapRows.elementAt(0)).length();
    map = new byte[rows * columns];
    for (int r = 0; r < rows; r++) {
      String row = (String) mapRows.elementAt(r);
      for (int c = 0; c < columns && c < row.length(); c++) {
        map[r * columns + c] = (byte) row.charAt(c);
      }
    }
    mapWidth = columns * TILE;
    mapHeight = rows * TILE;
    return true;
  }

  // The numbers of a line, at least 13 of them
  private static final int[] numbers(String line) {
    Vector found = new Vector();
    int start = 0;
    while (start < line.length()) {
      int end = line.indexOf(' ', start);
      if (end < 0) {
        end = line.length();
      }
      if (end > start) {
        found.addElement(new Integer(Integer.parseInt(line.substring(start, end))));
      }
      start = end + 1;
    }
    int[] v = new int[Math.max(13, found.size())];
    for (int i = 0; i < found.size(); i++) {
      v[i] = ((Integer) found.elementAt(i)).intValue();
    }
    return v;
  }

  private static final GameObject[] group(byte group) {
    return group == 1 ? enemies : group == 2 ? platforms : group == 3 ? items
            : group == 4 ? objects : effects;
  }

  private static final short count(byte group) {
    return group == 1 ? enemyCount : group == 2 ? platformCount : group == 3 ? itemCount
            : group == 4 ? objectCount : effectCount;
  }

  /**
   * Put a new entity into a free slot of the group: its index, or -1 when the
   * group is full.
   */
  public static final byte spawn(byte group, byte kind, byte moveMode, int x, int y, byte speed,
          short health, byte param, short damage, short scoreValue, short timer, byte linkedKind) {
    GameObject[] list = group(group);
    short count = count(group);
    int i = 0;
    while (i < count && list[i].alive) {
      i++;
    }
    if (i == list.length) {
      return -1;
    }
    list[i] = new GameObject(kind, moveMode, x, y, speed, health, param, damage, scoreValue, timer,
            Resources.images[GameObject.sheet(kind)]);
    list[i].linkedKind = linkedKind;
    if (i == count) {
      count++;
      if (group == 1) {
        enemyCount = count;
      } else if (group == 2) {
        platformCount = count;
      } else if (group == 3) {
        itemCount = count;
      } else if (group == 4) {
        objectCount = count;
      } else {
        effectCount = count;
      }
    }
    return (byte) i;
  }

  /**
   * The first entity of the kind in the group, or null.
   */
  public static final GameObject find(byte group, byte kind) {
    GameObject[] list = group(group);
    for (int i = 0; i < count(group); i++) {
      if (list[i].kind == kind) {
        return list[i];
      }
    }
    return null;
  }

  /**
   * The sky and the tiles in the camera's view, below the HUD.
   */
  public static final void drawMap(Graphics g, int level) {
    g.setColor(0x6699CC);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    int top = GameCanvas.hudHeight - GameCanvas.cameraY;
    for (int r = GameCanvas.cameraY / TILE; r < rows && r <= GameCanvas.cameraBottom / TILE; r++) {
      for (int c = GameCanvas.cameraX / TILE; c < columns && c <= GameCanvas.cameraRight / TILE; c++) {
        if (map[r * columns + c] == '#') {
          g.drawImage(tiles, c * TILE - GameCanvas.cameraX, r * TILE + top, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /** The map cell at a point. */
  public static final short tileAt(int x, int y) {
    return (short) ((y / TILE) * columns + x / TILE);
  }

  /** The top y of a map cell. */
  public static final int tileTop(short tile) {
    return (tile / columns) * TILE;
  }

  /**
   * Whether a solid tile overlaps the box of width w and height h whose
   * bottom left is x, y. Beside the map is solid; above and below it, empty.
   */
  public static final boolean blocked(int x, int y, int w, int h) {
    for (int r = (y - h) >> 4; r <= (y - 1) >> 4; r++) {
      for (int c = x >> 4; c <= (x + w - 1) >> 4; c++) {
        if (c < 0 || c >= columns) {
          return true;
        }
        if (r >= 0 && r < rows && map[r * columns + c] == '#') {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Bands of colour from r1, g1, b1 at the top to r2, g2, b2 at the bottom,
   * each step pixels high.
   */
  public static final void fillGradient(Graphics g, int x, int y, int w, int h,
          int r1, int g1, int b1, int r2, int g2, int b2, int step) {
    for (int i = 0; i < h; i += step) {
      g.setColor(r1 + (r2 - r1) * i / h, g1 + (g2 - g1) * i / h, b1 + (b2 - b1) * i / h);
      g.fillRect(x, y + i, w, step);
    }
  }
}
