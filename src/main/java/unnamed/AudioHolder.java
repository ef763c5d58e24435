/*
 * Holds the one MusicPlayer, created when the holder is built.
 */
package unnamed;

public final class AudioHolder {
    public MusicPlayer player = new MusicPlayer();
}
