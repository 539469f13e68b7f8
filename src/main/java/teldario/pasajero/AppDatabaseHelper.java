/*
 * Creates and recreates the local SQLite table tbl_teldario, which holds a text name as primary
 * key plus street, neighborhood, precision, reference, coordinate and phone columns, all stored as
 * VARCHAR. An upgrade to any newer version drops the table with all its rows and builds it again.
 */
package teldario.pasajero;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    public AppDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }

    //FUNCION PARA CREAR LA TABLA
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS lets onUpgrade call this right after its drop, and keeps a second call
        // from failing.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tbl_teldario (nombre VARCHAR PRIMARY KEY, " +"calle1 VARCHAR," + "calle2 VARCHAR,"+"barrio VARCHAR," + "precision VARCHAR," + "referencia VARCHAR," + "latitude VARCHAR," + "longitude VARCHAR,"+"phone VARCHAR)");
    }

    //funcion para actualizar la base de datos
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tbl_teldario");
        onCreate(sqLiteDatabase);
    }
}
