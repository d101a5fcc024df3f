import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Resources {

  public static Image splashImage, titleImage, hudImage, dialogImage;
  // Entries 0-9 of /i.pak: the sprite sheets (3 the items), 8 the HUD, 9 the dialog;
  // 10, the tiles, is LevelManager's
  public static Image[] images;
  public static final String versionText = "1.0.0";
  public static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_".toCharArray();

  // Sounds: 0 level complete, 1 level music, 2 scene music, 3 menu music
  public static Player[] sounds;
  public static boolean soundOn = true, musicOn = true, hintsOn = true, musicPlaying;

  private static String[] texts;
  private static String scoreStore;
  private static String[] scoreNames;
  private static int[] scoreValues;
  private static final String[] defaultNames = {"ACE  ", "BOLT ", "CLIFF", "DUSTY", "ECHO "};

  /**
   * Entry index of a pak resource: each entry is an int length and its bytes.
   */
  public static final byte[] readPak(String name, int index) throws IOException {
    DataInputStream in = new DataInputStream(Resources.class.getResourceAsStream(name));
    try {
      for (int i = 0; i < index; i++) {
        in.skipBytes(in.readInt());
      }
      byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      return bytes;
    } finally {
      in.close();
    }
  }

  /** Entry index of /i.pak as an image. */
  public static final Image readImage(int index) throws IOException {
    byte[] bytes = readPak("/i.pak", index);
    return Image.createImage(bytes, 0, bytes.length);
  }

  /**
   * A whole text resource, or null where there is none.
   */
  public static final String readText(String name) throws IOException {
    InputStream in = Resources.class.getResourceAsStream(name);
    if (in == null) {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[512];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    in.close();
    return new String(out.toByteArray(), "UTF-8");
  }

  /**
   * Text id from /texts.txt, whose lines are an id, a space and the text.
   */
  public static final String getText(short id) {
    if (texts == null) {
      texts = new String[128];
      try {
        String all = readText("/texts.txt");
        int start = 0;
        while (start < all.length()) {
          int end = all.indexOf('\n', start);
          if (end < 0) {
            end = all.length();
          }
          int space = all.indexOf(' ', start);
          if (space > start && space < end) {
            texts[Integer.parseInt(all.substring(start, space))] = all.substring(space + 1, end);
          }
          start = end + 1;
        }
      } catch (Exception e) {
      }
    }
    return (id >= 0 && id < texts.length && texts[id] != null) ? texts[id] : "";
  }

  public static final void loadImages(ProgressBar bar) throws IOException {
    images = new Image[10];
    for (int i = 0; i < images.length; i++) {
      if (i == 4 || i == 6) {
        // the title and the splash, which GameCanvas loads first
        continue;
      }
      images[i] = readImage(i);
      bar.advance(4);
    }
    hudImage = images[8];
    dialogImage = images[9];
  }

  public static final void loadSounds(ProgressBar bar) {
    sounds = new Player[22];
    for (int i = 0; i < sounds.length; i++) {
      try {
        sounds[i] = Manager.createPlayer(new ByteArrayInputStream(readPak("/s.pak", i)), "audio/x-wav");
      } catch (Exception e) {
        // no audio device: this sound stays silent
      }
      bar.advance(1);
    }
  }

  /**
   * Play sound i when sound is on; music (1, 2, 3) only when music is on,
   * after stopping the music that plays.
   */
  public static final void playSound(int i) {
    boolean music = i >= 1 && i <= 3;
    if ((music ? !musicOn : !soundOn) || sounds == null) {
      return;
    }
    if (music) {
      stopMusic();
    }
    try {
      sounds[i].start();
      if (music) {
        musicPlaying = true;
      }
    } catch (Exception e) {
    }
  }

  public static final void stopMusic() {
    for (int i = 1; sounds != null && i <= 3; i++) {
      try {
        sounds[i].stop();
      } catch (Exception e) {
      }
    }
    musicPlaying = false;
  }

  /**
   * Release the sounds and images; the splash stays for the loading screen
   * that follows.
   */
  public static final void freeResources() throws IOException {
    stopMusic();
    for (int i = 0; sounds != null && i < sounds.length; i++) {
      try {
        sounds[i].close();
      } catch (Exception e) {
      }
    }
    sounds = null;
    images = null;
    hudImage = dialogImage = null;
    System.gc();
    if (splashImage == null) {
      splashImage = readImage(6);
    }
  }

  /**
   * Open the top-score table of the given number of entries, writing the
   * default entries where the record store is new.
   */
  public static final void loadScores(String store, int entries) throws Exception {
    scoreStore = store;
    scoreNames = new String[entries];
    scoreValues = new int[entries];
    RecordStore rs = RecordStore.openRecordStore(store, true);
    try {
      if (rs.getNumRecords() == 0) {
        for (int i = 0; i < entries; i++) {
          scoreNames[i] = defaultNames[i % defaultNames.length];
          scoreValues[i] = (entries - i) * 20;
        }
        byte[] bytes = scoreBytes();
        rs.addRecord(bytes, 0, bytes.length);
      } else {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        for (int i = 0; i < entries; i++) {
          scoreNames[i] = in.readUTF();
          scoreValues[i] = in.readInt();
        }
      }
    } finally {
      rs.closeRecordStore();
    }
  }

  private static final byte[] scoreBytes() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < scoreNames.length; i++) {
      out.writeUTF(scoreNames[i]);
      out.writeInt(scoreValues[i]);
    }
    return bytes.toByteArray();
  }

  public static final String getScoreNames() {
    String s = "";
    for (int i = 0; i < scoreNames.length; i++) {
      s += (i + 1) + ". " + scoreNames[i] + "\n";
    }
    return s;
  }

  public static final String getScoreValues() {
    String s = "";
    for (int i = 0; i < scoreValues.length; i++) {
      s += scoreValues[i] + "\n";
    }
    return s;
  }

  /**
   * The place the score takes in the table, or -1 where it doesn't rank.
   */
  public static final int getScoreRank(int score) {
    for (int i = 0; i < scoreValues.length; i++) {
      if (score > scoreValues[i]) {
        return i;
      }
    }
    return -1;
  }

  public static final void addHighScore(int score, String name) {
    int rank = getScoreRank(score);
    if (rank == -1) {
      return;
    }
    for (int i = scoreValues.length - 1; i > rank; i--) {
      scoreNames[i] = scoreNames[i - 1];
      scoreValues[i] = scoreValues[i - 1];
    }
    scoreNames[rank] = name;
    scoreValues[rank] = score;
    try {
      RecordStore rs = RecordStore.openRecordStore(scoreStore, true);
      byte[] bytes = scoreBytes();
      rs.setRecord(1, bytes, 0, bytes.length);
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Save the level, lives and score.
   */
  public static final void saveProgress(Player2 player, byte level) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(level);
    out.writeByte(player.lives);
    out.writeInt(player.score);
    byte[] record = bytes.toByteArray();
    RecordStore rs = RecordStore.openRecordStore("tssave", true);
    try {
      if (rs.getNumRecords() == 0) {
        rs.addRecord(record, 0, record.length);
      } else {
        rs.setRecord(1, record, 0, record.length);
      }
    } finally {
      rs.closeRecordStore();
    }
  }

  /**
   * Restore the saved lives and score; the saved level, or -1 when there is
   * no save.
   */
  public static final byte loadProgress(Player2 player) throws Exception {
    RecordStore rs = RecordStore.openRecordStore("tssave", true);
    try {
      if (rs.getNumRecords() == 0) {
        return -1;
      }
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      byte level = in.readByte();
      player.lives = in.readByte();
      player.score = in.readInt();
      return level;
    } finally {
      rs.closeRecordStore();
    }
  }
}
