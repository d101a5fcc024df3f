import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless device, where the
 * canvas's loop runs on the display's thread as on a phone; keys and set-ups
 * go through that thread too.
 */
public class GameDriver {

  static GameCanvas canvas;

  static GameCanvas start() throws Exception {
    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Game"});
    until(() -> DisplayHelper.canvas != null);
    canvas = (GameCanvas) DisplayHelper.canvas;
    until(() -> canvas.loadStep == 3);
    return canvas;
  }

  /** Run r on the display's thread and wait for it. */
  static void onDisplay(Runnable r) throws Exception {
    Object done = new Object();
    synchronized (done) {
      Game.display.callSerially(() -> {
        r.run();
        synchronized (done) {
          done.notify();
        }
      });
      done.wait(5000);
    }
  }

  static void key(int code) throws Exception {
    onDisplay(() -> canvas.keyPressed(code));
  }

  /** Hold a key for ms milliseconds, then release it. */
  static void hold(int code, int ms) throws Exception {
    key(code);
    Thread.sleep(ms);
    onDisplay(() -> canvas.keyReleased(code));
  }

  /** Wait until the condition holds; fail after 10 seconds. */
  static void until(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }
}
