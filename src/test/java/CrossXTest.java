/*
 * Tests for the CrossX Swing converter: each test launches the app, creates a one-second clip with
 * ffmpeg in a temporary folder, and drives the window by firing the "Convert File" action and
 * answering its file chooser and confirmation dialogs on the event thread. The test then checks
 * the console text and the output file. Each test gets a fresh window, which is disposed
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrossXTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  CrossX app;
  File clip;
  File output;

  @Before
  public void start() throws Exception {
    CrossX.main(new String[0]);
    // main builds the window on the event thread, which then writes the console's first line.
    SwingUtilities.invokeAndWait(() -> {});
    // A second empty task lets work queued by the first one finish, so the console line is present
    // before any test reads it.
    SwingUtilities.invokeAndWait(() -> {});
    for (Frame f : Frame.getFrames()) {
      if (f.isVisible() && f instanceof CrossX) app = (CrossX) f;
    }
    // The folder and file names contain spaces, and the test expects the output next to the input
    // with ".mp4" appended, as in "clip one.avi.mp4".
    clip = new File(tmp.newFolder("my clips"), "clip one.avi");
    output = new File(clip + ".mp4");
    // Needs ffmpeg on the PATH; lavfi makes a 160x120 test picture with a sine tone, and a nonzero
    // exit fails setup.
    Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120",
        "-f", "lavfi", "-i", "sine=d=1", clip.getPath()).inheritIO().start();
    assertEquals(0, p.waitFor());
  }

  @After
  public void close() {
    app.dispose();
  }

  /**
   * Depth-first search that checks c itself first and returns the first match, or null.
   */
  static <T> T find(Component c, Class<T> type) {
    if (type.isInstance(c)) return type.cast(c);
    if (c instanceof Container) {
      for (Component k : ((Container) c).getComponents()) {
        T found = find(k, type);
        if (found != null) return found;
      }
    }
    return null;
  }

  // Waits for a shown window that holds a component of the given type, such as a dialog.
  static <T> T shown(Class<T> type) throws InterruptedException {
    // Polls 100 times at 100 ms, giving about ten seconds.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        T found = w.isShowing() ? find(w, type) : null;
        if (found != null) return found;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no " + type.getSimpleName() + " shown");
  }

  String log() {
    return find(app, JTextArea.class).getText();
  }

  // Presses "Convert File" and chooses the file in the chooser that the program opens.
  void choose(File f) throws Exception {
    // invokeLater is used because the handler blocks on the modal chooser until a file is
    // approved.
    SwingUtilities.invokeLater(() -> app.actionPerformed(new ActionEvent(app.select, ActionEvent.ACTION_PERFORMED, "Convert File")));
    JFileChooser chooser = shown(JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(f); chooser.approveSelection(); });
  }

  // Waits for the conversion thread to log the line and enable the button again.
  void awaitEnd(String line) throws InterruptedException {
    // Waits up to about 30 seconds, because the line can appear before the button is enabled
    // again.
    for (int i = 0; i < 300 && !(log().contains(line) && app.select.isEnabled()); i++) Thread.sleep(100);
    assertTrue(log(), log().contains(line));
    assertTrue(app.select.isEnabled());
  }

  @Test
  public void startShowsWindow() {
    assertEquals("CrossX", app.getTitle());
    assertEquals("Convert File", app.select.getText());
    assertEquals("Console-Not Active\n", log());
  }

  @Test
  public void convertsChosenClip() throws Exception {
    choose(clip);
    awaitEnd("Conversion finished successfully.");
    assertTrue(output.length() > 0);
  }

  @Test
  public void onlyOkReplacesExistingOutput() throws Exception {
    Files.write(output.toPath(), "old".getBytes());
    choose(clip);
    JOptionPane cancel = shown(JOptionPane.class);
    SwingUtilities.invokeAndWait(() -> cancel.setValue(JOptionPane.CANCEL_OPTION));
    choose(clip);
    // Closing the window is the second way to decline; neither cancelling nor closing may
    // overwrite the file.
    Window question = SwingUtilities.getWindowAncestor(shown(JOptionPane.class));
    SwingUtilities.invokeAndWait(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
    // Drains the queue so any reaction to the close has run before the checks.
    SwingUtilities.invokeAndWait(() -> {});
    assertEquals("old", new String(Files.readAllBytes(output.toPath())));
    assertFalse(log().contains("Starting transcode..."));
  }

  @Test
  public void runReportsFailures() throws Exception {
    choose(tmp.newFile("not a video.txt"));
    awaitEnd("Conversion error. See above for details.");
    String dir = System.getProperty("user.dir");
    // A temporary root as user.dir is expected to make the run log an IOException; finally
    // restores it for later tests.
    System.setProperty("user.dir", tmp.getRoot().getPath());
    try {
      choose(clip);
      awaitEnd("ERR: java.io.IOException");
    } finally {
      System.setProperty("user.dir", dir);
    }
  }
}
