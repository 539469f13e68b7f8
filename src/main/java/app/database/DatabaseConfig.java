package app.database;

/**
 * Name of the local database that holds tbl_teldario.
 */
public class DatabaseConfig {
    public static final String DATABASE_NAME = "teldario.db";
}
