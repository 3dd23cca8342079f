/*
 * Backs a list of forum replies. Callers append pages with addData or empty the list with
 * clearData, and each change redraws the list. getView inflates a row once, keeps its three
 * TextViews in a HolderView tag, and refills them from the bean at that position on every call.
 */
package tsou.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.BBSMessageListBean;

import beldalia.android.tsou.activity.R;

/**
 * 帖子回复列表, laid out like MainMessageListAdapter: the title view shows the reply, the user
 * name view the uid and the date view the registration time.
 */
public class BBSMessageListAdapter extends BaseAdapter {
	private static final String TAG = "BBSMessageListAdapter";
	private List<BBSMessageListBean> mDataList = new ArrayList<BBSMessageListBean>();

	/**
	 * Appends rather than replaces, so loading further pages keeps the earlier rows; the list
	 * passed in must not be null.
	 */
	public void addData(List<BBSMessageListBean> list) {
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
		// The id is the row position, not any field of the reply.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder;
		if (convertView == null) {
			holder = new HolderView();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bbsmessage_list_style, null);
			holder.title = (TextView) convertView.findViewById(R.id.bbsmessage_list_style_title);
			holder.nickname = (TextView) convertView.findViewById(R.id.bbsmessage_list_style_userName);
			holder.date = (TextView) convertView.findViewById(R.id.bbsmessage_list_style_date);
			// The tag lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (HolderView) convertView.getTag();
		}
		// Every field is set on every bind, so a recycled row never shows text from its previous
		// reply.
		BBSMessageListBean data = mDataList.get(position);
		holder.title.setText(data.getContent());
		holder.nickname.setText(data.getUid());
		holder.date.setText(data.getRegtime());
		return convertView;
	}

	class HolderView {
		public TextView title, date, nickname;
	}
}
