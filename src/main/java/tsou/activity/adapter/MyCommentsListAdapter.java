/*
 * Lists a user's comments, one MyCommentsListBean per row, each with a title, the comment text, a
 * time and a fixed icon. The sign given at construction picks which title getter every row uses,
 * so one adapter serves one kind of commented item. setData, addData and clearData manage the
 * rows.
 */
package tsou.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.MyCommentsListBean;

import beldalia.android.tsou.activity.R;

public class MyCommentsListAdapter extends BaseAdapter {

	private List<MyCommentsListBean> mDataList = new ArrayList<MyCommentsListBean>();
	private String mSign = "";
	
	/**
	 * "Message" -> 资讯
	 * "Goods"  -> 商品
	 * "Forum" -> 论坛
	 * @param sign
	 */
	public MyCommentsListAdapter(String sign){
		mSign = sign;
		// A null sign becomes empty, so the equals calls in getView never run on null; with an
		// empty sign no branch matches.
		mSign = mSign==null?"":mSign;
	}
	

	@Override
	public int getCount() {
		return mDataList.size();
	}

	public void addData(List<MyCommentsListBean> list) {
		mDataList.addAll(list);
		notifyDataSetChanged();
	}

	public void setData(List<MyCommentsListBean> list) {
		mDataList.clear();
		mDataList.addAll(list);
		notifyDataSetChanged();
	}

	public void clearData() {
		mDataList.clear();
		notifyDataSetChanged();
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
		HolderView holder = null;
		if (convertView == null) {
			holder = new HolderView();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mycomments_style, null);
			if(holder.img==null)
				holder.img=(ImageView)convertView.findViewById(R.id.myComments_style_img);
			 
			if( holder.title==null)
				 holder.title=(TextView) convertView.findViewById(R.id.myComments_style_title);
			
			 if( holder.comments==null)
				 holder.comments=   (TextView)convertView.findViewById(R.id.myComments_style_comments);
		  
			 if(holder.date==null)
				 holder.date=(TextView) convertView.findViewById(R.id.myComments_style_date);
			
			convertView.setTag(holder);
		} else {
			holder = (HolderView) convertView.getTag();
		}
   
		if(getCount()==0)
		{
			holder.title.setText("没有数据");
			holder.date.setText("");
			holder.img.setImageResource(R.drawable.mark);
		}
		String content=mDataList.get(position).getContent();
		
		// The title starts null, so a sign that matches none of the three branches leaves the
		// title view with null text; this includes an empty sign or a case difference such as
		// "message".
		String title = null;
		
		if(mSign.equals("Message")){
			
			title=mDataList.get(position).getItitle();
			
		}else if(mSign.equals("Goods")){
			
			title=mDataList.get(position).getPtitle();
			
		}else if(mSign.equals("Forum")){
			
			title=mDataList.get(position).getBtitle();
			
		}
		
		holder.title.setText(title);
		holder.comments.setText(content);
		holder.date.setText(mDataList.get(position).getRegtime());
		// Every bound row ends with the mark1 icon.
		holder.img.setImageResource(R.drawable.mark1);	
		return convertView;
	}

	 class HolderView {
		public TextView title,comments,date;
		public ImageView img ;
	}

}
