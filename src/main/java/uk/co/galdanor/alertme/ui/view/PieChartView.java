package uk.co.galdanor.alertme.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pie of a percentage (the camera storage used): the used slice from 12 o'clock clockwise over
 * the free disc. Callers invalidate after setValue.
 */
public class PieChartView extends View {

	private static final int COLOR_FREE = Color.argb(255, 204, 204, 204);
	private static final int COLOR_USED = Color.argb(255, 53, 168, 224);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF pieRectF = new RectF();
	private int value;

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Percent used, clamped to 0..100.
	 */
	public void setValue(int percent) {
		value = Math.max(0, Math.min(100, percent));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		pieRectF.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
		paint.setColor(COLOR_FREE);
		canvas.drawOval(pieRectF, paint);
		paint.setColor(COLOR_USED);
		canvas.drawArc(pieRectF, -90, 360f * value / 100, true, paint);
	}
}
