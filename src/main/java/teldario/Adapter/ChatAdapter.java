/*
 * A RecyclerView adapter that shows a chat conversation from a shared list of ChatMessage objects,
 * or one placeholder row when the list is null or empty. getItemViewType returns 1 for messages
 * whose user type is "customer", 2 for any other message, and 0 for the placeholder;
 * onCreateViewHolder turns these into the mine, other or empty layouts. onBindViewHolder passes
 * the position to the holder, whose setPosition reads the message and fills in its text and a
 * relative time from formatTimeAgo. clearItems empties the caller's list and redraws.
 */
package teldario.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import data.model.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import teldario.pasajero.BindableViewHolder;
import teldario.pasajero.R;

public class ChatAdapter extends RecyclerView.Adapter<BindableViewHolder> {

    /**
     * Held by reference, not copied, so the caller's changes to this list show up after a notify
     * call.
     */
    public final List<ChatMessage> messages;

    private final Activity activity;



    public ChatAdapter(final RecyclerView mRecyclerView, final Activity activity, List<ChatMessage> messages) {
        this.messages = messages;
        this.activity = activity;




    }

    @Override
    public int getItemCount() {
        // A null or empty list still reports one item, so the placeholder row is shown.
        return messages != null && messages.size() > 0 ? messages.size(): 1;
    }

    @Override
    public int getItemViewType(int position) {
        // getUserType() must not be null, since equals is called on it.
        return messages != null && messages.size() > 0 ? messages.get(position).getUserType().equals("customer") ? 1 : 2 : 0;

    }

    public void clearItems() {
        if (messages != null) {
            messages.clear();
        }
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(BindableViewHolder holder, int position) {
        holder.setPosition(position);
    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                // Both message types share ViewHolder; only the inflated layout differs.
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_mine_message, parent, false));
            case 2:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_other_message, parent, false));
            default:
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_view, parent, false));
        }
    }

    public class ViewHolder extends BindableViewHolder {

        @BindView(R.id.text)
        TextView text;

        @BindView(R.id.timestamp)
        TextView timestamp;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }


        @Override
        protected void onBindData() {
            //fallback to empty defaults

            text.setText("");
            timestamp.setText("");
        }


        @Override
        public void setPosition(int position) {
            super.setPosition(position);

            // Only real messages reach this holder, because the placeholder row uses
            // EmptyViewHolder.
            final ChatMessage item = messages.get(position);

            // A null text or timestamp leaves that view's current content as it is.
            if (item.getText() != null) {
                text.setText(item.getText());
            }
            if (item.getTimestamp() != null) {
                timestamp.setText(formatTimeAgo(item.getTimestamp()));
            }

        }
    }

    /**
     * Turns an epoch-millisecond time into a Spanish relative label. Under one day old it gives
     * the clock time (hh:mm a); under two days, "ayer"; under 30 days, the whole number of days;
     * under 360 days, months counted as 31-day blocks; otherwise years of 365 days. For example,
     * 45 days ago gives 45/31 = 1, so "hace un mes", and 100 days gives "hace 3 meses".
     */
    private String formatTimeAgo(long timestamp) {
        Long currentTime ;

        currentTime = System.currentTimeMillis() ;

        if (currentTime > timestamp) {

            long diff = currentTime - timestamp;

            long seconds = diff / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            long months = days / 31;
            long years = days / 365;


            if (seconds < 24*60*60) {

                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                String dateString = sdf.format(new Date(timestamp));
                return dateString;

            }
            if (seconds < 2 * 24*60*60)
            {

                return "ayer";

            }
            // days is hours/24 rounded down, so 29.9 days shows "29 días atrás".
            if (seconds < (24*60*60) * 30)
            {

                return days + " días atrás";

            }
            if (seconds < (24*60*60) * 30 * 12) {

                if (months <= 1) {

                    return "hace un mes";

                } else {
                    return "hace "+ months + " meses";
                }


            }
            else {

                // years stays 0 from 360 to 364 days and years <= 1 covers both values, so 362
                // days shows "hace un año".
                if (years <= 1) {

                    return "hace un año";
                }

                return "hace "+ years + " años";
            }

        } else {
            // A time at or ahead of the current one (clock skew) shows its clock time.
            return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(timestamp));
        }




    }

    public class EmptyViewHolder extends BindableViewHolder {

        @BindView(R.id.tv_message)
        TextView messageTextView;

        EmptyViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        protected void onBindData() {
            messageTextView.setText("No tienes Mensajes");
        }
    }
}
