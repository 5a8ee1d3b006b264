/*
 * Stand-in for the CustomGauge view of the pl.pawelkleczkowski.customgauge library, which no
 * package registry reachable here serves. It has only what the app uses: a value (setValue and
 * getValue, so ObjectAnimator's "value" property works), drawn as an arc over a grey track. The
 * arc is full at the layout's android:max (1000 when not given).
 */
package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomGauge extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int endValue;
    private int value;

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        endValue = attrs == null ? 1000 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 1000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        oval.set(8, 8, getWidth() - 8, getHeight() - 8);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 135, 270, false, paint);
        paint.setColor(Color.rgb(0, 158, 223));
        canvas.drawArc(oval, 135, 270f * Math.max(0, Math.min(value, endValue)) / endValue, false, paint);
    }
}
