/*
 * Feeds a list with saved addresses held as parallel lists, where one index in every list
 * describes one address, and wires each row's buttons. getView fills the row text and attaches
 * four listeners: delete through a confirmation dialog, edit through editAddress, send the address
 * to RequestStart's saveAddress, or open RequestStart with the address as intent extras. Edits and
 * deletes write table tbl_teldario keyed by the nombre column, then call Favorite's loadAddresses.
 * dbHelper and database are shared fields, reopened before each write and closed after it.
 */
package teldario.Adapter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.database.DatabaseConfig;

import teldario.pasajero.AppDatabaseHelper;
import teldario.pasajero.Favorite;
import teldario.pasajero.R;
import teldario.pasajero.RequestStart;

import java.io.IOException;
import java.util.ArrayList;

/** Adapter para las ubicaciones guardadas.
 */
public class FavoriteAddressAdapter extends BaseAdapter{
	Context context;
	/**
	 * names alone sets the row count, so every other list needs at least as many entries or
	 * getView and the click handlers throw IndexOutOfBoundsException.
	 */
	ArrayList<String> names;
	ArrayList<String> streets1;
	ArrayList<String> streets2;
	ArrayList<String> neighborhoods;
	ArrayList<String> localities;
	ArrayList<String> references;
	ArrayList<String> latitudes;
	ArrayList<String> longitudes;
	ArrayList<String> phones;

	/**
	 * Assigned by the edit save handler and by ConfirmDeleteListener just before each write; null
	 * until the first one.
	 */
	AppDatabaseHelper dbHelper;
	SQLiteDatabase database;

	/**
	 * Keeps the caller's lists by reference, so later changes to them show on the next getView.
	 */
	public FavoriteAddressAdapter(
			Context context,
			ArrayList<String> names,
			ArrayList<String> streets1,
			ArrayList<String> streets2,
			ArrayList<String> neighborhoods,
			ArrayList<String> localities,
			ArrayList<String> references,
			ArrayList<String> latitudes,
			ArrayList<String> longitudes,
			ArrayList<String> phones
	){
		this.context = context;
		this.names = names;
		this.streets1 = streets1;
		this.streets2 = streets2;
		this.neighborhoods = neighborhoods;
		this.localities = localities;
		this.references = references;
        this.latitudes = latitudes;
        this.longitudes = longitudes;
		this.phones = phones;
	}

