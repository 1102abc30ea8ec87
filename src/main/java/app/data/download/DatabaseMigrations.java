package app.data.download;

/**
 * Room schema migrations, one for each version step from 3 up to 8.
 */
public abstract class DatabaseMigrations {
    /**
     * The steps chain from 3 to 8 without a gap, so a database at any version from 3 to 7 can be
     * brought to 8 one step at a time.
     */
    public static final DownloadMigration MIGRATION_3_4 = new DownloadMigration(3, 4, 0);
    public static final DownloadMigration MIGRATION_4_5 = new DownloadMigration(4, 5, 1);
    public static final DownloadMigration MIGRATION_5_6 = new DownloadMigration(5, 6, 2);
    public static final DownloadMigration MIGRATION_6_7 = new DownloadMigration(6, 7, 3);
    public static final DownloadMigration MIGRATION_7_8 = new DownloadMigration(7, 8, 4);
}
