package teldario.Adapter;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {

	// El listener para el boton asociado al botón de borrar
	DeleteClickListener listener;

	// Constructor recibiendo el padre
	CancelDeleteListener(DeleteClickListener listener){
		this.listener = listener;
	}

	/**
	 * Nothing to do, because the dialog closes itself when a button is pressed.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
