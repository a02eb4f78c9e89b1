/*
 * Stand-in for BenQ's vendor class com.benq.MIDlet (not served for MicroEmulator):
 * only getCommandLine(), which the photo editor asks for the file it was started with.
 */
package com.benq;

public class MIDlet {

    /** No file is handed to the application here, so there is no command line. */
    public static String getCommandLine() {
        return null;
    }
}
