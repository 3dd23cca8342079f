/*
 * Lists MainMessageListBean entries one per row: the content goes in the title view, the uid in
 * the date view and the registration time in the nickname view. setData, addData and clearData
 * change the backing list and refresh the view. getData returns that same list object, so edits
 * made through it reach the adapter but show only after a later notifyDataSetChanged.
 */
package tsou.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.MainMessageListBean;

import beldalia.android.tsou.activity.R;

public class MainMessageListAdapter extends BaseAdapter {

	private List<MainMessageListBean> mDataList = new ArrayList<MainMessageListBean>();

	@Override
	public int getCount() {
		return mDataList.size();
	}

	public void addData(List<MainMessageListBean> list) {
		mDataList.addAll(list);
		notifyDataSetChanged();
	}

	public void setData(List<MainMessageListBean> list) {
		mDataList.clear();
		mDataList.addAll(list);
		notifyDataSetChanged();
	}

	public void clearData() {
		mDataList.clear();
		notifyDataSetChanged();
	}
	
	public List<MainMessageListBean> getData() {
		return  mDataList;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder = null;
		if (convertView == null) {
			holder = new HolderView();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mainmessage_list_style, null);
			
			 // Each new holder starts with null fields, so these checks always pass and all three
			 // views are looked up once per inflated row.
			 if(holder.date==null)
				 holder.date=(TextView)  convertView.findViewById(R.id.mainmessage_list_style_date);
			 if(holder.title==null)
				 holder.title=(TextView) convertView.findViewById(R.id.mainmessage_list_style_title);
			 if(holder.nickname==null)
				 holder.nickname=(TextView)  convertView.findViewById(R.id.mainmessage_list_style_userName);
			
			convertView.setTag(holder);
		} else {
			holder = (HolderView) convertView.getTag();
		}
   
		if(mDataList.size()==0)
		{
			holder.title.setText("");
			holder.date.setText("");
			
		}
		holder.title.setText(mDataList.get(position).getContent());
		
		// A null or empty uid blanks the field, since a recycled row would otherwise keep the
		// previous row's uid.
		if(mDataList.get(position).getUid()!=null&&!mDataList.get(position).getUid().equals("")){
			holder.date.setText(mDataList.get(position).getUid());
			
		}else{
			holder.date.setText("");
			
		}
		holder.nickname.setText(mDataList.get(position).getRegtime());
		return convertView;
	}

	 class HolderView {
		public TextView title,date,nickname;
	}

}
