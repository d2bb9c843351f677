/*
 * Drives the plug-in on its default VGA chip, 640x480, through start-up, capture and auto-saving,
 * the setup dialogs, binning, regions drawn on the live panel, recording and its stops, time
 * stamps and the saved setup. Each test starts the plug-in through PluginTest, sets dialog fields
 * by their position, and checks the sizes, titles, files and messages that result. Saved paths
 * hold backslashes and are looked up as names in the working folder itself, which the folder
 * listing and getName calls below rely on.
 */
import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;

import java.awt.Choice;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.File;

import org.junit.Test;

/** The plug-in's jobs on the default stand-in camera, VGA 640x480 of type 0. */
public class SensiCamTest extends PluginTest {

  /**
   * Default must be deleted before Acquired, because File.delete removes only empty directories.
   * In the reverse order Acquired would stay, and the creation message would not appear.
   */
  @Test public void startMakesFoldersAndShowsChangingLiveFrames() throws Exception {
    new File("Acquired\\Default").delete();
    new File("Acquired").delete();
    run();
    assertTrue(message("Message").startsWith("Created the directories"));
    assertTrue(new File("Acquired").isDirectory() && new File("Acquired\\Default").isDirectory());
    GenericDialog gd = dialog("Camera Configuration");
    assertEquals("image type and output control", 2, gd.getChoices().size());
    press(gd, "OK");
    ImagePlus lp = live();
    assertEquals("PCO SensiCam VGA 640x480 live panel", lp.getTitle());
    assertSize(640, 480, lp);
    assertTrue(changes(lp));
  }

  @Test public void captureShowsAndSavesTheFrameAndTheButtonsStillAnswer() throws Exception {
    start(0);
    ImagePlus imp = capture();
    assertSize(640, 480, imp);
    // The title becomes the file path only some time after the window shows, so it is polled
    // before the file is read back.
    waitFor(() -> imp.getTitle().equals("Acquired\\Default\\ACQ00001.TIF"));
    ImagePlus saved = saved("Acquired\\Default\\ACQ00001.TIF");
    // Comparing the raw short arrays proves that the file holds the same 16-bit frame as the
    // window, not just the same size.
    assertArrayEquals((short[]) imp.getProcessor().getPixels(), (short[]) saved.getProcessor().getPixels());
    // Opening and cancelling a setup dialog after a capture checks that the live panel's buttons
    // still respond before the exit.
    press(setup("Capture Setup", "Capture Setup"), "Cancel");
    press(live().getWindow(), "Exit 'n Save Setup");
    ended();
  }

  @Test public void liveViewSetupRestartsTheRunningLiveView() {
    ImagePlus lp = start(0);
    // The mean before the change is the baseline. Setting numeric field 0 to 90 must raise it by
    // half again, which the running live view shows only if it restarted with the new value.
    double dim = lp.getStatistics().mean;
    GenericDialog gd = setup("LiveView Setup", "LiveView Setup");
    set(gd, 0, 90);
    press(gd, "OK");
    waitFor(() -> lp.getStatistics().mean > 1.5 * dim);
    assertTrue(changes(lp));
  }

  @Test public void startLiveViewRunsAgainAfterACapture() {
    ImagePlus lp = start(0);
    capture();
    // changes waits up to a second for any pixel change, so false here means the live panel
    // stopped updating after the capture.
    assertFalse(changes(lp));
    press(lp.getWindow(), "Start LiveView");
    assertTrue(changes(lp));
  }

  @Test public void captureSetupBinsTheFrameAndOneByOneReturnsToTheFullChip() {
    start(0);
    GenericDialog gd = setup("Capture Setup", "Capture Setup");
    // Choices 1 and 2 both at index 1 halve the capture to 320x240. Both back at index 0 restore
    // 640x480.
    choose(gd, 1, 1);
    choose(gd, 2, 1);
    press(gd, "OK");
    assertSize(320, 240, capture());
    gd = setup("Capture Setup", "Capture Setup");
    choose(gd, 1, 0);
    choose(gd, 2, 0);
    press(gd, "OK");
    assertSize(640, 480, capture());
  }

  @Test public void imageSavingSetupNamesTheNextFileAndWithoutAutoSaveNoneIsWritten() {
    start(0);
    GenericDialog gd = setup("ImageSaving Setup", "Save Files As");
    // Text fields 0 and 1 and numeric field 0 give folder Run, prefix T and serial 7, so the
    // capture is written as Acquired\Run\T00007.TIF.
    text(gd, 0, "Run");
    text(gd, 1, "T");
    set(gd, 0, 7);
    press(gd, "OK");
    ImagePlus imp = capture();
    waitFor(() -> imp.getTitle().equals("Acquired\\Run\\T00007.TIF"));
    assertSize(640, 480, saved("Acquired\\Run\\T00007.TIF"));
    gd = setup("ImageSaving Setup", "Save Files As");
    // With checkbox 0 off, the capture's title is just the folder. The serial shows 8 afterwards,
    // advanced once by the saved capture only, and T00008 must not exist.
    check(gd, 0, false);
    press(gd, "OK");
    assertEquals("Acquired", capture().getTitle());
    gd = setup("ImageSaving Setup", "Save Files As");
    assertEquals("8", field(gd, 0));
    press(gd, "Cancel");
    assertFalse(new File("Acquired\\Run\\T00008.TIF").exists());
  }

