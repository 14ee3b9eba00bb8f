/*
 * Clips the image to a rounded rectangle: the path is rebuilt whenever the size changes and
 * applied around the normal ImageView drawing in onDraw.
 */
package com.mitavik.taotaozhuan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image with rounded corners (radius CORNER_RADIUS_DP).
 */
public class SelectableRoundedImageView extends ImageView {

    private static final float CORNER_RADIUS_DP = 8.0f;

    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();
    private float mRadius;

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius in pixels from the dp constant, e.g. 8 dp at density 3.0 gives 24 px.
        mRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBounds.set(0, 0, w, h);
        mClipPath.reset();
        mClipPath.addRoundRect(mBounds, mRadius, mRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // Saving and restoring keeps the clip from reaching drawing done after onDraw; the
        // background is drawn before onDraw and so keeps square corners.
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
