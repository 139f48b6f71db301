/*
 * Holds mutable thread priority numbers for timer, main loop, GPS, sound, network and logging.
 */
package inca.common;

public final class IPolaris {
    public static int TIMER_PRIORITY = 7;
    public static int MAINLOOP_PRIORITY = 5;
    public static int GPS_READER_PRIORITY = 5;
    public static int SOUNDPLAYER_PRIORITY = 5;
    public static int NET_PRIORITY = 4;
    public static int LOGGER_PRIORITY = 4;
}
