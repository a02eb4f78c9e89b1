/*
 * Runs a mini golf game on a canvas thread. startApp shows the canvas and starts its thread once,
 * and that thread calls tick every 50 ms while it is still canvas.thread. destroyApp sets thread
 * to null and quit to true, which ends the loop and makes updateLoading return false. tick either
 * loads the current hole or plays it with the bitmask of held keys. paint shows a loading bar
 * taken from settings[24], or the course with a score box on top. The Exit command destroys the
 * MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class DCMiniGolfLasVegas extends MIDlet implements CommandListener
{
	/*
	settings[24] = loading progress in percent
	settings[26] = 1 enables the cheat key (0) that puts the ball into the cup
	*/
	public static int[] settings = new int[27];

	static GolfCanvas canvas;
	static boolean quit;

	private final Command exitCommand = new Command("Exit", Command.EXIT, 1);

	public DCMiniGolfLasVegas()
	{
		quit = false;
		canvas = new GolfCanvas();
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
	}

	protected void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);
		if(canvas.thread == null)
		{
			canvas.thread = new Thread(canvas);
			canvas.thread.start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		quit = true;
		canvas.thread = null;
		CourseRenderer.releaseResources();
	}

	public void commandAction(Command c, Displayable d)
	{
		destroyApp(true);
		notifyDestroyed();
	}

	/** Shows the loading progress; false cancels the loading. */
	public static boolean updateLoading(int percent)
	{
		// A value of 100 or more is not stored, so the bar stays at its last lower value.
		if(percent < 100)
			settings[24] = percent;
		canvas.repaint();
		canvas.serviceRepaints();
		return !quit;
	}

	static final class GolfCanvas extends Canvas implements Runnable
	{
		Thread thread;
		CourseRenderer course;
		int hole;
		int keys;
		boolean loaded;

		public void run()
		{
			while(thread == Thread.currentThread())
			{
				long start = System.currentTimeMillis();
				tick();
				// A 20 ms tick sleeps 30 ms; a tick longer than 50 ms does not sleep at all.
				long wait = 50 - (System.currentTimeMillis() - start);
				try
				{
					if(wait > 0)
						Thread.sleep(wait);
				} catch(InterruptedException e) {}
			}
		}

		/** One frame of 50 ms: loads the hole, or plays it with the keys held, or goes on to the next hole. */
		final void tick()
		{
			if(!loaded)
			{
				if(course == null)
					course = new CourseRenderer(0, 0, getWidth(), getHeight());
				// If hole 0 itself fails to load, loaded stays false and the next tick tries
				// again.
				loaded = course.loadLevel(hole, 0);
				//after the last hole the course starts again
				if(!loaded && hole > 0 && !quit)
					loaded = course.loadLevel(hole = 0, 0);
			}
			else
			if(course.update(keys, 50) == 11 && (keys & 0x400) != 0)
			{
				// Reached only when update returns 11 while 5 or FIRE is held.
				hole++;
				// Clearing keys drops the held 5, so it does not carry over into the new hole.
				keys = 0;
				loaded = false;
			}
			repaint();
			serviceRepaints();
		}

		protected void paint(Graphics g)
		{
			int w = getWidth(), h = getHeight();
			Font font = Font.getDefaultFont();
			if(!loaded)
			{
				g.setColor(0);
				g.fillRect(0, 0, w, h);
				g.setColor(16776960);
				g.drawString("Loading", w>>1, (h>>1) - 2, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawRect(w>>3, (h>>1) + 2, w*3>>2, 6);
				// With w 240 the bar starts at x 30 and is 180 wide; 50 percent fills 90 pixels.
				g.fillRect(w>>3, (h>>1) + 2, (w*3>>2)*settings[24]/100, 6);
				return;
			}
			course.paint(g);
			if(CourseRenderer.state == 11)
			{
				int[] values = CourseRenderer.values;
				int lineHeight = font.getHeight();
				g.setColor(0);
				// A black box four lines tall, centred on the screen, sits behind the three result
				// lines.
				g.fillRect(w>>3, (h>>1) - lineHeight*2, w*3>>2, lineHeight*4);
				g.setColor(16777215);
				g.drawString("Score " + values[30], w>>1, (h>>1) - lineHeight*2, Graphics.HCENTER | Graphics.TOP);
				g.drawString("Shots " + values[23] + "  Par " + values[22], w>>1, (h>>1) - lineHeight, Graphics.HCENTER | Graphics.TOP);
				g.drawString("5: next hole", w>>1, h>>1, Graphics.HCENTER | Graphics.TOP);
			}
		}

		//1/3/7/9 scroll, 4/LEFT and 6/RIGHT aim, 5/FIRE charges and swings, 0 is the cheat key
		private int keyBit(int keyCode)
		{
			// Number keys are checked before game actions, and anything unmapped gives 0, which
			// changes no bit.
			switch(keyCode)
			{
				case KEY_NUM1:
					return 0x01;
				case KEY_NUM3:
					return 0x02;
				case KEY_NUM7:
					return 0x04;
				case KEY_NUM9:
					return 0x08;
				case KEY_NUM4:
					return 0x40;
				case KEY_NUM6:
					return 0x80;
				case KEY_NUM5:
					return 0x400;
				case KEY_NUM0:
					return 0x1000;
				default:
					break;
			}
			switch(getGameAction(keyCode))
			{
				case LEFT:
					return 0x40;
				case RIGHT:
					return 0x80;
				case FIRE:
					return 0x400;
				default:
					return 0;
			}
		}

		protected void keyPressed(int keyCode)
		{
			// Each held key sets its bit: pressing 4 and 5 gives 0x440, and releasing 5 leaves
			// 0x40. 4 and LEFT share a bit, so releasing either one clears it.
			keys |= keyBit(keyCode);
		}

		protected void keyReleased(int keyCode)
		{
			keys &= ~keyBit(keyCode);
		}
	}
}
