/*
 * Infers the soft keyboard's state from this layout's height changes and reports it through
 * onKybdsChangeListener.
 */
package tsou.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the comment screens. With adjustResize it shrinks when the soft keyboard shows
 * and grows back when it hides, and it reports the change to its listener.
 */
public class KeyboardLayout extends RelativeLayout {
	private static final String TAG = "KeyboardLayout";
	public static final int KEYBOARD_STATE_SHOW = -3;
	public static final int KEYBOARD_STATE_HIDE = -2;
	private onKybdsChangeListener mListener;

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnkbdStateListener(onKybdsChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 首次布局(oldh为0)和横竖屏切换(宽度变化)不算键盘变化
		if (mListener == null || oldh == 0 || w != oldw || h == oldh) {
			return;
		}
		// Any shrink counts as the keyboard showing, whatever its size.
		mListener.onKeyBoardStateChange(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
	}

	public interface onKybdsChangeListener {
		public void onKeyBoardStateChange(int state);
	}
}
