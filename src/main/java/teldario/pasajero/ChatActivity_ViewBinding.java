/*
 * Binds the chat screen's RecyclerView for ButterKnife: the constructor finds the required chat_lv
 * view under source and stores it in the target, and unbind nulls that field, throwing if the
 * bindings were already cleared.
 */
package teldario.pasajero;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ChatActivity_ViewBinding implements Unbinder {
    private ChatActivity target;

    public ChatActivity_ViewBinding(ChatActivity target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.chat_lv, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ChatActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
    }
}
