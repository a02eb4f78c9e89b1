/*
 * Drives a photo editor MIDlet. The constructor shows a splash screen and starts a worker thread
 * on run(), while init() loads texts, images, commands and screens and reports progress in
 * loadStage. Screen flow is a numbered state kept in the static currentState. Every move goes
 * through changeState, a synchronized compare-and-set that succeeds only when the caller's
 * expected state still holds. run() polls that state each tick, handles the startup and menu
 * states itself, and passes the rest to ScreenNavigator or NavigationController, which return the
 * sleep delay. commandAction maps soft keys onto the same guarded moves.
 */
package com.velrerix.PhotoEditor;

import com.benq.MIDlet;
import com.velrerix.Framework.utils.TextLoader;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Acts as the Runnable behind playThread and as the CommandListener of the canvas and the text
 * box. The screen objects built in the constructor and in init receive this instance and share its
 * fields, which have no locking apart from the synchronized changeState.
 */
public class EditorApp implements Runnable, CommandListener {
    /**
     * Holds the state that was current when interrupt() found stateTicks at zero and moved the
     * machine to state 911.
     */
    static short lastState;

    // Screen dimensions
    static short screenWidth = 130;
    /**
     * Stays 130 in this class; the splash is centred against these values, and addEditorCommands
     * compares the loaded image size with them.
     */
    static short screenHeight = 130;

    // Loading progress in percent
    public static byte loadStage = 0;
    String restoreFile;
    /**
     * Five int values written by initTables; because the array is static, all instances share one
     * table.
     */
    static int[] colorTable = new int[5];
    /**
     * Nine byte codes written by initTables, shared across instances because the array is static.
     */
    static byte[] reservedChars = new byte[9];
    /**
     * Sized to 200 in init, the same limit the TextBox is given as its maximum size.
     */
    char[] textChars;
    /**
     * Sized to 30 in init, the same capacity getTimestamp gives its own StringBuffer.
     */
    char[] timestampChars;
    String baseLen;
    String fileInfo;
    String dataLen;
    String scanBuf;
    int trackFlag;
    int viewMode;
    int verticalOffset;
    int frameIndex = 0;
    int scrollOffset = 0;
    int itemIndex = 0;
    int pageIndex = 0;
    int targetWidth;
    int targetHeight;
    int maxWidth;
    int maxHeight;
    int minWidth;
    int minHeight;
    int settingsIndex = 0;
    int progress;
    String titleText;
    String messageText;
    Image backgroundImage;
    public Image loading;
    int morphLevel = 0;
    int previousMorphLevel = 0;
    String inputText;
    String outputText;
    int doc = 130;
    int opn = 130;
    int selectedIndex;
    int pageStart;
    /**
     * Start index of the thumbnail page last loaded; -1 means none. The first moveSelection after
     * resetSelection therefore sees pageStart 0 differ from it and asks for a page load.
     */
    int loadedPage = -1;
    int drawnCursorIndex = -1;
    /**
     * Zeroed by every changeState call whose expected state is not 911, whether or not the move
     * succeeds. interrupt() takes its first branch only while this is zero, and this class itself
     * never increments it.
     */
    static int stateTicks;
    Image nullThumbImage;
    Image folderThumbImage;
    Image previewImage;
    Image arrowImage;
    Image aboutImage;
    Image pngIcon;
    Image jpgIcon;
    Image bmpIcon;
    Image folderIcon;
    Image nullIcon;
    Image gifIcon;
    Image amrIcon;
    Image mmcIcon;
    Image ffsIcon;
    Image mmcThumb;
    Image ffsThumb;
    Image amrThumb;
    Image cameraIcon;
    Image cameraThumb;
    Image efsIcon;
    Image efsThumb;
    /**
     * Toggled by enableAutoRefresh and disableAutoRefresh, and read through isAutoRefresh.
     */
    boolean autoRefresh = true;
    boolean savedFitToScreen;
    /**
     * Passed to editorCanvas.finishEdit in a second call in collage mode, after the call made with
     * the view-mode index.
     */
    byte collageLevel;
    private boolean started;
    /**
     * One-shot flag: setRefresh raises it, and consumeRefresh clears it on the first read that
     * finds it set.
     */
    boolean refreshRequested = false;
    /**
     * While true, run() only sleeps one tick per pass and skips all state handling.
     */
    private boolean paused;
    boolean audioMode = false;
    boolean modified = false;
    /**
     * Worker thread that executes run(); starting it is the constructor's last step.
     */
    public Thread playThread;

    // Current state of the screen state machine
    public static short currentState = -1;
    short cursorX = 0;
    short cursorY = 0;
    /**
     * Set by setAppState to its abortState argument when result code 3 sends the machine to state
     * 817.
     */
    static short abortTarget;
    /**
     * Set by setAppState to its retryState argument when result code 5 sends the machine to state
     * 818.
     */
    static short retryTarget;
    public static short returnState = -1;
    /**
     * Filled by leaveModeCommand with the state it left, and used by backCommand in state 751 to
     * return there.
     */
    public static short retryReturnState = -1;
    /**
     * Filled by startOverCommand with the state it left, and used by backCommand in state 749 to
     * return there.
     */
    public static short doneReturnState = -1;
    /**
     * Set to 2 by drawCommand before the move to state 611.
     */
    public static short paletteMode = -1;
    /**
     * Records the state that was current when run() found the editor unable to apply and scheduled
     * state 921.
     */
    public static short pendingState = -1;
    /**
     * Read by backCommand in state 645 to choose between leaving bluebox mode (644) and morph mode
     * (698).
     */
    public static short previousState = -1;
    short pathPointCount = 0;
    Displayable previousDisplay;
    /**
     * Start of the span measured by elapsedTime. resetTimer sets it and clears stopTime.
     */
    static long startTime;
    /**
     * Zero while the timer runs. stopTimer stores the stop moment so that elapsedTime stops
     * growing.
     */
    static long stopTime;
    Font titleFont;
    Font smallFont;
    int textX;
    int textY;
    EditorCanvas editorCanvas;
    /**
     * Obtained in the constructor. scheduleTransition, setAppState, pollDialog and run all
     * dereference it, so none of them may run before getInstance has returned.
     */
    static StateMachine stateMachine;
    PhotoCanvas canvas;
    PopupAlert popupAlert;
    FileBrowser fileBrowser;
    OptionsForm optionsForm;
    Form progressForm;
    CollageScreen collageScreen;
    CameraCapture camera;
    AudioRecorder recorder;
    MenuScreen mainMenu;
    MenuScreen secondMenu;
    TextBox textBox;
    Image overlayImage;
    Image maskImage;
    boolean selectionMode;
    boolean firstRun = true;
    boolean sizeFromMenu;
    boolean fromBrowser;
    boolean filterRequested;
    boolean editing;
    boolean saveExisting;
    boolean saveSelected;
    boolean editViewRequested;
    boolean imageLoaded;
    boolean zoomed;
    boolean textChanged;
    boolean drawing;
    boolean cropping;
    boolean blueboxMode;
    boolean morphMode;
    boolean multiSelect;
    boolean framed;
    /**
     * Two rows of coordinates. backCommand in state 735 reads row 0 as x and row 1 as y of the
     * point at index undoCount - 1.
     */
    int[][] pathPoints;
    int[][] redoPoints;
    /**
     * Number of recorded path points. With undoCount 3, backCommand in state 735 puts the cursor
     * on column 2 of pathPoints.
     */
    int undoCount = 0;
    boolean hasError;
    boolean collageMode;
    boolean notified;
    boolean editedFlag;
    short scaleStep;
    /**
     * Used as the folder part of the audio.amr path that deleteTempFiles removes.
     */
    String storageRoot;
    byte resolutionIndex;
    byte orientationIndex;
    byte qualityIndex = 0;
    /**
     * Starts at 1; loadSelectedImage passes it to editorCanvas.finishEdit as the view level.
     */
    byte viewModeIndex = 1;
    private boolean thumbnailView;
    /**
     * Static off-screen Bitmap created in the constructor at 321 by 321, then resized to the
     * screen size before the splash is drawn on it.
     */
    static Bitmap bitmap;
    /**
     * Two static int buffers of equal length, both allocated in init.
     */
    static int[] pixelBuffer;
    static int[] pixelBufferAlt;
    private TextLoader textLoader;
    byte[] scratch;
    /**
     * Stays null unless the BenQ-specific lookup in init succeeds. State 387 routes to 454 when it
     * is non-null and to 158 otherwise.
     */
    String commandLine = null;
    /**
     * Four frames, loaded in init in order from gear-anim1 to gear-anim4.
     */
    Image[] gearFrames = null;
    public int thumbnailSize;
    long lastKeyTime = 0L;
    String fileName;
    int retryCount = 0;
    /**
     * Static, so the last EditorApp constructed decides which MIDlet run() uses for error alerts
     * and which one loadVersion reads properties from.
     */
    public static PhotoEditor midlet;
    /**
     * Static Display of the MIDlet, fetched once in the constructor and used for every setCurrent
     * and getCurrent in this class.
     */
    private static Display display;
    /**
     * Shared by clearText and appendText; appendText returns the whole accumulated text, not only
     * the added part.
     */
    StringBuffer textBuffer;
    PixelRenderer bitmapGraphics;
    int compression = 80;
    int originX = 0;
    int originY = 0;
    public boolean helpShown;
    boolean imageReady = false;
    float aspectWidth;
    float aspectHeight;
    /**
     * Set together with aspectWidth and aspectHeight by setAspect as width divided by height;
     * computeSizes derives the size limits from it.
     */
    float aspectRatio;
    /**
     * Raised only by optionsCommand. While it is true, each run() tick calls
     * optionsForm.showScreen instead of any state handler, and this class never lowers it.
     */
    boolean optionsRequested;
    /**
     * Starts true. loadSelectedImage recomputes it from the orientation index and, in collage
     * mode, parks it in savedFitToScreen.
     */
    boolean fitToScreen = true;
    boolean undoAvailable = false;
    boolean memoActive = false;
    boolean dialogOpen = false;
    String sourcePath;
    String targetPath;
    boolean printMode;
    boolean clipArtMode;
    boolean frameMode;
    boolean iconMode;
    boolean shareMode;
    boolean memoMode;
    Gauge progressGauge;
    public Command fileJumpCommand;
    public Command morphLevelCommand;
    Command skipIntroCommand;
    Command applyCommand;
    public Command confirmCommand;
    public Command morphNowCommand;
    public Command insertCommand;
    public Command mergeCommand;
    public Command resizeCommand;
    public Command drawCommand;
    public Command loadCommand;
    public Command previousCommand;
    public Command leaveModeCommand;
    public Command startOverCommand;
    public Command closeCommand;
    public Command confirmOkCommand;
    public Command noCommand;
    public Command yesCommand;
    public Command emptyCommand;
    public Command resetCommand;
    public Command selectCommand;
    public Command backCommand;
    Command dismissCommand;
    Command cancelCommand;
    public Command filterCommand;
    public Command saveCommand;
    Command skipCommand;
    public Command rotateCommand;
    public Command viewModeCommand;
    public Command fullScreenCommand;
    public Command fontSizeCommand;
    public Command boxSizeCommand;
    public Command textColorCommand;
    public Command helpCommand;
    public Command helpTextCommand;
    public Command effectsListCommand;
    public Command pictureInfoCommand;
    public Command effectsCommand;
    public Command optionsCommand;
    public Command levelsCommand;
    public Command exitCommand;
    public Command keepCommand;
    public Command zoomCommand;
    public Command acceptCommand;
    public Command editTextCommand;
    public Command skipFileCommand;
    public Command selectListCommand;
    public Command selectionCommand;
    public Command paletteTitleCommand;
    public Command newPhotoCommand;
    public Command editViewCommand;
    public Command removePointsCommand;
    public Command stopCommand;
    Command captureCommand;
    Command zoomInCommand;
    Command zoomOutCommand;
    Command sharpenCommand;
    Command blurCommand;
    Command exportCommand;
    Command imagePickerCommand;
    Command pickImageCommand;

