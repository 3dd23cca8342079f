/*
 * Draws mCount dots centred in the view and highlights the one at mSelection. Both setters store
 * their value and invalidate, so onDraw repaints.
 */
package tsou.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under the advert banner, one per advert; the current advert's dot is highlighted.
 */
public class PointIndicator extends View {
	private static final String TAG = "PointIndicator";
	private static final int COLOR_NORMAL = Color.GRAY;
	private static final int COLOR_SELECTED = Color.WHITE;
	private int mCount = 0;
	private int mSelection = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PointIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 设置点的数量
	public void setCount(int count) {
		mCount = count;
		invalidate();
	}

	/**
	 * @param position a gallery position; the dot shown is position % count
	 */
	public void setSelection(int position) {
		// The gallery position wraps: with 3 adverts, position 7 selects dot 1; with no count set,
		// dot 0.
		mSelection = mCount > 0 ? position % mCount : 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float radius = 3 * density;
		float step = 12 * density;
		// 居中排列
		float x = (getWidth() - step * (mCount - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mSelection ? COLOR_SELECTED : COLOR_NORMAL);
			canvas.drawCircle(x + step * i, y, radius, mPaint);
		}
	}
}
