import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class FrontEndTest extends GameDriver {

  @BeforeClass
  public static void startGame() throws Exception {
    start();
  }

  @Test
  public void loadingEndsInTheMainMenu() {
    assertEquals(canvas.stateMenu, canvas.state);
    assertNotNull(Resources.hudImage);
    assertEquals("Loading...", Resources.getText((short) 25));
  }
}
