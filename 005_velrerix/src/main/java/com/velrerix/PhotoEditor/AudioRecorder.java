/*
 * Records AMR audio from the device microphone into a file, plays recordings back, and keeps the
 * recorder's menu commands in step with EditorApp's numeric state. A recording runs through
 * startRecording, optionally pauseRecording and resumeRecording, and then finishRecording, which
 * commits the file and stores the elapsed time. release closes whatever players and streams
 * remain. The on-screen time comes from formatTime, which writes the shared minutes and seconds
 * fields; storeElapsed, saveStartTime and saveLengthTime later copy those fields. Command presses
 * become EditorApp.changeState calls, and addCommands and removeCommands adjust the screen's
 * commands for the resulting state.
 */
package com.velrerix.PhotoEditor;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

import com.velrerix.Framework.utils.TextLoader;

public class AudioRecorder implements CommandListener
{
	private EditorApp app;
	private PhotoCanvas screen;

	/**
	 * Recording limit in minutes, set by computeMaxMinutes and capped at 3; it is static, so every
	 * instance shares it.
	 */
	static int maxMinutes;

	/**
	 * Microphone player and its record control, created by startRecording and closed by
	 * finishRecording or release.
	 */
	Player capturePlayer;
	RecordControl recordControl;
	String status;
	/**
	 * Length of the finished recording in seconds, set by storeElapsed.
	 */
	int totalSeconds;
	FileConnection fileConnection;
	String title;
	InputStream inputStream;
	/**
	 * Last text built by formatTime; it is static, so it is shared across instances.
	 */
	static String timeText;

	/**
	 * Running time last written by formatTime or formatTimeSafe; the saved and length pairs below
	 * are snapshots of it.
	 */
	int minutes=0, seconds=0;
    int savedMinutes = 0, savedSeconds = 0;
    int lengthMinutes = 0, lengthSeconds = 0;
    
    /**
     * Copy of EditorApp.loadStage taken when a start or length time is saved; release resets it to
     * 0.
     */
    byte progressBase= 0;
    /**
     * Playback player created by startPlayback over inputStream; stopPlayback and resumePlayback
     * act on it.
     */
    Player player= null;
    
    OutputStream outputStream;
    
    /**
     * Path of the current recording file, set by startRecording and reused by deleteTemp.
     */
    String filePath= null;
    
    /**
     * Set together with filePath, and only for recordings made in mode 8.
     */
    private String recordPath;
    
    private boolean active;

	public Command helpCommand;
	public Command backCommand;
	public Command recordCommand;
	public Command stopCommand;
	public Command pauseCommand;
	public Command playCommand;
	public Command openCommand;
	
	boolean paused;
	
	/** Folder prefix for the recording path*/
	public String folder;
	/**
	 * Cleared by deleteTemp when a recording is discarded.
	 */
	boolean opened;
	
	/** Display name of the audio*/
	private String displayName;
	
	/**
	 * Builds the commands from TextLoader strings. Any failure is swallowed and leaves the
	 * remaining commands null. Back has the lowest priority number and help the highest.
	 */
	public AudioRecorder(EditorApp app)
	{	
		try
		{
			this.app= app;
			screen= app.getCanvas();
			
			recordCommand= new Command(TextLoader.getText(222), Command.SCREEN, 2);
			pauseCommand= new Command(TextLoader.getText(71), Command.SCREEN, 3);
			stopCommand= new Command(TextLoader.getText(72), Command.SCREEN, 1);
			playCommand= new Command(TextLoader.getText(70), Command.SCREEN, 2);
			openCommand = new Command(TextLoader.getText(73), Command.SCREEN, 1);
		
			helpCommand = new Command(TextLoader.getText(6), Command.SCREEN, 16);
			backCommand= new Command(TextLoader.getText(245), Command.BACK, 0);
		}
		catch(Exception e)
		{
					
		}
	}
	
	/**
	 * Formats the saved start time as minutes and two-digit seconds, e.g. 2 minutes 7 seconds
	 * gives 2:07 and 3 minutes 0 seconds gives 3:00.
	 */
	public String formatSavedTime()
	{
		return (Integer.toString(savedMinutes) + ":" + 
				((savedSeconds==0) ? "00" : ((savedSeconds<10)?("0"+Integer.toString(savedSeconds)):Integer.toString(savedSeconds))));
	}
	
	/**
	 * Same formatting as formatSavedTime, applied to the saved length.
	 */
	public String formatLength()
	{
		return (Integer.toString(lengthMinutes)+ ":" + 
				((lengthSeconds==0) ? "00" : ((lengthSeconds<10)?("0"+Integer.toString(lengthSeconds)):Integer.toString(lengthSeconds))));
	}
	
