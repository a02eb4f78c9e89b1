/*
 * Browses the device file system for the photo editor. At start-up it settles the pictures,
 * sounds, frames, icons, bluebox and memo folders, then lists a folder's entries with icons in an
 * LCDUI List and turns commands and selections into state numbers for EditorApp. One shared
 * FileConnection, replaced by openConnection, is the current location. getCurrentUrl, isAtRoot,
 * navigateTo and commitSelection all read it, so every open moves the browser. A listing runs
 * countEntries, then loadEntries, which puts root pseudo-entries first and picks icons by
 * extension, then populateIcons to order the entries and populateList to show them. Image files
 * are typed by sniffing their header bytes, which also writes the image size into the app.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import com.vodafone.util.ImageEncoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FileBrowser implements CommandListener {
	private final PhotoCanvas screen;
	private final EditorApp app;
	/**
	 * Detected image type. It is 5 before probing, then 0, 1, 2 or 3 when the JPEG, GIF, PNG or
	 * BMP header reader accepts the file.
	 */
	public byte fileType;
	/**
	 * Scratch buffer for header reads. 45 bytes covers the largest single read, the 44 bytes the
	 * BMP reader takes after the two tag bytes.
	 */
	public byte[] headerBuffer;
	/**
	 * readGifHeader compares the first four bytes it reads against this signature and the next
	 * one, and accepts either.
	 */
	private final byte[] gif87Signature = { 70, 56, 55, 97 };
	private final byte[] gif89Signature = { 70, 56, 57, 97 };
	/**
	 * Compared with the six bytes that follow the two leading bytes probeImageType has already
	 * consumed.
	 */
	private final byte[] pngSignatureTail = { 78, 71, 13, 10, 26, 10 };
	/**
	 * Folder URL that handleAction and the fallbacks reopen. resetCurrentDir sets it to the EFS
	 * pictures URL on the fs root and to the card URL otherwise.
	 */
	public String currentDir;
	String cardRootUrl;
	public String picturesDir;
	public String efsPicturesDir;
	public String soundsDir;
	public String framesDir;
	public String iconsDir;
	public String blueboxDir;
	public String memoDir;
	private String rootDir;
	private String currentRoot;
	/**
	 * Parallel to entryIcons slot by slot; swapEntries always moves both together.
	 */
	private String[] entryNames;
	private Image[] entryIcons;
	private String appTitle;
	/**
	 * countEntries sets this to the raw listing size, and loadEntries then adds the root
	 * pseudo-entries.
	 */
	private int entryCount;
	/**
	 * The index order matters: setEntryIcon maps index 0 to 4 onto the jpg, png, bmp, gif and amr
	 * icons.
	 */
	private static String[] fileExtensions = { "jpg", "png", "bmp", "gif",
			"amr" };
	/**
	 * The single current location. openConnection closes it before replacing it.
	 */
	private FileConnection connection;
	private boolean hasCardRoot;
	private boolean efsMode;
	private boolean hasEfsRoot;
	private InputStream imageStream;
	public List list;
	public Command backCommand;
	public Command thumbnailsCommand;
	public Command openCommand;
	public Command saveToCommand;
	public Command listCommand;
	public Command selectCommand;
	/**
	 * Index 0 means a card root was found, index 1 that video capture is supported (the camera
	 * entry), index 2 that an EFS pictures folder exists.
	 */
	private boolean[] availableRoots;
	/**
	 * Hands values from getMemoDirPath to prepareMemoDir.
	 */
	private String relativePath;
	private String memoPath;

	/**
	 * Sets the unprobed fileType and the header buffer before initPaths, so the constructor throws
	 * whenever path setup throws.
	 */
	public FileBrowser(EditorApp appRef, PhotoCanvas canvasRef) throws Exception {
		fileType = (byte) 5;
		headerBuffer = new byte[45];
		app = appRef;
		screen = canvasRef;
		list = new List("", List.IMPLICIT);
		list.setCommandListener(this);
		initPaths();
	}

	private void initPaths() throws Exception {
		try {
			thumbnailsCommand = new Command(TextLoader.getText(5), Command.SCREEN, 2);
			backCommand = new Command(TextLoader.getText(245), null, Command.BACK, 0);
			openCommand = new Command(TextLoader.getText(73), null, Command.SCREEN, 2);
			saveToCommand = new Command(TextLoader.getText(87), null, Command.SCREEN, 2);
			listCommand = new Command(TextLoader.getText(4), null, Command.SCREEN, 1);
			selectCommand = new Command(TextLoader.getText(3), null, Command.SCREEN, 1);
			// Opens an initial connection so that the first openConnection call, which closes the
			// previous connection, has one to close.
			connection = (FileConnection) Connector.open("file:///fs/MyStuff/Pictures/PhotoEditor/", Connector.READ_WRITE);
			appTitle = TextLoader.getText(1);
			// When the property is set it replaces the card pictures path, and a trailing slash is
			// added so later concatenations form valid folder URLs.
			if (System.getProperty("contents.mmc.pictures") != null) {
				PhotoEditorConstants.picturesPath = System.getProperty("contents.mmc.pictures");
				if (!PhotoEditorConstants.picturesPath.endsWith("/"))
					PhotoEditorConstants.picturesPath = String.valueOf(String.valueOf(PhotoEditorConstants.picturesPath)).concat("/");
			}
			cardRootUrl = String.valueOf(String.valueOf("file:///")).concat(
					String.valueOf(String.valueOf(PhotoEditorConstants.picturesPath)));
			picturesDir = "file:///fs/MyStuff/Pictures/PhotoEditor/";
			picturesDir = picturesDir.endsWith("/") ? picturesDir : String.valueOf(String.valueOf(picturesDir)).concat("/");
			// Falls back from the PhotoEditor folder to its parent and then to the fs root.
			// openAndExists leaves the connection on the last URL tried.
			if (!openAndExists(picturesDir)) {
				picturesDir = "file:///fs/MyStuff/Pictures/";
				if (!openAndExists(picturesDir))
					picturesDir = "file:///fs/";
			}
			// The EFS URL comes from the property when it is set, and hasEfsRoot records whether
			// that folder exists. Otherwise a fixed URL is used and hasEfsRoot stays false.
			if (System.getProperty("contents.efs.pictures") != null) {
				efsPicturesDir = String.valueOf(String.valueOf("file:///"))
						.concat(String
								.valueOf(String
										.valueOf(System
												.getProperty("contents.efs.pictures"))));
				efsPicturesDir = efsPicturesDir.endsWith("/") ? efsPicturesDir : String.valueOf(String.valueOf(efsPicturesDir)).concat("/");
				if (!openAndExists(efsPicturesDir))
					hasEfsRoot = false;
				else
					hasEfsRoot = true;
			} else {
				efsPicturesDir = "file:///efs-pictures/";
				hasEfsRoot = false;
			}
			soundsDir = "file:///fs/Sounds/";
			soundsDir = soundsDir.endsWith("/") ? soundsDir : String.valueOf(String.valueOf(soundsDir)).concat("/");
			if (!openAndExists(soundsDir)) {
				soundsDir = "file:///fs/";
			}
			// Frames live under the chosen pictures folder. If that folder is missing, the EFS
			// pictures URL is used and no default frames are written.
			framesDir = String.valueOf(String.valueOf(picturesDir)).concat("Frames/");
			framesDir = framesDir.endsWith("/") ? framesDir : String.valueOf(String.valueOf(framesDir)).concat("/");
			if (!openAndExists(framesDir)) {
				framesDir = efsPicturesDir;
			} else {
				// For each of the two default frames whose JPG is missing, the bundled PNG is
				// drawn onto a new image of the same size and saved with format 2, which uses
				// encoder type 0. Any failure in this block is swallowed, so start-up continues.
				try {
					FileConnection file = (FileConnection) Connector.open(String.valueOf(String.valueOf(framesDir)).concat("frame_0.jpg"));
					
					if (!file.exists()) {
						//converting to jpg
						Image framePng = Image.createImage("/res/f_0.png");
						Image frameCopy = Image.createImage(framePng.getWidth(), framePng.getHeight());
						Graphics copyGraphics = frameCopy.getGraphics();
								
						copyGraphics.drawImage(framePng, 0, 0, Graphics.LEFT | Graphics.TOP);
						this.saveImage(frameCopy, String.valueOf(String.valueOf(this.relativize(framesDir))).concat("frame_0.jpg"), 2);
					}				
					file.close();
					file = (FileConnection) Connector.open(String.valueOf(String.valueOf(framesDir)).concat("frame_1.jpg"));
					if (!file.exists()) {
						//converting to jpg
						Image framePng = Image.createImage("/res/f_1.png");
						Image frameCopy = Image.createImage(framePng.getWidth(), framePng.getHeight());
						Graphics copyGraphics = frameCopy.getGraphics();
								
						copyGraphics.drawImage(framePng, 0, 0, Graphics.LEFT | Graphics.TOP);
						this.saveImage(frameCopy, String.valueOf(String.valueOf(this.relativize(framesDir))).concat("frame_1.jpg"), 2);
					} 
						
					file.close();
					file = null;
				} 
				catch (Exception ex) {}
			}
			app.frame0Path = String.valueOf(String.valueOf(this.relativize(framesDir))).concat("frame_0.jpg");
			app.frame1Path = String.valueOf(String.valueOf(this.relativize(framesDir))).concat("frame_1.jpg");
			iconsDir = String.valueOf(String.valueOf(picturesDir)).concat("Icons/");
			iconsDir = iconsDir.endsWith("/") ? iconsDir : String.valueOf(String.valueOf(iconsDir)).concat("/");
			if (!openAndExists(iconsDir)) {
				iconsDir = efsPicturesDir;
			}
			blueboxDir = String.valueOf(String.valueOf(picturesDir)).concat("Bluebox/");
			if (!openAndExists(blueboxDir)) {
				blueboxDir = efsPicturesDir;
			}
			// The memo folder is created when missing. createDir throws on failure, and that
			// exception aborts initPaths.
			app.recorder.folder = String.valueOf(String.valueOf(picturesDir)).concat("imagememos/");
			if (!openAndExists(app.recorder.folder)) {
				createDir(app.recorder.folder);
			}
			memoDir = app.recorder.folder;
			// The trailing slash is dropped, so 'fs/MyStuff/Pictures/PhotoEditor/' becomes
			// 'fs/MyStuff/Pictures/PhotoEditor'.
			app.storageRoot = relativize(picturesDir);
			if (app.storageRoot.endsWith("/")) {
				app.storageRoot = app.storageRoot.substring(0, app.storageRoot.length() - 1);
			}
			// The card counts as present only if some registered root equals picturesPath exactly,
			// trailing slash included.
			Enumeration enumeration = FileSystemRegistry.listRoots();
			while (enumeration.hasMoreElements()) {
				String root = enumeration.nextElement().toString();
				if (root.equals(PhotoEditorConstants.picturesPath)) {
					hasCardRoot = true;
				}
			}
			// Starts on the fs root. In that case resetCurrentDir and resetRoot both set
			// currentDir to the EFS pictures URL.
			setCurrentRoot("fs/");
			resetCurrentDir();
			resetRoot();
			availableRoots = new boolean[3];
			if (hasCardRootFlag()) {
				availableRoots[0] = true;
			}
			if (supportsVideoCapture()) {
				availableRoots[1] = true;
			}
			if (hasEfsRootFlag()) {
				availableRoots[2] = true;
			}
			afterInit();
		} 
		catch (Exception ex) {
			throw ex;
		}
	}

	private void setCurrentRoot(String root) {
		currentRoot = root;
	}

	public String getCurrentRoot() {
		return currentRoot;
	}

	/**
	 * Lists the connection twice, once to count and once to fill, because countEntries uses up the
	 * first Enumeration. Returns false if the connection is not an existing directory or if any
	 * step throws.
	 */
	public boolean loadDirectory() {
		boolean loaded = true;
		try {
			if (connection.exists() && connection.isDirectory()) {
				countEntries(connection.list());
				loadEntries(connection.list());
				populateList(appTitle, entryNames, entryIcons);
			} else {
				loaded = false;
			}
		} 
		catch (Exception ex) {
			loaded = false;
		}
		return loaded;
	}

	/**
	 * At a root the title is a fixed text: the card text on the card root and the other text
	 * elsewhere. Otherwise it is the folder name without its slash, so 'Frames/' becomes 'Frames'.
	 * Exceptions are swallowed and can leave the list part-filled.
	 */
	private void populateList(String defaultTitle, String[] names, Image[] icons) {
		try {
			String dirName = connection.getName();
			String title;
			if (isAtRoot()) {
				if (getCurrentRoot().equals(PhotoEditorConstants.picturesPath)) {
					title = TextLoader.getText(181);
				} else {
					title = TextLoader.getText(271);
				}
			} else {
				title = dirName.substring(0, dirName.length() - 1);
			}
			list.deleteAll();
			list.setTitle(title);
			// The canvas title changes only when thumbnail view is off or the folder is empty.
			if (!app.isThumbnailView() || names.length <= 0)
				screen.setTitle(title);
			for (int i = 0; i < names.length; i++) {
				// Strips trailing slashes in the array that was passed in, which is entryNames.
				// This runs after populateIcons has already ordered the entries.
				if (names[i].endsWith("/")) {
					names[i] = names[i].substring(0, names[i].lastIndexOf('/'));
				}
				if (icons != null) {
					list.append(names[i], icons[i]);
				} else {
					list.append(names[i], null);
				}
			}
		} 
		catch (Exception ex) {}
	}

	/**
	 * At a root this adds one slot for each set flag among availableRoots 0 and 1, then takes one
	 * away when the camera entry is hidden, never going below zero. For example, 5 files with card
	 * and camera set and the camera hidden give 5 + 2 - 1 = 6 slots.
	 */
	private void loadEntries(Enumeration enumer) throws Exception {
		try {
			if (isAtRoot()) {
				for (int root = 0; root < availableRoots.length - 1; root++) {
					if (availableRoots[root])
						entryCount++;
				}

				if (availableRoots[1] && app.cameraEntryHidden)
					entryCount = entryCount > 0 ? entryCount - 1 : entryCount;
			}
			entryIcons = new Image[entryCount];
			entryNames = new String[entryCount];
			int firstEntry = addSpecialEntries();
			// Real entries fill the slots after the pseudo-entries, in the order of the second
			// list() call.
			for (int i = firstEntry; i < entryCount; i++) {
				entryNames[i] = enumer.nextElement().toString();
				setEntryIcon(entryNames[i], i);
			}
			populateIcons(firstEntry, app.sortMode);
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Works only at a root. Slot 0 holds a switch-storage entry when the card is available. On the
	 * card root that entry is the EFS one if an EFS folder exists and the phone-memory one
	 * otherwise; on other roots it is the card entry. The camera entry follows unless it is
	 * hidden. Returns 0, 1 or 2, which is where the real entries begin.
	 */
	private int addSpecialEntries() {
		int count = 0;
		if (isAtRoot()) {
			if (availableRoots[0]) {
				if (getCurrentRoot().equals(PhotoEditorConstants.picturesPath)) {
					if (hasEfsRootFlag()) {
						entryNames[count] = TextLoader.getText(270);
						entryIcons[count] = app.efsIcon;
					} else {
						entryNames[count] = TextLoader.getText(271);
						entryIcons[count] = app.ffsIcon;
					}
				} else {
					entryNames[count] = TextLoader.getText(181);
					entryIcons[count] = app.mmcIcon;
				}
				count++;
			}
			if (availableRoots[1] && !app.cameraEntryHidden) {
				entryNames[count] = TextLoader.getText(113);
				entryIcons[count] = app.cameraIcon;
				count++;
			}
		}
		return count;
	}

	/**
	 * Compares the full URL, trailing slash included. picturesDir counts as a root here but
	 * soundsDir does not.
	 */
	boolean isAtRoot() {
		return getCurrentUrl().equals(cardRootUrl)
				|| getCurrentUrl().equals(picturesDir)
				|| getCurrentUrl().equals(efsPicturesDir);
	}

	/**
	 * Mode 1 opens the bluebox folder when a pending refresh is consumed and the current folder
	 * otherwise. Modes 3, 4 and 8 reset to the fs root and open the frames, icons or memo folder.
	 * Every other mode reopens currentDir. After a failure it falls back to the fs root's
	 * currentDir, and refreshForMode runs in every case.
	 */
	public void handleAction(byte mode) {
		try {
			app.resetSelection();
			switch (mode) {
			case 1:
				if (app.consumeRefresh()) {
					openBlueboxFile();
				} else {
					openConnection(currentDir);
				}
				break;

			case 7:
				openConnection(currentDir);
				break;

			case 3:
				setEfsMode(false);
				setCurrentRoot("fs/");
				resetCurrentDir();
				// currentDir keeps the fs root value while the connection itself moves into the
				// frames folder.
				openConnection(framesDir);
				break;

			case 4:
				setEfsMode(false);
				setCurrentRoot("fs/");
				resetCurrentDir();
				openConnection(iconsDir);
				break;

			case 8:
				setEfsMode(false);
				setCurrentRoot("fs/");
				resetCurrentDir();
				openConnection(memoDir);
				break;

			case 2:
			default:
				openConnection(currentDir);
				break;
			}
		} 
		catch (Exception ex) {
			try {
				setCurrentRoot("fs/");
				resetCurrentDir();
				openConnection(currentDir);
			}
			catch (Exception ex2) {}
		}

		refreshForMode();
	}

	/**
	 * A name with a dot is typed by the lower-cased text after its last dot, so 'IMG.JPG' gets
	 * jpgIcon and 'a.txt' gets nullIcon. A name without a dot is opened on its own connection
	 * under the current URL to tell folders from files, which does not move the browser.
	 */
	private void setEntryIcon(String name, int index) throws Exception {
		try {
			if (name.lastIndexOf('.') != -1) {
				String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
				if (extension.equals(fileExtensions[0])) {
					entryIcons[index] = app.jpgIcon;
				} else if (extension.equals(fileExtensions[1])) {
					entryIcons[index] = app.pngIcon;
				} else if (extension.equals(fileExtensions[2])) {
					entryIcons[index] = app.bmpIcon;
				} else if (extension.equals(fileExtensions[3])) {
					entryIcons[index] = app.gifIcon;
				} else if (extension.equals(fileExtensions[4])) {
					entryIcons[index] = app.amrIcon;
				} else {
					entryIcons[index] = app.nullIcon;
				}
			} else {
				FileConnection file = (FileConnection) Connector.open(
							String.valueOf(String.valueOf(getCurrentUrl()))
									.concat(String.valueOf(String.valueOf(name))));
				if (file.isDirectory()) {
					entryIcons[index] = app.folderIcon;
				} else {
					entryIcons[index] = app.nullIcon;
				}
				file.close();
			}
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Opens a new stream and reads two bytes. That pair picks one header reader, which reads the
	 * rest of the header. Returns true only when the reader sets its matching type; a short read,
	 * an unknown pair or an exception returns false. Width and height can change even on false,
	 * because the BMP reader writes them before checking them. The finally block closes the stream
	 * on every path.
	 */
	public boolean probeImageType(FileConnection file) {
		try {
			fileType = (byte) 5;
			imageStream = file.openInputStream();
			if (imageStream.read(headerBuffer, 0, 2) != 2) {
				return false;
			}
			// Masking with 0xff gives values from 0 to 255, so comparisons with values above 127
			// can match.
			int first = headerBuffer[0] & 0xff;
			int second = headerBuffer[1] & 0xff;
			if (first == 71 && second == 73) {
				readGifHeader();
				if (fileType == 1) {
					return true;
				}
				return false;
			}
			if (first == 137 && second == 80) {
				readPngHeader();
				if (fileType == 2) {
					return true;
				}
				return false;
			}
			if (first == 255 && second == 216) {
				readJpegHeader();
				if (fileType == 0) {
					return true;
				}
				return false;
			}
			if (first == 66 && second == 77) {
				readBmpHeader();
				if (fileType == 3) {
					return true;
				}
				return false;
			}
			return false;

		} catch (Exception ex) {
			boolean result = false;
			try {
				imageStream.close();
			} catch (Exception ex2) {
			}
			return result;
		} finally {
			try {
				imageStream.close();
			} catch (Exception ex3) {
			}
		}
	}

	/**
	 * Walks the enumeration to its end, so loadDirectory calls list() again for loadEntries.
	 */
	private void countEntries(Enumeration enumer) {
		entryCount = 0;
		while (enumer.hasMoreElements()) {
			enumer.nextElement();
			entryCount++;
		}
	}

	private void afterInit() {
	}

	public boolean hasCardRootFlag() {
		return hasCardRoot;
	}

	public boolean hasEfsRootFlag() {
		return hasEfsRoot;
	}

	/**
	 * True only when the property is exactly 'true'; a missing property or any other value gives
	 * false.
	 */
	public boolean supportsVideoCapture() {
		try {
			if (System.getProperty("supports.video.capture") == null)
				return false;
			if (!System.getProperty("supports.video.capture").equals("true"))
				return false;
			else
				return true;
		} 
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * On the fs root it sets currentDir just as resetCurrentDir does. On other roots it sets
	 * rootDir to the card URL and leaves currentDir unchanged.
	 */
	public void resetRoot() {
		if (getCurrentRoot().equals("fs/")) {
			currentDir = efsPicturesDir;
		} else {
			rootDir = cardRootUrl;
		}
	}

	/**
	 * Checks the bluebox folder on a separate connection, opens it if it exists and the current
	 * folder otherwise, and ends with currentDir reset. Exceptions are swallowed, so callers
	 * cannot see a failed open.
	 */
	public void openBlueboxFile() throws Exception {
		try {
			FileConnection fc = (FileConnection) Connector.open(blueboxDir);
			if (fc.exists()) {
				openConnection(blueboxDir);
				setCurrentRoot("fs/");
				setEfsMode(false);
				resetCurrentDir();
			} else {
				openConnection(currentDir);
			}
			fc.close();
			fc = null;
			resetCurrentDir();
		} catch (Exception ex) {}
	}

	/**
	 * Any root other than 'fs/' maps to the card URL; the only other root set in this class is the
	 * card path.
	 */
	public void resetCurrentDir() {
		if (getCurrentRoot().equals("fs/")) {
			currentDir = efsPicturesDir;
		} else {
			currentDir = cardRootUrl;
		}
	}

	public void setEfsMode(boolean enabled) {
		efsMode = enabled;
	}

	/**
	 * Moves the shared connection to url even when the result is false, so probing several paths
	 * leaves the browser on the last one.
	 */
	private boolean openAndExists(String url) throws Exception {
		openConnection(url);
		if (connection.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the connection to url and creates the folder there. mkdir throws if the folder already
	 * exists or cannot be made, and that exception propagates.
	 */
	private void createDir(String url) throws Exception {
		openConnection(url);
		connection.mkdir();
	}

	public boolean tryOpenDir(String url) {
		boolean opened = true;
		try {
			openConnection(url);
		} catch (Exception ex) {
			opened = false;
		}
		return opened;
	}

	/**
	 * The old connection is closed first. If Connector.open then throws, the field still refers to
	 * the closed connection until a later open succeeds.
	 */
	public void openConnection(String url) throws Exception {
		try {
			connection.close();
			connection = (FileConnection) Connector.open(url);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public FileConnection getConnection() {
		return connection;
	}

	public String getCurrentUrl() {
		return String.valueOf(String.valueOf("file://")).concat(
				String.valueOf(String.valueOf(connection.getPath())))
				.concat(String.valueOf(String.valueOf(connection.getName())));
	}

	public String getRelativePath() {
		String url = getCurrentUrl();
		String path = url.substring(url.indexOf("fs/") != -1 ? url.indexOf("fs/")
				: url.indexOf("efs-pictures/") != -1 ? url
						.indexOf("efs-pictures/") : url.indexOf(PhotoEditorConstants.picturesPath));
		return path;
	}

	public String relativize(String url) {
		String path = url.substring(url.indexOf("fs/") != -1 ? url.indexOf("fs/")
				: url.indexOf("efs-pictures/") != -1 ? url
						.indexOf("efs-pictures/") : url.indexOf(PhotoEditorConstants.picturesPath));
		return path;
	}

	/**
	 * Returns the text after the last slash of the current URL, which is empty when that URL is a
	 * folder ending in '/'.
	 */
	public String getEntryFileName() {
		String name = getCurrentUrl();
		name = name.substring(name.lastIndexOf('/') + 1, name.length());
		return name;
	}

	/**
	 * Sort mode 0 puts folders first and then sorts the rest by name. Mode 1 groups entries by
	 * icon. Any other value keeps the listing order.
	 */
	public void populateIcons(int firstEntry, int sortMode) {
		switch (sortMode) {
		case 1:
			assignIcons(entryIcons, firstEntry);
			break;

		case 0:
			sortEntries(entryIcons, firstEntry);
			break;
		}
	}

	/**
	 * Only indexes from start onward move, so root pseudo-entries stay in front, and the icons
	 * parameter supplies only the count. For example, [b.jpg, z/, A.png, c/] becomes [z/, c/,
	 * A.png, b.jpg] after the folder pass. The name sort after index 2 then leaves it as it is, so
	 * folders are not sorted among themselves.
	 */
	public void sortEntries(Image[] icons, int firstEntry) {
		int count = icons.length;
		int next = 0;
		int start = isAtRoot() ? firstEntry : 0;
		next = start;
        int k;
		for (k = start; k < count; k++) {
			if (entryNames[k].endsWith("/")) {
				swapEntries(entryNames, k, next);
				next++;
			}
		}

		for (k = next; k < count; k++) {
			int smallest = k;
			for (int other = k; other < count; other++) {
				// The comparison is case-insensitive, so 'A.png' sorts before 'b.jpg'.
				if (entryNames[smallest].toLowerCase().compareTo(entryNames[other].toLowerCase()) > 0) {
					smallest = other;
				}
			}

			swapEntries(entryNames, smallest, k);
		}
	}

	/**
	 * Runs six passes in the order folder, jpg, bmp, gif, png and unknown. Each pass moves entries
	 * whose icon is that exact object into the next free slot, and the passes stop once every slot
	 * is placed. amr entries match no pass and end up after the groups.
	 */
	public void assignIcons(Image[] icons, int firstEntry) {
		Image image = null;
		int next = firstEntry;
		int count = icons.length;
		for (int k = 0; k < 6 && next < count; k++) {
			switch (k) {
			case 0:
				image = app.folderIcon;
				break;

			case 1:
				image = app.jpgIcon;
				break;

			case 3:
				image = app.gifIcon;
				break;

			case 4:
				image = app.pngIcon;
				break;

			case 2:
				image = app.bmpIcon;
				break;

			case 5:
				image = app.nullIcon;
				break;
			}
			// The scan start skips the pseudo-entries, but only on the card or EFS root. It is 2
			// when the card is present, video capture is supported and the mode is not 7, and 0
			// when the card is absent and the camera does not count. Otherwise it is 1, and off
			// those roots it is 0.
			int start = getCurrentUrl().equals(cardRootUrl)
					|| getCurrentUrl().equals(efsPicturesDir) ? hasCardRootFlag() && supportsVideoCapture() && app.getActiveMode() != 7 ? 2
					: !hasCardRootFlag()
					&& (!supportsVideoCapture() || app.getActiveMode() == 7) ? 0
					: 1 : 0;
			for (int index = start; index < count; index++) {
				if (entryIcons[index] == image) {
					swapEntries(entryNames, index, next);
					next++;
				}
			}

		}

		image = null;
		System.gc();
	}

	/**
	 * Swaps the given name array and entryIcons at the same two indexes, so each name keeps its
	 * icon.
	 */
	public void swapEntries(String[] names, int first, int second) {
		Object name = null;
		name = names[second];
		Image icon = entryIcons[second];
		names[second] = names[first];
		entryIcons[second] = entryIcons[first];
		names[first] = (String) name;
		entryIcons[first] = icon;
		name = null;
		icon = null;
	}

	/**
	 * Checks cardRootUrl on a separate connection and rebuilds it from picturesPath if it is
	 * missing. It then switches to the card root and opens it. Returns false on any exception,
	 * which may come after the root switch has already happened.
	 */
	private boolean tryCardRoot() {
		FileConnection file = null;
		boolean opened = true;
		try {
			file = (FileConnection) Connector.open(cardRootUrl);
			if (!file.exists()) {
				cardRootUrl = String.valueOf(String.valueOf("file:///"))
						.concat(String
								.valueOf(String
										.valueOf(PhotoEditorConstants.picturesPath)));
			}
			file.close();
			setEfsMode(false);
			setCurrentRoot(PhotoEditorConstants.picturesPath);
			resetCurrentDir();
			openConnection(cardRootUrl);
		} 
		catch (Exception ex) {
			opened = false;
		}
		return opened;
	}

	/**
	 * Switches to the fs root with EFS mode off and opens the pictures folder. The result is false
	 * only when opening throws.
	 */
	private boolean openPicturesRoot() {
		boolean opened = true;
		try {
			setEfsMode(false);
			setCurrentRoot("fs/");
			resetCurrentDir();
			openConnection(picturesDir);
		} catch (Exception ex) {
			opened = false;
		}
		return opened;
	}

	/**
	 * Works like openPicturesRoot but turns EFS mode on and opens the EFS pictures folder.
	 */
	private boolean openEfsRoot() {
		boolean opened = true;
		try {
			setEfsMode(true);
			setCurrentRoot("fs/");
			resetCurrentDir();
			openConnection(efsPicturesDir);
		} 
		catch (Exception ex) {
			opened = false;
		}
		return opened;
	}

	/**
	 * Checks the card path on a separate connection; any exception counts as absent.
	 */
	public boolean cardRootExists() {
		boolean found = true;
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open(String.valueOf(String
					.valueOf("file:///")).concat(
					String.valueOf(String.valueOf(PhotoEditorConstants.picturesPath))));
			if (!file.exists()) {
				found = false;
			}
			file.close();
		} catch (Exception ex) {
			found = false;
		}
		file = null;
		return found;
	}

	/**
	 * Acts on the highlighted entry and returns the next state, or -1 if something threw. On the
	 * card root with the card gone it falls back to fs and returns 826. Pseudo-entries must match
	 * both the text and the icon object. A folder is entered (834); mode 7 hands the file to
	 * app.openFile (824); a recognised image opens unless the mode is 8 (566); in mode 8 an AMR
	 * file becomes the memo (38, or 821 on failure); anything else gives 821.
	 */
	public short commitSelection() {
		int nextState = -1;
		// This runs outside the try, so an empty selection index of -1 throws out of the method.
		String name = entryNames[list.getSelectedIndex()];
		try {
			if ((getCurrentRoot().equals(PhotoEditorConstants.picturesPath) && !cardRootExists())) {
				nextState = 826;
				setCurrentRoot("fs/");
				resetCurrentDir();
				openConnection(currentDir);
			}
			if (nextState == -1) {
				if (name.equals(TextLoader.getText(181))
						&& entryIcons[list.getSelectedIndex()] == app.mmcIcon) {
					setEfsMode(false);
					if (!cardRootExists()) {
						nextState = 826;
						setCurrentRoot("fs/");
						resetCurrentDir();
						openConnection(currentDir);
					} else if (!tryCardRoot()) {
						nextState = 826;
					} else {
						nextState = 834;
					}
				} else if (name.equals(TextLoader.getText(271))
						&& entryIcons[list.getSelectedIndex()] == app.ffsIcon) {
					openPicturesRoot();
					nextState = 834;
				} else if (name.equals(TextLoader.getText(270))
						&& entryIcons[list.getSelectedIndex()] == app.efsIcon) {
					openEfsRoot();
					nextState = 834;
				} else if (name.equals(TextLoader.getText(113))
						&& entryIcons[list.getSelectedIndex()] == app.cameraIcon) {
					nextState = 650;
				} else {
					// A separate connection on the current URL plus the entry name decides which
					// branch runs; it is closed at the end of this block.
					FileConnection file = (FileConnection) Connector
							.open(String
									.valueOf(String.valueOf((new StringBuffer(
											String.valueOf(String
													.valueOf(getCurrentUrl()))))
											.append(
													String
															.valueOf(String
																	.valueOf(name)))
											.toString())));
					if (file.isDirectory()) {
						openConnection(String
								.valueOf(String
										.valueOf((new StringBuffer(String
												.valueOf(String
														.valueOf(getCurrentUrl()))))
												.append(
														String
																.valueOf(String
																		.valueOf(name)))
												.toString())));
						nextState = 834;
					} else if (app.getActiveMode() == 7) {
						app.openFile(file);
						nextState = 824;
						restoreListener();
					} else if (probeImageType(file)
							&& app.getActiveMode() != 8) {
						openConnection(String
								.valueOf(String
										.valueOf((new StringBuffer(String
												.valueOf(String
														.valueOf(getCurrentUrl()))))
												.append(
														String
																.valueOf(String
																		.valueOf(name)))
												.toString())));
						nextState = 566;
						restoreListener();
					} else if (isAmrFile(file)) {
						try {
							openConnection(String
									.valueOf(String
											.valueOf((new StringBuffer(String
													.valueOf(String
															.valueOf(getCurrentUrl()))))
													.append(
															String
																	.valueOf(String
																			.valueOf(name)))
													.toString())));
							app.recorder.setTitle(name);
							app.recorder.setRecordPath(getCurrentUrl());
							app.recorder.setActive(true);
							// The record path set just above is the source that copyMemoFile
							// reads. copyMemoFile then points the recorder at the copy named after
							// app.fileName.
							copyMemoFile();
							nextState = 38;
						}
						catch (Exception ex) {
							app.recorder.setActive(false);
							nextState = 821;
						}
						restoreListener();
						app.mainMenu.updateCommands();
					} else {
						nextState = 821;
					}
					file.close();
				}
			}
		} catch (Exception ex) {
			nextState = -1;
		}
		name = null;
		// Both command sets are removed on every path, including failures.
		removeListCommands();
		removeScreenCommands();
		return (short) nextState;
	}

	/**
	 * True only in mode 8 when the name ends in 'amr' in any case; the dot is not required.
	 */
	private boolean isAmrFile(FileConnection file) {
		boolean amr = false;
		if (app.getActiveMode() == 8
				&& file.getName().toLowerCase().endsWith("amr")) {
			amr = true;
		}
		return amr;
	}

	/**
	 * Gives the canvas back to the collage screen or the app and drops the browser's commands from
	 * it.
	 */
	private void restoreListener() {
		if (app.collageMode) {
			screen.setCommandListener(app.collageScreen);
		} else {
			screen.setCommandListener(app);
		}
		removeScreenCommands();
	}

	/**
	 * Builds the text in the app's shared buffer, using the value returned by the last appendText
	 * call as the text so far. Size is bytes divided by 1024, so 2560 bytes shows '2.5 KB'. The
	 * buffer is then cleared and refilled with that text plus the modified date. The date is the
	 * first 16 characters of Date.toString(), which in its standard layout are weekday, month, day
	 * and hour:minute.
	 */
	public String describeFile(FileConnection file) throws Exception {
		String text = String.valueOf(TextLoader.getText(99) + ":").concat(
				String.valueOf(String.valueOf(file.getName())));
		float sizeKb = (float) file.fileSize() / 1024F;
		app.clearText();
		app.appendText(text);
		app.appendText("\n");
		app.appendText(TextLoader.getText(50));
		app.appendText(": ");
		app.appendText(Float.toString(sizeKb));
		text = app.appendText(" KB");
		Date date = new Date(file.lastModified());
		app.modifiedDate = date.toString().substring(0, 16);
		app.clearText();
		app.appendText(text);
		app.appendText("\n");
		app.appendText(TextLoader.getText(100));
		app.appendText(" : ");
		text = app.appendText(app.modifiedDate);
		date = null;
		return text;
	}

	public String describeCurrent() throws Exception {
		try {
			return describeFile(connection);
		} 
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Moves the shared connection to the recorder's path and deletes that file if it exists.
	 */
	public void deleteCurrentMemo() throws Exception {
		if (openAndExists(app.recorder.getRecordPath())) {
			connection.delete();
		}
	}

	public short navigateTo(int mode) {
		int result = -1;
		int nextState = -1;
		String url = getCurrentUrl();
		try {
			if (url.equals(cardRootUrl) || url.equals(efsPicturesDir)
					|| url.equals(picturesDir) || url.equals(soundsDir)
					|| (mode == 1 && url.equals(blueboxDir))
					|| (mode == 4 && url.equals(iconsDir))
					|| (mode == 3 && url.equals(framesDir))
					|| (mode == 8 && url.equals(app.recorder.folder))) {
				switch (mode) {
				case 1:
					nextState = 822;
					break;

				case 2:
					nextState = 823;
					app.mainMenu.updateCommands();
					break;

				case 4:
				case 3:
				case 6:
					app.iconMode = app.clipArtMode = app.clipArtMode = app.frameMode = false;
					nextState = 696;
					app.getDisplay().setCurrent(app.mainMenu);
					app.mainMenu.updateCommands();
					break;

				case 7:
					nextState = 824;
					break;

				case 8:
					app.memoMode = false;
					nextState = 901;
					app.getDisplay().setCurrent(app.mainMenu);
					app.mainMenu.updateCommands();
					break;

				case 5:
					nextState = 867;
					app.mainMenu.updateCommands();
					break;

				default:
					nextState = 158;
					break;
				}
				restoreListener();
			} else {
				if (connection.isDirectory()) {
					String dirUrl = url.substring(0, url.lastIndexOf('/'));
					openConnection(dirUrl.substring(0, dirUrl.lastIndexOf('/') + 1));
				} else {
					openConnection(url.substring(0, url.lastIndexOf('/') + 1));
				}
				nextState = 834;
			}
		} catch (Exception ex) {
			nextState = -1;
		}
		result = nextState;
		removeListCommands();
		removeScreenCommands();
		return (short) result;
	}

	/**
	 * Mode 8 gets openCommand, mode 7 saveToCommand and other modes selectCommand, and backCommand
	 * and listCommand are always added. The browser becomes the canvas listener until
	 * restoreListener runs.
	 */
	public void setupScreenCommands() {
		if (app.getActiveMode() == 8) {
			screen.addCommand(openCommand);
		} else if (app.getActiveMode() == 7) {
			screen.addCommand(saveToCommand);
		} else {
			screen.addCommand(selectCommand);
		}
		screen.addCommand(backCommand);
		screen.addCommand(listCommand);
		screen.setCommandListener(this);
	}

	/**
	 * Removes the mode-specific commands first so switching modes never leaves both. Adding a
	 * command that is already present has no effect in LCDUI.
	 */
	public void setupListCommands() {
		removeListCommands();
		if (app.getActiveMode() == 8) {
			list.addCommand(openCommand);
		} else if (app.getActiveMode() == 7) {
			list.addCommand(saveToCommand);
		}
		list.addCommand(backCommand);
		list.addCommand(thumbnailsCommand);
		list.addCommand(selectCommand);
	}

	public void removeListCommands() {
		list.removeCommand(openCommand);
		list.removeCommand(saveToCommand);
	}

	public void removeScreenCommands() {
		screen.removeCommand(selectCommand);
		screen.removeCommand(backCommand);
		screen.removeCommand(listCommand);
		screen.removeCommand(saveToCommand);
		screen.removeCommand(openCommand);
	}

	/**
	 * Modes 1 and 2 drop the bluebox or morph commands, and mode 0 drops all commands. Modes 3, 4,
	 * 6, 7 and 8 drop all commands, then apply the first that fits of bluebox, morph or collage.
	 * Mode 5 updates the collage commands, and any other mode does nothing.
	 */
	public void refreshForMode() {
		switch (app.getActiveMode()) {
		case 1:
			app.removeBlueboxCommands();
			break;

		case 2:
			app.removeMorphCommands();
			break;

		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
			app.removeAllCommands();
			if (app.blueboxMode) {
				app.removeBlueboxCommands();
				break;
			}
			if (app.morphMode) {
				app.removeMorphCommands();
				break;
			}
			if (app.collageMode) {
				app.collageScreen.updateCommands();
			}
			break;

		case 5:
			app.collageScreen.updateCommands();
			break;

		case 0:
			app.removeAllCommands();
			break;
		}
	}

	/**
	 * Reads the 44 bytes after the two tag bytes, so buffer offsets 16 and 20 are file offsets 18
	 * and 22, both little-endian 32-bit. The sizes are written before the check, and only values
	 * of at least 1 set fileType 3.
	 */
	private void readBmpHeader() throws Exception {
		if (imageStream.read(headerBuffer, 0, 44) != 44) {
			return;
		}
		app.sourceWidth = app.photoWidth = readInt32LE(headerBuffer, 16);
		app.sourceHeight = app.photoHeight = readInt32LE(headerBuffer, 20);
		if (app.photoWidth < 1 || app.photoHeight < 1) {
			return;
		}
		fileType = (byte) 3;
		return;
	}

	/**
	 * Reads the 11 bytes after the two tag bytes. The first four must match one of the signatures;
	 * width and height are then little-endian 16-bit values at buffer offsets 4 and 6, which are
	 * file offsets 6 and 8.
	 */
	private void readGifHeader() throws Exception {
		if (imageStream.read(headerBuffer, 0, 11) != 11) {
			return;
		}
		if ((!matchBytes(headerBuffer, 0, gif89Signature, 0, 4))
				&& (!matchBytes(headerBuffer, 0, gif87Signature, 0, 4))) {
			return;
		}
		app.sourceWidth = app.photoWidth = readUInt16LE(headerBuffer, 4);
		app.sourceHeight = app.photoHeight = readUInt16LE(headerBuffer, 6);
		fileType = (byte) 1;
		return;
	}

	/**
	 * Walks segments after the two start bytes, reading a big-endian 2-byte marker and 2-byte
	 * length for each. A marker without 0xff in its high byte stops the walk. For 0xffe0 the
	 * length must be at least 14; 12 bytes are read and length - 14 skipped.
	 */
	private void readJpegHeader() throws Exception {
		while (!EditorApp.stateMachine.isAbortRequested()) {
			if (imageStream.read(headerBuffer, 0, 4) != 4) {
				return;
			}
			int marker = readUInt16BE(headerBuffer, 0);
			int length = readUInt16BE(headerBuffer, 2);
			if ((marker & 0xff00) != 0xff00) {
				return;
			}
			if (marker == 0xffe0) {
				if (length < 14) {
					return;
				}
				if (imageStream.read(headerBuffer, 0, 12) != 12) {
					return;
				}
				skipBytes(length - 14);
			} else {
				// Markers from 0xffc0 to 0xffcf, except 0xffc4 and 0xffc8, end the walk. Of their
				// next 6 bytes, height is at offset 1 and width at offset 3.
				if (marker >= 0xffc0 && marker <= 0xffcf && marker != 0xffc4
						&& marker != 0xffc8) {
					if (imageStream.read(headerBuffer, 0, 6) != 6) {
						return;
					}
					fileType = (byte) 0;
					app.sourceWidth = app.photoWidth = readUInt16BE(headerBuffer, 3);
					app.sourceHeight = app.photoHeight = readUInt16BE(headerBuffer, 1);
					return;
				}
				// The length includes its own two bytes, so a length of 16 skips 14 bytes.
				skipBytes(length - 2);
			}
			// Each step yields the thread, and the loop ends once the state machine requests an
			// abort.
			Thread.yield();
		}
		return;
	}

	/**
	 * Reads 24 bytes after the first two. Buffer bytes 0 to 5 must match pngSignatureTail; width
	 * and height are then big-endian 32-bit values at buffer offsets 14 and 18, which are file
	 * offsets 16 and 20.
	 */
	private void readPngHeader() throws Exception {
		if (imageStream.read(headerBuffer, 0, 24) != 24) {
			return;
		}
		if (!matchBytes(headerBuffer, 0, pngSignatureTail, 0, 6)) {
			return;
		}
		fileType = (byte) 2;
		app.sourceWidth = app.photoWidth = readInt32BE(headerBuffer, 14);
		app.sourceHeight = app.photoHeight = readInt32BE(headerBuffer, 18);
		return;
	}

	/**
	 * Compares length bytes pairwise, starting at the two offsets. A length of 0 always matches.
	 */
	private boolean matchBytes(byte[] data, int offset, byte[] pattern, int patternOffset, int length) {
		int i = offset;
		int n = patternOffset;
		for (int remaining = length; remaining-- > 0;) {
			if (data[i++] != pattern[n++]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Puts the most significant byte first, so bytes 00 00 01 40 give 320.
	 */
	private int readInt32BE(byte[] bytes, int offset) {
		int b0 = bytes[offset] & 0xff;
		int b1 = bytes[(offset + 1)] & 0xff;
		int b2 = bytes[(offset + 2)] & 0xff;
		int b3 = bytes[(offset + 3)] & 0xff;
		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	/**
	 * Puts the least significant byte first, so bytes 40 01 00 00 give 320.
	 */
	private int readInt32LE(byte[] bytes, int offset) {
		int b3 = bytes[(offset + 3)] & 0xff;
		int b2 = bytes[(offset + 2)] & 0xff;
		int b1 = bytes[(offset + 1)] & 0xff;
		int b0 = bytes[offset] & 0xff;
		return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
	}

	/**
	 * The high byte comes first, so 0x01 0xE0 gives 480.
	 */
	private int readUInt16BE(byte[] bytes, int offset) {
		int high = bytes[offset] & 0xff;
		int low = bytes[(offset + 1)] & 0xff;
		return (high << 8) + low;
	}

	/**
	 * The low byte comes first, so 0xE0 0x01 gives 480.
	 */
	private int readUInt16LE(byte[] bytes, int offset) {
		int low = bytes[offset] & 0xff;
		int high = bytes[(offset + 1)] & 0xff;
		return (high << 8) + low;
	}

	/**
	 * Reads one byte at a time into headerBuffer[0]; a count of zero or less skips nothing.
	 */
	private void skipBytes(int count) throws Exception {
		for (int j = 0; j < count; j++) {
			imageStream.read(headerBuffer, 0, 1);
		}

	}

    /**
     * Returns true at the first character that equals any entry of EditorApp.reservedChars. An
     * empty name gives false.
     */
    public boolean containsReservedChar(String name)
    {
        int count = name.length();
        char chars[] = new char[count];
        name.getChars(0, count, chars, 0);
        for(int j = 0; j < count; j++)
        {
            for(int k = 0; k < EditorApp.reservedChars.length; k++)
            {
                if(chars[j] == EditorApp.reservedChars[k])
                {
                    chars = null;
                    return true;
                }
            }

        }

        chars = null;
        return false;
    }

	public boolean containsEntry(String name) throws Exception {
		Enumeration enumeration = null;
		FileConnection dir = null;
		boolean found = false;
		try {
			app.clearText();
			app.appendText("file:///");
			dir = (FileConnection) Connector
					.open(app.appendText(app.saveDir));
			enumeration = dir.list();
			while (enumeration.hasMoreElements()) {
				String entry = enumeration.nextElement().toString();
				if (entry.equals(name)) {
					found = true;
					break;
				}
			}
		} finally {
			dir.close();
			dir = null;
			enumeration = null;
		}
		return found;
	}

	/**
	 * Mirrors the picture's subfolders under the base memo folder, one segment per loop.
	 * 'Trips/Summer/' creates imagememos/Trips/ and then imagememos/Trips/Summer/. On any failure
	 * the recorder folder falls back to the base memo folder.
	 */
	public void prepareMemoDir() {
		app.recorder.folder = getMemoDirPath();
		try {
			while (relativePath.lastIndexOf('/') > 0) {
				memoPath = String.valueOf(String.valueOf(memoPath))
						.concat(String
								.valueOf(String.valueOf(relativePath
										.substring(0, relativePath.indexOf('/')))));
				memoPath = String.valueOf(String.valueOf(memoPath)).concat("/");
				if (!openAndExists(memoPath)) {
					createDir(memoPath);
				}
				relativePath = relativePath.substring(
						relativePath.indexOf('/') + 1,
						relativePath.lastIndexOf('/') + 1);
			}
		} catch (Exception ex) {
			app.recorder.folder = String.valueOf(String.valueOf(picturesDir))
					.concat("imagememos/");
		}
	}

	/**
	 * Looks in the memo folder for the picture's name with its last four characters replaced by
	 * '.amr', so 'photo.jpg' looks for 'photo.amr'. If found, the recorder is activated and
	 * pointed at it; otherwise it is deactivated with a default title. The recorder folder is
	 * reset to the base afterwards, and errors are swallowed.
	 */
	public void linkMemoFile(String pictureName) {
		try {
			app.recorder.folder = getMemoDirPath();
			if (openAndExists(String.valueOf(String.valueOf((new StringBuffer(
					String.valueOf(String.valueOf(app.recorder.folder)))).append(
					pictureName.substring(0, pictureName.length() - 4)).append(".amr").toString())))) {
				app.recorder.setActive(true);
				app.recorder.setRecordPath(String.valueOf(String.valueOf((new StringBuffer(
						String.valueOf(String.valueOf(app.recorder.folder)))).append(
						pictureName.substring(0, pictureName.length() - 4)).append(".amr")
						.toString())));
				app.recorder.title = String.valueOf(String.valueOf((new StringBuffer(
						String.valueOf(String.valueOf(pictureName.substring(0, pictureName
								.length() - 4))))).append(".amr").toString()));
			} else {
				app.recorder.setActive(false);
				app.recorder.title = TextLoader.getText(69);
			}
			app.recorder.folder = String.valueOf(String.valueOf(picturesDir))
					.concat("imagememos/");
		} catch (Exception ex) {}
	}

	public String getMemoDirPath() {
		relativePath = app.recorder.getDisplayName();
		memoPath = String.valueOf(String.valueOf(picturesDir)).concat(
				"imagememos/");
		if (getCurrentRoot().equals(PhotoEditorConstants.picturesPath)) {
			relativePath = relativePath.substring(cardRootUrl
					.lastIndexOf('/'));
		} else if (hasEfsRootFlag()) {
			relativePath = relativePath.substring(efsPicturesDir
					.lastIndexOf('/'));
		} else {
			relativePath = relativePath
					.substring(picturesDir.lastIndexOf('/'));
		}
		relativePath = relativePath.substring(1,
				relativePath.lastIndexOf('/') + 1);
		return memoPath;
	}

	/**
	 * Copies the recorder's current file into the memo folder, named after app.fileName with its
	 * last four characters replaced by '.amr', and points the recorder's path and title at the
	 * copy. The source size is read before prepareMemoDir moves the shared connection. The whole
	 * file is read into one array, and an empty source gives an empty target.
	 */
	public void copyMemoFile() throws Exception {
		int size = 0;
		FileConnection source = null;
		FileConnection target = null;
		OutputStream output = null;
		byte[] data = null;
		try {
			source = (FileConnection) Connector
					.open(app.recorder.getRecordPath());
			app.recorder.inputStream = source.openInputStream();
			size = (int) source.fileSize();
			prepareMemoDir();
			app.recorder
					.setRecordPath(String
							.valueOf(String
									.valueOf((new StringBuffer(String
											.valueOf(String
													.valueOf(app.recorder.folder))))
											.append(
													app.fileName
															.substring(
																	0,
																	app.fileName
																			.length() - 4))
											.append(".amr").toString())));
			app.recorder.title = String
							.valueOf(String
									.valueOf((new StringBuffer(
											String
													.valueOf(String
															.valueOf(app.fileName
																	.substring(
																			0,
																			app.fileName
																					.length() - 4))))
											.append(".amr").toString())));
			target = (FileConnection) Connector
					.open(app.recorder.getRecordPath());
			// Deleting first lets create run, since create throws when the file already exists.
			if (target.exists())
				target.delete();
			target.create();
			output = target.openOutputStream();
			data = null;
			if (size > 0) {
				data = new byte[size];
				new DataInputStream(app.recorder.inputStream).readFully(data);
				output.write(data);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (source != null)
				source.close();
			source = null;
			if (target != null)
				target.close();
			target = null;
			if (app.recorder.inputStream != null)
				app.recorder.inputStream.close();
			app.recorder.inputStream = null;
			if (output != null)
				output.close();
			output = null;
		}
	}

	public Image loadImage(String path, int width, int height) throws Exception {
		FileConnection fc = null;
		DataInputStream dataInputStream = null;
		try {
			System.out.println("path: " + "file:///" + path);
			fc = (FileConnection) Connector.open("file:///" + path);
			dataInputStream = fc.openDataInputStream();
			byte[] buffer = new byte[(int) fc.fileSize()];
			dataInputStream.readFully(buffer);
			return Image.createImage(buffer, 0, buffer.length);
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				fc.close();
				dataInputStream.close();
			} catch (Exception ex2) {
			}
			dataInputStream = null;
		}
	}

	public boolean saveImage(Image image, String fileName, int format) throws Exception {
		FileConnection file = null;
		DataOutputStream stream = null;
		byte[] data = null;
		try {
			// format 1 selects encoder type 1, anything else encoder type 0
			if (format == 1) {
				data = ImageEncoder.createEncoder(1).encodeOffscreen(image, 0, 0, image.getWidth(), image.getHeight());
			} else {
				data = ImageEncoder.createEncoder(0).encodeOffscreen(image, 0, 0, image.getWidth(), image.getHeight());
			}
			file = (FileConnection) Connector.open("file:///" + fileName, Connector.READ_WRITE);
			if (!file.exists()) {
				file.create();
			}
			// Truncating to zero means a shorter encoding leaves none of the old file's bytes
			// behind.
			file.truncate(0);
			stream = file.openDataOutputStream();
			stream.write(data);
			return true;

		} catch (Exception ex) {
			throw ex;
		} finally {
			data = null;
			if (stream != null)
				stream.close();
			if (file != null)
				file.close();
		}
	}

	public boolean hasMemo() {
		return app.recorder.getActive();
	}

	/**
	 * Reports only whether the card root was found at start-up.
	 */
	public boolean isWritable() {
		return availableRoots[0];
	}

	public void clearCache() {
		app.canvas.imagesLoaded = false;
	}

	public void cancelLoading() {
		app.loadedPage = -1;
	}

	/**
	 * Returns 0 before the first listing.
	 */
	public int getEntryCount() {
		if (entryNames != null)
			return entryNames.length;
		else
			return 0;
	}

	/**
	 * An out-of-range index returns 'error: ' followed by the exception instead of throwing.
	 */
	public String getEntryName(int index) {
		try {
			return entryNames[index];
		} catch (Exception ex) {
			return String.valueOf(String.valueOf((new StringBuffer("error: "))
					.append(ex).toString()));
		}
	}

	public Image getEntryIcon(int index) {
		try {
			return entryIcons[index];
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * selectCommand and backCommand each make two changeState calls. listCommand and saveToCommand
	 * try one change and fall back to a second when it returns false. listCommand and
	 * thumbnailsCommand also flip the options form's view choice to match the new view. The
	 * implicit list's SELECT_COMMAND acts only while currentState is 832.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == selectCommand) {
			if (entryNames.length > 0) {
				if (app.isThumbnailView()) {
					// In thumbnail view the list's highlight is first synced to app.selectedIndex,
					// so the selection matches the thumbnail.
					list.setSelectedIndex(app.selectedIndex, true);
				}
				EditorApp.changeState((short) 833, (short) 832);
				EditorApp.changeState((short) 836, (short) 831);
			}
		} else if (command == backCommand) {
			EditorApp.changeState((short) 835, (short) 832);
			EditorApp.changeState((short) 837, (short) 831);
		} else if (command == listCommand) {
			app.clipArtMode = false;
			app.setThumbnailView(false);
			app.optionsForm.browserViewChoice.setSelectedIndex(0, false);
			app.optionsForm.browserViewChoice.setSelectedIndex(1, true);
			if (!EditorApp.changeState((short) 838, (short) 831)) {
				EditorApp.changeState((short) 830, (short) 832);
			}
		} else if (command == thumbnailsCommand) {
			app.setThumbnailView(true);
			app.optionsForm.browserViewChoice.setSelectedIndex(0, true);
			app.optionsForm.browserViewChoice.setSelectedIndex(1, false);
			app.resetSelection();
			EditorApp.changeState((short) 830, (short) 832);
		} else if (command == openCommand) {
			if (entryNames.length > 0) {
				list.setSelectedIndex(app.selectedIndex, true);
				EditorApp.changeState((short) 833, (short) 832);
			}
			
		} else if (command == saveToCommand) {
			restoreListener();
			if (!EditorApp.changeState((short) 927, (short) 831)) {
				EditorApp.changeState((short) 825, (short) 832);
			}
			
		} else if (command == List.SELECT_COMMAND) {
			switch (EditorApp.currentState) {
				case 832:
					EditorApp.changeState((short) 833, (short) 832);
					break;
			}
		}
	}
}
