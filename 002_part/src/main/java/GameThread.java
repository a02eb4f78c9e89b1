/**
 * Runs one game on its own thread as a state machine. The run loop repaints and calls update on
 * the current GameState, and the spawn, fall, lock, clear and game-over states hand control to
 * each other through setState, which also calls the new state's enter. States pace themselves with
 * waitFor, which waits on this object's monitor. Because wait releases the monitor, the
 * synchronized input methods called from other threads can move the piece during a wait and call
 * wakeUp to cut it short. The busy flag keeps an input method and a state update from changing the
 * piece at the same time, and pauseCount makes waitFor block until the game is resumed.
 */
public final class GameThread extends Thread
{
  public boolean running;
  public boolean stopped;
  /**
   * Nesting depth of pause requests; a value above zero makes waitFor block, and resumeGame clamps
   * it back to zero.
   */
  public int pauseCount;
  /**
   * Set by wakeUp and consumed by the next waitFor, which then returns false so a state can tell
   * an interrupted wait from a full one.
   */
  public boolean woken;
  public boolean fastDrop;
  public boolean playing;
  /**
   * Null between locking and the next spawn; the input methods dereference it whenever the state
   * is fallState or lockState, and every path into those states sets it first.
   */
  public ActivePiece currentPiece = null;
  public Board board;
  public PieceQueue queue;
  public ScoreTracker stats;
  public GameState state;
  public GameState spawnState;
  public GameState fallState;
  public GameState lockState;
  public GameState clearState;
  public GameState gameOverState;
  /**
   * Allows one hold per spawned piece: spawnState.enter sets it and hold clears it.
   */
  public boolean canHold;
  public ActivePiece heldPiece;
  public boolean repaintNeeded;
  public static boolean leftHeld;
  public static boolean rightHeld;
  public static boolean downHeld;
  /**
   * Shared by the input methods and the fall and lock updates; each one sets it around its change
   * to the piece and clears it afterwards, and the input methods return at once while it is set.
   */
  public boolean busy;
  /**
   * Time at which the last wait ended, so waitFor can subtract the time already spent since then
   * from the next delay.
   */
  public long lastTick;
  public static boolean startPaused = false;
  public int demoPiecesLeft;

