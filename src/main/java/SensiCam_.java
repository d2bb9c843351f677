/*
 * An ImageJ plugin that drives a camera through a native library. run initializes the camera,
 * opens a live window with a button panel, and then polls a shared command character in a loop
 * until exit. Button handlers on the event thread only set that character, and the loop thread
 * carries out the matching action: reconfiguring the camera, capturing one frame or recording a
 * timed sequence. Two configuration objects, one for full-chip live view and one for captures, are
 * packed into a 32-int array and sent to the camera whenever the loaded one changes. Their active
 * flags record which one is loaded. Settings persist between runs through ImageJ Prefs, and
 * captured images are saved as serially numbered TIFF files.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One instance lives for a whole session, because run blocks in its loop until exit. All fields
 * below are shared with the window, canvas and panel inner classes, which read and write them
 * directly.
 */
public class SensiCam_ implements PlugIn {
	
  /**
   ** PlugIn for ImageJ to communicate with PCO SensiCam cameras
  */
  
  static String szDllPathName=" ";
  static String szDllFileName=" ";
 
  /**
   * Native entry points in the library loaded by the static block. Callers treat any nonzero int
   * return as an error code, except StopCOC, whose result is ignored. InitCamera's array carries
   * the chip width at index 0 and the camera type at index 1. Each Acquire variant fills the array
   * passed to it, and the element type selects 16-bit, packed RGB or 8-bit data.
   */
  native int[] InitCamera();
  native int SetUpCamera(int[] iparams);
  native int RunCOCAsVIDEO(int mode);
  native int Acquire(short[] ipixels);
  native int Acquire8(byte[] ipixels);
  native int AcquireRGB(int[] ipixels);
  native int StopCOC();
  native int ReleaseCamera();
 
  /** constructor */
  public SensiCam_() {
  	// define arrays
    camtype = new String[4];
    // Labels indexed by camptr, which run picks from the width InitCamera reports. The order here
    // must match the cases of that switch.
    camtype[0] = "VGA 640x480";
    camtype[1] = "SVGA 1280x1024";
    camtype[2] = "QE 1376x1040";
    camtype[3] = "EM 1024x1002";
    // Rows are also indexed by camptr, and CaptureFrame passes the matching row to stampTime.
    timestyle = new int[4][3];     //font size, xlocation, ylocation
    timestyle[0][0]=14; timestyle[0][1]=10; timestyle[0][2]=7;      //for VGA
    timestyle[1][0]=24; timestyle[1][1]=20; timestyle[1][2]=50;      //for SVGA
    timestyle[2][0]=40; timestyle[2][1]=30; timestyle[2][2]=80;      //for QE
    timestyle[3][0]=30; timestyle[3][1]=30; timestyle[3][2]=50;      //for EM
    // Each value array pairs index by index with its label array: submodes with submodeitems,
    // hbins with hitems, vbins with vitems. Dialogs return the chosen index, and these arrays turn
    // it into the value sent to the camera. For example, vertical choice 4 becomes vbin 16.
    submodes = new int[2]; submodes[0]=0; submodes[1]=5;      //standard and cycle mode
    submodeitems = new String[2]; submodeitems[0] = "Standard"; submodeitems[1] = "Cycle";
    hbins = new int[4]; hbins[0] = 1; hbins[1] = 2; hbins[2] = 4; hbins[3] = 8;
    hitems = new String[4]; hitems[0] = " 1"; hitems[1] = " 2"; hitems[2] = " 4"; hitems[3] = " 8";
    vbins = new int[5]; vbins[0] = 1; vbins[1] = 2; vbins[2] = 4; vbins[3] = 8; vbins[4] = 16;
    vitems = new String[5]; vitems[0] = " 1"; vitems[1] = " 2"; vitems[2] = " 4"; vitems[3] = " 8"; vitems[4] = "16";
    // A COC's gain stores an index into one of these lists, chosen by chip width: 1376 uses
    // gqeitems, 1024 uses gemitems, and any other width uses gitems.
    gitems = new String[2]; gitems[0] = "normal"; gitems[1] = "extended";
    gqeitems = new String[3]; gqeitems[0] = "normal"; gqeitems[1] = "extended"; gqeitems[2] = "low light";
    gemitems = new String[9]; gemitems[0] = "2"; gemitems[1] = "5"; gemitems[2] = "10"; gemitems[3] = "20"; gemitems[4] = "50"; 
                            gemitems[5] = "100"; gemitems[6] = "200"; gemitems[7] = "500"; gemitems[8] = "1000"; 
    trigitems = new String[3]; trigitems[0] = "Internal/software"; trigitems[1] = "External rising edge"; 
                                                                 trigitems[2] = "External falling edge";
    titems = new String[2]; titems[0] = "StopWatch Timer"; titems[1] = "Calendar Time";
  	// The order of image_types is the imagetype index used by capturePanel and CaptureFrame: 0 is
  	// 16-bit, 1 is colour, 2 is 8-bit. An output_ctrl index becomes submode, and only camera type
  	// 0 is offered it.
  	image_types = new String[3]; image_types[0] = "16 bits BW"; image_types[1] = "24 bits Color"; image_types[2] = "8 bits BW";
  	output_ctrl = new String[4]; output_ctrl[0] = "sequential/busy out"; output_ctrl[1] = "simultanuous/busy out";
  	                             output_ctrl[2] = "sequential/exposing out"; output_ctrl[3] = "simultanuous/exposing out";
  	cnvitems = new String[2]; cnvitems[0] = "Linear conversion"; cnvitems[1] = "Logarithm lookup";
  	// These are defaults used if the start dialog is cancelled. run overwrites the three flags
  	// from Prefs before the camera is opened.
  	imagetype = 0; submode = 0;
  	autofit = true; explock = true; lutlock = true;
  	// Capture and live view hold separate COC objects, so each keeps its own exposure, binning and
  	// ROI. The only link between them is the copying done in inputLiveCOC.
  	ccoc = new COC(); fcoc = new COC();	fn = new fileName(); sq = new sequentialCapture(); sw = new stopWatch();
  }
  

  /** panel for displaying recorded or captured images */
  public class capturePanel {
    public Rectangle rect;
    public ImageProcessor ip;
    public ImagePlus imp;
    public CustomCanvas cc;
    /**
     * live is cleared to stop frame reads into this panel. windowFlag is cleared only when a
     * recording window closes, and timeLapse checks both flags.
     */
    public boolean live = true;
    public boolean windowFlag = true;
    
    /**
     * Allocates an image of exactly panelwidth by panelheight. The Acquire calls fill its pixel
     * array in place, so the size must equal the frame the camera is set up to deliver: full chip
     * for the live panel, ccoc.x by ccoc.y for captures. paneltype follows image_types, and any
     * value other than 0 or 1 gives 8-bit.
     */
    capturePanel(int paneltype, int panelwidth, int panelheight, String Title) {
      rect = new Rectangle(0, 0, panelwidth, panelheight);
      switch (paneltype) {
        case 0:
          ip = new ShortProcessor(rect.width, rect.height);
          break;
        case 1:
          ip = new ColorProcessor(rect.width, rect.height);
          break;
        default:
          ip = new ByteProcessor(rect.width, rect.height);
          break;
      } //switch
      imp = new ImagePlus(Title, ip);
      // Every panel gets the ROI-aware canvas. Its mouse handler acts only while a configuration
      // is loaded.
      cc = new CustomCanvas(imp);
    } //init
    
  }  //class capturePanel

   
  /** camera operation config, 
    * uses Preferences to store values for camera setup
  */
  
