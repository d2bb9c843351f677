/*
 * Runs the plug-in against the camera whose chip width the SENSICAM_WIDTH environment variable
 * gives, with HEIGHT derived from that width and zero marking a width the plug-in must refuse.
 * Tests that need a particular chip skip themselves with assumeTrue.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;

import org.junit.Test;

/** The start, and what depends on the chip, on the stand-in camera that SENSICAM_WIDTH and SENSICAM_TYPE pick. */
public class CameraTest extends PluginTest {
  /**
   * parseInt throws if SENSICAM_WIDTH is unset or not a number, so the class fails to load instead
   * of assuming a chip.
   */
  static final int WIDTH = Integer.parseInt(System.getenv("SENSICAM_WIDTH"));
  static final int HEIGHT = WIDTH == 1280 ? 1024 : WIDTH == 1376 ? 1040 : WIDTH == 1024 ? 1002 : 0;

  @Test public void startsWithALivePanelOfTheChipOrReportsTheCameraUnsupported() throws Exception {
    if (HEIGHT == 0) {
      run();
      assertTrue(message("ImageJ").contains("camera type not supported, code:" + WIDTH));
      plugin.join(10000);
      assertNull(WindowManager.getIDList());
    } else {
      run();
      GenericDialog gd = dialog("Camera Configuration");
      assertEquals("image type alone on camera type 1 and up", 1, gd.getChoices().size());
      press(gd, "OK");
      ImagePlus lp = live();
      assertTrue(lp.getTitle().contains(WIDTH + "x" + HEIGHT));
      assertSize(WIDTH, HEIGHT, lp);
    }
  }

  @Test public void captureSetupTakesEightExposuresAndBinsTheQEChip() {
    assumeTrue(WIDTH == 1376);
    start(0);
    GenericDialog gd = setup("Capture Setup", "Capture Setup");
    assertEquals("delays and exposures", 16, gd.getNumericFields().size());
    choose(gd, 1, 2);
    choose(gd, 2, 3);
    press(gd, "OK");
    assertSize(344, 130, capture());
  }

  @Test public void aRoiOnTheLastBlockRowEndsAtTheChip() {
    assumeTrue(HEIGHT == 1040 || HEIGHT == 1002);
    ImagePlus lp = start(0);
    drag(lp, 0, HEIGHT - 10, 40, HEIGHT - 1);
    press(dialog("Confirmation!"), "OK");
    // HEIGHT % 32 is the number of rows below the last whole 32-row block: 16 for 1040 and 10 for
    // 1002. The 40-column drag comes back 64 wide.
    assertSize(64, HEIGHT % 32, capture());
  }
}