  public GameThread()
  {
    bluelava.loadingStep();
    board = new Board();
    bluelava.loadingStep();
    queue = new PieceQueue();
    bluelava.loadingStep();
    stats = new ScoreTracker();
    bluelava.loadingStep();
    state = null;
    spawnState = new GameState(this)
    {
      public final void enter(GameThread thread)
      {
        // With 14 set in run, spawns one to fourteen leave 13 down to 0 and the fifteenth makes it
        // -1, ending the demo; the return keeps the rest of this enter from running after
        // gameOverState has been entered.
        if (bluelava.isDemo && --GameThread.this.demoPiecesLeft < 0)
        {
          bluelava.showDialog("demoover", null);
          thread.setState(thread.gameOverState);
          return;
        }
        thread.fastDrop = false;
        thread.canHold = true;
        System.gc();
        thread.stats.countPiece();
        thread.stats.onSpawn(thread);
      }

      public final void update(GameThread thread)
      {
        thread.board.resetFlash();
        bluelava.repaint();
        GameThread.this.waitFor(500L);
        // Taking the next piece also appends a fresh shape to the queue's preview.
        thread.currentPiece = thread.queue.next(thread.board);
        // If canMove(0, 0, -1) rejects the new piece the game ends; otherwise it starts falling.
        if (!thread.currentPiece.canMove(0, 0, -1))
        {
          thread.setState(thread.gameOverState);
          return;
        }
        thread.setState(thread.fallState);
      }
    };
    bluelava.loadingStep();
    fallState = new GameState(this)
    {
      // Milliseconds between automatic one-step drops, recomputed from the level on each entry.
      public long dropDelay;

      public final void enter(GameThread thread)
      {
        thread.fastDrop = false;
        // the drop interval shrinks as the level rises
        int level;
        if ((level = thread.stats.level) >= 15)
        {
          dropDelay = 25L;
          return;
        }
        if (level < 10)
        {
          // Level 1 gives 1000 ms, level 5 gives 600 and level 9 gives 200.
          dropDelay = 1000 - (level - 1) * 100;
          return;
        }
        // Levels 10 to 14 step down by 15 from 100: level 10 gives 100 ms and level 14 gives 40.
        dropDelay = 100 - (level - 10) * 15;
      }

      public final void update(GameThread thread)
      {
        // waitFor releases this monitor while it waits, so input methods can run during the wait
        // but not while the drop below is applied.
        synchronized (thread)
        {
          boolean fast;
          // Soft drop waits only 25 ms per step; a false result, meaning the wait was woken early
          // or the game stopped, skips the drop for this pass.
          if (thread.waitFor((fast = thread.fastDrop) ? 25L : dropDelay) && thread.currentPiece != null)
          {
            GameThread.this.busy = true;
            // A false result means the piece could not move down, so the lock delay starts.
            if (!thread.currentPiece.softDrop(thread.stats, fast))
            {
              thread.setState(GameThread.this.lockState);
            }
            GameThread.this.busy = false;
          }
        }
      }
    };
    bluelava.loadingStep();
    lockState = new GameState(this)
    {
      public final void enter(GameThread thread)
      {
      }

      public final void update(GameThread thread)
      {
        synchronized (thread)
        {
          // Only a full 500 ms lock delay without interruption can lock the piece, and even then
          // it returns to falling if there is room below.
          if (GameThread.this.waitFor(500L))
          {
            if (thread.currentPiece != null && !thread.busy)
            {
              GameThread.this.busy = true;
              if (thread.currentPiece.canFall())
              {
                thread.setState(thread.fallState);
              }
              else
              {
                // lock reports whether the piece topped out; currentPiece is cleared before the
                // next state is entered.
                boolean toppedOut = thread.currentPiece.lock();
                thread.currentPiece = null;
                if (toppedOut)
                {
                  thread.setState(thread.gameOverState);
                }
                else
                {
                  thread.setState(thread.clearState);
                }
              }
              GameThread.this.busy = false;
              return;
            }
          }
          else if (thread.currentPiece != null)
          {
            // the wait was cut short by a player move
            thread.stats.addBonus(-1);
            // Each interrupting move costs one bonus point; if the move left room below, falling
            // resumes, otherwise the lock delay starts again on the next update.
            if (thread.currentPiece.canFall())
            {
              thread.setState(thread.fallState);
            }
          }
        }
      }
    };
    bluelava.loadingStep();
    clearState = new GameState(this)
    {
      public final void enter(GameThread thread)
      {
      }

      public final void update(GameThread thread)
      {
        int lines;
        // With no full rows a sound plays and the next piece spawns right away.
        if ((lines = thread.board.countFullLines()) <= 0)
        {
          Sound.play(6);
          thread.setState(thread.spawnState);
          return;
        }
        thread.stats.addLines(lines);
        // flash the full rows before removing them
        thread.board.setFlash(255);
        bluelava.repaint();
        thread.board.setFlash(0);
        bluelava.repaint();
        thread.board.setFlash(255);
        bluelava.repaint();
        thread.board.setFlash(192);
        bluelava.repaint();
        thread.board.setFlash(128);
        bluelava.repaint();
        thread.board.setFlash(64);
        bluelava.repaint();
        thread.board.setFlash(0);
        // The full rows are removed only after the last flash step has set the flash value back to
        // 0.
        thread.board.removeFullLines();
        bluelava.repaint();
        thread.stats.onLinesCleared(thread);
        thread.setState(thread.spawnState);
      }
    };
    bluelava.loadingStep();
    gameOverState = new GameState(this)
    {
      public final void enter(GameThread thread)
      {
        GameThread.this.playing = false;
        thread.stats.stopTimer();
      }

      public final void update(GameThread thread)
      {
        Keys.held = false;
        Sound.play(1);
        ActivePiece piece;
        if ((piece = thread.currentPiece) != null)
        {
          // blink the piece that did not fit
          for (int i = 0; i < 15; i++)
          {
            // Fifteen cycles of 100 ms shown and 100 ms hidden add up to about 3000 ms, the same
            // as the wait used when there is no piece.
            thread.currentPiece = piece;
            bluelava.repaint();
            thread.waitFor(100L);
            thread.currentPiece = null;
            bluelava.repaint();
            thread.waitFor(100L);
          }
        }
        else
        {
          thread.waitFor(3000L);
        }
        // Clearing running ends the run loop once this update returns; the follow-up dialog or
        // records screen appears only if the game screen is still current.
        thread.running = false;
        if (bluelava.isCurrentScreen("tetris"))
        {
          if (bluelava.isDemo)
          {
            bluelava.showDialog("demooverend", null);
            return;
          }
          bluelava.showScreen("records", thread.stats.createRecord());
        }
      }
    };
    bluelava.loadingStep();
    running = true;
    pauseCount = 0;
    leftHeld = false;
    rightHeld = false;
    downHeld = false;
    busy = false;
    requestRepaint();
  }

