/*
 * Holds the log tag that MainActivity uses for its log output.
 */
package net.renranix.callrecorder.pro;

public class Preferences {
    public static final String TAG = "ACRP";
}
