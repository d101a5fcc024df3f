/*
 * Walks one running MIDlet through loading, menus, settings, texts, the score table, exit and
 * sounds. The class starts the game once and has no @Before, so NAME_ASCENDING makes the job
 * numbers the run order. Each job begins where the last one left off, mostly at the main menu.
 * job19 leaves the MIDlet, so job20 only calls Resources directly.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest extends GameDriver {

  @Test
  public void job01_loadingAsksForZeroThenOpensTheMenu() throws Exception {
    assertEquals(canvas.stateLoading, canvas.state);
    assertNotNull(player());
    assertNotNull(Resources.hudImage);
    assertEquals(22, Resources.sounds.length);
    assertEquals("Press 0 to start", Resources.getText((short) 24));
    // Key 5 leaves the loading screen up, while 0 opens the main menu and releases the splash
    // image.
    key(Canvas.KEY_NUM5);
    assertEquals(canvas.stateLoading, canvas.state);
    key(Canvas.KEY_NUM0);
    until(() -> canvas.state == canvas.stateMenu);
    assertSame(canvas.mainMenuItems, canvas.currentMenuItems);
    assertNull(Resources.splashImage);
  }

  @Test
  public void job02_menuCursorWrapsAndSelects() throws Exception {
    assertEquals(0, canvas.menuCursor);
    // Starting from 0, key 2 wraps to the last item, key 8 wraps back to 0, and DOWN then moves to
    // 1.
    key(Canvas.KEY_NUM2);
    assertEquals(canvas.mainMenuItems.length - 1, canvas.menuCursor);
    key(Canvas.KEY_NUM8);
    key(Canvas.DOWN);
    assertEquals(1, canvas.menuCursor);
    // choose finds the cursor by item number, not by position; item 4 opens the score screen and
    // -7 leaves it.
    choose(4);
    assertEquals(canvas.stateScore, canvas.state);
    key(-7);
    assertEquals(canvas.stateMenu, canvas.state);
  }

  @Test
  public void job16_settingsToggleAndBackReturnsToTheOpener() throws Exception {
    choose(14);
    assertSame(canvas.toggleMenuItems, canvas.currentMenuItems);
    // Items 15, 16 and 17 together turn sound, music and hints off, and choosing 15 again turns
    // sound back on.
    choose(15);
    choose(16);
    choose(17);
    assertFalse(Resources.soundOn || Resources.musicOn || Resources.hintsOn);
    choose(15);
    assertTrue(Resources.soundOn);
    choose(20);
    assertSame(canvas.mainMenuItems, canvas.currentMenuItems);
    // from the pause menu, Back goes back to it
    onDisplay(() -> canvas.openMenu(false));
    onDisplay(() -> canvas.currentMenuItems = canvas.optionsMenuItems);
    choose(14);
    choose(20);
    assertSame(canvas.optionsMenuItems, canvas.currentMenuItems);
    // The main menu is put back for the jobs that follow.
    onDisplay(() -> canvas.currentMenuItems = canvas.mainMenuItems);
  }

  @Test
  public void job17_helpAndAboutShowTheirTexts() throws Exception {
    choose(6);
    assertEquals(canvas.stateText, canvas.state);
    assertEquals(Resources.getText((short) 37), canvas.message);
    key(Canvas.FIRE);
    assertEquals(canvas.stateMenu, canvas.state);
    choose(5);
    assertTrue(canvas.message.startsWith(Resources.getText((short) 0)));
    assertTrue(canvas.message.contains(Resources.versionText));
    key(-6);
    assertEquals(canvas.stateMenu, canvas.state);
  }

  @Test
  public void job18_highScoresAreKeptInTheRecordStore() throws Exception {
    assertEquals(-1, Resources.getScoreRank(0));
    // Ranks count from 0, so rank 2 for a score of 70 becomes the third line, 3. NEW.
    assertEquals(2, Resources.getScoreRank(70));
    Resources.addHighScore(70, "NEW  ");
    Resources.addHighScore(5, "LOW  ");
    // read back from the record store, as the next run does
    Resources.loadScores("tsbase", 5);
    String[] names = Resources.getScoreNames().split("\n");
    assertEquals(5, names.length);
    assertEquals("3. NEW  ", names[2]);
    assertEquals("70", Resources.getScoreValues().split("\n")[2]);
    // Opening with create set to false throws if tsbase was never written.
    RecordStore.openRecordStore("tsbase", false).closeRecordStore();
  }

  @Test
  public void job19_exitLeavesTheMidlet() throws Exception {
    choose(8);
    until(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Game.instance);
  }

  @Test
  public void job20_soundsHonourTheSettings() throws Exception {
    List<String> calls = new ArrayList<>();
    for (int i = 0; i < 22; i++) {
      int n = i;
      // Each proxy records the method name with its index and returns null.
      Resources.sounds[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
              new Class[]{Player.class}, (proxy, method, args) -> {
                calls.add(method.getName() + n);
                return null;
              });
    }
    Resources.soundOn = false;
    Resources.musicOn = true;
    Resources.playSound(4);
    Resources.playSound(1);
    // With sound off and music on, index 4 makes no call, while index 1 stops indexes 1 to 3
    // before starting 1.
    assertEquals("[stop1, stop2, stop3, start1]", calls.toString());
    assertTrue(Resources.musicPlaying);
    calls.clear();
    Resources.soundOn = true;
    Resources.musicOn = false;
    Resources.playSound(3);
    Resources.playSound(19);
    Resources.stopMusic();
    // With music off, index 3 makes no call and index 19 starts; stopMusic then stops 1 to 3 and
    // clears musicPlaying.
    assertEquals("[start19, stop1, stop2, stop3]", calls.toString());
    assertFalse(Resources.musicPlaying);
  }
}
