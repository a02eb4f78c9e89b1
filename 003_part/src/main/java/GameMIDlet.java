/*
 * Runs the city game on its own thread. The constructor creates a full-screen canvas and an
 * off-screen image of its size. startApp shows the canvas and starts the loop thread at most once.
 * run loads resources, resets the game and calls tick about every 50 ms until destroyApp sets
 * destroyed. Each tick updates CityGame, paints it into the image and forces the canvas to copy
 * that image to the display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
    implements Runnable
{

    public GameMIDlet()
    {
        canvas = new CityCanvas();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        screen = Image.createImage(screenWidth, screenHeight);
        CityGame.init();
    }

    protected void startApp()
    {
        Display.getDisplay(this).setCurrent(canvas);
        if(thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        destroyed = true;
    }

    // enters the city behind the loading screen, then runs it on a fixed period
    public void run()
    {
        if(!CityGame.loadResources())
        {
            // If loadResources returns false, run ends without ever starting the loop.
            return;
        }
        CityGame.reset();
        while(!destroyed)
        {
            long start = System.currentTimeMillis();
            tick();
            // This is the time left of the 50 ms period; a tick that overruns still sleeps 1 ms.
            long rest = PERIOD - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch(InterruptedException e) { }
        }
    }

    void tick()
    {
        CityGame.update(PERIOD, PERIOD);
        if(CityGame.isFinished())
        {
            // the tower game is not in these files: the chosen type comes back built, its value from the type
            int type = CityGame.getSelectedLevel();
            int value;
            // Types above 4 are bonus variants of type minus 4. Type 6 becomes 2 and is worth 150
            // + 75 = 225, while type 3 is worth 400.
            if(type > 4)
            {
                type -= 4;
                value = TOWER_VALUES[type - 1] + House.bonusPoints[type - 1];
            } else
            {
                value = TOWER_VALUES[type - 1];
            }
            CityGame.startPlacement(type, value, 3);
        }
        CityGame.paint(screen.getGraphics(), false);
        canvas.repaint();
        canvas.serviceRepaints();
    }

    static final class CityCanvas extends Canvas
    {

        CityCanvas()
        {
            setFullScreenMode(true);
        }

        protected void paint(Graphics graphics)
        {
            // Anchor 20 is TOP | LEFT, which puts the image at the canvas corner.
            graphics.drawImage(screen, 0, 0, 20);
        }

        protected void keyPressed(int keyCode)
        {
            CityGame.keyPressed(keyCode, getGameAction(keyCode));
        }
    }

    static int screenWidth;
    static int screenHeight;
    static Canvas canvas;
    // everything is drawn here first, then shown by the canvas
    static Image screen;
    static boolean destroyed;
    private Thread thread;
    private static final int PERIOD = 50;
    // population a built tower of each type brings
    private static final int TOWER_VALUES[] = {
        50, 150, 400, 1000
    };
}