  private class COC {
  	public int mode = 0; //not used for the camera setup
  	public int submode = 0;
  	public int hbin = 1;
  	public int vbin = 1;
  	public int gain = 0;
  	public int trig = 0;
  	/**
  	 * Eight delay and exposure pairs. setupCOC always sends all eight, while for camera type 0 the
  	 * dialogs edit only index 0, labelled in ms; other types show all eight in ns.
  	 */
  	public int[] delay = new int[8];
  	public int[] exposure = new int[8];
  	/**
  	 * The ROI is held in 1-based, inclusive units of 32-pixel blocks, and x and y hold the
  	 * resulting frame size in pixels. For example, roix1 4 and roix2 10 cover columns 96 to 319, a
  	 * width of 224 at 1x1 binning.
  	 */
  	public int roix1, roix2, roiy1, roiy2;
  	public int x;
  	public int y;
  	public int imagetype;
  	public int red;
  	public int green;
  	public int blue;
  	public int minlut;
  	public int maxlut;
  	public int lutlin;
  	public int camtype; //camera type in initialization
  	public int maxxres, maxyres; //maximum resolution in initialization
  	public boolean active;
  	private COC() { 
  		delay[0]=0; 
  		exposure[0]=10; 
  		roix1=1; roix2=20; roiy1=1; roiy2=15; x=640; y=480;
  		imagetype = 0; red = 255; green = 255; blue = 255; minlut=0; maxlut = 4095;
  		lutlin = 0; camtype = 0; maxxres = 0; maxyres = 0; active = false;
  	}
  	/**
  	 * run calls this after loadPrefs. If the stored camera type or resolution differs from the
  	 * camera just found, all settings return to defaults so that values from another camera are
  	 * not sent. On a first run the stored values default to -1 and cannot match, so defaults are
  	 * used.
  	 */
  	public void  checkCamtype(int icamtype, int ix, int iy){
  		if( ix != maxxres || iy != maxyres || icamtype != camtype ) reset();
  		camtype = icamtype; maxxres = ix; maxyres = iy;
  	}
  	public void reset() {
  		mode = 0; submode = 0; hbin = 1; vbin = 1; gain = 0; trig = 0;
  		delay = new int[8]; exposure = new int[8]; exposure[0]=10; 
  		/* roi and image size are kept: run has set them to the full chip */
  		imagetype = 0; minlut=0; maxlut = 4095;
  		red = 255; green = 255; blue = 255; lutlin = 0;
  	}
  	public void loadPrefs() {
  		// Prefs stores doubles; the cast truncates. Roi and binning are not loaded: each start
  		// begins at the full chip with 1x1 binning.
  		mode = (int)Prefs.get("pco.mode", 0.0);
  		submode = (int)Prefs.get("pco.submode", 0.0);
  		gain = (int)Prefs.get("pco.gain", 0.0);
  		trig = (int)Prefs.get("pco.trig", 0.0);
  		delay[0] = (int)Prefs.get("pco.delay0", 0.0);
  		exposure[0] = (int)Prefs.get("pco.exposure0", 10.0);
  		delay[1] = (int)Prefs.get("pco.delay1", 0.0);
  		exposure[1] = (int)Prefs.get("pco.exposure1", 10.0);
  		delay[2] = (int)Prefs.get("pco.delay2", 0.0);
  		exposure[2] = (int)Prefs.get("pco.exposure2", 10.0);
  		delay[3] = (int)Prefs.get("pco.delay3", 0.0);
  		exposure[3] = (int)Prefs.get("pco.exposure3", 10.0);
  		delay[4] = (int)Prefs.get("pco.delay4", 0.0);
  		exposure[4] = (int)Prefs.get("pco.exposure4", 10.0);
  		delay[5] = (int)Prefs.get("pco.delay5", 0.0);
  		exposure[5] = (int)Prefs.get("pco.exposure5", 10.0);
  		delay[6] = (int)Prefs.get("pco.delay6", 0.0);
  		exposure[6] = (int)Prefs.get("pco.exposure6", 10.0);
  		delay[7] = (int)Prefs.get("pco.delay7", 0.0);
  		exposure[7] = (int)Prefs.get("pco.exposure7", 10.0);
  		red = (int)Prefs.get("pco.red", 255.0);
  		green = (int)Prefs.get("pco.green", 255.0);
  		blue = (int)Prefs.get("pco.blue", 255.0);
  		minlut = (int)Prefs.get("pco.minlut", 0.0);
  		maxlut = (int)Prefs.get("pco.maxlut", 65535.0);
  		lutlin = (int)Prefs.get("pco.lutlin", 0.0);
  		maxxres = (int)Prefs.get("pco.maxxres", -1.0);
  		maxyres = (int)Prefs.get("pco.maxyres", -1.0);
  		camtype = (int)Prefs.get("pco.camtype", -1.0);
  	}
  	/**
  	 * Writes under the same pco keys loadPrefs reads. Both ccoc and fcoc load from these keys, so
  	 * whichever object is saved seeds both at the next start.
  	 */
  	public void savePrefs(){
  		Prefs.set("pco.mode", mode);
  		Prefs.set("pco.submode", submode);
  		Prefs.set("pco.hbin", hbin);
  		Prefs.set("pco.vbin", vbin); 
  		Prefs.set("pco.gain", gain);
  		Prefs.set("pco.trig", trig);
  		Prefs.set("pco.delay0", delay[0]);
  		Prefs.set("pco.delay1", delay[1]);
  		Prefs.set("pco.delay2", delay[2]);
  		Prefs.set("pco.delay3", delay[3]);
  		Prefs.set("pco.delay4", delay[4]);
  		Prefs.set("pco.delay5", delay[5]);
  		Prefs.set("pco.delay6", delay[6]);
  		Prefs.set("pco.delay7", delay[7]);
  		Prefs.set("pco.exposure0", exposure[0]);
  		Prefs.set("pco.exposure1", exposure[1]);
  		Prefs.set("pco.exposure2", exposure[2]);
  		Prefs.set("pco.exposure3", exposure[3]);
  		Prefs.set("pco.exposure4", exposure[4]);
  		Prefs.set("pco.exposure5", exposure[5]);
  		Prefs.set("pco.exposure6", exposure[6]);
  		Prefs.set("pco.exposure7", exposure[7]);
  		Prefs.set("pco.roix1", roix1);
  		Prefs.set("pco.roix2", roix2);
  		Prefs.set("pco.roiy1", roiy1);
  		Prefs.set("pco.roiy2", roiy2);
  		Prefs.set("pco.red", red);
  		Prefs.set("pco.green", green);
  		Prefs.set("pco.blue", blue);
  		Prefs.set("pco.minlut", minlut);
  		Prefs.set("pco.maxlut", maxlut);
  		Prefs.set("pco.lutlin", lutlin);
  		/* camera type and resolution, compared at the next start */
  		Prefs.set("pco.camtype", camtype);
  		Prefs.set("pco.maxxres", maxxres);
  		Prefs.set("pco.maxyres", maxyres);
  	}
  } //camera operation mode
  
  /** settings for recording a sequence of images */
  private class sequentialCapture {
  	/** definitions for sequential capturing */
    public int number = 10;
    /**
     * timeLapse counts this from the moment a frame has been read, so the time to save each file
     * falls inside it.
     */
    public int interval = 1000;  //interval in ms
  }
   
  /** file name setup for saving/recording to file */
  private class fileName {
  	/** Names: including path */
    public String folder = "Default";
    public String prefix = "ACQ";
    public int imageNumber = 0;
    /**
     * Field initializers run in order, so imageNumber is 0 when this call formats it and 1
     * afterwards. A first save therefore uses serial 00001 unless a dialog sets the number.
     */
    public String pathName = setPathName(folder, prefix);
    public boolean autoSave = true;
    /**
     * Each call uses up one serial: it formats the current imageNumber to five digits and then
     * increments it. Folder Default, prefix ACQ and imageNumber 7 give
     * Acquired\Default\ACQ00007.TIF and leave 8. The path is relative, so it resolves against the
     * working directory.
     */
    public String setPathName(String Folder, String Prefix) {
      DecimalFormat serialNum = new DecimalFormat("00000");
      return "Acquired\\" + Folder + "\\" + Prefix + serialNum.format(imageNumber++) + ".TIF";
    } // void setPathName
  }
   