  @Test public void recordSequenceWritesItsFramesAtTheInterval() throws Exception {
    start(0);
    // This records three frames 1200 ms apart into Rec with prefix R. Serial 1 makes their names
    // R00001 to R00003.
    record(3, 1200, "R");
    press(live().getWindow(), "Record Sequence");
    assertEquals("TimeLapse Complete", message("Message"));
    long[] times = new long[3];
    for (int i = 0; i < 3; i++) {
      File f = new File("Acquired\\Rec\\R0000" + (i + 1) + ".TIF");
      assertSize(640, 480, saved(f.getName()));
      times[i] = f.lastModified();
    }
    // a file's time is the end of its saving, which varies by some ms; the old wait fell 200 short
    assertTrue(times[1] - times[0] >= 1200 - 50 && times[2] - times[1] >= 1200 - 50);
  }

  @Test public void recordingStopsOnBreakAndOnClosingItsWindow() throws Exception {
    start(0);
    // A hundred frames at 500 ms keep the recording running long enough to break. Waiting for
    // B00002 ensures at least two frames are saved first.
    record(100, 500, "B");
    ImageWindow w = recording();
    waitFor(() -> new File("Acquired\\Rec\\B00002.TIF").exists());
    press(w, "Break");
    String stopped = message("Message");
    assertTrue(stopped.startsWith("Sequence terminated by user"));
    // The count at the end of the message must equal the B files actually found in the working
    // folder, so it reports what was written, not what was asked for.
    assertEquals(new File(".").list((dir, name) -> name.startsWith("Acquired\\Rec\\B")).length + " images recorded",
        stopped.substring(stopped.lastIndexOf(", ") + 2));
    ImageWindow w2 = recording();
    // The closing event is sent on the event thread, as the window's close box would send it. It
    // must stop this second recording with the same message.
    edt(() -> w2.dispatchEvent(new WindowEvent(w2, WindowEvent.WINDOW_CLOSING)));
    assertTrue(message("Message").startsWith("Sequence terminated by user"));
    waitFor(() -> !w2.isShowing());
  }

  @Test public void anIntervalTooShortToFollowEndsTheRecording() throws Exception {
    start(0);
    // An interval of 0 ms cannot be kept. The recording ends after its first frame and says so in
    // an error dialog.
    record(5, 0, "S");
    press(live().getWindow(), "Record Sequence");
    String error = message("ImageJ");
    assertTrue(error, error.startsWith("Interval is too short to follow!") && error.endsWith(", 1 images recorded"));
  }

  @Test public void timeStampDrawsTheStopwatchOrTheCalendarTime() {
    start(0);
    // Both stamps must be drawn, and the calendar time must reach further right than the
    // stopwatch.
    int stopwatch = stampWidth(0), calendar = stampWidth(1);
    assertTrue(stopwatch > 0 && calendar > stopwatch);
  }

  @Test public void aRoiDrawnOnTheLivePanelSizesTheNextCaptures() {
    ImagePlus lp = start(0);
    drag(lp, 100, 100, 150, 150);
    press(dialog("Confirmation!"), "OK");
    // The 50x50 drag from 100,100 snaps to a 64x64 region at 96,96, and the captures take that
    // size.
    waitFor(() -> lp.getRoi().getBounds().equals(new Rectangle(96, 96, 64, 64)));
    assertSize(64, 64, capture());
    GenericDialog gd = setup("Capture Setup", "Capture Setup");
    set(gd, 1, 20);
    press(gd, "OK");
    // Changing numeric field 1 in Capture Setup leaves the drawn region in force.
    assertSize(64, 64, capture());
    drag(lp, 10, 10, 300, 300);
    // Cancelling the confirmation keeps the earlier 64x64 region.
    press(dialog("Confirmation!"), "Cancel");
    assertSize(64, 64, capture());
    // a block-wide rectangle in the chip's corner keeps to the chip
    drag(lp, 608, 448, 640, 480);
    // The 32x32 capture shows that a region reaching 640,480 is not pushed past the chip.
    press(dialog("Confirmation!"), "OK");
    assertSize(32, 32, capture());
  }

  @Test public void binningWarnsOverADrawnRoiAndItsCancelKeepsTheRoi() {
    ImagePlus lp = start(0);
    drag(lp, 100, 100, 150, 150);
    press(dialog("Confirmation!"), "OK");
    // Cancel must come first: it keeps the 64x64 region unbinned. OK then drops the region and
    // bins to 320x240, after which no region would be left to test Cancel.
    for (String answer : new String[] {"Cancel", "OK"}) {
      GenericDialog gd = setup("Capture Setup", "Capture Setup");
      choose(gd, 1, 1);
      choose(gd, 2, 1);
      press(gd, "OK");
      press(dialog("Warning"), answer);
      assertSize(answer.equals("OK") ? 320 : 64, answer.equals("OK") ? 240 : 64, capture());
    }
  }

