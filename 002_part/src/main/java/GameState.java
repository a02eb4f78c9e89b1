/**
 * Abstract state whose subclasses implement enter and update, each given the GameThread; the
 * constructor ignores its thread argument.
 */
public abstract class GameState
{
  public GameState(GameThread thread)
  {
  }

  public abstract void enter(GameThread thread);

  public abstract void update(GameThread thread);
}
