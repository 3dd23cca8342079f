/*
 * Holds forum topics for a list: addData appends a page, clearData empties it, and each call
 * redraws. getView reuses rows through a ViewHolder tag and fills the title and time from the
 * BlogBean at that position.
 */
package tsou.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.BlogBean;

import beldalia.android.tsou.activity.R;

/**
 * 论坛帖子列表: one row per topic, showing its title and registration time.
 */
public class BlogAdapter extends BaseAdapter {
	private static final String TAG = "BlogAdapter";
	private List<BlogBean> mDataList = new ArrayList<BlogBean>();
	/**
	 * Used only to get a LayoutInflater in getView.
	 */
	private Context mContext;

	public BlogAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Appends, so a second page follows the first; call clearData first when reloading from the
	 * start.
	 */
	public void addData(List<BlogBean> list) {
		mDataList.addAll(list);
		notifyDataSetChanged();
	}

	public void clearData() {
		mDataList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listxml, null);
			holder.mTitle = (TextView) convertView.findViewById(R.id.list_item_title);
			holder.mTime = (TextView) convertView.findViewById(R.id.time);
			// Stored so recycled rows keep their looked-up TextViews.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BlogBean data = mDataList.get(position);
		holder.mTitle.setText(data.getTitle());
		holder.mTime.setText(data.getRegtime());
		return convertView;
	}

	class ViewHolder {
		private TextView mTitle, mTime;
	}
}
