/*
 * Plays one Android raw resource at a time through a MediaPlayer. state is 0 for nothing loaded, 1
 * for loaded and 2 for started. load maps the cell's file name, without its extension, to a raw
 * resource id and replaces the player. start only runs when something is loaded.
 */
package unnamed;

import android.content.ContextWrapper;
import android.media.MediaPlayer;

public final class MusicPlayer {
    public short state = 0;
    public MediaPlayer player = new MediaPlayer();
    public boolean looping;

    public final void start() {
        if(this.state != 0) {
            this.player.setLooping(this.looping);
            this.player.start();
            this.state = 2;
        }
    }

    public final void load(Cell cell) {
        if(cell != null) {
            ContextWrapper context = GameBoard.activity;
            CStringBuffer fileName = cell.state.fileName;
            int nameLength = GameBoard.stringLength(fileName.bytes);
            String name = GameBoard.toJavaString(fileName, 0, nameLength);
            // For example, "theme.ogg" looks up the raw resource "theme".
            int dotIndex = name.indexOf(".");
            if(dotIndex != -1) {
                name = name.substring(0, dotIndex);
            }

            int resourceId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            if(this.player.isPlaying()) {
                this.player.stop();
            }

            // The old player is released before a new one takes its place.
            this.player.release();
            this.player = MediaPlayer.create(GameBoard.activity, resourceId);
            this.state = 1;
            // A file that cannot be played gives no player: an empty one stands in, with nothing
            // loaded.
            if(this.player == null) {
                this.player = new MediaPlayer();
                this.state = 0;
            }
        }

    }
}
