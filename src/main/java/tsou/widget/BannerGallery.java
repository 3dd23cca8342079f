/*
 * A Gallery that, once given its enclosing ViewPager, keeps the pager from taking over a drag
 * while a finger is on the banner.
 */
package tsou.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Advert banner. When the banner sits in a page of a ViewPager, a drag on the banner scrolls the
 * banner and not the pager.
 */
public class BannerGallery extends Gallery {
	private static final String TAG = "BannerGallery";
	private ViewPager mPager;

	public BannerGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param pager the pager that holds this banner's screen; null when there is none
	 */
	public void setPager(ViewPager pager) {
		mPager = pager;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPager != null) {
			// 拖动广告时不让ViewPager拦截触摸事件, 松手后恢复
			int action = event.getActionMasked();
			// Every event except UP and CANCEL sets the disallow flag, and those two clear it.
			// Each DOWN or MOVE sets it again, so the pager cannot intercept in the middle of a
			// gesture.
			mPager.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP
					&& action != MotionEvent.ACTION_CANCEL);
		}
		return super.onTouchEvent(event);
	}
}
