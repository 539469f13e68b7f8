/*
 * Caches one row's views so getView skips repeated findViewById lookups.
 */
package teldario.Adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
   TextView nameView, sourceView;
   ImageView deleteButton, editButton, useButton, uploadButton;
}