    /**
     * Opens a non-cancelable dialog prefilled with one address; on save it updates the row whose
     * nombre equals name, and the name field is disabled so that key stays fixed.
     */
    public void editAddress(
			final String name,
			final String street1,
			final String street2,
            final String neighborhood,
			final String reference,
			final String phone,
            final String latitude,
            final String longitude
	){
		final Dialog dialog = new Dialog(this.context);
        dialog.setContentView (R.layout.activity_dialog_saving_address);
        dialog.setCancelable(false);

        // Widgets del dialog
        final TextView acurrencyaddress = dialog.findViewById(R.id.acurrency_address1);
        final EditText pickupaddress = dialog.findViewById(R.id.pickup_address1);
        final EditText edt_current_notes = dialog.findViewById(R.id.edt_notes1);
        final EditText current_name = dialog.findViewById(R.id.edtname);
		final EditText current_phone = dialog.findViewById(R.id.current_telephone);
        final Button btn_rating_send = dialog.findViewById(R.id.btn_rating_send);
        final Button btn_rating_cancel = dialog.findViewById(R.id.btn_rating_cancel);
        final EditText current_location = dialog.findViewById(R.id.current_location1);

		// Insertar los datos de la ubicacion en los widgets del dialog
		pickupaddress.setText(street1 + " y " + street2);
		current_location.setText(neighborhood);
		edt_current_notes.setText(reference);
		current_name.setText(name);
		current_name.setEnabled(false);
		current_phone.setText(phone);
		// This text is later stored verbatim in the precision column, e.g. "Latitud: -0.18\n
		// Longitud: -78.48".
		acurrencyaddress.setText("Latitud: " + latitude + "\n Longitud: " + longitude);

        // Establecer el listener para el boton de guardado
        btn_rating_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View focusView = null;
                boolean cancel = false;
                // Checks run in order and stop at the first empty field, so an empty name and
                // empty notes focus only the name. Phone isn't checked and may be saved empty.
                if (current_name.getText().length() < 1) {
                    focusView = current_name;
                    cancel = true;
                } else if (pickupaddress.getText().length() < 1) {
                    focusView = pickupaddress;
                    cancel = true;
                } else if (current_location.getText().length() < 1) {
                    focusView = current_location;
                    cancel = true;
                } else if (edt_current_notes.getText().length() < 1) {
                    focusView = edt_current_notes;
					Log.d("sisi", "si");
                    cancel = true;
                }
                // focusView is set whenever cancel is true, so this can't dereference null.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                	ContentValues values = new ContentValues();
                	// Streets come from the original parameters, not from pickupaddress, so edits
                	// to that field only matter for the empty check.
                	values.put("calle1", street1);
                	values.put("calle2", street2);
                	values.put("barrio", current_location.getText().toString());

                	values.put("precision", acurrencyaddress.getText().toString());
                	values.put("referencia", edt_current_notes.getText().toString());
					values.put("phone", current_phone.getText().toString());

                    // Reopened on every save because the database is closed at the end of each
                    // attempt.
                    dbHelper = new AppDatabaseHelper(context, DatabaseConfig.DATABASE_NAME, null, 1);
                    database = dbHelper.getWritableDatabase();

                    String[] arg = {name};

					// update returns how many rows changed; only exactly 1 counts as success, so
					// both 0 and several rows with the same name take the failure branch.
					long res = database.update("tbl_teldario", values, "nombre =? ", arg);
					if(res == 1){
						Toast.makeText(context, "Ubicación modificada correctamente", Toast.LENGTH_SHORT).show();

						// Actualizar la lista de ubicaciones guardadas
						try {
							// Reloads the saved list so the change is visible.
							Favorite.getInstance().loadAddresses(Boolean.FALSE);
						} catch (IOException el) {
							el.printStackTrace();
						}

						// Pasar la ubicacion modificada a RequestStart
						RequestStart.getInstance().saveAddress(name, street1, street2, current_location.getText().toString(),
								edt_current_notes.getText().toString(), latitude, longitude);
						// Closed only on success, so after a failure the user can retry or cancel.
						dialog.cancel(); // Cerrar el dialog
					}
					else{
						Toast.makeText(context, "No se pudo modificar la ubicación", Toast.LENGTH_SHORT).show();
					}
					// Runs on both branches, after the toast.
					database.close();
                }
            }
        });

        // Establecer el listener para el boton de cancelar
        btn_rating_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Mostrar el dialog
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // show() throws BadTokenException when the context's window is no longer valid, for
        // example a finishing activity; catching it keeps the tap from crashing.
        try {
            if(!dialog.isShowing()) {
                dialog.show();
                dialog.getWindow().setAttributes(wmlp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (WindowManager.BadTokenException exception) {

        }
	}

	@Override
	public int getCount() {
		// Row count comes from names only.
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		// Listeners read the lists directly by position, so no item object or id is provided here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row arrives as convertView with its ViewHolder in the tag; only new rows are
		// inflated and looked up.
		View vi = convertView;
		ViewHolder holder;

		if(convertView == null) {
			// Inflar el layout de la tabla
			vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.cell_favorite, null);

			// Crear un objeto ViewHolder
			holder = new ViewHolder();
			holder.nameView = vi.findViewById(R.id.tvName);
			holder.sourceView = vi.findViewById(R.id.tvSource);
			holder.useButton = vi.findViewById(R.id.btnuse);
			holder.deleteButton = vi.findViewById(R.id.btndelete);
			holder.editButton = vi.findViewById(R.id.btnedit);
			holder.uploadButton = vi.findViewById(R.id.btnupload);
			// Stores the holder so the next reuse of this view skips findViewById.
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// Fill the view
		holder.nameView.setText(names.get(position));

		// Only the neighborhood is trimmed, e.g. " Centro ", "A", "B", "R" gives "Centro, Calles:
		// A y B, Referencia: R".
		holder.sourceView.setText(
				neighborhoods.get(position).trim()
				+", Calles: " + streets1.get(position) + " y " + streets2.get(position)
				+", Referencia: " + references.get(position)
            );

		// Agregar el listener para el boton de eliminar ubicacion
		holder.deleteButton.setOnClickListener(new DeleteClickListener(this, position));

		// Agregar el listener para el boton de editar la ubicacion guardada.
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are read from the lists when tapped, not when the row was bound.
				editAddress(
						names.get(position),
						streets1.get(position),
						streets2.get(position),
						neighborhoods.get(position),
						references.get(position),
						phones.get(position),
                        latitudes.get(position),
                        longitudes.get(position)
				);
			}
		});

		holder.uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("hola", "hola");
				// Passes seven values without phone and stays on this screen, unlike the use
				// button.
				RequestStart.getInstance().saveAddress(
						names.get(position),
						streets1.get(position),
						streets2.get(position),
						neighborhoods.get(position),
						references.get(position),
						latitudes.get(position),
						longitudes.get(position)
				);
			}
		});

		// Agregar el listener para el boton de usar la ubicacion guardada.
		holder.useButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Concatenating with "" makes every extra a String; a null entry becomes the text
				// "null".
				Intent intent = new Intent(context, RequestStart.class);
				intent.putExtra("barrio", "" + neighborhoods.get(position));
				intent.putExtra("calle1", "" + streets1.get(position));
				intent.putExtra("calle2", "" + streets2.get(position));
				intent.putExtra("referencia", "" + references.get(position));

                intent.putExtra("latitudecur", "" + latitudes.get(position));
                intent.putExtra("longitudecur", "" + longitudes.get(position));
				intent.putExtra("phone", phones.get(position)+"");

				// NEW_TASK lets a non-Activity context start it; with CLEAR_TASK the existing task
				// is cleared, so RequestStart becomes its only activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
		});

		return vi;
	}

}
