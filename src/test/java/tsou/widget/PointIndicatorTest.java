/*
 * Draws a PointIndicator onto a canvas that only records each circle's paint colour. From those
 * colours the test checks how many dots are drawn and which one stands out.
 */
package tsou.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PointIndicatorTest {
	/** Records the colour of each dot drawn. */
	static class DotCanvas extends Canvas {
		/**
		 * One colour per drawCircle call, in drawing order.
		 */
		List<Integer> mColors = new ArrayList<Integer>();

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			mColors.add(paint.getColor());
		}
	}

	private static List<Integer> dots(PointIndicator indicator) {
		DotCanvas canvas = new DotCanvas();
		indicator.onDraw(canvas);
		return canvas.mColors;
	}

	@Test
	public void selectionFoldsIntoTheCount() {
		PointIndicator indicator = new PointIndicator(RuntimeEnvironment.getApplication(), null);
		indicator.setCount(3);
		// The selection is folded into the count: Integer.MAX_VALUE / 2 + 1 is 1073741824, which
		// leaves 1 when divided by 3, so dot 1 is selected.
		indicator.setSelection(Integer.MAX_VALUE / 2 + 1);	// the banner's start position + 1: dot 1
		List<Integer> colors = dots(indicator);
		assertEquals(3, colors.size());
		// Dots 0 and 2 share one colour. Dot 1's colour first appears at index 1, so it differs
		// from dot 0.
		assertEquals(colors.get(0), colors.get(2));
		assertEquals(1, colors.indexOf(colors.get(1)));
		// no adverts: nothing to fold into and no dot
		indicator.setCount(0);
		indicator.setSelection(5);
		// With a count of zero the selection must not cause a failure, and no dot is drawn.
		assertEquals(0, dots(indicator).size());
	}
}