  /** user time stamp drawn into the image */
  private class stopWatch {
    public boolean timeStamp = false;
    public int select = 0;  // 0 -> Stopwatch, 1 -> CalendarTime
    public long startTime = System.currentTimeMillis();
    public long elapsedTime;
    public void resetStopWatch() {
      startTime = System.currentTimeMillis();
    }
    /**
     * Draws text into the pixel data itself, so the stamp is part of any saved file. Select 0
     * shows the time since startTime and select 1 the wall-clock date and time.
     */
    public void stampTime(ImageProcessor ip, int[] xstyle){
    	//xstyle: font size, xlocation and ylocation
      //draw time on the image
      DecimalFormat timeDisp = new DecimalFormat("00");
      Font font = new Font("SansSerif", Font.PLAIN, xstyle[0]);
      String s;
      ip.setFont(font);
      ip.setColor(4095);
      if(select == 0){
        // Worked example: 3,723,456 ms gives sec 3723 and hundredths 372345 − 372300 = 45. Then
        // min 62 and sec 3, then hour 1 and min 2, printed as 01:02:03.45.
        elapsedTime = System.currentTimeMillis() - startTime;
        int sec = (int)(elapsedTime/1000);
        int hundredths = (int)(elapsedTime/10) - 100*sec;
        int min = sec/60;
        sec -= min*60;
        int hour = min/60;
        min -= hour*60;
        s = timeDisp.format(hour) + ":" + timeDisp.format(min) + ":" + timeDisp.format(sec) + "." + timeDisp.format(hundredths);
      }
      else{
        GregorianCalendar calendar = new GregorianCalendar();
        // Calendar.MONTH counts from zero, hence the +1. Year, month and day are unpadded, while
        // hour, minute and second use two digits.
        s = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "-" + timeDisp.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + timeDisp.format(calendar.get(Calendar.MINUTE)) + ":" + timeDisp.format(calendar.get(Calendar.SECOND));
      }
      ip.moveTo(xstyle[1], xstyle[2]);
      ip.drawString(s);
    }
  }
  
  /**
   * Button handlers write this on the AWT event thread and run's loop reads it on the plugin
   * thread, so volatile makes each write visible to the loop. 'Q' ends the loop and ' ' means
   * idle.
   */
  private volatile char switchChar = 0; //used to switch states.
  
  /**
   * ccdwidth and ccdheight are overwritten from InitCamera. camptr indexes camtype and timestyle,
   * and cameratype decides which dialog fields appear.
   */
  int camptr, ccdwidth = 640, ccdheight = 480, cameratype = 0;
  String[] camtype;
  int[][] timestyle;
  /**
   * These remember the last dialog choices, so the capture dialog reopens on the previous binning
   * and shutter entries.
   */
  int hindex, vindex, subindex; //index for binning
  int[] submodes, hbins, vbins;
  String[] submodeitems, hitems, vitems, gitems, gqeitems, gemitems, 
                       trigitems, titems, image_types, output_ctrl, cnvitems;
  /**
   * imagetype is chosen once at start and used by every panel and by CaptureFrame, so all pixel
   * buffers share one type for the whole session.
   */
  int imagetype, submode;
  boolean autofit;
  boolean explock;
  boolean lutlock;
  COC ccoc;     //camera configuration for image capture
  COC fcoc;     //camera configuration for full chip liveview
  capturePanel lp;   //live panel for full chip liveview
  fileName fn;
  sequentialCapture sq;
  stopWatch sw;

/*****************************************************/
/* load the native DLL used by the functions above:  */
 
 
  // Load DLL libraryname
  // Note System.loadLibrary(libname) requires lib to be in java.library.path
  static {
  	// Loads the library by absolute path under the working directory: first from a plugins
  	// subfolder, then from the working directory itself if the first load throws any Error. An
  	// Error from the second attempt is not caught, so class initialization fails and the plugin
  	// cannot be created.
  	try {	
  		szDllPathName = System.getProperty("user.dir");
  		szDllFileName = szDllPathName;
 	  	szDllFileName += "\\plugins\\PCO\\SensiCamNative.dll";
  		System.load(szDllFileName);
  	}
 	  catch(Error e) { 
  		szDllPathName = System.getProperty("user.dir");
  		szDllFileName = szDllPathName;
	  	szDllFileName += "\\SensiCamNative.dll";
  		System.load(szDllFileName);
  	}
  }  

/*****************************************************/

