import static org.junit.Assert.*;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.MessageDialog;
import ij.gui.MultiLineLabel;
import ij.io.Opener;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the plug-in as ImageJ does, in a thread of its own with target/ImageJ as the working
 * folder, and works its windows and dialogs as a user would.
 */
public abstract class PluginTest {
  Thread plugin;

  @BeforeClass public static void imageJ() {
    if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
  }

  @Before public void fresh() {
    // no camera saved: the settings start from their defaults
    Prefs.set("pco.camtype", -1);
    Prefs.set("pco.autofit", true); Prefs.set("pco.explock", true); Prefs.set("pco.lutlock", true);
    new File("Acquired").mkdir(); new File("Acquired\\Default").mkdir();
    for (File f : new File(".").listFiles()) if (f.getName().endsWith(".TIF")) f.delete();
  }

  /** Exits the plug-in, answering what it still asks, before its windows are closed. */
  @After public void end() {
    for (int i = 0; i < 50 && plugin != null && plugin.isAlive(); i++) {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof Dialog && button(w, "OK") != null) press(w, "OK");
      if (livePanel() != null) press(livePanel().getWindow(), "Exit 'n Save Setup");
      IJ.wait(200);
    }
    WindowManager.closeAllWindows();
  }

  void run() {
    plugin = new Thread(() -> IJ.runPlugIn("SensiCam_", ""));
    plugin.start();
  }

  /**
   * Starts the plug-in with the image type (0 16-bit, 1 RGB, 2 8-bit) and returns its live panel
   * once frames come, when the buttons are answered.
   */
  ImagePlus start(int imageType) {
    int before = newest();
    run();
    GenericDialog gd = dialog("Camera Configuration");
    choose(gd, 0, imageType);
    press(gd, "OK");
    ImagePlus lp = waitFor(() -> livePanel() != null && livePanel().getID() < before ? livePanel() : null);
    assertTrue(changes(lp));
    return lp;
  }

  /** The newest live panel once its window has the control column, or null. */
  static ImagePlus livePanel() {
    ImagePlus live = null;
    for (int id : ids()) if (WindowManager.getImage(id).getTitle().endsWith("live panel")) live = WindowManager.getImage(id);
    return live != null && live.getWindow() != null && button(live.getWindow(), "Exit 'n Save Setup") != null ? live : null;
  }

  static ImagePlus live() {
    return waitFor(PluginTest::livePanel);
  }

  static int[] ids() {
    int[] ids = WindowManager.getIDList();
    return ids == null ? new int[0] : ids;
  }

  /** Presses a button of the live panel and returns the image window it opens. */
  static ImagePlus pressForImage(String label) {
    int before = newest();
    press(live().getWindow(), label);
    return waitFor(() -> newest() < before ? WindowManager.getImage(newest()) : null);
  }

  /** The ID of the newest image shown: ImageJ counts them down from -1. */
  static int newest() {
    int newest = 0;
    for (int id : ids()) newest = Math.min(newest, id);
    return newest;
  }

  static ImagePlus capture() {
    return pressForImage("Capture Image");
  }

  /** Presses a button of the live panel and returns the dialog it opens. */
  static GenericDialog setup(String label, String title) {
    press(live().getWindow(), label);
    return dialog(title);
  }

  /** Opens a TIFF file that the plug-in wrote into the working folder, or null. */
  static ImagePlus saved(String name) {
    return new File(name).exists() ? new Opener().openTiff("./", name) : null;
  }

  /** Whether the image's pixels change within a second. */
  static boolean changes(ImagePlus imp) {
    int before = Arrays.deepHashCode(new Object[] {imp.getProcessor().getPixels()});
    for (int i = 0; i < 20; i++) {
      IJ.wait(50);
      if (Arrays.deepHashCode(new Object[] {imp.getProcessor().getPixels()}) != before) return true;
    }
    return false;
  }

  /** Draws a rectangle on an image with the mouse, from corner to corner. */
  static void drag(ImagePlus imp, int x0, int y0, int x1, int y1) {
    ImageCanvas c = imp.getCanvas();
    EventQueue.invokeLater(() -> {
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, c.screenX(x0), c.screenY(y0), 1, false, MouseEvent.BUTTON1));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, c.screenX(x1), c.screenY(y1), 0, false, MouseEvent.NOBUTTON));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, c.screenX(x1), c.screenY(y1), 1, false, MouseEvent.BUTTON1));
    });
  }

  /** Dialog fields are set and read on the event thread, as a user's typing is: elsewhere AWT may deadlock. */
  static void edt(Runnable r) {
    try {
      EventQueue.invokeAndWait(r);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static void set(GenericDialog gd, int field, Object value) {
    edt(() -> ((TextField) gd.getNumericFields().get(field)).setText(String.valueOf(value)));
  }

  static void text(GenericDialog gd, int field, String value) {
    edt(() -> ((TextField) gd.getStringFields().get(field)).setText(value));
  }

  static void check(GenericDialog gd, int box, boolean state) {
    edt(() -> ((Checkbox) gd.getCheckboxes().get(box)).setState(state));
  }

  static void choose(GenericDialog gd, int choice, int index) {
    edt(() -> ((Choice) gd.getChoices().get(choice)).select(index));
  }

  static String field(GenericDialog gd, int field) {
    String[] text = new String[1];
    edt(() -> text[0] = ((TextField) gd.getNumericFields().get(field)).getText());
    return text[0];
  }

  @SuppressWarnings("unchecked")
  static <T extends Dialog> T dialog(String title) {
    return (T) waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return w;
      return null;
    });
  }

  /** Reads the text of the message dialog with the title and closes it with OK. */
  static String message(String title) throws Exception {
    Dialog d = dialog(title);
    Field label = MessageDialog.class.getDeclaredField("label"), lines = MultiLineLabel.class.getDeclaredField("lines");
    label.setAccessible(true);
    lines.setAccessible(true);
    String text = String.join("\n", (String[]) lines.get(label.get(d)));
    press(d, "OK");
    return text;
  }

  /** Presses the button as a click would; a dialog is waited for until it closes. */
  static void press(Container c, String label) {
    Button b = button(c, label);
    assertNotNull(label, b);
    EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
    if (c instanceof Dialog) waitFor(() -> !c.isShowing());
  }

  static Button button(Container c, String label) {
    for (Component k : c.getComponents()) {
      if (k instanceof Button && ((Button) k).getLabel().trim().equals(label)) return (Button) k;
      Button b = k instanceof Container ? button((Container) k, label) : null;
      if (b != null) return b;
    }
    return null;
  }

  static void assertSize(int width, int height, ImagePlus imp) {
    assertEquals(width + "x" + height, imp.getWidth() + "x" + imp.getHeight());
  }

  /** Polls every 50 ms for ten seconds until the value is neither null nor false. */
  static <T> T waitFor(Supplier<T> s) {
    for (int i = 0; i < 200; i++) {
      T t = s.get();
      if (t != null && !Boolean.FALSE.equals(t)) return t;
      IJ.wait(50);
    }
    throw new AssertionError("timed out");
  }
}
