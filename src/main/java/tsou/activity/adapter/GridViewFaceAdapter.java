/*
 * Supplies the emoticon grid and connects it to a comment box. sFaceIds fixes the order: position
 * p shows sFaceIds[p], reports it as its item id, and tags its view with the code for face number
 * p + 1. attach sets this adapter on a GridView. On a tap it reads that id and tag back and
 * inserts the code into the EditText as an ImageSpan drawn with the face.
 */
package tsou.activity.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import beldalia.android.tsou.activity.R;

/**
 * Emoticon grid. Item i shows face f001+i; its item id is the face's drawable id and its view's tag
 * is the face's text code, e.g. "[f001]", which the posted text carries.
 */
public class GridViewFaceAdapter extends BaseAdapter {
	private static final String TAG = "GridViewFaceAdapter";
	// 表情图片, 顺序即表情编号
	private static final int[] sFaceIds = {
			R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006, R.drawable.f007, R.drawable.f008,
			R.drawable.f009, R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014, R.drawable.f015, R.drawable.f016,
			R.drawable.f017, R.drawable.f018, R.drawable.f019, R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024,
			R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029, R.drawable.f030, R.drawable.f031, R.drawable.f032,
			R.drawable.f033, R.drawable.f034, R.drawable.f035, R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039, R.drawable.f040,
			R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044, R.drawable.f045, R.drawable.f046, R.drawable.f047, R.drawable.f048,
			R.drawable.f049, R.drawable.f050, R.drawable.f051, R.drawable.f052, R.drawable.f053, R.drawable.f054, R.drawable.f055, R.drawable.f056,
			R.drawable.f057, R.drawable.f058, R.drawable.f059, R.drawable.f060, R.drawable.f061, R.drawable.f062, R.drawable.f063, R.drawable.f064,
			R.drawable.f065, R.drawable.f066, R.drawable.f067, R.drawable.f068, R.drawable.f069, R.drawable.f070, R.drawable.f071, R.drawable.f072,
			R.drawable.f073, R.drawable.f074, R.drawable.f075, R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079, R.drawable.f080,
			R.drawable.f081, R.drawable.f082, R.drawable.f083, R.drawable.f084, R.drawable.f085, R.drawable.f086, R.drawable.f087, R.drawable.f088,
			R.drawable.f089, R.drawable.f090, R.drawable.f091, R.drawable.f092, R.drawable.f093, R.drawable.f094, R.drawable.f095, R.drawable.f096,
			R.drawable.f097, R.drawable.f098, R.drawable.f099, R.drawable.f100, R.drawable.f101, R.drawable.f102, R.drawable.f103, R.drawable.f104,
			R.drawable.f105, R.drawable.f106
	};
	/**
	 * Used for the display density and to create the ImageViews.
	 */
	private Context mContext;

	public GridViewFaceAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Fills a face grid; a tapped face inserts its code into the comment box, drawn as the face,
	 * as WebMessageListActivity's grid does.
	 */
	public static void attach(final GridView grid, final EditText comments) {
		grid.setAdapter(new GridViewFaceAdapter(grid.getContext()));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag set in getView, such as "[f012]" for position 11, becomes the inserted
				// text.
				SpannableString ss = new SpannableString(view.getTag().toString());
				// id is the drawable id returned by getItemId, so casting it back to int gives the
				// resource exactly.
				Drawable d = grid.getResources().getDrawable((int) id);
				// Draws the face at 45 by 45 pixels inside the text, without scaling for density.
				d.setBounds(0, 0, 45, 45);
				ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), 0, ss.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Inserts at the cursor without replacing any selected text.
				comments.getText().insert(comments.getSelectionStart(), ss);
			}
		});
	}

	@Override
	public int getCount() {
		return sFaceIds.length;
	}

	@Override
	public Object getItem(int position) {
		return sFaceIds[position];
	}

	/**
	 * Callers draw the face from this id.
	 */
	@Override
	public long getItemId(int position) {
		return sFaceIds[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			// 40 dp in pixels, for example 80 px at density 2.0; the cast drops any fraction.
			int size = (int) (40 * mContext.getResources().getDisplayMetrics().density);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView = (ImageView) convertView;
		}
		// Image and tag are both reset on every bind, because a recycled view may still carry
		// another face.
		imageView.setImageResource(sFaceIds[position]);
		// 表情编号, 如 [f001]
		imageView.setTag(String.format("[f%03d]", position + 1));
		return imageView;
	}
}
