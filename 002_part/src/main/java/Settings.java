/**
 * Global options: shadow display on by default, game mode zero.
 */
public final class Settings
{
    public static boolean showShadow = true;
    public static int gameMode = 0;
}
