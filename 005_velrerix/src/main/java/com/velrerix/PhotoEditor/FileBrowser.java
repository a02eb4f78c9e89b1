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
	public byte fileType;
	public byte[] buffer;
	private final byte[] gif87Signature = { 70, 56, 55, 97 };
	private final byte[] gif89Signature = { 70, 56, 57, 97 };
	private final byte[] pngSignatureTail = { 78, 71, 13, 10, 26, 10 };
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
	private String[] entryNames;
	private Image[] entryIcons;
	private String cardRootPath;
	private int entryCount;
	private static String[] fileExtensions = { "jpg", "png", "bmp", "gif",
			"amr" };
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
	private boolean[] availableRoots;
	private String relativePath;
	private String memoPath;

	public FileBrowser(EditorApp appRef, PhotoCanvas canvasRef) throws Exception {
		fileType = (byte) 5;
		buffer = new byte[45];
		app = appRef;
		screen = canvasRef;
		list = new List("", 3);
		list.setCommandListener(this);
		initPaths();
	}

	private void initPaths() throws Exception {
		try {
			thumbnailsCommand = new Command(TextLoader.getText(5), 1, 2);
			backCommand = new Command(TextLoader.getText(245), null, 2, 0);
			openCommand = new Command(TextLoader.getText(73), null, 1, 2);
			saveToCommand = new Command(TextLoader.getText(87), null, 1, 2);
			listCommand = new Command(TextLoader.getText(4), null, 1, 1);
			selectCommand = new Command(TextLoader.getText(3), null, 1, 1);
			connection = (FileConnection) Connector.open("file:///fs/MyStuff/Pictures/PhotoEditor/", 3);
			cardRootPath = TextLoader.getText(1);
			if (System.getProperty("contents.mmc.pictures") != null) {
				PhotoEditorConstants.picturesPath = System.getProperty("contents.mmc.pictures");
				if (!PhotoEditorConstants.picturesPath.endsWith("/"))
					PhotoEditorConstants.picturesPath = String.valueOf(String.valueOf(PhotoEditorConstants.picturesPath)).concat("/");
			}
			cardRootUrl = String.valueOf(String.valueOf("file:///")).concat(
					String.valueOf(String.valueOf(PhotoEditorConstants.picturesPath)));
			picturesDir = "file:///fs/MyStuff/Pictures/PhotoEditor/";
			picturesDir = picturesDir.endsWith("/") ? picturesDir : String.valueOf(String.valueOf(picturesDir)).concat("/");
			if (!exists2(picturesDir)) {
				picturesDir = "file:///fs/MyStuff/Pictures/";
				if (!exists2(picturesDir))
					picturesDir = "file:///fs/";
			}
			if (System.getProperty("contents.efs.pictures") != null) {
				efsPicturesDir = String.valueOf(String.valueOf("file:///"))
						.concat(String
								.valueOf(String
										.valueOf(System
												.getProperty("contents.efs.pictures"))));
				efsPicturesDir = efsPicturesDir.endsWith("/") ? efsPicturesDir : String.valueOf(String.valueOf(efsPicturesDir)).concat("/");
				if (!exists2(efsPicturesDir))
					hasEfsRoot = false;
				else
					hasEfsRoot = true;
			} else {
				efsPicturesDir = "file:///efs-pictures/";
				hasEfsRoot = false;
			}
			soundsDir = "file:///fs/Sounds/";
			soundsDir = soundsDir.endsWith("/") ? soundsDir : String.valueOf(String.valueOf(soundsDir)).concat("/");
			if (!exists2(soundsDir)) {
				soundsDir = "file:///fs/";
			}
			framesDir = String.valueOf(String.valueOf(picturesDir)).concat("Frames/");
			framesDir = framesDir.endsWith("/") ? framesDir : String.valueOf(String.valueOf(framesDir)).concat("/");
			if (!exists2(framesDir)) {
				framesDir = efsPicturesDir;
			} else {
				try {
					FileConnection file = (FileConnection) Connector.open(String.valueOf(String.valueOf(framesDir)).concat("frame_0.jpg"));
					
					if (!file.exists()) {
						//converting to jpg
						Image temp_img = Image.createImage("/res/f_0.png");
						Image temp_img_2 = Image.createImage(temp_img.getWidth(), temp_img.getHeight());
						Graphics temp_grap = temp_img_2.getGraphics();
								
						temp_grap.drawImage(temp_img, 0, 0, Graphics.LEFT | Graphics.TOP);
						this.saveImage(temp_img_2, String.valueOf(String.valueOf(this.relativize(framesDir))).concat("frame_0.jpg"), 2);
					}				
					file.close();
					file = (FileConnection) Connector.open(String.valueOf(String.valueOf(framesDir)).concat("frame_1.jpg"));
					if (!file.exists()) {
						//converting to jpg
						Image temp_img = Image.createImage("/res/f_1.png");
						Image temp_img_2 = Image.createImage(temp_img.getWidth(), temp_img.getHeight());
						Graphics temp_grap = temp_img_2.getGraphics();
								
						temp_grap.drawImage(temp_img, 0, 0, Graphics.LEFT | Graphics.TOP);
						this.saveImage(temp_img_2, String.valueOf(String.valueOf(this.relativize(framesDir))).concat("frame_1.jpg"), 2);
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
			if (!exists2(iconsDir)) {
				iconsDir = efsPicturesDir;
			}
			blueboxDir = String.valueOf(String.valueOf(picturesDir)).concat("Bluebox/");
			if (!exists2(blueboxDir)) {
				blueboxDir = efsPicturesDir;
			}
			app.recorder.folder = String.valueOf(String.valueOf(picturesDir)).concat("imagememos/");
			if (!exists2(app.recorder.folder)) {
				createDir(app.recorder.folder);
			}
			memoDir = app.recorder.folder;
			app.storageRoot = relativize(picturesDir);
			if (app.storageRoot.endsWith("/")) {
				app.storageRoot = app.storageRoot.substring(0, app.storageRoot.length() - 1);
			}
			Enumeration enumeration = FileSystemRegistry.listRoots();
			while (enumeration.hasMoreElements()) {
				String s1 = enumeration.nextElement().toString();
				if (s1.equals(PhotoEditorConstants.picturesPath)) {
					hasCardRoot = true;
				}
			}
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

	private void setCurrentRoot(String s1) {
		currentRoot = s1;
	}

	public String getCurrentRoot() {
		return currentRoot;
	}

	public boolean loadDirectory() {
		boolean flag = true;
		try {
			if (connection.exists() && connection.isDirectory()) {
				countEntries(connection.list());
				loadEntries(connection.list());
				populateList(cardRootPath, entryNames, entryIcons);
			} else {
				flag = false;
			}
		} 
		catch (Exception ex) {
			flag = false;
		}
		return flag;
	}

	private void populateList(String s1, String[] aStringFile, Image[] aImageFile) {
		try {
			String s2 = connection.getName();
			String s3;
			if (isAtRoot()) {
				if (getCurrentRoot().equals(PhotoEditorConstants.picturesPath)) {
					s3 = TextLoader.getText(181);
				} else {
					s3 = TextLoader.getText(271);
				}
			} else {
				s3 = s2.substring(0, s2.length() - 1);
			}
			list.deleteAll();
			list.setTitle(s3);
			if (!app.isLoading() || aStringFile.length <= 0)
				((Displayable) screen).setTitle(s3);
			for (int i1 = 0; i1 < aStringFile.length; i1++) {
				if (aStringFile[i1].endsWith("/")) {
					aStringFile[i1] = aStringFile[i1].substring(0, aStringFile[i1].lastIndexOf('/'));
				}
				if (aImageFile != null) {
					list.append(aStringFile[i1], aImageFile[i1]);
				} else {
					list.append(aStringFile[i1], null);
				}
			}
		} 
		catch (Exception ex) {}
	}

	private void loadEntries(Enumeration enumer) throws Exception {
		try {
			if (isAtRoot()) {
				for (int i1 = 0; i1 < availableRoots.length - 1; i1++) {
					if (availableRoots[i1])
						entryCount++;
				}

				if (availableRoots[1] && app.cameraEntryHidden)
					entryCount = entryCount > 0 ? entryCount - 1 : entryCount;
			}
			entryIcons = new Image[entryCount];
			entryNames = new String[entryCount];
			int i1 = addSpecialEntries();
			for (int i = i1; i < entryCount; i++) {
				entryNames[i] = enumer.nextElement().toString();
				setEntryIcon(entryNames[i], i);
			}
			populateIcons(i1, app.sortMode);
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	private int addSpecialEntries() {
		int i1 = 0;
		if (isAtRoot()) {
			if (availableRoots[0]) {
				if (getCurrentRoot().equals(PhotoEditorConstants.picturesPath)) {
					if (hasEfsRootFlag()) {
						entryNames[i1] = TextLoader.getText(270);
						entryIcons[i1] = app.efsIcon;
					} else {
						entryNames[i1] = TextLoader.getText(271);
						entryIcons[i1] = app.ffsIcon;
					}
				} else {
					entryNames[i1] = TextLoader.getText(181);
					entryIcons[i1] = app.mmcIcon;
				}
				i1++;
			}
			if (availableRoots[1] && !app.cameraEntryHidden) {
				entryNames[i1] = TextLoader.getText(113);
				entryIcons[i1] = app.cameraIcon;
				i1++;
			}
		}
		return i1;
	}

	boolean isAtRoot() {
		return getCurrentUrl().equals(cardRootUrl)
				|| getCurrentUrl().equals(picturesDir)
				|| getCurrentUrl().equals(efsPicturesDir);
	}

	public void handleAction(byte i1) {
		try {
			app.resetSelection();
			switch (i1) {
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

	private void setEntryIcon(String s1, int i1) throws Exception {
		try {
			if (s1.lastIndexOf('.') != -1) {
				String s2 = s1.substring(s1.lastIndexOf('.') + 1).toLowerCase();
				if (s2.equals(fileExtensions[0])) {
					entryIcons[i1] = app.jpgIcon;
				} else if (s2.equals(fileExtensions[1])) {
					entryIcons[i1] = app.pngIcon;
				} else if (s2.equals(fileExtensions[2])) {
					entryIcons[i1] = app.bmpIcon;
				} else if (s2.equals(fileExtensions[3])) {
					entryIcons[i1] = app.gifIcon;
				} else if (s2.equals(fileExtensions[4])) {
					entryIcons[i1] = app.amrIcon;
				} else {
					entryIcons[i1] = app.nullIcon;
				}
			} else {
				FileConnection file = (FileConnection) Connector.open(
							String.valueOf(String.valueOf(getCurrentUrl()))
									.concat(String.valueOf(String.valueOf(s1))));
				if (file.isDirectory()) {
					entryIcons[i1] = app.folderIcon;
				} else {
					entryIcons[i1] = app.nullIcon;
				}
				file.close();
			}
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	public boolean probeImageType(FileConnection p) {
		try {
			fileType = (byte) 5;
			imageStream = p.openInputStream();
			if (imageStream.read(buffer, 0, 2) != 2) {
				return false;
			}
			int i1 = buffer[0] & 0xff;
			int i2 = buffer[1] & 0xff;
			if (i1 == 71 && i2 == 73) {
				readGifHeader();
				if (fileType == 1) {
					return true;
				}
				return false;
			}
			if (i1 == 137 && i2 == 80) {
				readPngHeader();
				if (fileType == 2) {
					return true;
				}
				return false;
			}
			if (i1 == 255 && i2 == 216) {
				readJpegHeader();
				if (fileType == 0) {
					return true;
				}
				return false;
			}
			if (i1 == 66 && i2 == 77) {
				readBmpHeader();
				if (fileType == 3) {
					return true;
				}
				return false;
			}
			return false;

		} catch (Exception ex) {
			boolean flag = false;
			try {
				imageStream.close();
			} catch (Exception ex2) {
			}
			return flag;
		} finally {
			try {
				imageStream.close();
			} catch (Exception ex3) {
			}
		}
	}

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

	public void resetRoot() {
		if (getCurrentRoot().equals("fs/")) {
			currentDir = efsPicturesDir;
		} else {
			rootDir = cardRootUrl;
		}
	}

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

	public void resetCurrentDir() {
		if (getCurrentRoot().equals("fs/")) {
			currentDir = efsPicturesDir;
		} else {
			currentDir = cardRootUrl;
		}
	}

	public void setEfsMode(boolean flag) {
		efsMode = flag;
	}

	private boolean exists2(String url) throws Exception {
		openConnection(url);
		if (connection.exists()) {
			return true;
		}
		return false;
	}

	private void createDir(String url) throws Exception {
		openConnection(url);
		connection.mkdir();
	}

	public boolean tryOpenDir(String url) {
		boolean flag = true;
		try {
			openConnection(url);
		} catch (Exception ex) {
			flag = false;
		}
		return flag;
	}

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
		String s1 = getCurrentUrl();
		String path = s1.substring(s1.indexOf("fs/") != -1 ? s1.indexOf("fs/")
				: s1.indexOf("efs-pictures/") != -1 ? s1
						.indexOf("efs-pictures/") : s1.indexOf(PhotoEditorConstants.picturesPath));
		return path;
	}

	public String relativize(String s1) {
		String path = s1.substring(s1.indexOf("fs/") != -1 ? s1.indexOf("fs/")
				: s1.indexOf("efs-pictures/") != -1 ? s1
						.indexOf("efs-pictures/") : s1.indexOf(PhotoEditorConstants.picturesPath));
		return path;
	}

	public String getEntryFileName() {
		String s1 = getCurrentUrl();
		s1 = s1.substring(s1.lastIndexOf('/') + 1, s1.length());
		return s1;
	}

	public void populateIcons(int i, int i1) {
		switch (i1) {
		case 1: // '\001'
			assignIcons(entryIcons, i);
			break;

		case 0: // '\0'
			sortEntries(entryIcons, i);
			break;
		}
	}

	public void sortEntries(Image[] aImageFile, int i1) {
		int i2 = aImageFile.length;
		int j = 0;
		int i3 = isAtRoot() ? i1 : 0;
		j = i3;
        int k;
		for (k = i3; k < i2; k++) {
			if (entryNames[k].endsWith("/")) {
				swapEntries(entryNames, k, j);
				j++;
			}
		}

		for (k = j; k < i2; k++) {
			int l = k;
			for (int i4 = k; i4 < i2; i4++) {
				if (entryNames[l].toLowerCase().compareTo(entryNames[i4].toLowerCase()) > 0) {
					l = i4;
				}
			}

			swapEntries(entryNames, l, k);
		}
	}

	public void assignIcons(Image[] aImageFile, int i1) {
		Image image = null;
		int i = i1;
		int j = aImageFile.length;
		for (int k = 0; k < 6 && i < j; k++) {
			switch (k) {
			case 0: // '\0'
				image = app.folderIcon;
				break;

			case 1: // '\001'
				image = app.jpgIcon;
				break;

			case 3: // '\003'
				image = app.gifIcon;
				break;

			case 4: // '\004'
				image = app.pngIcon;
				break;

			case 2: // '\002'
				image = app.bmpIcon;
				break;

			case 5: // '\005'
				image = app.nullIcon;
				break;
			}
			int l = getCurrentUrl().equals(cardRootUrl)
					|| getCurrentUrl().equals(efsPicturesDir) ? hasCardRootFlag() && supportsVideoCapture() && app.getActiveMode() != 7 ? 2
					: !hasCardRootFlag()
					&& (!supportsVideoCapture() || app.getActiveMode() == 7) ? 0
					: 1 : 0;
			for (int i2 = l; i2 < j; i2++) {
				if (entryIcons[i2] == image) {
					swapEntries(entryNames, i2, i);
					i++;
				}
			}

		}

		image = null;
		System.gc();
	}

	public void swapEntries(String[] aStringFile, int i1, int i2) {
		Object obj = null;
		obj = aStringFile[i2];
		Image obj2 = entryIcons[i2];
		aStringFile[i2] = aStringFile[i1];
		entryIcons[i2] = entryIcons[i1];
		aStringFile[i1] = (String) obj;
		entryIcons[i1] = obj2;
		obj = null;
		obj2 = null;
	}

	private boolean tryCardRoot() {
		FileConnection obj = null;
		boolean flag = true;
		try {
			obj = (FileConnection) Connector.open(cardRootUrl);
			if (!obj.exists()) {
				cardRootUrl = String.valueOf(String.valueOf("file:///"))
						.concat(String
								.valueOf(String
										.valueOf(PhotoEditorConstants.picturesPath)));
			}
			obj.close();
			setEfsMode(false);
			setCurrentRoot(PhotoEditorConstants.picturesPath);
			resetCurrentDir();
			openConnection(cardRootUrl);
		} 
		catch (Exception ex) {
			flag = false;
		}
		return flag;
	}

	private boolean openPicturesRoot() {
		boolean flag = true;
		try {
			setEfsMode(false);
			setCurrentRoot("fs/");
			resetCurrentDir();
			openConnection(picturesDir);
		} catch (Exception ex) {
			flag = false;
		}
		return flag;
	}

	private boolean openEfsRoot() {
		boolean flag = true;
		try {
			setEfsMode(true);
			setCurrentRoot("fs/");
			resetCurrentDir();
			openConnection(efsPicturesDir);
		} 
		catch (Exception ex) {
			flag = false;
		}
		return flag;
	}

	public boolean cardRootExists() {
		boolean flag = true;
		FileConnection obj = null;
		try {
			obj = (FileConnection) Connector.open(String.valueOf(String
					.valueOf("file:///")).concat(
					String.valueOf(String.valueOf(PhotoEditorConstants.picturesPath))));
			if (!obj.exists()) {
				flag = false;
			}
			obj.close();
		} catch (Exception ex) {
			flag = false;
		}
		obj = null;
		return flag;
	}

	public short commitSelection() {
		int i1 = -1;
		String s1 = entryNames[list.getSelectedIndex()];
		try {
			if ((getCurrentRoot().equals(PhotoEditorConstants.picturesPath) && !cardRootExists())) {
				i1 = 826;
				setCurrentRoot("fs/");
				resetCurrentDir();
				openConnection(currentDir);
			}
			if (i1 == -1) {
				if (s1.equals(TextLoader.getText(181))
						&& entryIcons[list.getSelectedIndex()] == app.mmcIcon) {
					setEfsMode(false);
					if (!cardRootExists()) {
						i1 = 826;
						setCurrentRoot("fs/");
						resetCurrentDir();
						openConnection(currentDir);
					} else if (!tryCardRoot()) {
						i1 = 826;
					} else {
						i1 = 834;
					}
				} else if (s1.equals(TextLoader.getText(271))
						&& entryIcons[list.getSelectedIndex()] == app.ffsIcon) {
					openPicturesRoot();
					i1 = 834;
				} else if (s1.equals(TextLoader.getText(270))
						&& entryIcons[list.getSelectedIndex()] == app.efsIcon) {
					openEfsRoot();
					i1 = 834;
				} else if (s1.equals(TextLoader.getText(113))
						&& entryIcons[list.getSelectedIndex()] == app.cameraIcon) {
					i1 = 650;
				} else {
					FileConnection obj = (FileConnection) Connector
							.open(String
									.valueOf(String.valueOf((new StringBuffer(
											String.valueOf(String
													.valueOf(getCurrentUrl()))))
											.append(
													String
															.valueOf(String
																	.valueOf(s1)))
											.toString())));
					if (obj.isDirectory()) {
						openConnection(String
								.valueOf(String
										.valueOf((new StringBuffer(String
												.valueOf(String
														.valueOf(getCurrentUrl()))))
												.append(
														String
																.valueOf(String
																		.valueOf(s1)))
												.toString())));
						i1 = 834;
					} else if (app.getActiveMode() == 7) {
						app.openFile(obj);
						i1 = 824;
						restoreListener();
					} else if (probeImageType(obj)
							&& app.getActiveMode() != 8) {
						openConnection(String
								.valueOf(String
										.valueOf((new StringBuffer(String
												.valueOf(String
														.valueOf(getCurrentUrl()))))
												.append(
														String
																.valueOf(String
																		.valueOf(s1)))
												.toString())));
						i1 = 566;
						restoreListener();
					} else if (isAmrFile(obj)) {
						try {
							openConnection(String
									.valueOf(String
											.valueOf((new StringBuffer(String
													.valueOf(String
															.valueOf(getCurrentUrl()))))
													.append(
															String
																	.valueOf(String
																			.valueOf(s1)))
													.toString())));
							app.recorder.setTitle(s1);
							app.recorder.setRecordPath(getCurrentUrl());
							app.recorder.setActive(true);
							copyMemoFile();
							i1 = 38;
						}
						catch (Exception ex) {
							app.recorder.setActive(false);
							i1 = 821;
						}
						restoreListener();
						app.mainMenu.updateCommands();
					} else {
						i1 = 821;
					}
					obj.close();
				}
			}
		} catch (Exception ex) {
			i1 = -1;
		}
		s1 = null;
		removeListCommands();
		removeScreenCommands();
		return (short) i1;
	}

	private boolean isAmrFile(FileConnection s1) {
		boolean flag = false;
		if (app.getActiveMode() == 8
				&& s1.getName().toLowerCase().endsWith("amr")) {
			flag = true;
		}
		return flag;
	}

	private void restoreListener() {
		if (app.collageMode) {
			((Displayable) screen).setCommandListener(app.collageScreen);
		} else {
			((Displayable) screen).setCommandListener(app);
		}
		removeScreenCommands();
	}

	public String describeFile(FileConnection p) throws Exception {
		String s1 = String.valueOf(TextLoader.getText(99) + ":").concat(
				String.valueOf(String.valueOf(p.getName())));
		float f1 = (float) p.fileSize() / 1024F;
		app.clearText();
		app.appendText(s1);
		app.appendText("\n");
		app.appendText(TextLoader.getText(50));
		app.appendText(": ");
		app.appendText(Float.toString(f1));
		s1 = app.appendText(" KB");
		Date date = new Date(p.lastModified());
		app.modifiedDate = date.toString().substring(0, 16);
		app.clearText();
		app.appendText(s1);
		app.appendText("\n");
		app.appendText(TextLoader.getText(100));
		app.appendText(" : ");
		s1 = app.appendText(app.modifiedDate);
		date = null;
		return s1;
	}

	public String describeCurrent() throws Exception {
		try {
			return describeFile(connection);
		} 
		catch (Exception ex) {
			throw ex;
		}
	}

	public void deleteCurrentMemo() throws Exception {
		if (exists2(app.recorder.getRecordPath())) {
			connection.delete();
		}
	}

	public short navigateTo(int i1) {
		int j = -1;
		int k = -1;
		String s1 = getCurrentUrl();
		try {
			if (s1.equals(cardRootUrl) || s1.equals(efsPicturesDir)
					|| s1.equals(picturesDir) || s1.equals(soundsDir)
					|| (i1 == 1 && s1.equals(blueboxDir))
					|| (i1 == 4 && s1.equals(iconsDir))
					|| (i1 == 3 && s1.equals(framesDir))
					|| (i1 == 8 && s1.equals(app.recorder.folder))) {
				switch (i1) {
				case 1:
					k = 822;
					break;

				case 2:
					k = 823;
					app.mainMenu.updateCommands();
					break;

				case 4:
				case 3:
				case 6:
					app.emailMode = app.bluetoothMode = app.bluetoothMode = app.mmsMode = false;
					k = 696;
					app.getDisplay().setCurrent(app.mainMenu);
					app.mainMenu.updateCommands();
					break;

				case 7:
					k = 824;
					break;

				case 8:
					app.wallpaperMode = false;
					k = 901;
					app.getDisplay().setCurrent(app.mainMenu);
					app.mainMenu.updateCommands();
					break;

				case 5:
					k = 867;
					app.mainMenu.updateCommands();
					break;

				default:
					k = 158;
					break;
				}
				restoreListener();
			} else {
				if (connection.isDirectory()) {
					String s2 = s1.substring(0, s1.lastIndexOf('/'));
					openConnection(s2.substring(0, s2.lastIndexOf('/') + 1));
				} else {
					openConnection(s1.substring(0, s1.lastIndexOf('/') + 1));
				}
				k = 834;
			}
		} catch (Exception ex) {
			k = -1;
		}
		j = k;
		removeListCommands();
		removeScreenCommands();
		return (short) j;
	}

	public void setupScreenCommands() {
		if (app.getActiveMode() == 8) {
			((Displayable) screen).addCommand(openCommand);
		} else if (app.getActiveMode() == 7) {
			((Displayable) screen).addCommand(saveToCommand);
		} else {
			((Displayable) screen).addCommand(selectCommand);
		}
		((Displayable) screen).addCommand(backCommand);
		((Displayable) screen).addCommand(listCommand);
		((Displayable) screen).setCommandListener(this);
	}

	public void setupListCommands() {
		removeListCommands();
		if (app.getActiveMode() == 8) {
			((Displayable) list).addCommand(openCommand);
		} else if (app.getActiveMode() == 7) {
			((Displayable) list).addCommand(saveToCommand);
		}
		((Displayable) list).addCommand(backCommand);
		((Displayable) list).addCommand(thumbnailsCommand);
		((Displayable) list).addCommand(selectCommand);
	}

	public void removeListCommands() {
		list.removeCommand(openCommand);
		list.removeCommand(saveToCommand);
	}

	public void removeScreenCommands() {
		((Displayable) screen).removeCommand(selectCommand);
		((Displayable) screen).removeCommand(backCommand);
		((Displayable) screen).removeCommand(listCommand);
		((Displayable) screen).removeCommand(saveToCommand);
		((Displayable) screen).removeCommand(openCommand);
	}

	public void refreshForMode() {
		switch (app.getActiveMode()) {
		case 1: // '\001'
			app.removeSelectCommands();
			break;

		case 2: // '\002'
			app.removeListCommands();
			break;

		case 3: // '\003'
		case 4: // '\004'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
			app.removeAllCommands();
			if (app.selectMode) {
				app.removeSelectCommands();
				break;
			}
			if (app.pickMode) {
				app.removeListCommands();
				break;
			}
			if (app.collageMode) {
				app.collageScreen.updateCommands();
			}
			break;

		case 5: // '\005'
			app.collageScreen.updateCommands();
			break;

		case 0: // '\0'
			app.removeAllCommands();
			break;
		}
	}

	private void readBmpHeader() throws Exception {
		if (imageStream.read(buffer, 0, 44) != 44) {
			return;
		}
		app.sourceWidth = app.photoWidth = readInt32LE(buffer, 16);
		app.sourceHeight = app.photoHeight = readInt32LE(buffer, 20);
		if (app.photoWidth < 1 || app.photoHeight < 1) {
			return;
		}
		fileType = (byte) 3;
		return;
	}

	private void readGifHeader() throws Exception {
		if (imageStream.read(buffer, 0, 11) != 11) {
			return;
		}
		if ((!matchBytes(buffer, 0, gif89Signature, 0, 4))
				&& (!matchBytes(buffer, 0, gif87Signature, 0, 4))) {
			return;
		}
		app.sourceWidth = app.photoWidth = readUInt16LE(buffer, 4);
		app.sourceHeight = app.photoHeight = readUInt16LE(buffer, 6);
		fileType = (byte) 1;
		return;
	}

	private void readJpegHeader() throws Exception {
		while (!EditorApp.stateMachine.isRunning()) {
			if (imageStream.read(buffer, 0, 4) != 4) {
				return;
			}
			int i1 = readUInt16BE(buffer, 0);
			int j = readUInt16BE(buffer, 2);
			if ((i1 & 0xff00) != 0xff00) {
				return;
			}
			if (i1 == 0xffe0) {
				if (j < 14) {
					return;
				}
				if (imageStream.read(buffer, 0, 12) != 12) {
					return;
				}
				skipBytes(j - 14);
			} else {
				if (i1 >= 0xffc0 && i1 <= 0xffcf && i1 != 0xffc4
						&& i1 != 0xffc8) {
					if (imageStream.read(buffer, 0, 6) != 6) {
						return;
					}
					fileType = (byte) 0;
					app.sourceWidth = app.photoWidth = readUInt16BE(buffer, 3);
					app.sourceHeight = app.photoHeight = readUInt16BE(buffer, 1);
					return;
				}
				skipBytes(j - 2);
			}
			Thread.yield();
		}
		return;
	}

	private void readPngHeader() throws Exception {
		if (imageStream.read(buffer, 0, 24) != 24) {
			return;
		}
		if (!matchBytes(buffer, 0, pngSignatureTail, 0, 6)) {
			return;
		}
		fileType = (byte) 2;
		app.sourceWidth = app.photoWidth = readInt32BE(buffer, 14);
		app.sourceHeight = app.photoHeight = readInt32BE(buffer, 18);
		return;
	}

	private boolean matchBytes(byte[] bytes1, int j, byte[] bytes2, int k, int l) {
		int j1 = j;
		int k1 = k;
		for (int l1 = l; l1-- > 0;) {
			if (bytes1[j1++] != bytes2[k1++]) {
				return false;
			}
		}

		return true;
	}

	private int readInt32BE(byte[] bytes, int i1) {
		int j = bytes[i1] & 0xff;
		int k = bytes[(i1 + 1)] & 0xff;
		int l = bytes[(i1 + 2)] & 0xff;
		int i2 = bytes[(i1 + 3)] & 0xff;
		return (j << 24) + (k << 16) + (l << 8) + i2;
	}

	private int readInt32LE(byte[] bytes, int i1) {
		int j = bytes[(i1 + 3)] & 0xff;
		int k = bytes[(i1 + 2)] & 0xff;
		int l = bytes[(i1 + 1)] & 0xff;
		int i2 = bytes[i1] & 0xff;
		return (j << 24) + (k << 16) + (l << 8) + i2;
	}

	private int readUInt16BE(byte[] bytes, int i1) {
		int j = bytes[i1] & 0xff;
		int k = bytes[(i1 + 1)] & 0xff;
		return (j << 8) + k;
	}

	private int readUInt16LE(byte[] bytes, int i1) {
		int j = bytes[i1] & 0xff;
		int k = bytes[(i1 + 1)] & 0xff;
		return (k << 8) + j;
	}

	private void skipBytes(int i1) throws Exception {
		for (int j = 0; j < i1; j++) {
			imageStream.read(buffer, 0, 1);
		}

	}

    public boolean containsReservedChar(String s1)
    {
        int i1 = s1.length();
        char ac[] = new char[i1];
        s1.getChars(0, i1, ac, 0);
        for(int j = 0; j < i1; j++)
        {
            for(int k = 0; k < EditorApp.separatorChars.length; k++)
            {
                if(ac[j] == EditorApp.separatorChars[k])
                {
                    ac = null;
                    return true;
                }
            }

        }

        ac = null;
        return false;
    }

	public boolean containsEntry(String s1) throws Exception {
		Enumeration enumeration = null;
		FileConnection localFileConnection = null;
		boolean bool = false;
		try {
			app.clearText();
			app.appendText("file:///");
			localFileConnection = (FileConnection) Connector
					.open(app.appendText(app.saveDir));
			enumeration = localFileConnection.list();
			while (enumeration.hasMoreElements()) {
				String str = enumeration.nextElement().toString();
				if (str.equals(s1)) {
					bool = true;
					break;
				}
			}
		} finally {
			localFileConnection.close();
			localFileConnection = null;
			enumeration = null;
		}
		return bool;
	}

	public void prepareMemoDir() {
		app.recorder.folder = getMemoDirPath();
		try {
			while (relativePath.lastIndexOf('/') > 0) {
				memoPath = String.valueOf(String.valueOf(memoPath))
						.concat(String
								.valueOf(String.valueOf(relativePath
										.substring(0, relativePath.indexOf('/')))));
				memoPath = String.valueOf(String.valueOf(memoPath)).concat("/");
				if (!exists2(memoPath)) {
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

	public void linkMemoFile(String s1) {
		try {
			app.recorder.folder = getMemoDirPath();
			if (exists2(String.valueOf(String.valueOf((new StringBuffer(
					String.valueOf(String.valueOf(app.recorder.folder)))).append(
					s1.substring(0, s1.length() - 4)).append(".amr").toString())))) {
				app.recorder.setActive(true);
				app.recorder.setRecordPath(String.valueOf(String.valueOf((new StringBuffer(
						String.valueOf(String.valueOf(app.recorder.folder)))).append(
						s1.substring(0, s1.length() - 4)).append(".amr")
						.toString())));
				app.recorder.title = String.valueOf(String.valueOf((new StringBuffer(
						String.valueOf(String.valueOf(s1.substring(0, s1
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

	public void copyMemoFile() throws Exception {
		int i1 = 0;
		FileConnection localFileConnection1 = null;
		FileConnection localFileConnection2 = null;
		OutputStream localOutputStream = null;
		byte[] arrayOfByte = null;
		try {
			localFileConnection1 = (FileConnection) Connector
					.open(app.recorder.getRecordPath());
			app.recorder.inputStream = localFileConnection1.openInputStream();
			i1 = (int) localFileConnection1.fileSize();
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
			localFileConnection2 = (FileConnection) Connector
					.open(app.recorder.getRecordPath());
			if (localFileConnection2.exists())
				localFileConnection2.delete();
			localFileConnection2.create();
			localOutputStream = localFileConnection2.openOutputStream();
			arrayOfByte = null;
			if (i1 > 0) {
				arrayOfByte = new byte[i1];
				new DataInputStream(app.recorder.inputStream).readFully(arrayOfByte);
				localOutputStream.write(arrayOfByte);
			}
		} catch (Exception localException) {
			throw localException;
		} finally {
			if (localFileConnection1 != null)
				localFileConnection1.close();
			localFileConnection1 = null;
			if (localFileConnection2 != null)
				localFileConnection2.close();
			localFileConnection2 = null;
			if (app.recorder.inputStream != null)
				app.recorder.inputStream.close();
			app.recorder.inputStream = null;
			if (localOutputStream != null)
				localOutputStream.close();
			localOutputStream = null;
		}
	}

	public Image loadImage(String s1, int i1, int j) throws Exception {
		FileConnection fc = null;
		DataInputStream dataInputStream = null;
		try {
			System.out.println("path: " + "file:///" + s1);
			fc = (FileConnection) Connector.open("file:///" + s1);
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
			file = (FileConnection) Connector.open("file:///" + fileName, 3);
			if (!file.exists()) {
				file.create();
			}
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

	public boolean hasFiles() {
		return app.recorder.getActive();
	}

	public boolean isWritable() {
		return availableRoots[0];
	}

	public void clearCache() {
		app.canvas.imagesLoaded = false;
	}

	public void cancelLoading() {
		app.loadedPage = -1;
	}

	public int getEntryCount() {
		if (entryNames != null)
			return entryNames.length;
		else
			return 0;
	}

	public String getEntryName(int i1) {
		try {
			return entryNames[i1];
		} catch (Exception ex) {
			return String.valueOf(String.valueOf((new StringBuffer("error: "))
					.append(ex).toString()));
		}
	}

	public Image getEntryIcon(int i1) {
		try {
			return entryIcons[i1];
		} catch (Exception ex) {
			return null;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == selectCommand) {
			if (entryNames.length > 0) {
				if (app.isLoading()) {
					list.setSelectedIndex(app.selectedIndex, true);
				}
				EditorApp.changeState((short) 833, (short) 832);
				EditorApp.changeState((short) 836, (short) 831);
			}
		} else if (command == backCommand) {
			EditorApp.changeState((short) 835, (short) 832);
			EditorApp.changeState((short) 837, (short) 831);
		} else if (command == listCommand) {
			app.bluetoothMode = false;
			app.setLoading(false);
			app.optionsForm.unitChoice.setSelectedIndex(0, false);
			app.optionsForm.unitChoice.setSelectedIndex(1, true);
			if (!EditorApp.changeState((short) 838, (short) 831)) {
				EditorApp.changeState((short) 830, (short) 832);
			}
		} else if (command == thumbnailsCommand) {
			app.setLoading(true);
			app.optionsForm.unitChoice.setSelectedIndex(0, true);
			app.optionsForm.unitChoice.setSelectedIndex(1, false);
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
