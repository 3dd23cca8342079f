/*
 * Settings screen with about, newcomer help, feedback and software update rows. onCreate reads the
 * HasHeader extra, builds the view and, when online, submits HelpListTask. That task fetches the
 * help list and posts HELP_DATA_END, so mHandler fills the row labels and sets mIsGettedHelpData.
 * The about and help rows open HelpWebActivity for items 0 and 1 of that list only after the flag
 * is set. The update row shows a progress dialog and runs UpdateSoftware, an AsyncTask that
 * fetches version data and, in onPostExecute, starts the update flow or just closes the dialog.
 */
package tsou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.bean.MainSetBean;
import tsou.bean.Ver_AndroidBean;
import tsou.constant.CONST;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.thread.MyThread;
import tsou.utils.Utils;

import beldalia.android.tsou.activity.R;

public class MainSettingActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "MainSettingActivity";
	private TextView mTvHeaderTitle;
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	
	RelativeLayout personal_about_layout;
	RelativeLayout personal_update_layout;
	RelativeLayout personal_help_layout;
	RelativeLayout personal_feedback_layout;

	private Context context;
	ImageView personal_about_img;
	TextView About_Us;
	private String url; 
	/**
	 * Shared MyThread instance; taps on the help rows store the chosen item's title in its
	 * helpStr.
	 */
	private MyThread myT;
	private List<MainSetBean> mainSetBeanList;//从网络获得的帮助列表数据
	ImageView  personal_help_img;
	TextView newHandHelp;

	List<Ver_AndroidBean>  verList;
	
	/**
	 * Defaults to true, so the header shows unless the starting intent passes HasHeader as false.
	 */
	private boolean mHasHeader = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData runs before initView because initView decides header visibility from
		// mHasHeader.
		initData();
		setContentView(R.layout.main_setting);
		this.context = this;
		myT = MyThread.getMyThread();
		initView();
		if(Utils.isConnect(context)){ 
			TaskManager.getInstance().submit(new HelpListTask(Task.TASK_PRIORITY_HIGH));
		}else{
			Toast.makeText(context, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initData(){
		mHasHeader = getIntent().getBooleanExtra("HasHeader", true);
	}

	class HelpListTask extends Task{
		
		String url="";
		public HelpListTask(int priority){
			super(priority);
			url = "Help_List?cid="+CONST.CID;
		}
		
		@Override
		protected void doTask() {
			try {
				String newsListString = Protocol.getInstance(MainSettingActivity.this).getJsonData(url);
				// A null, empty or "[]" reply sends no message. The labels then keep their layout
				// text, and the about and help rows stay inactive.
				if (newsListString == null || newsListString.isEmpty() || newsListString.equals("[]")) {

				} else {
					final Type listType = new TypeToken<ArrayList<MainSetBean>>(){}.getType();
					final Gson gson = new Gson();
					if(mainSetBeanList!=null){
						mainSetBeanList.clear();
					}
					// The new list replaces the field, then HELP_DATA_END hands control to the
					// main thread, where setView and the flag run.
					mainSetBeanList = gson.fromJson(newsListString, listType);
					mHandler.sendEmptyMessage(HELP_DATA_END);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} 
		}
	}

	private void initView() {
		// 头部分
		View header = findViewById(R.id.header);
		if (mHasHeader){
			header.setVisibility(View.VISIBLE);
		} else {
			// GONE removes the header from layout entirely, unlike the INVISIBLE back button
			// below, which keeps its space.
			header.setVisibility(View.GONE);
		}
		
		
		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(R.string.install);

		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		if (getParent() instanceof MainActivity) {
			mBtnHeaderBack.setVisibility(View.INVISIBLE);
		} else {
			mBtnHeaderBack.setVisibility(View.VISIBLE);
			mBtnHeaderBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		personal_about_layout = (RelativeLayout)findViewById(R.id.personal_about_layout);
		personal_about_layout.setOnClickListener(this);

		personal_update_layout = (RelativeLayout)findViewById(R.id.personal_update_layout);
		personal_update_layout.setOnClickListener(this);

		personal_help_layout = (RelativeLayout)findViewById(R.id.personal_help_layout);
		personal_help_layout.setOnClickListener(this);

		personal_feedback_layout = (RelativeLayout)findViewById(R.id.personal_feedback_layout);
		personal_feedback_layout.setOnClickListener(this);
		
		
		personal_about_img = (ImageView) findViewById(R.id.personal_about_img);
		About_Us = (TextView) findViewById(R.id.About_Us) ; 
		personal_help_img= (ImageView) findViewById(R.id.personal_help_img);
		newHandHelp = (TextView)findViewById(R.id.newHandHelp);
	}
	private boolean mIsGettedHelpData = false;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_about_layout: //关于我们
			// Items are positional: index 0 backs the about row and index 1 the help row. The help
			// row also checks that the list has a second item.
			if (mIsGettedHelpData)
			{
				MainSetBean data = mainSetBeanList.get(0);
				Intent intent = new Intent(MainSettingActivity.this,HelpWebActivity.class);
				intent.putExtra("Id", data.getId());
				startActivity(intent);
				// Only the Id travels in the intent. The title goes to the shared MyThread
				// instance.
				myT.helpStr = data.getTitle();
			}
			break;
		case R.id.personal_help_layout://新手入门
			if (mIsGettedHelpData && mainSetBeanList.size() > 1)
			{
				MainSetBean data = mainSetBeanList.get(1);
				Intent intent = new Intent(MainSettingActivity.this,HelpWebActivity.class);
				intent.putExtra("Id", data.getId());
				startActivity(intent);
				myT.helpStr = data.getTitle();
			}
			break;
		case R.id.personal_feedback_layout:	//意见反馈
			Intent infeedbackIntent = new Intent(this,BBSReport.class);
			infeedbackIntent.putExtra("Sign","Feedback");
			startActivity(infeedbackIntent);
			break;
		case R.id.personal_update_layout:	//软件更新
			// The connection is checked on every tap. Offline, only a toast is shown and no dialog
			// opens.
			if(Utils.isConnect(context)){
				updateSoftware();
			}else{
				Toast.makeText(context, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	private void updateSoftware(){
		// The progress dialog opens here and closes in onPostExecute on both outcomes. url is set
		// before execute because doInBackground reads this field.
		Utils.onCreateDialog(this);
		url = "Ver_Android?cid="+CONST.CID;
		new UpdateSoftware().execute();
	}

	public class UpdateSoftware extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				String Ver = Protocol.getInstance(MainSettingActivity.this).getJsonData(url);
				// The endpoint returns a single object, and the brackets let it parse as a
				// one-element list. For example, {"a":1} becomes [{"a":1}]. An empty response
				// becomes "[]" and is skipped, and so is no response.
				Ver = Ver == null ? "[]" : "["+Ver+"]";
				if (Ver.isEmpty() || Ver.equals("[]")) {

				} else {
					final Type listType = new TypeToken<ArrayList<Ver_AndroidBean>>(){}.getType();
					final Gson gson = new Gson();
					if(verList!=null){
						verList.clear();
					}
					verList = gson.fromJson(Ver, listType);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// verList stays null when the reply is missing or empty, or a connection exception is
			// caught, which leads to the failure branch. A parsed list starts the update flow with
			// this context and true.
			if(verList!=null){
				new UpdateShangqiuApk(MainSettingActivity.this.context,true);
				Utils.onfinishDialog();
			}else{
				Log.v(TAG, "新版本检测失败");
				Utils.onfinishDialog();
			}
		}
	}
	
	private void setView(){
		if(mainSetBeanList!=null){
			// Only the first two items are shown: item 0 titles the about row and item 1 the help
			// row. A one-item list leaves the help label unchanged.
			for(int i=0;i<mainSetBeanList.size();i++){
				if(i==0){
					About_Us.setText(mainSetBeanList.get(0).getTitle());
				}else if(i==1){
					newHandHelp.setText(mainSetBeanList.get(1).getTitle());
				}
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// This is the same back-key confirmation as the other main tabs: yes finishes, no cancels,
		// and the key is consumed only inside MainActivity.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && getParent() instanceof MainActivity ) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.quit))
			.setMessage(getString(R.string.isQuit))
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setNeutralButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}).show();
			return true;
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}


	/**
	 * Message codes for mHandler; HELP_DATA_END is the one posted by HelpListTask.
	 */
	public static final int NEWSLISTBEAN_DATA_END = 1001;
	public static final int DATA_END = 1002;
	public static final int HELP_DATA_END = 1003;//帮助数据下载完成
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case NEWSLISTBEAN_DATA_END:
				if(verList!=null){
					// The installed version code is compared with the fixed value 2. The dialog
					// closes when verList is null, or when the installed code is non-zero and
					// below 2.
					int verCode = Utils.getAppVersionCode(context);
					int newVerCode = 2;
					if(verCode!=0 && verCode<newVerCode ){
						Utils.onfinishDialog();
					}
				}else{
					Utils.onfinishDialog();
				}
				break;
			case HELP_DATA_END:
				setView();
				// The flag is set after the labels, so row taps are accepted only once the list
				// has arrived.
				mIsGettedHelpData = true;
				break;
			}
		}
	};
}