	/**
	 * Snapshots the running time written by formatTime, so formatTime must have run for the
	 * snapshot to be current.
	 */
	public void saveStartTime()
	{
		progressBase= EditorApp.loadStage;
		
		savedMinutes = minutes;
		savedSeconds = seconds;
	}
	
	public void saveLengthTime()
	{
		progressBase= EditorApp.loadStage;
		
		lengthMinutes = minutes;
		lengthSeconds = seconds;
	}
	
	/**
	 * Returns the saved start value when start is true and the saved length value otherwise;
	 * getSeconds follows the same rule.
	 */
	public int getMinutes(boolean start)
	{
		if(start)
			return savedMinutes;
		else
			return lengthMinutes;
	}
	
	public int getSeconds(boolean start)
	{
		if(start)
			return savedSeconds;
		else
			return lengthSeconds;
	}

	/**
	 * Adds the app's elapsed time, divided by 1000 into whole seconds, to the given offset and
	 * splits the total into minutes and padded seconds. Example: min 1, sec 10 and 5000 elapsed
	 * give 75 seconds, minutes 1, seconds 75 % 60 = 15, text 1:15. The result also lands in the
	 * minutes and seconds fields and in the static timeText.
	 */
	public String formatTime(int min, int sec) throws Exception
	{
		try
		{
			StringBuffer buffer = new StringBuffer(30);
		    seconds = min*60 + sec + (int)app.elapsedTime() / 1000;
		    minutes = seconds / 60;
		    if (minutes > 0)
		         seconds = seconds % (minutes*60);
		    buffer.append(minutes);
		    buffer.append(":");
		    buffer.append((seconds==0) ? "00" : ((seconds<10)?("0"+Integer.toString(seconds)):Integer.toString(seconds)));
		    timeText = buffer.toString();
		}
		catch(Exception e)
		{
		    throw(e);
		}
	    return timeText;
	}
	
	/**
	 * Same computation as formatTime, but it returns the text without storing it in timeText.
	 */
	public String formatTimeSafe(int min, int sec)
	{
		StringBuffer buffer = new StringBuffer( 30 );
	    seconds = min*60 + sec + (int)app.elapsedTime() / 1000;
	    minutes = seconds / 60;
	         if( minutes > 0)
	              seconds = seconds % (minutes*60);
	         buffer.append( minutes );
	         buffer.append( ":" );
	         buffer.append((seconds==0) ? "00" : ((seconds<10)?("0"+Integer.toString(seconds)):Integer.toString(seconds)));
	    return buffer.toString();
	}
	
	/**
	 * Opens the microphone, builds the target path, recreates the file and starts writing AMR data
	 * to it. On any failure it sets returnState 762, changes state to 788 and releases what was
	 * opened.
	 */
	public void startRecording()
	{	
		FileConnection fc = null;
	    try
	    {
	    	// Zeroes the counters so a new recording starts at 0:00.
	    	resetTime();
	    	
	    	capturePlayer = Manager.createPlayer("capture://audio");
	    	capturePlayer.realize();
	    	recordControl = null;
	        recordControl = (RecordControl)((Controllable)capturePlayer).getControl("RecordControl");
	        
			app.clearText();
			
	        
			// In mode 8 the recording goes into folder and reuses the current file name with its
			// last three characters replaced, e.g. photo.jpg becomes photo.amr. The value returned
			// by the last appendText is taken as the full path. Other modes write audio.amr under
			// the storage root.
			if(app.getActiveMode() == 8)
			{
				app.appendText(this.folder);
				app.appendText(app.fileName.substring(0, app.fileName.length()-3));
				recordPath= filePath= app.appendText("amr");
			}
			else
			{
				app.appendText("file:///");
				app.appendText(app.storageRoot);
				filePath= app.appendText("/audio.amr");
			}
		
			fc = (FileConnection)Connector.open(filePath);
			// An existing file is deleted and created again so the recording starts from an empty
			// file.
			if(fc.exists())
				fc.delete();
			fc.create();
				
			outputStream = fc.openOutputStream();
			// The stream must be attached before startRecord. resetTimer follows startRecord so
			// the elapsed time counts from the start of recording.
			recordControl.setRecordStream(outputStream);

			recordControl.startRecord();
			app.resetTimer();
			
			capturePlayer.start();
		}
	    catch (Exception e)
		{
	    	EditorApp.returnState = 762;
	    	EditorApp.changeState((short) 788, (short) 765);
	    	try
	    	{
	    		// Close errors are ignored so the remaining cleanup still runs.
	    		outputStream.close();
	    	}
	    	catch(Exception ce)
	    	{
	    	}
	    	if(capturePlayer != null)
	    		capturePlayer.close();
	    	if(recordControl != null)
				recordControl.stopRecord();
		}
	    finally
	    {
	    	try
	    	{
	    		// Closing the connection leaves outputStream usable, since a Generic Connection
	    		// Framework connection stays open until the streams opened from it are closed.
	    		fc.close();
	    	}
	    	catch(Exception e)
	    	{
	    		/* Nothing to do here */
	    	}
	    }
	}
	