  public void run(String arg) {
    int retcode = 0;
    int[] transfer = new int[32];
    String szpathName=" ";
    
  	//check the folder
    szpathName = IJ.getDirectory("startup");
    szpathName += "Acquired";
    File fd = new File(szpathName);	    	
  	
  	boolean success1;
  	success1 = fd.mkdir();
    szpathName += "\\Default";
  	fd = new File(szpathName);	    	
  	boolean success2;
  	success2 = fd.mkdir();
  	
  	// mkdir returns false when a folder already exists, so the message appears only when both
  	// folders were created by this run.
  	if( success1 & success2 ) {
    	IJ.showMessage("Created the directories \"Acquired\" and \n\"Acquired/Default\". All Images will be placed there.");
  	}

  	//register class with imagej
  	IJ.register(SensiCam_.class);

  	//load preferences from last run of this plugin
    fcoc.loadPrefs();
    // Both objects read the same stored keys, so the live configuration would otherwise inherit a
    // saved capture trigger. Forcing 0 keeps live view running without an external signal.
    fcoc.trig=0;//override any trigger for liveview
    ccoc.loadPrefs();

    // The boolean form of Prefs.get applies the given default when a key has never been stored.
    autofit = Prefs.get("pco.autofit", true);
    explock = Prefs.get("pco.explock", true);
    lutlock = Prefs.get("pco.lutlock", true);
 

    //initialize connection with SensiCam
    transfer = InitCamera();
    // The reported width alone identifies the camera model, and transfer[1] is kept as cameratype
    // for the dialogs.
    ccdwidth = transfer[0];
    cameratype = transfer[1];
    
    // The width selects the chip height, camptr and a full-chip ROI in 32-pixel blocks. A width of
    // 1376 gives 43 blocks, and a height of 1040 needs 33 blocks because 32 cover only 1024 rows.
    // The 640 case keeps COC's constructor defaults of 20 by 15 blocks.
    switch (ccdwidth) {
      case 640:
        ccdheight = 480;
        camptr = 0;
        break;
      case 1280:
        ccdheight = 1024;
        ccoc.x = 1280; ccoc.y = 1024; ccoc.roix2 = 40; ccoc.roiy2 = 32;
        fcoc.x = 1280; fcoc.y = 1024; fcoc.roix2 = 40; fcoc.roiy2 = 32;
        camptr = 1;
        break;
      case 1376:
        ccdheight = 1040;
        ccoc.x = 1376; ccoc.y = 1040; ccoc.roix2 = 43; ccoc.roiy2 = 33;
        fcoc.x = 1376; fcoc.y = 1040; fcoc.roix2 = 43; fcoc.roiy2 = 33;
        camptr = 2;
        break;
      case 1024:
        ccdheight = 1002;
        ccoc.x = 1024; ccoc.y = 1002; ccoc.roix2 = 32; ccoc.roiy2 = 32;
        fcoc.x = 1024; fcoc.y = 1002; fcoc.roix2 = 32; fcoc.roiy2 = 32;
        camptr = 3;
        break;
      default:
        // An unknown width is reported as the error code, and run returns before anything is
        // configured.
        retcode = ccdwidth;
        IJ.error("Initialzation error or camera type not supported, code:"+retcode+"     Sensicam_16bit exits");
        return;
    } //switch
   
    // Called after the switch has set the full-chip ROI, so a reset here keeps that ROI and x and
    // y.
    ccoc.checkCamtype(cameratype, ccdwidth, ccdheight);
    fcoc.checkCamtype(cameratype, ccdwidth, ccdheight);
    // Only on OK are the chosen image type and submode pushed into both configurations. Cancel
    // leaves each COC with its current values.
    if( initConfiguration(cameratype) ) {
    	ccoc.submode = submode; ccoc.imagetype=imagetype;
    	fcoc.submode = submode; fcoc.imagetype=imagetype;
    }
    // create the live panel for full chip live view
    lp = new capturePanel(imagetype, ccdwidth, ccdheight, "PCO SensiCam " + camtype[camptr] + " live panel");
    lp.imp.show();
    // The window wraps the live image and its button panel. From here on, user input reaches this
    // thread only through switchChar.
    new CustomWindow(lp);   //creates the control panel with Buttons

    // setup camera and run in video mode for full chip imaging
    if( !setupCOC(fcoc) ) { ReleaseCamera(); return; }
    retcode = RunCOCAsVIDEO(0);
    if(retcode != 0) {
      IJ.error("Error with RunCoc code:"+retcode);
      ReleaseCamera();
      return;
    }
    fcoc.active = true;

    // Space selects the default branch, which keeps reading live frames.
    switchChar = ' ';
    
    /************************** Program main Loop *******************/
    mainLoop: while (switchChar != 'Q') {

  		switch(switchChar){

  			// Restarts only when live view is not already running with fcoc loaded. It stops the
  			// current acquisition, loads fcoc and runs continuously, then marks fcoc as the loaded
  			// configuration.
  			case 'u':   // start Live view panel
  				switchChar = ' ';
  				if (!(fcoc.active && lp.live)){
  					StopCOC();
  					if( !setupCOC(fcoc) ) break mainLoop;
  					retcode = RunCOCAsVIDEO(0);
  					if(retcode != 0) {
  						IJ.error("Error with RunCoc code:"+retcode);
  						break mainLoop;
  					}
  					lp.live = true;
  					fcoc.active = true;
	  				ccoc.active = false;
  				}
	    		break;  		

			// New live settings are applied at once only while live view runs. Otherwise lp.live
			// is false, so the next 'u' reloads fcoc with them.
			case 'q':   //configure for Live View panel
		    	switchChar = ' ';
		    	if( inputLiveCOC() ) {  //liveview setup is OK
		    		if(lp.live) { //it is in the middle of liveview
		    			StopCOC();
		    			if( !setupCOC(fcoc) ) break mainLoop;
	  					retcode = RunCOCAsVIDEO(0);
	  					if(retcode != 0) {
		  					IJ.error("Error with RunCoc code:"+retcode);
		  					break mainLoop;
	  					}
	  					fcoc.active = true;
	  					ccoc.active = false;
					} //if
		    	} //if
				break;

			// Clearing lp.live stops the default branch from reading live frames. The camera is
			// reconfigured only when ccoc is not loaded. Capture Setup, a confirmed ROI and
			// switching to live view all clear ccoc.active to force this reload.
			case 'l':   //take image
				switchChar = ' ';
				//shut down liveview if it is in the middle of one
				lp.live = false;
	    	if( !ccoc.active ){  // change to ccoc for switching
  				StopCOC();
	  			if( !setupCOC(ccoc) ) break mainLoop;
	  			fcoc.active = false;
	  			ccoc.active = true;
	  		}
  				//trigger wait
	     	if(ccoc.trig != 0) IJ.showStatus("Waiting for trigger ......");
  				//gets one frame
  			retcode = RunCOCAsVIDEO(4);
  			if(retcode != 0) {
  				IJ.error("Error with RunCoc code:"+retcode);
  				break mainLoop;
  			}
  				//wait and take picture
	  		takeAPicture();
    		break;

			
			case 'b':
   			switchChar = ' ';
    		// The new settings reach the camera at the next capture or recording, because clearing
    		// ccoc.active makes those cases reload ccoc.
    		if( inputCaptureCOC() ) ccoc.active = false;		//configure for taking a snap shot
	    	break;				

			case 'j':   //time stamp setup
    		switchChar = ' ';
    		// Runs on this thread, so frames are not read while the dialog is open.
    		timeStamping(sw);
    		break;


			case 'c':   // save setup 
				switchChar = ' ';
				saveSetup();
				break;

			// Loads ccoc and starts continuous acquisition if needed, then timeLapse reads frames
			// at the ccoc size. Because lp.live ends false, live view stays off after the
			// recording until Start LiveView is pressed.
			case 's':   // recording
		    	switchChar = ' ';
		    	//shut down liveview if it is in the middle of one
		    if( !ccoc.active ){  // change to ccoc for switching
	    		if( !setupCOC(ccoc) ) break mainLoop;
					  				//make it live
  				retcode = RunCOCAsVIDEO(0);
  				if(retcode != 0) {
  					IJ.error("Error with RunCoc code:"+retcode);
  					break mainLoop;
  				}
  				lp.live = false;
  				ccoc.active = true; 
	  			fcoc.active = false;
	  		}
	  			//configuration is done in ccoc
	  		timeLapse();
	  		break;

			case 'g':				// recording setup
				switchChar = ' ';
				// Also reached without a button press, because failed saves in takeAPicture and
				// timeLapse set 'g'.
				seqSetup();
				break;

			// On an idle pass, one live frame is read per iteration while live, so the live rate
			// follows how fast Acquire returns. With live view off, the loop keeps polling
			// switchChar.
			default:
				//background live view 
				if(lp.live) {
		  		if (!CaptureFrame(lp, sw.timeStamp)){
    		    IJ.error("Can not get image for Liveview:"+retcode);
    		    switchChar = 'Q';
  		    } 	  			
	  		}
	  		break;
  	} //switch
  } // while loop

  // release camera
  retcode = ReleaseCamera();
	// If release fails, run returns here and no preferences are saved.
	if (retcode!=0){
	  IJ.error("Can not release camera:"+retcode);
	  return;
  }
  IJ.showMessage("- Plugin Ended -");
  fcoc.active = false;
	ccoc.active = false;
	// Only ccoc is saved. Because fcoc.loadPrefs reads the same keys, live view starts next time
	// from the last capture settings, with trig forced to 0 by run.
	ccoc.savePrefs();
  Prefs.set("pco.autofit", autofit);
  Prefs.set("pco.explock", explock);
  Prefs.set("pco.lutlock", lutlock);
} //run


/*
 * This function initializes the configuration dialog for the camera.
 */
 
  public boolean initConfiguration(int icamtype){
   	// Offers the image type for every camera and the output control only for camera type 0. Values
   	// come back in the order they were added, so the same condition guards both the add and the
   	// read. Returns true only on OK, after storing the indexes in imagetype and submode.
   	GenericDialog bgd = new GenericDialog("Camera Configuration", IJ.getInstance());
  	bgd.addMessage("Please select image type and camera output signal (if applicable).\nConfirm your choice by pressing OK; defaults accepted otherwise\n\n\n");
  	bgd.addChoice("       Image Type:", image_types, image_types[imagetype]);
  	if(icamtype == 0) bgd.addChoice("   Output Control:", output_ctrl, output_ctrl[submode]);
  	bgd.showDialog();
  	if( !bgd.wasCanceled() ){
   		imagetype = bgd.getNextChoiceIndex();
  		if(icamtype == 0) submode = bgd.getNextChoiceIndex();
 			return true;
 		}
 		else return false;
   } //initConfiguration


/*
 * This function asks for the file saving settings and saves them into 
 * structure fn of class fileName.
 */
  public boolean saveSetup(){
    // Nothing here reaches the camera. The serial number becomes the next imageNumber that
    // setPathName formats, and getNextNumber returns a double that the cast truncates.
    GenericDialog tgd = new GenericDialog("Save Files As", IJ.getInstance());
  	tgd.addStringField("Folder path: ImageJ\\Acquired\\", fn.folder);
  	tgd.addStringField("File Prefix:", fn.prefix);
  	tgd.addNumericField("Serial #:", fn.imageNumber, 0);
  	tgd.addCheckbox("Auto Save (for Single Capture):", fn.autoSave);
 		tgd.showDialog();
 		if( !tgd.wasCanceled() ){
  		fn.folder = tgd.getNextString();
  		fn.prefix = tgd.getNextString();
  		fn.imageNumber = (int)(tgd.getNextNumber());
  		fn.autoSave = tgd.getNextBoolean();
 			return true;
 		}
 		else return false;
  } // saveSetup

  
  
/*
 * This function saves the input values in the structure sq of the class
 * sequentialCapture and in fn. Returns true for success.
 */
  
  public boolean seqSetup(){
    // These fields edit the same fn used by single captures, so changing folder, prefix or serial
    // here also changes where Capture Image saves. timeLapse reads sq.
    GenericDialog jgd = new GenericDialog("Recording Setup", IJ.getInstance());
    jgd.addNumericField("Number of Frames:", sq.number, 0, 5, "");
    jgd.addNumericField("Interval(>Exposure+150 for full area):", sq.interval, 0, 10, "[ms]");
    jgd.addStringField("Folder path: ImageJ\\Acquired\\", fn.folder);
    jgd.addStringField("File Prefix:", fn.prefix);
    jgd.addNumericField("Serial #:", fn.imageNumber, 0);
    jgd.showDialog();
    if( !jgd.wasCanceled() ){
      sq.number = (int)jgd.getNextNumber();
      sq.interval = (int)jgd.getNextNumber();
      fn.folder = jgd.getNextString();
      fn.prefix = jgd.getNextString();
      fn.imageNumber = (int)(jgd.getNextNumber());
      return true;
    }
    else return false;
  } // seqSetup
  
  
  
/*
 * This function does basic error checking and saves the input values in
 * fcoc of the class COC. Returns true for success.
 */
  
