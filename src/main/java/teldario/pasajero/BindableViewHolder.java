/*
 * Base RecyclerView holder: setPosition stores the adapter position and then calls the subclass's
 * onBindData, so binding always runs after the position is set.
 */
package teldario.pasajero;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BindableViewHolder extends RecyclerView.ViewHolder {

    private int position;

    public BindableViewHolder(View itemView) {
        super(itemView);
    }


    protected abstract void onBindData();

    public void setPosition(int position) {
        this.position = position;
        onBindData();
    }
}
