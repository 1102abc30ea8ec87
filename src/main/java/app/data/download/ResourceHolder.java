package app.data.download;

import com.telsara.app.data.local.db.AppDatabase;

/**
 * The watch_history DAO (kind 0): primary holds the database and secondary the EntityAdapter
 * that inserts WatchHistory rows. The other kinds this class served are library code and stand in
 * ResourceHolderLibraryParts.
 */
public final class ResourceHolder {
    public final int kind;
    public Object primary;
    public Object secondary;

    public ResourceHolder(AppDatabase database) {
        kind = 0;
        this.primary = database;
        this.secondary = new EntityAdapter(2, this);
    }
}
