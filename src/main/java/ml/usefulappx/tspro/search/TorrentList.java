package ml.usefulappx.tspro.search;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ArrayList of Torrent that parsers fill. It adds no methods of its own, only the two
 * constructors.
 */
public class TorrentList extends ArrayList<Torrent>{

    /**
     * Constructor of the Class. It uses the constructor of the superclass
     */
    public TorrentList(){super();}


    /**
     * Constructor of the Class. It uses the constructor of the superclass
     * @param torrents to add to the list
     */
    public TorrentList(Collection<? extends Torrent> torrents){super(torrents);}
}
