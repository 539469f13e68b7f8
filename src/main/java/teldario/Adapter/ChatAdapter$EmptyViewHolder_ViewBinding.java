/*
 * Butter Knife binding for the chat adapter's empty-state holder. The constructor finds the
 * message TextView in the source view by id and stores it in the holder's field, and unbind clears
 * that field again.
 */
package teldario.Adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import teldario.pasajero.R;

public class ChatAdapter$EmptyViewHolder_ViewBinding implements Unbinder {
    private ChatAdapter.EmptyViewHolder target;

    public ChatAdapter$EmptyViewHolder_ViewBinding(ChatAdapter.EmptyViewHolder target, View source) {
        this.target = target;
        target.messageTextView = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'messageTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        ChatAdapter.EmptyViewHolder target = this.target;
        // Calling unbind a second time fails, since the first call has already nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.messageTextView = null;
    }
}
