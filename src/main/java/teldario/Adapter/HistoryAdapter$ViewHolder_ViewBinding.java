package teldario.Adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import teldario.pasajero.R;

/**
 * Assigns all five holder fields directly, so none of them may be private; imagecall is held as a
 * TextView like the others.
 */
public class HistoryAdapter$ViewHolder_ViewBinding implements Unbinder {
    private HistoryAdapter.ViewHolder target;

    public HistoryAdapter$ViewHolder_ViewBinding(HistoryAdapter.ViewHolder target, View source) {
        this.target = target;
        target.tvname = Utils.c(source, R.id.tvName, "field 'tvname'", TextView.class);
        target.tvTimestamp = Utils.c(source, R.id.tvTimestamp, "field 'tvTimestamp'", TextView.class);
        target.imagecall = Utils.c(source, R.id.imagecall, "field 'imagecall'", TextView.class);
        target.tvSource = Utils.c(source, R.id.tvSource, "field 'tvSource'", TextView.class);
        target.tvPlate = Utils.c(source, R.id.tvPlate, "field 'tvPlate'", TextView.class);
    }
}
