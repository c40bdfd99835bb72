/*
 * Image view whose height follows the width it is given, scaled by the drawable's intrinsic aspect
 * ratio. Without a drawable, or with one of no positive intrinsic width, it measures as a plain
 * ImageView.
 */
package omg.apps.flagsfun;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that takes the width it is given and a height that keeps the image's aspect ratio.
 */
public class DynamicImageView extends ImageView {

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // The positive-width check keeps the division below from dividing by zero.
        if (d != null && d.getIntrinsicWidth() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer arithmetic that truncates; for example, a 200x100 drawable given 401 px of
            // width gets a height of 401*100/200 = 200.
            int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            // The height mode and size of the parent's spec are ignored in this branch.
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
