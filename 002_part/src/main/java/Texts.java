/**
 * Holds the interface texts: each constant is an index into strings, which stays null until load
 * fills it, so load must run before any lookup. A constant's value must match the position of its
 * text in the array, so adding a text means appending it and declaring the next index, 51.
 * HELP_TEXT, ABOUT_TEXT and UNAVAILABLE_TEXT separate their lines with \n.
 */
public final class Texts
{
    public static final int DEMO_LABEL = 0;
    public static final int DEMO_MENU_TITLE = 1;
    public static final int INTRO_HEADING_1 = 2;
    public static final int INTRO_HEADING_2 = 3;
    public static final int INTRO_HEADING_3 = 4;
    public static final int INTRO_LINE_1 = 5;
    public static final int INTRO_LINE_2 = 6;
    public static final int INTRO_LINE_3 = 7;
    public static final int INTRO_LINE_4 = 8;
    public static final int INTRO_LEFT_KEY = 9;
    public static final int INTRO_RIGHT_KEY = 10;
    public static final int LAUNCH_MESSAGE = 11;
    public static final int LEFT_KEY_LABEL = 12;
    public static final int RIGHT_KEY_LABEL = 13;
    public static final int MENU_LEFT_KEY = 14;
    public static final int MENU_BUY = 15;
    public static final int MENU_PLAY = 16;
    public static final int MENU_PLAY_DEMO = 17;
    public static final int MENU_GAME_SELECT = 18;
    public static final int MENU_RECORDS = 19;
    public static final int MENU_HELP = 20;
    public static final int MENU_OPTIONS = 21;
    public static final int MENU_ABOUT = 22;
    public static final int MODE_NAME_0 = 23;
    public static final int MODE_NAME_1 = 24;
    public static final int MODE_NAME_2 = 25;
    public static final int TITLE_LINE_1 = 26;
    public static final int TITLE_LINE_2 = 27;
    public static final int PAUSED = 28;
    public static final int CONTINUE = 29;
    public static final int SOUND = 30;
    public static final int DEMO = 31;
    public static final int END_GAME = 32;
    public static final int ON = 33;
    public static final int OFF = 34;
    public static final int BACK = 35;
    public static final int GHOST = 36;
    public static final int END_GAME_QUESTION = 37;
    public static final int YES = 38;
    public static final int NO = 39;
    public static final int GAME_OVER = 40;
    public static final int SCORE = 41;
    public static final int LEVEL = 42;
    public static final int LINES = 43;
    public static final int TIME = 44;
    public static final int NEXT = 45;
    public static final int HOLD = 46;
    public static final int NO_RECORDS = 47;
    public static final int HELP_TEXT = 48;
    public static final int ABOUT_TEXT = 49;
    public static final int UNAVAILABLE_TEXT = 50;
    public static String[] strings;
    
    // English, the one language the language screen offers
    public static final void load() {
        Texts.strings = new String[] {
            "DEMO",
            "Demo over",
            "Thank you for",
            "playing the",
            "demo!",
            "Buy the full game",
            "for all game modes,",
            "the records table",
            "and endless play.",
            "Back",
            "Buy",
            "Loading...",
            "Exit",
            "OK",
            "Exit",
            "Buy full game",
            "Play",
            "Play demo",
            "Game select",
            "Records",
            "Help",
            "Options",
            "About",
            "Marathon",
            "40 lines",
            "150 lines",
            "14 pieces to play",
            "Press OK to start",
            "Paused",
            "Continue",
            "Sound",
            "Demo",
            "End game",
            "On",
            "Off",
            "Back",
            "Ghost piece",
            "End the game?",
            "Yes",
            "No",
            "Game over",
            "Score",
            "Level",
            "Lines",
            "Time",
            "Next",
            "Hold",
            "No records yet",
            "Fill whole rows with the\nfalling pieces to clear them.\nEvery 10 lines the level\nand the speed go up.\n\nLeft/Right: move\nDown: soft drop\nUp, OK: rotate right\n1: rotate left\n0: hard drop\n3: hold\nSoft keys: pause",
            "TETRIS\nbluelava\nVersion 1.0",
            "Not available\nin the demo"
        };
    }
}
