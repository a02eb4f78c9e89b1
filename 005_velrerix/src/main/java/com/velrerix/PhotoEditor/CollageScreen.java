/*
 * Runs a collage mode in which the user picks one of three fixed layouts, moves a selection
 * between the layout's regions and fills a region with an image scaled to cover it. Layouts are
 * defined on a 320x320 grid. computeRegions maps them to screen pixels for drawing outlines, while
 * image placement, navigation and clipping use the grid coordinates directly. Each picture is
 * drawn into the shared EditorApp.bitmap, which is copied into the editor buffer and repainted as
 * the preview. Commands from the canvas, list, form and alert all come back to this object and are
 * turned into EditorApp.changeState calls, often chosen by EditorApp.currentState. A save form
 * with a file name and a jpg/png choice is also built here.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Listens for commands on the canvas, list, form and alert, and for item commands on the save
 * form's fields, so one object handles every control of the mode.
 */
public class CollageScreen implements CommandListener, ItemCommandListener {

	private EditorApp app;

	private Display display;

	private PhotoCanvas canvas;

	Form form;

	Alert alert;

	/**
	 * When true and the previewed region is selected, undo is offered instead of rotate. A
	 * successful undo clears it again.
	 */
	private boolean enabled;

	List list;

	String[] layoutNames;

	StringItem textItem;
	private StringItem saveToItem;
	public TextField fileNameField;

	ChoiceGroup formatGroup;

	// Variables for defining and managing the regions layout
	private int regionCount;

	// Currently selected region.
	byte selected = 0;

	// Region that currently holds a preview.
	public byte previewIndex = -1;

	public String[] formats;

	// Region layouts on a 320x320 grid.
	private int[][][] layouts;

	/**
	 * Only list selection sets this: 0, 1 or 2.
	 */
	private byte layoutIndex;

	// Regions of the current layout scaled to the screen.
	private int[][] regions;

	private int screenWidth;

	private int screenHeight;

	// Image size before scaling.
	private int origWidth = 0;

	private int origHeight = 0;

	// Scaled image dimensions.
	private int scaledWidth = 0;

	private int scaledHeight = 0;

	// Maximum dimensions to fit on region.
	private int maxWidth = 0;

	private int maxHeight = 0;

	Command okCommand;

	Command backCommand;

	Command helpCommand;

	Command startOverCommand;

	Command exitCommand;

	Command useCommand;

	Command doneCommand;

	Command selectCommand;

	Command listCommand;

	Command undoCommand; // when region is to be reapplied.

	Command undoPickCommand;

	Command continueCommand;

	Command itemSaveCommand;

	Command toggleFormatCommand;

	Command confirmCommand;

	Command cancelAlertCommand;

	Command rotateCommand; // rotates or flips the picture in the selected region.
	
	String selectedItem=null;

	/**
	 * Captures the canvas size once, and computeRegions later scales with these cached values.
	 */
	public CollageScreen(EditorApp app) {

		this.app = app;
		display = app.getDisplay();
		canvas = app.getCanvas();
		canvas.setCommandListener(this);

		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();

		createItems();
	}

	// Creates the commands, layouts and screen items.
	private void createItems() {
		createCommands();
		// The order here is LAYOUT_1, LAYOUT_2, LAYOUT_3. commandAction maps each label back to
		// its layoutIndex by string comparison.
		layoutNames = new String[] { TextLoader.getText(244),/*LAYOUT_1*/
		TextLoader.getText(233),/*LAYOUT_2*/
		TextLoader.getText(243) };/*LAYOUT_3*/
		

		// layouts is a three dimensional array. The first dimension specifies
		// the
		// layout, the second dimension specifies the region within a layout,
		// and
		// the third dimension has the four coordinates.
		layouts = new int[][][] {				
        //layout 1                    
		{ { 0, 0, 120, 80 }, { 120, 0, 100, 80 }, { 220, 0, 100, 80 }, { 0, 80, 80, 100 }, { 80, 80, 160, 180 }, { 240, 80, 80, 180 }, { 0, 180, 80, 80 }, { 0, 260, 100, 60 }, { 100, 260, 220, 60 } }, 
		//layout 2
		{ { 0, 0, 120, 100 }, { 120, 0, 120, 100 }, { 240, 0, 80, 100 }, { 0, 100, 160, 120 }, { 160, 100, 160, 120 }, { 0, 220, 120, 100 }, { 120, 220, 200, 100 } }, 
		//layout 3
		{ { 0, 0, 220, 90 }, { 220, 0, 100, 210 }, { 0, 90, 100, 230 }, { 100, 90, 120, 120 }, { 100, 210, 220, 110 } }
        };
		

		form = new Form("");
		list = new List("", List.IMPLICIT);
		alert = new Alert("");
		
		textItem = new StringItem("", "");		
		// Its 57-character limit is raised to 100 each time createForm builds the save form.
		fileNameField = new TextField("", "", 57, TextField.ANY);

		// Index 0 is jpg and index 1 is png. createForm resets the choice to 0 and the toggle
		// command flips between the two.
		formats = new String[] { "jpg", "png" };
		formatGroup
				= new ChoiceGroup(TextLoader.getText(84), Choice.POPUP,
						formats, null);
		saveToItem = new StringItem(TextLoader.getText(87), "");
	}

