/*
 * Shows the user's saved addresses, read from the local SQLite table "tbl_teldario" and optionally
 * filtered by a name prefix. onCreate allocates nine parallel lists and then calls loadAddresses,
 * which clears them, refills them from one query and binds a FavoriteAddressAdapter over them. The
 * swipe-to-refresh gesture and the keyboard search action call loadAddresses again, using whatever
 * is in searchText. A static instance field lets other classes reach the live activity through
 * getInstance. The back key and the menu icon both return to RequestStart with the task cleared.
 */
package teldario.pasajero;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;

import app.database.DatabaseConfig;
import teldario.Adapter.FavoriteAddressAdapter;

public class Favorite extends AppCompatActivity {

    /**
     * Assigned in onCreate to the most recently created activity, so getInstance returns null
     * until the first onCreate has run.
     */
    private static Favorite instance;
    private SQLiteDatabase database;
    /**
     * Parallel lists: index i in each of the nine lists comes from the same database row, and the
     * adapter receives all nine together.
     */
    ArrayList<String> nameList;
    ArrayList<String> street1List;
    ArrayList<String> street2List;
    ArrayList<String> neighborhoodList;
    ArrayList<String> precisionList;
    ArrayList<String> referenceList;
    ArrayList<String> latitudeList;
    ArrayList<String> longitudes;
    ArrayList<String> phones;
    ListAdapter adapter;
    private ListView listView;
    private AppDatabaseHelper dbHelper;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Appended to on every load but never cleared by this class, so it keeps names from earlier
     * reloads as well.
     */
    ArrayList<String> names = new ArrayList<String>();
    private EditText searchField;
    /**
     * An empty string means no filter. It is changed only by the search action, and swipe
     * refreshes reuse the last value.
     */
    private String searchText ="";

    public static Favorite getInstance(){
        return instance;
    }


    @SuppressLint("RestrictedApi")
    public void loadAddresses(Boolean irSilencioso) throws IOException {
        try {
            listView = findViewById(R.id.mRecyclerView);
            // Each call opens a new helper and a readable database, and the database is closed
            // again at the end of the method.
            dbHelper = new AppDatabaseHelper(this, DatabaseConfig.DATABASE_NAME , null, 1);
            database = dbHelper.getReadableDatabase();

            String[] columns = new String[] { "nombre", "calle1", "calle2", "barrio", "precision", "referencia", "latitude", "longitude", "phone"};
            String selection = null;
            String[] selectionArgs = null;

            // Example: searchText "Ca" gives selection "nombre LIKE ?" with the argument "Ca%",
            // which matches names starting with "Ca". The bound argument keeps the typed text out
            // of the SQL string.
            if (!searchText.isEmpty()) {
                selection = "nombre LIKE ?";
                selectionArgs = new String[] { searchText + "%" };
            }

            Cursor cursor = database.query("tbl_teldario", columns, selection, selectionArgs, null, null, null);

            // Clear the lists before reloading
            nameList.clear();
            street1List.clear();
            street2List.clear();
            neighborhoodList.clear();
            precisionList.clear();
            referenceList.clear();
            latitudeList.clear();
            longitudes.clear();
            phones.clear();

            // moveToFirst returns false on an empty result, so no row is added and the lists stay
            // empty.
            if (cursor.moveToFirst()) {
                do{
                    // Each column looked up by name appears in the columns array above, so every
                    // name resolves to an index in this cursor.
                    names.add(cursor.getString(cursor.getColumnIndex("nombre")));
                    nameList.add(cursor.getString(cursor.getColumnIndex("nombre")));
                    street1List.add(cursor.getString(cursor.getColumnIndex("calle1")));
                    street2List.add(cursor.getString(cursor.getColumnIndex("calle2")));
                    neighborhoodList.add(cursor.getString(cursor.getColumnIndex("barrio")));
                    precisionList.add(cursor.getString(cursor.getColumnIndex("precision")));
                    referenceList.add(cursor.getString(cursor.getColumnIndex("referencia")));
                    latitudeList.add(cursor.getString(cursor.getColumnIndex("latitude")));
                    longitudes.add(cursor.getString(cursor.getColumnIndex("longitude")));
                    phones.add(cursor.getString(cursor.getColumnIndex("phone")));
                } while(cursor.moveToNext());
            }

            // In silent mode only the lists are refreshed
            if (!irSilencioso) {
                // The cursor is moved back to the first row only to test whether the query
                // returned anything.
                if (cursor.moveToFirst()) {

                    // Binding resources Array to ListAdapter
                    this.adapter = new FavoriteAddressAdapter(this, nameList, street1List, street2List, neighborhoodList, precisionList, referenceList,latitudeList, longitudes, phones);

                    listView.setAdapter(adapter);

                }else{
                    Toast.makeText(Favorite.this, "No se encontró información", Toast.LENGTH_SHORT).show();

                    // With no matching rows a null adapter empties the visible list, so stale
                    // results from an earlier search are not left on screen.
                    listView.setAdapter(null);

                }
            }
            // These closes run only when no SQLiteException was thrown.
            cursor.close();
            database.close();

        } catch (SQLiteException mySQLiteException) {
            throw new IOException(mySQLiteException);
        }

    }

    private ImageView menuButton;


    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {
        // The back key opens RequestStart with CLEAR_TOP and CLEAR_TASK instead of returning to
        // the previous screen.
        Intent backIntent = new Intent(this, RequestStart.class);

        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(backIntent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_address);

        Splash.applyStatusBarStyle(this);

        getSupportActionBar().hide();
        // The instance is published before the lists are allocated.
        instance = this;

        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.my_statusbar_color));
        View decorView = getWindow().getDecorView();
        // Clearing the light-status-bar flag makes the status-bar icons draw light against the
        // custom colour set above.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // These must be allocated before the loadAddresses call below, because it clears them as
        // its first list operation.
        nameList = new ArrayList<String>();
        street1List = new ArrayList<String>();
        street2List = new ArrayList<String>();
        neighborhoodList = new ArrayList<String>();
        precisionList = new ArrayList<String>();
        referenceList = new ArrayList<String>();
        latitudeList = new ArrayList<String>();
        longitudes = new ArrayList<String>();
        phones = new ArrayList<String>();

        // A load failure is only logged, and the activity still opens with an empty list.
        try {
            loadAddresses(false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        searchField = findViewById(R.id.edtsearch);
        menuButton = findViewById(R.id.imagemenu);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // A refresh reruns the query with the current searchText, then stops the spinner whether
        // or not the load succeeded.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            loadAddresses(false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        // The menu icon starts RequestStart as a new, cleared task and finishes this activity.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent backIntent = new Intent(getApplicationContext(), RequestStart.class);

                backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(backIntent);
                finish();

            }
        });


        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action reloads the list. An empty field resets the
                // filter and loads every row, and returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText =searchField.getText().toString();
                    try {
                        loadAddresses(false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });
    }


}
