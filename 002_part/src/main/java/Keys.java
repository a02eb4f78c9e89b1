public final class Keys
{
  /** A key is held down. */
  public static boolean held;
}