	private void createCommands() {
		okCommand = new Command(TextLoader.getText(179), Command.SCREEN, 1);
		backCommand = new Command(TextLoader.getText(245), null,Command.BACK,24);
	   
		helpCommand = new Command(TextLoader.getText(6), Command.SCREEN, 16);
		
		exitCommand = new Command(TextLoader.getText(238), null,Command.EXIT,17);
		startOverCommand = new Command(TextLoader.getText(115), null,Command.SCREEN, 6);
		useCommand = new Command(TextLoader.getText(114), null,Command.OK,2);
		doneCommand = new Command(TextLoader.getText(49), null,Command.OK,2);
		selectCommand = new Command(TextLoader.getText(3), null,Command.SCREEN, 3);
		listCommand = new Command(TextLoader.getText(4), null,Command.SCREEN, 4);
	

		// Shares its label with undoPickCommand but has a different type. commandAction tells the
		// two apart by identity.
		undoCommand = new Command(TextLoader.getText(178), null, Command.SCREEN, 0);
		undoPickCommand = new Command(TextLoader.getText(178), null, Command.CANCEL, 1);
		continueCommand = new Command(TextLoader.getText(75), null,Command.SCREEN, 1);
		
		itemSaveCommand = new Command(TextLoader.getText(85), null,Command.SCREEN, 4);
		toggleFormatCommand = new Command(TextLoader.getText(88), null,Command.SCREEN, 2);
		confirmCommand = new Command(TextLoader.getText(90), Command.OK, 1);
		cancelAlertCommand = new Command(TextLoader.getText(91), Command.CANCEL,2);
		rotateCommand = new Command(TextLoader.getText(7), null,Command.SCREEN, 1);
	}

	/**
	 * Entries ending in '/' lose that final slash in the caller's own array, so "photos/" is
	 * stored and shown as "photos". A non-null imgArray must be at least as long as choices. Any
	 * exception is swallowed, which can leave the list partly filled.
	 */
	public void showListWithImages(String title, String[] choices,
			Image[] imgArray) {
		try {
			removeListCommands();
			list.deleteAll();

			list.setTitle(title);

			for (int i = 0; i < choices.length; i++) {
				if(choices[i].endsWith("/")) choices[i]=choices[i].substring(0,choices[i].lastIndexOf('/'));
				if (imgArray != null) {
					list.append(choices[i],imgArray[i]);
				} else {
					list.append(choices[i], null);
				}
			}

			list.setCommandListener(this);
			addListCommands();
		} catch (Exception e) {			
		}
	}