  public boolean inputLiveCOC(){
  	// The fields depend on camera type, chip width and imagetype, and they are read back in the
  	// same order under the same conditions. Any change to the building half must be mirrored in
  	// the reading half.
  	GenericDialog bgd = new GenericDialog("LiveView Setup", IJ.getInstance());
		if(cameratype == 0) bgd.addNumericField("Exposure:", fcoc.exposure[0], 0, 10, "[ms]");
		else {
   		bgd.addNumericField("Exposure0:", fcoc.exposure[0], 0, 12, "[ns]");
   		bgd.addNumericField("Exposure1:", fcoc.exposure[1], 0, 12, "[ns]");
   		bgd.addNumericField("Exposure2:", fcoc.exposure[2], 0, 12, "[ns]");
   		bgd.addNumericField("Exposure3:", fcoc.exposure[3], 0, 12, "[ns]");
   		bgd.addNumericField("Exposure4:", fcoc.exposure[4], 0, 12, "[ns]");
   		bgd.addNumericField("Exposure5:", fcoc.exposure[5], 0, 12, "[ns]");
   		bgd.addNumericField("Exposure6:", fcoc.exposure[6], 0, 12, "[ns]");
   		bgd.addNumericField("Exposure7:", fcoc.exposure[7], 0, 12, "[ns]");
		}  	
		// The stored gain index must lie inside the list chosen here, because it also sets the
		// preselected entry.
		if(ccdwidth == 1376) bgd.addChoice("Digital Gain:", gqeitems, gqeitems[fcoc.gain]);
	  else if (ccdwidth == 1024) bgd.addChoice("Digital Gain:", gemitems, gemitems[fcoc.gain]);
		else bgd.addChoice("Digital Gain:", gitems, gitems[fcoc.gain]);
  	bgd.addCheckbox("Lock exposure time for Capture Setup", explock);
  	bgd.addCheckbox("Display Auto Fit", autofit);

		switch(imagetype) {
    case 1:
      bgd.addMessage("--Color Balance Control: input RGB components of a while reference");
      bgd.addNumericField("Red:", fcoc.red, 0);
      bgd.addNumericField("Green:", fcoc.green, 0);
      bgd.addNumericField("Blue:", fcoc.blue, 0);
       bgd.addCheckbox("Lock This Color Reference for Capture", lutlock);
      break;    
  	case 2:
  		bgd.addMessage("--Lookup Table Management--Choose Auto Lookup, or input values");
  		bgd.addNumericField("Minimum lut value:", fcoc.minlut, 0);
  		bgd.addNumericField("Maximum lut value:", fcoc.maxlut, 0);
  		bgd.addChoice("Conversion Mode:", cnvitems, cnvitems[fcoc.lutlin]);
  		bgd.addCheckbox("Lock This LUT for Capture", lutlock);
  		break;  		
  	default:
  		break;  		
   	} //switch

  	bgd.showDialog();
    if( !bgd.wasCanceled() ){
  		if(cameratype == 0) fcoc.exposure[0] = (int)bgd.getNextNumber();
  		else {
  			fcoc.exposure[0] = (int)bgd.getNextNumber();
  			fcoc.exposure[1] = (int)bgd.getNextNumber();
  			fcoc.exposure[2] = (int)bgd.getNextNumber();
  			fcoc.exposure[3] = (int)bgd.getNextNumber();
  			fcoc.exposure[4] = (int)bgd.getNextNumber();
  			fcoc.exposure[5] = (int)bgd.getNextNumber();
  			fcoc.exposure[6] = (int)bgd.getNextNumber();
  			fcoc.exposure[7] = (int)bgd.getNextNumber();
			  // Only cameras other than type 0 get their submode forced. For type 0, submode keeps
			  // the output control chosen at start.
			  fcoc.submode = 0; //must be standard mode for liveview	
  		}
		  fcoc.gain = bgd.getNextChoiceIndex();
    	explock = bgd.getNextBoolean();
  		autofit = bgd.getNextBoolean();
			switch(imagetype) {
        case 1:
          fcoc.red = (int)bgd.getNextNumber(); 
          fcoc.green = (int)bgd.getNextNumber();
          fcoc.blue = (int)bgd.getNextNumber();
          lutlock = bgd.getNextBoolean();
          // Each component must lie in 1..255. On failure all three reset to 255 and false is
          // returned, while the exposures, gain and flags read earlier stay stored.
          if(fcoc.red > 255 || fcoc.green > 255 || fcoc.blue > 255 ||
              fcoc.red <=0 || fcoc.green <=0 || fcoc.blue <=0) {
            IJ.error("Invalid Input");
            fcoc.red = 255; fcoc.green = 255; fcoc.blue = 255;
            return false;
          } else {
            // With the lock set, the capture configuration takes the same colour reference. The
            // lut branch below does the same for the lookup values.
            if (lutlock) { 
              ccoc.red = fcoc.red;
              ccoc.green = fcoc.green;
              ccoc.blue = fcoc.blue;
            }
          }
          break;    
      case 2:
       fcoc.minlut = (int)bgd.getNextNumber();
       fcoc.maxlut = (int)bgd.getNextNumber();
       fcoc.lutlin = bgd.getNextChoiceIndex();
       lutlock = bgd.getNextBoolean();
       if (lutlock) {
         ccoc.minlut = fcoc.minlut;
         ccoc.maxlut = fcoc.maxlut;
         ccoc.lutlin = fcoc.lutlin;
       }
   		 break;  		
   	  default:
        break;  		
      } //switch
      // From here on the two configurations share one exposure array, so exposure edits in either
      // dialog change both until reset replaces the array.
      if(explock) {
        ccoc.exposure = fcoc.exposure;  //capture shares the liveview exposure array
      } //if
      return true;
    } //if
    return false;
  }

  
  
/*
 * This function does basic error checking and saves the input values in
 * ccoc of the class COC. Returns true for success.
 */
  public boolean inputCaptureCOC(){
    // Builds the capture dialog from the same conditions used to read it back: camera type for
    // delays, exposures and fast shutter, chip width for gain, and imagetype for colour or lookup
    // fields. Returns true once ccoc holds the new values. ccoc.active is not touched here; the
    // caller clears it.
    GenericDialog bgd = new GenericDialog("Capture Setup", IJ.getInstance());
   	bgd.addChoice("Trigger mode:", trigitems, trigitems[ccoc.trig]);
    bgd.addChoice("Horizontal Bin:", hitems, hitems[hindex]);
    bgd.addChoice("  Vertical Bin:", vitems, vitems[vindex]);
   	if(cameratype == 0){
      bgd.addNumericField("Delay:", ccoc.delay[0], 0, 10, "[ms]");
      bgd.addNumericField("Exposure:", ccoc.exposure[0], 0, 10, "[ms]");
    } //if
    else {
      bgd.addNumericField("Delay0:", ccoc.delay[0], 0, 12, "[ns]");
      bgd.addNumericField("Exposure0:", ccoc.exposure[0], 0, 12, "[ns]");
      bgd.addNumericField("Delay1:", ccoc.delay[1], 0, 12, "[ns]");
      bgd.addNumericField("Exposure1:", ccoc.exposure[1], 0, 12, "[ns]");
      bgd.addNumericField("Delay2:", ccoc.delay[2], 0, 12, "[ns]");
      bgd.addNumericField("Exposure2:", ccoc.exposure[2], 0, 12, "[ns]");
      bgd.addNumericField("Delay3:", ccoc.delay[3], 0, 12, "[ns]");
      bgd.addNumericField("Exposure3:", ccoc.exposure[3], 0, 12, "[ns]");
      bgd.addNumericField("Delay4:", ccoc.delay[4], 0, 12, "[ns]");
      bgd.addNumericField("Exposure4:", ccoc.exposure[4], 0, 12, "[ns]");
      bgd.addNumericField("Delay5:", ccoc.delay[5], 0, 12, "[ns]");
      bgd.addNumericField("Exposure5:", ccoc.exposure[5], 0, 12, "[ns]");
      bgd.addNumericField("Delay6:", ccoc.delay[6], 0, 12, "[ns]");
      bgd.addNumericField("Exposure6:", ccoc.exposure[6], 0, 12, "[ns]");
      bgd.addNumericField("Delay7:", ccoc.delay[7], 0, 12, "[ns]");
      bgd.addNumericField("Exposure7:", ccoc.exposure[7], 0, 12, "[ns]");
      bgd.addChoice("Fast Shutter:", submodeitems, submodeitems[subindex]);
   	}
   	if(ccdwidth == 1376) bgd.addChoice("Digital Gain:", gqeitems, gqeitems[ccoc.gain]);
	  else if (ccdwidth == 1024) bgd.addChoice("Digital Gain:", gemitems, gemitems[ccoc.gain]);
		else bgd.addChoice("Digital Gain:", gitems, gitems[ccoc.gain]);
   	bgd.addCheckbox("Display Auto Fit", autofit);
		switch(imagetype) {
		case 1:
  		bgd.addMessage("--Color Balance Control: input RGB components of a while reference");
  		bgd.addNumericField("Red:", ccoc.red, 0);
  		bgd.addNumericField("Green:", ccoc.green, 0);
  		bgd.addNumericField("Blue:", ccoc.blue, 0);
  		break;  		
  	case 2:
  		bgd.addMessage("--Lookup Table Management--Choose Auto Lookup, or input values");
  		bgd.addNumericField("Minimum lut value:", ccoc.minlut, 0);
  		bgd.addNumericField("Maximum lut value:", ccoc.maxlut, 0);
  		bgd.addChoice("Conversion Mode:", cnvitems, cnvitems[ccoc.lutlin]);
  		break;  		
  	default:
  		break;  		
   	} //switch
  	bgd.showDialog();
    if( !bgd.wasCanceled() ){
   		// Trigger, binning, delays, exposures and gain are held in locals until the binning
   		// warning is answered, so declining leaves them unchanged. Colour, lookup and fast-shutter
   		// values are written to ccoc before that point.
   		int trigChoice = bgd.getNextChoiceIndex();
  		int hChoice = bgd.getNextChoiceIndex();
  		int vChoice = bgd.getNextChoiceIndex();
  		int delay0=0, exposure0=0, delay1=0, exposure1=0, delay2=0,exposure2=0,delay3=0,exposure3=0;
  		int delay4=0, exposure4=0, delay5=0, exposure5=0, delay6=0,exposure6=0,delay7=0,exposure7=0;
  		if(cameratype == 0) {
  			delay0 = (int)bgd.getNextNumber();
    		exposure0 = (int)bgd.getNextNumber();
  		}
  		else {
  			delay0 = (int)bgd.getNextNumber();
    		exposure0 = (int)bgd.getNextNumber();
    		delay1 = (int)bgd.getNextNumber();
    		exposure1 = (int)bgd.getNextNumber();    		
    		delay2 = (int)bgd.getNextNumber();
    		exposure2 = (int)bgd.getNextNumber();
    		delay3 = (int)bgd.getNextNumber();
    		exposure3 = (int)bgd.getNextNumber();
    		delay4 = (int)bgd.getNextNumber();
    		exposure4 = (int)bgd.getNextNumber();    		
    		delay5 = (int)bgd.getNextNumber();
    		exposure5 = (int)bgd.getNextNumber();
    		delay6 = (int)bgd.getNextNumber();
    		exposure6 = (int)bgd.getNextNumber();
    		delay7 = (int)bgd.getNextNumber();
    		exposure7 = (int)bgd.getNextNumber();    	
    		subindex = bgd.getNextChoiceIndex();
    		// The note appears only when switching from standard to cycle, not on every
    		// confirmation of cycle mode.
    		if(subindex == 1 && ccoc.submode == 0) IJ.showMessage("External trigger must be connected!");
    		ccoc.submode = submodes[subindex]; 
   		}
  		int gainChoice = bgd.getNextChoiceIndex();
  		autofit = bgd.getNextBoolean();
			switch(imagetype) {
			case 1:
  			ccoc.red = (int)bgd.getNextNumber(); 
  			ccoc.green = (int)bgd.getNextNumber();
  			ccoc.blue = (int)bgd.getNextNumber();
        // The same 1..255 rule as live view applies. A failure restores white, 255 for each
        // component, and returns before any of the values held in locals are stored.
        if(ccoc.red > 255 || ccoc.green > 255 || ccoc.blue > 255 ||
            ccoc.red <=0 || ccoc.green <=0 || ccoc.blue <=0) {
          IJ.error("Invalid Input");
          ccoc.red = 255; ccoc.green = 255; ccoc.blue = 255;
          return false;
        }
        break;  		
      case 2:
       ccoc.minlut = (int)bgd.getNextNumber();
       ccoc.maxlut = (int)bgd.getNextNumber();
       ccoc.lutlin = bgd.getNextChoiceIndex();
       break;  		
     	default:
     		break;  		
      } //swtich
    // binning resets the roi to the full chip, ask before dropping a smaller roi
    if(hChoice+vChoice>0) {
    	boolean chosen;
    	// True when the ROI is smaller than the full chip. Full chip is blocks 1 to width/32 by 1
    	// to height/32, except that the 1040 and 1002 chips span 33 and 32 block rows, one more
    	// than height/32.
    	if (ccoc.roix1>1 || ccoc.roiy1>1 || 
    	    ccoc.roix2<ccdwidth/32 || ccoc.roiy2<ccdheight/32 || 
    	    ccdheight==1040 && ccoc.roiy2<33 || ccdheight==1002 && ccoc.roiy2<32 ) {
    		chosen = IJ.showMessageWithCancel("Warning", "binning other than 1x1 invalidates any previous ROI setting,"+
                          	                     " Do you want to proceed?");
        if (!chosen) return false;
      }
    } //modify 

  	// Commits the held values, keeping hindex and vindex so the dialog reopens on these binning
  	// choices.
  	ccoc.trig = trigChoice;
  	ccoc.hbin = hbins[hChoice]; hindex = hChoice;
  	ccoc.vbin = vbins[vChoice]; vindex = vChoice;
  	if(cameratype == 0) {
  		ccoc.delay[0] = delay0;
   		ccoc.exposure[0] = exposure0;
   	}
   	else {
  		ccoc.delay[0] = delay0;
   		ccoc.exposure[0] = exposure0;
  		ccoc.delay[1] = delay1;
   		ccoc.exposure[1] = exposure1;
  		ccoc.delay[2] = delay2;
   		ccoc.exposure[2] = exposure2;
  		ccoc.delay[3] = delay3;
   		ccoc.exposure[3] = exposure3;
  		ccoc.delay[4] = delay4;
   		ccoc.exposure[4] = exposure4;
  		ccoc.delay[5] = delay5;
   		ccoc.exposure[5] = exposure5;
  		ccoc.delay[6] = delay6;
   		ccoc.exposure[6] = exposure6;
  		ccoc.delay[7] = delay7;
   		ccoc.exposure[7] = exposure7;
   	}
 		ccoc.gain = gainChoice;

  	// 1x1 binning keeps the roi, a rectangle drawn on the live panel included.
  	if(hindex+vindex > 0) {
 		// Full chip in blocks: the 1376 by 1040 camera gets 43 by 33 here, after the extra row
 		// below.
 		ccoc.roix1 = 1; ccoc.roiy1 = 1; ccoc.roix2 = ccdwidth/32; ccoc.roiy2 = ccdheight/32;
  	if(ccdheight==1040 || ccdheight==1002) ccoc.roiy2++;  //partial last block row
  	}
  	// Frame size: the roi's blocks clipped to the chip, divided by the binning. The full 1376x1040
  	// chip with hbin 4 gives 344, and with vbin 8 gives 130.
  	ccoc.x = (Math.min(ccoc.roix2*32, ccdwidth) - (ccoc.roix1-1)*32) / ccoc.hbin;
  	ccoc.y = (Math.min(ccoc.roiy2*32, ccdheight) - (ccoc.roiy1-1)*32) / ccoc.vbin;
	  return true;
  	} //if
  // Cancel leaves every ccoc field unchanged.
  return false;
  }

