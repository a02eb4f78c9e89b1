/*
 * Runs a falling-piece colour-matching game on a MIDP GameCanvas, and also handles its own
 * resource loading, menus, text layout, record storage and sound. A worker thread runs run(),
 * which loads the "i" tables, the options, the language choice, strings, sprites and level data,
 * then loops: it updates frame timing, drains the key queue that keyPressed and keyReleased fill,
 * advances either the menu or the game state machine, and asks paint() to redraw through
 * requestRepaint and the paintRequested/paintDone handshake. Nearly all state lives in static
 * fields shared by the loader, the menus and the game logic, so the canvas works as a single
 * shared instance. Sprite frames are stored as indexed pixels and turned into in-memory PNG files
 * before Image.createImage decodes them. The board is a 144-entry array of 18 rows by 8 columns,
 * alternate rows offset by half a cell, and cell values above the plain colours mark special
 * pieces, claims by moving blocks and cells being cleared.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the same object is both the canvas and the body of gameThread.
 */
public final class GameScreen
extends GameCanvas
implements Runnable {
    /**
     * Lookup table for the PNG chunk CRC-32, built by buildCrcTable the first time updateCrc runs.
     */
    public static int[] crcTable;
    /**
     * Running CRC register; writeChunk seeds it with -1 before each chunk and writes its
     * complement after the chunk data.
     */
    public static int crc;
    /**
     * Write position in imageData while encodeImage appends the PNG, and therefore also the number
     * of PNG bytes written so far.
     */
    public static int bufferLength;
    /**
     * Size of the most recently encoded PNG, which always starts at imageData[0]; image creation
     * reads exactly this many bytes.
     */
    public static int pngLength;
    /**
     * Four-byte ASCII chunk types handed to writeChunk; the arrays are filled in the static
     * initializer.
     */
    public static final byte[] chunkTypeIhdr;
    public static final byte[] chunkTypePlte;
    public static final byte[] PNG_TRNS_TAG;
    public static final byte[] IEND_CHUNK;
    public static final byte[] chunkTypeIdat;
    /**
     * Palettes read from resource "p", one short per colour in 5-6-5 bit RGB; entry 0 of each
     * palette is never read from the file and is not written into PLTE by encodeImage.
     */
    public static short[][] palettes;
    /**
     * Set once loadPalettes has read every palette, so later sprite sheets skip the read.
     */
    public static boolean palettesLoaded;
    /**
     * 4096-byte scratch that holds the payload of the chunk being written; writeChunk copies its
     * first length bytes, and the largest payload used is a 4087-byte stored block plus its 5-byte
     * header.
     */
    public static byte[] readBuffer;
    /**
     * Shared 15967-byte buffer: the encoded PNG grows from index 0 while the raw indexed pixels of
     * the current frame sit at its end, placed there by readFrame.
     */
    public static byte[] imageData;
    /**
     * Palette used by the frame being encoded; readFrame reads it as an unsigned byte.
     */
    public static int paletteIndex;
    /**
     * When set, encodeImage swaps width and height, because copyRotated has written the pixels
     * transposed.
     */
    public static boolean transposed;
    /**
     * Size in pixels of the frame just read, before any rotation.
     */
    public static int frameWidth;
    public static int frameHeight;
    /**
     * Copy of the raw frame taken by copyToTemp; every transformed variant is rebuilt from it.
     */
    public static byte[] backupBuffer;
    /**
     * Start of the raw pixel data inside imageData, recorded by copyToTemp.
     */
    public static int baseOffset;
    /**
     * Decoded frame images; a frame and its transformed copies occupy consecutive slots.
     */
    public static Image[] tileImages;
    /**
     * For each slot, the transform code of the image in the next slot, with 15 ending a frame's
     * list of variants; readFrame writes it and findFrameIndex reads it.
     */
    public static int[] frameKinds;
    /**
     * Distance from baseOffset to the first pixel byte, set by encodeImage; transformFrame copies
     * this many leading bytes back unchanged before moving the pixels.
     */
    public static int dataOffset;
    /**
     * One flag per sound group, two groups; set once prepareSound has built that group's players.
     */
    public static boolean[] soundGroupLoaded;
    /**
     * Player per slot; a sound's slot comes from dataTable[104 + sound], nine slots in all.
     */
    public static Player[] players;
    /**
     * Tone control of each tone-sequence player, in the same slots as players.
     */
    public static ToneControl[] toneControls;
    /**
     * Listener added to every MIDI player; its callback does nothing.
     */
    public static PlayerListener playerListener;
    /**
     * Guards initSounds so the arrays above are created only once.
     */
    public static boolean soundsInitialized;
    /**
     * Proportional bold small font, style key 0 in fontForStyle and fontHeight.
     */
    public static Font boldSmallFont;
    /**
     * Proportional plain medium font, style key 1.
     */
    public static Font plainFont;
    /**
     * Proportional bold large font, style key 2.
     */
    public static Font boldLargeFont;
    /**
     * System plain small font, style key 16.
     */
    public static Font smallFont;
    /**
     * Colour of the shadow and outline that drawText adds; callers set it right before drawing.
     */
    public static int fontColor;
    /**
     * Font cache used by setFontStyle: the style, frame number and Graphics of the last setFont;
     * paint() resets the style to -1 so every paint sets the font again.
     */
    public static int cachedFontStyle;
    public static int cachedFrame;
    public static Graphics screenGraphics;
    /**
     * Clip rectangle last given to setClipRect and reapplied by applyClip; it starts as the full
     * 176 x 220 screen.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Number of updateFrameTiming calls since the last reset; part of the setFontStyle cache key.
     */
    public static int frameNumber;
    /**
     * Smoothed milliseconds since timingStart, advanced by updateFrameTiming; menus, loading and
     * splash animations run on it.
     */
    public static int animTick;
    /**
     * Game clock in milliseconds: the sum of frameDelta over frames spent in the game while
     * scrollBlocked is false, so time spent in menus does not count; falling, blinking, message
     * fading and the level timer are all measured on it.
     */
    public static int blinkTimer;
    /**
     * Milliseconds the smoothed clock advanced in the last frame, never negative, and replaced by
     * 10 after a jump of more than a second.
     */
    public static int frameDelta;
    /**
     * Blink phase that updateFrameTiming flips every 300 ms of animTick; also the cursor and
     * highlight blink state.
     */
    public static boolean blinkShown;
    /**
     * animTick at the last blink flip.
     */
    public static int blinkStartTime;
    /**
     * When set, blinkTimer stops advancing; resetFrameTiming clears it.
     */
    public static boolean scrollBlocked;
    /**
     * Unsmoothed milliseconds since timingStart at the last timing update.
     */
    public static int rawTime;
    /**
     * animTick before the latest update.
     */
    public static int previousAnimTick;
    /**
     * How many entries of frameTimes are filled, at most four.
     */
    public static int frameTimeCount;
    /**
     * Average frame length over the filled part of frameTimes.
     */
    public static int averageDelta;
    /**
     * System time, cut to int, at which timing started; every time value is an int difference from
     * it.
     */
    public static int timingStart;
    /**
     * The last four rawTime values, oldest first.
     */
    public static int[] frameTimes;
    /**
     * Five option bytes kept in record store "ropt": index 0 enables playEffect, 2 is the language
     * index used by loadStrings (-1 until chosen), 3 is counted up for each new game, and 4 is
     * read as the starting level by the level selector.
     */
    public static byte[] options;
    /**
     * Nine sound type bytes from the start of resource "i": type 1 is played as MIDI, type 11 as a
     * tone sequence, and type 0 stays silent.
     */
    public static byte[] soundTypes;
    /**
     * 291 shorts from resource "i" holding several index tables: key lists from 0, string group
     * bounds at 31, sprite sheet bounds at 36, first slot of each frame at 40, sound group counts
     * and starts at 100 and 102, player slots at 104, menu records at 113, menu offsets at 178 and
     * four-short menu item records at 191.
     */
    public static short[] dataTable;
    /**
     * 230 ints from resource "i": byte offsets into "l" for each string group and language, the
     * start of sound data in "s" from index 20, and each sound's byte length from index 29.
     */
    public static int[] dataOffsets;
    /**
     * Set by initialize(); until then tick() does nothing, so early loads do not try to paint.
     */
    public static boolean initialized;
    /**
     * Set after sprite sheet 0 is loaded; drawLoading only draws the background and loading label
     * after that.
     */
    public static boolean firstSheetLoaded;
    /**
     * When set, the next loading paint draws the boxed loading message with dots instead of the
     * progress bar.
     */
    public static boolean loadingTextRequested;
    /**
     * Counter that makes the loading message show one to three dots in turn.
     */
    public static int loadingDots;
    /**
     * Stream of the resource opened by openResource; closeDataStream closes it and sets it back to
     * null.
     */
    public static DataInputStream dataInput;
    /**
     * Localised strings by label number; loadStrings fills groups lazily, and initLanguageSelect
     * swaps in its own array while the language is chosen.
     */
    public static String[] labels;
    /**
     * Event queue written under lock by keyPressed and keyReleased on the event thread and drained
     * by processKeys on the game thread; codes are stored shifted by 15.
     */
    public static int[] keyQueueCodes;
    /**
     * Held state of each of the 75 shifted key codes.
     */
    public static boolean[] keysHeld;
    /**
     * true for a press and false for a release, parallel to keyQueueCodes.
     */
    public static boolean[] keyQueuePressed;
    public static int keyQueueLength;
    /**
     * Set by every queued event; the repaint waits in run() keep spinning while it keeps being
     * set.
     */
    public static boolean keyArrived;
    /**
     * Graphics of the paint call in progress; valid only inside paint().
     */
    public static Graphics graphics;
    /**
     * Handshake with paint(): requestRepaint clears paintDone and sets paintRequested, and paint()
     * draws only when the request is set and then sets paintDone.
     */
    public static boolean paintRequested;
    public static boolean paintDone;
    /**
     * Streams used while writing and reading saves and score tables; cleared again after use.
     */
    public static ByteArrayOutputStream recordBytesOut;
    public static DataOutputStream saveWriter;
    public static ByteArrayInputStream inputStream;
    public static DataInputStream loadReader;
    /**
     * True from the start of a game until it ends, so the menus offer the pause entries instead of
     * the main menu.
     */
    public static boolean gameInProgress;
    /**
     * True while the game itself, not a menu, has the input and the screen.
     */
    public static boolean inGame;
    /**
     * Set while waitForPaint asks for the loading screen, making drawState draw it.
     */
    public static boolean paintLoadingScreen;
    /**
     * Set by hideNotify; run() then only sleeps until showNotify clears it.
     */
    public static boolean hidden;
    /**
     * Asks run() to repaint after this frame's update.
     */
    public static boolean repaintNeeded;
    /**
     * Asks render, drawSplash and drawState's users to redraw the whole screen instead of only
     * what changed.
     */
    public static boolean fullRedraw;
    /**
     * MIDlet passed to the constructor; used for exit, platform requests and application
     * properties.
     */
    public static MainMidlet midlet;
    /**
     * Worker thread running run(); stopGame sets it to null, and run() returns at its next check.
     */
    public static Thread gameThread;
    /**
     * The single canvas object, set by the one-argument constructor and used by the static code to
     * repaint and queue keys.
     */
    public static GameScreen instance;
    /**
     * Time of the last key press, used by run() to decide when to sleep in an idle menu.
     */
    public static int lastKeyTime;
    /**
     * Monitor guarding the key queue; run() also waits on it when idle in a menu, and keyPressed
     * notifies it.
     */
    public static Object lock;
    /**
     * Set when paintScreen has drawn a menu; run() only sleeps when a menu is on screen.
     */
    public static boolean menuPainted;
    /**
     * True while the language menu built by initLanguageSelect is running.
     */
    public static boolean languageSelectActive;
    /**
     * Makes updateMenu return false, which run() takes as a request to start or resume play.
     */
    public static boolean leaveMenu;
    /**
     * True while the splash is shown; any key after it started clears it.
     */
    public static boolean splashActive;
    /**
     * A confirmation or message dialog is open over the menu.
     */
    public static boolean dialogShown;
    /**
     * Set once startSplash has run for the current splash.
     */
    public static boolean splashStarted;
    /**
     * Set once loadOrReset has checked for a saved game this session.
     */
    public static boolean saveChecked;
    /**
     * Menu item whose dialog is open, replayed when the dialog is confirmed.
     */
    public static int lastItemId;
    /**
     * Text shown by the current dialog or alert.
     */
    public static String currentMessage;
    /**
     * Stack of menu ids, at most five deep; menuDepth is the top index and -1 when empty.
     */
    public static int[] menuStack;
    /**
     * Saved selection of each stacked menu, restored by popMenu.
     */
    public static int[] menuSelections;
    /**
     * Item ids shown by the current list menu, up to eight.
     */
    public static int[] menuItems;
    public static int menuDepth;
    public static int menuSelection;
    public static int menuItemCount;
    /**
     * Kind of the current menu read from its record: 0 list, 1 scrolling text, 2 custom screen.
     */
    public static int menuType;
    /**
     * Label index of the current menu's title.
     */
    public static int menuTitleLabel;
    /**
     * First list entry inside the visible window.
     */
    public static int menuFirstVisible;
    /**
     * Menu to push over the main menu the next time refreshScreen builds it, -1 for none.
     */
    public static int pendingMenu;
    /**
     * Menu to show instead of menu 3 when the pause menus are rebuilt, -1 for none.
     */
    public static int pendingPauseMenu;
    /**
     * First line shown on a scrolling text menu.
     */
    public static int textMenuLine;
    /**
     * How many list lines fit between the title area and the soft keys.
     */
    public static int menuVisibleLines;
    /**
     * y of the selected list line, or -1 when there is no highlight.
     */
    public static int menuHighlightY;
    /**
     * Copy of the options taken at every pushMenu.
     */
    public static byte[] optionsSnapshot;
    /**
     * Page of the open dialog's text.
     */
    public static int dialogPage;
    /**
     * Slot whose score table is loaded into recordValues and recordNames, -1 when none.
     */
    public static int recordSlot;
    /**
     * 50 ints of the loaded score table, ten per field, laid out as resetRecords describes.
     */
    public static int[] recordValues;
    /**
     * 20 strings of the loaded score table: ten names and ten extra texts.
     */
    public static String[] recordNames;
    /**
     * Output of wrapText: how many lines fit a page, how many lines there are, how many pages, and
     * the last line a scroll may start at.
     */
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScrollLine;
    /**
     * Per wrapped line, at most 140: its Graphics anchor (-65535 marks a label with a
     * right-aligned value), its text, and its value text.
     */
    public static int[] lineAnchors;
    public static String[] lineTexts;
    public static String[] lineValues;
    /**
     * Paragraph counter per line; wrapText stores it at index lineCount after the increment, so
     * entry n + 1 holds the counter from when line n was stored, and drawWrappedText compares
     * lineParagraphs[line] with highlightParagraph.
     */
    public static byte[] lineParagraphs;
    /**
     * Paragraph drawn in highlightColor; wrapText resets it to -1.
     */
    public static int highlightParagraph;
    public static int highlightColor;
    /**
     * Set once wrapText has finished; drawWrappedText draws nothing while it is false.
     */
    public static boolean textReady;
    /**
     * Box around the text laid out by setupTextBox, padding included.
     */
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    /**
     * Top-left point where drawWrappedText starts the laid-out text.
     */
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    /**
     * Font style of the laid-out text.
     */
    public static int textFont;
    /**
     * First line shown of the laid-out text.
     */
    public static int textScrollLine;
    /**
     * Width the lines were wrapped to; drawWrappedText places centred and right-aligned lines
     * inside it.
     */
    public static int wrapWidth;
    /**
     * Arguments of the last wrapText call made with remember set; run() wraps them again when a
     * game is resumed.
     */
    public static int lastWrapFont;
    public static int lastWrapWidth;
    public static int lastWrapHeight;
    public static String lastWrapText;
    /**
     * Text typed so far on the name entry screen.
     */
    public static String enteredName;
    /**
     * Label index of the name entry's left soft key.
     */
    public static int nameEntrySoftKey;
    public static String nameEntryTitle;
    /**
     * While set, key presses go to handleTextInput and drawState shows the name entry.
     */
    public static boolean nameEntryActive;
    /**
     * Maximum length of enteredName.
     */
    public static int nameMaxLength;
    /**
     * Digit of the last multi-tap press, -1 when the tap sequence has ended.
     */
    public static int lastTapKey;
    /**
     * animTick of the last tap.
     */
    public static int lastTapTime;
    /**
     * Position within the current digit's character list.
     */
    public static int tapCharIndex;
    /**
     * Character lists per digit: the characters of digit d are keyChars[keyCharOffsets[d]] up to,
     * but not including, keyChars[keyCharOffsets[d + 1]].
     */
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    /**
     * animTick when the loading bar last restarted.
     */
    public static int loadingBarStart;
    /**
     * animTick of the last loading repaint.
     */
    public static int lastLoadingPaint;
    /**
     * Filled width of the loading bar, 0 to 87 pixels.
     */
    public static int loadingBarWidth;
    /**
     * Asks drawLoading to redraw the background on its next call.
     */
    public static boolean redrawLoadingBackground;
    /**
     * Random source, created on first use by nextRandom.
     */
    public static Random random;
    /**
     * 360 sine values scaled by 16384, one per degree, built by initSineTable.
     */
    public static short[] sineTable;
    /**
     * Level selector geometry computed by setupCustomMenu and used by drawSelector.
     */
    public static int selectorArrowSize;
    public static int selectorTitleHeight;
    public static int arrowTextWidth;
    public static int selectorY;
    public static int selectorWidth;
    public static int selectorLeftX;
    public static int selectorRightX;
    /**
     * Score slot last loaded for the score table screen, -1 when none.
     */
    public static int highScoresSlot;
    /**
     * Arguments of the last showLabel layout; showLabel only wraps again when one of them changes.
     */
    public static String lastLabelText;
    public static int lastLabelX;
    public static int lastLabelY;
    public static int lastLabelFlag;
    /**
     * Box produced by that layout.
     */
    public static int labelX;
    public static int labelY;
    public static int labelWidth;
    public static int labelHeight;
    /**
     * Ring buffer of ten floating messages; messageStart is the oldest slot and messageCount how
     * many are live.
     */
    public static ItemSlot[] messageSlots;
    public static int messageStart;
    public static int messageCount;
    /**
     * Set when any of labels 56-63 is at least 93 pixels wide; then a new message replaces the old
     * one and messages do not drift upwards.
     */
    public static boolean oneMessageAtATime;
    /**
     * Real score; displayedScore follows it through stepScore for the rolling counter.
     */
    public static int score;
    public static int displayedScore;
    /**
     * Forces the score to be drawn on the next partial redraw.
     */
    public static boolean scoreChanged;
    /**
     * Per colour (value minus 2), whether its bonus was given this round.
     */
    public static boolean[] colorBonusGiven;
    /**
     * Number of colour bonuses given this round; each one makes the next bonus larger.
     */
    public static int colorBonusCount;
    /**
     * Index of the last used entry in visitedCells, -1 when empty.
     */
    public static int visitedEnd;
    /**
     * The board: 144 cells, 8 per row, 18 rows; rows 0 and 1 lie above the visible field, and
     * getCell treats even rows as 7 cells (0-6) and odd rows as 8 (0-7). Values: 0 empty, 1 a
     * placeholder in level layouts, 2-9 colours, 10-12 pieces spawnPiece inserts, 13 a fixed cell
     * gravity never moves, 15-17 claims by moving blocks, 34-41 colours being cleared, 42-44 cells
     * cleared by pieces 11 and 12.
     */
    public static int[] board;
    /**
     * Cells gathered by floodFillSize, 128 entries.
     */
    public static BlockCell[] visitedCells;
    /**
     * Cells visited by pruneGroups' flood fills.
     */
    public static boolean[] markedInGroup;
    /**
     * Value range isGroupValue accepts, minus the values in excludedValues; set to 2..9 when a
     * game starts.
     */
    public static int lowestGroupValue;
    public static int[] excludedValues;
    public static int highestGroupValue;
    /**
     * Number of clearing passes since the last spawn; raises the awardClear bonus.
     */
    public static int chainCount;
    /**
     * Per colour (value minus 2): set once its remaining count drops to 0, after which pickColor
     * stops choosing it.
     */
    public static boolean[] colorExhausted;
    /**
     * Per colour, how many cells remain on the board or in the falling piece.
     */
    public static int[] colorCounts;
    /**
     * Total of colorCounts; the level is won when it drops to 0 after at least one clear.
     */
    public static int coloredCellsLeft;
    /**
     * The falling piece and the upcoming one.
     */
    public static Body current;
    public static Body next;
    /**
     * Set by a hard drop; blocks further moving and turning of that piece.
     */
    public static boolean hardDropped;
    /**
     * blinkTimer of the last left or right step, used for the 100 ms repeat while a key is held.
     */
    public static int lastLeftMove;
    public static int lastRightMove;
    /**
     * animTick when the splash started, and the last splash frame drawn.
     */
    public static int splashStart;
    public static int splashFrameShown;
    /**
     * When set, the score table shows an OK soft key and waits for the select key.
     */
    public static boolean recordsAwaitOk;
    /**
     * First line shown on the score table screen.
     */
    public static int highScoresScroll;
    /**
     * Shows the selector hint text; it hides itself 2 s after selectorHintTime.
     */
    public static boolean selectorHintShown;
    public static int selectorHintTime;
    /**
     * Cells where the piece's blocks came to rest, at most three, recorded by dropBlock while
     * recordLanding is set; processQueue checks them first.
     */
    public static int landedCount;
    public static int[] landedRows;
    public static int[] landedColumns;
    public static int[] landedValues;
    /**
     * blinkTimer when the clear animation began (-1 before it starts), and when blinkOn last
     * flipped.
     */
    public static int clearStart;
    public static int clearBlinkTime;
    public static boolean blinkOn;
    /**
     * 240 entries for blocks in motion; movingCount of them are in use.
     */
    public static Bullet[] movingBlocks;
    public static int movingCount;
    /**
     * Set while the three blocks of a landing piece are dropped, so their cells are recorded.
     */
    public static boolean recordLanding;
    /**
     * Bounds of the settling loop in updateGame state 2; removeMovingBlock shifts them when
     * entries move.
     */
    public static int movingScanEnd;
    public static int movingScanIndex;
    /**
     * Progress of the current move step in thousandths; a step is complete at 1000.
     */
    public static int elapsedMs;
    /**
     * Up to three cells placed with values outside 2-10, drawn again on top by drawMarkedPieces.
     */
    public static int[] landedSpecialColumns;
    public static int[] landedSpecialRows;
    public static int[] landedSpecialValues;
    public static int landedSpecialCount;
    /**
     * The piece while it slides in state 1: its orientation, half-column and row, and which
     * movingBlocks entries hold its left, right and centre block.
     */
    public static boolean slidePointsUp;
    public static int slideColumn;
    public static int slideRow;
    public static int slideLeftIndex;
    public static int slideRightIndex;
    public static int slideCenterIndex;
    /**
     * Set by stepPieceDown when the slide has made its last move.
     */
    public static boolean slideDone;
    /**
     * blinkTimer of the last score counter step.
     */
    public static int scoreRedrawTime;
    /**
     * beatPhase cycles 0-3 every 128 ms of blinkTimer to animate pieces 11 and 12.
     */
    public static int beatTime;
    public static int beatPhase;
    /**
     * Start of the current four-frame explosion cycle.
     */
    public static int explosionAnimTime;
    /**
     * Remaining time budget in milliseconds for timed play: 90000 at start, reduced by the length
     * of each finished level.
     */
    public static int scrollY;
    public static boolean gameOver;
    /**
     * Game state: 0 piece falling, 1 piece sliding, 2 blocks settling, 3 checking groups, 4 clear
     * animation, 5 re-entering state 2, 6 round end, 7 game over, 8 level intro.
     */
    public static int state;
    /**
     * Current level, from 1; capped at 99 by updateRoundPhase.
     */
    public static int level;
    /**
     * Level last drawn in the side panel.
     */
    public static int lastLevelShown;
    /**
     * Cells still to clear this level; initialTarget is the starting count and cellsShown the
     * count on screen.
     */
    public static int cellsToClear;
    public static int cellsShown;
    public static int initialTarget;
    /**
     * Level parameters from loadLevelConfig: chances in percent for pieces 11 and 10, the spacing
     * of piece 12, and the speed value.
     */
    public static int bombChance;
    public static int drillInterval;
    public static int rockChance;
    public static int speedSetting;
    /**
     * blinkTimer milliseconds for a piece to fall through 18 rows; cut to two thirds once per
     * level.
     */
    public static int fallDuration;
    /**
     * Set once the speed-up of this level has happened.
     */
    public static boolean speedUpDone;
    /**
     * Colour range pickColor and shuffleBoard choose from.
     */
    public static int lowestColor;
    public static int highestColor;
    /**
     * Grows by 3 per piece; a piece 12 is inserted once it reaches drillInterval.
     */
    public static int drillCounter;
    /**
     * Timed play: the round ends when the time budget runs out instead of when the count reaches
     * zero.
     */
    public static boolean endlessMode;
    /**
     * blinkTimer when the current level's play began; the level timer counts from it.
     */
    public static int anchorTime;
    /**
     * Set by shuffleBoard; the first falling frame of the level then restarts the level clock.
     */
    public static boolean isNewRecord;
    /**
     * blinkTimer when the round ended (0 until updateRoundPhase takes it), and when game over
     * began.
     */
    public static int pauseTime;
    public static int gameOverTime;
    /**
     * Set when every coloured cell is gone; render() skips drawing until the round end takes over.
     */
    public static boolean levelDone;
    /**
     * Makes startNewGame restore the save instead of starting level 1.
     */
    public static boolean continueSavedGame;
    /**
     * Set by the quit menu action; updateGame saves and ends at the next state that allows it.
     */
    public static boolean quitToMenu;
    /**
     * Set by finishPlacement so render() skips one frame.
     */
    public static boolean skipRender;
    /**
     * Set while a left or right key is held in game; releaseInput clears them.
     */
    public static boolean leftActive;
    public static boolean rightActive;
    /**
     * Whether the round end jingle has played.
     */
    public static boolean endJinglePlayed;
    /**
     * Set after the first game has allocated its arrays; later games reuse them.
     */
    public static boolean assetsLoaded;
    /**
     * Widest letter or entry symbol, and the name length that fits, both computed in loadGameData.
     */
    public static int maxGlyphWidth;
    public static int maxNameLength;
    /**
     * Number of render() calls.
     */
    public static int frameCount;
    /**
     * blinkTimer when the counter started blinking at 20 or fewer.
     */
    public static int progressBlinkStart;
    /**
     * First level layout and the level config buffer reused by loadLevelConfig.
     */
    public static int[] levelBoard;
    public static int[] levelConfig;

    static {
        chunkTypeIhdr = "IHDR".getBytes();
        chunkTypePlte = "PLTE".getBytes();
        PNG_TRNS_TAG = "tRNS".getBytes();
        IEND_CHUNK = "IEND".getBytes();
        chunkTypeIdat = "IDAT".getBytes();
        palettesLoaded = false;
        readBuffer = new byte[4096];
        // 15967 bytes give room for an encoded PNG at the front and the raw frame at the back of
        // the same buffer.
        imageData = new byte[15967];
        backupBuffer = new byte[15967];
        // 65 frame slots across all sprite sheets.
        tileImages = new Image[65];
        frameKinds = new int[65];
        soundsInitialized = false;
        // Font.getFont(face, style, size) with face 64 proportional or 0 system, style 1 bold or 0
        // plain, size 8 small, 0 medium, 16 large.
        boldSmallFont = Font.getFont(64, 1, 8);
        plainFont = Font.getFont(64, 0, 0);
        boldLargeFont = Font.getFont(64, 1, 16);
        smallFont = Font.getFont(0, 0, 8);
        cachedFontStyle = -1;
        cachedFrame = -1;
        screenGraphics = null;
        clipX = 0;
        clipY = 0;
        // The screen is treated as 176 x 220 throughout.
        clipWidth = 176;
        clipHeight = 220;
        frameTimes = new int[4];
        String[] languageCodes = new String[]{"EN", "DE", "FR", "ES", "IT"};
        String[] languageNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"};
        // Room for 73 strings from resource "l".
        labels = new String[73];
        // 20 queued key events; the queue is reset once 19 are waiting.
        keyQueueCodes = new int[20];
        // Shifted key codes 0-74.
        keysHeld = new boolean[75];
        keyQueuePressed = new boolean[20];
        keyQueueLength = 0;
        paintRequested = false;
        lock = new Object();
        languageSelectActive = false;
        // Menus nest at most five deep.
        menuStack = new int[5];
        menuSelections = new int[5];
        menuItems = new int[8];
        // wrapText produces at most 140 lines.
        lineAnchors = new int[140];
        lineTexts = new String[140];
        lineValues = new String[140];
    }

    // Builds the CRC-32 lookup table used for the PNG chunk checksums.
    private static void buildCrcTable() {
        // 256 entries, one per byte value.
        crcTable = new int[256];
        int n = 0;
        while (n < 256) {
            int value = n;
            for (int bit = 0; bit < 8; ++bit) {
                // Reflected CRC-32 step: shift right, XOR in the polynomial 0xEDB88320 when the
                // bit shifted out was 1.
                value = (value & 1) != 0 ? 0xEDB88320 ^ value >>> 1 : value >>> 1;
            }
            crcTable[n] = value;
            ++n;
        }
    }

    /**
     * Folds length bytes of data into crc through the table; the caller seeds crc and finishes it.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            GameScreen.buildCrcTable();
        }
        int index = 0;
        while (index < length) {
            // (crc ^ byte) & 255 picks the table entry, and the unsigned shift drops the byte just
            // consumed.
            crc = crcTable[(crc ^ data[index]) & 255] ^ crc >>> 8;
            ++index;
        }
    }

    /**
     * Stores value big-endian at readBuffer[offset..offset + 3], the byte order PNG uses for
     * width, height and the Adler-32 sum.
     */
    private static void putIntAt(int offset, int value) {
        GameScreen.readBuffer[offset] = (byte)(value >>> 24);
        GameScreen.readBuffer[offset + 1] = (byte)(value >>> 16 & 255);
        GameScreen.readBuffer[offset + 2] = (byte)(value >>> 8 & 255);
        GameScreen.readBuffer[offset + 3] = (byte)(value & 255);
    }

    /**
     * Appends count bytes to imageData at bufferLength; the PNG must stay short enough to end
     * before the raw pixels kept near the end of imageData.
     */
    private static void appendBytes(byte[] data, int count) {
        int i = 0;
        while (i < count) {
            GameScreen.imageData[GameScreen.bufferLength++] = data[i];
            ++i;
        }
    }

    /**
     * Appends value big-endian to imageData; the byte casts keep only the low eight bits of each
     * shift.
     */
    private static void appendInt(int value) {
        GameScreen.imageData[GameScreen.bufferLength++] = (byte)(value >>> 24);
        GameScreen.imageData[GameScreen.bufferLength++] = (byte)(value >>> 16);
        GameScreen.imageData[GameScreen.bufferLength++] = (byte)(value >>> 8);
        GameScreen.imageData[GameScreen.bufferLength++] = (byte)value;
    }

    /**
     * Emits one PNG chunk: the length, the type, the first length bytes of readBuffer, then a CRC
     * over type and data. The CRC starts at -1 and its complement is written, as CRC-32 requires,
     * so the payload must already be in readBuffer when this is called.
     */
    private static void writeChunk(byte[] chunkType, int length) {
        crc = -1;
        GameScreen.appendInt(length);
        GameScreen.appendBytes(chunkType, 4);
        GameScreen.appendBytes(GameScreen.readBuffer, length);
        GameScreen.updateCrc(chunkType, 4);
        GameScreen.updateCrc(GameScreen.readBuffer, length);
        GameScreen.appendInt(~crc);
    }

    // Encodes the indexed pixels at offset as a PNG into imageData, using stored deflate blocks.
    private static int encodeImage(int offset) throws Exception {
        // The PNG is always built from imageData[0].
        GameScreen.bufferLength = 0;
        byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        GameScreen.appendBytes(pngHeader, pngHeader.length);
        // A rotated frame's width and height trade places in the header.
        int width = transposed ? frameHeight : frameWidth;
        int height = transposed ? frameWidth : frameHeight;
        int palIdx = paletteIndex;
        GameScreen.putIntAt(0, width);
        GameScreen.putIntAt(4, height);
        // Rest of IHDR: bit depth 8, colour type 3 (indexed), then compression, filter and
        // interlace method 0.
        GameScreen.readBuffer[8] = 8;
        GameScreen.readBuffer[9] = 3;
        GameScreen.readBuffer[10] = 0;
        GameScreen.readBuffer[11] = 0;
        GameScreen.readBuffer[12] = 0;
        GameScreen.writeChunk(chunkTypeIhdr, 13);
        int i = 1;
        // Each 5-6-5 colour expands to 8 bits per channel by shifting up and copying the top bits
        // into the gap, e.g. red 31 gives 248 + 7 = 255. The loop starts at 1, so bytes 0-2 of
        // readBuffer keep what putIntAt left there for IHDR.
        while (i < palettes[palIdx].length) {
            short color = palettes[palIdx][i];
            int red = color >> 11 & 31;
            GameScreen.readBuffer[i * 3] = (byte)((red << 3) + (red >> 2));
            int green = color >> 5 & 63;
            GameScreen.readBuffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
            int blue = color & 31;
            GameScreen.readBuffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            ++i;
        }
        GameScreen.writeChunk(chunkTypePlte, palettes[palIdx].length * 3 + 3);
        // A one-byte tRNS gives only palette entry 0 an alpha, namely readBuffer[0], which is
        // still the top byte of the width from putIntAt(0, width) and so 0, fully transparent, for
        // any width below 16777216; all other entries stay opaque.
        GameScreen.writeChunk(PNG_TRNS_TAG, 1);
        // Records where the pixels start relative to baseOffset for transformFrame.
        GameScreen.dataOffset = offset - baseOffset;
        // zlib header bytes 0x78 0xDA sent as their own IDAT chunk; decoders join all IDAT chunks
        // into one stream, so splitting it is allowed.
        GameScreen.readBuffer[0] = 120;
        GameScreen.readBuffer[1] = -38;
        GameScreen.writeChunk(chunkTypeIdat, 2);
        // Adler-32 sums of the uncompressed data
        int adlerA = 1;
        int adlerB = 0;
        // Each row starts with filter byte 0, so the uncompressed size is (width + 1) * height,
        // e.g. a 10 x 10 frame gives 110 bytes, one stored block.
        int dataSize = (width + 1) * height;
        int total = dataSize;
        int pos = 0;
        do {
            int blockSize = total;
            // Stored blocks are capped at 4087 bytes so the 5-byte block header plus data, 4092
            // bytes, fits in readBuffer.
            if (total > 4087) {
                blockSize = 4087;
            }
            total -= blockSize;
            int i2 = 0;
            while (i2 < blockSize) {
                int value = 0;
                // Position 0 of each row is the filter byte; every other position takes the next
                // pixel index from imageData and advances offset.
                if (pos % (width + 1) != 0) {
                    value = GameScreen.imageData[offset];
                    ++offset;
                }
                ++pos;
                GameScreen.readBuffer[i2 + 5] = (byte)value;
                // Java bytes are signed and Adler-32 sums unsigned values, so -1 counts as 255.
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                // Adler-32 sums are reduced modulo 65521 after every byte, which keeps them far
                // from int overflow.
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
                ++i2;
            }
            // Stored block header: BFINAL set only for the last block, BTYPE 00, then LEN and its
            // one's complement NLEN, both little-endian.
            if (total == 0) {
                GameScreen.readBuffer[0] = 1;
            } else {
                GameScreen.readBuffer[0] = 0;
            }
            GameScreen.readBuffer[1] = (byte)(blockSize & 255);
            GameScreen.readBuffer[2] = (byte)(blockSize >>> 8 & 255);
            // (char)-1 is 65535, so NLEN is 65535 - blockSize, e.g. 4087 gives 61448.
            GameScreen.readBuffer[3] = (byte)((char)-1 - blockSize & 255);
            GameScreen.readBuffer[4] = (byte)((char)-1 - blockSize >>> 8 & 255);
            GameScreen.writeChunk(chunkTypeIdat, blockSize + 5);
        } while (total > 0);
        // zlib trailer: the Adler-32 value (B << 16) + A, big-endian.
        GameScreen.putIntAt(0, (adlerB << 16) + adlerA);
        GameScreen.writeChunk(chunkTypeIdat, 4);
        GameScreen.writeChunk(IEND_CHUNK, 0);
        // The PNG occupies imageData[0 .. pngLength - 1]; the returned offset is just past the
        // last pixel read.
        GameScreen.pngLength = GameScreen.bufferLength;
        return offset;
    }

    /**
     * Reads resource "p" once: a palette count byte, then for each palette a colour count byte and
     * count - 1 big-endian shorts for entries 1 onward. Counts are read as signed bytes and mapped
     * back to 0-255, e.g. -1 becomes 255. On any failure the flag stays false, so the next call
     * reads the file again.
     */
    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            GameScreen.openResource("p", 0L);
            int palCount = GameScreen.dataInput.readByte();
            palCount = palCount < 0 ? 256 + palCount : palCount;
            GameScreen.palettes = new short[palCount][];
            int i = 0;
            while (i < palCount) {
                int colCount;
                colCount = GameScreen.dataInput.readByte();
                colCount = colCount < 0 ? 256 + colCount : colCount;
                GameScreen.palettes[i] = new short[colCount];
                int j = 1;
                while (j < colCount) {
                    GameScreen.palettes[i][j] = GameScreen.dataInput.readShort();
                    ++j;
                }
                ++i;
            }
            palettesLoaded = true;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Decodes the PNG held in data[offset .. offset + length).
     */
    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Saves length bytes of the raw frame from imageData[base] into backupBuffer and records base,
     * so each transformed variant can be rebuilt from the untouched original.
     */
    private static void copyToTemp(int base, int length) {
        GameScreen.baseOffset = base;
        int i = 0;
        while (i < length) {
            GameScreen.backupBuffer[i] = GameScreen.imageData[i + base];
            ++i;
        }
    }

    /**
     * Writes the backed-up pixels back into imageData mirrored and sets transposed to false. The
     * destination starts at the corner the first source pixel maps to and moves by dst (+1 or -1),
     * adding offset2 after each row. Example with only flipX on a 4-wide frame: start at column 3
     * and step -1; after the row the cursor sits one before column 0, and +8 brings it to column 3
     * of the next row.
     */
    private static void copyWithFlip(boolean flipX, boolean flipY) {
        int offset1 = GameScreen.dataOffset;
        int offset2 = 0;
        int counter = 0;
        GameScreen.transposed = false;
        int dst = 1;
        if (flipX) {
            dst = -1;
            offset1 += frameWidth - 1;
            if (!flipY) {
                offset2 = frameWidth * 2;
            }
        }
        if (flipY) {
            offset1 += frameWidth * (frameHeight - 1);
            if (!flipX) {
                offset2 = -frameWidth * 2;
            }
        }
        int row = 0;
        while (row < frameHeight) {
            int col = 0;
            while (col < frameWidth) {
                GameScreen.imageData[baseOffset + offset1] = GameScreen.backupBuffer[GameScreen.dataOffset + counter];
                offset1 += dst;
                ++counter;
                ++col;
            }
            offset1 += offset2;
            ++row;
        }
    }

    /**
     * Writes the pixels transposed so the frame becomes frameHeight wide; transposed makes
     * encodeImage swap the header size. The first four bytes at baseOffset are filled from
     * backupBuffer[2], [3], [0], [1], exchanging two byte pairs. Without flips, source row r and
     * column c go to index c * frameHeight + r: step frameHeight per pixel, and rowStep rewinds
     * width * height and moves one column right. flipX starts at frameHeight - 1 and walks rows
     * backwards; flipY starts at the last destination row and steps upwards.
     */
    private static void copyRotated(boolean flipX, boolean flipY) {
        GameScreen.transposed = true;
        GameScreen.imageData[baseOffset] = GameScreen.backupBuffer[2];
        GameScreen.imageData[baseOffset + 1] = GameScreen.backupBuffer[3];
        GameScreen.imageData[baseOffset + 2] = GameScreen.backupBuffer[0];
        GameScreen.imageData[baseOffset + 3] = GameScreen.backupBuffer[1];
        int step = frameHeight;
        int rowStep = -frameWidth * frameHeight + 1;
        int dstOffset = baseOffset + dataOffset;
        int bufIdx = dataOffset;
        if (flipX && flipY) {
            step = -frameHeight;
            rowStep = frameHeight * frameWidth - 1;
            dstOffset += frameWidth * frameHeight - 1;
        } else if (flipX) {
            rowStep = -frameHeight * frameWidth - 1;
            dstOffset += frameHeight - 1;
        } else if (flipY) {
            rowStep = frameHeight * frameWidth + 1;
            step = -frameHeight;
            dstOffset += frameHeight * (frameWidth - 1);
        }
        int row = 0;
        while (row < frameHeight) {
            int col = 0;
            while (col < frameWidth) {
                imageData[dstOffset] = backupBuffer[bufIdx];
                dstOffset += step;
                ++bufIdx;
                ++col;
            }
            dstOffset += rowStep;
            ++row;
        }
    }

    /**
     * Rebuilds imageData from backupBuffer with transform code mode and encodes the result as a
     * PNG at baseOffset. The dataOffset leading bytes are restored first; codes 2, 4 and 5 mirror
     * through copyWithFlip and codes 1, 3, 6 and 7 transpose through copyRotated, the same four
     * codes for which drawFrame swaps width and height.
     */
    private static void transformFrame(int mode) throws Exception {
        int savSize = GameScreen.dataOffset;
        int i = 0;
        while (i < savSize) {
            GameScreen.imageData[i + GameScreen.baseOffset] = GameScreen.backupBuffer[i];
            ++i;
        }
        switch (mode) {
            case 4: {
                GameScreen.copyWithFlip(true, false);
                break;
            }
            case 2: {
                GameScreen.copyWithFlip(true, true);
                break;
            }
            case 5: {
                GameScreen.copyWithFlip(false, true);
                break;
            }
            case 6: {
                GameScreen.copyRotated(false, false);
                break;
            }
            case 1: {
                GameScreen.copyRotated(true, false);
                break;
            }
            case 3: {
                GameScreen.copyRotated(false, true);
                break;
            }
            case 7: {
                GameScreen.copyRotated(true, true);
            }
        }
        GameScreen.encodeImage(GameScreen.baseOffset);
    }

    /**
     * Returns the tileImages slot of a frame drawn with transform trans. dataTable[40 + frame] is
     * the frame's base slot, returned for trans 0. Otherwise frameKinds is walked, each entry
     * naming the transform of the following slot, and the slot after the first match is returned,
     * or the slot whose kind is 15 if none matches. Example: kinds 4, 2, 15 at slots 10-12 and
     * trans 2 give slot 12.
     */
    private static int findFrameIndex(int frame, int trans) {
        int ind = GameScreen.dataTable[40 + frame];
        int t = trans;
        if (t == 0) {
            return ind;
        }
        while (true) {
            if ((t = GameScreen.frameKinds[ind]) == 15) {
                return ind;
            }
            ++ind;
            if (t != trans) continue;
            return ind;
        }
    }

    /**
     * Height of the frame's untransformed image.
     */
    private static int getFrameHeight(int frame) {
        int ind = GameScreen.findFrameIndex(frame, 0);
        return tileImages[ind].getHeight();
    }

    /**
     * Width of the frame's untransformed image.
     */
    private static int getFrameWidth(int frame) {
        int ind = GameScreen.findFrameIndex(frame, 0);
        return tileImages[ind].getWidth();
    }

    /**
     * Loads sprite sheet ss from resource "g" + ss into slots dataTable[36 + ss] up to, but not
     * including, dataTable[37 + ss]. A non-null first slot means the sheet is already loaded.
     * Palettes are loaded first because encodeImage needs them, and tick keeps the loading screen
     * moving between frames.
     */
    private static void loadSpriteSheet(int ss) {
        int ind = GameScreen.dataTable[36 + ss];
        GameScreen.loadPalettes();
        if (tileImages[ind] != null) {
            return;
        }
        try {
            GameScreen.openResource(new StringBuffer().append("g").append(ss).toString(), 0L);
            while (ind < GameScreen.dataTable[36 + ss + 1]) {
                GameScreen.tick(2, ind);
                ind = GameScreen.readFrame(ind);
            }
            GameScreen.closeDataStream();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Reads one frame: width, height, palette index, pixels; encodes them into slot ind and then
     * builds each transformed copy the frame asks for in the following slots. Returns the slot for
     * the next frame, even after a failed read. A palette index of 255 reserves four bytes per
     * pixel.
     */
    private static int readFrame(int ind) {
        try {
            int start;
            GameScreen.frameWidth = GameScreen.dataInput.readUnsignedShort();
            GameScreen.frameHeight = GameScreen.dataInput.readUnsignedShort();
            GameScreen.paletteIndex = GameScreen.dataInput.readUnsignedByte();
            int size = GameScreen.paletteIndex == 255 ? GameScreen.frameWidth * 4 * GameScreen.frameHeight : GameScreen.frameWidth * GameScreen.frameHeight;
            // The pixels go to the end of imageData so the PNG can be written from index 0 without
            // overwriting them, e.g. a 16 x 16 frame starts at 15967 - 256 - 1 = 15710.
            GameScreen.readFully(start = 15967 - size - 1, size, GameScreen.imageData);
            GameScreen.transposed = false;
            // The backup lets every transform start from the original pixels, because each
            // transform overwrites the data in imageData.
            GameScreen.copyToTemp(start, size);
            GameScreen.encodeImage(start);
            GameScreen.tileImages[ind] = GameScreen.createImageFromBytes(GameScreen.imageData, 0, GameScreen.pngLength);
            byte frameFlags = GameScreen.dataInput.readByte();
            int f;
            // The low bits give how many transformed copies of this frame follow.
            if ((f = frameFlags & 15) > 0) {
                int[] trs = new int[f];
                for (int i = 0; i < f; ++i) {
                    trs[i] = GameScreen.dataInput.readByte();
                }
                for (int i = 0; i < f; ++i) {
                    GameScreen.transformFrame(trs[i]);
                    GameScreen.tileImages[ind + 1] = GameScreen.createImageFromBytes(GameScreen.imageData, 0, GameScreen.pngLength);
                    GameScreen.frameKinds[ind] = trs[i];
                    ++ind;
                }
                // 15 ends this frame's variant list for findFrameIndex; frames without variants
                // get no 15 here.
                GameScreen.frameKinds[ind] = 15;
            }
        }
        catch (Exception e) {
        }
        // ind is the last slot written, so ind + 1 is the next frame's slot.
        return ind + 1;
    }

    /**
     * Draws frame index with transform trans at (x, y) using Graphics-style anchors. The size
     * comes from the untransformed image and is swapped for transforms 1, 3, 6 and 7, matching
     * copyRotated; the anchor offset is subtracted here and the image is drawn with anchor 0,
     * which MIDP treats as TOP|LEFT.
     */
    private static void drawFrame(int index, int x, int y, int anchor, int trans) {
        int h;
        int w = GameScreen.getFrameWidth(index);
        if (trans == 1 || trans == 3 || trans == 6 || trans == 7) {
            h = w;
            w = GameScreen.getFrameHeight(index);
        } else {
            h = GameScreen.getFrameHeight(index);
        }
        int x2 = x - GameScreen.alignOffsetX(anchor, w);
        int y2 = y - GameScreen.alignOffsetY(anchor, h);
        int ind = GameScreen.findFrameIndex(index, trans);
        GameScreen.graphics.drawImage(tileImages[ind], x2, y2, 0);
    }

    /**
     * Creates nine player slots and two cleared group flags; prepareSound calls it before touching
     * soundGroupLoaded.
     */
    private static void initSounds() {
        GameScreen.soundGroupLoaded = new boolean[2];
        // An empty listener; players need not react to any event.
        GameScreen.playerListener = new PlayerListener(){

            public final void playerUpdate(Player pl, String ev, Object er) {
            }
        };
        GameScreen.players = new Player[9];
        GameScreen.toneControls = new ToneControl[9];
        int idx = 0;
        while (idx < 2) {
            GameScreen.soundGroupLoaded[idx] = false;
            ++idx;
        }
        GameScreen.soundsInitialized = true;
    }

    /**
     * Loads sound group ss from resource "s". The group covers dataTable[100 + ss] sounds starting
     * at dataTable[102 + ss], and the stream is skipped to dataOffsets[20 + first sound]. Each
     * sound is dataOffsets[29 + sound] bytes: type 1 becomes a prefetched MIDI player, type 11 a
     * realized tone player with those bytes as its sequence, and other types are skipped so the
     * following sounds stay aligned. The group flag is set only when every read succeeded.
     */
    private static void prepareSound(int ss) {
        if (!GameScreen.soundsInitialized) {
            GameScreen.initSounds();
        }
        if (GameScreen.soundGroupLoaded[ss]) {
            return;
        }
        short wavOrFile = GameScreen.dataTable[102 + ss];
        short wavCount = GameScreen.dataTable[100 + ss];
        int dataStart = GameScreen.dataOffsets[20 + wavOrFile];
        try {
            GameScreen.openResource("s", dataStart);
            int i = wavOrFile;
            while (i < wavOrFile + wavCount) {
                byte soundType = GameScreen.soundTypes[i];
                int dataLen = GameScreen.dataOffsets[29 + i];
                switch (soundType) {
                    case 1: {
                        String key = "audio/midi";
                        short idx = GameScreen.dataTable[104 + i];
                        byte[] byteData = new byte[dataLen];
                        GameScreen.readFully(0, dataLen, byteData);
                        // The player slot for sound i is dataTable[104 + i].
                        GameScreen.players[idx] = Manager.createPlayer(new ByteArrayInputStream(byteData, 0, dataLen), key);
                        GameScreen.players[idx].prefetch();
                        GameScreen.players[idx].addPlayerListener(GameScreen.playerListener);
                        break;
                    }
                    case 11: {
                        short idx = GameScreen.dataTable[104 + i];
                        byte[] byteData = new byte[dataLen];
                        GameScreen.readFully(0, dataLen, byteData);
                        // A tone player needs realize before its ToneControl can take the
                        // sequence.
                        GameScreen.players[idx] = Manager.createPlayer("device://tone");
                        GameScreen.players[idx].realize();
                        GameScreen.toneControls[idx] = (ToneControl) GameScreen.players[idx].getControl("ToneControl");
                        GameScreen.toneControls[idx].setSequence(byteData);
                        break;
                    }
                    default: {
                        GameScreen.skipFully(dataLen);
                        break;
                    }
                }
                ++i;
            }
            GameScreen.soundGroupLoaded[ss] = true;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Starts player ms. A loop count of 1 keeps the default single play, 0 means endless
     * (setLoopCount(-1)), other values are passed on; setLoopCount must come before start, since a
     * started player rejects it. Failures are ignored.
     */
    private static void startPlayer(int ms, int lc) {
        try {
            if (lc != 1) {
                if (lc == 0) {
                    lc = -1;
                }
                GameScreen.players[ms].setLoopCount(lc);
            }
            GameScreen.players[ms].start();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Starts a player with whatever loop count it already has; failures are ignored.
     */
    private static void resumePlayer(int ms) {
        try {
            GameScreen.players[ms].start();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Plays sound ss unless options[0] is 0 or the sound's type is 0. The players of all loaded
     * groups are stopped first, so one sound plays at a time. Type 1 starts with loop count lc;
     * type 11 starts the tone player again and ignores lc.
     */
    private static void playEffect(int ss, int lc) {
        byte soundType = GameScreen.soundTypes[ss];
        if (GameScreen.options[0] == 0 || soundType == 0) {
            return;
        }
        GameScreen.stopAllSounds();
        switch (soundType) {
            case 1: {
                short idx = GameScreen.dataTable[104 + ss];
                GameScreen.startPlayer(idx, lc);
                return;
            }
            case 11: {
                short idx = GameScreen.dataTable[104 + ss];
                GameScreen.resumePlayer(idx);
                break;
            }
        }
    }

    /**
     * Stops the player mapped to sound ss; any exception from stop is ignored.
     */
    private static void stopPlayer(int ss) {
        short ms = GameScreen.dataTable[104 + ss];
        switch (GameScreen.soundTypes[ss]) {
            case 1: {
                try {
                    GameScreen.players[ms].stop();
                }
                catch (Exception e) {}
                return;
            }
            case 11: {
                try {
                    GameScreen.players[ms].stop();
                    return;
                }
                catch (Exception e) {
                    break;
                }
            }
        }
    }

    /**
     * Calls stopPlayer on each entry of a group, if the group's flag is set.
     * @param group group index
     */
    private static void stopSoundGroup(int group) {
        // Groups that were never loaded are skipped.
        if (!soundGroupLoaded[group]) {
            return;
        }

        // Same start and count fields prepareSound uses.
        short start = dataTable[102 + group];
        short count   = dataTable[100 + group];
        for (int i = start; i < start + count; i++) {
            stopPlayer(i);
        }
    }

    /**
     * Runs stopSoundGroup for groups 0 and 1, once initialized.
     */
    private static void stopAllSounds() {
        // Before initSounds the group flags do not exist yet.
        if (!soundsInitialized) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            stopSoundGroup(i);
        }
    }

    /**
     * Computes horizontal alignment offset from anchor flags for a width.
     * @param j anchor flags (bit 0=HCENTER, bit 3=RIGHT)
     * @param k width
     * @return offset for the anchor
     */
    private static int alignOffsetX(int j, int k) {
        return
            (j & 1) != 0 ? (k >> 1) :   // HCENTER
            (j & 8) != 0 ?   k       :   // RIGHT
            0;
    }

    /**
     * Computes vertical alignment offset from anchor flags for a height.
     * @param j anchor flags (bit 1=VCENTER, bit 5=BOTTOM)
     * @param l height
     * @return offset for the anchor
     */
    private static int alignOffsetY(int j, int l) {
        return
            (j & 2 ) != 0 ? (l >> 1) :  // VCENTER
            (j & 32) != 0 ?  l        :  // BOTTOM
            0;
    }

    /**
     * Draws text in the current color. Bit 0x200 of the flags adds a
     * shadow and bit 0x400 a 1px outline, both drawn in fontColor.
     *
     * @param flags  font style in the low 7 bits, bit 9 = drop shadow, bit 10 = 1px border
     * @param s      the text to draw
     * @param x      anchor x
     * @param y      anchor y
     * @param anchor Graphics anchor flags
     */
    private static void drawText(int flags, String s, int x, int y, int anchor) {
        setFontStyle(graphics, flags & 0x7F);
        // The caller's colour is kept so the shadow and outline in fontColor leave the main text
        // colour unchanged.
        int color = graphics.getColor();
        graphics.setColor(fontColor);

        // Shadow one pixel down-left
        if ((flags & 0x200) != 0) {
            graphics.drawString(s, x - 1, y + 1, anchor);
        }

        // 4-direction outline
        if ((flags & 0x400) != 0) {
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x, y - 1, anchor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }

        // Main text in the original color
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Returns the pixel width of a string for the given font style.
     * @param key  font style
     * @param text string to measure
     * @return pixel width
     */
    private static int measureText(int key, String text) {
        return fontForStyle(key).stringWidth(text);
    }

    /**
     * Returns the Font object for the given font style.
     * @param key  font style, only the low 7 bits are used
     * @return Font object, or null for unknown style
     */
    private static Font fontForStyle(int key) {
        switch (key & 0x7F) {
            case 0:  return boldSmallFont;
            case 1:  return plainFont;
            case 2:  return boldLargeFont;
            case 16: return smallFont;
            default: return null;
        }
    }

    /**
     * Sets the font on the given Graphics, unless the same style was
     * already set on the same Graphics in the same frame.
     * @param g    target Graphics context
     * @param key  font style, only the low 7 bits are used
     */
    private static void setFontStyle(Graphics g, int key) {
        key &= 0x7F;
        if (screenGraphics != g || cachedFrame  != frameNumber || cachedFontStyle != key) { // different canvas, frame or style
            screenGraphics    = g;
            cachedFrame  = frameNumber;
            cachedFontStyle = key;
            g.setFont(fontForStyle(key));
        }
    }

    /**
     * Returns the line height in pixels for the given font style.
     * @param key  font style, only the low 7 bits are used
     * @return line height in pixels, or -1 for unknown style
     */
    private static int fontHeight(int key) {
        switch (key & 0x7F) {
            case 0:  return boldSmallFont.getHeight();
            case 1:  return plainFont.getHeight();
            case 2:  return boldLargeFont.getHeight();
            case 16: return smallFont.getHeight();
            default: return -1;
        }
    }

    /**
     * Stores a clip region rectangle and applies it.
     *
     * @param l left edge in screen pixels
     * @param j top edge in screen pixels
     * @param w clip width
     * @param h clip height
     */
    private static void setClipRect(int l, int j, int w, int h) {
        clipX      = l;      // clipX     = left edge
        clipY      = j;        // clipY     = top edge
        clipWidth     = w;    // clipWidth     = clip width
        clipHeight    = h;    // clipHeight    = clip height
        applyClip();
    }

    /** Applies the stored clip rect to the current Graphics. */
    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Rasterizes a horizontal line. Handles unordered coordinates by
     * swapping x1/x2 if needed.
     *
     * @param x1 left endpoint x
     * @param y  y coordinate
     * @param x2 right endpoint x
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) { int t = x1; x1 = x2; x2 = t; }
        // The width is x2 - x1, so the end point is not filled, e.g. (2, y, 173) fills x 2 to 172.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Rasterizes a vertical line. Handles unordered coordinates by
     * swapping y1/y2 if needed.
     *
     * @param x  x coordinate
     * @param y1 top endpoint y
     * @param y2 bottom endpoint y
     */
    private static void drawVLine(int x, int y1, int y2) {
        if (y2 < y1) { int t = y1; y1 = y2; y2 = t; }
        // The height is y2 - y1, so the end point is not filled.
        graphics.fillRect(x, y1, 1, y2 - y1);
    }

    /**
     * Fills a triangle using scanline rendering with 24.8 fixed point.
     *
     * <p>Sorts the vertices by y and skips triangles entirely above or
     * below the screen.
     *
     * @param x1 vertex 1 x
     * @param y1 vertex 1 y
     * @param x2 vertex 2 x
     * @param y2 vertex 2 y
     * @param x3 vertex 3 x
     * @param y3 vertex 3 y
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Sort by y: 1 → 2 → 3
        if (y2 < y1) { int t=y1;y1=y2;y2=t; t=x1;x1=x2;x2=t; }
        // Three compare-and-swap steps sort the vertices by y.
        if (y3 < y2) { int t=y2;y2=y3;y3=t; t=x2;x2=x3;x3=t; }
        if (y2 < y1) { int t=y1;y1=y2;y2=t; t=x1;x1=x2;x2=t; }

        // Cull: entirely off-screen
        if (y3 < 0 || y1 > 220) return;

        // Fixed-point edge slopes: 1→2, 1→3, 2→3
        int k  = y2 - y1, l1 = y3 - y1, i1 = y3 - y2;
        int ls = 0, rs = 0, dl = 0;
        // Slopes in 24.8 fixed point: x change per scanline times 256, e.g. x from 10 to 30 over
        // 10 rows gives 512, two pixels per row. An edge with no height keeps slope 0.
        if (k  != 0) ls = ((x2 - x1) << 8) / k;
        if (l1 != 0) rs = ((x3 - x1) << 8) / l1;
        if (i1 != 0) dl = ((x3 - x2) << 8) / i1;

        int lx = 0;
        int rx = 0;

        // Scan upper half (vertex 1 → 2)
        for (int y = y1; y < y2; y++) {
            // lx and rx are the offsets of the two edges from x1 in 1/256 pixels; drawHLine orders
            // the ends, so either edge may be the left one.
            drawHLine(x1 + (lx >> 8), y, x1 + (rx >> 8));
            lx += ls;
            rx += rs;
        }

        // Scan lower half (vertex 2 → 3)
        lx = 0;
        // The short edge now starts at vertex 2, while the long edge continues from where the
        // upper half left it.
        for (int y = y2; y < y3; y++) {
            drawHLine(x2 + (lx >> 8), y, x1 + (rx >> 8));
            lx += dl; rx += rs;
        }
    }
    /**
     * Rasterizes the outline of a triangle using three line draws.
     *
     * @param x1 vertex 1 x
     * @param y1 vertex 1 y
     * @param x2 vertex 2 x
     * @param y2 vertex 2 y
     * @param x3 vertex 3 x
     * @param y3 vertex 3 y
     */
    private static void drawTriangleOutline(int x1,int y1,int x2,int y2,int x3,int y3) {
        // Outlines use Graphics.drawLine, which includes both end points.
        graphics.drawLine(x1,y1,x2,y2);
        graphics.drawLine(x2,y2,x3,y3);
        graphics.drawLine(x3,y3,x1,y1);
    }

    /**
     * Restarts the frame timing from the current system time.
     */
    private static void startTiming() {
        // The int cast of the system time wraps, but every later value is an int difference from
        // timingStart, which stays correct across the wrap.
        timingStart = (int)System.currentTimeMillis();
        animTick = 0;
        rawTime = 0;
        previousAnimTick = 0;
        resetFrameTiming();
    }

    /**
     * Resets the per-frame timing state: frame counter, frame history,
     * accumulated time and blink state.
     */
    private static void resetFrameTiming() {
        frameNumber = 0;
        frameTimeCount = 0;
        frameDelta = 0;
        blinkTimer = 0;
        scrollBlocked = false;
        // animTick continues from the real elapsed time, so the smoothed clock never jumps back to
        // zero.
        animTick = (int)System.currentTimeMillis() - timingStart;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkShown = true;
        blinkStartTime = 0;
    }

    /**
     * Maintains the frame timing state: advances the frame counter,
     * computes the smoothed time advance of this frame and keeps track
     * of the blink state.
     */
    private static void updateFrameTiming() {
        frameNumber++;
        previousAnimTick = animTick;

        // Raw elapsed time since the timing started
        rawTime = (int)System.currentTimeMillis() - timingStart;

        // Raw time against the previous smoothed value; used only to detect jumps.
        int delta = rawTime - previousAnimTick;

        // Shift the timestamps left (discard oldest)
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = rawTime;

        // Track how many valid frames we have (max 4)
        if (frameTimeCount < 4) {
            frameTimeCount++;
        }

        // Average frame duration over the filled history
        averageDelta = (rawTime - frameTimes[4 - frameTimeCount]) / frameTimeCount;

        // Advance by the average, then move a quarter of the way to the raw time
        frameDelta = animTick;
        // Advance by the recent average, then close a quarter of the remaining gap to real time.
        // Example: animTick 1000, averageDelta 30, rawTime 1070 give 1030, then 1030 + (40 >> 2) =
        // 1040, so frameDelta is 40; the stamps 1000, 1040, 1080, 1120 with four filled give (1120
        // - 1000) / 4 = 30.
        animTick += averageDelta;
        animTick += (rawTime - animTick) >> 2;
        frameDelta = animTick - frameDelta;

        // Clamp spikes: raw delta more than a second away
        if (delta < -1000 || delta > 1000) {
            // After a pause of more than a second, the game moves 10 ms instead of skipping ahead.
            frameDelta = 10;
        }

        // Clamp negative advance to zero
        if (frameDelta < 0) {
            frameDelta = 0;
        }

        // Only time spent in play reaches the game clock, so menus and pauses do not use it up.
        if (inGame && !scrollBlocked) {
            blinkTimer += frameDelta;
        }

        // Blink state toggles every 300 ms
        if (animTick - blinkStartTime > 300) {
            blinkShown = !blinkShown;
            blinkStartTime = animTick;
        }
    }

    /**
     * Reads options from the {@code "ropt"} record.
     * Stores the options in {@link #options}.
     */
    private static void loadOptions() {
        // A record of any length other than five counts as missing.
        options = readRecord("ropt");
        if (options == null || options.length != 5) {// No options found
            // Default options
            options = new byte[5];
            for (int i = 0; i < 5; i++) {
                options[i] = 0;
            }
            // Defaults: options[0] = 1 lets playEffect play, options[2] = -1 means no language
            // chosen yet.
            options[0] = 1;
            options[2] = -1;
        }
    }

    /**
     * Writes {@link #options} to the {@code "ropt"} record.
     */
    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    /**
     * Loads the "i" resource: its header bytes, the {@link #dataTable}
     * table and the {@link #dataOffsets} offset table.
     */
    private static void loadData() {
        try {
            // Open the binary resource file
            openResource("i", 0L);
            // Reads the beginning segment
            soundTypes = new byte[9];
            // Layout of "i": 9 sound type bytes, then 291 big-endian shorts, then 230 big-endian
            // ints; these counts are fixed here and must match the resource.
            readFully(0, 9, soundTypes);

            // Amount of data table entries
            int dataTableEntries = 291;
            dataTable = new short[dataTableEntries];
            for (int i = 0; i < dataTableEntries; i++) {
                dataTable[i] = dataInput.readShort();
            }

            // Amount of offset entries
            int dataOffsetEntries = 230;
            dataOffsets = new int[dataOffsetEntries];
            for (int i = 0; i < dataOffsetEntries; i++) {
                dataOffsets[i] = dataInput.readInt();
            }
            // Close the data file
            closeDataStream();
        } catch(IOException exception) {
        }
    }

    /**
     * Top-level rendering dispatcher called from {@link #paint}.
     *
     * <ol>
     *   <li>paintLoadingScreen → the loading message once if loadingTextRequested is set,
     *       else drawLoading().</li>
     *   <li>nameEntryActive → drawNameEntry().</li>
     *   <li>inGame → render().</li>
     *   <li>else → paintScreen().</li>
     * </ol>
     */
    private static void drawState() {
        if (paintLoadingScreen) {
            if (loadingTextRequested) {
                // Message with one to three animated dots
                String text = 
                        labels[29];
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    text += '.';
                }
                loadingDots++;



                // The box is the width of the label with all three dots plus a quarter, e.g. 80 px
                // of text gives a 100 px box, so it keeps its size while the dots change.
                int w = measureText(0x200,
                        labels[29] + "...");
                w = w + (w >> 2);
                int h = boldSmallFont.getHeight();
                int y = 110 - ((h >> 1)) - h;

                graphics.setColor(0x000000);
                // The black copy one pixel left and two down is drawn first so the red box covers
                // all but its edge.
                graphics.fillRect(88 - ((w >> 1)) - 1,
                        y + 2, w, h << 1); // drop shadow
                graphics.setColor(0xdd0000);
                graphics.fillRect(88 - ((w >> 1)),
                        y    , w, h << 1); // main
                graphics.setColor(0xffcc00);
                graphics.drawRect(88 - ((w >> 1)),
                        y    , w, h << 1); // outline
                // Text placed so that the full three-dot text is centered
                graphics.setColor(0xffcc00);
                drawText(0x200, text,
                        88 - (measureText(0x200,
                                labels[29] + "...") >> 1),
                        110,
                        Graphics.BOTTOM | Graphics.LEFT);

                // The message is drawn once per request; the next loading paint shows the bar
                // again unless another request comes.
                loadingTextRequested = false;
                return;
            }
            drawLoading();
            return;
        }
        if (nameEntryActive) {
            drawNameEntry();
            return;
        }
        if (inGame) {
            render();
            return;
        }

        paintScreen();
    }

    /**
     * Once initialized, advances the frame timing, runs updateLoading()
     * and sets fullRedraw.
     */
    private static void tick(int hour, int hasFrameTime) {
        // Called from openResource and between sprite frames, so long loads keep the clock, the
        // loading bar and the repaints moving.
        if (!initialized) return;

        updateFrameTiming();

        updateLoading();
        // The screen under the loading display must be redrawn completely afterwards.
        fullRedraw = true;
    }

    /**
     * Requests the loading message to be drawn and waits for the paint.
     */
    private static void showMessageAndWait() {
        loadingTextRequested = true;
        waitForPaint();
    }

    /**
     * Called when the canvas is hidden.
     */
    public final void hideNotify() {
        // Press the key from dataTable[4] while splashActive is set and dialogShown is not
        if (splashActive && !dialogShown) {
            // keyPressed adds 15 to raw codes, so dataTable[4] - 15 queues the shifted code
            // dataTable[4], the first key of the list 196612 (three keys from dataTable[4]); any
            // key after the splash started ends it.
            instance.keyPressed(dataTable[4] - 15);
        }
        fullRedraw = true;

        stopAllSounds();
        if (inGame) {
            // A hidden game drops to the pause menu.
            pauseGame();
        }

        hidden = true;
    }

    /**
     * Called when the canvas is shown again.
     */
    public final void showNotify() {
        // Drop pending key events
        clearKeys();
        // Everything must be redrawn because the screen contents may be gone.
        fullRedraw = true;
        repaintNeeded = true;
        if (splashActive && !dialogShown) {
            instance.keyPressed(dataTable[4] - 15);
        }
        hidden = false;
    }

    /**
     * Reads record 1 of the named record store.
     *
     * @param id   record store name (e.g. "ropt")
     * @return     the record's bytes, or null if not found
     */
    private static  byte[] readRecord(String id) {
        RecordStore rs  = null;
        byte[]      data = null;
        try {
            rs   = RecordStore.openRecordStore(id, false);
            data = rs.getRecord(1); // Only one record is ever used (id 1)
        } catch (Exception e) {
            // Found nothing
        }
        try {
            if (rs != null) {
                // The store is closed even after a failed read so it is not left open.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Writes the data as the single record of the named record store,
     * creating the store if needed.
     *
     * @param name   record store name (e.g. "ropt")
     * @param bytes  data to store
     * @return       true on success, false on failure
     */
    private static boolean writeRecord(String name, byte[] bytes) {
        RecordStore rs = null;
        boolean ok = true;
        try {
            // Create the record store if it does not already exist.
            rs = RecordStore.openRecordStore(name, true);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The copy gives a fresh array holding all of bytes.
            out.write(bytes, 0, bytes.length);
            byte[] outBytes = out.toByteArray();

            // Add the first record, or overwrite record 1
            if (rs.getNumRecords() == 0) {
                rs.addRecord(outBytes, 0, outBytes.length);
            } else {
                rs.setRecord(1, outBytes, 0, outBytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (rs != null) {
                // Closed even after a failed write; ok still reports the failure.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Delete the entire store.
     * @param name  record store name
     */
    private static void deleteRecord(String name) {
        try {
            // Failures, such as a store that does not exist, are ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Closes the currently open data file stream. */
    private static void closeDataStream() {
        // Safe to call with no stream open.
        if (dataInput != null) {
            try {
                dataInput.close();
            } catch (Exception _ex) {
            }
            dataInput = null;
        }
    }

    /**
     * Opens the named resource and skips forward by {@code offset} bytes
     * from the beginning.
     *
     * @param id     resource name, e.g. "i", "l" or "b" with a number
     * @param offset number of bytes to skip from the file start
     */
    private static void openResource(String id, long offset) {
        try {
            // tick lets the loading screen update before each file is opened, and the previous
            // stream is closed first. skip may return fewer bytes than asked, so it is repeated
            // until offset bytes are skipped.
            tick(4, (int) offset);
            closeDataStream();
            // Get the file inside the JAR
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/" + id));
            // Skip past the discarded data
            for (long remaining = offset; remaining > 0L; remaining -= in.skip(remaining)) {
            }
            // Data is now ready to be read
            dataInput = in;
        } catch(Exception exception) {
        }
    }

    /**
     * Reads exactly {@code running} bytes from the open data stream into a buffer.
     *
     * @param off starting offset in buffer
     * @param running bytes left to read
     * @param buffer     destination buffer
     */
    private static void readFully(int off, int running, byte[] buffer) throws IOException {
        // While not all data has been read
        while (running > 0) {
            // Read whatever bytes available, as many as "running"
            int read = dataInput.read(buffer, off, running);

            // Advance the buffer offset, calculate the remainder
            off += read;
            running -= read;
        }
    }

    /** Skips {@code n} bytes in the open data stream. */
    private static void skipFully(long n) throws IOException {
        // While not all data has been skipped
        while (n > 0L) {
            // skip may skip fewer bytes than asked, so it repeats.
            n -= dataInput.skip(n);
        }
    }


    /**
     * Reads ints from resource "b" + {@code i} into an int array.
     *
     * @param i      resource number
     * @param offset     offset in bytes from start of file
     * @param size   region size in bytes
     * @param buffer reusable buffer, allocated if null or too small
     * @return       the populated array, or the buffer as it is on I/O error
     */
    private static int[] readIntArray(int i, int offset, int size, int buffer[]

) {
        // size is in bytes, so size >> 2 ints are read, e.g. 576 bytes give 144 ints, one board;
        // the caller's buffer is reused when it is large enough.
        if (buffer == null || buffer.length < (size >> 2)) {
            buffer = new int[size >> 2];
        }
        try {
            // Open the file at the given offset.
            openResource("b" + i, offset);

            for (int j = 0; j < size >> 2; j++) {
                buffer[j] = dataInput.readInt();
            }

            // Close the data file
            closeDataStream();
        } catch (IOException _ex) {
        }
        return buffer;
    }

    /**
     * Loads the strings of a group from the "l" resource into
     * {@link #labels}, unless the group is already loaded.
     *
     * @param id       group index
     */
    private static void loadStrings(int id) {
            // Return early if the group's first string is already loaded
            if (labels[dataTable[31 + id]] != null) {
                return;
            }
        // dataOffsets holds four string-group offsets per language, so the index is id +
        // options[2] * 4, e.g. group 2 in language 1 reads from dataOffsets[6]. The group's labels
        // run from dataTable[31 + id] to dataTable[32 + id].
        try {
            // Offset chosen by group and options[2]
            openResource("l", dataOffsets[id + options[2] * 4]);

            // Read UTF strings, one by one
            for (int i = dataTable[31 + id]; i < dataTable[31 + id + 1]; i++) {
                labels[i] = dataInput.readUTF();
            }
            closeDataStream();
        } catch (Exception _ex) {
        }
    }



    /**
     * Replaces the first occurrence of {@code "%k"} in {@code s} with
     * {@code value}.
     *
     * @param s      source string with a {@code %k} placeholder
     * @param value  replacement string
     * @param k      placeholder number (1-based)
     * @return       new string with substitution applied
     */
    private static String replacePlaceholder(String s, String value, int k) {
        // The placeholder is the percent sign followed by k, and two characters are cut, so only
        // numbers 1-9 are handled; e.g. ("Level %1", "7", 1) gives "Level 7".
        int idx = s.indexOf("%" + k);
        if (idx == -1) {
            return s; // No placeholder found. Return the source string
        }
        // The part before the placeholder, the replacement, then the part
        // after the two placeholder characters
        return s.substring(0, idx) + value
                + s.substring(idx + 2, s.length());
    }

    /**
     * Applies successive placeholder substitutions from {@code values},
     * replacing {@code "%1"}, {@code "%2"}, up to {@code "%N"} for the
     * array length N.
     *
     * @param s       string containing one or more {@code "%N"} tokens
     * @param values     values to substitute, indexed 0-based (first = {@code "%1"})
     * @return      fully substituted string
     */
    private static String replacePlaceholders(String s,
            String values[]
) {
        // Placeholders are replaced in order, each the first match only.
        for (int i = 0; i < values.length; i++) {
            s = replacePlaceholder(s, values[i], i + 1);
        }
        return s;
    }


    /**
     * Empties the key event queue and releases all keys.
     */
    private static void clearKeys() {
        // Release events for keys cleared here are ignored later, because processKeys only handles
        // releases of held keys.
        keyQueueLength = 0;
        for (int i = 0; i < 75; i++) {
            keysHeld[i] = false;
        }
    }

    /**
     * Queues a key press and wakes threads waiting on {@link #lock}.
     *
     * <p>Key codes are stored offset by 15; codes outside the 75 slots
     * are ignored, as are presses of keys already held. A full queue is
     * cleared first.
     */
    public final void keyPressed(int keyCodeRaw) {
        // Recorded for the idle sleep in run().
        lastKeyTime = (int)System.currentTimeMillis();

        synchronized (lock) {
            // Wakes run() if it is waiting on lock while idle in a menu.
            lock.notifyAll();
        }

        int hi = 0;
        // Raw codes -15 to 59 are accepted and map to slots 0-74; others are ignored.
        if (keyCodeRaw + 15  >= 75)  {
            hi = 1;
        }
        int i = 0;
        if (keyCodeRaw < -15)  {
            i = 1;
        }

        if ((hi | i) != 0) {
            return;
        }

        keyArrived = true;
        synchronized (lock) {
            // With 19 events waiting the queue and the held keys are reset, which keeps the
            // 20-slot arrays from overflowing.
            if (keyQueueLength >= 19) {
                clearKeys();
            }

            keyCodeRaw = keyCodeRaw + 15;

            // A press for a key still held is dropped until its release has been processed.
            if (isKeyHeld(keyCodeRaw)) {
                return;
            }

            keyQueueCodes[keyQueueLength] = keyCodeRaw;
            keyQueuePressed[keyQueueLength] = true;
            keyQueueLength++;
        }
    }

    /**
     * Queues a key release, with the same offset and range check as
     * {@link #keyPressed}.
     */
    public final void keyReleased(int i) {
        // Same range check and offset as keyPressed.
        int j = 0;
        if ((i + 15) >= 75)  {
            j = 1;
        }

        int k = 0;
        if (i < -15)  {
            k = 1;
        }

        if ((j | k) != 0) {
            return;
        }

        keyArrived = true;
        synchronized (lock) {
            if (keyQueueLength >= 19) {
                clearKeys();
            }

            i = i + 15;

            keyQueueCodes[keyQueueLength] = i;
            keyQueuePressed[keyQueueLength] = false;
            keyQueueLength++;
        }
    }


    /**
     * Handles the queued key events: updates the held-key table and
     * dispatches by the current mode.
     *
     * <ul>
     *   <li>On press: handleTextInput while {@link #nameEntryActive} is set,
     *       handleKey while {@link #inGame} is not set, else handleInput.
     *   <li>On release of a held key: releaseInput while
     *       {@link #inGame} is set.
     * </ul>
     */
    private static void processKeys() {
        for (int i = 0; ; i++) { // Flush the input event queue, with the keys queued meanwhile
            int j;
            boolean pressed;
            // The queue is read one entry at a time under lock, so events added while handlers run
            // are handled in the same call; it is emptied only when the index catches up with the
            // length.
            synchronized (lock) {
                if (i >= keyQueueLength) {
                    keyQueueLength = 0; // Input queue cleared
                    return;
                }
                j = keyQueueCodes[i];
                pressed = keyQueuePressed[i];
            }
            if (pressed) {
                // Held is set before dispatch so handlers can test isKeyHeld for this key.
                keysHeld[j] = true;
                if (nameEntryActive) {
                    handleTextInput(j);
                } else if (!inGame) {
                    handleKey(j);
                } else {
                    handleInput(j);
                }
            } else if (keysHeld[j]) {
                keysHeld[j] = false;
                if (inGame) {
                    releaseInput(j);
                }
            }
        }
    }


    /**
     * Checks whether a key is currently held.
     *
     * <p>Codes below 0x10000 are single keys. Otherwise the high 16 bits
     * give a count and the low 16 bits the start of a key list in
     * {@link #dataTable}; any held key in the list counts.
     *
     * @param code key code to check
     * @return true if the key is being held
     */
    private static boolean isKeyHeld(int code) {
        if (code < 0x10000)
            return keysHeld[code];

        for (int i = 0; i < code >> 16; i++) {
            if (keysHeld[dataTable[(code & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether a key matches a key code, encoded as in
     * {@link #isKeyHeld}.
     *
     * @param key     the key to test
     * @param code    single key, or count and list start in {@link #dataTable}
     * @return true if the key matches
     */
    private static boolean containsIndex(int key, int code) {
        // e.g. 131072 is 2 << 16, so the key matches when it equals dataTable[0] or dataTable[1].
        if (code < 0x10000) {
            return key == code;
        }

        // Search the key list in the data table
        for (int i = 0; i < code >> 16; i++) {
            if (dataTable[(code & 0xFFFF) + i] == key) {
                return true;
            }
        }
        return false;
    }




    /**
     * Maps a key code (offset by 15) to a digit 0-9.
     * @param i key code
     * @return digit 0-9, or -1 if invalid
     */
    private static int keyToDigit(int i) {
        // Shifted code 63 is raw code 48, Canvas.KEY_NUM0, so raw 48-57 give digits 0-9.
        i = i - 63;
        if (i < 0 || i > 9) {
            return -1;
        }
        return i;
    }

    /**
     * Clears paintDone, allows paint() to draw, then repaints and
     * waits for the repaint to be serviced.
     */
    private void requestRepaint() {
        paintDone = false;
        paintRequested = true;
        repaint();
        // serviceRepaints blocks until the pending paint has run, so paint() sees the request set
        // just above.
        serviceRepaints();
    }

    /**
     * Draws the current state via drawState() when a repaint was requested
     * with requestRepaint(), then sets paintDone.
     */
    public final void paint(Graphics g) {
        cachedFontStyle = -1; // invalidate cached font on the new Graphics context
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        graphics = g;

        drawState();

        paintDone = true;
    }

    /**
     * Sets paintLoadingScreen, requests a repaint and busy-waits until paint()
     * has set paintDone, then clears paintLoadingScreen again.
     * Returns at once if a paint is still pending.
     */
    private static void waitForPaint() {
        // If the last paint has not finished, this loading update is skipped instead of queued.
        if (!paintDone) {
            return;
        }

        // The loading paint replaces any repaint the frame asked for.
        repaintNeeded = false;

        paintLoadingScreen = true;

        instance.requestRepaint();

        // Wait for paint() to finish, setting paintDone
        do {
            try {
                Thread.yield();
            } catch (Exception _ex) {
            }

        } while (!paintDone);

        paintLoadingScreen = false;

        // The next frame redraws completely over the loading display.
        fullRedraw = true;
    }

    /**
     * Passes the URL to the MIDlet's platformRequest and quits the game
     * if the MIDlet has to exit first.
     *
     * @param id URL to open
     * @return true unless the request threw
     */
    private static boolean openPlatformLink(String id) {
        try {
            if (midlet.platformRequest(id)) {
                quitGame();
            }
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * One-time initialization: loads string group 1, sprite sheet 0,
     * resets the state and loads the images.
     */
    private static void initialize() {
        if (initialized) {
            return; // already initialized
        }

        loadStrings(1);
        // Set before loading sprite sheet 0 so tick() animates the loading screen during the load.
        initialized = true;

        loadSpriteSheet(0);

        // From here drawLoading shows the background and the loading label.
        firstSheetLoaded = true;
        resetState();
        loadGameData();
    }

    public final void run() {
        // The order matters: loadData fills dataTable for sounds, strings and menus, startTiming
        // comes before anything reads animTick, and loadOptions must come before the language
        // menu, which reads options[2].
        initialized = false;
        recordSlot = -1;
        // paintDone starts true so the first waitForPaint can go ahead.
        paintDone = true;
        loadData();
        startTiming();
        loadOptions();
        prepareSound(0);
        initLanguageSelect();
        initialize();
        gameInProgress = false;
        inGame = false;
        paintLoadingScreen = false;
        repaintNeeded = false;
        fullRedraw = true;
        nameEntryActive = false;
        loadingTextRequested = false;
        hidden = false;
        // Builds the splash or the menus for the first frame.
        refreshScreen();
        clearKeys();
        mainLoop:
        while (true) {
            // stopGame clears gameThread; every such check returns from run as soon as it sees
            // null.
            if (gameThread == null) {
                return;
            }
            menuPainted = false;
            do {
                if (!hidden) {
                    updateFrameTiming();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    // The name entry is drawn each frame without a full redraw.
                    if (nameEntryActive) {
                        fullRedraw = false;
                        repaintNeeded = true;
                    } else if (inGame) {
                        // updateGame returns false when the game has ended or been quit: the state
                        // is reset and the main menu rebuilt.
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            resetGameState();
                            resetFrameTiming();
                            gameInProgress = false;
                            inGame = false;
                            fullRedraw = true;
                            repaintNeeded = false;
                            refreshScreen();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        fullRedraw = true;
                        inGame = true;
                        // A new game counts up options[3], saves the options, queues menu 9 for
                        // when play ends and starts play; a resumed game wraps the last remembered
                        // text again so its layout is current.
                        if (!gameInProgress) {
                            clearMessage();
                            resetFrameTiming();
                            options[3]++;
                            saveOptions();
                            setPendingMenu(9);
                            gameInProgress = true;
                            startNewGame();
                        } else if (lastWrapText != null) {
                            wrapText(lastWrapFont, lastWrapText, lastWrapWidth, lastWrapHeight, false);
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    // Waits until paint() has finished and no key arrived during the wait, so
                    // input that came in meanwhile gets another frame.
                    if (repaintNeeded) {
                        instance.requestRepaint();
                        // wait until the repaint has been served
                        do {
                            keyArrived = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {}
                        } while (!paintDone || keyArrived);
                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {}
                    }
                    boolean idleInMenu;
                    if (!inGame & menuPainted) {
                        idleInMenu = true;
                    } else {
                        idleInMenu = false;
                    }
                    boolean noRecentKey;
                    // Ten seconds without a key while a menu is on screen put the thread to sleep
                    // on lock for up to ten seconds; keyPressed wakes it.
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        noRecentKey = true;
                    } else {
                        noRecentKey = false;
                    }
                    // idle in a menu without input for a while: sleep until woken
                    if (idleInMenu & noRecentKey) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception exception) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // Starts the next frame, which resets menuPainted first.
                    continue mainLoop;
                }
                try {
                    // While hidden, check every 100 ms until showNotify clears the flag.
                    Thread.sleep(100L);
                } catch (Exception exception) {}
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Public way to end the worker: clearing gameThread makes run() return at its next check;
     * sounds stop and the options are saved.
     */
    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void quitGame() {
        // Exit is handed to the MIDlet.
        midlet.exit();
    }

    /**
     * Leaving inGame makes run() drive the menus again, and refreshScreen pushes the pause menu
     * because gameInProgress is still set.
     */
    private static void pauseGame() {
        stopAllSounds();
        inGame = false;
        fullRedraw = true;
        refreshScreen();
    }

    /**
     * Runs a small menu loop before any strings are loaded: labels is replaced by built-in text so
     * menu 7 can draw, and the loop runs until handleCommand stores the choice in options[2] and
     * clears languageSelectActive. A fresh 73-entry labels array is then created for loadStrings.
     */
    private static void initLanguageSelect() {
        languageSelectActive = true;
        labels = new String[]{
                "Select Language",
                "English",
                "Deutsch",
                "Fran\u00e7ais",
                "Espa\u00f1ol",
                "Italiano",
                "OK"
        };
        optionsSnapshot = new byte[5];
        splashActive = false;
        saveChecked = true;
        pendingMenu = -1;
        pendingPauseMenu = -1;
        menuHighlightY = -1;
        dialogShown = false;
        // Lines between the title area and the soft keys, e.g. with 13 px lines and a 15 px title:
        // (219 - 13 - 45) / 13 = 12.
        menuVisibleLines = (219 - fontHeight(0) - (13 + fontHeight(0) + 4 + fontHeight(1))) / fontHeight(512);
        leaveMenu = false;
        clearMenuStack();
        pushMenu(7);
        // A language chosen earlier is preselected.
        if (options[2] != -1) {
            menuSelection = options[2];
        }
        clearKeys();
        do {
            updateFrameTiming();
            updateMenu();
            if (repaintNeeded) {
                instance.requestRepaint();
                do {
                    keyArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!paintDone || keyArrived);
            }
            repaintNeeded = false;
            processKeys();
        } while (languageSelectActive);
        // The built-in strings are dropped; the real ones come from "l" in the chosen language.
        labels = new String[73];
        optionsSnapshot = null;
    }

    /**
     * Overwrites the type and value shorts of a menu item record; its state and label stay.
     */
    private static void setMenuItem(int item, int type, int value) {
        // menu item records are four shorts each, starting at 191
        dataTable[191 + item * 4] = (short) type;
        dataTable[191 + (item * 4 + 1)] = (short) value;
    }

    /**
     * Prepares the splash and clears the menu state before the first menu is built.
     */
    private static void resetState() {
        optionsSnapshot = new byte[5];
        splashActive = true;
        pendingMenu = -1;
        splashStarted = false;
        saveChecked = false;
        menuTitleLabel = -1;
        pendingPauseMenu = -1;
        menuHighlightY = -1;
        dialogShown = false;
        // options[3] starts again at 0.
        options[3] = 0;
    }

    private static void setPendingMenu(int menu) {
        pendingMenu = menu;
    }

    /**
     * Rebuilds the screen for the current situation: the splash (loading sprite sheet 1 and
     * strings 2), the pause menu while a game is in progress, or the main menu with an optional
     * pending submenu on top.
     */
    private static void refreshScreen() {
        if (splashActive) {
            loadSpriteSheet(1);
            loadStrings(2);
            // options[0] is cleared here; confirming the item 9 dialog shown next sets it back to
            // 1 through handleCommand.
            options[0] = 0;
            showItemMessage(9);
        } else {
            // Same visible line count as initLanguageSelect.
            menuVisibleLines = (219 - fontHeight(0) - (13 + fontHeight(0) + 4 + fontHeight(1))) / fontHeight(512);
            leaveMenu = false;
            clearMenuStack();
            if (gameInProgress) {
                if (pendingPauseMenu != -1) {
                    pushMenu(pendingPauseMenu);
                    pendingPauseMenu = -1;
                } else {
                    pushMenu(3);
                }
                // Sounds stop whenever the pause menu is rebuilt.
                stopAllSounds();
            } else {
                loadStrings(0);
                // The save check runs once per session.
                if (!saveChecked) {
                    loadOrReset();
                    saveChecked = true;
                }
                pushMenu(1);
                if (pendingMenu != -1) {
                    pushMenu(pendingMenu);
                    pendingMenu = -1;
                }
            }
        }
    }

    private static void clearMessage() {
        currentMessage = null;
    }

    /**
     * Per-frame menu step. Returns false only when leaveMenu is set; otherwise keeps the selection
     * inside the visible window, computes the highlight row and asks for a repaint. During the
     * splash it starts the splash once, unless a dialog is open.
     */
    private static boolean updateMenu() {
        if (splashActive) {
            if (!splashStarted && !dialogShown) {
                startSplash();
                splashStarted = true;
            }
            repaintNeeded = true;
            return true;
        }
        if (leaveMenu) {
            return false;
        }
        // keep the selected entry inside the visible window
        while (menuFirstVisible > menuSelection) {
            menuFirstVisible--;
        }
        while (menuFirstVisible + menuVisibleLines <= menuSelection) {
            menuFirstVisible++;
        }
        // The highlight row is the list's first line plus one line height per entry below the
        // window start.
        if (menuType == 0) {
            int lineHeight = fontHeight(512);
            menuHighlightY = 13 + fontHeight(0) + 4 + fontHeight(1) + (menuSelection - menuFirstVisible) * lineHeight;
        } else {
            menuHighlightY = -1;
        }
        if (dialogShown) {
            menuHighlightY = -1;
        }
        repaintNeeded = true;
        return true;
    }

    /**
     * Opens a dialog for an item whose value short is 1 and returns false; returns true when no
     * dialog is needed or one is already open, so the caller runs the action at once. Items 20 and
     * 21 get alert texts, item 20 with the seconds left from scrollY, e.g. 45000 ms gives 45.
     */
    private static boolean showItemMessage(int item) {
        short confirm = dataTable[191 + (item * 4 + 1)];
        if (!dialogShown && confirm == 1) {
            dialogShown = true;
            lastItemId = item;
            if (item == 21) {
                showMessage(labels[36]);
            } else if (item == 20) {
                if (scrollY > 0) {
                    showMessage(replacePlaceholder(labels[37], new StringBuffer().append(scrollY / 1000).toString(), 1));
                } else {
                    showMessage(labels[38]);
                }
            } else {
                currentMessage = getLabel(item);
                if (currentMessage == null) {
                    // Without a text of its own, the generic question labels[14] gets the item's
                    // label in %1.
                    currentMessage = replacePlaceholder(labels[14], labels[dataTable[191 + (item * 4 + 3)]], 1);
                }
                // The dialog text wraps to the list area: 166 px wide, from the title to the soft
                // keys.
                wrapText(512, currentMessage, 166, 219 - fontHeight(0) - (13 + fontHeight(0) + 4 + fontHeight(1)), false);
            }
            dialogPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Runs a menu item by its record type: 1 opens submenu value, 4 flips options[value] and saves
     * them, 2 runs handleCommand and 3 onMenuAction, the last two only when showItemMessage
     * returns true. Every branch requires action 1, so other actions do nothing here.
     */
    private static void handleItemAction(int item, int action) {
        short type = dataTable[191 + item * 4];
        short value = dataTable[191 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // 1 - x flips 0 and 1.
            options[value] = (byte) (1 - options[value]);
            saveOptions();
            if (value == 0) {
                // Turning option 0 off silences anything playing.
                stopAllSounds();
            }
        }
        if (type == 2 && action == 1 && showItemMessage(item)) {
            handleCommand(item);
        }
        if (type == 3 && action == 1 && showItemMessage(item)) {
            onMenuAction(item);
        }
        // Item 21, or confirming the item 20 dialog with no time left, opens the download link;
        // with time left the confirm runs item 20's action.
        if (item == 21 && action == 1) {
            openDownloadUrl();
        } else if (lastItemId == 20 && action == 1 && item == 13) {
            if (scrollY > 0) {
                onMenuAction(lastItemId);
            } else {
                openDownloadUrl();
            }
        }
    }

    /**
     * Commands of type-2 items: in the language menu the item number minus 15 becomes options[2]
     * and the menu ends; otherwise 10 resumes play, 5 exits, 12 goes back, 13 confirms the open
     * dialog, 14 cancels it, 7 resets the score table and 9 sets options[0] to 1.
     */
    private static void handleCommand(int item) {
        if (languageSelectActive) {
            options[2] = (byte) (item - 15);
            languageSelectActive = false;
            return;
        } else if (item == 10) {
            leaveMenu = true;
        }
        if (item == 5) {
            quitGame();
        }
        if (item == 12) {
            popMenu();
        }
        if (item == 13) {
            // lastItemId still names the dialog's item; showItemMessage returns true now because
            // dialogShown is set, so its action runs.
            handleItemAction(lastItemId, 1);
            dialogShown = false;
        }
        if (item == 14) {
            dialogShown = false;
        }
        if (item == 7) {
            resetAllRecords();
        }
        if (item == 9) {
            options[0] = 1;
        }
    }

    /**
     * Menu key handler. Keys are matched against key lists in dataTable: 131072 and 131074 are two
     * keys from dataTable[0] and dataTable[2], 196612 three from dataTable[4], 131085 and 131087
     * two from dataTable[13] and dataTable[15], and 8 is a single code. With a dialog open only
     * the dialog keys count; during the splash any key after it started leaves it.
     */
    private static void handleKey(int keys) {
        if (dialogShown) {
            if (containsIndex(keys, 196612)) {
                handleItemAction(13, 1);
            }
            if (containsIndex(keys, 8)) {
                handleItemAction(14, 1);
            }
            if (containsIndex(keys, 131072) && --dialogPage < 0) {
                dialogPage = 0;
            }
            // The last page is pageCount - 1, e.g. three pages keep dialogPage at 2 or less.
            if (containsIndex(keys, 131074) && ++dialogPage >= pageCount - 1) {
                dialogPage = pageCount - 1;
            }
            return;
        } else if (splashActive) {
            // Keys before the splash started are ignored.
            if (!splashStarted || requestLoadingRedraw()) {
                return;
            }
            splashActive = false;
            refreshScreen();
            clearKeys();
            return;
        }
        switch (menuType) {
            case 0: {
                int step = 0;
                if (containsIndex(keys, 131072)) {
                    step = -1;
                }
                if (containsIndex(keys, 131074)) {
                    step = 1;
                }
                // move the selection, skipping entries that are not selectable
                while (step != 0) {
                    blinkShown = true;
                    blinkStartTime = animTick;
                    menuSelection += step;
                    if (menuSelection < 0) {
                        menuSelection = menuItemCount - 1;
                    }
                    if (menuSelection >= menuItemCount) {
                        menuSelection = 0;
                    }
                    // The state short is the third of the item record: 0 selectable, 1 greyed, 2
                    // hidden; the loop stops on the first selectable entry, wrapping at both ends.
                    short itemState = dataTable[191 + (menuItems[menuSelection] * 4 + 2)];
                    if (itemState == 0) {
                        step = 0;
                    }
                }
                int item = menuItems[menuSelection];
                // Only the select list and the two side key lists act on the item: 196612 gives
                // action 1, 131085 action 2, 131087 action 3.
                if (!containsIndex(keys, 196612) && !containsIndex(keys, 131085) && !containsIndex(keys, 131087)) {
                    break;
                }
                int action = 1;
                if (!containsIndex(keys, 196612)) {
                    if (containsIndex(keys, 131085)) {
                        action = 2;
                    } else if (containsIndex(keys, 131087)) {
                        action = 3;
                    }
                }
                handleItemAction(item, action);
                break;
            }
            case 1:
                // Text menus other than 8 and 9 scroll by line between 0 and maxScrollLine.
                if (menuStack[menuDepth] != 8 && menuStack[menuDepth] != 9) {
                    if (containsIndex(keys, 131074)) {
                        textMenuLine++;
                    }
                    if (containsIndex(keys, 131072)) {
                        textMenuLine--;
                    }
                    if (textMenuLine > maxScrollLine) {
                        textMenuLine = maxScrollLine;
                    }
                    if (textMenuLine < 0) {
                        textMenuLine = 0;
                    }
                    break;
                }
                // Menus 8 and 9 are alert screens, scrolled by page; back on menu 9 with no time
                // left exits.
                if (containsIndex(keys, 131074)) {
                    scrollByPage(1);
                }
                if (containsIndex(keys, 131072)) {
                    scrollByPage(3);
                }
                if (containsIndex(keys, 8)) {
                    if (menuStack[menuDepth] == 9 && scrollY <= 0) {
                        quitGame();
                    } else {
                        handleItemAction(12, 1);
                    }
                }
                if (containsIndex(keys, 196612)) {
                    openDownloadUrl();
                }
                return;
            case 2:
                // Custom screens handle their own keys; a scroll key restarts the blink so the
                // highlight shows at once.
                handleInput(keys, menuStack[menuDepth]);
                if (containsIndex(keys, 131072) || containsIndex(keys, 131074)) {
                    blinkShown = true;
                    blinkStartTime = animTick;
                }
                return;
            default:
                break;
        }
        // Back: at the root it resumes a running game (item 10) or exits (item 5); deeper it goes
        // up one menu.
        if (containsIndex(keys, 8) && !languageSelectActive) {
            if (menuDepth == 0) {
                if (gameInProgress) {
                    handleItemAction(10, 1);
                } else {
                    handleItemAction(5, 1);
                }
                return;
            }
            handleItemAction(12, 1);
        }
    }

    private static void clearMenuStack() {
        // An empty stack; pushMenu then starts at depth 0.
        menuDepth = -1;
    }

    /**
     * Reads the record of the menu on top: dataTable[178 + menu] is its offset into the records at
     * 113, whose shorts are the type, the title label, then either an item count and item ids
     * (list) or a text source and index (text).
     */
    private static void loadMenuItems() {
        int menu = menuStack[menuDepth];
        // menu descriptors: offset table at 178, records at 113
        short offset = dataTable[178 + menu];
        menuType = dataTable[113 + offset];
        menuTitleLabel = dataTable[113 + (offset + 1)];
        menuItemCount = 0;
        menuFirstVisible = 0;
        if (menuStack[menuDepth] == 1) {
            // On the main menu, item 0's state short (191 + 0 * 4 + 2 = 193) is set to 2, which
            // keeps it out of the list.
            dataTable[193] = 2;
        }
        // Menus 8 and 9 are alerts laid out by showMessage; menu 9 picks its text by whether time
        // is left.
        if (menu == 8) {
            showMessage(labels[35]);
            return;
        }
        if (menu == 9) {
            if (scrollY <= 0) {
                showMessage(labels[38]);
                return;
            }
            showMessage(labels[36]);
            return;
        }
        if (menuType == 0) {
            for (int index = 3; index < dataTable[113 + (offset + 2)] + 3; index++) {
                short item = dataTable[113 + (offset + index)];
                // Empty (-1) and hidden (state 2) entries are left out.
                if (item != -1 && dataTable[191 + (item * 4 + 2)] != 2) {
                    menuItems[menuItemCount] = item;
                    menuItemCount++;
                }
            }
            return;
        }
        if (menuType == 1) {
            String label = "";
            short source = dataTable[113 + (offset + 2)];
            short sourceIndex = dataTable[113 + (offset + 3)];
            switch (source) {
                case 1:
                    label = labels[sourceIndex];
                    if (menu == 4) {
                        // Menu 4 gets labels[2] appended after a blank line.
                        label = new StringBuffer().append(label).append("\n\n").append(labels[2]).toString();
                    }
                    break;
                case 2:
                    // Score tables come from slots below 256 only.
                    if (sourceIndex < 256) {
                        label = getRecordsText(sourceIndex);
                    }
                    break;
                case 3:
                    if (sourceIndex < 256) {
                        label = emptyMenuText();
                    }
                    break;
                default:
                    break;
            }
            // Text pages wrap to 166 px, the screen minus 5 px on each side, over the height
            // between the title and the soft keys.
            wrapText(512, label, 166, 219 - fontHeight(0) - (13 + fontHeight(0) + 4 + fontHeight(1)), false);
            textMenuLine = 0;
            // A text page counts as one item so the selection logic still has an entry.
            menuItemCount++;
            return;
        }
        if (menuType == 2) {
            setupCustomMenu(menu);
        }
    }

    /**
     * Saves the current selection, pushes menu and loads it with selection 0; the options are
     * copied into optionsSnapshot at every push.
     */
    private static void pushMenu(int menu) {
        if (menuDepth >= 0) {
            menuSelections[menuDepth] = menuSelection;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        menuSelection = 0;
        loadMenuItems();
        for (int index = 0; index < 5; index++) {
            optionsSnapshot[index] = options[index];
        }
    }

    /**
     * Restores the parent's selection; the root (menuDepth 0) must not be popped, since index -1
     * would follow.
     */
    private static void popMenu() {
        menuDepth--;
        menuSelection = menuSelections[menuDepth];
        loadMenuItems();
    }

    private static String getBlankText() {
        return "";
    }

    /**
     * Opens the URL from the Download-URL application property.
     */
    private static void openDownloadUrl() {
        openPlatformLink(midlet.getAppProperty("Download-URL"));
    }

    /**
     * Lays out an alert body: from x 5 and y 53 down to the soft keys, 166 px wide with 5 px
     * padding, remembered for wrapping again.
     */
    private static void showMessage(String message) {
        currentMessage = message;
        setupTextBox(512, currentMessage, 5, 53, 166, 219 - fontHeight(0) - 53, 5, 5, 0, true);
    }

    /**
     * Draws up and down arrows centred on x 89 in the soft-key line, each half a line high, filled
     * 0xFFCC00 and outlined in black; nothing while the loading message is up.
     */
    private static void drawScrollIndicators(boolean up, boolean down) {
        if (loadingTextRequested) {
            return;
        }
        int centerY = 219 - fontHeight(1024) + (fontHeight(512) >> 1);
        int arrowHeight;
        int halfWidth = arrowHeight = fontHeight(512) >> 1;
        centerY--;
        graphics.setColor(16763904);
        if (up) {
            fillTriangle(89 - halfWidth, centerY - 1, 89, centerY - arrowHeight - 1, 89 + halfWidth, centerY - 1);
        }
        if (down) {
            fillTriangle(89 - halfWidth, centerY + 1, 89, centerY + arrowHeight + 1, 89 + halfWidth, centerY + 1);
        }
        graphics.setColor(0);
        if (up) {
            drawTriangleOutline(89 - halfWidth, centerY - 1, 89, centerY - arrowHeight - 1, 89 + halfWidth, centerY - 1);
        }
        if (down) {
            drawTriangleOutline(89 - halfWidth, centerY + 1, 89, centerY + arrowHeight + 1, 89 + halfWidth, centerY + 1);
        }
    }

    /**
     * Draws label left at the bottom left and label right at the bottom right (anchors 20 TOP|LEFT
     * and 24 TOP|RIGHT), one line above y 219, outlined in black through style 1024; -1 leaves a
     * side empty.
     */
    private static void drawSoftKeys(int left, int right) {
        if (loadingTextRequested) {
            return;
        }
        fontColor = 0;
        graphics.setColor(16763904);
        if (left != -1) {
            drawText(1024, labels[left], 2, 219 - fontHeight(1024), 20);
        }
        if (right != -1) {
            drawText(1024, labels[right], 174, 219 - fontHeight(1024), 24);
        }
    }

    /**
     * Draws the title centred (17 is TOP|HCENTER); style 513 is plainFont (513 & 0x7F = 1) with a
     * black shadow (bit 0x200).
     */
    private static void drawTitle() {
        fontColor = 0;
        graphics.setColor(16763904);
        drawText(513, labels[menuTitleLabel], 88, 13 + fontHeight(0), 17);
    }

    /**
     * Menu painter. An open dialog other than items 20 and 21 shows its current page with arrows
     * and soft keys 12 and 13; those two items and menus 8 and 9 use paintAlert; the splash has
     * its own painter; otherwise the title and the body of the menu type are drawn.
     */
    private static void paintScreen() {
        setClipRect(0, 0, 176, 220);
        if (dialogShown) {
            if (lastItemId != 20 && lastItemId != 21) {
                prepareFrame();
                int lineY = 13 + fontHeight(0) + 4 + fontHeight(1);
                graphics.setColor(16763904);
                // The dialog shows linesPerPage lines from the start of the current page.
                drawWrappedText(512, 5, lineY, dialogPage * linesPerPage);
                boolean flag = false;
                if (dialogPage > 0) {
                    flag = true;
                }
                boolean flagDown = false;
                if (dialogPage < pageCount - 1) {
                    flagDown = true;
                }
                drawScrollIndicators(flag, flagDown);
                drawSoftKeys(12, 13);
                return;
            }
            paintAlert();
            return;
        }
        if (splashActive) {
            drawSplash();
            drawSoftKeys(51, -1);
            return;
        }
        // Tells run() a menu frame is on screen, allowing the idle sleep.
        menuPainted = true;
        if (menuStack[menuDepth] != 8 && menuStack[menuDepth] != 9) {
            if (languageSelectActive) {
                // The language menu has no sprites loaded yet, so a plain 0xDD0000 fill replaces
                // the background.
                graphics.setColor(14483456);
                graphics.fillRect(0, 0, 176, 220);
                drawTitle();
            } else {
                prepareFrame();
            }
            int lineY = 13 + fontHeight(0) + 4 + fontHeight(1);
            drawTitle();
            int leftKey = -1;
            boolean flag = false;
            boolean flagDown = false;
            int rightKey;
            // Right soft key label: 16 inside submenus, 19 at the root during a game, 18 at the
            // root otherwise.
            if (menuDepth > 0) {
                rightKey = 16;
            } else if (gameInProgress) {
                rightKey = 19;
            } else {
                rightKey = 18;
            }
            switch (menuType) {
                case 0:
                    for (int index = menuFirstVisible; index < menuItemCount && index - menuFirstVisible < menuVisibleLines; index++) {
                        int record = menuItems[index] * 4;
                        short type = dataTable[191 + record];
                        short value = dataTable[191 + (record + 1)];
                        short state = dataTable[191 + (record + 2)];
                        short labelIndex = dataTable[191 + (record + 3)];
                        String string = labels[labelIndex];
                        int color = 16763904;
                        // Type 4 items show their option after " : " as labels[20] when it is 1
                        // and labels[21] otherwise.
                        if (type == 4) {
                            String prefix = new StringBuffer().append(string).append(" : ").toString();
                            if (options[value] == 1) {
                                string = new StringBuffer().append(prefix).append(labels[20]).toString();
                            } else {
                                string = new StringBuffer().append(prefix).append(labels[21]).toString();
                            }
                        }
                        if (type == 6) {
                            String prefix = new StringBuffer().append(string).append(" : ").toString();
                            string = new StringBuffer().append(prefix).append(getBlankText()).toString();
                        }
                        // Greyed items are 0x555555, the selected one white, the rest 0xFFCC00;
                        // the selected item also chooses the left soft key label, 17 for types 4
                        // and 5 and 15 otherwise.
                        if (state == 1) {
                            color = 5592405;
                        } else if (index == menuSelection) {
                            color = 16777215;
                            if (type == 4 || type == 5) {
                                leftKey = 17;
                            } else {
                                leftKey = 15;
                            }
                        }
                        fontColor = 0;
                        graphics.setColor(color);
                        // Style 512 is boldSmallFont with a shadow, centred at x 88.
                        drawText(512, string, 88, lineY, 17);
                        lineY += fontHeight(512);
                    }
                    if (menuFirstVisible > 0) {
                        flag = true;
                    }
                    if (menuFirstVisible < menuItemCount - menuVisibleLines) {
                        flagDown = true;
                    }
                    drawScrollIndicators(flag, flagDown);
                    // The language menu only offers the OK label (built-in entry 6).
                    if (languageSelectActive) {
                        leftKey = 6;
                        rightKey = -1;
                    }
                    drawSoftKeys(leftKey, rightKey);
                    return;
                case 1:
                    graphics.setColor(16763904);
                    drawWrappedText(512, 5, 13 + fontHeight(0) + 4 + fontHeight(1), textMenuLine);
                    if (textMenuLine > 0) {
                        flag = true;
                    }
                    if (textMenuLine < maxScrollLine) {
                        flagDown = true;
                    }
                    drawScrollIndicators(flag, flagDown);
                    drawSoftKeys(-1, rightKey);
                    return;
                case 2:
                    paintCustomMenu(menuStack[menuDepth]);
                    break;
                default:
                    break;
            }
            return;
        }
        paintAlert();
    }

    /**
     * Full-screen 0xFF0000 alert with frame 0 centred at (88, 26) and the laid-out text in white.
     * The soft keys depend on the dialog's item and, on menu 9, on whether time is left.
     */
    private static void paintAlert() {
        int leftKey = -1;
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, 176, 220);
        drawFrame(0, 88, 26, 3, 0);
        graphics.setColor(16777215);
        drawWrappedText(textFont, textX, textY, textScrollLine);
        if (dialogShown) {
            if (lastItemId == 21) {
                leftKey = 39;
            }
            if (lastItemId == 20) {
                leftKey = 3;
            }
        } else {
            leftKey = 39;
        }
        int rightKey;
        if (menuStack[menuDepth] == 9 && scrollY <= 0) {
            rightKey = 18;
        } else if (menuStack[menuDepth] == 9) {
            rightKey = 44;
        } else {
            rightKey = 16;
        }
        drawSoftKeys(leftKey, rightKey);
        boolean flag = false;
        if (textScrollLine > 0) {
            flag = true;
        }
        boolean flagDown = false;
        if (textScrollLine < maxScrollLine) {
            flagDown = true;
        }
        drawScrollIndicators(flag, flagDown);
    }

	/**
	 * Loads the score table of slot from record store "420" + slot: 50 ints then 20 UTF strings. A
	 * missing store resets the slot to defaults and saves it (returning false); a store that fails
	 * to parse returns true with whatever was read.
	 */
	private static boolean loadRecords(int slot)
	{
		if (recordValues == null)
		{
			recordValues = new int[50];
			recordNames = new String[20];
		}
		recordSlot = slot;
		byte[] data;
		if ((data = readRecord(new StringBuffer("420").append(recordSlot).toString())) != null)
		{
			try
			{
				inputStream = new ByteArrayInputStream(data);
				loadReader = new DataInputStream(inputStream);
				for (int i = 0; i < recordValues.length; i++)
				{
					recordValues[i] = loadReader.readInt();
				}
				for (int i = 0; i < recordNames.length; i++)
				{
					recordNames[i] = loadReader.readUTF();
				}
				inputStream = null;
				loadReader = null;
				return true;
			}
			catch (Exception e)
			{
			}
			return true;
		}
		resetRecords(slot);
		return false;
	}

	/**
	 * Writes the loaded table back in the same layout; returns false when no slot is loaded or the
	 * write fails.
	 */
	private static boolean saveRecords()
	{
		if (recordSlot < 0)
		{
			return false;
		}
		boolean saved = false;
		try
		{
			recordBytesOut = new ByteArrayOutputStream();
			saveWriter = new DataOutputStream(recordBytesOut);
			for (int i = 0; i < recordValues.length; i++)
			{
				saveWriter.writeInt(recordValues[i]);
			}
			for (int i = 0; i < recordNames.length; i++)
			{
				saveWriter.writeUTF(recordNames[i]);
			}
			byte[] data = recordBytesOut.toByteArray();
			recordBytesOut = null;
			saveWriter = null;
			return writeRecord(new StringBuffer("420").append(recordSlot).toString(), data);
		}
		catch (Exception e)
		{
		}
		return saved;
	}

	/**
	 * Resets slot 0 and puts recordSlot back, since resetRecords changes it.
	 */
	private static void resetAllRecords()
	{
		int previousSlot = recordSlot;
		for (int slot = 0; slot < 1; slot++)
		{
			resetRecords(slot);
		}
		recordSlot = previousSlot;
	}

	/**
	 * Fills the slot with default entries and saves it.
	 * Values: 0-9 scores, 10-19 ranks, 20-29 levels, 30-39 timestamps, 40-49 flags.
	 * Names: 0-9 player names, 10-19 extra texts.
	 */
	private static void resetRecords(int slot)
	{
		if (recordValues == null)
		{
			recordValues = new int[50];
			recordNames = new String[20];
		}
		recordSlot = slot;
		// Ranks run 1 to 10, names come from labels[41], scores and levels start at 0.
		for (int i = 0; i < 10; i++)
		{
			recordValues[i + 10] = i + 1;
			recordValues[i] = defaultScore();
			recordValues[i + 20] = defaultLevel();
			recordNames[i] = defaultName();
			recordValues[i + 40] = 0;
			// Seconds since the epoch.
			recordValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
			recordNames[i + 10] = "";
		}
		saveRecords();
	}

	/**
	 * Drops both arrays; the next loadRecords or resetRecords allocates them again.
	 */
	private static void freeRecords()
	{
		if (recordValues != null)
		{
			for (int i = 0; i < 20; i++)
			{
				recordNames[i] = null;
			}
			recordValues = null;
			recordNames = null;
			return;
		}
	}

	private static String getRecordsText(int slot)
	{
		if (recordSlot != slot)
		{
			loadRecords(slot);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++)
		{
			buffer.append('\u0014');
			buffer.append(recordValues[i + 10]);
			buffer.append(' ');
			buffer.append(recordNames[i]);
			buffer.append('\u0015');
			buffer.append(recordValues[i]);
		}
		return buffer.toString();
	}

	/**
	 * Splits the text into lines fitting the given width.
	 * '\n' starts a new paragraph, '\u0014' and '\u0016' change the anchor of the following lines,
	 * '\u0015' separates a label from a right aligned value.
	 */
	private static void wrapText(int font, String text, int width, int height, boolean remember)
	{
		// Only remembered calls are wrapped again when a game resumes.
		if (remember)
		{
			lastWrapFont = font;
			lastWrapText = text;
			lastWrapWidth = width;
			lastWrapHeight = height;
		}
		int pos = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int anchor = 17;
		for (int i = 0; i < 140; i++)
		{
			lineTexts[i] = null;
			lineValues[i] = null;
		}
		// The old line strings were just released, so the VM is asked to collect them.
		System.gc();
		wrapWidth = width;
		// Lines per page from the height, at least one, e.g. 161 px with 13 px lines gives 12.
		linesPerPage = height / fontHeight(font);
		if (linesPerPage < 1)
		{
			linesPerPage = 1;
		}
		lineCount = 0;
		String label = null;
		int valueStart = -1;
		int hasText = 0;
		highlightParagraph = -1;
		int paragraph = 0;
		// 141 entries because the paragraph is stored at index lineCount after each increment.
		lineParagraphs = new byte[141];
		int lastFlush = (int) System.currentTimeMillis();
		textReady = false;
		for (; pos < text.length(); pos++)
		{
			// keep the screen alive while long texts are wrapped
			if ((!gameInProgress || !inGame && gameInProgress) && (int) (System.currentTimeMillis() - lastFlush) > 250)
			{
				showMessageAndWait();
				lastFlush = (int) System.currentTimeMillis();
			}
			// Control characters end a line by default; plain text clears this below.
			int breakLine = 1;
			int stepBack = 0;
			int lineEnd = pos;
			int nextAnchor = -1;
			char ch;
			if ((ch = text.charAt(pos)) == '\n')
			{
				paragraph++;
			}
			else if (ch == '\u0014')
			{
				nextAnchor = 20;
			}
			else if (ch == '\u0016')
			{
				nextAnchor = 17;
			}
			else if (ch == '\u0015')
			{
				if (anchor == 20 && valueStart < 0)
				{
					label = text.substring(lineStart + 1, pos);
					valueStart = pos;
					breakLine = 0;
					ch = ' ';
				}
				else
				{
					nextAnchor = 24;
				}
			}
			else
			{
				hasText = 1;
				breakLine = 0;
			}
			// Anchor codes before any text on a line set that line's own anchor and are skipped by
			// moving lineStart past them.
			if (hasText == 0 && nextAnchor != -1)
			{
				anchor = nextAnchor;
				breakLine = 0;
				nextAnchor = -1;
				lineStart++;
			}
			else if (breakLine == 0 && measureText(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth)
			{
				breakLine = 1;
				if (valueStart >= 0)
				{
					lineEnd = valueStart;
					valueStart = -1;
					nextAnchor = 24;
				}
				else if (lastSpace != -1)
				{
					lineEnd = lastSpace;
				}
				else
				{
					lineEnd = pos - 1;
					stepBack = 1;
				}
			}
			if (ch == ' ')
			{
				lastSpace = pos;
			}
			// The last character closes the final line.
			if (breakLine == 0 && pos == text.length() - 1)
			{
				breakLine = 1;
				lineEnd = text.length();
			}
			// Store a line: a pending label and value are stored as label plus right-hand value
			// with anchor -65535, otherwise the text between lineStart and lineEnd with the
			// current anchor. Scanning resumes after lineEnd, so the space or newline at a break
			// is dropped.
			if (breakLine != 0)
			{
				if (valueStart >= 0)
				{
					lineTexts[lineCount] = label;
					lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
					lineAnchors[lineCount] = -65535;
					valueStart = -1;
				}
				else
				{
					lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
					lineAnchors[lineCount] = anchor;
				}
				lineStart = lineEnd;
				pos = lineEnd;
				if (stepBack != 0)
				{
					lineStart--;
				}
				lineCount++;
				lastSpace = -1;
				hasText = 0;
				if (nextAnchor != -1)
				{
					anchor = nextAnchor;
				}
				lineParagraphs[lineCount] = (byte) paragraph;
				int lineWidth;
				// Tracks the widest line for setupTextBox's width fitting.
				if ((lineWidth = measureText(font, lineTexts[lineCount - 1])) > maxLineWidth)
				{
					maxLineWidth = lineWidth;
				}
			}
		}
		pageCount = 0;
		// Pages are lines divided by linesPerPage rounded up, e.g. 25 lines at 12 per page give 3.
		while (pageCount * linesPerPage < lineCount)
		{
			pageCount++;
		}
		// The first line of the last full page; negative when everything fits, which turns the
		// down arrow off.
		maxScrollLine = lineCount - linesPerPage;
		textReady = true;
		System.gc();
	}

	/**
	 * Draws up to linesPerPage lines from firstLine at (x, y), one font height apart. Anchor bit 1
	 * centres a line in wrapWidth and bit 8 right-aligns it; a label/value line draws the label at
	 * x and the value right-aligned to x + wrapWidth. Lines of highlightParagraph use
	 * highlightColor, and the caller's colour is restored at the end.
	 */
	private static void drawWrappedText(int font, int x, int y, int firstLine)
	{
		if (!textReady)
		{
			return;
		}
		int line = firstLine;
		int color = graphics.getColor();
		while (line < firstLine + linesPerPage && line < lineCount)
		{
			// Indices outside 0-139 are skipped without moving y.
			if (line >= 0 && line < 140)
			{
				int anchor = lineAnchors[line];
				int lineX = x;
				int hasValue = 0;
				if (anchor == -65535)
				{
					anchor = 20;
					hasValue = 1;
				}
				if ((anchor & 1) != 0)
				{
					lineX = x + (wrapWidth >> 1);
				}
				if ((anchor & 8) != 0)
				{
					lineX = x + wrapWidth;
				}
				if (lineParagraphs[line] == highlightParagraph)
				{
					graphics.setColor(highlightColor);
				}
				else
				{
					graphics.setColor(color);
				}
				drawText(font, lineTexts[line], lineX, y, anchor);
				if (hasValue != 0)
				{
					drawText(font, lineValues[line], lineX + wrapWidth, y, 24);
				}
				y += fontHeight(font);
				line++;
				continue;
			}
			line++;
		}
		graphics.setColor(color);
	}

	/**
	 * Wraps text inside the padded box and computes where to draw it; text shorter than the box is
	 * centred vertically. With align flags, a single-page text shrinks the box: 4 and 8 together
	 * centre it, 4 alone moves it to the bottom, 8 alone to the top. Across, 1 and 2 together
	 * centre a box sized to maxLineWidth, 1 alone trims half the spare width from the left, 2
	 * alone half from the right. The padding is added back around the box last.
	 */
	private static void setupTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember)
	{
		wrapText(font, text, width - (padX << 1), height - (padY << 1), remember);
		textBoxX = x + padX;
		textBoxY = y + padY;
		textBoxWidth = width - (padX << 1);
		textBoxHeight = height - (padY << 1);
		textX = textBoxX;
		textY = textBoxY;
		int textHeight;
		if ((textHeight = lineCount * fontHeight(font)) < textBoxHeight)
		{
			// e.g. 3 lines of 13 px in a 100 px box start 50 - 19 = 31 px down.
			textY = textY + (textBoxHeight >> 1) - (textHeight >> 1);
		}
		if (align != 0)
		{
			// shrink the box to the text when everything fits on one page
			if (pageCount == 1)
			{
				int spareHeight = height - (padY << 1) - textHeight;
				if ((align & 4) != 0 && (align & 8) != 0)
				{
					textBoxY += spareHeight >> 1;
					textBoxHeight -= spareHeight;
				}
				else if ((align & 4) != 0)
				{
					textY = textBoxY + textBoxHeight - textHeight;
					textBoxY = textY;
					textBoxHeight = textHeight;
				}
				else if ((align & 8) != 0)
				{
					textY = textBoxY;
					textBoxHeight = textHeight;
				}
			}
			int spareWidth = width - (padX << 1) - maxLineWidth;
			if ((align & 1) != 0 && (align & 2) != 0)
			{
				textBoxX += spareWidth >> 1;
				textBoxWidth -= spareWidth;
			}
			else if ((align & 1) != 0)
			{
				textBoxX += spareWidth >> 1;
				textBoxWidth -= spareWidth >> 1;
			}
			else if ((align & 2) != 0)
			{
				textBoxWidth -= spareWidth >> 1;
			}
		}
		textBoxX -= padX;
		textBoxY -= padY;
		textBoxWidth += padX << 1;
		textBoxHeight += padY << 1;
		textFont = font;
		textScrollLine = 0;
	}

	/**
	 * Direction 2 moves down one line and 4 up one; returns false when the step was clamped at
	 * maxScrollLine or 0.
	 */
	private static boolean scrollByLine(int direction)
	{
		if (direction == 2 && ++textScrollLine > maxScrollLine)
		{
			textScrollLine = maxScrollLine;
			return false;
		}
		if (direction == 4 && --textScrollLine < 0)
		{
			textScrollLine = 0;
			return false;
		}
		return true;
	}

	/**
	 * Direction 1 pages down and 3 up; a step past the start of the last page or above 0 is undone
	 * and returns false. e.g. 25 lines at 12 per page (maxScrollLine 13): 0 to 12 and 12 to 24 are
	 * allowed, 36 exceeds 13 + 11 and is undone.
	 */
	private static boolean scrollByPage(int direction)
	{
		if (direction == 1 && (textScrollLine += linesPerPage) > maxScrollLine + linesPerPage - 1)
		{
			textScrollLine -= linesPerPage;
			return false;
		}
		if (direction == 3 && (textScrollLine -= linesPerPage) < 0)
		{
			textScrollLine += linesPerPage;
			return false;
		}
		return true;
	}

	/**
	 * Multi-tap name entry. The same digit again within a second replaces the last character with
	 * the next one on that key, wrapping around; a new digit or a slower press appends the key's
	 * first character, replacing the last one when the name is full. The list 8 deletes one
	 * character, code 11 ends the tap sequence, and the select list 196612 is ignored here.
	 */
	private static void handleTextInput(int key)
	{
		if (containsIndex(key, 11))
		{
			lastTapKey = -1;
			return;
		}
		int digit;
		if ((digit = keyToDigit(key)) != -1)
		{
			if (lastTapKey == digit && animTick - lastTapTime < 1000)
			{
				// same key pressed again quickly: cycle through its characters
				if (++tapCharIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit])
				{
					tapCharIndex = 0;
				}
				if (enteredName.length() > 0)
				{
					enteredName = enteredName.substring(0, enteredName.length() - 1);
				}
				enteredName = new StringBuffer().append(enteredName).append((char) keyChars[keyCharOffsets[digit] + tapCharIndex]).toString();
			}
			else if (lastTapKey != digit || animTick - lastTapTime >= 1000)
			{
				tapCharIndex = 0;
				if (enteredName.length() == nameMaxLength)
				{
					enteredName = enteredName.substring(0, enteredName.length() - 1);
				}
				enteredName = new StringBuffer().append(enteredName).append((char) keyChars[keyCharOffsets[digit] + tapCharIndex]).toString();
			}
			// The tap time also drives the cursor in drawNameEntry, which hides for a second after
			// each tap.
			lastTapTime = animTick;
			lastTapKey = digit;
			return;
		}
		if (containsIndex(key, 196612))
		{
			return;
		}
		if (containsIndex(key, 8))
		{
			if (enteredName.length() > 0)
			{
				enteredName = enteredName.substring(0, enteredName.length() - 1);
				tapCharIndex = 0;
				blinkShown = true;
			}
			lastTapTime = animTick;
			lastTapKey = -1;
		}
	}

	private static int min(int first, int second)
	{
		if (first <= second)
		{
			return first;
		}
		return second;
	}

	private static int max(int first, int second)
	{
		if (first >= second)
		{
			return first;
		}
		return second;
	}

	/**
	 * Integer sine: sineTable holds sin times 16384, so sin(30, 1024) = 8192 * 1024 >> 14 = 512;
	 * the angle must not be negative, as % keeps the sign.
	 */
	private static int sin(int angle, int radius)
	{
		return sineTable[angle % 360] * radius >> 14;
	}

	/**
	 * cos(a) is sin(a + 90).
	 */
	private static int cos(int angle, int radius)
	{
		return sin(angle + 90, radius);
	}

	/** Formats the number with a dot between every group of three digits. */
	private static String formatNumber(int value)
	{
		String digits = new StringBuffer().append(value).toString();
		String result = "";
		int length = digits.length();
		for (int i = 0; i < length; i++)
		{
			result = new StringBuffer().append(digits.charAt(length - i - 1)).append(result).toString();
			// A dot goes before every third digit from the right unless that digit is the first,
			// e.g. 1234567 gives 1.234.567 and 123 gets none.
			if (i % 3 == 2 && i < length - 1)
			{
				result = new StringBuffer(".").append(result).toString();
			}
		}
		return result;
	}

	/**
	 * Called through tick while loading: repaints the loading screen at most every 100 ms of
	 * animTick, and asks for a background redraw once a full second has passed since the last
	 * repaint.
	 */
	private static void updateLoading()
	{
		if (animTick - lastLoadingPaint >= 1000)
		{
			redrawLoadingBackground = true;
		}
		if (animTick - lastLoadingPaint >= 100)
		{
			waitForPaint();
			lastLoadingPaint = animTick;
		}
	}

	private static void drawLoading()
	{
		// Before the first sprite sheet, or in the first second, only a plain 0xDD0000 fill is
		// drawn; afterwards the background is redrawn when requested and the bar restarts with it.
		if (firstSheetLoaded && animTick >= 1000)
		{
			if (redrawLoadingBackground)
			{
				loadingBarStart = animTick;
				drawBackground();
				redrawLoadingBackground = false;
			}
		}
		else
		{
			graphics.setColor(14483456);
			graphics.fillRect(0, 0, 176, 220);
		}
		// the progress bar fills up every three seconds
		loadingBarWidth = 88 * (animTick - loadingBarStart) / 3000;
		if (loadingBarWidth >= 88)
		{
			loadingBarWidth = 0;
			loadingBarStart = animTick;
		}
		if (firstSheetLoaded)
		{
			graphics.setColor(16763904);
			fontColor = 0;
			drawText(512, labels[29], 88, 110, 33);
		}
		// The bar is one line high but no more than 27 px.
		int barHeight = min(fontHeight(512), 27);
		graphics.setColor(16776960);
		graphics.drawRect(43, 111, 90, barHeight);
		graphics.setColor(0);
		graphics.drawRect(44, 112, 88, barHeight - 2);
		graphics.fillRect(44, 112, 88, barHeight - 2);
		graphics.setColor(16776960);
		graphics.drawRect(44, 112, loadingBarWidth, barHeight - 2);
		graphics.fillRect(44, 112, loadingBarWidth, barHeight - 2);
	}

	private static int abs(int value)
	{
		if (value < 0)
		{
			return -value;
		}
		return value;
	}

	/**
	 * Non-negative random value for % ranges.
	 */
	private static int nextRandom()
	{
		if (random == null)
		{
			random = new Random();
		}
		return abs(random.nextInt());
	}

	/** Width of the text when drawn with the digit images. */
	private static int getDigitsWidth(String text)
	{
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			int space = 0;
			if (ch == ' ')
			{
				space = 1;
			}
			if (ch >= '0' && ch <= '9')
			{
				// Digits use the widths of frames 49-58, a dot 2 px and a space 3 px; every
				// non-space character but the last adds a 1 px gap, e.g. "1.0" is w1 + 1 + 2 + 1 +
				// w0.
				width += getFrameWidth(49 + (ch - 48));
			}
			else if (ch == '.')
			{
				width += 2;
			}
			else if (space != 0)
			{
				width += 3;
			}
			if (space == 0 && i < text.length() - 1)
			{
				width++;
			}
		}
		return width;
	}

	/** Draws digits, dots and spaces of the text with the digit images. */
	private static void drawDigits(String text, int x, int y, int anchor)
	{
		// The frames are drawn bottom-left anchored, so y is moved to the bottom edge: 8 below for
		// top anchoring, 4 for VCENTER, unchanged for BOTTOM (0x20).
		y += 8;
		int width = getDigitsWidth(text);
		if ((anchor & 8) != 0)
		{
			x -= width;
		}
		else if ((anchor & 1) != 0)
		{
			x -= width >> 1;
		}
		if ((anchor & 0x20) != 0)
		{
			y -= 8;
		}
		else if ((anchor & 2) != 0)
		{
			y -= 4;
		}
		for (int i = 0; i < text.length(); i++)
		{
			int frame = -1;
			char ch;
			if ((ch = text.charAt(i)) >= '0' && ch <= '9')
			{
				width = getFrameWidth(frame = 49 + (ch - 48));
			}
			else if (ch == ' ')
			{
				// A space only moves x.
				x += 3;
			}
			else if (ch == '.')
			{
				frame = 59;
				width = 2;
			}
			if (frame != -1)
			{
				drawFrame(frame, x, y, 36, 0);
				x += width + 1;
			}
		}
	}

	/** Builds the sine table with the cosine recurrence in 2^30 fixed point. */
	private static void initSineTable()
	{
		if (sineTable != null)
		{
			return;
		}
		int[] cosines = new int[360];
		long previous = 1073741824L;
		// cos of one degree times 2^30; the recurrence cos((n + 1)x) = 2 cos x cos(nx) - cos((n -
		// 1)x) uses 2 cos(1 degree) * 2^30 = 2147156574 and keeps 2^30 precision for the first
		// quadrant.
		long current = 1073578287L;
		cosines[0] = (int) (previous >> 14);
		cosines[1] = (int) (current >> 14);
		for (int i = 2; i < 90; i++)
		{
			long next = (current * 2147156574L >> 30) - previous;
			cosines[i] = (int) (next >> 14);
			previous = current;
			current = next;
		}
		cosines[90] = 0;
		// The other quadrants come from symmetry: cos(90 + i) = -cos(90 - i) and cos(180 + i) =
		// cos(180 - i).
		for (int i = 89; i > 0; i--)
		{
			cosines[i + 90] = -cosines[90 - i];
		}
		cosines[180] = -65536;
		for (int i = 179; i > 0; i--)
		{
			cosines[i + 180] = cosines[180 - i];
		}
		sineTable = new short[360];
		for (int i = 0; i < 360; i++)
		{
			// sin(i) = cos(i + 270), and >> 2 scales 65536 down to 16384 so the values fit in a
			// short.
			sineTable[i] = (short) (cosines[(i + 270) % 360] >> 2);
		}
	}

	/**
	 * Keys of the level selector: holding the 131087 or 131085 lists shows the hint text, the
	 * select list 196612 starts play through leaveMenu, and 8 goes back.
	 */
	private static void handleSelectorKey(int key)
	{
		if (isKeyHeld(131087))
		{
			selectorHintShown = true;
			selectorHintTime = animTick;
		}
		else if (isKeyHeld(131085))
		{
			selectorHintShown = true;
			selectorHintTime = animTick;
		}
		if (containsIndex(key, 196612))
		{
			leaveMenu = true;
			return;
		}
		if (containsIndex(key, 8))
		{
			handleItemAction(12, 1);
			return;
		}
	}

	/** Draws the title, the selected value and the arrows on both sides of it. */
	private static void drawSelector()
	{
		drawBackground();
		int titleWidth = measureText(513, labels[8]);
		graphics.setColor(16763904);
		fontColor = 0;
		drawText(513, labels[8], 88 - (titleWidth >> 1), 13 + fontHeight(0), 20);
		int value;
		// The value shown is level, at least 1.
		if ((value = level) < 1)
		{
			value = 1;
		}
		int leftEnabled = 0;
		if (options[4] > 1)
		{
			leftEnabled = 1;
		}
		int rightEnabled = 0;
		if (options[4] > 1)
		{
			rightEnabled = 1;
		}
		// The arrow height is the line height rounded down to even; each arrow is a triangle with
		// its tip at selectorLeftX or selectorRightX, drawn first in black one pixel down-left as
		// a shadow, then in white when enabled or 0x555555 when not.
		int arrowHeight = selectorArrowSize - selectorArrowSize % 2;
		int tipX = selectorLeftX;
		int tipY = selectorY + (arrowHeight >> 1);
		int baseX = selectorLeftX + (arrowHeight >> 1);
		int topY = selectorY;
		int bottomY = selectorY + arrowHeight;
		graphics.setColor(0);
		fillTriangle(tipX - 1, tipY + 1, baseX - 1, topY + 1, baseX - 1, bottomY + 1);
		if (leftEnabled == 0)
		{
			graphics.setColor(5592405);
		}
		else
		{
			graphics.setColor(16777215);
		}
		fillTriangle(tipX, tipY, baseX, topY, baseX, bottomY);
		String valueText = new StringBuffer().append(value).toString();
		graphics.setColor(16763904);
		fontColor = 0;
		drawText(512, valueText, selectorLeftX + (selectorWidth >> 1), selectorY + (selectorArrowSize >> 3), 17);
		tipX = selectorRightX;
		tipY = selectorY + (arrowHeight >> 1);
		baseX = selectorRightX - (arrowHeight >> 1);
		topY = selectorY;
		bottomY = selectorY + arrowHeight;
		graphics.setColor(0);
		fillTriangle(tipX - 1, tipY + 1, baseX - 1, topY + 1, baseX - 1, bottomY + 1);
		if (rightEnabled == 0)
		{
			graphics.setColor(5592405);
		}
		else
		{
			graphics.setColor(16777215);
		}
		fillTriangle(tipX, tipY, baseX, topY, baseX, bottomY);
		drawSoftKeys(3, 16);
	}

	/**
	 * One line per rank through labels[40]: %1 rank, %2 name, %3 score with dots, %4 level.
	 */
	private static String getHighScoresText()
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++)
		{
			String[] values = {new StringBuffer().append(recordValues[i + 10]).toString(), recordNames[i], formatNumber(recordValues[i]),
					new StringBuffer().append(recordValues[i + 20]).toString()};
			buffer.append(replacePlaceholders(labels[40], values));
		}
		return buffer.toString();
	}

	private static int defaultScore()
	{
		return 0;
	}

	private static int defaultLevel()
	{
		return 0;
	}

	private static String defaultName()
	{
		// labels[41] must be loaded before a table is reset.
		return labels[41];
	}

   /**
    * Draws a framed box holding wrapped text at (x, y), at most 165 x 207 with 6 and 8 px padding
    * and the given align flags. The layout is computed again only when text, position or flags
    * change, so a label drawn every frame is not wrapped every frame.
    */
   private static void showLabel(final String text, final int x, final int y, final int flags) {
      if (GameScreen.lastLabelText == null || !text.equals(GameScreen.lastLabelText) || x != GameScreen.lastLabelX || y != GameScreen.lastLabelY || flags != GameScreen.lastLabelFlag) {
         GameScreen.lastLabelText = text;
         GameScreen.lastLabelX = x;
         GameScreen.lastLabelY = y;
         GameScreen.lastLabelFlag = flags;
         setupTextBox(0, text, x, y, 165, 207, 6, 8, flags, true);
         GameScreen.labelX = GameScreen.textBoxX;
         GameScreen.labelY = GameScreen.textBoxY;
         GameScreen.labelWidth = GameScreen.textBoxWidth;
         GameScreen.labelHeight = GameScreen.textBoxHeight;
      }

      graphics.setColor(16776960);
      // Frame in 0xFFFF00 tones, black inner area with rounded corners, a highlight line near the
      // bottom, then the text and its scroll arrows.
      drawHighlightedBox(GameScreen.labelX, GameScreen.labelY, GameScreen.labelWidth, GameScreen.labelHeight, 3);
      graphics.setColor(0);
      fillRoundedRect(GameScreen.labelX + 3, GameScreen.labelY + 3, GameScreen.labelWidth - 6, GameScreen.labelHeight - 6);
      graphics.setColor(16776960);
      drawHLine(GameScreen.labelX + 5, GameScreen.labelY + GameScreen.labelHeight - 3 + 1, GameScreen.labelX + GameScreen.labelWidth - 5);
      graphics.setColor(16776960);
      drawWrappedText(textFont, GameScreen.textX, textY, GameScreen.textScrollLine);
      boolean canScrollUp = false;
      if (GameScreen.textScrollLine > 0) {
         canScrollUp = true;
      }

      boolean canScrollDown = false;
      if (GameScreen.textScrollLine < maxScrollLine) {
         canScrollDown = true;
      }

      drawScrollIndicators(canScrollUp, canScrollDown);
   }

   /**
    * Removes the message in slot index 1024 ms of blinkTimer after it appeared; before that,
    * unless one at a time, it rises 26 px per second, e.g. 500 ms after start it is 13 px above
    * startY. Every message lives the same time and they are added in order, so the one expiring is
    * the oldest and advancing messageStart removes it.
    */
   private static void fadeMessage(final int index) {
      if (blinkTimer > messageSlots[index].startTime + 1024) {
         // Moves the ring start one slot on, 9 wrapping to 0.
         messageStart = ++messageStart % 10;
         --messageCount;
         if (oneMessageAtATime) {
            fullRedraw = true;
         }
      } else if (!oneMessageAtATime) {
         messageSlots[index].y = messageSlots[index].startY - (blinkTimer - messageSlots[index].startTime) * 26 / 1000;
      }

   }

   // Messages live in a ring buffer of 10 slots; the visible ones may wrap around its end.
   private static void drawMessages() {
      if (messageCount != 0) {
         // Messages are clipped to a 176 x 161 band from y 29.
         setClipRect(0, 29, 176, 161);
         int first;
         int last;
         int wrapFirst;
         int wrapLast;
         if (messageStart + messageCount < 10) {
            first = messageStart;
            last = messageStart + messageCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
         } else {
            first = messageStart;
            last = 9;
            wrapFirst = 0;
            // e.g. start 8 with 4 messages draws slots 8-9, then 0-1.
            wrapLast = messageStart + messageCount - 1 - 10;
         }

         int start = 0;
         if (first >= 0) {
            start = first;
         }

         for(int index = start; index <= last; ++index) {
            drawMessage(index);
         }

         if (wrapFirst != -1) {
            int wrapStart = 0;
            if (wrapFirst >= 0) {
               wrapStart = wrapFirst;
            }

            for(int index = wrapStart; index <= wrapLast; ++index) {
               drawMessage(index);
            }
         }

         setClipRect(0, 0, 176, 220);
      }
   }

   /**
    * Plain slots use the digit images; the others draw outlined text (1024) whose outline switches
    * between textColor and black every blinkPeriod ms when blinkPeriod is not 0.
    */
   private static void drawMessage(final int index) {
      if (messageSlots[index].plain) {
         drawDigits(messageSlots[index].text, messageSlots[index].x, messageSlots[index].y, 33);
      } else {
         graphics.setColor(messageSlots[index].color);
         if (messageSlots[index].blinkPeriod != 0 && (blinkTimer - messageSlots[index].startTime) / messageSlots[index].blinkPeriod % 2 != 0) {
            fontColor = 0;
         } else {
            fontColor = messageSlots[index].textColor;
         }

         drawText(1024, messageSlots[index].text, messageSlots[index].x, messageSlots[index].y, 33);
      }

   }

   /**
    * Adds a floating message. x is moved so the text stays within x 9 to 104, e.g. a 40 px text at
    * x 20 has 20 - 20 = 0 <= 9 and moves to 9 + 20 + 1 = 30. y goes below the lowest live message
    * plus a line and 4 px, and a message that would start at 190 or lower is dropped. In
    * one-at-a-time mode the old message is cleared instead.
    */
   private static void addMessage(final String text, final int color, int x, int y, int blinkPeriod, final int textColor) {
      if (oneMessageAtATime && messageCount != 0) {
         messageStart = 0;
         messageCount = 0;
         fullRedraw = true;
      }

      int halfWidth = measureText(1024, text);
      halfWidth >>= 1;
      if (x - halfWidth <= 9) {
         x = 9 + halfWidth + 1;
      } else if (x + halfWidth >= 9 + 95) {
         x = 9 + 95 - halfWidth - 1;
      }

      if (!oneMessageAtATime && (y = lowestMessageY(y, fontHeight(1024) + 4)) >= 190) {
         return;
      }

      ++messageCount;
      // The new message takes the slot after the newest, wrapping at 10.
      int slot = (messageStart + messageCount - 1) % 10;
      messageSlots[slot].text = text;
      messageSlots[slot].plain = false;
      messageSlots[slot].color = color;
      messageSlots[slot].y = y;
      messageSlots[slot].x = x;
      messageSlots[slot].startTime = blinkTimer;
      messageSlots[slot].startY = y;
      messageSlots[slot].blinkPeriod = blinkPeriod;
      messageSlots[slot].textColor = textColor;
   }

   /**
    * Returns the larger of minY and the lowest live message's y plus spacing, where the lowest y
    * is at least 29.
    */
   private static int lowestMessageY(final int minY, final int spacing) {
      int result = minY;
      if (messageCount == 0) {
         return minY;
      } else {
         int lowest = 29;
         int first;
         int last;
         int wrapFirst;
         int wrapLast;
         if (messageStart + messageCount < 10) {
            first = messageStart;
            last = messageStart + messageCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
         } else {
            first = messageStart;
            last = 9;
            wrapFirst = 0;
            wrapLast = messageStart + messageCount - 1 - 10;
         }

         int start = 0;
         if (first >= 0) {
            start = first;
         }

         for(int index = start; index <= last; ++index) {
            if (messageSlots[index].y > lowest) {
               lowest = messageSlots[index].y;
            }
         }

         if (wrapFirst != -1) {
            int wrapStart = 0;
            if (wrapFirst >= 0) {
               wrapStart = wrapFirst;
            }

            for(int index = wrapStart; index <= wrapLast; ++index) {
               if (messageSlots[index].y > lowest) {
                  lowest = messageSlots[index].y;
               }
            }
         }

         int candidate = lowest + spacing;
         if (candidate > result) {
            result = candidate;
         }

         return result;
      }
   }

   /**
    * Moves the shown score halfway to the real one each call, or by one for the last step, e.g. 0
    * to 100 goes 50, 75, 87, 93, 96, 98, 99, 100.
    */
   private static int stepScore() {
      if (displayedScore == score) {
         return displayedScore;
      } else if (displayedScore == score - 1) {
         ++displayedScore;
         return displayedScore;
      } else {
         displayedScore += score - displayedScore >> 1;
         return displayedScore;
      }
   }

   /**
    * Points by group size: up to 4 cells 40, then 60, 100, 180, 250, 1000, 2000, plus 1000 per
    * cell above 10. With a chain the bonus (90 + 10 * level) * (1 + 2 + ... + chainCount + size -
    * 4) is added, e.g. level 2, chain 2, size 4 gives 110 * 3 = 330.
    */
   private static void awardClear(int size, boolean special) {
      int points;
      if (size <= 3) {
         points = 40;
      } else if (size == 4) {
         points = 40;
      } else if (size == 5) {
         points = 60;
      } else if (size == 6) {
         points = 100;
      } else if (size == 7) {
         points = 180;
      } else if (size == 8) {
         points = 250;
      } else if (size == 9) {
         points = 1000;
      } else if (size == 10) {
         points = 2000;
      } else {
         points = 2000 + (size - 10) * 1000;
      }

      score += points;
      if (chainCount != 0) {
         int comboSum = 0;

         for(int step = 1; step <= chainCount; ++step) {
            comboSum += step;
         }

         int comboBonus = (90 + 10 * level) * (comboSum + size - 4);
         score += comboBonus;
         if (chainCount == 1) {
            // A single chain shows a steady message; longer chains blink faster, 1000 / chainCount
            // ms.
            addMessage(labels[56], 16711680, 56, 109, 0, 16776960);
         } else {
            addMessage(labels[56], 16711680, 56, 109, 1000 / chainCount, 16776960);
         }
      } else if (size > 8) {
         addMessage(labels[57], 16711680, 56, 109, 250, 16776960);
      }

      if (!endlessMode) {
         // When the caller has already subtracted size, as processQueue does, cellsToClear + size
         // is the count before this clear. labels[60] appears when the remaining count crosses
         // about half of initialTarget, e.g. target 40: before 21 gives 41 / 40 = 1 and after 19
         // gives 37 / 40 = 0. labels[61] appears when it drops to 20 or fewer, which also starts
         // the counter blinking.
         int progressAfter = (cellsToClear + size) * 2 - 1;
         int progressBefore = cellsToClear * 2 - 1;
         boolean targetReached = false;
         if (progressAfter / initialTarget >= 1) {
            targetReached = true;
         }

         boolean limitPassed = false;
         if (cellsToClear + size > 20) {
            limitPassed = true;
         }

         if (targetReached && progressBefore / initialTarget < 1) {
            addMessage(labels[60], 16711680, 56, 109, 250, 16776960);
         }

         if (limitPassed && cellsToClear <= 20) {
            addMessage(labels[61], 16711680, 56, 109, 250, 16776960);
            progressBlinkStart = blinkTimer;
         }
      }

      if (special) {
         playEffect(6, 1);
      } else {
         playEffect(4, 1);
      }

   }

   /**
    * Bonus once per colour per round (endRound re-arms it): 250 * level plus 50 * level per bonus
    * so far, e.g. the second colour at level 3 gives 750 + 300 = 1050.
    */
   private static void unlockBonus(int color, boolean showMessage) {
      color -= 2;
      if (!colorBonusGiven[color]) {
         ++colorBonusCount;
         colorBonusGiven[color] = true;
         score += 250 * level + colorBonusCount * 50 * level;
         if (showMessage) {
            addMessage(labels[59], 16711680, 56, 109, 250, 16776960);
         }

         playEffect(1, 1);
      }

   }

   /**
    * Sets every cell in from..to to replacement and returns how many changed.
    */
   private static int replaceCellRange(final int from, final int to, int replacement) {
      int replaced = 0;

      for(int cell = 0; cell < 144; ++cell) {
         if (board[cell] >= from && board[cell] <= to) {
            board[cell] = replacement;
            ++replaced;
         }
      }

      return replaced;
   }

   /**
    * Only entries up to visitedEnd are cleared.
    */
   private static void clearVisited() {
      for(int index = 0; index <= visitedEnd; ++index) {
         visitedCells[index].x = -1;
         visitedCells[index].y = -1;
      }

      visitedEnd = -1;
   }

   /**
    * Size of the group containing (x, y); already visited cells are not counted, so callers clear
    * the list first.
    */
   private static int countGroup(int x, int y) {
      return floodFillSize(x, y, 0, false);
   }

   /**
    * Linear scan of the visited list.
    */
   private static boolean isVisited(int x, int y) {
      for(int index = 0; index <= visitedEnd; ++index) {
         if (visitedCells[index].x == x && visitedCells[index].y == y) {
            return true;
         }
      }

      return false;
   }

   // Collects the connected cells of the same value; odd rows are shifted, so their diagonal neighbours lie to the left.
   private static int floodFillSize(int x, int y, int size, boolean mark) {
      // Recursive walk: returns size plus the cells of the group reachable from (x, y) that are
      // not yet visited, appending each to visitedCells and, with mark, setting markedInGroup.
      if (isVisited(x, y)) {
         return size;
      } else {
         int value;
         // Values outside the group range (empty cells, specials, claims, clearing marks) end the
         // walk.
         if (!isGroupValue(value = board[y * 8 + x])) {
            return size;
         } else {
            ++size;
            ++visitedEnd;
            visitedCells[visitedEnd].x = x;
            visitedCells[visitedEnd].y = y;
            if (mark) {
               markedInGroup[y * 8 + x] = true;
            }

            // Up, down, right and left first, then the two diagonals of the row's parity.
            if (y > 0 && board[(y - 1) * 8 + x] == value) {
               size = floodFillSize(x, y - 1, size, mark);
            }

            if (y < 17 && board[(y + 1) * 8 + x] == value) {
               size = floodFillSize(x, y + 1, size, mark);
            }

            if (x < 7 && board[y * 8 + (x + 1)] == value) {
               size = floodFillSize(x + 1, y, size, mark);
            }

            if (x > 0 && board[y * 8 + (x - 1)] == value) {
               size = floodFillSize(x - 1, y, size, mark);
            }

            if (y % 2 == 1) {
               if (y > 0 && x > 0 && board[(y - 1) * 8 + (x - 1)] == value) {
                  size = floodFillSize(x - 1, y - 1, size, mark);
               }

               if (y < 17 && x > 0 && board[(y + 1) * 8 + (x - 1)] == value) {
                  size = floodFillSize(x - 1, y + 1, size, mark);
               }
            } else {
               if (y > 0 && x < 7 && board[(y - 1) * 8 + (x + 1)] == value) {
                  size = floodFillSize(x + 1, y - 1, size, mark);
               }

               if (y < 17 && x < 7 && board[(y + 1) * 8 + (x + 1)] == value) {
                  size = floodFillSize(x + 1, y + 1, size, mark);
               }
            }

            return size;
         }
      }
   }

   /**
    * Adds delta to every visited cell and returns the count; processQueue uses 32 to turn colours
    * 2-9 into their clearing values 34-41.
    */
   private static int addToVisitedCells(final int delta) {
      int count = 0;

      for(int index = 0; index <= visitedEnd; ++index) {
         board[visitedCells[index].y * 8 + visitedCells[index].x] += delta;
         ++count;
      }

      return count;
   }

   // Keeps only the groups with at least minSize cells in the visited list.
   private static int pruneGroups(final int minSize) {
      // pruneGroups uses markedInGroup and the visited list together, so both start empty.
      for(int cell = 0; cell < markedInGroup.length; ++cell) {
         markedInGroup[cell] = false;
      }

      clearVisited();

      for(int row = 0; row <= 17; ++row) {
         for(int column = 0; column <= 7; ++column) {
            if (isGroupValue(board[row * 8 + column])) {
               int groupSize;
               // Each fill appends its cells at the end of the visited list, so a group that is
               // too small is undone by trimming that many entries; cells of larger groups stay.
               if ((groupSize = floodFillSize(column, row, 0, true)) < minSize && groupSize > 0) {
                  for(int index = visitedEnd - groupSize + 1; index <= visitedEnd; ++index) {
                     visitedCells[index].y = -1;
                     visitedCells[index].x = -1;
                  }

                  visitedEnd -= groupSize;
               }
            }
         }
      }

      // Number of cells in the groups that stayed.
      return visitedEnd + 1;
   }

   /**
    * A value counts for groups when it is not 0, lies in lowestGroupValue..highestGroupValue and
    * is not listed in excludedValues.
    */
   private static boolean isGroupValue(final int value) {
      if (value == 0) {
         return false;
      } else if (value >= lowestGroupValue && value <= highestGroupValue) {
         for(int index = 0; index < excludedValues.length; ++index) {
            if (excludedValues[index] == value) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Like addToVisitedCells, but with consume also takes each cell off its colour's remaining
    * count; the value is read before delta is added, so the original colour is used.
    */
   private static int applyToVisited(final int delta, final boolean consume) {
      int count = 0;

      for(int index = 0; index <= visitedEnd; ++index) {
         int value = board[visitedCells[index].y * 8 + visitedCells[index].x];
         board[visitedCells[index].y * 8 + visitedCells[index].x] += delta;
         if (consume) {
            consumeTarget(value, 1);
         }

         ++count;
      }

      return count;
   }

   /**
    * Lowers the remaining count of colour (2-9) by amount; other values are ignored. When the
    * count reaches 0 the colour is exhausted and its bonus given, and while play continues each of
    * its cells in the upcoming piece is replaced with another colour.
    */
   private static void consumeTarget(int color, int amount) {
      if (color >= 2 && color <= 9) {
         colorCounts[color - 2] -= amount;
         coloredCellsLeft -= amount;
         if (colorCounts[color - 2] <= 0) {
            colorExhausted[color - 2] = true;
            boolean keepPlaying = false;
            // Play continues before the first clear or while coloured cells remain.
            if (cellsToClear == initialTarget || coloredCellsLeft > 0) {
               keepPlaying = true;
            }

            // The exhausted color no longer appears in the upcoming piece.
            if (keepPlaying) {
               if (next.first == color) {
                  next.first = pickColor();
               }

               if (next.second == color) {
                  next.second = pickColor();
               }

               if (next.third == color) {
                  next.third = pickColor();
               }
            }

            unlockBonus(color, true);
         }

      }
   }

   // Picks a random value in the allowed range, skipping colors that are already exhausted.
   private static int pickColor() {
      int slot;

      do {
         slot = lowestColor + nextRandom() % (highestColor - lowestColor + 1);
         // Values above 9 are never marked exhausted, so they are taken at once.
         if (slot > 9) {
            break;
         }
      } while(colorExhausted[slot - 2]);

      return slot;
   }

   /**
    * Resets the current and next pieces, creating them on the first game, and the movement state.
    * With spawn, spawnPiece copies next (still empty) into current and rolls a new next piece.
    */
   private static void resetPlay(boolean spawn) {
      if (!assetsLoaded) {
         current = new Body();
      }

      current.startTick = 0;
      current.row = 0;
      current.column = 0;
      current.flipped = true;
      current.first = 0;
      current.second = 0;
      current.third = 0;
      current.timer = 0;
      if (!assetsLoaded) {
         next = new Body();
      }

      next.startTick = 0;
      next.row = 0;
      next.column = 0;
      next.flipped = true;
      next.first = 0;
      next.second = 0;
      next.third = 0;
      if (spawn) {
         spawnPiece();
      }

      hardDropped = false;
      lastLeftMove = 0;
      lastRightMove = 0;
      clearKeys();
      lastLeftMove = 0;
      lastRightMove = 0;
   }

   /**
    * Ends a placement. If every coloured cell is gone after at least one clear, levelDone is set;
    * if any colour 2-9 sits in row 1, above the visible field, the game is over; otherwise a new
    * piece spawns and its coloured cells are added to the per-colour counts. skipRender hides this
    * frame in every case.
    */
   private static void finishPlacement(boolean spawn) {
      skipRender = true;
      if (cellsToClear != initialTarget && coloredCellsLeft <= 0) {
         levelDone = true;
         // updateGame then sees no coloured cells left and ends the round.
         state = STATE_FALLING;
      } else {
         for(int column = 0; column <= 7; ++column) {
            int value;
            if ((value = board[8 + column]) >= 2 && value <= 9) {
               playEffect(5, 1);
               enterGameOver();
               return;
            }
         }

         hardDropped = false;
         lastLeftMove = 0;
         lastRightMove = 0;
         clearKeys();
         if (spawn) {
            spawnPiece();
            if (current.first >= 2 && current.first <= 9) {
               ++colorCounts[current.first - 2];
               ++coloredCellsLeft;
            }

            if (current.second >= 2 && current.second <= 9) {
               ++colorCounts[current.second - 2];
               ++coloredCellsLeft;
            }

            if (current.third >= 2 && current.third <= 9) {
               ++colorCounts[current.third - 2];
               ++coloredCellsLeft;
            }
         }

         state = STATE_FALLING;
      }
   }

   /**
    * True when the falling piece can go no lower: it is at row 16, or a cell is occupied in the
    * board row under its lower edge (row + 2) or under its upper part (row + 1). The column ranges
    * depend on the half-column, the orientation and the row parity, clamped to the row's cells;
    * only board rows 2 and below are tested.
    */
   private static boolean canDropPiece() {
      int lowerFrom;
      int lowerTo;
      int upperFrom;
      int upperTo;
      if (current.row == 16) {
         return true;
      } else {
         if (current.row % 2 == 1) {
            if (current.flipped) {
               lowerFrom = current.column - 2 >> 1;
               lowerTo = current.column + 1 >> 1;
               upperFrom = current.column - 2 >> 1;
               upperTo = current.column - 1 >> 1;
            } else {
               lowerFrom = current.column - 1 >> 1;
               lowerTo = current.column >> 1;
               upperFrom = current.column - 3 >> 1;
               upperTo = current.column >> 1;
            }

            if (lowerFrom < 0 && lowerFrom != -64) {
               lowerFrom = 0;
            }

            if (upperFrom < 0 && upperFrom != -64) {
               upperFrom = 0;
            }

            if (lowerTo > 7) {
               lowerTo = 7;
            }

            if (upperTo > 6) {
               upperTo = 6;
            }
         } else {
            if (current.flipped) {
               lowerFrom = current.column - 3 >> 1;
               lowerTo = current.column >> 1;
               upperFrom = current.column - 1 >> 1;
               upperTo = current.column >> 1;
            } else {
               lowerFrom = current.column - 2 >> 1;
               lowerTo = current.column - 1 >> 1;
               upperFrom = current.column - 2 >> 1;
               upperTo = current.column + 1 >> 1;
            }

            if (lowerFrom < 0 && lowerFrom != -64) {
               lowerFrom = 0;
            }

            if (upperFrom < 0 && upperFrom != -64) {
               upperFrom = 0;
            }

            if (lowerTo > 6) {
               lowerTo = 6;
            }

            if (upperTo > 7) {
               upperTo = 7;
            }
         }

         int column;
         if (current.row + 2 >= 2 && lowerFrom != -64 && lowerTo != -64) {
            for(column = lowerFrom; column <= lowerTo; ++column) {
               if (board[(current.row + 2) * 8 + column] != 0) {
                  return true;
               }
            }
         }

         if (current.row + 1 >= 2 && upperFrom != -64 && upperTo != -64) {
            for(column = upperFrom; column <= upperTo; ++column) {
               if (board[(current.row + 1) * 8 + column] != 0) {
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Rows passed so far are 18 * fall time / fallDuration, e.g. 4096 ms with fallDuration 8192
    * gives 9. Once that passes the piece's row, the piece either starts its landing slide or moves
    * down one row. timer is the progress within the current row in thousandths, e.g. 9500 % 9000 =
    * 500, and 1000 while no row has passed.
    */
   private static void updateFall() {
      int rowsPassed;
      if ((rowsPassed = 18 * (blinkTimer - current.startTick) / fallDuration) > current.row) {
         if (canDropPiece()) {
            playEffect(7, 1);
            current.timer = 0;
            startPieceDrop();
            return;
         }

         ++current.row;
      }

      if (rowsPassed == 0) {
         current.timer = 1000;
      } else {
         current.timer = 18000 * (blinkTimer - current.startTick) / fallDuration % (1000 * rowsPassed);
      }

   }

   /**
    * Moves next into current at half-column 8, row 0, and rolls a new next: three colours from
    * pickColor, then with bombChance percent one random cell becomes 11, with rockChance percent
    * one becomes 10, and once drillCounter has reached drillInterval one becomes 12 and the
    * counter restarts; otherwise it grows by 3. chainCount restarts with each piece.
    */
   private static void spawnPiece() {
      current.startTick = blinkTimer;
      current.column = 8;
      current.row = 0;
      current.flipped = next.flipped;
      current.first = next.first;
      current.second = next.second;
      current.third = next.third;
      current.timer = 0;
      next.flipped = true;
      next.first = pickColor();
      next.second = pickColor();
      next.third = pickColor();
      int slot;
      if (bombChance > 0 && 1 + nextRandom() % 100 <= bombChance) {
         if ((slot = 1 + nextRandom() % 3) == 1) {
            next.first = 11;
         } else if (slot == 2) {
            next.second = 11;
         } else if (slot == 3) {
            next.third = 11;
         }
      }

      if (rockChance > 0 && 1 + nextRandom() % 100 <= rockChance) {
         if ((slot = 1 + nextRandom() % 3) == 1) {
            next.first = 10;
         } else if (slot == 2) {
            next.second = 10;
         } else if (slot == 3) {
            next.third = 10;
         }
      }

      if (drillInterval != 0) {
         if (drillCounter >= drillInterval) {
            if ((slot = 1 + nextRandom() % 3) == 1) {
               next.first = 12;
            } else if (slot == 2) {
               next.second = 12;
            } else if (slot == 3) {
               next.third = 12;
            }

            drillCounter = 0;
         } else {
            drillCounter += 3;
         }
      }

      chainCount = 0;
   }

    /**
     * Checks the cells the piece would cover after turning over. flipX is set when the
     * half-column's parity does not match the row's, and only then is a row tested: the piece's
     * own row when flipped, the row below otherwise, over the span clamped to the row's cells; in
     * every other case the turn is allowed.
     */
    private static boolean canRotate() {
        int flipX = 0, flipY = 0;
        if (current.row % 2 == 1) { flipY = 1; flipX = (current.column % 2 == 0) ? 1 : 0; }
        else flipX = (current.column % 2 == 1) ? 1 : 0;

        if (current.flipped && flipX != 0) {
            int minX = max(0, current.column - 3 >> 1), maxX = min(flipY + 6, current.column + 1 >> 1);
            for (int i = minX; i <= maxX; i++) if (board[current.row * 8 + i] != 0) return false;
            return true;
        } else if (!current.flipped && flipX != 0) {
            int minX = max(0, current.column - 3 >> 1), maxX = min(7 - flipY, current.column + 1 >> 1);
            for (int i = minX; i <= maxX; i++) if (board[(current.row + 1) * 8 + i] != 0) return false;
            return true;
        }
        return true;
    }

    /**
     * Tests the two cells the piece would move into: column (column + curDiff) >> 1 in its own row
     * (when row >= 0) and (column + nextDiff) >> 1 in the row below, each clamped to 0..limit,
     * where 999 means no upper clamp. Returns false when either is occupied.
     */
    private static boolean checkCollision(int curDiff, int nextDiff, int curW, int nextW) {
        if (current.row >= 0) {
            int idx = current.column + curDiff >> 1;
            idx = idx < 0 ? 0 : idx > curW ? curW : idx;
            if (board[current.row * 8 + idx] != 0) return false;
        }
        int idx2 = current.column + nextDiff >> 1;
        idx2 = idx2 < 0 ? 0 : idx2 > nextW ? nextW : idx2;
        if (board[(current.row + 1) * 8 + idx2] != 0) return false;
        return true;
    }

    private static boolean canMoveLeft() {
        // Half-column 2 is the leftmost position; the diffs choose the cells ahead by orientation
        // and row parity.
        if (current.column - 1 < 2) return false;
        if (current.row + 1 >= 0) {
            if (current.flipped) {
                if (current.row % 2 != 1) return checkCollision(-3, -3, 999, 999);
                return checkCollision(-2, -4, 999, 999);
            } else if (current.row % 2 != 1) return checkCollision(-4, -2, 999, 999);
            return checkCollision(-3, -3, 999, 999);
        }
        return true;
    }

    private static boolean canMoveRight() {
        // Half-column 14 is the rightmost position; the limits keep the cell indices inside each
        // row.
        if (current.column + 1 > 14) return false;
        if (current.row + 1 >= 0) {
            if (current.flipped) {
                if (current.row % 2 != 1) return checkCollision(0, 2, 6, 7);
                return checkCollision(1, 1, 7, 6);
            } else if (current.row % 2 != 1) return checkCollision(1, 1, 6, 7);
            return checkCollision(2, 0, 7, 6);
        }
        return true;
    }

    /**
     * A save exists when record store "mrg_pup_sd" has a record.
     */
    private static boolean hasSaveData() {
        return readRecord("mrg_pup_sd") != null;
    }

    /**
     * Reads the save written by saveGame in the same order. Times were stored as ages, so they are
     * rebuilt against the current blinkTimer, e.g. a stored 5000 gives pauseTime = blinkTimer -
     * 5000. loadLevelConfig runs right after the level so the saved fields that follow override
     * the level defaults. The current piece restarts at the top; an exception leaves the remaining
     * fields as they were.
     */
    private static void restoreSave() {
        byte[] data = readRecord("mrg_pup_sd");
        try {
            inputStream = new ByteArrayInputStream(data);
            loadReader = new DataInputStream(inputStream);
            level = loadReader.readInt();
            loadLevelConfig();
            state = loadReader.readInt();
            cellsToClear = loadReader.readInt();
            fallDuration = loadReader.readInt();
            speedUpDone = loadReader.readBoolean();
            drillCounter = loadReader.readInt();
            anchorTime = blinkTimer - loadReader.readInt();
            isNewRecord = loadReader.readBoolean();
            pauseTime = blinkTimer - loadReader.readInt();
            gameOverTime = blinkTimer - loadReader.readInt();
            levelDone = loadReader.readBoolean();
            initialTarget = loadReader.readInt();
            score = loadReader.readInt();
            displayedScore = score;
            scoreChanged = true;
            for (int i = 0; i < 144; i++) board[i] = loadReader.readByte();
            current.startTick = blinkTimer; current.column = 8; current.row = 0;
            current.flipped = loadReader.readBoolean();
            current.first = loadReader.readInt(); current.second = loadReader.readInt();
            current.third = loadReader.readInt(); current.timer = loadReader.readInt();
            next.startTick = 0; next.column = loadReader.readInt(); next.row = loadReader.readInt();
            next.flipped = loadReader.readBoolean(); next.first = loadReader.readInt();
            next.second = loadReader.readInt(); next.third = loadReader.readInt();
            next.timer = 0;
            for (int i = 0; i < 8; i++) { colorExhausted[i] = loadReader.readBoolean(); colorCounts[i] = loadReader.readInt(); }
            coloredCellsLeft = loadReader.readInt();
            progressBlinkStart = blinkTimer - loadReader.readInt();
        } catch (Exception e) {}
    }

    /**
     * Writes the game in the order restoreSave reads it. The clock field is current.startTick -
     * anchorTime, the level time up to the current piece, so on loading the piece's fall time is
     * not counted. Afterwards main menu item 0 is shown (state 0) and item 1 asks before starting
     * a new game.
     */
    private static void saveGame() {
        try {
            recordBytesOut = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(recordBytesOut);
            saveWriter.writeInt(level);
            saveWriter.writeInt(state);
            saveWriter.writeInt(cellsToClear);
            saveWriter.writeInt(fallDuration);
            saveWriter.writeBoolean(speedUpDone);
            saveWriter.writeInt(drillCounter);
            // blinkTimer - anchorTime - (blinkTimer - current.startTick) reduces to
            // current.startTick - anchorTime.
            saveWriter.writeInt(blinkTimer - anchorTime - (blinkTimer - current.startTick));
            saveWriter.writeBoolean(isNewRecord);
            saveWriter.writeInt(blinkTimer - pauseTime);
            saveWriter.writeInt(blinkTimer - gameOverTime);
            saveWriter.writeBoolean(levelDone);
            saveWriter.writeInt(initialTarget);
            saveWriter.writeInt(score);
            for (int i = 0; i < 144; i++) saveWriter.writeByte((byte) board[i]);
            saveWriter.writeBoolean(current.flipped);
            saveWriter.writeInt(current.first);
            saveWriter.writeInt(current.second);
            saveWriter.writeInt(current.third);
            saveWriter.writeInt(current.timer);
            saveWriter.writeInt(next.column);
            saveWriter.writeInt(next.row);
            saveWriter.writeBoolean(next.flipped);
            saveWriter.writeInt(next.first);
            saveWriter.writeInt(next.second);
            saveWriter.writeInt(next.third);
            for (int i = 0; i < 8; i++) { saveWriter.writeBoolean(colorExhausted[i]); saveWriter.writeInt(colorCounts[i]); }
            saveWriter.writeInt(coloredCellsLeft);
            saveWriter.writeInt(blinkTimer - progressBlinkStart);
            byte[] data = recordBytesOut.toByteArray();
            recordBytesOut = null; saveWriter = null;
            writeRecord("mrg_pup_sd", data);
            dataTable[193] = 0;
            // Value 1 on item 1 makes showItemMessage ask before its action.
            setNewGameConfirm(true);
        } catch (Exception e) {}
    }

    private static void loadOrReset() {
        // Item 0 is shown only with a save, and item 1 asks first only then.
        if (hasSaveData()) { dataTable[193] = 0; setNewGameConfirm(true); }
        else { dataTable[193] = 2; setNewGameConfirm(false); }
        recordsAwaitOk = false; selectorHintShown = false; selectorHintTime = -1;
    }

    /**
     * Actions of type-3 items: 20 opens custom menu 0 (the level selector), 22 opens menu 10 with
     * a fresh label layout, 0 continues the saved game, and 11 subtracts the level time used from
     * scrollY and quits to the menu.
     */
    private static void onMenuAction(int action) {
        redrawLoadingBackground = true;
        if (action == 20) { pushMenu(0); return; }
        else if (action == 22) { lastLabelText = null; pushMenu(10); return; }
        else if (action == 0) { continueSavedGame = true; leaveMenu = true; return; }
        else if (action == 11) { scrollY -= blinkTimer - anchorTime; quitToMenu = true; leaveMenu = true; return; }
    }

    /**
     * Requests sound 0 with loop count 0 (endless); playEffect does nothing while options[0] is 0.
     */
    private static void startSplash() {
        splashStart = animTick; splashFrameShown = -1;
        playEffect(0, 0);
    }

    /**
     * Two splash frames: the first for 2 s, the second for 3 s, after which a key press is queued
     * to leave the splash.
     */
    private static void drawSplash() {
        int frame = 0;
        if (animTick >= splashStart + 2000) frame = 1;
        if (animTick >= splashStart + 2000 + 3000) { instance.keyPressed(dataTable[4] - 15); return; }
        // Redraw only when forced or when the splash frame has advanced
        if (!fullRedraw && frame <= splashFrameShown) return;
        if (frame == 0) {
            graphics.setColor(14483456);
            graphics.drawRect(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            drawFrame(6, 88, 88, 3, 0);
        } else {
            graphics.setColor(14483456);
            graphics.drawRect(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            drawFrame(7, 88, 72, 3, 0);
            drawFrame(8, 88, 160, 3, 0);
        }
        splashFrameShown = frame;
    }

    /**
     * Always returns false, so handleKey goes on to close the splash.
     */
    private static boolean requestLoadingRedraw() { redrawLoadingBackground = true; return false; }
    /**
     * Background plus the title band behind menu titles.
     */
    private static void prepareFrame() { drawBackground(); drawTitleBar(); }
    private static String emptyMenuText() { return ""; }

    // Draws the band behind the menu title.
    private static void drawTitleBar() {
        // The band sits just above the title text and is one plainFont line plus 4 px high.
        int top = 13 + fontHeight(0) - 2;
        int height = fontHeight(1) + 4;
        graphics.setColor(12255232);
        graphics.fillRect(2, top, 172, height);
        graphics.setColor(16776960);
        drawHLine(2, top, 173);
        drawHLine(2, top + height, 173);
    }

    /**
     * Screen 0 is drawSelector plus a hint text for 2 s after the 131085 or 131087 keys; screen 6
     * is the score table scrolled by highScoresScroll, with soft key 28 while recordsAwaitOk and
     * 16 otherwise.
     */
    private static void paintCustomMenu(int screen) {
        if (screen == 0) {
            drawSelector();
            if (selectorHintShown) {
                if (animTick - selectorHintTime > 2000) selectorHintShown = false;
                graphics.setColor(16776960);
                drawWrappedText(textFont, textX, textY, textScrollLine);
            }
            return;
        } else if (screen == 6) {
            prepareFrame();
            int titleW = measureText(513, labels[4]);
            graphics.setColor(16763904);
            fontColor = 0;
            drawText(513, labels[4], 88 - (titleW >> 1), 13 + fontHeight(0), 20);
            drawWrappedText(512, 5, 13 + fontHeight(0) + 4 + fontHeight(1), highScoresScroll);
            boolean canScrollUp = false;
            if (highScoresScroll > 0) canScrollUp = true;
            boolean canScrollDown = false;
            if (highScoresScroll < maxScrollLine) canScrollDown = true;
            drawScrollIndicators(canScrollUp, canScrollDown);
            int secondKey = -1;
            int firstKey = -1;
            if (recordsAwaitOk) firstKey = 28; else secondKey = 16;
            drawSoftKeys(firstKey, secondKey);
        }
    }

    /**
     * Key handler of custom screens: 0 is the selector, 6 the score table.
     */
    private static void handleInput(int key, int type) {
        if (type == 0) {
            handleSelectorKey(key);
        } else if (type == 6) {
            if (highScoresScroll < maxScrollLine && containsIndex(key, 131074)) highScoresScroll++;
            if (highScoresScroll > 0 && containsIndex(key, 131072)) highScoresScroll--;
            // The table waits for select while recordsAwaitOk and for back otherwise.
            if (recordsAwaitOk && containsIndex(key, 196612)) { recordsAwaitOk = false; handleItemAction(12, 1); }
            else if (!recordsAwaitOk && containsIndex(key, 8)) handleItemAction(12, 1);
        }
    }

    /**
     * Screen 0 lays out the selector: level from options[4] (at least 1), arrows one line high, a
     * value area of four '<' widths plus one arrow, and the hint text box below it. Screen 6 loads
     * slot 0, formats the table, frees the records and wraps the text with remember set.
     */
    private static void setupCustomMenu(int screen) {
        if (screen == 0) {
            clearKeys();
            level = options[4];
            if (level < 1) level = 1;
            selectorArrowSize = fontHeight(512);
            selectorTitleHeight = fontHeight(513);
            arrowTextWidth = measureText(512, "<");
            selectorY = 13 + fontHeight(0) + selectorTitleHeight + 1;
            selectorWidth = arrowTextWidth * 4 + selectorArrowSize;
            selectorLeftX = 88 - (selectorWidth >> 1);
            selectorRightX = selectorLeftX + selectorWidth;
            // One line height below selectorY, rounded down to even.
            int cmdY = selectorY + (fontHeight(512) - fontHeight(512) % 2);
            setupTextBox(0, labels[43], 0, cmdY, 176, fontHeight(0) * 4, 5, 5, 15, true);
        } else if (screen == 6) {
            if (highScoresSlot != 0) { highScoresSlot = 0; loadRecords(highScoresSlot); }
            String recordsText = getHighScoresText();
            highScoresSlot = -1;
            freeRecords();
            wrapText(512, recordsText, 166, 219 - fontHeight(0) - (13 + fontHeight(0) + 4 + fontHeight(1)), true);
            highScoresScroll = 0;
        }
    }

    /**
     * Only item 1 has a text of its own, labels[10].
     */
    private static String getLabel(int index) {
        if (index == 1) return labels[10];
        return null;
    }
    /**
     * Switches item 1 to type 3 with value 1 (ask first) or 0 (run at once).
     */
    private static void setNewGameConfirm(boolean on) {
        if (on) setMenuItem(1, 3, 1);
        else setMenuItem(1, 3, 0);
    }

    /**
     * The entry box fits maxNameLength of the widest glyph plus an underscore and 11 px; the label
     * and box sit a third of the way down the free area. The cursor '_' appears once a second has
     * passed since the last tap.
     */
    private static void drawNameEntry() {
        prepareFrame();
        graphics.setColor(16763904);
        fontColor = 0;
        drawText(513, nameEntryTitle, 88, 13 + fontHeight(0), 17);
        int textW = measureText(0, "_") + maxGlyphWidth * maxNameLength;
        int entryW = textW + 11;
        int entryH = fontHeight(0) + 11;
        int labelY = 13 + fontHeight(0) + 4 + fontHeight(1) + (219 - fontHeight(0) - (13 + fontHeight(0) + 4 + fontHeight(1)) - fontHeight(512) - entryH) / 3;
        int entryX = 88 - (entryW >> 1);
        int entryY = labelY + fontHeight(512) + 2;
        graphics.setColor(16763904);
        fontColor = 0;
        drawText(512, labels[42], 88, labelY, 17);
        drawHighlightedBox(entryX, entryY, entryW, entryH, 3);
        graphics.setColor(0);
        fillRoundedRect(entryX + 3, entryY + 3, entryW - 6, entryH - 6);
        graphics.setColor(16776960);
        drawHLine(entryX + 5, entryY + entryH - 3 + 1, entryX + entryW - 5 - 1);
        graphics.setColor(16763904);
        fontColor = 0;
        String shownText = enteredName;
        if (animTick - lastTapTime > 1000) shownText = new StringBuffer().append(shownText).append('_').toString();
        drawText(0, shownText, entryX + (entryW >> 1), entryY + (entryH >> 2), 17);
        drawSoftKeys(nameEntrySoftKey, 68);
    }

    // Marks every cell of value 10 within a radius of 5 rows around (col, row)
    private static void explodeBomb(int col, int row) {
        // The span covers col - 3 to col + 3 on the bomb's row and narrows by one cell every two
        // rows of distance, following the offset of odd rows and clamped to each row's cells; the
        // bomb's own cell becomes 43 and the caught cells 42.
        int scratchSelectY = 0;
        if (row % 2 == 1) scratchSelectY = 1;
        int selectCount = 0;
        int maxScratchCol = 7 - scratchSelectY;
        int maxSelectCol = scratchSelectY + 6;
        int minY = max(row - 5, 0), maxY = min(row + 5, 17);
        for (int yy = minY; yy <= maxY; ++yy) {
            int distance = yy - row;
            if (distance < 0) distance *= -1;
            int half = distance >> 1;
            int minX, maxX;
            if (distance % 2 == 1) {
                minX = max(0, scratchSelectY != 0 ? col + (half - 3) : col + (half - 2));
                maxX = min(maxScratchCol, scratchSelectY != 0 ? col + (2 - half) : col + (3 - half));
            } else {
                minX = max(0, col + (half - 3));
                maxX = min(maxSelectCol, col + (3 - half));
            }

            for (int xx = minX; xx <= maxX; ++xx) {
                if (board[yy * 8 + xx] == 10) {
                    board[yy * 8 + xx] = 42;
                    ++selectCount;
                }
            }
        }
        board[row * 8 + col] = 43;
        // awardClear gets the number of cells caught, which may be 0.
        awardClear(selectCount, false);
    }

    /**
     * Random step for dropPath: at column 0 always shift, at the right edge never, otherwise half
     * the time.
     */
    private static boolean shouldShift(int x, boolean secondRow) {
        if (x == 0) return true;
        else if (x >= (secondRow ? 1 : 0) + 6) return false;
        else if (nextRandom() % 2 == 0) return false;
        else return true;
    }

    /**
     * Carves a path down from (col, row) to the bottom row: each row below takes a random zig-zag
     * step, coloured cells on the path are counted off their totals, and every cell on the path
     * becomes 44. awardClear gets the count including the starting cell.
     */
    private static void dropPath(int col, int row) {
        board[row * 8 + col] = 0;
        int cleared = 1;
        int y = row + 1;

        for (int x = col; y <= 17; ++y) {
            boolean oddRow = false;
            if (y % 2 == 1) oddRow = true;

            if (shouldShift(x, oddRow)) {
                if (oddRow) ++x;
            } else if (!oddRow) --x;

            int cell;
            if ((cell = board[y * 8 + x]) >= 2 && cell <= 9) {
                consumeTarget(cell, 1);
                ++cleared;
            }

            board[y * 8 + x] = 44;
        }

        awardClear(cleared, true);
    }

    /**
     * Resolves the board after blocks have settled. With recorded landing cells, each is checked:
     * 11 explodes, 12 cuts a path, 10 is left alone, and a colour in a group of 4 or more is
     * marked for clearing (+32), counted off and scored. Without them the whole board is scanned
     * for groups of 4 or more. Any clear counts a chain step and starts the blink in state 4; with
     * nothing cleared the placement ends.
     */
    private static void processQueue() {
        int processed = 0;
        int total = 0;

        if (landedCount != 0) {
            clearVisited();
            for (int i = 0; i < landedCount; i++) {
                int square = landedValues[i];
                if (landedValues[i] == 11) {
                    explodeBomb(landedColumns[i], landedRows[i]);
                    processed = 1;
                } else if (landedValues[i] == 12) {
                    dropPath(landedColumns[i], landedRows[i]);
                    processed = 1;
                } else if (landedValues[i] != 10) {
                    int count;
                    if ((count = countGroup(landedColumns[i], landedRows[i])) >= 4) {
                        addToVisitedCells(32);
                        processed = 1;
                        total = 1;
                        cellsToClear -= count;
                        awardClear(count, false);
                        consumeTarget(square, count);
                    }
                    clearVisited();
                }
            }
            landedCount = 0;
        } else {
            clearVisited();
            int count;
            processed = (count = pruneGroups(4)) >= 4 ? 1 : 0;
            if (processed != 0) total = 1;
            if (processed != 0) {
                applyToVisited(32, true);
                cellsToClear -= count;
                awardClear(count, false);
            }
        }

        if (total != 0) chainCount++;
        if (processed != 0) {
            clearStart = -1;
            clearBlinkTime = -1;
            blinkOn = false;
            state = 4;
        } else finishPlacement(true);
    }

    /**
     * Clear animation: blinkOn flips every 64 ms, and after 1024 ms every marked cell (34-44) is
     * emptied and gravity runs, which goes through states 5 and 2 to another check, so clears can
     * chain.
     */
    private static void updateBlink() {
        if (clearStart == -1) {
            clearStart = blinkTimer;
            clearBlinkTime = blinkTimer;
            blinkOn = true;
        } else if (blinkTimer >= clearStart + 1024) {
            replaceCellRange(34, 44, 0);
            applyGravity();
        } else if (blinkTimer >= clearBlinkTime + 64) {
            blinkOn = !blinkOn;
            clearBlinkTime = blinkTimer;
        }
    }

    /**
     * Board value, or 14 for cells outside the board: a negative column, past the row's last
     * column (6 on even rows, 7 on odd), or below row 17.
     */
    private static int getCell(int col, int row) {
        int widthOffset = -1;
        if (row % 2 == 1) widthOffset = 0;
        if (col < 0) return 14;
        else if (col > 7 + widthOffset) return 14;
        else if (row > 17) return 14;
        else return board[row * 8 + col];
    }

    /**
     * False for a block centred on a cell as applyGravity places it (x = 2c + 1 on odd rows, 2c +
     * 2 on even rows) and true when x and the row have different parity, which is where a block
     * sits between two cells after a sideways step.
     */
    private static boolean isLightCell(int x, int y) {
        if (y % 2 == 1) {
            if (x % 2 == 0) return true;
        } else if (x % 2 == 1) return true;
        return false;
    }

    /**
     * Picks where a block at the given position moves next:
     * 0 down-right, 1 down-left, 2 straight down, 3 left, 4 right,
     * 6 wait for a reserved cell, 5 stay.
     */
    private static int findFallDirection(int x, int row) {
        boolean upCell = isLightCell(x, row);
        int shift;
        int belowLeft;
        int belowRight;
        int belowFarLeft;
        int belowFarRight;
        int sideLeft;
        int sideRight;
        // The cells below and beside the block, using the half-column offset of the row's parity.
        if (row % 2 == 1) {
            shift = 1;
            belowLeft = getCell(x - 2 >> 1, row + 1);
            belowRight = getCell(x - 1 >> 1, row + 1);
            belowFarLeft = getCell(x - 4 >> 1, row + 1);
            belowFarRight = getCell(x + 1 >> 1, row + 1);
            sideLeft = getCell(x - 2 >> 1, row);
            sideRight = getCell(x + 1 >> 1, row);
        } else {
            shift = 0;
            belowLeft = getCell(x - 1 >> 1, row + 1);
            belowRight = getCell(x >> 1, row + 1);
            belowFarLeft = getCell(x - 3 >> 1, row + 1);
            belowFarRight = getCell(x + 2 >> 1, row + 1);
            sideLeft = getCell(x - 3 >> 1, row);
            sideRight = getCell(x >> 1, row);
        }
        if (row != 17) {
            // Both cells below empty: fall straight.
            if (belowLeft == 0 && belowRight == 0) {
                return 2;
            }
            // 16 marks a cell whose left half is claimed and 17 one whose right half is claimed,
            // so a block centred on a cell can still fall when only the halves it does not need
            // are taken.
            if (!upCell && (belowLeft == 0 || belowLeft == 16) && (belowRight == 0 || belowRight == 17)) {
                return 2;
            }
            if (!upCell && belowLeft == 0 && x >= 1) {
                return 1;
            }
            if (!upCell && belowRight == 0 && x <= 16 - shift) {
                return 0;
            }
            if (upCell && (belowLeft == 0 || belowLeft == 17) && (belowFarLeft == 0 || belowFarLeft == 16) && x >= 1 && upCell
                    && (belowRight == 0 || belowRight == 16) && (belowFarRight == 0 || belowFarRight == 17) && x <= 16 - shift) {
                if (nextRandom() % 2 == 0) {
                    return 1;
                }
                return 0;
            }
            if (upCell && (belowLeft == 0 || belowLeft == 17) && (belowFarLeft == 0 || belowFarLeft == 16) && x >= 1) {
                return 1;
            }
            if (upCell && (belowRight == 0 || belowRight == 16) && (belowFarRight == 0 || belowFarRight == 17) && x <= 16 - shift) {
                return 0;
            }
            // A claim below that blocks the way: wait (6) and decide again after the other block
            // has moved.
            if (belowLeft == 17 || belowLeft == 16 || belowLeft == 15 || belowRight == 17 || belowRight == 16 || belowRight == 15) {
                return 6;
            }
        }
        // A block between cells that cannot fall slides to a free side, at the walls towards the
        // middle, and randomly when both sides are free.
        if (upCell) {
            if (sideLeft == 0 && sideRight != 0 && x > 1) {
                return 3;
            }
            if (sideLeft != 0 && sideRight == 0 && x < shift + 15) {
                return 4;
            }
            if (sideLeft == 0 && sideRight == 0) {
                if (x == 1) {
                    return 4;
                }
                if (x == shift + 15) {
                    return 3;
                }
                if (nextRandom() % 2 == 0) {
                    return 3;
                }
                return 4;
            }
            return 6;
        }
        // A supported block on a cell stays and is placed.
        return 5;
    }

    /**
     * Board column of the left half of the space a block moving in direction will take, from its
     * half-column x and whether it is between cells; rightTargetColumn gives the right half, and
     * equal results mean a single cell.
     */
    private static int leftTargetColumn(int x, int row, int direction) {
        boolean upCell = isLightCell(x, row);
        if (direction == 0) {
            if (upCell) {
                return x - 1 >> 1;
            }
            return x >> 1;
        }
        if (direction == 4) {
            if (upCell) {
                return x >> 1;
            }
            return x - 1 >> 1;
        }
        if (direction == 1) {
            if (upCell) {
                int column;
                if ((column = x - 3 >> 1) < 0) {
                    return 0;
                }
                return column;
            }
            return x - 2 >> 1;
        }
        if (direction == 3) {
            if (upCell) {
                return x - 2 >> 1;
            }
            int column;
            if ((column = x - 3 >> 1) < 0) {
                return 0;
            }
            return column;
        }
        if (direction == 2) {
            if (upCell) {
                return x - 1 >> 1;
            }
            return x - 2 >> 1;
        }
        if (direction == 6) {
            if (upCell) {
                return x - 2 >> 1;
            }
            return x - 1 >> 1;
        }
        return -1;
    }

    /**
     * Right-hand counterpart of leftTargetColumn for the same directions.
     */
    private static int rightTargetColumn(int x, int row, int direction) {
        boolean upCell = isLightCell(x, row);
        if (direction == 0) {
            if (upCell) {
                return x + 1 >> 1;
            }
            return x >> 1;
        }
        if (direction == 4) {
            if (upCell) {
                return x >> 1;
            }
            return x + 1 >> 1;
        }
        if (direction == 1) {
            if (upCell) {
                return x - 1 >> 1;
            }
            return x - 2 >> 1;
        }
        if (direction == 3) {
            if (upCell) {
                return x - 2 >> 1;
            }
            return x - 1 >> 1;
        }
        if (direction == 2) {
            if (upCell) {
                return x - 1 >> 1;
            }
            return x >> 1;
        }
        if (direction == 6) {
            if (upCell) {
                return x >> 1;
            }
            return x - 1 >> 1;
        }
        return -1;
    }

    /** Marks the cells a block moving in the given direction will occupy. */
    private static void reserveTarget(int x, int row, int direction) {
        // Directions 0, 1 and 2 move down a row. When left and right differ the block straddles
        // two cells: the left cell gets 17 (its right half claimed), the right cell 16, and a cell
        // claimed from both sides becomes 15.
        int left = leftTargetColumn(x, row, direction);
        int right = rightTargetColumn(x, row, direction);
        if (direction == 2 || direction == 1 || direction == 0) {
            row++;
        }
        if (left == right) {
            board[row * 8 + left] = 15;
            return;
        }
        if (board[row * 8 + left] == 16) {
            board[row * 8 + left] = 15;
        } else {
            board[row * 8 + left] = 17;
        }
        if (board[row * 8 + right] == 17) {
            board[row * 8 + right] = 15;
            return;
        }
        board[row * 8 + right] = 16;
    }

    /** Clears the reservation made by {@link #reserveTarget(int, int, int)}. */
    private static void releaseTarget(int x, int row, int direction) {
        // Undoes one claim: a 15 drops back to the other side's mark, a lone mark to 0.
        int left = leftTargetColumn(x, row, direction);
        int right = rightTargetColumn(x, row, direction);
        if (direction == 2 || direction == 1 || direction == 0) {
            row++;
        }
        if (left == right) {
            board[row * 8 + left] = 0;
            return;
        }
        if (board[row * 8 + left] == 17) {
            board[row * 8 + left] = 0;
        } else {
            board[row * 8 + left] = 16;
        }
        if (board[row * 8 + right] == 16) {
            board[row * 8 + right] = 0;
            return;
        }
        board[row * 8 + right] = 17;
    }

    /** Starts a block moving, or places it on the board when it cannot move; returns true while it moves. */
    private static boolean dropBlock(int x, int row, int color) {
        int direction;
        // A moving block claims its target right away so other blocks deciding in the same pass
        // see it.
        if ((direction = findFallDirection(x, row)) == 2) {
            addMovingBlock(x, row, color, 2);
            reserveTarget(x, row, 2);
            return true;
        }
        if (direction == 1) {
            addMovingBlock(x, row, color, 1);
            reserveTarget(x, row, 1);
            return true;
        }
        if (direction == 0) {
            addMovingBlock(x, row, color, 0);
            reserveTarget(x, row, 0);
            return true;
        }
        if (direction == 3) {
            addMovingBlock(x, row, color, 3);
            reserveTarget(x, row, 3);
            return true;
        }
        if (direction == 4) {
            addMovingBlock(x, row, color, 4);
            reserveTarget(x, row, 4);
            return true;
        }
        if (direction == 6) {
            addMovingBlock(x, row, color, 6);
            reserveTarget(x, row, 6);
            return true;
        }
        int column;
        // A resting block's half-column maps to a board column, x >> 1 on odd rows and (x - 1) >>
        // 1 on even rows, e.g. x 5 on an even row is column 2.
        if (row % 2 == 1) {
            column = x >> 1;
        } else {
            column = x - 1 >> 1;
        }
        board[row * 8 + column] = color;
        // Values outside 2-10 are remembered for drawMarkedPieces, three slots at most.
        if (color < 2 || color > 10) {
            landedSpecialColumns[landedSpecialCount] = column;
            landedSpecialRows[landedSpecialCount] = row;
            landedSpecialValues[landedSpecialCount] = color;
            landedSpecialCount++;
        }
        // Only blocks of a landing piece are recorded, so processQueue checks those cells first.
        if (recordLanding) {
            landedColumns[landedCount] = column;
            landedRows[landedCount] = row;
            landedValues[landedCount] = color;
            landedCount++;
        }
        return false;
    }

    /** Lifts every unsupported block off the board and lets it fall; returns how many started falling. */
    private static int applyGravity() {
        landedSpecialCount = 0;
        elapsedMs = 0;
        recordLanding = false;
        int fallen = 0;
        // Scans upwards from row 16 so lower blocks are lifted first; row 17 rests on the floor.
        for (int row = 16; row >= 0; row--) {
            int oddRow = 0;
            if (row % 2 == 1) {
                oddRow = 1;
            }
            for (int column = 0; column <= 7; column++) {
                int color;
                // 13 and the claim marks never fall.
                if ((color = board[row * 8 + column]) != 0 && color != 13 && color != 16 && color != 17 && color != 15) {
                    int belowLeft = getCell(oddRow != 0 ? column - 1 : column, row + 1);
                    int belowRight = getCell(oddRow != 0 ? column : column + 1, row + 1);
                    if (belowLeft == 0 || belowLeft == 16 || belowLeft == 17 || belowLeft == 15 || belowRight == 0 || belowRight == 16 || belowRight == 17
                            || belowRight == 15) {
                        board[row * 8 + column] = 0;
                        dropBlock(oddRow != 0 ? (column << 1) + 1 : (column << 1) + 2, row, color);
                        fallen++;
                    }
                }
            }
        }
        if (fallen == 0 && !speedUpDone) {
            finishPlacement(true);
        } else {
            state = 5;
        }
        return fallen;
    }

    private static void addMovingBlock(int x, int row, int color, int motion) {
        movingBlocks[movingCount].x = x;
        movingBlocks[movingCount].row = row;
        movingBlocks[movingCount].color = color;
        movingBlocks[movingCount].motion = motion;
        movingCount++;
    }

    private static void removeMovingBlock(int index) {
        for (int i = index; i < movingCount - 1; i++) {
            movingBlocks[i].x = movingBlocks[i + 1].x;
            movingBlocks[i].row = movingBlocks[i + 1].row;
            movingBlocks[i].color = movingBlocks[i + 1].color;
            movingBlocks[i].motion = movingBlocks[i + 1].motion;
        }
        movingCount--;
        if (index <= movingScanIndex) {
            movingScanIndex--;
        }
        if (index <= movingScanEnd) {
            movingScanEnd--;
        }
    }

    /** Ordering key of a moving block: by row, then from right to left. */
    private static int movingBlockSortKey(int index) {
        return (movingBlocks[index].row << 1) * 8 + (16 - movingBlocks[index].x);
    }

    /** Heap sift-down of the moving block at index within the first count entries. */
    private static void siftDown(int index, int count) {
        int key = movingBlockSortKey(index);
        int child;
        for (; (index << 1) + 1 < count; index = child) {
            if ((child = (index << 1) + 1) + 1 < count && movingBlockSortKey(child + 1) < movingBlockSortKey(child)) {
                child++;
            }
            if (key <= movingBlockSortKey(child)) {
                return;
            }
            swapMovingBlocks(index, child);
        }
    }

    private static void swapMovingBlocks(int first, int second) {
        int x = movingBlocks[first].x;
        int row = movingBlocks[first].row;
        int color = movingBlocks[first].color;
        int motion = movingBlocks[first].motion;
        movingBlocks[first].x = movingBlocks[second].x;
        movingBlocks[first].row = movingBlocks[second].row;
        movingBlocks[first].color = movingBlocks[second].color;
        movingBlocks[first].motion = movingBlocks[second].motion;
        movingBlocks[second].x = x;
        movingBlocks[second].row = row;
        movingBlocks[second].color = color;
        movingBlocks[second].motion = motion;
    }

    private static void startPieceDrop() {
        if (state != STATE_FALLING) {
            return;
        }
        slideDone = false;
        elapsedMs = 0;
        slidePointsUp = current.flipped;
        slideColumn = current.column;
        slideRow = current.row;
        slideLeftIndex = 0;
        slideRightIndex = 1;
        slideCenterIndex = 2;
        addMovingBlock(current.column - 1, current.flipped ? current.row + 1 : current.row, current.first, 9);
        addMovingBlock(current.column + 1, current.flipped ? current.row + 1 : current.row, current.second, 9);
        addMovingBlock(current.column, current.flipped ? current.row : current.row + 1, current.third, 9);
        if (!stepPieceDown()) {
            landPiece();
            return;
        }
        state = 1;
    }

    /** Moves the three-block piece one step if it can; returns false once it has come to rest. */
    private static boolean stepPieceDown() {
        if (slideDone) {
            return false;
        }
        int oddRow;
        int aligned;
        if (slideRow % 2 == 1) {
            oddRow = 1;
            int flag = 0;
            if (slideColumn % 2 == 1) {
                flag = 1;
            }
            aligned = flag;
        } else {
            oddRow = 0;
            int flag = 0;
            if (slideColumn % 2 == 0) {
                flag = 1;
            }
            aligned = flag;
        }
        if (slidePointsUp) {
            int from;
            int to;
            if (oddRow != 0) {
                from = slideColumn - 2 >> 1;
                to = slideColumn + 1 >> 1;
            } else {
                from = slideColumn - 3 >> 1;
                to = slideColumn >> 1;
            }
            int free = 1;
            for (int column = from; column <= to; column++) {
                if (getCell(column, slideRow + 2) != 0) {
                    free = 0;
                }
            }
            if (free != 0) {
                slideRow++;
                movingBlocks[slideLeftIndex].motion = 2;
                movingBlocks[slideRightIndex].motion = 2;
                movingBlocks[slideCenterIndex].motion = 2;
                return true;
            }
            if (aligned != 0 && getCell(slideColumn - 3 >> 1, slideRow + 2) != 0 && getCell(slideColumn - 1 >> 1, slideRow + 2) == 0
                    && getCell(slideColumn + 1 >> 1, slideRow + 2) == 0) {
                slideColumn++;
                slideRow++;
                movingBlocks[slideLeftIndex].motion = 0;
                movingBlocks[slideRightIndex].motion = 0;
                movingBlocks[slideCenterIndex].motion = 0;
                return true;
            }
            if (aligned != 0 && slideColumn >= 3 && getCell(slideColumn - 3 >> 1, slideRow + 2) == 0 && getCell(slideColumn - 1 >> 1, slideRow + 2) == 0
                    && getCell(slideColumn + 1 >> 1, slideRow + 2) != 0) {
                slideColumn--;
                slideRow++;
                movingBlocks[slideLeftIndex].motion = 1;
                movingBlocks[slideRightIndex].motion = 1;
                movingBlocks[slideCenterIndex].motion = 1;
                return true;
            }
            if (aligned == 0 && getCell(slideColumn >> 1, slideRow + 1) == 0 && getCell(slideColumn - 2 >> 1, slideRow + 2) != 0 && getCell(slideColumn >> 1, slideRow + 2) == 0) {
                slidePointsUp = false;
                slideColumn++;
                slideRow++;
                int swap = slideRightIndex;
                slideRightIndex = slideCenterIndex;
                slideCenterIndex = swap;
                movingBlocks[slideLeftIndex].motion = 4;
                movingBlocks[slideRightIndex].motion = 7;
                movingBlocks[slideCenterIndex].motion = 2;
                return true;
            }
            if (aligned == 0 && slideColumn >= 3 && getCell(slideColumn - 2 >> 1, slideRow + 1) == 0 && getCell(slideColumn - 2 >> 1, slideRow + 2) == 0
                    && getCell(slideColumn >> 1, slideRow + 2) != 0) {
                slidePointsUp = false;
                slideColumn--;
                slideRow++;
                int swap = slideLeftIndex;
                slideLeftIndex = slideCenterIndex;
                slideCenterIndex = swap;
                movingBlocks[slideLeftIndex].motion = 8;
                movingBlocks[slideRightIndex].motion = 3;
                movingBlocks[slideCenterIndex].motion = 2;
                return true;
            }
            if (aligned == 0 && slideColumn == 14 && getCell(slideColumn - 2 >> 1, slideRow + 2) != 0 && getCell(slideColumn >> 1, slideRow + 2) != 0) {
                slidePointsUp = true;
                movingBlocks[slideLeftIndex].motion = 3;
                movingBlocks[slideRightIndex].motion = 3;
                movingBlocks[slideCenterIndex].motion = 4;
                slideDone = true;
                return true;
            }
            if (aligned == 0 && slideColumn == 2 && getCell(slideColumn - 2 >> 1, slideRow + 2) == 0 && getCell(slideColumn >> 1, slideRow + 2) == 0) {
                slidePointsUp = true;
                int swap = slideLeftIndex;
                slideLeftIndex = slideRightIndex;
                slideRightIndex = swap;
                movingBlocks[slideLeftIndex].motion = 4;
                movingBlocks[slideRightIndex].motion = 4;
                movingBlocks[slideCenterIndex].motion = 3;
                slideDone = true;
                return true;
            }
            if (aligned == 0 && slideColumn >= 3 && getCell(slideColumn - 3 >> 1, slideRow + 1) == 0 && getCell(slideColumn + 1 >> 1, slideRow + 1) == 0
                    && getCell(slideColumn - 2 >> 1, slideRow + 2) != 0 && getCell(slideColumn >> 1, slideRow + 2) != 0) {
                slidePointsUp = false;
                slideRow++;
                movingBlocks[slideLeftIndex].motion = 3;
                movingBlocks[slideRightIndex].motion = 4;
                movingBlocks[slideCenterIndex].motion = 2;
                slideDone = true;
                return true;
            }
        } else {
            int lowerFrom;
            int lowerTo;
            int upperFrom;
            int upperTo;
            if (oddRow != 0) {
                lowerFrom = slideColumn - 1 >> 1;
                lowerTo = slideColumn >> 1;
                upperFrom = slideColumn - 3 >> 1;
                upperTo = slideColumn >> 1;
            } else {
                lowerFrom = slideColumn - 2 >> 1;
                lowerTo = slideColumn - 1 >> 1;
                upperFrom = slideColumn - 2 >> 1;
                upperTo = slideColumn + 1 >> 1;
            }
            int free = 1;
            for (int column = lowerFrom; free != 0 && column <= lowerTo; column++) {
                if (getCell(column, slideRow + 2) != 0) {
                    free = 0;
                }
            }
            for (int column = upperFrom; free != 0 && column <= upperTo; column++) {
                if (getCell(column, slideRow + 1) != 0) {
                    free = 0;
                }
            }
            if (free != 0) {
                slideRow++;
                movingBlocks[slideLeftIndex].motion = 2;
                movingBlocks[slideRightIndex].motion = 2;
                movingBlocks[slideCenterIndex].motion = 2;
                return true;
            }
            if (aligned == 0 && getCell(slideColumn + 1 >> 1, slideRow + 1) == 0 && getCell(slideColumn - 2 >> 1, slideRow + 2) != 0 && getCell(slideColumn >> 1, slideRow + 2) == 0) {
                slideColumn++;
                slideRow++;
                movingBlocks[slideLeftIndex].motion = 0;
                movingBlocks[slideRightIndex].motion = 0;
                movingBlocks[slideCenterIndex].motion = 0;
                return true;
            }
            if (aligned == 0 && slideColumn >= 3 && getCell(slideColumn - 3 >> 1, slideRow + 1) == 0 && getCell(slideColumn - 2 >> 1, slideRow + 2) == 0
                    && getCell(slideColumn >> 1, slideRow + 2) != 0) {
                slideColumn--;
                slideRow++;
                movingBlocks[slideLeftIndex].motion = 1;
                movingBlocks[slideRightIndex].motion = 1;
                movingBlocks[slideCenterIndex].motion = 1;
                return true;
            }
        }
        if (slideRow == 16) {
            return false;
        }
        return false;
    }

    /** Takes the piece's three blocks out of the moving list and drops each onto the board. */
    private static void landPiece() {
        elapsedMs = 0;
        landedSpecialCount = 0;
        int leftX = movingBlocks[slideLeftIndex].x;
        int leftRow = movingBlocks[slideLeftIndex].row;
        int leftColor = movingBlocks[slideLeftIndex].color;
        int rightX = movingBlocks[slideRightIndex].x;
        int rightRow = movingBlocks[slideRightIndex].row;
        int rightColor = movingBlocks[slideRightIndex].color;
        int centerX = movingBlocks[slideCenterIndex].x;
        int centerRow = movingBlocks[slideCenterIndex].row;
        int centerColor = movingBlocks[slideCenterIndex].color;
        removeMovingBlock(2);
        removeMovingBlock(1);
        removeMovingBlock(0);
        landedCount = 0;
        recordLanding = true;
        if (slidePointsUp) {
            dropBlock(leftX, leftRow, leftColor);
            dropBlock(rightX, rightRow, rightColor);
            dropBlock(centerX, centerRow, centerColor);
        } else {
            dropBlock(centerX, centerRow, centerColor);
            dropBlock(leftX, leftRow, leftColor);
            dropBlock(rightX, rightRow, rightColor);
        }
        state = 2;
    }

    private static void drawPanelCorners() {
        drawFrame(5, 9, 29, 20, 5);
        drawFrame(5, 104, 29, 24, 6);
        drawFrame(5, 9, 190, 36, 0);
        drawFrame(5, 104, 190, 40, 4);
    }

    private static void drawBackground() {
        graphics.setColor(16729105);
        graphics.fillRect(3, 3, 170, 86);
        graphics.setColor(14483456);
        graphics.fillRect(3, 89, 170, 128);
        for (int x = 0; x <= 176; x += 8) {
            drawFrame(1, x, 89, 6, 0);
        }
        drawFrame(2, 3, 217, 36, 0);
        graphics.setColor(16763904);
        graphics.fillRect(0, 0, 176, 2);
        graphics.fillRect(0, 0, 2, 220);
        graphics.fillRect(174, 0, 2, 220);
        graphics.fillRect(0, 218, 176, 2);
        graphics.setColor(12255232);
        drawHLine(2, 2, 173);
        drawVLine(2, 2, 218);
        drawVLine(173, 2, 218);
        drawHLine(2, 217, 173);
        graphics.setColor(16776960);
        drawHLine(0, 0, 175);
        drawHLine(2, 218, 173);
    }

    // Fills a rectangle and puts a rounded corner sprite on each corner.
    private static void fillRoundedRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
        drawFrame(5, x, y, 20, 5);
        drawFrame(5, x + width, y, 24, 6);
        drawFrame(5, x, y + height, 36, 0);
        drawFrame(5, x + width, y + height, 40, 4);
    }

    private static void drawHighlightedBox(int x, int y, int width, int height, int thickness) {
        graphics.setColor(12255232);
        if (thickness > 1) {
            drawHLine(x + 5, y, x + width - 5);
            drawVLine(x, y + 5, y + height - 5 - 1);
            drawVLine(x + width - 1, y + 5, y + height - 5 - 1);
            drawHLine(x + 5, y + height - 1, x + width - 5);
            drawFrame(4, x, y, 20, 0);
            drawFrame(4, x + width, y, 24, 4);
            drawFrame(3, x, y + height, 36, 0);
            drawFrame(3, x + width, y + height, 40, 4);
            graphics.setColor(16763904);
            graphics.fillRect(x + 1, y + 5, thickness - 1, height - 10);
            graphics.fillRect(x + width - thickness, y + 5, thickness - 1, height - 10);
            graphics.fillRect(x + 5, y + 1, width - 10, thickness - 1);
            graphics.fillRect(x + 5, y + height - thickness, width - 10, thickness - 1);
            graphics.setColor(16776960);
            graphics.fillRect(x + 5, y + 1, width - 10 + 1, 1);
            return;
        }
        if (thickness == 1) {
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    private static void drawSidePanel() {
        graphics.setColor(16763904);
        graphics.fillRect(113, 124, 25, 28);
        graphics.fillRect(113, 149, 54, 46);
        graphics.setColor(0);
        fillRoundedRect(113, 124, 25, 23);
        graphics.setColor(0);
        fillRoundedRect(142, 156, 25, 15);
        graphics.setColor(0);
        fillRoundedRect(113, 156, 25, 15);
        graphics.setColor(0);
        fillRoundedRect(113, 180, 54, 15);
        graphics.setColor(12255232);
        drawHLine(115, 121, 136);
        drawHLine(141, 146, 165);
        drawVLine(110, 126, 192);
        drawVLine(140, 126, 146);
        drawVLine(169, 151, 192);
        drawHLine(115, 197, 165);
        drawFrame(4, 110, 121, 20, 0);
        drawFrame(4, 141, 121, 24, 4);
        drawFrame(13, 140, 147, 36, 0);
        drawFrame(4, 170, 146, 24, 4);
        drawFrame(3, 110, 198, 36, 0);
        drawFrame(3, 170, 198, 40, 4);
        graphics.setColor(16763904);
        graphics.fillRect(115, 122, 21, 2);
        graphics.fillRect(140, 147, 25, 2);
        graphics.fillRect(111, 126, 2, 68);
        graphics.fillRect(115, 195, 50, 2);
        graphics.fillRect(167, 151, 2, 42);
        graphics.fillRect(138, 126, 2, 25);
        graphics.setColor(16776960);
        graphics.fillRect(115, 122, 22, 1);
        graphics.fillRect(141, 147, 25, 1);
        graphics.setColor(16776960);
        drawHLine(114, 147, 136);
        drawHLine(114, 171, 136);
        drawHLine(143, 171, 165);
        drawHLine(114, 195, 165);
        drawFrame(10, 114, 155, 36, 0);
        if (endlessMode) {
            drawFrame(12, 143, 155, 36, 0);
            return;
        }
        drawFrame(11, 143, 155, 36, 0);
    }

    private static void drawBoardFrame() {
        graphics.setColor(16763904);
        graphics.fillRect(9, 24, 96, 8);
        graphics.fillRect(9, 188, 96, 8);
        graphics.fillRect(9, 24, 3, 171);
        graphics.fillRect(101, 24, 3, 171);
        graphics.setColor(16776960);
        drawHLine(10, 190, 102);
        drawHighlightedBox(6, 21, 101, 177, 3);
    }

    private static void drawBoard(boolean clip) {
        if (clip) {
            setClipRect(9, 29, 95, 161);
        }
        // Row 1 is drawn only when the first board row holds a piece
        int row = 2;
        for (int column = 0; row == 2 && column <= 7; column++) {
            if (board[8 + column] != 0) {
                row--;
            }
        }
        while (true) {
            if (row > 17) {
                if (clip) {
                    setClipRect(0, 0, 176, 220);
                }
                return;
            }
            int y = 10 * (row - 2);
            y += 29;
            for (int column = 0; column <= 7; column++) {
                int piece;
                if ((piece = board[row * 8 + column]) != 0) {
                    int x;
                    if (row % 2 == 1) {
                        x = columnX(column << 1);
                    } else {
                        x = columnX((column << 1) + 1);
                    }
                    x += 9;
                    drawPiece(piece, x, y);
                }
            }
            row++;
        }
    }

    // Marks the cells within reach of the given cell on the hex board.
    private static void drawRangeHighlight(int column, int row) {
        int oddRow = 0;
        if (row % 2 == 1) {
            oddRow = 1;
        }
        int oddLimit = 7 - oddRow;
        int evenLimit = oddRow + 6;
        int startRow = max(row - 5, 2);
        int endRow = min(row + 5, 17);
        for (int r = startRow; r <= endRow; r++) {
            int distance;
            if ((distance = r - row) < 0) {
                distance *= -1;
            }
            int half = distance >> 1;
            int first;
            int last;
            if (distance % 2 == 1) {
                first = max(0, oddRow != 0 ? column + (half - 3) : column + (half - 2));
                last = min(oddLimit, oddRow != 0 ? column + (2 - half) : column + (3 - half));
            } else {
                first = max(0, column + (half - 3));
                last = min(evenLimit, column + (3 - half));
            }
            int y = 10 * (r - 2);
            y += 29;
            for (int c = first; c <= last; c++) {
                int x = columnX(c << 1);
                x += 9;
                if (r % 2 != 1) {
                    x += 6;
                }
                drawFrame(48, x, y, 20, 0);
            }
        }
    }

    private static void drawPiece(int piece, int x, int y) {
        if (piece >= 2 && piece <= 10) {
            drawFrame(14 + (piece - 2), x, y, 20, 0);
            return;
        }
        if (piece >= 34 && piece <= 41) {
            drawFrame(40 + (piece - 34), x, y, 20, 0);
            return;
        }
        if (piece == 13) {
            drawFrame(23, x, y, 20, 0);
            return;
        }
        if (piece == 11) {
            drawFrame(24 + beatPhase, x, y, 20, 0);
            return;
        }
        if (piece == 12) {
            drawFrame(28 + beatPhase, x, y, 20, 0);
        }
    }

    private static void drawMarkedPieces() {
        setClipRect(9, 29, 95, 161);
        for (int i = 0; i < landedSpecialCount; i++) {
            int y = 29 + (landedSpecialRows[i] - 2) * 10;
            int x = 9 + columnX(landedSpecialColumns[i] << 1);
            if (landedSpecialRows[i] % 2 != 1) {
                x += 6;
            }
            drawPiece(landedSpecialValues[i], x, y);
        }
        setClipRect(0, 0, 176, 220);
    }

    private static void drawActivePiece() {
        int leftOffset;
        int rightOffset;
        int middleOffset;
        if (current.flipped) {
            leftOffset = (1 + current.row - 2) * 10;
            rightOffset = (1 + current.row - 2) * 10;
            middleOffset = (current.row - 2) * 10;
        } else {
            leftOffset = (current.row - 2) * 10;
            rightOffset = (current.row - 2) * 10;
            middleOffset = (1 + current.row - 2) * 10;
        }
        int fall = 10 * current.timer / 1000 - 10;
        int leftY = leftOffset + fall;
        int rightY = rightOffset + fall;
        int middleY = middleOffset + fall;
        setClipRect(9, 29, 95, 161);
        drawPiece(current.first, 9 + columnX(current.column - 2), 29 + leftY);
        drawPiece(current.second, 9 + columnX(current.column), 29 + rightY);
        drawPiece(current.third, 9 + columnX(current.column - 1), 29 + middleY);
        setClipRect(0, 0, 176, 220);
    }

    // Pixel offset of a half-column on the board.
    private static int columnX(int halfColumn) {
        if (halfColumn % 2 == 0) {
            return (halfColumn * 11 >> 1) + (halfColumn >> 1);
        }
        return (halfColumn >> 1) * 11 + (halfColumn > 1 ? (halfColumn >> 1) + 6 : 6);
    }

    private static void drawTimer() {
        int remaining;
        if (state == 6) {
            remaining = scrollY - (pauseTime - anchorTime);
        } else if (state == 8) {
            remaining = scrollY;
        } else {
            remaining = scrollY - (blinkTimer - anchorTime);
        }
        // Warn once when the time left drops below ten seconds
        if (frameDelta + remaining > 10000 && remaining <= 10000) {
            addMessage(labels[63], 16711680, 56, 109, 250, 16776960);
        }
        int seconds;
        if ((seconds = remaining / 1000) < 0) {
            seconds = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(143, 157, 23, 13);
        if (state == 6 || state == 7 || state != 8 && remaining > 10000 || remaining / 250 % 2 == 0) {
            drawDigits(new StringBuffer().append(seconds).toString(), 154, 168, 33);
        }
    }

    private static void drawMovingPieces() {
        setClipRect(9, 29, 95, 161);
        int progress = elapsedMs;
        for (int i = 0; i < movingCount; i++) {
            int kind = movingBlocks[i].motion;
            int sprite = movingBlocks[i].color;
            int column = movingBlocks[i].x;
            int row = movingBlocks[i].row;
            int dx = 0;
            int dy = 0;
            dx -= 5;
            if (kind == 0) {
                dy = 0 + (10 - 10 * cos(90 * progress / 1000, 1024) / 1024);
                dx = -5 + 6 * sin(90 * progress / 1000, 1024) / 1024;
            } else if (kind == 1) {
                dy = 0 + (10 - 10 * cos(90 * progress / 1000, 1024) / 1024);
                dx = -5 - (2 + 6 * sin(90 * progress / 1000, 1024) / 1024);
            } else if (kind == 2) {
                dy = 0 + 10 * progress / 1000;
            } else if (kind == 4) {
                dx = -5 + 6 * progress / 1000;
            } else if (kind == 3) {
                dx = -5 - 6 * progress / 1000;
            } else if (kind == 7) {
                dy = 0 + (10 - 10 * cos(90 * progress / 1000, 1024) / 1024);
                dx = -5 + 12 * sin(90 * progress / 1000, 1024) / 1024;
            } else if (kind == 8) {
                dy = 0 + (10 - 10 * cos(90 * progress / 1000, 1024) / 1024);
                dx = -5 - (2 + 12 * sin(90 * progress / 1000, 1024) / 1024);
            }
            drawPiece(sprite, 9 + columnX(column) + dx, 29 + 10 * (row - 2) + dy);
        }
        setClipRect(0, 0, 176, 220);
    }

    private static void drawBlinkingPrompt() {
        if (animTick % 2000 < 1000) {
            graphics.setColor(16776960);
            fontColor = 0;
            drawText(1024, labels[34], 88, fontHeight(1024) + fontHeight(1024) / 2, 33);
        }
    }

    private static void loadGameData() {
        assetsLoaded = false;
        levelBoard = readIntArray(0, 1054, 576, null);
        readIntArray(0, 1630, 576, null);
        readIntArray(0, 2206, 576, null);
        readIntArray(0, 2782, 576, null);
        readIntArray(0, 3358, 576, null);
        readIntArray(0, 3934, 576, null);
        readIntArray(0, 4510, 576, null);
        readIntArray(0, 5086, 576, null);
        readIntArray(0, 5662, 576, null);
        readIntArray(0, 6238, 576, null);
        readIntArray(0, 6814, 576, null);
        readIntArray(0, 7390, 576, null);
        readIntArray(0, 7966, 576, null);
        readIntArray(0, 8542, 576, null);
        readIntArray(0, 9118, 576, null);
        readIntArray(0, 9694, 576, null);
        readIntArray(0, 10270, 576, null);
        readIntArray(0, 10846, 576, null);
        readIntArray(0, 11422, 576, null);
        readIntArray(0, 11998, 576, null);
        readIntArray(0, 12574, 576, null);
        readIntArray(0, 13150, 576, null);
        readIntArray(0, 13726, 576, null);
        readIntArray(0, 14302, 576, null);
        readIntArray(0, 14878, 576, null);
        readIntArray(0, 15454, 576, null);
        readIntArray(0, 16030, 576, null);
        readIntArray(0, 16606, 576, null);
        readIntArray(0, 17182, 576, null);
        readIntArray(0, 17758, 576, null);
        readIntArray(0, 18334, 576, null);
        levelConfig = readIntArray(0, 62, 32, null);
        readIntArray(0, 94, 32, null);
        readIntArray(0, 126, 32, null);
        readIntArray(0, 158, 32, null);
        readIntArray(0, 190, 32, null);
        readIntArray(0, 222, 32, null);
        readIntArray(0, 254, 32, null);
        readIntArray(0, 286, 32, null);
        readIntArray(0, 318, 32, null);
        readIntArray(0, 350, 32, null);
        readIntArray(0, 382, 32, null);
        readIntArray(0, 414, 32, null);
        readIntArray(0, 446, 32, null);
        readIntArray(0, 478, 32, null);
        readIntArray(0, 510, 32, null);
        readIntArray(0, 542, 32, null);
        readIntArray(0, 574, 32, null);
        readIntArray(0, 606, 32, null);
        readIntArray(0, 638, 32, null);
        readIntArray(0, 670, 32, null);
        readIntArray(0, 702, 32, null);
        readIntArray(0, 734, 32, null);
        readIntArray(0, 766, 32, null);
        readIntArray(0, 798, 32, null);
        readIntArray(0, 830, 32, null);
        readIntArray(0, 862, 32, null);
        readIntArray(0, 894, 32, null);
        readIntArray(0, 926, 32, null);
        readIntArray(0, 958, 32, null);
        readIntArray(0, 990, 32, null);
        readIntArray(0, 1022, 32, null);
        frameCount = 0;
        maxGlyphWidth = 0;
        // Widest glyph that can be entered, used to size the name entry
        for (char c = 'a'; c <= 'z'; c++) {
            int width;
            if ((width = measureText(0, String.valueOf(c))) > maxGlyphWidth)
                maxGlyphWidth = width;
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            int width;
            if ((width = measureText(0, String.valueOf(c))) > maxGlyphWidth)
                maxGlyphWidth = width;
        }
        if (measureText(0, "_") > maxGlyphWidth) {
            maxGlyphWidth = measureText(0, "_");
        }
        if (measureText(0, "<") > maxGlyphWidth) {
            maxGlyphWidth = measureText(0, "<");
        }
        if (measureText(0, ">") > maxGlyphWidth) {
            maxGlyphWidth = measureText(0, ">");
        }
        maxNameLength = (153 - measureText(0, "_")) / maxGlyphWidth;
        if (maxNameLength > 8)
            maxNameLength = 8;
        level = 1;
        continueSavedGame = false;
        highScoresSlot = -1;
        scrollY = 90000;
    }

    private static void startNewGame() {
        lastLabelText = null;
        stopAllSounds();
        leftActive = false;
        rightActive = false;
        skipRender = false;
        quitToMenu = false;
        lastLevelShown = 0;
        if (!assetsLoaded) {
            loadStrings(3);
            loadSpriteSheet(2);
            prepareSound(1);
        }
        if (!assetsLoaded)
            initSineTable();
        scoreRedrawTime = 0;
        beatTime = 0;
        beatPhase = 0;
        explosionAnimTime = 0;
        if (!assetsLoaded) {
            messageSlots = new ItemSlot[10];
            for (int i = 0; i < 10; i++) {
                messageSlots[i] = new ItemSlot();
            }
        }
        messageStart = 0;
        messageCount = 0;
        oneMessageAtATime = false;
        for (int i = 56; i <= 63; i++) {
            if (measureText(1024, labels[i]) >= 93)
                oneMessageAtATime = true;
        }
        score = 0;
        displayedScore = 0;
        colorBonusCount = 0;
        chainCount = 0;
        scoreChanged = true;
        if (!assetsLoaded)
            colorBonusGiven = new boolean[8];
        for (int i = 0; i < 8; i++)
            colorBonusGiven[i] = false;
        lowestGroupValue = 2;
        highestGroupValue = 9;
        if (!assetsLoaded)
            visitedCells = new BlockCell[128];
        for (int i = 0; i < visitedCells.length; i++) {
            if (!assetsLoaded)
                visitedCells[i] = new BlockCell();
            visitedCells[i].x = -1;
            visitedCells[i].y = -1;
        }
        visitedEnd = -1;
        if (!assetsLoaded)
            markedInGroup = new boolean[9 * 16];
        for (int i = 0; i < markedInGroup.length; i++)
            markedInGroup[i] = false;
        if (!assetsLoaded)
            excludedValues = new int[0];
        if (!assetsLoaded) {
            colorExhausted = new boolean[8];
            colorCounts = new int[8];
            coloredCellsLeft = 0;
        }
        if (continueSavedGame) {
            if (!assetsLoaded)
                board = new int[9 * 16];
            for (int i = 0; i < 9 * 16; i++) {
                board[i] = 0;
            }
            resetPlay(false);
            if (!assetsLoaded) {
                movingBlocks = new Bullet[4 * 60];
                for (int i = 0; i < 4 * 60; i++) {
                    movingBlocks[i] = new Bullet();
                }
                landedSpecialColumns = new int[3];
                landedSpecialRows = new int[3];
                landedSpecialValues = new int[3];
            }
            movingCount = 0;
            landedSpecialCount = 0;
            if (!assetsLoaded) {
                landedRows = new int[3];
                landedColumns = new int[3];
                landedValues = new int[3];
            }
            landedCount = 0;
            restoreSave();
            continueSavedGame = false;
            if (state != STATE_LEVEL_INTRO)
                finishPlacement(false);
        } else {
            loadLevelConfig();
            if (!assetsLoaded) {
                board = new int[9 * 16];
            }
            for (int i = 0; i < 9 * 16; i++) {
                board[i] = 0;
            }
            coloredCellsLeft = 0;
            for (int i = 0; i < 8; i++) {
                colorCounts[i] = 0;
                colorExhausted[i] = false;
            }
            // Count the colored pieces already on the board
            for (int i = 0; i < 9 * 16; i++) {
                int piece;
                if ((piece = board[i]) >= 2 && piece <= 9) {
                    colorCounts[piece - 2]++;
                    coloredCellsLeft++;
                }
            }
            resetPlay(true);
            if (!assetsLoaded) {
                movingBlocks = new Bullet[4 * 60];
                for (int i = 0; i < 4 * 60; i++) {
                    movingBlocks[i] = new Bullet();
                }
                landedSpecialColumns = new int[3];
                landedSpecialRows = new int[3];
                landedSpecialValues = new int[3];
            }
            movingCount = 0;
            landedSpecialCount = 0;
            if (!assetsLoaded) {
                landedRows = new int[3];
                landedColumns = new int[3];
                landedValues = new int[3];
            }
            landedCount = 0;
            score = 0;
            displayedScore = 0;
            scoreChanged = true;
            shuffleBoard();
            state = STATE_LEVEL_INTRO;
        }
        assetsLoaded = true;
        gameOver = false;
        fullRedraw = true;
    }

    private static void resetGameState() {
        landedCount = 0;
        movingCount = 0;
        landedSpecialCount = 0;
        visitedEnd = -1;
        messageStart = 0;
        messageCount = 0;
        if (level > 30)
            level = 30;
        stopAllSounds();
        playEffect(0, 0);
    }

    /**
     * Falling piece: three cells in a triangle, its row and half-column, and its fall progress.
     */
    private static final class Body {
        public int startTick;
        public int row;
        public int column;
        public boolean flipped;
        public int first;
        public int second;
        public int third;
        public int timer;
    }

    /**
     * Board cell entry: the column (x) and row (y) of a cell in the visited list.
     */
    private static final class BlockCell {
        public int y;
        public int x;
    }

    /**
     * Item slot with its text, position, motion and timer.
     */
    private static final class ItemSlot {
        public String text;
        public boolean plain;
        public int color;
        public int x;
        public int y;
        public int startTime;
        public int startY;
        public int blinkPeriod;
        public int textColor;
    }

    /**
     * Piece moving across the board: its cell, sprite and kind of movement.
     */
    private static final class Bullet {
        public int x;
        public int row;
        public int color;
        public int motion;
    }

	private static final int STATE_ROUND_END = 6;
	private static final int STATE_GAME_OVER = 7;
	private static final int STATE_LEVEL_INTRO = 8;
	private static final int STATE_FALLING = 0;

	private static void handleInput(final int keysPressed) {
		if (!dialogShown && (inGame || !gameInProgress)
			&& (state == STATE_ROUND_END || state == STATE_GAME_OVER || state == STATE_LEVEL_INTRO)) {
			int upPossible = 0;
			if (textScrollLine > 0) {
				upPossible = 1;
			}
			int couldScrollUp = upPossible;
			int downPossible = 0;
			if (textScrollLine < maxScrollLine) {
				downPossible = 1;
			}
			int couldScrollDown = downPossible;
			int canStillScrollUp = 0;
			int canStillScrollDown = 0;
			if (textScrollLine > 0 && containsIndex(keysPressed, 131072)) {
				scrollByLine(4);
				int upAfterScroll = 0;
				if (textScrollLine > 0) {
					upAfterScroll = 1;
				}
				canStillScrollUp = upAfterScroll;
			}
			else if (textScrollLine < maxScrollLine && containsIndex(keysPressed, 131074)) {
				scrollByLine(2);
				int downAfterScroll = 0;
				if (textScrollLine < maxScrollLine) {
					downAfterScroll = 1;
				}
				canStillScrollDown = downAfterScroll;
			}
			// redraw when the selection has hit either end of the list
			if ((couldScrollUp != 0 && canStillScrollUp == 0) || (couldScrollDown != 0 && canStillScrollDown == 0)) {
				fullRedraw = true;
			}
		}
		if (state == STATE_LEVEL_INTRO && containsIndex(keysPressed, 196612)) {
			finishPlacement(true);
			return;
		}
		if (containsIndex(keysPressed, 131079)) {
			pauseGame();
		}
		if (state == STATE_LEVEL_INTRO) {
			if (containsIndex(keysPressed, 131101)) {
				finishPlacement(true);
			}
			return;
		}
		if (state == STATE_FALLING) {
			if (containsIndex(keysPressed, 131097) && !hardDropped && canRotate()) {
				final int cellA = current.first;
				final int cellB = current.second;
				final int cellC = current.third;
				if (current.flipped) {
					current.second = cellC;
					current.third = cellB;
				}
				else {
					current.first = cellC;
					current.third = cellA;
				}
				current.flipped = !current.flipped;
			}
			if (containsIndex(keysPressed, 131095) && !hardDropped) {
				final int cellB = current.second;
				current.second = current.first;
				current.first = cellB;
			}
			if (containsIndex(keysPressed, 131093)) {
				hardDropped = true;
				while (!canDropPiece()) {
					++current.row;
				}
				playEffect(7, 1);
				startPieceDrop();
			}
			if (isKeyHeld(131089)) {
				leftActive = true;
				if (!hardDropped) {
					lastLeftMove = blinkTimer;
					if (canMoveLeft()) {
						--current.column;
					}
				}
			}
			if (isKeyHeld(131091)) {
				rightActive = true;
				if (!hardDropped) {
					lastRightMove = blinkTimer;
					if (canMoveRight()) {
						++current.column;
					}
				}
			}
		}
	}

	private static void releaseInput(final int keypressed) {

		if (containsIndex(keypressed, 131089)) {
			leftActive = false;
		}
		else if (containsIndex(keypressed, 131091)) {
			rightActive = false;
		}
	}

	private static void enterGameOver() {
		state = STATE_GAME_OVER;
		gameOverTime = 0;
	}

	private static void updateGameOver() {
		if (gameOverTime == 0) {
			gameOverTime = blinkTimer;
		}
		else if (blinkTimer >= gameOverTime + 3500) {
			gameOver = true;
		}
	}

	private static void endRound(final boolean playJingle) {
		levelDone = false;
		state = STATE_ROUND_END;
		if (!endlessMode) {
			score += 1000 * level;
		}
		for (int i = 0; i < 8; ++i) {
			colorBonusGiven[i] = false;
		}
		colorBonusCount = 0;
		pauseTime = 0;
		endJinglePlayed = !playJingle;
	}

	private static void updateRoundPhase() {
		if (pauseTime == 0) {
			pauseTime = blinkTimer;
		}
		else {
			if (!endJinglePlayed && blinkTimer >= pauseTime + 1200) {
				playEffect(3, 1);
				endJinglePlayed = true;
			}

			else if (blinkTimer >= pauseTime + 4200) {
				messageStart = messageCount = 0;
				if (pauseTime >= anchorTime + scrollY) {
					scrollY = 0;
					deleteRecord("mrg_pup_sd");
					dataTable[193] = 2;
					setNewGameConfirm(false);
					fullRedraw = true;
					setPendingMenu(9);
					enterGameOver();
				}
				else {
					++level;
					if (level > 99) {
						level = 99;
					}
					scrollY -= pauseTime - anchorTime;
					loadLevelConfig();
					shuffleBoard();
					spawnPiece();
					saveGame();
					saveOptions();
					state = STATE_LEVEL_INTRO;
				}
			}
		}
	}

	private static boolean updateGame() {
		if (gameOver) {
			return false;
		}
		skipRender = false;
		if (quitToMenu) {
			if (state == STATE_FALLING || state == STATE_LEVEL_INTRO || state == STATE_GAME_OVER) {
				saveGame();
				gameOver = (true);
				return false;
			}
			elapsedMs = 1000;
		}
		if (state == STATE_FALLING) {
			if (isNewRecord) {
				fullRedraw = (true);
				isNewRecord = false;
				anchorTime = blinkTimer;
				current.startTick = blinkTimer;
				current.timer = 0;
			}
			if (cellsToClear != initialTarget && coloredCellsLeft <= 0) {
				score += level * 500 + 10 * level * cellsToClear;
				addMessage(labels[58], 16711680, 56, 109, 250, 16776960);
				playEffect(2, 1);
				endRound(true);
				return true;
			}
			if (endlessMode) {
				if (blinkTimer >= anchorTime + scrollY) {
					endRound(true);
					return true;
				}
			}
			else {
				if (cellsToClear <= 0) {
					if (cellsToClear != initialTarget && coloredCellsLeft <= 0) {
						score += level * 500 + 10 * level * cellsToClear;
						addMessage(labels[58], 16711680, 56, 109, 250, 16776960);
						playEffect(2, 1);
					}
					endRound(true);
					return true;
				}
				if (!speedUpDone && 400 * cellsToClear / initialTarget <= 100) {
					speedUpDone = true;
					fallDuration = (fallDuration << 1) / 3;
					addMessage(labels[62], 16711680, 56, 109, 250, 16776960);
				}
			}
			if (isKeyHeld(131089) && leftActive && !hardDropped && blinkTimer >= lastLeftMove + 100) {
				lastLeftMove = blinkTimer;
				if (canMoveLeft()) {
					--current.column;
				}
			}
			if (isKeyHeld(131091) && rightActive && !hardDropped && blinkTimer >= lastRightMove + 100) {
				lastRightMove = blinkTimer;
				if (canMoveRight()) {
					++current.column;
				}
			}
			updateFall();
		}
		if (state == 1) {
			elapsedMs += frameDelta * 1000 / 256;
			if (elapsedMs >= 1000) {
				while (elapsedMs >= 1000) {
					elapsedMs -= 1000;
				}
				for (int i = 0; i <= 2; ++i) {
					if (movingBlocks[i].motion != 3 && movingBlocks[i].motion != 1) {
						if (movingBlocks[i].motion != 4 && movingBlocks[i].motion != 0) {
							if (movingBlocks[i].motion == 8) {
								movingBlocks[i].x -= 2;
							}
							else if (movingBlocks[i].motion == 7) {
								movingBlocks[i].x += 2;
							}
						}
						else {
							++movingBlocks[i].x;
						}
					}
					else {
						--movingBlocks[i].x;
					}
					if (movingBlocks[i].motion == 1 || movingBlocks[i].motion == 0 || movingBlocks[i].motion == 8 || movingBlocks[i].motion == 7
						|| movingBlocks[i].motion == 2) {
						++movingBlocks[i].row;
					}
					if (i == 2 && !stepPieceDown()) {
						landPiece();
					}
				}
			}
		}
		if (state == 2) {
			int deltaElapsed = frameDelta * 1000 / 256;
			if (deltaElapsed < 1) {
				deltaElapsed = 1;
			}
			elapsedMs += deltaElapsed;
			if (elapsedMs >= 1000) {
				for (; elapsedMs >= 1000; elapsedMs -= 1000) {
				}
				// heap sort of the falling entries
				for (int i = movingCount >> 1; i >= 0; --i) {
					siftDown(i, movingCount);
				}
				for (int i = movingCount - 1; i > 0; --i) {
					swapMovingBlocks(0, i);
					siftDown(0, i);
				}
				movingScanEnd = movingCount;
				movingScanIndex = 0;
				while (movingScanIndex < movingScanEnd) {
					final int index = movingScanIndex;
					releaseTarget(movingBlocks[index].x, movingBlocks[index].row, movingBlocks[index].motion);
					int x = movingBlocks[index].x;
					int y = movingBlocks[index].row;
					if (movingBlocks[index].motion == 2 || movingBlocks[index].motion == 1 || movingBlocks[index].motion == 0) {
						++y;
					}
					if (movingBlocks[index].motion == 3 || movingBlocks[index].motion == 1) {
						--x;
					}
					if (movingBlocks[index].motion == 4 || movingBlocks[index].motion == 0) {
						++x;
					}
					dropBlock(x, y, movingBlocks[index].color);
					movingBlocks[index].x = -1;
					++movingScanIndex;
				}
				// compact the remaining entries to the front of the array
				int j = -1;
				for (int k = 0; k < movingCount; ++k) {
					if (movingBlocks[k].x != -1 && j != k) {
						movingBlocks[++j].x = movingBlocks[k].x;
						movingBlocks[j].row = movingBlocks[k].row;
						movingBlocks[j].color = movingBlocks[k].color;
						movingBlocks[j].motion = movingBlocks[k].motion;
						movingBlocks[k].x = -1;
					}
				}
				movingCount = j + 1;
				if (movingCount == 0) {
					if (recordLanding) {
						score += 10;
					}
					state = 3;
				}
			}
		}
		if (state == 3) {
			processQueue();
		}
		if (state == 4) {
			updateBlink();
		}
		if (state == 5) {
			state = 2;
		}
		if (state == STATE_ROUND_END) {
			updateRoundPhase();
		}
		if (state == STATE_GAME_OVER) {
			updateGameOver();
		}
		if (gameOver) {
			return false;
		}
		if (blinkTimer > beatTime + 128) {
			beatTime = blinkTimer;
			beatPhase = (beatPhase + 1) % 4;
		}
		if (messageCount > 0) {
			int firstStart = -1;
			int firstEnd = -1;
			int secondStart;
			int secondEnd;
			if (messageStart + messageCount < 10) {
				secondStart = messageStart;
				secondEnd = messageStart + messageCount - 1;
				firstStart = -1;
				firstEnd = -1;
			}
			else {
				firstStart = 0;
				firstEnd = messageStart + messageCount - 1 - 10;
				secondStart = messageStart;
				secondEnd = 9;
			}
			for (int j = secondStart; j <= secondEnd; ++j) {
				fadeMessage(j);
			}
			if (firstStart != -1) {
				for (int j = firstStart; j <= firstEnd; ++j) {
					fadeMessage(j);
				}
			}
		}
		repaintNeeded = true;
		return true;
	}

	private static void render() {
		++frameCount;
		if (!levelDone && !quitToMenu && !skipRender) {
			if (state == STATE_LEVEL_INTRO) {
				fullRedraw = true;
			}
			if (fullRedraw) {
				drawBackground();
				drawSidePanel();
				drawFrame(9, 112, 21, 20, 0);
				drawBoardFrame();
				lastLevelShown = level;
				graphics.setColor(0);
				graphics.fillRect(114, 157, 23, 13);
				drawDigits(new StringBuffer().append(lastLevelShown).toString(), 125, 168, 33);
				if (blinkTimer > scoreRedrawTime + 128) {
					scoreRedrawTime = blinkTimer;
					graphics.setColor(0);
					graphics.fillRect(114, 181, 51, 13);
					drawDigits(formatNumber(stepScore()), 140, 192, 33);
				}
				else if (fullRedraw) {
					graphics.setColor(0);
					graphics.fillRect(114, 181, 51, 13);
					drawDigits(formatNumber(displayedScore), 140, 192, 33);
				}
				if (endlessMode) {
					drawTimer();
				}
				else {
					int shown = 0;
					if (cellsToClear >= 0) {
						shown = cellsToClear;
					}
					cellsShown = shown;
					graphics.setColor(0);
					graphics.fillRect(143, 157, 23, 13);
					if (state == STATE_ROUND_END || state == STATE_GAME_OVER || state != STATE_LEVEL_INTRO && cellsShown > 20
						|| (blinkTimer - progressBlinkStart) / 250 % 2 == 0) {
						drawDigits(new StringBuffer().append(cellsShown).toString(), 154, 168, 33);
					}
				}
			}
			else {
				if (level != lastLevelShown) {
					lastLevelShown = level;
					graphics.setColor(0);
					graphics.fillRect(114, 157, 23, 13);
					drawDigits(new StringBuffer().append(lastLevelShown).toString(), 125, 168, 33);
				}
				if (scoreChanged || score != displayedScore) {
					if (blinkTimer > scoreRedrawTime + 128) {
						scoreRedrawTime = blinkTimer;
						graphics.setColor(0);
						graphics.fillRect(114, 181, 51, 13);
						drawDigits(formatNumber(stepScore()), 140, 192, 33);
					}
					else if (fullRedraw) {
						graphics.setColor(0);
						graphics.fillRect(114, 181, 51, 13);
						drawDigits(formatNumber(displayedScore), 140, 192, 33);
					}
				}
				if (endlessMode) {
					drawTimer();
				}
				else if (cellsShown <= 20 || cellsToClear != cellsShown) {
					int shown = 0;
					if (cellsToClear >= 0) {
						shown = cellsToClear;
					}
					cellsShown = shown;
					graphics.setColor(0);
					graphics.fillRect(143, 157, 23, 13);
					if (state == STATE_ROUND_END || state == STATE_GAME_OVER || state != STATE_LEVEL_INTRO && cellsShown > 20
						|| (blinkTimer - progressBlinkStart) / 250 % 2 == 0) {
						drawDigits(new StringBuffer().append(cellsShown).toString(), 154, 168, 33);
					}
				}
			}
			graphics.setColor(0);
			graphics.fillRect(114, 125, 23, 21);
			drawPiece(next.third, 120, 125);
			drawPiece(next.first, 114, 135);
			drawPiece(next.second, 126, 135);
			graphics.setColor(0);
			graphics.fillRect(9, 29, 95, 161);
			drawPanelCorners();
			drawBoard(true);
			if (state == STATE_LEVEL_INTRO) {
				if (endlessMode) {
					drawTimer();
				}
				else {
					int shown = 0;
					if (cellsToClear >= 0) {
						shown = cellsToClear;
					}
					cellsShown = shown;
					graphics.setColor(0);
					graphics.fillRect(143, 157, 23, 13);
					if (state == STATE_ROUND_END || state == STATE_GAME_OVER || state != STATE_LEVEL_INTRO && cellsShown > 20
						|| (blinkTimer - progressBlinkStart) / 250 % 2 == 0) {
						drawDigits(new StringBuffer().append(cellsShown).toString(), 154, 168, 33);
					}
				}
				showLabel(replacePlaceholder(replacePlaceholder(
						labels[69], new StringBuffer().append(level).toString(), 1),
						new StringBuffer().append(cellsToClear).toString(), 2), 5, 6, 12);
				drawBlinkingPrompt();
			}
			else if (state == STATE_FALLING) {
				drawActivePiece();
			}
			else if (state == 1) {
				drawMovingPieces();
			}
			else if (state == 2) {
				drawMovingPieces();
				drawMarkedPieces();
			}
			else if (state == 3) {
			}
			else if (state == 4) {
				for (int row = 2; row <= 17; ++row) {
					final int cellY = 29 + 10 * (row - 2);
					for (int column = 0; column <= 7; ++column) {
						final int cell = board[row * 8 + column];
						int cellX = 9 + columnX(column << 1);
						if (row % 2 != 1) {
							cellX += 6;
						}
						if (cell >= 34 && cell <= 41) {
							int shownCell;
							if (blinkOn) {
								shownCell = cell;
							}
							else {
								shownCell = cell - 32;
							}
							drawPiece(shownCell, cellX, cellY);
						}
						else if (cell == 42 || cell == 43) {
							int explosionFrame = 0;
							if (blinkTimer >= explosionAnimTime + 1536) {
								explosionAnimTime = blinkTimer;
								explosionFrame = 0;
							}
							else if (blinkTimer >= explosionAnimTime + 768) {
								explosionFrame = 3;
							}
							else if (blinkTimer >= explosionAnimTime + 512) {
								explosionFrame = 2;
							}
							else if (blinkTimer >= explosionAnimTime + 256) {
								explosionFrame = 1;
							}
							if (cell == 42) {
								drawFrame(36 + explosionFrame, cellX, cellY, 20, 0);
							}
							else if (cell == 43) {
								if (blinkTimer < explosionAnimTime + 128) {
									drawRangeHighlight(column, row);
								}
								drawFrame(32 + explosionFrame, cellX, cellY, 20, 0);
							}
						}
						else if (cell == 44) {
							drawPiece(12, cellX, cellY);
						}
					}
				}
			}
			else if (state == 5) {
				drawMovingPieces();
			}
			else if (state == STATE_GAME_OVER) {
				drawMessages();
				showLabel(labels[55], 5, 6, 12);
			}
			else if (state == STATE_ROUND_END) {
				drawMessages();
				if (endlessMode && (cellsToClear == initialTarget || coloredCellsLeft > 0)) {
					showLabel(labels[54], 5, 6, 12);
				}
				else if (level >= 30) {
					showLabel(replacePlaceholder(labels[53],
							new StringBuffer().append(level).toString(), 1), 5, 6, 12);
				}
				else {
					String rating;
					if (level <= 5) {
						rating = labels[64];
					}
					else if (level <= 10) {
						rating = labels[65];
					}
					else if (level <= 15) {
						rating = labels[66];
					}
					else {
						rating = labels[67];
					}
					showLabel(
							replacePlaceholder(new StringBuffer().append(labels[52]).append('\n').append(rating).toString(),
									new StringBuffer().append(level).toString(), 1),
							5, 6, 12);
				}
			}
			if (state != STATE_GAME_OVER && state != STATE_ROUND_END) {
				drawMessages();
			}
			fullRedraw = false;
		}
	}

	private static void loadLevelConfig() {
		int n = level;
		if (level > 31) {
			n = 31;
		}
		final int[] config = readIntArray(0, 62 + 32 * (n - 1), 32, levelConfig);
		endlessMode = (config[0] == 1);
		cellsToClear = config[1];
		bombChance = config[2];
		drillInterval = config[3];
		rockChance = config[4];
		speedSetting = config[5];
		lowestColor = config[6];
		highestColor = config[7];
		endlessMode = true;
		if (cellsToClear == -1) {
			cellsToClear = 300 + 5 * (n - 16);
			if (cellsToClear > 999) {
				cellsToClear = 999;
			}
		}
	}

	private static void shuffleBoard() {
		levelDone = false;
		for (int i = 0; i < 144; ++i) {
			board[i] = levelBoard[i];
		}
		initialTarget = cellsToClear;
		cellsShown = cellsToClear;
		fallDuration = 8192 * speedSetting / 7;
		speedUpDone = false;
		nextRandom();
		// fill the placeholder cells with random colours, rerolling while a group of four or more forms
		for (int j = 2; j <= 17; ++j) {
			for (int k = 0; k <= 7; ++k) {
				if (board[j * 8 + k] == 1) {
					int groupSize;
					do {
						nextRandom();
						final int color = lowestColor + nextRandom() % (highestColor - lowestColor + 1);
						board[j * 8 + k] = color;
						clearVisited();
					}
					while ((groupSize = countGroup(k, j)) >= 4);
					nextRandom();
				}
			}
		}
		coloredCellsLeft = 0;
		for (int l = 0; l < 8; ++l) {
			colorCounts[l] = 0;
			colorExhausted[l] = false;
		}
		for (int cell = 0; cell < 144; ++cell) {
			final int value;
			if ((value = board[cell]) >= 2 && value <= 9) {
				++colorCounts[value - 2];
				++coloredCellsLeft;
			}
		}
		drillCounter = 3;
		isNewRecord = true;
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(MainMidlet midlet) {
		super(false);
		GameScreen.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}
}