	/**
	 * Scales each grid region by screen/320 and truncates, then nudges edges so rounding leaves no
	 * one-pixel seams. With a width of 230 (scale 0.71875), layout 1 gives region 0 a width of 86
	 * and region 1 a width of 71 at x 86. Region 2's x truncates to 158, but 86+71 is 157, so it
	 * is snapped to 157. The x check compares only with the previous region in array order and
	 * skips regions whose x is not greater, such as the start of a new row.
	 */
	private void computeRegions() {
		// Compute the regions of the current layout for the screen resolution.
		int next = 0, last = 0;
		regionCount = layouts[layoutIndex].length;

		regions = new int[layouts[layoutIndex].length][4];
		float scaleX = (float) screenWidth / 320;
		float scaleY = (float) screenHeight / 320;

		for (int i = 0; i < layouts[layoutIndex].length; i++) {

			regions[i][0] = (int) (layouts[layoutIndex][i][0] * scaleX);
			regions[i][1] = (int) (layouts[layoutIndex][i][1] * scaleY);
			regions[i][2] = (int) (layouts[layoutIndex][i][2] * scaleX);
			regions[i][3] = (int) (layouts[layoutIndex][i][3] * scaleY);

			// Adjust for mismatches with the previous region.
			if (regions[i][0] != last + next && regions[i][0] > last)
				regions[i][0] = last + next;

			last = regions[i][0];
			next = regions[i][2];

			// Compares against every earlier region. A top one pixel below an earlier bottom moves
			// up a pixel and the height grows by one, which keeps the bottom in place. A bottom
			// one pixel past or short of an earlier bottom is trimmed or extended by one.
			for (int j = 0; j < i; j++) {

				// Handle adjacent regions touching at lines.
				if (regions[i][1] == regions[j][1] + regions[j][3] + 1) {
					regions[i][1] = regions[j][1] + regions[j][3];
					regions[i][3] = regions[i][3] + 1;
				}

				if (regions[i][1] + regions[i][3] == (regions[j][1]
						+ regions[j][3] + 1)
						|| regions[i][1] + regions[i][3]
								== (regions[j][1] + regions[j][3] - 1)) {
					// 1 pixel overlapping or 1 pixel gap problems on scaling:
					// Overlapping, shorten. Gap, elongate.
					if (regions[i][1] + regions[i][3]
							== (regions[j][1] + regions[j][3] + 1)) {
						regions[i][3] = regions[i][3] - 1;
					} else {
						regions[i][3] = regions[i][3] + 1;
					}

				}
			}
		}
	}

	public void addListCommands() {
		
		list.addCommand(helpCommand);		
		list.addCommand(backCommand);		
	}

	/**
	 * Makes this object the canvas listener, then rebuilds the canvas command set for the current
	 * state. State 38 hands the canvas back to the app's own commands and listener. In state 856
	 * the region editing commands are shown, plus undo or rotate when the previewed region is
	 * selected. In state 858 the image pick commands are shown. Any other state changes only the
	 * listener.
	 */
	public void updateCommands() {

		canvas.setCommandListener(this);
		switch (EditorApp.currentState) {

		case 38:
			removeCanvasCommands();
			canvas.addCommand(app.saveCommand);
			canvas.addCommand(app.leaveModeCommand);
			canvas.addCommand(app.optionsCommand);
			canvas.setCommandListener(this.app);
			break;

		case 856:
			removeCanvasCommands();
			canvas.removeCommand(okCommand);
			canvas.addCommand(helpCommand);
			canvas.addCommand(continueCommand);
			canvas.addCommand(doneCommand);
			canvas.addCommand(backCommand);			

			if (this.previewIndex == this.selected) {

				if (isEnabled()) {					
					canvas.addCommand(undoCommand);					
				} else {
					canvas.addCommand(rotateCommand);
				}
			}			
			break;

		case 858:
			removeCanvasCommands();
			canvas.addCommand(undoPickCommand);
			canvas.addCommand(useCommand);
			break;
		}

	}

	// Remove commands for list.
	void removeListCommands() {
		list.removeCommand(backCommand);
		list.removeCommand(helpCommand);
		list.removeCommand(useCommand);
		list.removeCommand(doneCommand);
		list.removeCommand(exitCommand);
		list.removeCommand(startOverCommand);
	}

