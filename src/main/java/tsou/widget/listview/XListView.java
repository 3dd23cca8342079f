/*
 * Wraps ListView with a hidden header and a footer that shows either a hint or a progress bar, and
 * drives paging through two flags. mEnablePullLoad says whether more pages may be requested, and
 * mPullLoading says whether one is in flight. startLoad sets mPullLoading and calls onLoadMore,
 * and the screen must answer with stopLoadMore or finishLoadMore to clear it. A load starts from a
 * footer tap, or from a non-idle scroll that reaches the last position. mNextPageIndex advances
 * only in stopLoadMore(true), and goes back to 1 when the adapter becomes empty.
 */
package tsou.widget.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import beldalia.android.tsou.activity.R;

/**
 * ListView with a load-more footer that pages through a server list. The page counter starts at 1
 * and moves on each time stopLoadMore(true) reports a consumed page; emptying the list starts it
 * again. Pull-down refresh is not
 * supported: every screen turns it off, so the header stays hidden and onRefresh never fires.
 */
public class XListView extends ListView {
	private static final String TAG = "XListView";

	private IXListViewListener mListViewListener;
	private View mFooterContent;
	private View mFooterProgressBar;
	private TextView mFooterHintView;
	/**
	 * Off until a screen calls setPullLoadEnable(true), so a new list never loads on its own.
	 */
	private boolean mEnablePullLoad = false;
	/**
	 * Only scroll-started loads check this flag; the footer tap ignores it.
	 */
	private boolean mPullLoading = false;
	private int mNextPageIndex = 1;
	/**
	 * Last state from onScrollStateChanged; loadAtBottom requires it to be non-idle.
	 */
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// 下拉刷新不用, 头部一直隐藏
		View header = inflater.inflate(R.layout.xlistview_header, null);
		header.findViewById(R.id.xlistview_header_content).setVisibility(View.GONE);
		// Registered as not selectable, so it produces no item clicks. Callers must skip
		// getHeaderViewsCount when mapping positions.
		addHeaderView(header, null, false);

		// 页脚: 点击加载更多. Not selectable, so a tap never reaches the screen's OnItemClickListener.
		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHintView = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setVisibility(View.GONE);
		// A tap asks again even while a load runs; the screen's own flag stops a second request.
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad) {
					startLoad();
				}
			}
		});
		addFooterView(footer, null, false);

		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				loadAtBottom();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				loadAtBottom();
			}
		});
	}

	/**
	 * 加载更多开关. Off hides the footer; it then never starts a load.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Also resets the in-flight flag, so switching load-more back on after a load that never
		// ended lets scrolling start a new one.
		mPullLoading = false;
		if (enable) {
			setFooterNormal();
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Every caller passes false. Pull-down refresh is not implemented, so the header stays hidden
	 * whatever the value.
	 */
	public void setPullRefreshEnable(boolean enable) {
	}

	/** A list whose rows are all cleared asks for page 1 again, as when a screen reloads it. */
	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// Only a change to an empty adapter resets the page; shrinking to one row
					// keeps the current page index.
					if (adapter.isEmpty()) {
						mNextPageIndex = 1;
					}
				}
			});
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 开始加载: the footer shows its loading state and the listener's onLoadMore asks for
	 * getNextPageIndex().
	 */
	public void startLoad() {
		// Set before the listener is called, so a scroll event during onLoadMore cannot start a
		// second load.
		mPullLoading = true;
		mFooterContent.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterHintView.setVisibility(View.GONE);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	/**
	 * No refresh ever runs, so there is nothing to reset.
	 */
	public void stopRefresh() {
	}

	/**
	 * Ends the loading state; load-more stays on so the next pull can retry.
	 * @param pageConsumed true when a page was added, so the next request asks for the page after it
	 */
	public void stopLoadMore(boolean pageConsumed) {
		if (pageConsumed) {
			// After page 1 is shown and stopLoadMore(true) is called, the next request asks for
			// page 2. After a failure, stopLoadMore(false) asks for page 1 again.
			mNextPageIndex++;
		}
		mPullLoading = false;
		// If load-more was switched off in the meantime, the footer keeps whatever it already
		// shows.
		if (mEnablePullLoad) {
			setFooterNormal();
		}
	}

	/**
	 * 数据末尾: ends the loading state and switches load-more off.
	 */
	public void finishLoadMore() {
		mPullLoading = false;
		// With this flag off, neither a footer tap nor scrolling calls startLoad until
		// setPullLoadEnable(true).
		mEnablePullLoad = false;
		mFooterContent.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterHintView.setVisibility(View.VISIBLE);
		mFooterHintView.setText(R.string.xlistview_footer_hint_finished);
	}

	/**
	 * @return 下一页的页码, 从1开始
	 */
	public int getNextPageIndex() {
		return mNextPageIndex;
	}

	private void setFooterNormal() {
		mFooterContent.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterHintView.setVisibility(View.VISIBLE);
		mFooterHintView.setText(R.string.xlistview_footer_hint_normal);
	}

	// 用户滑到底部(页脚可见)时加载; a layout pass alone does not count as scrolling
	private void loadAtBottom() {
		if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1 && mEnablePullLoad && !mPullLoading) {
			startLoad();
		}
	}

	/**
	 * Implemented by the screens that page through a list.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