  /**
   * Only changes how CaptureFrame stamps later frames; nothing is sent to the camera.
   */
  public void timeStamping(stopWatch sw) {
    GenericDialog bgd = new GenericDialog("Timestamp Setup", IJ.getInstance());
    bgd.addCheckbox("Apply Time Stamp", sw.timeStamp);
    bgd.addChoice("Choice of Timing:", titems, titems[sw.select]);
    bgd.addMessage("------OK resets StopWatch timer each time--------");
    bgd.showDialog();
    if( !bgd.wasCanceled() ){
   		sw.timeStamp = bgd.getNextBoolean(); 
   		sw.select = bgd.getNextChoiceIndex(); 
   		// Switching to or confirming the stopwatch restarts it from zero, while calendar mode
   		// leaves startTime alone.
   		if( sw.select == 0)sw.resetStopWatch();
    }
  }

  /**
   * Records up to sq.number frames at the ccoc size into one panel and saves each frame as it
   * arrives, so the buffer is reused and each file holds one frame. The recording stops on Break,
   * on closing its window, or on a capture failure, save failure or interval overrun.
   */
  public void timeLapse() {
    int count = 1;
  	// The panel takes the ccoc frame size, which must match what the camera was set up for in the
  	// 's' case.
  	capturePanel tp = new capturePanel(imagetype, ccoc.x, ccoc.y, "Recording: " + fn.prefix); 
    tp.imp.show();
  	new TimeLapseWindow(tp); //creates control panel with a Break button
  	                         // to stop the recording
 
    while (tp.windowFlag && count++ <= sq.number && CaptureFrame(tp, sw.timeStamp)) {
	    // The interval starts once the frame is in the panel, so saving uses part of it. With an
	    // interval of 1000 ms and a 200 ms save, about 800 ms of waiting remain.
	    long time = System.currentTimeMillis();
	    long nextTime = time + sq.interval;
	    try {
        tp.imp.setTitle("Recording:" + fn.pathName);
	      // A false return from the save is turned into an exception so that both kinds of save
	      // failure share the handler below.
	      if (!autoSaveImage(tp.imp, fn)) throw new java.io.IOException();
	    }catch (Exception e) {
	      // A failed save, or any exception here, sends the main loop to the recording setup dialog,
	      // where folder and prefix can be changed.
	      switchChar = 'g';
	      tp.live = false;
	      IJ.showMessage("Cannot Save the Image on Disk");
	      return;
	    }
    // count has already moved one past the frame just taken, hence count − 1.
    IJ.showStatus((count - 1) + "/" + sq.number + " Captured");

    time = System.currentTimeMillis();
    if (!tp.live){	//user pushed the Abort button
	       IJ.showMessage("Sequence terminated by user, " + (count - 1) + " images recorded");
	      	break;
      	}	    
    // A save that overran the interval ends the recording rather than letting frames drift late.
    if (time >= nextTime) {
      IJ.error("Interval is too short to follow!" + (time - nextTime) + ", " + (count - 1) + " images recorded");
      break;
    	}
      int iwait = (int)(nextTime - time);
      // The wait is split into 500 ms steps so Break is noticed within half a second. A wait of
      // 1800 ms gives three steps and 300 ms more; a wait below 500 ms is done in one call.
      int iloop = iwait / 500;   //0.5 sec each loop  
      for(int i=0; i< iloop; i++) {
        if (!tp.live)break;
        IJ.wait(500);
      }
      if (tp.live) IJ.wait(iwait % 500);
      if (!tp.live){	    //user pushed the Abort button
        IJ.showMessage("Sequence terminated by user, " + (count - 1) + " images recorded");
        break;
      }
      nextTime += sq.interval;
    }//while
    // True after a full run, including when Break is pressed right after the last frame.
    if(count > sq.number) IJ.showMessage("TimeLapse Complete");
    tp.imp.hide();
  }
  