	/**
	 * Copies the memo file first and then links it under name; either step may throw to the
	 * caller.
	 */
	public void saveAs(String name) throws Exception
	{
		app.fileBrowser.copyMemoFile();
		app.fileBrowser.linkMemoFile(name);
	}
	
	/**Deletes the temporary recording; when the recording was not kept the memo link is dropped too.*/
	public void deleteTemp(boolean discarded)
	{
		try
		{
			// Reopens filePath, so this only reaches a file after startRecording has set the path.
			fileConnection = (FileConnection) Connector.open(filePath);
			if(fileConnection.exists())
				fileConnection.delete();
			fileConnection.close();
		}
		catch(Exception e)
		{
			try
			{
				fileConnection.close();
			}
			catch(Exception ce)
			{
			}
		}
		if(discarded)
			opened = false;
	}
	
	/**
	 * Copies the last running time into the saved start fields and derives totalSeconds, e.g. 1:15
	 * gives 75.
	 */
	public void storeElapsed()
	{
		savedMinutes = minutes;
		savedSeconds = seconds;
		totalSeconds = savedMinutes*60 + savedSeconds;
	}
	
	public void resetTime()
	{
		seconds= 0;
		savedSeconds= 0;
		minutes= 0;
		savedMinutes= 0;
		totalSeconds= 0;
	}
	