  @Test public void exitSavesTheSetupForTheNextStartWhichBeginsAtTheFullChip() throws Exception {
    start(0);
    GenericDialog gd = setup("Capture Setup", "Capture Setup");
    // Binning is changed here too, yet the next start captures 640x480. Only field 1, 25, is
    // expected back.
    choose(gd, 1, 1);
    set(gd, 1, 25);
    press(gd, "OK");
    press(live().getWindow(), "Exit 'n Save Setup");
    ended();
    assertEquals(25, Prefs.get("pco.exposure0", 0), 0);
    ImagePlus lp = start(0);
    gd = setup("Capture Setup", "Capture Setup");
    assertEquals("25", field(gd, 1));
    press(gd, "Cancel");
    assertSize(640, 480, capture());
    // closing the live panel ends the plug-in too; then the saved setup is another camera's
    edt(lp.getWindow()::close);
    ended();
    // A different maxxres makes the saved setup look like another camera's, so field 1 shows 10
    // instead of the saved 25.
    Prefs.set("pco.maxxres", 1280);
    start(0);
    assertEquals("10", field(setup("Capture Setup", "Capture Setup"), 1));
  }

  @Test public void theColourReferenceOutside1To255IsRefusedWithTheColoursBackAt255() throws Exception {
    start(1);
    for (String title : new String[] {"LiveView Setup", "Capture Setup"}) {
      int red = title.startsWith("Live") ? 1 : 2; // after the exposure, or the delay and exposure
      GenericDialog gd = setup(title, title);
      set(gd, red, 100);
      set(gd, red + 2, red == 1 ? 0 : 256);
      // The red reference is 100 and the third field is 0 in live view or 256 in capture, each
      // outside 1 to 255. After the refusal, all three fields read 255.
      press(gd, "OK");
      assertEquals("Invalid Input", message("ImageJ"));
      gd = setup(title, title);
      assertEquals("255 255 255", field(gd, red) + " " + field(gd, red + 1) + " " + field(gd, red + 2));
      press(gd, "Cancel");
    }
  }

  @Test public void theLocksCarryTheLiveViewExposureAndLutToCaptureSetup() {
    start(2);
    for (boolean lock : new boolean[] {false, true}) {
      GenericDialog gd = setup("LiveView Setup", "LiveView Setup");
      set(gd, 0, lock ? 40 : 30);
      set(gd, 1, lock ? 200 : 100);
      // With the locks off, Capture Setup keeps 10, 0 and index 0 whatever live view had. With
      // checkboxes 0 and 2 on, it takes 40, 200 and choice index 1.
      choose(gd, 1, lock ? 1 : 0);
      check(gd, 0, lock);
      check(gd, 2, lock);
      press(gd, "OK");
      gd = setup("Capture Setup", "Capture Setup");
      assertEquals(lock ? "40 200 1" : "10 0 0",
          field(gd, 1) + " " + field(gd, 2) + " " + ((Choice) gd.getChoices().get(4)).getSelectedIndex());
      press(gd, "Cancel");
    }
  }

  /** Recording Setup: frames, interval, folder Rec, the prefix and serial 1. */
  static void record(int frames, int interval, String prefix) {
    // Fields go by position: numeric 0 holds the frames, 1 the interval and 2 the serial; text 0
    // holds the folder and 1 the prefix.
    GenericDialog gd = setup("Recording Setup", "Recording Setup");
    set(gd, 0, frames);
    set(gd, 1, interval);
    text(gd, 0, "Rec");
    text(gd, 1, prefix);
    set(gd, 2, 1);
    press(gd, "OK");
  }

  /** Presses Record Sequence and returns the recording window, once it has its Break button. */
  static ImageWindow recording() {
    ImagePlus imp = pressForImage("Record Sequence");
    // The window shows before its controls are added, so the test waits for the Break button and
    // not just the window.
    return waitFor(() -> imp.getWindow() != null && button(imp.getWindow(), "Break") != null ? imp.getWindow() : null);
  }

  /** Turns on the stopwatch (0) or calendar time (1) and returns how far right it is drawn in a capture. */
  static int stampWidth(int timing) {
    // The button label and the dialog title differ in case, so each is given as it stands.
    GenericDialog gd = setup("TimeStamp Setup", "Timestamp Setup");
    check(gd, 0, true);
    choose(gd, 0, timing);
    press(gd, "OK");
    ImagePlus imp = capture();
    int right = 0;
    // Only the top 40 rows are scanned for pixels equal to 4095. The largest x among them is the
    // width returned.
    for (int y = 0; y < 40; y++)
      for (int x = 0; x < 640; x++) if (imp.getProcessor().get(x, y) == 4095) right = Math.max(right, x);
    return right;
  }

  /** The plug-in's closing message, then the end of its thread, once it has saved the setup. */
  void ended() throws Exception {
    assertEquals("- Plugin Ended -", message("Message"));
    // join waits up to ten seconds, and isAlive then tells whether the plug-in's thread really
    // ended.
    plugin.join(10000);
    assertFalse(plugin.isAlive());
  }
}
