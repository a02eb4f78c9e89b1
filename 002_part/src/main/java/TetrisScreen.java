/*
 * Runs one game. init creates and starts a GameThread, keyPressed turns key codes into calls on
 * it, and paint draws the board, piece, queue, hold slot and stats it reads back from that same
 * object. dispose stops the thread. An interruption or either soft key pauses the game and opens
 * the "paused" dialog, but pause checks isPaused first, so this happens only once. Pressing down
 * sets both the static GameThread.downHeld and the game's fastDrop; releasing key 2 clears both.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game screen ("tetris"): starts a GameThread and draws the well, the falling piece with its ghost,
 * the next pieces, the held piece and the score. Keys: left/right move, down soft drop (held: fast drop),
 * up/fire rotate right, 1 rotate left, 0 hard drop, 3 hold, soft keys pause.
 */
public final class TetrisScreen extends Screen
{
  public GameThread game;

  public final void init(Object param)
  {
    super.fullScreen = true;
    game = new GameThread();
    game.start();
  }

  public final void hide()
  {
  }

  public final void dispose()
  {
    game.quit();
  }

  public final void onInterrupt()
  {
    pause();
  }

  public final void pause()
  {
    if (!game.isPaused())
    {
      game.pauseGame();
      bluelava.showDialog("paused", null);
    }
  }

  public final boolean keyPressed(int key)
  {
    // While bluelava is busy, every key is swallowed but still reported as handled.
    if (bluelava.busy)
    {
      return true;
    }
    switch (key)
    {
      case 3:
        game.moveLeft();
        break;
      case 4:
        game.moveRight();
        break;
      case 2:
        // downHeld and fastDrop stay set until keyReleased sees key 2; the press itself also moves
        // the piece down one row at once.
        GameThread.downHeld = true;
        game.fastDrop = true;
        game.moveDown();
        if (game.state == game.fallState)
        {
          // end the slow wait so that the fast drop starts now
          game.wakeUp();
        }
        break;
      case 1:
      case 5:
      case 22:
        game.rotateRight();
        break;
      case 49:
        game.rotateLeft();
        break;
      case 48:
        game.hardDrop();
        break;
      case 51:
        game.hold();
        break;
      case 23:
      case 24:
        pause();
        break;
      default:
        break;
    }
    return true;
  }

  public final void keyReleased(int key)
  {
    if (key == 2)
    {
      GameThread.downHeld = false;
      game.fastDrop = false;
    }
  }

  public final boolean update()
  {
    return false;
  }

  public final void paint(Graphics graphics, boolean full)
  {
    int cell = Grid.cellSize;
    int width = bluelava.screenWidth();
    int height = bluelava.screenHeight();
    graphics.setColor(0xD0D8E8);
    graphics.fillRect(0, 0, width, height);
    game.board.paint(graphics, 4, 4, cell);
    ActivePiece piece = game.currentPiece;
    boolean paused = game.isPaused();
    if (piece != null && !paused)
    {
      // The clip confines the piece to the 10 by 20 cell well at 4, 4, and it is reset to the full
      // screen before the side panel is drawn.
      graphics.setClip(4, 4, cell * 10, cell * 20);
      piece.draw(graphics, 4, 4, cell);
      graphics.setClip(0, 0, width, height);
    }
    // With a cell of 10 this gives 132, while the well ends at 4 + 100 = 104.
    int panelX = 12 + cell * 12;
    Gfx.plainFont.drawString(graphics, Texts.strings[Texts.NEXT], panelX, 14, 1);
    game.queue.paint(graphics, panelX, 28, 22);
    Gfx.plainFont.drawString(graphics, Texts.strings[Texts.HOLD], panelX, 122, 1);
    ActivePiece held = game.heldPiece;
    if (held != null && !paused)
    {
      Shape shape = held.shape;
      // Background, then blocks, are drawn at the panel position shifted by the shape's offsets
      // for index 0, with a fixed y base of 136.
      shape.drawBackground(graphics, panelX + shape.offsetX(0), 136 + shape.offsetY(0), 0);
      shape.draw(graphics, shape.color, panelX + shape.offsetX(0), 136 + shape.offsetY(0), 0);
    }
    ScoreTracker stats = game.stats;
    Gfx.plainFont.drawString(graphics, Texts.strings[Texts.SCORE], panelX, 162, 1);
    Gfx.softkeyFont.drawString(graphics, String.valueOf(stats.points), panelX, 175, 1);
    Gfx.plainFont.drawString(graphics, Texts.strings[Texts.LEVEL] + " " + stats.level, panelX, 190, 1);
    Gfx.plainFont.drawString(graphics, Texts.strings[Texts.LINES] + " " + stats.lines, panelX, 204, 1);
    // The busy message takes precedence over game over; both go at x = 4 + cell * 5, the middle of
    // the well.
    if (bluelava.busy)
    {
      Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.LAUNCH_MESSAGE], 4 + cell * 5, 100, 1);
    }
    else if (game.state == game.gameOverState)
    {
      Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.GAME_OVER], 4 + cell * 5, 100, 1);
    }
  }
}
