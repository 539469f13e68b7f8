package teldario.pasajero;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.b.a_2;

/**
 * Binds mRecyclerView to R.id.chat_lv. bindViews later assigns the same view again.
 */
public class ChatActivity_ViewBinding implements Unbinder {
    private ChatActivity target;

    public ChatActivity_ViewBinding(ChatActivity target, View source) {
        this.target = target;

        target.mRecyclerView = a_2.c(source, R.id.chat_lv, "field 'mRecyclerView'", RecyclerView.class);
    }
}
