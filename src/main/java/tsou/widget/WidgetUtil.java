/*
 * Sizes a ListView to the summed height of all its adapter rows, so the list needs no scrolling of
 * its own.
 */
package tsou.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class WidgetUtil {
	private static final String TAG = "WidgetUtil";

	/**
	 * Makes a list inside a ScrollView as tall as all its rows (header and footer views included),
	 * so every row shows. Call it after the adapter's data changes.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (adapter == null || params == null) {
			Log.v(TAG, "no adapter or layout params");
			return;
		}
		// 宽度未知时不限宽度
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Each row is measured with unlimited height, so it reports the full height of its
		// content.
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = adapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, heightSpec);
			totalHeight += item.getMeasuredHeight();
		}
		// Dividers only sit between rows: 3 rows of 40 px with 2 px dividers and no padding give
		// 120 + 4 = 124 px. An empty adapter gives just the padding.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(count - 1, 0)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}
}