  public final void quit()
  {
    // Once stopped is set, every later waitFor returns false at once, and wakeUp releases a wait
    // already in progress.
    stopped = true;
    running = false;
    wakeUp();
  }

  public final void run()
  {
    bluelava.loadingStep();
    queue.init();
    bluelava.loadingStep();
    stats.attach(this);
    bluelava.loadingStep();
    lastTick = System.currentTimeMillis();
    bluelava.loadingStep();
    stats.startTimer();
    // Allows 14 pieces in demo mode before spawnState ends the game.
    demoPiecesLeft = 14;
    playing = true;
    stats.reset();
    setState(spawnState);
    bluelava.loadingDone();
    bluelava.repaint();
    stats.startTimer();
    if (startPaused)
    {
      bluelava.showDialog("paused", null);
      // startPaused applies to one game only and is reset once used.
      startPaused = false;
    }
    else
    {
      Sound.play(0);
    }
    while (this.running)
    {
      // A finished game leaves the state machine: state is cleared so no more updates run, the
      // record is shown after a three-second wait and the thread ends.
      if (stats.isFinished())
      {
        state = null;
        stats.stopTimer();
        bluelava.repaint();
        Record record = stats.createRecord();
        Sound.play(4);
        waitFor(3000L);
        bluelava.showScreen("records", record);
        return;
      }
      bluelava.repaint();
      if (state != null)
      {
        state.update(this);
      }
    }
  }

  public final void setState(GameState state)
  {
    // The field is assigned before enter runs, so an enter that calls setState itself, as
    // spawnState does in demo mode, leaves that later state in place.
    this.state = state;
    this.state.enter(this);
  }

  /**
   * During falling, a successful move only repaints; during the lock delay it also calls wakeUp,
   * which makes the lock wait return false and restarts the delay. The call is ignored while busy
   * or in any other state.
   */
  public final synchronized void moveLeft()
  {
    if (busy)
    {
      return;
    }
    if (state == fallState)
    {
      busy = true;
      if (currentPiece.moveLeft())
      {
        bluelava.repaint();
      }
      busy = false;
      return;
    }
    if (state == lockState)
    {
      busy = true;
      if (currentPiece.moveLeft())
      {
        wakeUp();
        bluelava.repaint();
      }
      busy = false;
      return;
    }
  }

  /**
   * Same pattern as moveLeft, moving right.
   */
  public final synchronized void moveRight()
  {
    if (busy)
    {
      return;
    }
    if (state == fallState)
    {
      busy = true;
      if (currentPiece.moveRight())
      {
        bluelava.repaint();
      }
      busy = false;
      return;
    }
    if (state == lockState)
    {
      busy = true;
      if (currentPiece.moveRight())
      {
        wakeUp();
        bluelava.repaint();
      }
      busy = false;
      return;
    }
  }

  /**
   * Same pattern as moveLeft, using softDrop with the fast flag set.
   */
  public final synchronized void moveDown()
  {
    if (busy)
    {
      return;
    }
    if (state == fallState)
    {
      busy = true;
      if (currentPiece.softDrop(stats, true))
      {
        bluelava.repaint();
      }
      busy = false;
      return;
    }
    if (state == lockState)
    {
      busy = true;
      if (currentPiece.softDrop(stats, true))
      {
        wakeUp();
        bluelava.repaint();
      }
      busy = false;
      return;
    }
  }

  /**
   * Same pattern as moveLeft, rotating counterclockwise.
   */
  public final synchronized void rotateLeft()
  {
    if (busy)
    {
      return;
    }
    if (state == fallState)
    {
      busy = true;
      if (currentPiece.rotateCounterClockwise())
      {
        bluelava.repaint();
      }
      busy = false;
      return;
    }
    if (state == lockState)
    {
      busy = true;
      if (currentPiece.rotateCounterClockwise())
      {
        wakeUp();
        bluelava.repaint();
      }
      busy = false;
      return;
    }
  }

