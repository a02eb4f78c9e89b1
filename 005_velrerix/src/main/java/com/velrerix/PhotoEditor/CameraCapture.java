/*
 * Shows a live camera viewfinder on the photo canvas, captures a JPEG snapshot and writes it to a
 * file under fs/. showCommands installs the help, capture and back commands with this object as
 * listener. startCamera starts the preview, takeSnapshot grabs the image bytes and stops the
 * camera, and saveSnapshot writes those bytes and records the image size on the app. stopCamera
 * hands command handling back to the app or to the collage screen. The synchronized methods keep
 * camera start, snapshot and save from overlapping on one instance.
 */
package com.velrerix.PhotoEditor;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.velrerix.Framework.utils.TextLoader;

public class CameraCapture implements CommandListener
{
	private EditorApp app;
	private PhotoCanvas screen;

	private Command helpCommand;
	private Command captureCommand;
	private Command backCommand;
	
	Player cameraPlayer = null;
	VideoControl videoControl = null;

	/**
	 * State stored and returned for callers; nothing inside this class reads it.
	 */
	private short returnState;
	
	/**
	 * JPEG bytes from takeSnapshot, kept until saveSnapshot writes them and clears the field.
	 */
	byte[] snapshotData = null;

	/**
	 * Exceptions while building the commands are rethrown, unlike in the other handlers here.
	 */
	public CameraCapture(EditorApp app)
	{
		try
		{
			this.app= app;
			screen= app.getCanvas();
			
			
			helpCommand = new Command(TextLoader.getText(6), Command.SCREEN, 16);
			captureCommand = new Command(TextLoader.getText(219), Command.SCREEN, 2);
			backCommand = new Command(TextLoader.getText(245), Command.BACK, 0);
		}
		catch(RuntimeException e)
		{
			throw e;
		}
	}

	/**
	 * Creates and starts the preview only when no player exists; a call while the camera is
	 * running stops it and returns false. The view is centred, so a 240x320 screen with a 160x120
	 * display gives location (40, 100). Any failure stops the camera and returns false.
	 */
	public final synchronized boolean startCamera()
	{
		boolean success= true;
		try
		{
            if (cameraPlayer == null)
            {
            	cameraPlayer = Manager.createPlayer("capture://video");
                cameraPlayer.realize ();

                videoControl = (VideoControl)cameraPlayer.getControl("VideoControl");

                if (videoControl != null)
                {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, screen);
                }
                videoControl.setDisplayLocation(screen.getWidth()/2 - videoControl.getDisplayWidth()/2, screen.getHeight()/2 - videoControl.getDisplayHeight()/2);
                videoControl.setDisplaySize (videoControl.getDisplayWidth(), videoControl.getDisplayHeight());
                videoControl.setDisplayFullScreen (false);
                cameraPlayer.start ();
                videoControl.setVisible (true);
            }
            else
            {
            	this.stopCamera();
            	success= false;
            }
        }
        catch (Exception e)
        {
        	success= false;
            this.stopCamera();
        }
		return success;
	}

	/**
	 * Returns true when a JPEG was captured. The camera is stopped on success and on failure, so
	 * each snapshot needs a new startCamera.
	 */
	protected final synchronized boolean takeSnapshot(String filePath)
	{
		boolean success= false;
		if(cameraPlayer!= null)
		{
        	try
        	{
				snapshotData = videoControl.getSnapshot("encoding=jpeg");
				this.stopCamera();
				success= true;
        	}
        	catch(Exception e)
        	{
        		 e=null;
        		 snapshotData= null;
        		 this.stopCamera();
        	}
        }
		return success;
	}

	protected final synchronized String saveSnapshot(String filePath)
	{
		app.clearText();
		app.appendText("fs/");
		String savePath= app.appendText(filePath);
		
		try
		{
			Image image = Image.createImage(snapshotData, 0, snapshotData.length);
			
			app.photoWidth = app.sourceWidth= image.getWidth();
			app.photoHeight = app.sourceHeight= image.getHeight();			
			
			FileConnection fc = null;
			DataOutputStream dos = null;
			try
			{
				fc = (FileConnection)Connector.open("file:///"+savePath, Connector.READ_WRITE);
				if(fc.exists()==false)
					fc.create();
				dos= fc.openDataOutputStream();
				dos.write(snapshotData);
			}
			catch (Exception e)
			{
				savePath= null;
			}
			finally
			{
				try
				{
					fc.close();
					dos.close();
				}
				catch(Exception e)
				{
					
				}
			}
		}
		catch(Exception e)
		{
			savePath= null;	
		}
		// Cleared whatever the outcome, so another save needs a new snapshot.
		snapshotData = null;
		
		return savePath;
	}
	

	/**
	 * Removes the camera commands and returns command handling to the collage screen in collage
	 * mode, otherwise to the app, then hides the video and closes the player. Clearing both fields
	 * lets startCamera create them again.
	 */
	protected final void stopCamera()
	{
		try
		{
        	screen.removeCommand(helpCommand);
        	screen.removeCommand(captureCommand);
        	screen.removeCommand(backCommand);
        	if(app.collageMode)
        		screen.setCommandListener(app.collageScreen);
        	else
        		screen.setCommandListener(app);
        	
			if (videoControl != null)
			{
				videoControl.setVisible(false);
				videoControl = null;
			}
	
			if (cameraPlayer != null)
			{
				try
				{
					cameraPlayer.close();
				}
				catch (Exception e)
				{
				}

				try
				{
					cameraPlayer = null;
				}
				catch (Exception e)
				{
				}
			}
		}
		catch(Exception e)
		{
			
		}
		
	}

	public short getReturnState()
	{
		return returnState;
	}
	
	public void setReturnState(short returnState)
	{
		this.returnState= returnState;
	}
	
	protected void showCommands()
	{
		try
		{
			this.screen.addCommand(this.helpCommand);
			this.screen.addCommand(this.captureCommand);
			this.screen.addCommand(this.backCommand);
			this.screen.setCommandListener(this);
		}
		catch(Exception e)
		{
					
		}
	}
	
	public void commandAction(Command command, Displayable displayable) 
	{
		try
		{
			if(EditorApp.currentState <= -1)
				return;
			
			if (command ==  helpCommand)
			{
				app.optionsForm.showScreen(EditorApp.currentState);
			}
			else if (command == captureCommand)
			{
				// In bluebox mode the app's bluebox commands are removed before the state change
				// to 654.
				if(app.blueboxMode)
				{
					app.removeBlueboxCommands();
				}
				EditorApp.changeState((short) 654, (short) 653);
			}
			else if (command == backCommand)
			{	
				// The camera is stopped before the change to 656, so its listener and commands are
				// already restored.
				stopCamera();
				EditorApp.changeState((short) 656, EditorApp.currentState);
			}
		}
		catch(Exception e)
		{

		}
	}
	
}
