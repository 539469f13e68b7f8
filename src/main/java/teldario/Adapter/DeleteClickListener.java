/*
 * Shows a yes/no confirmation dialog when a row's delete button is tapped. "SI" passes this
 * listener to ConfirmDeleteListener, which reads adapter and position to delete the row whose
 * nombre matches names at that position.
 */
package teldario.Adapter;

import android.app.AlertDialog;
import android.view.View;

import teldario.pasajero.R;

class DeleteClickListener implements View.OnClickListener {

	FavoriteAddressAdapter adapter;
	int position;

	DeleteClickListener(
			FavoriteAddressAdapter adapter,
			int position
	) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.context, R.style.MyDialogTheme);
		// set title
		builder.setTitle("Eliminar ubicación");
		// Back press can't dismiss it, so the user must pick a button.
		builder.setCancelable(false);
		// set dialog message
		builder
				.setMessage("Desea eliminar esta ubicación?")
				.setPositiveButton("SI", new ConfirmDeleteListener(this))
				.setNegativeButton("NO", new CancelDeleteListener(this));

		// create alert dialog
		AlertDialog alertDialog = builder.create();

		// show it
		alertDialog.show();
	}
}
