/*
 * Holds one static pager reference shared across screens; it keeps whatever value was set last.
 */
package tsou.constant;

import android.support.v4.view.ViewPager;

public class ACTIVITY_CONST {
	/** The pager of the newest MenuActivity, so a banner inside its pages can hold the swipe; null before one. */
	public static ViewPager sViewPager;
}
