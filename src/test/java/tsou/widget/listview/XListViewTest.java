/*
 * Drives XListView's paging under Robolectric without a window. setUp gives the list the app's
 * settings (load more on, refresh off), a listener that counts its calls and a one-row adapter.
 * The tests call startLoad, stopLoadMore and finishLoadMore in the order a page request does, tap
 * the footer for further loads, and check getNextPageIndex and the counts.
 */
package tsou.widget.listview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import beldalia.android.tsou.activity.R;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
	private Context mContext = RuntimeEnvironment.getApplication();
	private XListView mList;
	/**
	 * JUnit makes a new instance for each test, so both counts start at 0 in every test.
	 */
	private int mLoads, mRefreshes;

	@Before
	public void setUp() {
		// 与各列表页相同的设置
		mList = new XListView(mContext, null);
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(false);
		mList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				mRefreshes++;
			}

			@Override
			public void onLoadMore() {
				mLoads++;
			}
		});
		mList.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new String[] {"a"}));
	}

	/**
	 * The last row the list's adapter reports, which these tests tap and read as the footer.
	 */
	private View footer() {
		ListAdapter adapter = mList.getAdapter();
		return adapter.getView(adapter.getCount() - 1, null, mList);
	}

	@Test
	public void startLoadAsksForPageOneThroughOnLoadMore() {
		mList.startLoad();
		assertEquals(1, mLoads);
		assertEquals(0, mRefreshes);
		// Page 1 is the page being asked for, and it stays next until stopLoadMore(true) consumes
		// it.
		assertEquals(1, mList.getNextPageIndex());
	}

	@Test
	public void onlyAConsumedPageMovesToTheNextPage() {
		mList.startLoad();
		footer().performClick();	// a load that failed on the connection is never ended: a tap asks again
		assertEquals(2, mLoads);
		mList.stopLoadMore(false);
		// A failed page (false) leaves the index at 1, so the next tap retries the same page.
		assertEquals(1, mList.getNextPageIndex());
		footer().performClick();	// retry of the same page
		mList.stopLoadMore(true);
		assertEquals(3, mLoads);
		// The 3 loads are startLoad, the first tap and the retry; only the successful stop moved
		// the index from 1 to 2.
		assertEquals(2, mList.getNextPageIndex());
	}

	@Test
	public void finishLoadMoreEndsPaging() {
		mList.startLoad();
		mList.stopLoadMore(true);
		footer().performClick();
		assertEquals(2, mLoads);
		mList.finishLoadMore();
		footer().performClick();
		assertEquals(2, mLoads);
		TextView hint = (TextView) footer().findViewById(R.id.xlistview_footer_hint_textview);
		assertEquals(mContext.getString(R.string.xlistview_footer_hint_finished), hint.getText().toString());
	}

	@Test
	public void aClearedListAsksForPageOneAgain() {
		ArrayAdapter<String> rows = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList("a", "b")));
		mList.setAdapter(rows);
		mList.startLoad();
		mList.stopLoadMore(true);
		rows.remove("a");
		// Removing one of the two rows keeps the index at 2; only emptying the adapter sends it
		// back to page 1.
		assertEquals(2, mList.getNextPageIndex());
		rows.clear();
		assertEquals(1, mList.getNextPageIndex());
	}
}
