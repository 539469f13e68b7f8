// Stand-in for com.amalbit.trail (Trail route overlay): a View that remembers the map's projection
// and camera and draws a small dot at the camera target so redraws are visible.
package com.amalbit.trail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;

public class RouteOverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Projection projection;
    private CameraPosition cameraPosition;

    public RouteOverlayView(Context context) {
        this(context, null);
    }

    public RouteOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(0xFF3F51B5);
    }

    /**
     * Only records the projection and camera and redraws the dot; no routes are moved or drawn,
     * unlike the Trail library's overlay.
     */
    public void onCameraMove(Projection projection, CameraPosition cameraPosition) {
        this.projection = projection;
        this.cameraPosition = cameraPosition;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (projection == null || cameraPosition == null) return;
        Point p = projection.toScreenLocation(cameraPosition.target);
        canvas.drawCircle(p.x, p.y, 6f * getResources().getDisplayMetrics().density, paint);
    }
}