    static short menuState = -1;
    static byte nextPhase;
    static short nextState = -1;
    String version;
    String imagePath;
    String saveDir;
    String newFileName;
    String exportName;
    String exportPrefix;
    String pendingPath;
    String frame0Path;
    String frame1Path;
    String modifiedDate;
    String fileTitle;
    long fileSize;
    Image edgeImage;
    Image barImage;
    Image paletteImage;
    Image savedImage;
    Bitmap savedBuffer;
    Bitmap activeBuffer;
    int[][] morphPairs = new int[5][5];
    /**
     * Number of morph pairs in use. canDelete reports true whenever it is above zero, and
     * resetMorph sets it back to zero.
     */
    int morphPairCount;
    byte[] channelOffsets = new byte[6];
    int offsetTotal;
    int pickedColor;
    int selectedColor;
    int brushIndex;
    int formatIndex;
    int sourceWidth;
    int sourceHeight;
    int photoWidth;
    int photoHeight;
    int thumbWidth;
    int thumbHeight;
    int startX;
    int startY;
    int endX;
    int endY;
    int audioSeconds;
    int orientation;
    int sortMode;
    int selectedPhoto;
    int captureCount;
    short originalWidth;
    short originalHeight;
    float cellWidth;
    float cellHeight;
    boolean rotateCounterClockwise;
    boolean rotateClockwise;
    boolean firstPicked;
    boolean pathFull;
    boolean pathReady;
    boolean notifyPending;
    boolean titleFlag;
    boolean photoTaken;
    boolean captureDone;
    boolean captureStarted;
    boolean audioBusy;
    boolean autoOpen;
    boolean autoSave;
    boolean autoPreview;
    boolean previewPending;
    boolean previewReady;
    boolean previewVisible;
    boolean overlayVisible;
    boolean cropPending;
    boolean cropRequested;
    boolean preview;
    boolean pendingReset;
    boolean pendingDismiss;
    boolean pendingSave;
    boolean pendingUpdate;
    boolean canvasReady;
    boolean rescalePending;
    boolean resizePending;
    boolean loadAtViewSize;
    boolean whiteBackground;
    boolean checkerboardOn;
    boolean backgroundOn;
    boolean editable;
    boolean smallScreen;
    boolean modeOverride;
    boolean useAltMessage;
    boolean confirmationsOn;
    boolean resolutionChanged;
    boolean primaryOrientation;
    boolean cameraEntryHidden;
    boolean wallpaperPending;
    boolean showWarning;
    boolean confirmExit;
    boolean textReplaced;
    boolean pendingCancel;
    boolean openAfterSave;
    boolean resizeAfterSave;
    boolean editAfterSave;
    boolean exitAfterSave;
    boolean busy;

