package app.data.download;

/**
 * Room schema migrations, one for each version step from 3 up to 8.
 */
public abstract class DatabaseMigrations {
    /**
     * The steps chain from 3 to 8 without a gap, so a database at any version from 3 to 7 can be
     * brought to 8 one step at a time.
     */
    public static final SchemaMigration MIGRATION_3_4 = new SchemaMigration(3, 4, 0);
    public static final SchemaMigration MIGRATION_4_5 = new SchemaMigration(4, 5, 1);
    public static final SchemaMigration MIGRATION_5_6 = new SchemaMigration(5, 6, 2);
    public static final SchemaMigration MIGRATION_6_7 = new SchemaMigration(6, 7, 3);
    public static final SchemaMigration MIGRATION_7_8 = new SchemaMigration(7, 8, 4);
}
