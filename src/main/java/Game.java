/*
 * Starts the game as a MIDlet: startApp shows the canvas kept in DisplayHelper, and exit stops the
 * music before telling the platform it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet {

  public static Game instance;
  public static Display display;

  public Game() {
    instance = this;
  }

  public final void startApp() {
    display = Display.getDisplay(this);
    // startApp runs again after each pause, so this check builds the canvas only once.
    if (DisplayHelper.canvas == null) {
      new GameCanvas();
    }
    display.setCurrent(DisplayHelper.canvas);
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
    Resources.stopMusic();
  }

  public final void exit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
