/*
 * Draws a loading bar filled in proportion to the steps done out of a fixed total; advance adds
 * steps, capped at the total.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {

  // Loading steps that fill the bar: 30 in GameCanvas, 4 an image, 1 a sound
  private static final short total = 30 + 8 * 4 + 22;
  private int x, y, width, height;
  private short done;

  public ProgressBar(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final void advance(int n) {
    done = (short) Math.min(total, done + n);
  }

  public final void draw(Graphics graphics) {
    graphics.setColor(0x000000);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(0x2593EC);
    // For example width 100 with 42 of 84 steps done fills 50 pixels.
    graphics.fillRect(x, y, width * done / total, height);
  }
}
