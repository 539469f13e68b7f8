/*
 * Butter Knife binding for a ride-history row holder. The constructor looks up five TextViews by
 * id in the source view and assigns them to the holder's fields, and unbind nulls all five so the
 * holder drops its view references. The field tvname is bound from the id tvName.
 */
package teldario.Adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import teldario.pasajero.R;

public class HistoryAdapter$ViewHolder_ViewBinding implements Unbinder {
    private HistoryAdapter.ViewHolder target;

    public HistoryAdapter$ViewHolder_ViewBinding(HistoryAdapter.ViewHolder target, View source) {
        this.target = target;
        target.tvname = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvname'", TextView.class);
        target.tvTimestamp = Utils.findRequiredViewAsType(source, R.id.tvTimestamp, "field 'tvTimestamp'", TextView.class);
        // imagecall is fetched as a TextView, so the view with this id must be a TextView or a
        // subclass, or the lookup throws.
        target.imagecall = Utils.findRequiredViewAsType(source, R.id.imagecall, "field 'imagecall'", TextView.class);
        target.tvSource = Utils.findRequiredViewAsType(source, R.id.tvSource, "field 'tvSource'", TextView.class);
        target.tvPlate = Utils.findRequiredViewAsType(source, R.id.tvPlate, "field 'tvPlate'", TextView.class);
    }

    @Override
    public void unbind() {
        HistoryAdapter.ViewHolder target = this.target;
        // Repeating unbind fails, since target is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvname = null;
        target.tvTimestamp = null;
        target.imagecall = null;
        target.tvSource = null;
        target.tvPlate = null;
    }
}
