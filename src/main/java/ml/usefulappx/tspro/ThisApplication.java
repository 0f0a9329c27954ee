/*
 * Keeps state shared between screens for as long as the app process lives: the currently selected
 * torrent and a torrent list that is handed from one screen to the next. The list is handed out
 * only once.
 */
package ml.usefulappx.tspro;

import android.app.Application;
import android.content.res.Resources;

import ml.usefulappx.tspro.search.Torrent;
import ml.usefulappx.tspro.search.TorrentList;
import ml.usefulappx.tspro.utils.Logger;

public class ThisApplication extends Application {
    private static final String TAG = ThisApplication.class.getSimpleName();

    private Torrent selectedTorrent;
    private TorrentList torrentList;

    public Torrent getSelectedTorrent() {
        Logger.debug(TAG, "getSelectedTorrent()");
        return selectedTorrent;
    }

    public void setSelectedTorrent(Torrent torrent) {
        Logger.debug(TAG, "setSelectedTorrent()");
        this.selectedTorrent = torrent;
    }

    public TorrentList getTorrentList() {
        Logger.debug(TAG, "getTorrentList()");
        // Before any set, or after the list has already been taken, callers get null.
        if (torrentList == null)
            return null;

        // The stored list is handed out once as a copy and then released
        TorrentList copy = new TorrentList(torrentList);
        // Releasing the stored list makes a second call return null until setTorrentList runs
        // again.
        torrentList = null;
        return copy;
    }

    /**
     * The list is kept only until the next getTorrentList call clears it.
     */
    public void setTorrentList(TorrentList torrentList) {
        Logger.debug(TAG, "setTorrentList()");
        this.torrentList = torrentList;
    }

    /**
     * Reads the system display metrics, which are not tied to this app's own resource
     * configuration.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
