package teldario.Adapter;

import android.content.DialogInterface;
import android.widget.Toast;

import app.database.DatabaseConfig;

import java.io.IOException;

import teldario.pasajero.AppDatabaseHelper;
import teldario.pasajero.Favorite;

/**
 * Deletes every row whose name matches the selected one.
 */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {

	DeleteClickListener listener; // El listener para el boton de borrar

	ConfirmDeleteListener(DeleteClickListener listener){
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Obtener una referencia hacia la base de datos
		listener.adapter.dbHelper = new AppDatabaseHelper(listener.adapter.context, DatabaseConfig.DATABASE_NAME, null, 1);

		// Ejecuta la query para borrar una ubicacion, buscando por el nombre de la misma
		String[] arg = new String[1];
		arg[0] = listener.adapter.names.get(listener.position);

		listener.adapter.database = listener.adapter.dbHelper.getWritableDatabase();
		long res = listener.adapter.database.delete("tbl_teldario", "nombre =? ", arg);

		// Despues de borrar, mostrar mensaje al usuario
		if (res > 0) {
			Toast.makeText(
					listener.adapter.context,
					"Ubicación borrada correctamente",
					Toast.LENGTH_SHORT
			).show();

			// Refrescar la lista de direcciones
			try {
				// Reloads the list through Favorite. This adapter's own lists are not changed
				// here.
				Favorite.getInstance().loadAddresses(Boolean.FALSE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(
					listener.adapter.context,
					"No se pudo borrar la ubicación",
					Toast.LENGTH_SHORT
			).show();
		}

		// Closed on both the success and failure paths.
		listener.adapter.database.close();
	}
}