  /**
   * Each call builds a new panel, so every capture opens its own image window sized to ccoc.
   * Returns false only when the frame cannot be read or an exception is thrown; a failed save
   * still returns true.
   */
  public boolean takeAPicture() {

    capturePanel ap = new capturePanel(imagetype, ccoc.x, ccoc.y, "Acquired"); 

    try {
      if( !CaptureFrame(ap, sw.timeStamp) ) {
        IJ.error("Cannot Capture Frame.");
        return false;
      }
      ap.imp.show();
      if(fn.autoSave) {
        if (!autoSaveImage(ap.imp, fn) ){
          // A failed automatic save sends the main loop to the recording setup, where folder and
          // prefix can be changed.
          switchChar = 'g';
        }
        else ap.imp.setTitle(fn.pathName);
      }
    } catch (Exception e) {IJ.showMessage("Unexpected Error! ??"); return false;}
    return true; 
  }

  
  /**
   * Packs the configuration into the fixed 32-int layout SetUpCamera reads. ROI at 0 to 3, binning
   * at 4 and 5, delay and exposure pairs at 6 to 21, then gain, trigger, submode, image type, the
   * RGB reference and the lookup minimum, maximum and mode. mode, x and y are not sent. The
   * positions must not be reordered.
   */
  public boolean setupCOC(COC coc) {
        int errnum = 0; 
        int[] aiParams = new int[32];
        aiParams[0] = coc.roix1;
        aiParams[1] = coc.roix2;
        aiParams[2] = coc.roiy1;
        aiParams[3] = coc.roiy2;
        aiParams[4] = coc.hbin;
        aiParams[5] = coc.vbin;
        aiParams[6] = coc.delay[0];
        aiParams[7] = coc.exposure[0];
        aiParams[8] = coc.delay[1];
        aiParams[9] = coc.exposure[1];
        aiParams[10] = coc.delay[2];
        aiParams[11] = coc.exposure[2];
        aiParams[12] = coc.delay[3];
        aiParams[13] = coc.exposure[3];
        aiParams[14] = coc.delay[4];
        aiParams[15] = coc.exposure[4];
        aiParams[16] = coc.delay[5];
        aiParams[17] = coc.exposure[5];
        aiParams[18] = coc.delay[6];
        aiParams[19] = coc.exposure[6];
        aiParams[20] = coc.delay[7];
        aiParams[21] = coc.exposure[7];
        aiParams[22] = coc.gain;
        aiParams[23] = coc.trig;
  		aiParams[24] = coc.submode;
  		aiParams[25] = coc.imagetype;
  		aiParams[26] = coc.red;
  		aiParams[27] = coc.green;
  		aiParams[28] = coc.blue;
  		aiParams[29] = coc.minlut;
  		aiParams[30] = coc.maxlut;
  		aiParams[31] = coc.lutlin;
  		if ( (errnum = SetUpCamera(aiParams)) != 0 ) {
    	    IJ.error("Cannot Set up Camera. err="+errnum);
    	    return false;
    	}    	
    	return true;
  }

  
/*
 *@params cp - a capturePanel instance
 */ 
  public boolean CaptureFrame(capturePanel cp, boolean timeStamp) {
    // Chooses the Acquire variant from imagetype and casts the panel's pixel array to the matching
    // type. Every panel is built from the same imagetype, so the cast holds. getPixels returns the
    // image's own buffer, so the native call writes straight into the displayed image.
    int errnum;
    switch (imagetype) {
      case 0:
        short[] asPixels = (short[])cp.ip.getPixels();
        errnum = Acquire(asPixels);
        break;
      case 1:
        int[] aiPixels = (int[])cp.ip.getPixels();  
        errnum = AcquireRGB(aiPixels);
        break;
      default:
        byte[] abPixels = (byte[])cp.ip.getPixels();
        errnum = Acquire8(abPixels);
        break;
      } //switch 
  if (errnum != 0) {
    IJ.error("Cannot Capture frame. err="+errnum+" imagetype="+imagetype);
	return false;
  }
  // Autofit rescales the display before the stamp is drawn, so the text's pixel value does not
  // affect the display range.
  if(autofit) cp.ip.resetMinAndMax();
  if(timeStamp) sw.stampTime(cp.ip, timestyle[camptr]);
  cp.imp.updateAndDraw();
  return true;
  } //CaptureFrame
 