	/**
	 * nextState is stored first in either case. With confirmations on, the message form is shown,
	 * the current state is saved as previousState and the state becomes 852, where ok leads to 853
	 * and back to 752. With confirmations off, the state goes straight to nextState. Exceptions
	 * are swallowed.
	 */
	public void showForm(String title, String message, short nextState) {

		try {			
			
			EditorApp.nextState = nextState;

			if (app.confirmationsOn) {

				form.deleteAll();
				textItem.setLabel("");
				form.setTitle(title);
				textItem.setText(message);
				form.append(textItem);

				removeFormCommands();
				form.addCommand(okCommand);
				form.addCommand(backCommand);
				display.setCurrent(form);
				form.setCommandListener(this);
				EditorApp.previousState = EditorApp.currentState;

				EditorApp.changeState((short) 852, EditorApp.currentState);
			}

			else {
				EditorApp.changeState(nextState, EditorApp.currentState);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the save form each call: file name field, a format choice reset to jpg, and the
	 * current browser URL. A failed URL lookup prints a trace and leaves the old text. Item
	 * commands go to commandAction(Command, Item). The form is returned even if an exception cut
	 * building short.
	 */
	public Form createForm() {
		try {

			form.deleteAll();
			form.setTitle(TextLoader.getText(86));

			fileNameField.setMaxSize(100);
			fileNameField.setLabel(TextLoader.getText(83));

			formatGroup.setSelectedIndex(0, true);

			form.append(fileNameField);
			form.append(formatGroup);
			form.append(saveToItem);

			fileNameField.addCommand(itemSaveCommand);

			try {
				saveToItem.setText(app.fileBrowser.getCurrentUrl());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			formatGroup.addCommand(itemSaveCommand);
			formatGroup.addCommand(toggleFormatCommand);
			form.setItemStateListener(null);
			fileNameField.setItemCommandListener(this);
			formatGroup.setItemCommandListener(this);
			removeFormCommands();
			form.addCommand(backCommand);

		} catch (Exception e) {
		}

		return form;

	}

	/**
	 * Always returns true. Confirm and cancel are handled in commandAction according to the state
	 * in force at that time.
	 */
	public boolean showAlert(String title, String content, Image img) {

		alert.setTitle(title);
		alert.setImage(img);
		alert.setString(content);

		removeAlertCommands();
		alert.addCommand(confirmCommand);
		alert.addCommand(cancelAlertCommand);

		display.setCurrent(alert);

		alert.setCommandListener(this);

		return true;

	}

	public void removeFormCommands() {
		form.removeCommand(okCommand);
		form.removeCommand(backCommand);
		form.removeCommand(helpCommand);
		form.removeCommand(backCommand);
	}

	private void removeAlertCommands() {
		alert.removeCommand(okCommand);
		alert.removeCommand(confirmCommand);
		alert.removeCommand(cancelAlertCommand);
	}

	/**
	 * Remove canvas commands.
	 */
	public void removeCanvasCommands() {
		canvas.removeCommand(listCommand);
		canvas.removeCommand(selectCommand);
		canvas.removeCommand(useCommand);
		canvas.removeCommand(doneCommand);
		canvas.removeCommand(undoCommand);
		canvas.removeCommand(undoPickCommand);
		canvas.removeCommand(continueCommand);
		canvas.removeCommand(okCommand);
		canvas.removeCommand(backCommand);
		canvas.removeCommand(itemSaveCommand);
		canvas.removeCommand(exitCommand);
		canvas.removeCommand(startOverCommand);
		canvas.removeCommand(helpCommand);
		canvas.removeCommand(rotateCommand);
		canvas.removeCommand(app.saveCommand);
	}

	//
	// METHODS FOR COLLAGE INTERFACE
	//

	// Find the region starting at the given y whose x is closest to the
	// selected region's x.
	private byte findRegionByY(int y) {
		int i;
		int minx = layouts[layoutIndex][selected][0], bestx = 320;
		byte besti = 0;

		if (y < 320) {
			for (i = 0; i < regionCount; i++) {
				if (y == layouts[layoutIndex][i][1]
						&& Math.abs(minx - layouts[layoutIndex][i][0]) < bestx) {
					bestx = Math.abs(minx - layouts[layoutIndex][i][0]);
					besti = (byte) i;
				}
			}
		} else {
			// Wrap around to the top row.
			for (i = 0; i < regionCount; i++) {
				if (0 == layouts[layoutIndex][i][1]
						&& Math.abs(minx - layouts[layoutIndex][i][0]) < bestx) {
					bestx = Math.abs(minx - layouts[layoutIndex][i][0]);
					besti = (byte) i;
				}
			}
		}

		return besti;
	}

	// Find the region ending at the given y whose x is closest to the
	// selected region's x.
	private byte findRegionByBottom(int y) {
		int i;
		int minx = layouts[layoutIndex][selected][0], bestx = 320;
		byte besti = 0;

		if (y > 0) {
			for (i = 0; i < regionCount; i++) {
				if (y == (layouts[layoutIndex][i][1] + layouts[layoutIndex][i][3])
						&& Math.abs(minx - layouts[layoutIndex][i][0]) < bestx) {
					bestx = Math.abs(minx - layouts[layoutIndex][i][0]);
					besti = (byte) i;
				}
			}
		} else {
			// Wrap around to the bottom row.
			for (i = 0; i < regionCount; i++) {
				if (320 == (layouts[layoutIndex][i][1] + layouts[layoutIndex][i][3])
						&& Math.abs(minx - layouts[layoutIndex][i][0]) < bestx) {
					bestx = Math.abs(minx - layouts[layoutIndex][i][0]);
					besti = (byte) i;
				}
			}
		}

		return besti;
	}

	// KEY USER INTERACTION
	// Main handler for key presses in collage submenu.
	public void handleInput() {

		if (canvas.action != -1) {
			switch (canvas.action) {
				case 8:
					 removeCanvasCommands();
					 EditorApp.changeState((short) 828, (short) 857);
					 break;

				case 1:
					// Move to the region above.
					selected = findRegionByBottom(layouts[layoutIndex][selected][1]);
					break;

				case 2:

					if (selected <= 0) {
						// Go to last in list.
						selected = (byte) (layouts[layoutIndex].length - 1);
					} else {
						selected--;
					}
					break;

				case 6:
					// Move to the region below.
					selected = findRegionByY(layouts[layoutIndex][selected][1]
							+ layouts[layoutIndex][selected][3]);
					break;

				case 5:
					if (selected >= layouts[layoutIndex].length - 1) {
						// Go to first in list.
						selected = 0;
					} else {
						selected++;
					}
					break;
			}

			
			if (selected == previewIndex) {
				// Add command when region with preview is selected.
				if (isEnabled())
					canvas.addCommand(undoCommand);
				else
					canvas.addCommand(rotateCommand);		
				
			} else {
				// Remove command in other cases.
				canvas.removeCommand(rotateCommand);
				canvas.removeCommand(undoCommand);
			}
		}
		
		// Cleared whether or not an action was pending, so one key press is never handled twice.
		canvas.keyCode= -1;
		canvas.action = -1;
	}

	/**
	 * Scale image to fit the selected region.
	 */
	public void updateScale(int angle) {
		try {
			// starting from the initial scaling, adjust the size of the image.

			scaledWidth = origWidth = app.sourceWidth;
			scaledHeight = origHeight = app.sourceHeight;

			// Angles 1 and 2 swap the region's width and height.
			if( angle == 1 || angle == 2 ) {
				maxWidth = layouts[layoutIndex][selected][3];
				maxHeight = layouts[layoutIndex][selected][2];
			}
			else {
				maxWidth = layouts[layoutIndex][selected][2];
				maxHeight = layouts[layoutIndex][selected][3];
			}


			if (origWidth >= maxWidth && origHeight >= maxHeight) {
				if (origWidth > maxWidth && origHeight > maxHeight) {
					// Larger than the region on both axes.
					fitToAspect();
				}
			} else {
				fitWithinBounds();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// When image takes one side, the other axis must fill the region, with
	// overflow.
	private void fitWithinBounds() {
		try {
			if (scaledWidth < maxWidth) {
				// Try expanding till width fill. Height may exceed.
				scaleToSize(origWidth, origHeight, maxWidth,
						scaledHeight, true);
			}
			if (scaledHeight < maxHeight) {
				// Try expanding till height fill. Width may exceed.
				scaleToSize(origWidth, origHeight, scaledWidth,
						maxHeight, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Shrinks along the axis with the smaller excess, then lets fitWithinBounds cover any axis
	 * left short. With a 640x480 source and a 160x180 region, the excesses are 480 and 300, so the
	 * height fits: 180 high, 180*640/480 = 240 wide. Both axes then cover the region, leaving
	 * 240x180.
	 */
	private void fitToAspect() {
		if ((scaledWidth - maxWidth) <= (scaledHeight - maxHeight)) {
			// Try downscaling till image width fits. This will give both a
			// scaled height and width.
			scaleToSize(origWidth, origHeight, maxWidth, scaledHeight,
					true);
		} else {
			// Try downscaling till image height fits. This will give both a
			// scaled height and width.
			scaleToSize(origWidth, origHeight, scaledWidth, maxHeight,
					false);
		}

		// Then fill for the non filling axis.
		fitWithinBounds();

	}

	/**
	 * Only one target is used. width is used when fitWidth is true, and height otherwise. The
	 * other side comes from w/h, and both results are truncated to int.
	 */
	public void scaleToSize(int w, int h, int width, int height, boolean fitWidth) {
		float aspect = (float) w / h;
		float newWidth = 0, newHeight = 0;

		// Keeps aspect.
		if (fitWidth) {
			newWidth = (float) width;
			newHeight = newWidth / aspect;
		} else {
			// Fit height.
			newHeight = (float) height;
			newWidth = newHeight * aspect;
		}

		scaledWidth = (int) newWidth;
		scaledHeight = (int) newHeight;

	}

	/**
	 * Scales the source for the selected region, clips the shared bitmap to that region in grid
	 * coordinates and draws the image centred on the clip. It then copies the whole bitmap into
	 * the editor buffer and repaints the preview. previewIndex is updated only if no exception
	 * occurred before it, because any failure is swallowed.
	 */
	public void renderRegion(int angle) {
		try {
			
		
			PixelRenderer target = app.editorCanvas.buffer.getGraphics();					

			app.editorCanvas.resizeBuffer((short) 320, (short) 320);
			updateScale(angle);

			EditorApp.bitmap.setClip(layouts[layoutIndex][selected][0],
					layouts[layoutIndex][selected][1],
					layouts[layoutIndex][selected][2],
					layouts[layoutIndex][selected][3]);

			// Start x, start y of the processed pixmap.
			int x, y;
			
			// The offsets centre the scaled image on the clip. With a 240x180 image and a 160x180
			// clip, x = 120-80 = 40 and y = 90-90 = 0, so 40 pixels are cut from each side.
			if( angle == 1 || angle == 2 ) {
				// Width and height of the region are swapped.
				x = scaledWidth / 2 - EditorApp.bitmap.clipHeight / 2;
				y = scaledHeight / 2 - EditorApp.bitmap.clipWidth / 2;
			} 
			else {
				x = scaledWidth / 2 - EditorApp.bitmap.clipWidth / 2;
				y = scaledHeight / 2 - EditorApp.bitmap.clipHeight / 2;
			}

			Image image = app.fileBrowser.loadImage( app.imagePath, scaledWidth,scaledHeight );

			image = app.editorCanvas.scaleImage( image, scaledWidth, scaledHeight );

			if( angle == 1 || angle == 2 )
				EditorApp.bitmap.getGraphics().drawImage( image, 
				x, y, 
				EditorApp.bitmap.clipHeight - 1, EditorApp.bitmap.clipWidth - 1, // size of roi in the target image
				layouts[layoutIndex][selected][0], // x position in canvas layout
				layouts[layoutIndex][selected][1], // y position
				angle, false, -1);
			else
				EditorApp.bitmap.getGraphics().drawImage( image, 
				x, y, 
				EditorApp.bitmap.clipWidth - 1, EditorApp.bitmap.clipHeight - 1, // size of roi in the target image
				layouts[layoutIndex][selected][0], // x position in canvas layout
				layouts[layoutIndex][selected][1], // y position
				angle, false, -1);
			
				
			// The clip is reset before copying so the full collage, not only the new region,
			// reaches the buffer.
			EditorApp.bitmap.setClip( 0, 0, EditorApp.bitmap.getWidth(), EditorApp.bitmap.getHeight() );
			
			target
					.copyFrom(EditorApp.bitmap, EditorApp.bitmap.getWidth(), EditorApp.bitmap.getHeight());

			app.editorCanvas.applyBaseSize((short) canvas.getWidth(), (short) canvas
					.getHeight(), true);

			app.editorCanvas.changed = false;
			app.refreshCanvas();
			app.editorCanvas.buffer.getGraphics().paintRegion(
					app.editorCanvas.viewImage.getGraphics(),
					0,
					0,
					app.editorCanvas.viewImage.getWidth(),
					app.editorCanvas.viewImage.getHeight(), 0, 0, 0);
		
			
			target = null;
			previewIndex = selected;
		} catch (Exception e ) {
			
		}
	}

	/**
	 * Reloads the base image at 320x320 and redisplays the existing bitmap without drawing any
	 * region. Despite the throws clause, exceptions are swallowed inside.
	 */
	public void drawCanvas() throws Exception {
		
		try{
			app.editorCanvas.loadImage(app.imagePath, 320, 320);
			app.editorCanvas.resizeBuffer((short) 320, (short) 320);
			app.editorCanvas.buffer.getGraphics().copyFrom( EditorApp.bitmap, EditorApp.bitmap.getWidth(), EditorApp.bitmap.getHeight() );
			
			app.editorCanvas.applyBaseSize((short) canvas.getWidth(), (short) canvas.getHeight(), true);
			
			app.editorCanvas.changed = false;		
			app.refreshCanvas();		
			
			app.editorCanvas.buffer.getGraphics().paintRegion( app.editorCanvas.viewImage.getGraphics(),
					0, 0, 
					app.editorCanvas.viewImage.getWidth(), app.editorCanvas.viewImage.getHeight(), 0, 0, 0);
		
			
		}
		catch( Exception e ) {
			
		}
		
	}

	/**
	 * Fills the shared list with plain text items under a fixed title. Its command listener comes
	 * from earlier setup in showListWithImages.
	 */
	public void showChoices(String[] items) {
		try {
			removeListCommands();
			list.deleteAll();

			list.setTitle(TextLoader.getText(8));

			for (int i = 0; i < items.length; i++) {
				list.append(items[i], null);
			}
			addListCommands();
		} catch (Exception e) {
		}
	}

	public void setEnabled(boolean value) {
		this.enabled = value;

	}

	public boolean isEnabled() {
		return this.enabled;

	}

	// Paint the region outlines of the current layout.
	public synchronized void paintGrid(Graphics g) {
		// Do all extended rectangles in grey.
		g.setColor(0xc0, 0xc0, 0xc0);

		for (int i = 0; i < layouts[layoutIndex].length; i++) {
			drawRect(g, regions[i][0] - 1, regions[i][1] - 1, regions[i][2] + 2,
					regions[i][3] + 2);
		}

		// Do black rectangles in the regions
		g.setColor(0x0, 0x0, 0x0);

		for (int i = 0; i < layouts[layoutIndex].length; i++) {
			drawRect(g, regions[i][0], regions[i][1], regions[i][2], regions[i][3]);
		}

		g.setColor(0xff, 0, 0);
	}

	/**
	 * Draws red on the region edge and one pixel outside it, covering the grey and black outlines
	 * of the selected region with a two-pixel frame.
	 */
	public synchronized void paintSelection(Graphics g) {
		// Red for selected region.
		g.setColor(0xff, 0, 0);
		drawRect(g, regions[selected][0], regions[selected][1], regions[selected][2],
				regions[selected][3]);
		drawRect(g, regions[selected][0] - 1, regions[selected][1] - 1,
				regions[selected][2] + 2, regions[selected][3] + 2);
	}

	/**
	 * Because each line includes its end points, the outline spans w+1 by h+1 pixels. Drawing
	 * errors are ignored.
	 */
	public void drawRect(Graphics g, int x, int y, int w, int h) {
		try {
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, y, x, y + h);
			g.drawLine(x + w, y, x + w, y + h);
			g.drawLine(x, y + h, x + w, y + h);
		} catch (Exception e) {
		}
	}

	public synchronized void paintPreview(Graphics g) {
		g.drawImage(app.editorCanvas.viewImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * ok and back are routed by the current state. Other commands, except the app's
	 * imagePickerCommand, are matched by identity. changeState takes the new state first and the
	 * state being left second.
	 */
	public void commandAction(Command c, Displayable d) {	
		
		
		System.out.println("inside collage command action" + EditorApp.currentState);
		
		if (c == okCommand) {
			
			switch (EditorApp.currentState) {

			case 852:
				EditorApp.changeState((short) 853, (short) 852);
				break;

			case 863:
				canvas.removeCommand(okCommand);
				EditorApp.changeState((short) 856, (short) 863);
				break;

			}
		}

		else if (c == backCommand) {
			
			switch (EditorApp.currentState) {				

			case 852:
				EditorApp.changeState((short) 752, (short) 852);
				break;

			case 854:
				EditorApp.changeState((short) 752, (short) 854);
				break;
				
			case 857:				
				removeCanvasCommands();
				EditorApp.changeState((short) 880, (short) 857);
				break;
				
			case 885:
				EditorApp.changeState((short) 856, (short) 885);
				break;

			}
		} 
		else if (c != app.imagePickerCommand) {
			if (c == this.useCommand) {
				selectedItem = app.imagePath;
				removeCanvasCommands();
				EditorApp.changeState((short) 860, (short) 859);
			} 
			else if (c == doneCommand) {					
				app.fileName = "";
				removeCanvasCommands();			

				// previewReady decides whether finishing leads to state 915 or state 862. The file
				// name is cleared first in both cases.
				if ( !app.previewReady)
					EditorApp.changeState((short) 862, (short) 857);
				else
					EditorApp.changeState((short) 915, (short) 857);
					
			}
			else if (c == undoCommand) {
				// The enabled flag is cleared only when the state change reports success.
				if (EditorApp.changeState((short) 887, (short) 857))
					setEnabled(false);
			
			} 
			else if (c == undoPickCommand) {			
				removeCanvasCommands();
				EditorApp.changeState((short) 828, (short) 859);
				
				if ( display.getCurrent() != canvas )
					display.setCurrent(canvas);
			
			} 
			else if (c == app.pickImageCommand) {
				EditorApp.changeState((short) 161, (short) 2);
				
			} 
			else if (c == continueCommand) {			
				removeCanvasCommands();
				canvas.addCommand(okCommand);
				EditorApp.changeState((short) 862, (short) 857);

				if ( display.getCurrent() != canvas )
					display.setCurrent(canvas);

			} 
			else if (c == rotateCommand) {		
				EditorApp.changeState((short) 884, (short) 857);
			} 
			else if (c == itemSaveCommand) {
				EditorApp.changeState((short) 868, (short) 866);

			} 
			else if (c == startOverCommand) {
				EditorApp.changeState((short) 873, (short) 2);
			} 
			else if (c == confirmCommand) {

				switch (EditorApp.currentState) {

				case 874:				
					removeListCommands();
					removeFormCommands();
					removeCanvasCommands();
					EditorApp.changeState((short) 879, (short) 874);
					break;

				case 881:
					EditorApp.changeState((short) 853, (short) 881);
					break;

				}
			} 
			else if (c == cancelAlertCommand) {
				switch (EditorApp.currentState) {
					case 881:				
						EditorApp.changeState((short) 856, (short) 881);
						break;
				}
			} 
			else if( c == helpCommand) {
				System.out.println("in collage help command" + EditorApp.currentState);
				
				app.optionsRequested=true;
				
			}
			else if (c == List.SELECT_COMMAND) {
				
				
				if( list.getString(list.getSelectedIndex()).equals(TextLoader.getText(233))) { //LAYOUT_2
					layoutIndex = 1;
					previewIndex = -1;
					selected = 0;
					
					computeRegions();
					EditorApp.changeState((short) 855, (short) 854);
				}
				else if( list.getString(list.getSelectedIndex()).equals( TextLoader.getText(244))) { //LAYOUT_1
					layoutIndex = 0;	
					previewIndex = -1;
					selected = 0;
				
					computeRegions();
					EditorApp.changeState((short) 855, (short) 854);
				}
				else if( list.getString(list.getSelectedIndex()).equals( TextLoader.getText(243))) { //LAYOUT_3
					layoutIndex = 2;
					previewIndex = -1;
					selected = 0;
				
					computeRegions();
					EditorApp.changeState((short) 855, (short) 854);
				}						
				else if( list.getString(list.getSelectedIndex()).equals(app.mainMenu.effectItems[0])) //FRAME_1
				{
					EditorApp.changeState((short) 886, (short) 885);					
				}
				else if( list.getString(list.getSelectedIndex()).equals(app.mainMenu.effectItems[0])) //FRAME_1
				{
					EditorApp.changeState((short) 886, (short) 885);					
				}
				else if( list.getString(list.getSelectedIndex()).equals(app.mainMenu.effectItems[1])) //FRAME_2
				{
					EditorApp.changeState((short) 886, (short) 885);					
				}
				else if( list.getString(list.getSelectedIndex()).equals(app.mainMenu.effectItems[2])) // FRAME_3
				{
					
					EditorApp.changeState((short) 886, (short) 885);					
				}
				else if( list.getString(list.getSelectedIndex()).equals(app.mainMenu.effectItems[3])) //FRAME_4
				{
					EditorApp.changeState((short) 886, (short) 885);					
				}
				
				else if( list.getString(list.getSelectedIndex()).equals(app.mainMenu.effectItems[4])) //FRAME_5
				{
					EditorApp.changeState((short) 886, (short) 885);					
				}
			}
		}
	}

	/**
	 * Handles item commands from the save form. Toggle flips the format choice between its two
	 * entries, and save moves to state 875.
	 */
	public void commandAction(Command c, Item item) {

		if (c == toggleFormatCommand) {
			if (item == formatGroup) {
				if (formatGroup.getSelectedIndex() == 0)
					formatGroup.setSelectedIndex(1, true);
				else
					formatGroup.setSelectedIndex(0, true);
			}

		} else if (c == itemSaveCommand) {
			EditorApp.changeState((short) 875, (short) 869);
			System.out.println("in item save" + EditorApp.currentState);
		}

	}
}
