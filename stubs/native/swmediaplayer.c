/* Stand-in for the native FFmpeg library "swmediaplayer" that the FFmpeg engine loads with
 * System.loadLibrary. The real library can't be had; the Java stand-in FFMediaPlayer in
 * stubs/main/java hands playback on to the platform player, so this library only has to load. */
int swmediaplayer_loaded(void) { return 1; }
