/*
 * Pairs one Torrent with an error that stays null until setError is called.
 */
package ml.usefulappx.tspro.search;

public class ItemResult {
    private Exception error;
    private Torrent item;

    public ItemResult(Torrent item) {
        this.item = item;
    }

    public Torrent getItem() {
        return item;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
