import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless device, where the
 * canvas's loop runs on the display's thread as on a phone; keys and set-ups
 * go through that thread too. Each test class has a JVM of its own.
 */
public class GameDriver {

  static GameCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Game"});
    until(() -> DisplayHelper.canvas != null);
    canvas = (GameCanvas) DisplayHelper.canvas;
    until(() -> canvas.loadStep == 3);
  }

  static Player2 player() {
    return GameCanvas.player;
  }

  /** Run r on the display's thread and wait for it; what it throws is thrown here. */
  static void onDisplay(Runnable r) throws Exception {
    Throwable[] thrown = new Throwable[1];
    Object done = new Object();
    synchronized (done) {
      Game.display.callSerially(() -> {
        try {
          r.run();
        } catch (Throwable t) {
          thrown[0] = t;
        }
        synchronized (done) {
          done.notify();
        }
      });
      done.wait(5000);
    }
    if (thrown[0] instanceof Error) {
      throw (Error) thrown[0];
    } else if (thrown[0] != null) {
      throw (Exception) thrown[0];
    }
  }

  static void key(int code) throws Exception {
    onDisplay(() -> canvas.keyPressed(code));
  }

  static void release() throws Exception {
    onDisplay(() -> canvas.keyReleased(0));
  }

  /** Hold a key for ms milliseconds, then release it. */
  static void hold(int code, int ms) throws Exception {
    key(code);
    Thread.sleep(ms);
    release();
  }

  /** Wait until the condition holds; fail after 20 seconds. */
  static void until(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(5);
    }
  }

  /** Choose an item of the menu that shows. */
  static void choose(int item) throws Exception {
    onDisplay(() -> {
      for (byte i = 0; i < canvas.currentMenuItems.length; i++) {
        if (canvas.currentMenuItems[i] == item) {
          canvas.menuCursor = i;
        }
      }
    });
    key(Canvas.FIRE);
  }

  /** Choose an item of the main menu and wait for play. */
  static void play(int item) throws Exception {
    onDisplay(() -> {
      canvas.state = canvas.stateMenu;
      canvas.currentMenuItems = canvas.mainMenuItems;
      canvas.currentMenuKind = 0;
    });
    choose(item);
    until(() -> canvas.state == canvas.stateGame);
  }

  /** Save a game at the level, with the lives and score. */
  static void save(int level, int lives, int score) throws Exception {
    onDisplay(() -> {
      player().newGame();
      player().lives = (byte) lives;
      player().score = score;
      try {
        Resources.saveProgress(player(), (byte) level);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  /** New game: level 1 plays, hints off. */
  static void newGame() throws Exception {
    Resources.hintsOn = false;
    play(1);
  }

  /** Stand the player at x, y, the camera on it. */
  static void put(int x, int y) throws Exception {
    onDisplay(() -> {
      player().moveTo(x, y);
      GameCanvas.centerCamera(x, y);
    });
    // a few frames bring what is in view into play
    Thread.sleep(250);
  }

  /** Put a new entity of the group and kind at x, y. */
  static GameObject spawn(int group, int kind, int x, int y, int health, int damage, int timer)
          throws Exception {
    GameObject[] made = new GameObject[1];
    onDisplay(() -> {
      byte i = LevelManager.spawn((byte) group, (byte) kind, (byte) 0, x, y, (byte) 1, (short) health,
              (byte) 0, (short) damage, (short) 5, (short) timer, (byte) 0);
      made[0] = (group == 1 ? LevelManager.enemies : group == 2 ? LevelManager.platforms
              : group == 3 ? LevelManager.items : LevelManager.objects)[i];
    });
    return made[0];
  }

  /** Walk until the player is within 4 pixels of x. */
  static void walkTo(int x) throws Exception {
    key(x > player().x ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
    until(() -> Math.abs(player().x - x) <= 4);
    release();
  }
}
