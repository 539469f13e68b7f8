/*
 * Sets an OrderHistory's mRecyclerView from the view with that id under a given root, failing if
 * it is absent or of another type; unbind clears the field, and a second unbind throws
 * IllegalStateException.
 */
package teldario.pasajero;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class OrderHistory_ViewBinding implements Unbinder {
  private OrderHistory target;

  public OrderHistory_ViewBinding(OrderHistory target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.mRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    OrderHistory target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