    public EditorApp(PhotoEditor photoEditor) {
        try {
            // midlet and display are static, so a second construction would overwrite them for
            // every caller.
            midlet = photoEditor;
            display = Display.getDisplay(photoEditor);
            // Starts the splash timer. State 387 in run() waits until elapsedTime reaches 3000 ms
            // from the latest resetTimer, and init calls resetTimer again.
            resetTimer();
            bitmap = new Bitmap(321, 321, true);
            canvas = new PhotoCanvas(this);
            bitmapGraphics = bitmap.getGraphics();
            bitmap.resize(screenWidth, screenHeight);
            bitmap.clear(-1);
            bitmap.getGraphics().fillRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), -16777216);
            Image image = Image.createImage("/res/splash_screen.png");
            // Centres the splash on the 130 by 130 screen: a 100 by 60 image lands at x (130 -
            // 100) / 2 = 15 and y (130 - 60) / 2 = 35.
            bitmapGraphics.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), (screenWidth - image.getWidth()) / 2,
                    (screenHeight - image.getHeight()) / 2, 0, false, -1);
            resetTimer();
            // Font.getFont(face, style, size) with 0 for the system face and 1 for bold; size 0 is
            // medium here and 8 is small for smallFont.
            titleFont = Font.getFont(0, 1, 0);
            smallFont = Font.getFont(0, 1, 8);
            // The canvas is put on screen before any state is set, so the splash stays visible
            // while the rest of startup proceeds.
            display.setCurrent(canvas);
            // currentState is still -1 at this point, so changeState(0, -1) succeeds and zeroes
            // stateTicks.
            changeState((short) 0, currentState);
            // Must come before scheduleTransition, which calls stateMachine.isIdle() and would
            // fail on a null reference.
            stateMachine = StateMachine.getInstance(this);
            // With currentState now 0, this is a guarded self-transition: prepare() runs only if
            // the state machine reports idle; otherwise nothing is prepared and the state stays 0.
            scheduleTransition(currentState, currentState);
            // Routes the canvas soft keys into commandAction.
            canvas.setCommandListener(this);
            // Started last because run() loops only while currentState is above -1; by now it is
            // 0, so the loop does not end at once.
            playThread = new Thread(this);
            playThread.start();
        } catch (Exception e) {
            // Any failure before the thread starts leaves no worker running; the MIDlet only shows
            // its error alert.
            photoEditor.showErrorAlert();
        }
    }

    public boolean init() {
        // Returns false if any step throws. loadStage is then left at the last value reached,
        // which shows how far loading got.
        boolean success = true;
        try {
            loadStage = 5;
            resetTimer();
            // Texts load before createCommands because every command label comes from
            // TextLoader.getText.
            textLoader = new TextLoader();
            textLoader.loadTexts();
            loadStage = 10;
            initTables();
            createCommands();
            loadStage = 15;
            // An image the size of the canvas, filled with the canvas background colour.
            backgroundImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
            Graphics graphics = backgroundImage.getGraphics();
            graphics.setColor(canvas.backgroundColor);
            graphics.fillRect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
            // Both pixel buffers are static and get the same length.
            pixelBuffer = new int[6724];
            loadStage = 17;
            pixelBufferAlt = new int[6724];
            loadStage = 20;
            aboutImage = Image.createImage("/res/about.png");
            nullThumbImage = Image.createImage("/res/nullThumb.png");
            folderThumbImage = Image.createImage("/res/thumbFolder.png");
            previewImage = Image.createImage("/res/pre.png");
            loadStage = 25;
            paletteImage = Image.createImage("/res/Pallete.png");
            // Prefix for the icon set: pngIcon resolves to /res/4_pngIcon.png, while efsIcon below
            // uses a fixed path outside this prefix.
            String iconPrefix = "/4_";
            pngIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("pngIcon.png").toString());
            jpgIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("jpgIcon.png").toString());
            bmpIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("bmpIcon.png").toString());
            nullIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("nullIcon.png").toString());
            gifIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("gifIcon.png").toString());
            amrIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("amrIcon.png").toString());
            cameraIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("cameraIcon.png").toString());
            mmcIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("MMC_icon.png").toString());
            ffsIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("FFS_icon.png").toString());
            efsIcon = Image.createImage("/res/efsIcon.png");
            folderIcon = Image.createImage(new StringBuffer().append("/res").append(iconPrefix).append("FOLDER.png").toString());
            loadStage = 35;
            amrThumb = Image.createImage("/res/amr_thumb.png");
            arrowImage = Image.createImage("/res/arrow.png");
            gearFrames = new Image[4];
            gearFrames[0] = Image.createImage("/res/gear-anim1.png");
            gearFrames[1] = Image.createImage("/res/gear-anim2.png");
            gearFrames[2] = Image.createImage("/res/gear-anim3.png");
            gearFrames[3] = Image.createImage("/res/gear-anim4.png");
            loading = Image.createImage("/res/please_wait.png");
            mmcThumb = Image.createImage("/res/MMC_thumb.png");
            ffsThumb = Image.createImage("/res/FFS_thumb.png");
            cameraThumb = Image.createImage("/res/camera_thumb.png");
            efsThumb = Image.createImage("/res/efsThumbIcon.png");
            loadStage = 42;
            canvas.hintImage = Image.createImage("/res/Pallete1.png");
            recorder = new AudioRecorder(this);
            loadStage = 50;
            // FileBrowser takes the canvas, which the constructor has already made.
            fileBrowser = new FileBrowser(this, canvas);
            loadStage = 53;
            popupAlert = new PopupAlert(this);
            loadStage = 55;
            optionsForm = new OptionsForm(this);
            loadStage = 58;
            // progressForm borrows optionsForm's back command and command listener, so optionsForm
            // has to be created first.
            progressForm = new Form("");
            progressForm.addCommand(optionsForm.backCommand);
            progressForm.setCommandListener(optionsForm);
            loadStage = 60;
            // Non-interactive gauge with maximum -1 (Gauge.INDEFINITE) and value 2
            // (Gauge.CONTINUOUS_RUNNING), which makes an endless busy indicator.
            progressGauge = new Gauge("", false, -1, 2);
            progressGauge.setLayout(51);
            loadStage = 64;
            mainMenu = new MenuScreen(this, 3);
            loadStage = 67;
            secondMenu = new MenuScreen(this, 1);
            // TextBox with a 200-character limit and constraint 0 (TextField.ANY). Registering
            // this listener sends its commands to commandAction.
            textBox = new TextBox("TextBox", " ", 200, 0);
            textBox.setCommandListener(this);
            optionsForm.loadSettings();
            // Runs after loadSettings, so thumbnailView starts false whatever the settings step
            // did.
            setThumbnailView(false);
            loadStage = 70;
            // Until this point editorCanvas is null, and run() checks for null before it calls
            // canApply.
            editorCanvas = new EditorCanvas(this);
            editorCanvas.applyScreenPreset();
            loadStage = 80;
            textChars = new char[200];
            timestampChars = new char[30];
            scratch = new byte[10];
            textBuffer = new StringBuffer(50);
            textBuffer.ensureCapacity(50);
            loadStage = 85;
            editorCanvas.setThickness(3);
            // The command line is only available on BenQ devices
            try {
                // Class.forName throws when the class is absent, so on other devices
                // getCommandLine is never reached and commandLine stays null.
                Class.forName("com.benq.MIDlet");
                commandLine = MIDlet.getCommandLine();
            } catch (Exception e) {
                commandLine = null;
            }
            // Half the height difference: an initial height of 160 and a current height of 140
            // give (160 - 140) / 2 = 10.
            verticalOffset = (canvas.initialHeight - canvas.getHeight()) / 2;
            loadStage = 88;
            loadStage = 20;
            loadStage = 94;
            // Clears any key and action recorded on the canvas during loading, so no stale input
            // reaches the first screen.
            canvas.keyCode = -1;
            canvas.action = -1;
            System.gc();
            loadStage = 100;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    void initTables() {
        try {
            // Only writes fixed values into the two static arrays; any exception is printed and
            // swallowed.
            colorTable[0] = 0;
            colorTable[1] = -1;
            colorTable[2] = -65536;
            colorTable[3] = -16711936;
            colorTable[4] = -16776961;
            reservedChars[0] = 46;
            reservedChars[1] = 34;
            reservedChars[2] = 47;
            reservedChars[3] = 92;
            reservedChars[4] = 63;
            reservedChars[5] = 32;
            reservedChars[6] = 42;
            reservedChars[7] = 58;
            reservedChars[8] = 10;
        } catch (Exception e) {
            System.out.println("Exception in array intialization+e");
        }
    }

    public boolean isThumbnailView() {
        return thumbnailView;
    }

    public void setThumbnailView(boolean newValue) {
        this.thumbnailView = newValue;
    }

    public byte getResolutionIndex() {
        return resolutionIndex;
    }

    public void setResolutionIndex(byte newValue) {
        resolutionIndex = newValue;
    }

    public byte getOrientationIndex() {
        return orientationIndex;
    }

    public void setOrientationIndex(byte newValue) {
        orientationIndex = newValue;
    }

    public byte getQualityIndex() {
        return qualityIndex;
    }

    public void setQualityIndex(byte newValue) {
        this.qualityIndex = newValue;
    }

    public byte getViewModeIndex() {
        return viewModeIndex;
    }

    public void setViewModeIndex(byte newValue) {
        this.viewModeIndex = newValue;
    }

    /**
     * Loads the selected image for editing and moves to the screen that fits the current mode.
     */
    void loadSelectedImage(String path, int width, int height) throws Exception {
        // The reset happens outside the try; either way, any exception reaches the caller.
        editorCanvas.reset(false);
        try {
            // imageReady is cleared before loading, and nothing in this method sets it back to
            // true.
            imageReady = false;
            // On success, the canvas region width returns to its initial value, movement speed is
            // set to 6, and the zoom and edited flags are cleared.
            if (editorCanvas.loadImage(path, width, height)) {
                canvas.regionWidth = canvas.initialWidth;
                canvas.maxMoveSpeed = 6.0F;
                zoomed = false;
                editedFlag = false;
                // Orientation index 0 turns fit-to-screen on; any other index turns it off.
                if (getOrientationIndex() == 0) {
                    fitToScreen = true;
                } else {
                    fitToScreen = false;
                }
                // Collage mode keeps the chosen fit in savedFitToScreen and forces fitting on.
                // State 158 in run() restores the saved value when collage mode ends.
                if (collageMode) {
                    savedFitToScreen = fitToScreen;
                    fitToScreen = true;
                }
                editorCanvas.finishEdit(getViewModeIndex(), fitToScreen);
                // The mode checks run in order, so bluebox wins over morph and morph over collage
                // when several flags are set. Each mode moves from whatever state is current to
                // its own state.
                if (blueboxMode) {
                    changeState((short) 679, currentState);
                } else if (morphMode) {
                    changeState((short) 699, currentState);
                } else if (collageMode) {
                    // Collage mode finishes the edit a second time, with collageLevel instead of
                    // the view-mode index.
                    editorCanvas.finishEdit(collageLevel, fitToScreen);
                    changeState((short) 858, currentState);
                } else {
                    // Only plain editing marks imageLoaded and moves to state 38.
                    imageLoaded = true;
                    changeState((short) 38, currentState);
                }
            } else {
                // On a failed load, the alert returns to the canvas, imageLoaded is cleared and
                // the machine moves to state 828.
                showAlert(TextLoader.getText(212), TextLoader.getText(185), canvas, AlertType.ERROR, null);
                imageLoaded = false;
                changeState((short) 828, currentState);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Switches to the next state only if the state machine is still in the expected state.
     */
    static synchronized boolean changeState(short nextState, short expectedState) {
        // Every call except those expecting state 911 zeroes stateTicks, even when the comparison
        // below fails.
        if (expectedState != 911) {
            stateTicks = 0;
        }
        // Compare-and-set on the shared state: changeState(419, 348) moves only when the state is
        // 348, and otherwise returns false and leaves it untouched. Because the method is static
        // synchronized, two threads cannot interleave between the test and the write.
        if (expectedState == currentState) {
            currentState = nextState;
            return true;
        }
        return false;
    }

    public void showCanvas() {
        display.setCurrent(canvas);
    }

    public boolean isCanvasCurrent() {
        if (display.getCurrent() == canvas) {
            return true;
        }
        return false;
    }

    PhotoCanvas getCanvas() {
        return canvas;
    }

    public void createPreviewScreen() {
        collageScreen = new CollageScreen(this);
    }

    void resetTimer() {
        startTime = System.currentTimeMillis();
        stopTime = 0;
    }

    long elapsedTime() {
        // After stopTimer the result is frozen: start 1000 and stop 4000 give 3000 on every later
        // call. While stopTime is zero, the result keeps growing.
        return (stopTime != 0 ? stopTime : System.currentTimeMillis()) - startTime;
    }

    void stopTimer() {
        stopTime = System.currentTimeMillis();
    }

    void setAspect(short width, short height) {
        aspectWidth = width;
        aspectHeight = height;
        // Float division, so a zero height yields infinity or NaN rather than an exception.
        aspectRatio = aspectWidth / aspectHeight;
        // Every new aspect also resets scaleStep to -6.
        scaleStep = -6;
    }

    public void computeSizes() {
        try {
            // The largest size fits within 320 by 240 at aspectRatio. Ratio 4/3 gives 320 by 240.
            // Ratio 1 gives 320 by 320, which exceeds 240 in height, so it becomes 240 by 240.
            maxWidth = 320;
            // If setAspect was never called, aspectRatio is 0.0 and this division yields infinity.
            // The cap then gives 240 high by 0 wide, and no exception reaches the catch.
            maxHeight = (int) (maxWidth / aspectRatio);
            if (maxHeight > 240) {
                maxHeight = 240;
                maxWidth = (int) (maxHeight * aspectRatio);
            }
            // The smallest size keeps both sides at least 5. Ratio 2 gives width 5 and height 2,
            // which is below 5, so the size becomes 10 wide by 5 high; ratio 0.5 gives 5 by 10
            // directly.
            minWidth = 5;
            minHeight = (int) (minWidth / aspectRatio);
            if (minHeight < 5) {
                minHeight = 5;
                minWidth = (int) (minHeight * aspectRatio);
            }
        } catch (Exception e) {
        }
    }

    void applyOptions(int width, int height) {
        optionsForm.clampSize(this, width, height);
    }

    public void run() {
        // The loop runs until currentState drops to -1 or below; the shutdown steps after it then
        // run on this same thread.
        while (currentState > -1) {
            try {
                // While paused, nothing is handled; the thread wakes once per tick only to recheck
                // the flag.
                if (isPaused()) {
                    Thread.sleep(Timing.TICK);
                    continue;
                }
                // Default sleep for this tick; the delegated handlers may return a different
                // value.
                int delay = Timing.TICK;
                // When the editor exists but cannot apply and the state machine is idle, the
                // current state is saved in pendingState and state 921 is scheduled. Only state
                // 171 keeps its cancel command.
                if (editorCanvas != null && !editorCanvas.canApply() && stateMachine.isIdle()) {
                    pendingState = currentState;
                    if (pendingState != 171) {
                        canvas.removeCommand(cancelCommand);
                    }
                    scheduleTransition((short) 921, currentState);
                }
                // As long as optionsRequested is set, the options screen takes this tick instead
                // of any state handler.
                if (optionsRequested) {
                    optionsForm.showScreen(currentState);
                } else if (currentState != 0 && currentState != 387 && currentState != 158
                        && currentState != 419 && currentState != 18 && currentState != 3) {
                    // States from 600 up are handled by the second handler
                    if (currentState >= 600) {
                        // Both handlers receive the state and the default delay, and return the
                        // delay to sleep.
                        delay = NavigationController.getInstance(this).handleState(currentState, delay);
                    } else {
                        delay = ScreenNavigator.getInstance(this).processState(currentState, delay);
                    }
                } else {
                    switch (currentState) {
                        case 0:
                            // Startup waits for the state machine's result: code 4 moves on to
                            // 387, and code 5 moves to 818 with 499 remembered as the retry
                            // target. No abort target is given.
                            setAppState((short) 0, (short) 387, (short) 499, (short) -1);
                            canvas.requestRepaint();
                            break;
                        case 3:
                            // Once both navigator singletons exist, only the repaint flag is
                            // raised. Before that, the canvas is forced on screen and repainted
                            // directly.
                            if (ScreenNavigator.isInstanceCreated() && NavigationController.isCreated()) {
                                canvas.needsRepaint = true;
                            } else {
                                if (display.getCurrent() != canvas) {
                                    display.setCurrent(canvas);
                                }
                                canvas.requestRepaint();
                            }
                            // isReady always returns true, so state 3 moves to 912 on its first
                            // tick.
                            if (isReady()) {
                                changeState((short) 912, (short) 3);
                            }
                            break;
                        case 18:
                            // Keeps the main menu on screen in state 18, showing it again if
                            // something else took the display.
                            if (display.getCurrent() != mainMenu) {
                                display.setCurrent(mainMenu);
                            }
                            break;
                        case 158:
                            if (collageMode) {
                                // Leaving a collage restores the fit setting saved in
                                // loadSelectedImage.
                                fitToScreen = savedFitToScreen;
                            }
                            // Clears the selection, all canvas commands and the bluebox, morph and
                            // collage modes before showing the start menu and moving to 419.
                            setSelectionMode(false);
                            removeAllCommands();
                            morphMode = false;
                            blueboxMode = false;
                            collageMode = false;
                            mainMenu.showStartMenu();
                            changeState((short) 419, (short) 158);
                            break;
                        case 387:
                            // Keep the splash screen visible for at least three seconds
                            while (elapsedTime() < 3000L) {
                                // Busy-waits and repaints on each pass instead of sleeping;
                                // elapsedTime counts from the latest resetTimer.
                                canvas.requestRepaint();
                            }
                            System.gc();
                            // With a command line present the flow goes to 454; otherwise it
                            // follows the menu path through 158.
                            changeState(commandLine != null ? (short) 454 : (short) 158, (short) 387);
                            canvas.setFullScreenMode(false);
                            // Only 454 needs the state machine prepared, and
                            // scheduleTransition(454, 454) does that if the machine is idle.
                            if (currentState == 454) {
                                scheduleTransition(currentState, currentState);
                            }
                            canvas.removeCommand(backCommand);
                            break;
                        case 419:
                            // 419 shows the menu and hands over to 18, which keeps it shown.
                            display.setCurrent(mainMenu);
                            changeState((short) 18, (short) 419);
                            break;
                        default:
                            break;
                    }
                }
                // Sleeps for the delay chosen above, which is Timing.TICK unless a handler
                // returned another value.
                Thread.sleep(delay);
            } catch (Exception e) {
                // Any exception in a tick shows the error alert and moves from whatever state was
                // current to 827; the loop keeps running.
                midlet.showErrorAlert();
                changeState((short) 827, currentState);
            }
        }
        try {
            // After the loop, the state machine is prepared once more, and join waits for it
            // before run() returns.
            stateMachine.prepare();
            stateMachine.join();
        } catch (InterruptedException e) {
        }
    }

    void showAlert(String title, String message, Displayable next, AlertType type, Image icon) {
        // Delegates to the popup created in init, so it cannot be used before init has run.
        popupAlert.showTimed(title, message, next, type, icon);
    }

    boolean askChoice(String title, String message, Image icon) {
        // Returns whatever choice the popup reports.
        return popupAlert.showChoice(title, message, icon);
    }

    public boolean cameraReady() {
        // camera is not assigned anywhere in this class except when closeCamera clears it, so it
        // must be set before this call or takeSnapshot.
        return camera.startCamera();
    }

    protected boolean takeSnapshot(String fileName) {
        return camera.takeSnapshot(fileName);
    }

    protected void readFileInfo(String filePath) throws Exception {
        FileConnection fc = null;
        try {
            // Opened through Connector from a file URL.
            fc = (FileConnection) Connector.open(filePath);
            // When the file does not exist, fileInfo keeps its previous value.
            if (fc.exists()) {
                fileInfo = fileBrowser.describeFile(fc);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The connection is closed in every case. close itself can throw, and that exception
            // also reaches the caller.
            if (fc != null) {
                fc.close();
            }
        }
    }

    public void resetFlags() {
        // Clears the mode flags and load markers. collageMode, audioMode, multiSelect and editing
        // are left unchanged.
        blueboxMode = false;
        morphMode = false;
        filterRequested = false;
        editViewRequested = false;
        shareMode = false;
        printMode = false;
        sizeFromMenu = false;
        frameMode = false;
        clipArtMode = false;
        iconMode = false;
        memoMode = false;
        imageLoaded = false;
        helpShown = false;
    }

    void createCommands() {
        // Two Command constructors are used: (label, longLabel, type, priority) and (label, type,
        // priority). Type 1 is Command.SCREEN, 2 is BACK, 3 is CANCEL and 8 is ITEM, and a lower
        // priority value means more important.
        fileJumpCommand = new Command(TextLoader.getText(8), null, 1, 18);
        morphLevelCommand = new Command(TextLoader.getText(134), null, 1, 3);
        // Several commands share a label, such as text 178 for skipIntroCommand, skipCommand and
        // skipFileCommand. commandAction tells them apart by object identity, not by label.
        skipIntroCommand = new Command(TextLoader.getText(178), null, 1, 0);
        applyCommand = new Command(TextLoader.getText(50), TextLoader.getText(51), 1, 2);
        editViewCommand = new Command(TextLoader.getText(97), null, 1, 15);
        confirmCommand = new Command(TextLoader.getText(49), null, 1, 1);
        morphNowCommand = new Command(TextLoader.getText(133), null, 1, 3);
        insertCommand = new Command(TextLoader.getText(19), null, 1, 9);
        mergeCommand = new Command(TextLoader.getText(123), null, 1, 1);
        resizeCommand = new Command(TextLoader.getText(124), null, 1, 1);
        drawCommand = new Command(TextLoader.getText(121), null, 1, 3);
        previousCommand = new Command(TextLoader.getText(41), null, 1, 4);
        loadCommand = new Command(TextLoader.getText(39), null, 1, 5);
        // leaveModeCommand has type 3 (CANCEL), while exitCommand, with the same label text 238,
        // is a SCREEN command.
        leaveModeCommand = new Command(TextLoader.getText(238), 3, 17);
        startOverCommand = new Command(TextLoader.getText(115), null, 1, 6);
        closeCommand = new Command(TextLoader.getText(114), null, 1, 2);
        noCommand = new Command(TextLoader.getText(90), 1, 1);
        yesCommand = new Command(TextLoader.getText(91), 1, 2);
        confirmOkCommand = new Command(TextLoader.getText(141), 1, 2);
        // backCommand is the only command created with type 2 (BACK).
        backCommand = new Command(TextLoader.getText(245), null, 2, 0);
        skipCommand = new Command(TextLoader.getText(178), null, 1, 0);
        dismissCommand = new Command(TextLoader.getText(179), 1, 1);
        optionsCommand = new Command(TextLoader.getText(6), 1, 16);
        acceptCommand = new Command(TextLoader.getText(179), 1, 3);
        selectCommand = new Command(TextLoader.getText(88), null, 1, 2);
        helpCommand = new Command(TextLoader.getText(2), 1, 3);
        editTextCommand = new Command(TextLoader.getText(27), null, 1, 4);
        saveCommand = new Command(TextLoader.getText(82), null, 1, 13);
        rotateCommand = new Command(TextLoader.getText(7), null, 1, 6);
        viewModeCommand = new Command(TextLoader.getText(14), null, 1, 7);
        fullScreenCommand = new Command(TextLoader.getText(18), null, 1, 8);
        fontSizeCommand = new Command(TextLoader.getText(28), null, 1, 12);
        boxSizeCommand = new Command(TextLoader.getText(30), null, 1, 14);
        textColorCommand = new Command(TextLoader.getText(29), null, 1, 13);
        helpTextCommand = new Command(TextLoader.getText(26), null, 1, 15);
        selectionCommand = new Command(TextLoader.getText(37), null, 1, 10);
        effectsListCommand = new Command(TextLoader.getText(52), null, 1, 11);
        keepCommand = new Command(TextLoader.getText(85), 1, 2);
        pictureInfoCommand = new Command(TextLoader.getText(98), null, 1, 16);
        filterCommand = new Command(TextLoader.getText(95), null, 1, 14);
        effectsCommand = new Command(TextLoader.getText(139), null, 1, 19);
        levelsCommand = new Command(TextLoader.getText(187), null, 1, 20);
        exitCommand = new Command(TextLoader.getText(238), null, 1, 17);
        zoomCommand = new Command(TextLoader.getText(61), null, 1, 22);
        // cancelCommand has type CANCEL and priority 23.
        cancelCommand = new Command(TextLoader.getText(180), null, 3, 23);
        // resetCommand has type 8 (ITEM).
        resetCommand = new Command(TextLoader.getText(3), 8, 26);
        // emptyCommand has an empty label.
        emptyCommand = new Command("", null, 1, 1);
        skipFileCommand = new Command(TextLoader.getText(178), null, 1, 0);
        selectListCommand = new Command(TextLoader.getText(88), null, 1, 1);
        paletteTitleCommand = new Command(TextLoader.getText(219), 1, 27);
        newPhotoCommand = new Command(TextLoader.getText(116), 1, 2);
        removePointsCommand = new Command(TextLoader.getText(199), 1, 2);
        stopCommand = new Command(TextLoader.getText(44), 1, 2);
        captureCommand = new Command(TextLoader.getText(219), null, 1, 9);
        zoomInCommand = new Command(TextLoader.getText(60), null, 1, 22);
        zoomOutCommand = new Command(TextLoader.getText(61), null, 1, 23);
        sharpenCommand = new Command(TextLoader.getText(53), null, 1, 14);
        blurCommand = new Command(TextLoader.getText(63), null, 1, 15);
        exportCommand = new Command(TextLoader.getText(82), null, 1, 2);
        imagePickerCommand = new Command(TextLoader.getText(73), null, 1, 4);
        pickImageCommand = new Command(TextLoader.getText(96), null, 1, 5);
    }

    void removeTextBoxCommands() {
        // In MIDP, removing a command that is not on a Displayable does nothing, so these remove
        // helpers can be called whatever commands are currently present.
        textBox.removeCommand(acceptCommand);
        textBox.removeCommand(keepCommand);
        textBox.removeCommand(helpTextCommand);
        textBox.removeCommand(cancelCommand);
    }

    void removeCanvasCommands() {
        // Removes everything addBrowserCommands adds, plus the dismiss, accept, help-text, cancel
        // and skip commands.
        canvas.removeCommand(optionsCommand);
        canvas.removeCommand(backCommand);
        canvas.removeCommand(helpTextCommand);
        canvas.removeCommand(dismissCommand);
        canvas.removeCommand(acceptCommand);
        canvas.removeCommand(editTextCommand);
        canvas.removeCommand(fontSizeCommand);
        canvas.removeCommand(boxSizeCommand);
        canvas.removeCommand(textColorCommand);
        canvas.removeCommand(cancelCommand);
        canvas.removeCommand(skipFileCommand);
        canvas.removeCommand(skipCommand);
        canvas.removeCommand(fileJumpCommand);
    }

    void removeDialogCommands() {
        // Called by backCommand in state 7, after the editor has cancelled.
        canvas.removeCommand(backCommand);
        canvas.removeCommand(acceptCommand);
        canvas.removeCommand(zoomCommand);
        canvas.removeCommand(optionsCommand);
        canvas.removeCommand(cancelCommand);
    }

    void removeMorphCommands() {
        // Also takes backCommand off the main menu and the options form. morphLevelCommand and
        // skipCommand are listed twice, which has no extra effect.
        mainMenu.removeCommand(backCommand);
        optionsForm.removeCommand(backCommand);
        canvas.removeCommand(backCommand);
        canvas.removeCommand(resetCommand);
        canvas.removeCommand(morphLevelCommand);
        canvas.removeCommand(optionsCommand);
        canvas.removeCommand(startOverCommand);
        canvas.removeCommand(leaveModeCommand);
        canvas.removeCommand(skipCommand);
        canvas.removeCommand(closeCommand);
        canvas.removeCommand(morphNowCommand);
        canvas.removeCommand(saveCommand);
        canvas.removeCommand(removePointsCommand);
        canvas.removeCommand(morphLevelCommand);
        canvas.removeCommand(skipCommand);
        canvas.removeCommand(cancelCommand);
    }

    void removeBlueboxCommands() {
        // Removes the bluebox set from the canvas and the back command from the main menu and
        // options form. commandAction calls this when leaving bluebox mode through back in 644/647
        // or 681, and through skip from 681.
        mainMenu.removeCommand(backCommand);
        optionsForm.removeCommand(backCommand);
        canvas.removeCommand(backCommand);
        canvas.removeCommand(resetCommand);
        canvas.removeCommand(skipIntroCommand);
        canvas.removeCommand(skipCommand);
        canvas.removeCommand(insertCommand);
        canvas.removeCommand(saveCommand);
        canvas.removeCommand(mergeCommand);
        canvas.removeCommand(resizeCommand);
        canvas.removeCommand(rotateCommand);
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(dismissCommand);
        canvas.removeCommand(closeCommand);
        canvas.removeCommand(startOverCommand);
        canvas.removeCommand(leaveModeCommand);
        canvas.removeCommand(optionsCommand);
        canvas.removeCommand(drawCommand);
        canvas.removeCommand(previousCommand);
        canvas.removeCommand(loadCommand);
        canvas.removeCommand(cancelCommand);
        canvas.removeCommand(newPhotoCommand);
        canvas.removeCommand(paletteTitleCommand);
        canvas.removeCommand(applyCommand);
    }

    void removeEditCommands() {
        canvas.removeCommand(resetCommand);
        canvas.removeCommand(applyCommand);
        canvas.removeCommand(confirmCommand);
        canvas.removeCommand(leaveModeCommand);
        canvas.removeCommand(morphNowCommand);
        canvas.removeCommand(insertCommand);
        canvas.removeCommand(filterCommand);
        canvas.removeCommand(saveCommand);
        canvas.removeCommand(rotateCommand);
        canvas.removeCommand(viewModeCommand);
        canvas.removeCommand(helpCommand);
        canvas.removeCommand(dismissCommand);
        canvas.removeCommand(acceptCommand);
        canvas.removeCommand(fullScreenCommand);
        canvas.removeCommand(effectsListCommand);
        canvas.removeCommand(pictureInfoCommand);
        canvas.removeCommand(effectsCommand);
        canvas.removeCommand(levelsCommand);
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(optionsCommand);
        canvas.removeCommand(selectionCommand);
        canvas.removeCommand(editViewCommand);
        canvas.removeCommand(zoomCommand);
        canvas.removeCommand(paletteTitleCommand);
        canvas.removeCommand(stopCommand);
        canvas.removeCommand(noCommand);
        canvas.removeCommand(yesCommand);
        canvas.removeCommand(skipCommand);
        canvas.removeCommand(startOverCommand);
        canvas.removeCommand(morphLevelCommand);
        canvas.removeCommand(backCommand);
    }

    void removeAllCommands() {
        // Removes the general canvas set and then the recorder's own commands; recorder is created
        // in init, so this cannot run earlier. textColorCommand is listed twice without extra
        // effect.
        canvas.removeCommand(resetCommand);
        canvas.removeCommand(editViewCommand);
        canvas.removeCommand(applyCommand);
        canvas.removeCommand(confirmCommand);
        canvas.removeCommand(helpTextCommand);
        canvas.removeCommand(selectionCommand);
        canvas.removeCommand(fontSizeCommand);
        canvas.removeCommand(boxSizeCommand);
        canvas.removeCommand(textColorCommand);
        canvas.removeCommand(textColorCommand);
        canvas.removeCommand(cancelCommand);
        canvas.removeCommand(dismissCommand);
        canvas.removeCommand(zoomCommand);
        canvas.removeCommand(optionsCommand);
        canvas.removeCommand(skipCommand);
        canvas.removeCommand(skipIntroCommand);
        canvas.removeCommand(filterCommand);
        canvas.removeCommand(saveCommand);
        canvas.removeCommand(rotateCommand);
        canvas.removeCommand(viewModeCommand);
        canvas.removeCommand(fullScreenCommand);
        canvas.removeCommand(effectsListCommand);
        canvas.removeCommand(pictureInfoCommand);
        canvas.removeCommand(effectsCommand);
        canvas.removeCommand(levelsCommand);
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(skipFileCommand);
        canvas.removeCommand(insertCommand);
        canvas.removeCommand(paletteTitleCommand);
        canvas.removeCommand(stopCommand);
        canvas.removeCommand(backCommand);
        canvas.removeCommand(leaveModeCommand);
        canvas.removeCommand(startOverCommand);
        recorder.removeCommands();
    }

    public void clearMainCommandsAll() {
        canvas.removeCommand(resetCommand);
        canvas.removeCommand(closeCommand);
        canvas.removeCommand(skipCommand);
        canvas.removeCommand(dismissCommand);
        canvas.removeCommand(backCommand);
        canvas.removeCommand(keepCommand);
        canvas.removeCommand(leaveModeCommand);
        canvas.removeCommand(startOverCommand);
        canvas.removeCommand(optionsCommand);
    }

    void addBrowserCommands() {
        // insertCommand is taken away first. skipFileCommand is offered only while the editor has
        // not saved.
        canvas.removeCommand(insertCommand);
        canvas.addCommand(optionsCommand);
        if (editorCanvas.saved) {
            canvas.removeCommand(skipFileCommand);
        } else {
            canvas.addCommand(skipFileCommand);
        }
        canvas.addCommand(editTextCommand);
        canvas.addCommand(fontSizeCommand);
        canvas.addCommand(textColorCommand);
        canvas.addCommand(boxSizeCommand);
        canvas.addCommand(fileJumpCommand);
        canvas.addCommand(backCommand);
    }

    void addEditorCommands() {
        canvas.addCommand(backCommand);
        canvas.addCommand(filterCommand);
        canvas.addCommand(optionsCommand);
        canvas.addCommand(saveCommand);
        canvas.addCommand(rotateCommand);
        // Panning is only offered when the image is larger than the screen
        if (editorCanvas.width <= screenWidth && editorCanvas.height <= screenHeight) {
            canvas.removeCommand(viewModeCommand);
        } else {
            canvas.addCommand(viewModeCommand);
        }
        canvas.addCommand(editViewCommand);
        canvas.addCommand(fullScreenCommand);
        canvas.addCommand(insertCommand);
        canvas.addCommand(selectionCommand);
        canvas.addCommand(effectsListCommand);
        canvas.addCommand(pictureInfoCommand);
        canvas.addCommand(exitCommand);
        // The opposite rule to addBrowserCommands: skipCommand appears only after the editor has
        // saved.
        if (editorCanvas.saved) {
            canvas.addCommand(skipCommand);
        } else {
            canvas.removeCommand(skipCommand);
        }
    }

    public void addResultCommands() {
        // clearMainCommandsAll drops the closing and navigation commands before these three are
        // added.
        clearMainCommandsAll();
        canvas.addCommand(startOverCommand);
        canvas.addCommand(optionsCommand);
        canvas.addCommand(leaveModeCommand);
    }

    public String getTimestamp() {
        StringBuffer buffer = new StringBuffer(30);
        // The Date created here is discarded.
        new Date();
        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        // Calendar field numbers are MONTH 2, DAY_OF_MONTH 5 and YEAR 1; date receives the values
        // read from now for each of them.
        date.set(2, now.get(2));
        date.set(5, now.get(5));
        date.set(1, now.get(1));
        // Takes the first eleven characters of Date.toString, which in its usual form hold the
        // weekday, month and day followed by a space.
        buffer.append(date.getTime().toString().substring(0, 11));
        // HOUR_OF_DAY (11) and MINUTE (12) are appended as plain integers without padding, so hour
        // 9 and minute 5 give 9:5.
        buffer.append(now.get(11));
        buffer.append(":");
        buffer.append(now.get(12));
        return buffer.toString();
    }

    public void addSaveCommands(boolean withSkip) {
        // skipCommand is added only when withSkip is true, and newPhotoCommand only when viewMode
        // is 0.
        canvas.addCommand(startOverCommand);
        canvas.addCommand(closeCommand);
        canvas.addCommand(leaveModeCommand);
        if (withSkip) {
            canvas.addCommand(skipCommand);
        }
        if (viewMode == 0) {
            canvas.addCommand(newPhotoCommand);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            // Commands are ignored once the state is negative.
            if (currentState < 0) {
                return;
            }
            // Each branch below calls changeState with an explicit expected state, so a command
            // pressed in a state it does not list leaves the state unchanged. Exceptions from any
            // branch are swallowed at the end.
            if (command == dismissCommand) {
                switch (currentState) {
                    case 348:
                        canvas.removeCommand(dismissCommand);
                        canvas.removeCommand(backCommand);
                        changeState((short) 419, (short) 348);
                        break;
                    case 669:
                        changeState((short) 665, (short) 669);
                        // dialogOpen is cleared only on the 669 path.
                        dialogOpen = false;
                        display.setCurrent(canvas);
                        break;
                    case 682:
                        changeState((short) 727, (short) 682);
                        display.setCurrent(canvas);
                        break;
                    case 698:
                        removeMorphCommands();
                        changeState((short) 828, (short) 698);
                        display.setCurrent(canvas);
                        break;
                    case 702:
                        changeState((short) 703, (short) 702);
                        display.setCurrent(canvas);
                        break;
                    case 705:
                        changeState((short) 707, (short) 705);
                        display.setCurrent(canvas);
                        break;
                    default:
                        break;
                }
            } else if (command == acceptCommand) {
                switch (currentState) {
                    case 7:
                        changeState((short) 233, (short) 7);
                        break;
                    case 40:
                        changeState((short) 83, (short) 40);
                        display.setCurrent(canvas);
                        break;
                    case 41:
                        changeState((short) 84, (short) 41);
                        display.setCurrent(canvas);
                        break;
                    case 77:
                        changeState((short) 75, (short) 77);
                        display.setCurrent(canvas);
                        break;
                    case 734:
                        changeState((short) 732, (short) 734);
                        break;
                    case 735:
                        changeState((short) 733, (short) 735);
                        break;
                    default:
                        break;
                }
            } else if (command == backCommand) {
                // In state 645 the target depends on previousState rather than on the current
                // state.
                if (currentState == 645) {
                    switch (previousState) {
                        case 644:
                            removeBlueboxCommands();
                            blueboxMode = false;
                            changeState((short) 158, currentState);
                            break;
                        case 698:
                            morphMode = false;
                            changeState((short) 158, currentState);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (currentState) {
                        case 2:
                            changeState((short) 4, (short) 2);
                            break;
                        case 5:
                            changeState((short) 86, (short) 5);
                            break;
                        case 7:
                            editorCanvas.cancel();
                            removeDialogCommands();
                            changeState((short) 414, (short) 7);
                            break;
                        case 15:
                            // State 15 goes back to 681 in bluebox mode and to 130 otherwise.
                            changeState(blueboxMode ? (short) 681 : (short) 130, (short) 15);
                            display.setCurrent(canvas);
                            break;
                        case 27:
                            changeState((short) 417, (short) 27);
                            break;
                        case 31:
                            changeState((short) 709, (short) 31);
                            display.setCurrent(canvas);
                            break;
                        case 40:
                            changeState((short) 86, (short) 40);
                            break;
                        case 41:
                            changeState((short) 86, (short) 41);
                            break;
                        case 42:
                            changeState((short) 86, (short) 42);
                            break;
                        case 77:
                            changeState((short) 86, (short) 77);
                            break;
                        case 348:
                            canvas.removeCommand(dismissCommand);
                            canvas.removeCommand(backCommand);
                            changeState((short) 419, (short) 348);
                            break;
                        case 637:
                            changeState((short) 417, (short) 637);
                            break;
                        case 647:
                            removeBlueboxCommands();
                            blueboxMode = false;
                            changeState((short) 158, (short) 647);
                            break;
                        case 661:
                            canvas.removeCommand(resetCommand);
                            changeState((short) 658, (short) 661);
                            break;
                        case 667:
                            changeState((short) 676, (short) 667);
                            display.setCurrent(canvas);
                            break;
                        case 668:
                            changeState((short) 739, (short) 668);
                            display.setCurrent(canvas);
                            break;
                        case 669:
                            changeState((short) 665, (short) 669);
                            break;
                        case 681:
                            // In state 681, a set viewMode ends bluebox work at 646. Otherwise the
                            // move goes to 277 when the editor layer is active and visible, to 642
                            // in multi-select, or back to 681, which only resets stateTicks.
                            if (viewMode != -1) {
                                removeBlueboxCommands();
                                changeState((short) 646, (short) 681);
                                break;
                            }
                            changeState(editorCanvas.layer.isActive() && editorCanvas.layer.visible ? (short) 277
                                    : multiSelect ? (short) 642 : (short) 681, (short) 681);
                            break;
                        case 688:
                            changeState((short) 681, (short) 688);
                            display.setCurrent(canvas);
                            break;
                        case 693:
                            changeState((short) 419, (short) 693);
                            break;
                        case 701:
                            // Back from 701 drops the pending selection unless an existing file is
                            // being saved.
                            if (!saveExisting) {
                                saveSelected = false;
                            }
                            changeState((short) 828, (short) 701);
                            break;
                        case 707:
                            changeState((short) 701, (short) 707);
                            display.setCurrent(canvas);
                            break;
                        case 734:
                            // memoActive sends back from 734 to 736 instead of 416.
                            if (memoActive) {
                                changeState((short) 736, (short) 734);
                                break;
                            }
                            changeState((short) 416, (short) 734);
                            break;
                        case 735:
                            // With undo available, back from 735 goes to 609 and puts the cursor
                            // on the last recorded path point; undoCount 3 reads pathPoints[0][2]
                            // and pathPoints[1][2].
                            if (undoAvailable) {
                                changeState((short) 609, (short) 735);
                                if (undoCount > 0 && pathPoints != null) {
                                    editorCanvas.setCursor((short) pathPoints[0][undoCount - 1], (short) pathPoints[1][undoCount - 1]);
                                }
                                break;
                            }
                            changeState((short) 416, (short) 735);
                            break;
                        case 749:
                            // Returns to the state stored by startOverCommand.
                            changeState(doneReturnState, (short) 749);
                            display.setCurrent(canvas);
                            break;
                        case 751:
                            // Returns to the state stored by leaveModeCommand.
                            changeState(retryReturnState, (short) 751);
                            display.setCurrent(canvas);
                            break;
                        case 753:
                            changeState((short) 5, (short) 753);
                            display.setCurrent(canvas);
                            break;
                        case 859:
                            collageScreen.removeCanvasCommands();
                            changeState((short) 828, (short) 859);
                            break;
                        default:
                            break;
                    }
                }
            } else if (command == cancelCommand) {
                // In listed states the state is moved before requestAbort is called. Any other
                // state only requests the abort and returns to the canvas.
                switch (currentState) {
                    case 5:
                        changeState((short) 86, (short) 5);
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 6:
                        changeState((short) 38, (short) 6);
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 8:
                        changeState((short) 38, (short) 8);
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 9:
                        changeState((short) 38, (short) 9);
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 15:
                        changeState((short) 38, (short) 15);
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 16:
                        changeState((short) 38, (short) 16);
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 42:
                        changeState((short) 86, (short) 42);
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 171:
                        changeState((short) 72, (short) 171);
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 624:
                        changeState((short) 38, (short) 624);
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    default:
                        stateMachine.requestAbort();
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                }
            } else if (command == exitCommand) {
                // exitCommand works from any state. It marks sizeFromMenu, notes a browser origin
                // when in state 2, and moves to 640.
                sizeFromMenu = true;
                if (currentState == 2) {
                    fromBrowser = true;
                }
                changeState((short) 640, currentState);
            } else if (command == skipIntroCommand) {
                // Takes effect only in state 2.
                changeState((short) 270, (short) 2);
            } else if (command == skipCommand) {
                switch (currentState) {
                    case 2:
                        changeState((short) 161, (short) 2);
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 667:
                        changeState((short) 392, (short) 667);
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 668:
                        changeState((short) 256, (short) 668);
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 669:
                        changeState((short) 255, (short) 669);
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    case 701:
                        if (!saveExisting) {
                            saveSelected = false;
                        }
                        changeState((short) 828, (short) 701);
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                    default:
                        // The default skip tries a chain of guarded moves and stops at the first
                        // that succeeds: 681 to 277, 642 or 828, after which the bluebox commands
                        // are removed; else 7 to 229, 5 to 86, 42 to 340 or 86, and finally 707 to
                        // 712 in morph mode. Each failed attempt still zeroes stateTicks.
                        if (changeState(editorCanvas.layer.isActive() ? (short) 277 : multiSelect ? (short) 642 : (short) 828,
                                (short) 681)) {
                            removeBlueboxCommands();
                        } else if (!changeState((short) 229, (short) 7) && !changeState((short) 86, (short) 5)
                                && !changeState(optionsForm.advanced ? (short) 340 : (short) 86, (short) 42)
                                && morphMode) {
                            changeState((short) 712, (short) 707);
                        }
                        if (display.getCurrent() != canvas) {
                            display.setCurrent(canvas);
                        }
                        break;
                }
            } else if (command == skipFileCommand) {
                switch (currentState) {
                    case 5:
                        changeState((short) 86, (short) 5);
                        display.setCurrent(canvas);
                        break;
                    case 42:
                        changeState((short) 86, (short) 42);
                        display.setCurrent(canvas);
                        break;
                    default:
                        break;
                }
            } else if (command == helpCommand) {
                switch (currentState) {
                    case 2:
                        changeState((short) 386, (short) 2);
                        display.setCurrent(canvas);
                        break;
                    case 6:
                        changeState((short) 105, (short) 6);
                        display.setCurrent(canvas);
                        break;
                    default:
                        break;
                }
            } else if (command == editTextCommand) {
                // editTextCommand, selectionCommand, effectsListCommand and pictureInfoCommand
                // each act only in the single state they name.
                changeState((short) 74, (short) 5);
            } else if (command == selectionCommand) {
                changeState((short) 386, (short) 2);
            } else if (command == effectsListCommand) {
                changeState((short) 105, (short) 2);
            } else if (command == pictureInfoCommand) {
                changeState((short) 130, (short) 2);
            } else if (command == optionsCommand) {
                // Only raises the flag; run() opens the options screen on its next tick.
                optionsRequested = true;
            } else if (command == filterCommand) {
                filterRequested = true;
                changeState((short) 450, currentState);
            } else if (command == textColorCommand) {
                changeState((short) 79, (short) 5);
                if (display.getCurrent() != canvas) {
                    display.setCurrent(canvas);
                }
            } else if (command == fileJumpCommand) {
                // Tries from state 5, then from 42. The target is 758 with advanced options and
                // 753 otherwise.
                if (!changeState(optionsForm.advanced ? (short) 758 : (short) 753, (short) 5)) {
                    changeState(optionsForm.advanced ? (short) 758 : (short) 753, (short) 42);
                }
            } else if (command == boxSizeCommand) {
                changeState((short) 80, (short) 5);
                if (display.getCurrent() != canvas) {
                    display.setCurrent(canvas);
                }
            } else if (command == fontSizeCommand) {
                changeState((short) 87, (short) 5);
            } else if (command == saveCommand) {
                // Saving can start from any state, with settingsIndex reset and fromBrowser
                // cleared.
                settingsIndex = 0;
                fromBrowser = false;
                changeState((short) 349, currentState);
            } else if (command == insertCommand) {
                changeState((short) 355, currentState);
            } else if (command == rotateCommand) {
                changeState((short) 620, currentState);
            } else if (command == zoomCommand) {
                changeState((short) 97, (short) 7);
            } else if (command == viewModeCommand) {
                changeState((short) 623, currentState);
            } else if (command == helpTextCommand) {
                changeState((short) 78, (short) 77);
            } else if (command == fullScreenCommand) {
                changeState((short) 70, (short) 2);
                if (display.getCurrent() != canvas) {
                    display.setCurrent(canvas);
                }
            } else if (command == confirmCommand) {
                switch (currentState) {
                    case 667:
                        changeState((short) 676, (short) 667);
                        break;
                    case 668:
                        changeState((short) 739, (short) 668);
                        break;
                    default:
                        break;
                }
            } else if (command == stopCommand) {
                switch (currentState) {
                    case 667:
                        changeState((short) 677, (short) 667);
                        display.setCurrent(canvas);
                        break;
                    case 668:
                        changeState((short) 674, (short) 668);
                        display.setCurrent(canvas);
                        break;
                    default:
                        break;
                }
            } else if (command == applyCommand) {
                switch (currentState) {
                    case 667:
                        changeState((short) 740, (short) 667);
                        break;
                    case 668:
                        changeState((short) 675, (short) 668);
                        break;
                    case 669:
                        changeState((short) 673, (short) 669);
                        break;
                    default:
                        break;
                }
            } else if (command == resizeCommand) {
                changeState((short) 280, currentState);
            } else if (command == mergeCommand) {
                changeState((short) 687, currentState);
            } else if (command == closeCommand) {
                // Close tries 701 (to 704 when saving an existing file, else 702), then 2 to 682,
                // then 681 to 683 in multi-select. A second guarded move from 681 to 657 follows,
                // and when it fails the canvas is shown. In 681 with multiSelect, the first pass
                // lands on 683, so the second fails and the canvas is shown; without multiSelect,
                // the second moves to 657.
                if (!changeState(saveExisting ? (short) 704 : (short) 702, (short) 701)
                        && !changeState((short) 682, (short) 2) && multiSelect) {
                    changeState((short) 683, (short) 681);
                }
                if (!changeState((short) 657, (short) 681)) {
                    display.setCurrent(canvas);
                }
            } else if (command == startOverCommand) {
                // Remembers the current state so that backCommand in 749 can return to it.
                doneReturnState = currentState;
                changeState((short) 749, currentState);
            } else if (command == leaveModeCommand) {
                // Same pattern for state 751, using retryReturnState.
                retryReturnState = currentState;
                changeState((short) 751, currentState);
            } else if (command == previousCommand) {
                // Without an image, both previousCommand and loadCommand go from state 2 to 628.
                if (editorCanvas.hasImage()) {
                    changeState((short) 791, (short) 2);
                    display.setCurrent(canvas);
                } else {
                    changeState((short) 628, (short) 2);
                }
            } else if (command == loadCommand) {
                if (editorCanvas.hasImage()) {
                    // loadCommand clears a pending repaint before moving to 790.
                    clearRepaint();
                    changeState((short) 790, (short) 2);
                    display.setCurrent(canvas);
                } else {
                    changeState((short) 628, (short) 2);
                }
            } else if (command == drawCommand) {
                canvas.removeCommand(skipIntroCommand);
                // paletteMode is set to 2 before the move to 611, and the skip-intro command is
                // taken off the canvas.
                paletteMode = 2;
                changeState((short) 611, currentState);
            } else if (command == newPhotoCommand) {
                changeState((short) 649, (short) 681);
                if (display.getCurrent() != canvas) {
                    display.setCurrent(canvas);
                }
            } else if (command == resetCommand) {
                changeState((short) 662, (short) 661);
                if (display.getCurrent() != canvas) {
                    display.setCurrent(canvas);
                }
            } else if (command == morphLevelCommand) {
                changeState((short) 715, currentState);
            } else if (command == morphNowCommand) {
                // Morphing now starts at level 50 and records it as the previous level, after
                // editorCanvas.cancel() has run.
                morphLevel = 50;
                this.previousMorphLevel = morphLevel;
                editorCanvas.cancel();
                changeState((short) 718, currentState);
                if (display.getCurrent() != canvas) {
                    display.setCurrent(canvas);
                }
            } else if (command == editViewCommand) {
                editViewRequested = true;
                changeState((short) 452, (short) 2);
            } else if (command == removePointsCommand) {
                changeState((short) 711, (short) 707);
                if (display.getCurrent() != canvas) {
                    display.setCurrent(canvas);
                }
            }
        } catch (Exception e) {
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void clearImage() {
        int color = -1;
        try {
            // Fills the view image and the whole layer buffer with colour -1. If either is
            // missing, the exception is swallowed and the rest is skipped.
            canvas.fillBackground(editorCanvas.viewImage.getGraphics(), color);
            editorCanvas.layer.buffer.getGraphics().fillRect(0, 0, editorCanvas.layer.buffer.getWidth(),
                    editorCanvas.layer.buffer.getHeight(), color);
        } catch (Exception e) {
        }
    }

    /**
     * Moves the selection in the three-column thumbnail grid, nine items to a page.
     */
    public void moveSelection(short state) {
        // Action 8 confirms: the list selection follows selectedIndex, and the state moves to 833
        // from the given state.
        if (this.canvas.action == 8) {
            fileBrowser.list.setSelectedIndex(selectedIndex, true);
            changeState((short) 833, state);
        } else {
            switch (this.canvas.action) {
                case 1:
                    // Moves back one row of three only when the selection is not in the first row,
                    // that is, when the index is above 2.
                    if (selectedIndex > 2) {
                        selectedIndex -= 3;
                    }
                    // pageStart rounds down to a multiple of nine: index 10 gives 9, and index 7
                    // gives 0.
                    pageStart = selectedIndex / 9 * 9;
                    break;
                case 2:
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                    pageStart = selectedIndex / 9 * 9;
                    break;
                case 5:
                    // Stops at the last entry.
                    if (selectedIndex < fileBrowser.getEntryCount() - 1) {
                        selectedIndex++;
                    }
                    pageStart = selectedIndex / 9 * 9;
                    break;
                case 6:
                    // Moves one row down only when a full row remains: with 8 entries, index 4
                    // goes to 7, but index 5 stays.
                    if (selectedIndex < fileBrowser.getEntryCount() - 3) {
                        selectedIndex += 3;
                    }
                    pageStart = selectedIndex / 9 * 9;
                    break;
                default:
                    break;
            }
        }
        // The title shows the name of the entry now selected.
        this.canvas.setTitle(fileBrowser.getEntryName(selectedIndex));
        // A page change marks thumbnails as not loaded and schedules state 831. When the confirm
        // branch has already moved to 833, the expected state no longer matches and nothing is
        // scheduled.
        if (loadedPage != pageStart) {
            this.canvas.imagesLoaded = false;
            scheduleTransition((short) 831, state);
        }
        // Input is consumed so that the same key is not handled again on the next call.
        this.canvas.keyCode = -1;
        canvas.action = -1;
    }

    public boolean consumeRepaint() {
        // Test-and-clear: returns true once for each time the repaint flag is raised.
        if (canvas.needsRepaint) {
            canvas.needsRepaint = false;
            return true;
        }
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public void clearRepaint() {
        canvas.needsRepaint = false;
    }

    public void enableAutoRefresh() {
        autoRefresh = true;
    }

    public void disableAutoRefresh() {
        autoRefresh = false;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void clearText() {
        textBuffer.delete(0, textBuffer.length());
    }

    public String appendText(String text) {
        // Returns the whole buffer after the append: after "ab", appendText("c") returns "abc".
        return textBuffer.append(text).toString();
    }

    public void deleteTempFiles() {
        FileConnection connection = null;
        try {
            // Each file has its own try, so one failure does not stop the others; missing files
            // are skipped by the exists check.
            try {
                connection = (FileConnection) Connector.open("file:///fs/tempMMS.jpg");
                if (connection.exists()) {
                    connection.delete();
                }
                connection.close();
            } catch (Exception e) {
            }
            try {
                connection = (FileConnection) Connector.open("file:///fs/camera.jpg");
                if (connection.exists()) {
                    connection.delete();
                }
                connection.close();
            } catch (Exception e) {
            }
            try {
                // The audio file path is built from storageRoot.
                connection = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(storageRoot)
                        .append("/audio.amr").toString());
                if (connection.exists()) {
                    connection.delete();
                }
                connection.close();
            } catch (Exception e) {
            }
            try {
                // This last connection is not closed inside its block. The finally below closes
                // whichever connection was opened last and ignores errors, including a null
                // connection when no open succeeded.
                connection = (FileConnection) Connector.open("file:///fs/pallet.bmp");
                if (connection.exists()) {
                    connection.delete();
                }
            } catch (Exception e) {
            }
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    public static boolean scheduleTransition(short nextState, short expectedState) {
        // isIdle is checked first. If the state machine is busy, changeState is not called at all,
        // so neither the state nor stateTicks changes. On success, prepare() is called on the
        // state machine.
        if (stateMachine.isIdle() && changeState(nextState, expectedState)) {
            stateMachine.prepare();
            return true;
        }
        return false;
    }

    public static void setAppState(short state, short nextState, short retryState, short abortState) {
        // consumeState reads the machine's result; -1 or below leaves the state alone.
        byte result = stateMachine.consumeState();
        if (result > -1) {
            // Code 4 continues to nextState, code 5 goes to 818 when a retry state is given, and
            // code 3 goes to 817 when an abort state is given; other codes change nothing. The
            // target fields are written even if the guarded move fails.
            if (result == 4) {
                changeState(nextState, state);
            } else if (retryState != -1 && result == 5) {
                changeState((short) 818, state);
                retryTarget = retryState;
            } else if (abortState != -1 && result == 3) {
                changeState((short) 817, state);
                abortTarget = abortState;
            }
        }
    }

    public boolean pollDialog() {
        // If the state machine reports a cancel, the browser's loading is stopped and its cache
        // cleared.
        if (stateMachine.cancel()) {
            fileBrowser.cancelLoading();
            fileBrowser.clearCache();
        }
        // The consumed result itself is discarded. -1 means the machine is still waiting, so the
        // canvas is repainted and false is returned.
        if (stateMachine.consumeState() == -1) {
            canvas.requestRepaint();
            return false;
        }
        return true;
    }

    public void openFile(FileConnection connection) {
        optionsForm.setFileNameFrom(connection);
    }

    public byte getActiveMode() {
        // Checked in a fixed order, so when several flags are set the earliest wins: memo 8, frame
        // 3, icon 4, clip art 6, audio 7, bluebox 1, morph 2, collage 5, otherwise 0.
        if (memoMode) {
            return 8;
        }
        if (frameMode) {
            return 3;
        }
        if (iconMode) {
            return 4;
        }
        if (clipArtMode) {
            return 6;
        }
        if (audioMode) {
            return 7;
        }
        if (blueboxMode) {
            return 1;
        }
        if (morphMode) {
            return 2;
        }
        if (collageMode) {
            return 5;
        }
        return 0;
    }

    public Display getDisplay() {
        return display;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        // Does not stop the thread; run() keeps looping and sleeping one tick at a time until
        // resume().
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean consumeRefresh() {
        if (refreshRequested) {
            refreshRequested = false;
            return true;
        }
        return false;
    }

    public void setRefresh(boolean refreshRequested) {
        this.refreshRequested = refreshRequested;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Makes any colour with a non-zero alpha fully opaque and clears the alpha byte otherwise.
     */
    int normalizeAlpha(int color) throws Exception {
        int result;
        // The shift binds tighter than the mask, so this extracts the top byte: 0x80FF0000 has
        // alpha 0x80 and becomes 0xFFFF0000, while 0x00123456 stays 0x123456.
        if ((color >> 24 & 0xff) > 0) {
            result = color | 0xff000000;
        } else {
            result = color & 0xffffff;
        }
        return result;
    }

    public void finishOverlay() {
        // A dirty editor finishes its stroke first, and then an active layer is refreshed and
        // switched off. The second check switches the layer off without a refresh when nothing was
        // dirty.
        if (editorCanvas.isDirty()) {
            editorCanvas.finishStroke();
            if (editorCanvas.layer.isActive()) {
                editorCanvas.layer.refresh();
                editorCanvas.layer.setActive(false);
            }
        }
        if (editorCanvas.layer.isActive()) {
            editorCanvas.layer.setActive(false);
        }
    }

    public boolean interrupt() {
        // With stateTicks at zero, the current state is saved in lastState, the active mode's
        // commands are removed, the browser cache is cleared and the machine moves to 911,
        // returning false; otherwise the method only repaints and returns true. The move to 911
        // zeroes stateTicks again, since its expected state is not 911.
        if (stateTicks == 0) {
            lastState = currentState;
            if (blueboxMode) {
                removeBlueboxCommands();
            } else if (morphMode) {
                removeMorphCommands();
            } else if (collageMode) {
                collageScreen.removeCanvasCommands();
            } else {
                removeAllCommands();
            }
            fileBrowser.clearCache();
            changeState((short) 911, currentState);
            return false;
        }
        canvas.requestRepaint();
        return true;
    }

    public Displayable getCurrentScreen() {
        return display.getCurrent();
    }

    void addCommonCommands() {
        canvas.addCommand(optionsCommand);
    }

    void addToolCommands() {
        canvas.addCommand(drawCommand);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    void stopMemoPlayer() {
        try {
            // Any failure, such as a missing player, is ignored.
            recorder.player.stop();
        } catch (Exception e) {
        }
    }

    void closeCamera() {
        stopMemoPlayer();
        // Stops memo playback before dropping the camera reference; cameraReady and takeSnapshot
        // need camera set again afterwards.
        camera = null;
    }

    void computeMaxMinutes() {
        try {
            // Errors from the recorder are ignored.
            recorder.computeMaxMinutes(recorder.folder);
        } catch (Exception e) {
        }
    }

    void resetMorph() {
        // Clears morph pair progress and both save-selection flags.
        morphPairCount = 0;
        firstPicked = false;
        saveSelected = false;
        saveExisting = false;
    }

    void resetView() {
        zoomed = false;
    }

    // one step of the editor's animation after the view was painted, while something moves
    void advance() {
        if (editorCanvas.isMoving()) {
            editorCanvas.advance();
        }
    }

    void updateEditor() {
        // Repaints the editor buffer, then draws the layer tiles only while the layer is active.
        editorCanvas.paintBuffer();
        if (editorCanvas.layer.isActive()) {
            editorCanvas.layer.drawTiles();
        }
    }

    void refreshCanvas() {
        editorCanvas.rescaleImage(true);
    }

    void refresh() {
        // refresh, refreshMenu and refreshAfterEffect all do the same thing: ask the canvas to
        // repaint.
        canvas.requestRepaint();
    }

    void refreshMenu() {
        canvas.requestRepaint();
    }

    void refreshAfterEffect() {
        canvas.requestRepaint();
    }

    void loadVersion() {
        // getAppProperty returns null when the attribute is absent, which leaves version null.
        version = midlet.getAppProperty("MIDlet-Version");
    }

    boolean hasHint() {
        return helpShown;
    }

    boolean canDelete() {
        return morphPairCount > 0;
    }

    public void resetSelection() {
        // Returns the thumbnail grid to its first page. Setting loadedPage to -1 makes the next
        // page check differ and ask for a reload.
        pageStart = 0;
        selectedIndex = 0;
        loadedPage = -1;
        drawnCursorIndex = -1;
    }
}
