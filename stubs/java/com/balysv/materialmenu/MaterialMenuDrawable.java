// Stand-in for MaterialMenuDrawable (com.balysv.materialmenu, not served), written from its callers.
// Draws three lines that morph from a burger into a left arrow, in one colour.
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

    public enum Stroke {
        THIN(2), REGULAR(3), EXTRA_THIN(1);

        private final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    public enum AnimationState {
        BURGER_ARROW
    }

    public enum IconState {
        BURGER, ARROW
    }

    // Line ends as fractions of the bounds {x1, y1, x2, y2}: top, middle and bottom line.
    private static final float[][] BURGER = {{0.2f, 0.3f, 0.8f, 0.3f}, {0.2f, 0.5f, 0.8f, 0.5f}, {0.2f, 0.7f, 0.8f, 0.7f}};
    private static final float[][] ARROW = {{0.2f, 0.5f, 0.5f, 0.2f}, {0.2f, 0.5f, 0.8f, 0.5f}, {0.2f, 0.5f, 0.5f, 0.8f}};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    // 0 is the burger, 1 the arrow, 2 the burger again (BURGER_ARROW goes through 0..2).
    private float offset;
    private IconState iconState = IconState.BURGER;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (24 * density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.dp * density);
    }

    /**
     * The animation state is ignored in this stub, which only morphs burger to arrow and back. In
     * the library, it chooses which pair of icons the offset blends.
     */
    public void setTransformationOffset(AnimationState animationState, float value) {
        offset = Math.max(0f, Math.min(2f, value));
        iconState = arrowRatio() > 0.5f ? IconState.ARROW : IconState.BURGER;
        invalidateSelf();
    }

    public void setIconState(IconState iconState) {
        this.iconState = iconState;
        offset = iconState == IconState.ARROW ? 1f : 0f;
        invalidateSelf();
    }

    public IconState getIconState() {
        return iconState;
    }

    private float arrowRatio() {
        return offset <= 1f ? offset : 2f - offset;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float r = arrowRatio();
        for (int i = 0; i < 3; i++) {
            float[] p = new float[4];
            for (int j = 0; j < 4; j++) {
                p[j] = BURGER[i][j] + (ARROW[i][j] - BURGER[i][j]) * r;
            }
            canvas.drawLine(b.left + p[0] * b.width(), b.top + p[1] * b.height(),
                    b.left + p[2] * b.width(), b.top + p[3] * b.height(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
