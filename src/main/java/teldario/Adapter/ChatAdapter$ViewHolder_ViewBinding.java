/*
 * Butter Knife binding for a chat message holder. The constructor fills its text and timestamp
 * fields with views found in the source view by id, and unbind nulls both so the holder no longer
 * references the views.
 */
package teldario.Adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import teldario.pasajero.R;

public class ChatAdapter$ViewHolder_ViewBinding implements Unbinder {
    private ChatAdapter.ViewHolder target;

    public ChatAdapter$ViewHolder_ViewBinding(ChatAdapter.ViewHolder target, View source) {
        this.target = target;
        // findRequiredViewAsType throws if the id is absent, so both cell_mine_message and
        // cell_other_message must contain text and timestamp views.
        target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
        target.timestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'timestamp'", TextView.class);
    }

    @Override
    public void unbind() {
        ChatAdapter.ViewHolder target = this.target;
        // A repeated unbind fails here, because target was nulled by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.text = null;
        target.timestamp = null;
    }
}