  /*
   * fs - tiff file saver
   * fn - file name 
   */
  private boolean autoSaveImage(ImagePlus imp, fileName fn) {
    // A fresh serial is taken before saving, so a failed save still uses up a number. Both a false
    // result and a thrown exception return false, which callers turn into the 'g' command.
    try {
      fn.pathName = fn.setPathName(fn.folder, fn.prefix);
      FileSaver fs = new FileSaver(imp);
      if (!fs.saveAsTiff(fn.pathName)) return false;
      IJ.showStatus("Saved as " + fn.pathName);
    } catch (Exception e) {
      IJ.showMessage("Cannot save files");
      return false;
    }
  	return true;
  }
 
 
  
  /**
   * Class that monitors control panel actions for live view
   */
  
  class CustomWindow extends ImageWindow implements ActionListener, WindowListener {
    private Button buttonY,buttonU,buttonC,buttonL,buttonB,buttonG,buttonJ,buttonS,buttonT,buttonQ;
    capturePanel cp;

    /**
     * Constructor
     *@param cp - a capturePanel instance
    */
    CustomWindow(capturePanel cp) {
        // super shows the live image through the ROI-aware canvas. The button panel is then laid
        // out beside it.
        super(cp.imp, cp.cc);
        this.cp = cp;
        setLayout(new FlowLayout());
        addPanel();
    }
    
    
    /**
     * Method that creates the layout and adds the components to the panel.
     */
    void addPanel() {
        Panel panel = new Panel();

        // Nine rows, one per button, with 30-pixel vertical gaps.
        panel.setLayout(new GridLayout(9,1,0,30));
        buttonQ = new Button("LiveView Setup");
        buttonQ.addActionListener(this);
        panel.add(buttonQ);
        
        buttonU = new Button("Start LiveView");
        buttonU.addActionListener(this);
        panel.add(buttonU);
		
		buttonB = new Button("Capture Setup");
        buttonB.addActionListener(this);
        panel.add(buttonB);

        buttonL = new Button("Capture Image");
        buttonL.addActionListener(this);
        panel.add(buttonL);		

        buttonG = new Button("Recording Setup");
        buttonG.addActionListener(this);
        panel.add(buttonG);
		
        buttonS = new Button("Record Sequence");
        buttonS.addActionListener(this);
        panel.add(buttonS);
        
		buttonJ = new Button("TimeStamp Setup");
        buttonJ.addActionListener(this);
        panel.add(buttonJ);		
		

        buttonC = new Button("ImageSaving Setup");
        buttonC.addActionListener(this);
        panel.add(buttonC);

		buttonT = new Button("Exit 'n Save Setup");
        buttonT.addActionListener(this);
        panel.add(buttonT);		

        add(panel);   
        pack();
    } //addpanel
    
    /**
     * Method invoked when the window is closed, ends the plugin.
     */
    public void windowClosed(WindowEvent e) {
      	// Closing the live window ends the session like the exit button: live reads stop and the
      	// main loop releases the camera and saves preferences.
      	lp.live = false;
        switchChar = 'Q';
    }
    /**
     * Method invoked when one of the buttons is clicked.
     */
    public void actionPerformed(ActionEvent e) {
        // Runs on the event thread and only records a command; the main loop performs it. A press
        // that matches none of the branches leaves switchChar unchanged.
        Object b = e.getSource();
        if (b==buttonU)
            switchChar = 'u';
        else if(b==buttonY)
            switchChar = 'y';
        else if(b==buttonC)
            switchChar = 'c';
        else if(b==buttonB)
            switchChar = 'b';
        else if(b==buttonJ)
            switchChar = 'j';
        else if(b==buttonG)
            switchChar = 'g';
        else if(b==buttonL)
            switchChar = 'l';
        else if(b==buttonS)
            switchChar = 's';
        else if(b==buttonQ)
            switchChar = 'q';
        else if(b == buttonT)
        	switchChar = 'Q';

      }
  } //class CustomWindow
 
  class CustomCanvas extends ImageCanvas {

  	CustomCanvas(ImagePlus imp) {
  		super(imp);
  	}

  	/**
  	 * Once ImageJ has finished the selection, a drawn rectangle can become the capture ROI, but
  	 * only while some configuration is loaded and only after the user confirms.
  	 */
  	public void mouseReleased(MouseEvent e) {
  		super.mouseReleased(e);
  		if( !(fcoc.active || ccoc.active) ) return;
  		// prior liveview, ROI for new capturing/recording setup
  		Roi roi = imp.getRoi();
  		if (roi == null) return;
  		Rectangle rect = roi.getBoundingRect();
  		boolean chosen = IJ.showMessageWithCancel("Confirmation!", 
  		                       "Accept this ROI for new capture/recording?");
  	  	if (chosen) {
			// Edges snap down to 32-pixel blocks and one block is added to each size. x 100 and
			// width 200 give t_x 3 and t_width 6, so x 96 and width 224, blocks 4 to 10. A width
			// of exactly 64 still becomes 96.
			int t_x = rect.x/32;   	  	
			int t_y = rect.y/32;
			int t_width = rect.width/32;
			int t_height = rect.height/32;
  	  		rect.x = t_x*32; rect.y = t_y*32; rect.width = (t_width+1)*32; rect.height = (t_height+1)*32;
  	  		// The chip's 1040 rows are 16 short of 33 blocks (1056), and its 1002 rows are 22
  	  		// short of 32 blocks (1024). A selection that reaches the partial last block row is
  	  		// trimmed to end at the chip edge, and the block count stays the same.
  	  		if ( ccdheight==1040 && (rect.y + rect.height > 1040) )	rect.height -= 16;     	  		
  	  		if ( ccdheight==1002 && (rect.y + rect.height > 1002) )	rect.height -= 22;
  	  		// A rectangle whose last block lies past the chip's right or bottom edge drops it.
  	  		if ( rect.x + rect.width > ccdwidth ) { rect.width -= 32; t_width--; }
  	  		if ( rect.y + rect.height > ccdheight ) { rect.height -= 32; t_height--; }
  	  		imp.setRoi(rect);
  	  		// Block indexes become the 1-based, inclusive form setupCOC sends. The frame size is
  	  		// the snapped rectangle, because binning drops to 1x1.
  	  		ccoc.roix1 = t_x+1; ccoc.roiy1 = t_y+1; ccoc.roix2 = t_x+t_width+1; ccoc.roiy2 = t_y+t_height+1;
  	  		ccoc.x = rect.width; ccoc.y = rect.height; 
  	  		ccoc.vbin=1; ccoc.hbin=1;
  	  		// Forces the next capture or recording to reload ccoc with this ROI.
  	  		ccoc.active = false;
  	  	}
  	} //mouserelease
  	
  	public void mouseExited(MouseEvent e) {
  		super.mouseExited(e);
  	} //mouseexit
  	
  	public void mousePressed(MouseEvent e) {
  		super.mousePressed(e);
  	} //mouse press
  } //class CustomCanvas

  /**
   * The recording window. Its Break button and close action change only flags on its own panel,
   * and timeLapse checks them between frames and during its waits.
   */
  class TimeLapseWindow extends ImageWindow implements ActionListener, WindowListener {
    private Button buttonU;
    capturePanel cp;

    /**
     * Constructor
     *@param cp - a capturePanel instance
    */
    TimeLapseWindow(capturePanel cp) {
        super(cp.imp, cp.cc);
        this.cp = cp;
        setLayout(new FlowLayout());
        addPanel();
    }
    
    /**
     * Method that creates the layout and adds the components to the panel.
     */
    void addPanel() {
        Panel panel = new Panel();

        panel.setLayout(new GridLayout(1,1,0,30));
        buttonU = new Button("Break");
        buttonU.addActionListener(this);
        panel.add(buttonU);
        
        add(panel);   
        pack();
    } //addpanel

    /**
     * Method invoked when the window is closing, stops the recording.
     */
    public void windowClosing(WindowEvent e) {
     	// Also clearing windowFlag makes the loop condition in timeLapse fail before another frame
     	// is read.
     	cp.live = false;
       	cp.windowFlag = false;   //ends the recording loop
    }
    /**
     * Method invoked when the Break button is clicked.
     */
    public void actionPerformed(ActionEvent e) {
        Object b = e.getSource();
        // Break clears live only, so timeLapse stops at its next live check, after the current
        // frame is saved.
        if (b==buttonU)
            cp.live = false;
      }
  } //class TimeLapseWindow

} //class SENSICAM_