	/**
	 * Resets the status text and saved times, then closes playback, commits and closes recording,
	 * and closes both streams. Everything runs in one try, so the first exception skips the
	 * remaining steps.
	 */
	public void release()
	{
		try
		{
			status = TextLoader.getText(204);
			progressBase= 0;
			lengthMinutes= lengthSeconds= savedMinutes= savedSeconds= 0;
			
			if(player != null)
				player.close();
			
			if(recordControl != null)
				recordControl.commit();
			if(capturePlayer != null)
				capturePlayer.close();
			if(inputStream != null)
	        	inputStream.close();
			if(outputStream != null)
				outputStream.close();
		}
		catch(Exception e){}
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * Stops the app timer before committing so the counters end with the recording. commit
	 * finalises the recorded data, and storeElapsed then stores the final length. On failure only
	 * the capture player and the stream are closed.
	 */
	public void finishRecording()
	{
		try
		{
			app.stopTimer();
			recordControl.commit();
	        recordControl.stopRecord();
	        capturePlayer.close();
	        storeElapsed();
	        outputStream.close();
	        status = "PE sound";
		}
		catch(Exception e)
		{
			if(capturePlayer != null)
				capturePlayer.close();
			try
			{
				outputStream.close();
			}
			catch(Exception ce)
			{
			}
		}
	}
	
	/**
	 * Returns false when the file does not exist; otherwise it plays the file as AMR at volume
	 * 100, the top of VolumeControl's 0 to 100 range. The connection is closed in finally, while
	 * inputStream stays open for the player until stopPlayback or release closes it.
	 */
	public boolean startPlayback(String filePath) throws Exception
	{
		fileConnection = (FileConnection) Connector.open(filePath);
        try
        {
        	if(fileConnection.exists()==false)
	           return false;
        	
        	inputStream = fileConnection.openInputStream();
        	
        	player = Manager.createPlayer(inputStream, "audio/amr");
	        player.realize();
	        VolumeControl vc= (VolumeControl)player.getControl("VolumeControl");
	        vc.setLevel(100);
	        
	        player.start();
	        return true;
	    }
       finally
       {
    	   fileConnection.close();
       }
	}
	
	/**
	 * In state 775 playback is stopped and the stream closed, and in 777 the player is deallocated
	 * and the stream closed. In 778 the player is only stopped, so resumePlayback can continue
	 * from the stopped position.
	 */
	public void stopPlayback()
	{
		try
		{
			switch (EditorApp.currentState)
			{
		    	case 775:
					try
					{
						player.stop();
						inputStream.close();
					}
					catch(Exception e)
					{
						/* Nothing to do here */
					}
		    	break;
		    	case 777:
	    			try
		        	{
			        	player.deallocate();
			        	inputStream.close();
		        	}
		        	catch(Exception e)
	        		{
		        		/* Nothing to do here */
		        	}
		    	break;
	    	case 778:
	    		player.stop();
	    	break;
			}
	    }
    	catch(MediaException me)
    	{
    		/* Nothing to do here */
    	}
	}

	
	/**Returns the status of this audio record.*/
	public boolean getActive()
	{
		return this.active;
	}
	
	/**Sets the status of this audio record.*/
	public void setActive(boolean active)
	{
		this.active= active;
	}

	/**Returns the path of the recorded AMR.*/
	public String getRecordPath()
	{
		return this.recordPath;
	}
	
	/**Sets the path of the recorded AMR.*/
	public void setRecordPath(String recordPath)
	{
		this.recordPath = recordPath;
	}
	
	/**Returns the display name of this audio.*/
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	/**Sets the display name of this audio.*/
	public void setDisplayName(String displayName)
	{
		this.displayName= displayName;
	}
	
	/**
	 * Estimates recordable minutes from free space in KB: subtract a 100 KB margin, multiply by
	 * 3/2, divide by 60 and cap at 3. Example: 184,320 free bytes give 180 KB, then 80, then 120,
	 * then 2 minutes, while 1 MB gives 23, capped to 3. Below 100 KB the result is zero or
	 * negative.
	 */
	public int computeMaxMinutes(String filePath) throws Exception
	{
		try
		{
			fileConnection = (FileConnection) Connector.open(filePath);
	        maxMinutes= (int)(((new Long(fileConnection.availableSize())).floatValue()/1024 - 100) * 3 / 2);
	        maxMinutes/= 60;
	        if(maxMinutes>3)
	        {
	        	maxMinutes= 3;
	        }
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			fileConnection.close();
		}
		return maxMinutes;
	}
	
    /**
     * Restarts the capture player and then recording, undoing pauseRecording.
     */
    public void resumeRecording() throws Exception
    {
    	capturePlayer.start();
        recordControl.startRecord();
    }

   /**
    * In state 771 it stops recording and then the capture player; in any other state it does
    * nothing.
    */
   public void pauseRecording() throws Exception
   {
       switch (EditorApp.currentState)
       { 
       	case 771:
	    	recordControl.stopRecord();
	        capturePlayer.stop();
	    break; 
       }
   }
   
   /**
    * Reports true while either the playback player or the capture player exists and is not closed,
    * so an active recording also counts.
    */
   public boolean isPlaying()
   {
       if (player != null && player.getState() != Player.CLOSED)
           return true;
       
       if (capturePlayer != null && capturePlayer.getState() != Player.CLOSED)
           return true;
       
       return false;
   }
   
   public void resumePlayback() throws Exception
   {
       player.start();
   }
   
	/** Adds the commands that belong to the current EditorApp state.*/
	public void addCommands()
	{
		// State 762 also makes this object the command listener; unlisted states add nothing.
		switch (EditorApp.currentState)
		{
			case 762:
				screen.addCommand(recordCommand);
				screen.addCommand(backCommand);
				screen.setCommandListener(this);
			break;
	    	case 765:
	    		screen.addCommand(backCommand);
    		break;
	    	case 771:
	    		screen.addCommand(recordCommand);
	    		screen.addCommand(stopCommand);
    		break;
	    	case 773:
	    		screen.addCommand(playCommand);
	    		screen.addCommand(openCommand);
    			screen.addCommand(backCommand);
    		break;
	    	case 775:
	    		screen.addCommand(pauseCommand);
	    		screen.addCommand(backCommand);
    		break;
	    	case 777:
	    		screen.addCommand(playCommand);
	    		screen.addCommand(backCommand);
    		break;
	    	case 778:
	    		screen.addCommand(playCommand);
    		break;
	    	case 780:
	    		screen.addCommand(pauseCommand);
    		break;
	    	case 914:
	    		screen.addCommand(playCommand);
	    		screen.addCommand(backCommand);
    		break;
    		default:
    		break;
		}
		
	}
	
	/** Removes the commands that do not belong to the current EditorApp state.*/
	public void removeCommands()
	{
		switch (EditorApp.currentState)
		{
	    	case 765:
	    		screen.removeCommand(stopCommand);
    		break;
	    	case 769:
	    		screen.removeCommand(recordCommand);
	    		screen.removeCommand(playCommand);
	    		screen.removeCommand(openCommand);
	    		screen.removeCommand(backCommand);
	    		screen.removeCommand(pauseCommand);
	    		screen.removeCommand(stopCommand);
    		break;
	    	case 771:
	    		screen.removeCommand(pauseCommand);
    		break;
	    	case 773:
	    		screen.removeCommand(pauseCommand);
	    		screen.removeCommand(stopCommand);
	    		// The record command is removed here only once a recording with a nonzero length
	    		// has been stored.
	    		if(totalSeconds>0)
	    		screen.removeCommand(recordCommand);
    		break;
	    	case 775:
	    		screen.removeCommand(playCommand);
    		break;
	    	case 777:
	    		screen.removeCommand(pauseCommand);
    		break;
	    	case 778:
	    		screen.removeCommand(pauseCommand);
    		break;
	    	case 780:
	    		screen.removeCommand(playCommand);
    		break;
	    	case 787:
	    		screen.removeCommand(pauseCommand);
	    		screen.removeCommand(openCommand);
	    		screen.removeCommand(playCommand);
	    		screen.removeCommand(backCommand);
	    		screen.removeCommand(recordCommand);
    		break;
	    	case 914:
	    		screen.removeCommand(pauseCommand);
    		break;
    		default:
    		break;
		}
	}
	
	/**
	 * Removes all seven commands regardless of state.
	 */
	public void removeAllCommands()
	{
		screen.removeCommand(recordCommand);
		screen.removeCommand(pauseCommand);
		screen.removeCommand(stopCommand);
		screen.removeCommand(playCommand);
		screen.removeCommand(openCommand);
		screen.removeCommand(helpCommand);
		screen.removeCommand(backCommand);
	}
	
	/**
	 * Presses are ignored while EditorApp.currentState is -1 or below, and all exceptions are
	 * swallowed.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		try
		{
			if(EditorApp.currentState <= -1)
				return;
			
			if(command == this.helpCommand)
			{
				app.optionsRequested = true;
			}
			else if (command == this.backCommand)
			{	
				// Each listed state moves to 769 with the current state as the second argument;
				// other states ignore back.
				switch (EditorApp.currentState)
				{	
			    	case 763:
			    		EditorApp.changeState((short) 769, (short) 763);
		    		break;
			    	case 764:
			    		EditorApp.changeState((short) 769, (short) 764);
		    		break;
			    	case 765:
			    		EditorApp.changeState((short) 769, (short) 765);
		    		break;
			    	case 767:
			    		EditorApp.changeState((short) 769, (short) 767);
		    		break;
			    	case 772: 
			    		EditorApp.changeState((short) 769, (short) 772);
		    		break;
			    	case 774: 
		    			EditorApp.changeState((short) 769, (short) 774);
		    		break;
			    	case 776: 
		    			EditorApp.changeState((short) 769, (short) 776);
		    		break;
			    	case 779: 
		    			EditorApp.changeState((short) 769, (short) 779);
		    		break;
				}
			}
			else if(command == this.openCommand)
			{
					// Hands command handling back to app after the state change.
					EditorApp.changeState((short) 787, EditorApp.currentState);
					screen.setCommandListener(app);
			}
			else if(command == this.recordCommand)
			{
				{
					// changeState's boolean result selects the case: the 765 change is tried
					// first, and the 770 change only when it returns false.
					if(EditorApp.changeState((short) 765, (short) 764))
					{
						screen.removeCommand(recordCommand);
						screen.addCommand(stopCommand);
						screen.addCommand(pauseCommand);
						screen.addCommand(backCommand);
					}
					else if(EditorApp.changeState((short) 770, (short) 772))
					{
						screen.addCommand(pauseCommand);
			    		screen.removeCommand(recordCommand);
			    		screen.addCommand(stopCommand);
					}
				}
			}
			else if(command == this.pauseCommand)
			{
				{
		    		// Pause and play follow the same pattern: the second change is tried only when
		    		// the first returns false.
		    		if(!EditorApp.changeState((short) 771, (short) 767))
						EditorApp.changeState((short) 778, (short) 776);
				}
			}
			else if(command == this.stopCommand)
			{
				// Stops the app timer before switching to state 773, whatever the current state
				// is.
				app.stopTimer();
				{
					EditorApp.changeState((short) 773, EditorApp.currentState);
				}
			}
			else if(command == this.playCommand)
			{
				app.stopTimer();
				{
		    		if(!EditorApp.changeState((short) 775, (short) 774))
		    			EditorApp.changeState((short) 780, (short) 779);
				}
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
}