  /**
   * Same pattern as moveLeft, rotating clockwise.
   */
  public final synchronized void rotateRight()
  {
    if (busy)
    {
      return;
    }
    if (state == fallState)
    {
      busy = true;
      if (currentPiece.rotateClockwise())
      {
        bluelava.repaint();
      }
      busy = false;
      return;
    }
    if (state == lockState)
    {
      busy = true;
      if (currentPiece.rotateClockwise())
      {
        wakeUp();
        bluelava.repaint();
      }
      busy = false;
      return;
    }
  }

  /**
   * Drops and locks at once from fall or lock state and enters the clear or game-over state
   * directly; wakeUp ends the pending wait so the run loop moves on to the new state.
   */
  public final synchronized void hardDrop()
  {
    if (busy)
    {
      return;
    }
    if (state == fallState || state == lockState)
    {
      busy = true;
      currentPiece.hardDrop(stats);
      boolean toppedOut = currentPiece.lock();
      currentPiece = null;
      setState(toppedOut ? gameOverState : clearState);
      busy = false;
      wakeUp();
    }
  }

  public final synchronized void hold()
  {
    if ((state == fallState || state == lockState) && canHold)
    {
      canHold = false;
      // The held piece keeps its shape with rotation reset to 0; the first hold takes a new piece
      // from the queue, and later ones swap in the previously held piece after reset.
      ActivePiece previous = this.heldPiece;
      this.heldPiece = currentPiece;
      this.heldPiece.rotation = 0;
      if (previous == null)
      {
        currentPiece = queue.next(board);
      }
      else
      {
        currentPiece = previous;
        currentPiece.reset();
      }
      currentPiece.updateShadow();
      // Ends any pending wait so the next update works with the swapped-in piece.
      wakeUp();
      if (!currentPiece.canMove(0, 0, -1))
      {
        setState(gameOverState);
        return;
      }
      setState(fallState);
      requestRepaint();
    }
  }

  /**
   * Waits for the given time minus the time already spent since the last tick.
   * Returns false if the game was stopped or the wait was woken early.
   */
  public final synchronized boolean waitFor(long delay)
  {
    // With delay 500 and 200 ms since lastTick it waits 300 ms; with 600 ms since then it waits 1
    // ms, because wait(0) would block until notified. A delay of 0 is left as is and does block
    // until wakeUp.
    if (delay > 0L && (delay -= System.currentTimeMillis() - lastTick) <= 0L)
    {
      delay = 1L;
    }
    try
    {
      if (stopped)
      {
        return false;
      }
      wait(delay);
      lastTick = System.currentTimeMillis();
      // While paused, waitFor(0) blocks until the wakeUp from resumeGame and consumes the woken
      // flag; the remaining delay is then waited again.
      if (pauseCount > 0)
      {
        waitFor(0L);
        bluelava.repaint();
        return waitFor(delay);
      }
    }
    catch (InterruptedException e)
    {
    }
    if (woken)
    {
      // The flag is consumed so only one wait reports the interruption.
      woken = false;
      return false;
    }
    return true;
  }

  public final synchronized void wakeUp()
  {
    try
    {
      woken = true;
      notifyAll();
      return;
    }
    catch (IllegalMonitorStateException e)
    {
      return;
    }
  }

  public final void pauseGame()
  {
    // Pause requests nest: only the first one stops the timer, clears held input and hides the
    // board and queue.
    pauseCount++;
    if (pauseCount <= 1)
    {
      stats.stopTimer();
      leftHeld = false;
      rightHeld = false;
      downHeld = false;
      fastDrop = false;
      board.setHidden(true);
      queue.setHidden(true);
      requestRepaint();
      bluelava.repaint();
    }
  }

  public final void resumeGame()
  {
    // Two pauses and then one resume leave pauseCount at 1, so the game stays paused; a resume
    // with no pending pause is clamped back to 0.
    pauseCount--;
    if (pauseCount <= 0)
    {
      stats.startTimer();
      leftHeld = false;
      rightHeld = false;
      downHeld = false;
      fastDrop = false;
      board.setHidden(false);
      queue.setHidden(false);
      requestRepaint();
      pauseCount = 0;
      // Releases the waitFor(0) that blocks while paused.
      wakeUp();
    }
  }

  public final void requestRepaint()
  {
    repaintNeeded = true;
  }

  public final void clearRepaint()
  {
    repaintNeeded = false;
  }

  public final boolean isPaused()
  {
    if (pauseCount > 0)
    {
      return true;
    }
    return false;
  }
}
