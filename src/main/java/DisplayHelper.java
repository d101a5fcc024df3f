import javax.microedition.lcdui.Canvas;

public final class DisplayHelper {

  // The canvas the MIDlet shows
  public static Canvas canvas;

  /**
   * Keep the canvas, which the MIDlet makes current once it has been built.
   */
  public static final void register(Canvas canvas) {
    DisplayHelper.canvas = canvas;
  }
}
