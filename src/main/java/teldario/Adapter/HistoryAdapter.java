/*
 * A RecyclerView adapter listing past rides from a shared list of HistoryItem objects, with one
 * placeholder row when that list is null or empty. Every real row has view type 1 and uses
 * cell_history; the placeholder uses type 0 and item_empty_view. The row holder's setPosition
 * fills in name, plate, time and pickup address, skipping any field whose value is the text
 * "null". It also wires the call view to OrderHistory.getInstance().callDriver with the item's
 * phone. clearItems empties the caller's list and redraws.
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

import data.model.HistoryItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import teldario.pasajero.BindableViewHolder;
import teldario.pasajero.OrderHistory;
import teldario.pasajero.R;

public class HistoryAdapter extends RecyclerView.Adapter<BindableViewHolder> {

    /**
     * Held by reference, so clearItems empties the list the caller passed in.
     */
    public final List<HistoryItem> items;

    private final Activity activity;




    public HistoryAdapter(final RecyclerView mRecyclerView, final Activity activity, List<HistoryItem> newItems) {
        this.items = newItems;
        this.activity = activity;




    }

    @Override
    public int getItemCount() {
        // A null or empty list still reports one item, so the placeholder row is shown.
        return items != null && items.size() > 0 ? items.size(): 1;
    }

    @Override
    public int getItemViewType(int position) {
        // All history rows share one type; only the placeholder differs.
        return items != null && items.size() > 0 ? 1 : 0;

    }

    public void clearItems() {
        if (items != null) {
            items.clear();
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
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_history, parent, false));
            default:
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_view, parent, false));
        }
    }

    public class ViewHolder extends BindableViewHolder {

        @BindView(R.id.tvName)
        TextView tvname;

        @BindView(R.id.tvTimestamp)
        TextView tvTimestamp;

        @BindView(R.id.imagecall)
        TextView imagecall;

        @BindView(R.id.tvSource)
        TextView tvSource;

        @BindView(R.id.tvPlate)
        TextView tvPlate;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }


        @Override
        protected void onBindData() {
            //fallback to empty defaults

            tvname.setText("");
            tvTimestamp.setText("");
            // tvSource gets a visible default because setPosition replaces it only when all four
            // address parts are present.
            tvSource.setText("Origen no definido");
            tvPlate.setText("");
        }



        @Override
        public void setPosition(int position) {
            super.setPosition(position);

            final HistoryItem item = items.get(position);

            // Missing values arrive as the literal text "null" and are skipped; getName() must not
            // return null, since equals is called on it.
            if (!item.getName().equals("null")) {
                tvname.setText(item.getName());
            }

            if (!item.getPlate().equals("null")) {
                tvPlate.setText(item.getPlate());
            }

            // The timestamp is handed to formatTimeAgo, which takes epoch milliseconds.
            if (!item.getTimestamp().equals("null")) {
                tvTimestamp.setText(formatTimeAgo(item.getTimestamp()));
            }



            // Needs all four parts. For example, address A, streets B and C, and details D give
            // "A, B y C" followed by a new line and " D".
            if ((!item.getAddress().equals("null") && !item.getFirstStreet().equals("null")) && (!item.getSecondStreet().equals("null") && !item.getDetails().equals("null"))) {

                tvSource.setText(item.getAddress()+", "+item.getFirstStreet()+" y "+item.getSecondStreet()+"\n "+item.getDetails()  );

            }

            // A row whose phone is "null" gets no listener, and drops the one a reused row still had.
            imagecall.setOnClickListener(null);
            if (!item.getPhone().equals("null")) {
                imagecall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // item is final and captured, so a click calls the phone of the row as it
                        // was bound; a later rebind replaces this listener.
                        OrderHistory.getInstance().callDriver(item.getPhone());


                    }
                });
            }



        }

    }

    /**
     * Same day buckets as in ChatAdapter. For example, 36 hours ago gives "ayer", 10 days gives
     * "10 días atrás", 400 days gives 400/365 = 1 and so "hace un año", and 800 days gives "hace 2
     * años".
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







            // 24*60*60 is one day in seconds, 86400.
            if (seconds < 24*60*60) {

                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                String dateString = sdf.format(new Date(timestamp));
                return dateString;

            }
            if (seconds < 2 * 24*60*60)
            {

                return "ayer";

            }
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

                // Years from 360 to 729 days come out as 0 or 1, and both show "hace un año".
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
            messageTextView.setText("No hay carreras");
        }
    }
}
