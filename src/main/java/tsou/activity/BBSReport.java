/*
 * Composes either a new forum post or a feedback message, chosen by the intent's "Sign" extra
 * ("BbsReport" or "Feedback"), and submits it from the header's extra button. forumPost builds a
 * URL query into sBuilder on the UI thread. NetUse then sends it in the background to Blog_Add or
 * Sug_Add and reads "0" or "1" back into reportCode. A success returns result code 2000 to the
 * caller and closes the screen. The static GONE_VISIBLE, set when the title or content field is
 * touched, decides which field a chosen face goes into, and switching tracks whether the face grid
 * or the keyboard is shown.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.activity.adapter.GridViewFaceAdapter;
import tsou.bean.User;
import tsou.constant.CONST;
import tsou.protocol.Protocol;
import tsou.utils.Utils;

import beldalia.android.tsou.activity.R;

/*
 *	 BBS上报
 */

public class BBSReport extends Activity implements OnClickListener {

	private View				btnBack;
	private TextView			headView;
	private TextView			title;
	private TextView			content;
	private TextView			chooseExces;
	private EditText			titleEditText;
	private EditText			contentEditText;
	private Button				reportButton;
	private GridView			exfaces;
	private Button				btnex;
	Context				context;
	/**
	 * Result code passed to the caller through setResult after a successful submit.
	 */
	private final int	ResultCode	=	2000;
	private RelativeLayout	contact;
	private EditText			phone;
	private boolean switching=false;
	private GridViewFaceAdapter mGVFaceAdapter;
	private static int GONE_VISIBLE = 0;            //当前正在操作的哪个edittext
	private InputMethodManager	imm;
	private StringBuilder	sBuilder;                        //发送请求的网络参数
	private String				reportCode;                    //服务器返回的数据
	/**
	 * Channel id from the "Id" extra; only a forum post sends it, as obj.chid.
	 */
	private String				mId	= "";
	/**
	 * Mode from the "Sign" extra; only "BbsReport" and "Feedback" lead to a submit.
	 */
	private String				mSign	= "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent	intent	=	getIntent();
		mId	= intent.getStringExtra("Id");
		mSign	= intent.getStringExtra("Sign");
		// The extras are read before init because init checks mSign to decide whether the contact
		// row is shown.
		setContentView(R.layout.bbs_report);

		context	=	this;
		init();

		btnBack	= findViewById(R.id.header_btn_back);
		btnBack.setOnClickListener(this);
		// Returning false lets the EditText still handle the touch (focus, cursor). GONE_VISIBLE
		// records which field receives faces. The keyboard is opened once a tap, on its down event.
		titleEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GONE_VISIBLE = 0;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					openKeyboard();
				}
				return false;
			}
		});
		contentEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GONE_VISIBLE = 1;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					openContentKeyboard();
				}
				return false;
			}
		});
		// Each press flips between the face grid and the keyboard through showOrHideIMM.
		btnex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideIMM();
			}
		});
	}

	private void init() {
		contact = (RelativeLayout) findViewById(R.id.contact);
		// The contact (phone) row shows only for feedback, which sends its text as obj.relation.
		if (mSign.equals("BbsReport")) {
			contact.setVisibility(View.GONE);
		} else if (mSign.equals("Feedback")) {
			contact.setVisibility(View.VISIBLE);
		}
		phone = (EditText) findViewById(R.id.phone);
		imm	= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		reportButton	= (Button)findViewById(R.id.header_btn_extra);
		reportButton.setText(R.string.BBS_write);
		reportButton.setOnClickListener(this);
		headView	= (TextView)findViewById(R.id.header_title);
		chooseExces = (TextView) findViewById(R.id.bbs_report_check);
		chooseExces.setText(R.string.choose_expres);
		headView.setText(R.string.BBS_report);
		title	= (TextView)findViewById(R.id.bbs_report_title);
		title.setText(R.string.BBS_title);
		content	= (TextView)findViewById(R.id.bbs_report_cotent);
		content.setText(R.string.BBS_content);
		titleEditText	= (EditText)findViewById(R.id.bbs_report_titleET);
		contentEditText	= (EditText)findViewById(R.id.bbs_report_cotentET);
		exfaces = (GridView) findViewById(R.id.bbs_report_exfaces);
		exfaces.setVisibility(View.GONE);
		btnex	= (Button) findViewById(R.id.bbs_report_ex);
	}

	//打开或关闭键盘
	private void showOrHideIMM()
	{
		// Faces branch: hides the keyboard and shows the grid. The other branch calls
		// openKeyboard, which asks for the keyboard on the title field, and then hides the grid.
		if(switching == false) {
			imm.hideSoftInputFromWindow(
					btnex.getWindowToken(), 0);
			showFace();
			switching	=	true;
		} else {
			openKeyboard();

			hideFace();
			switching	= false;
		}
	}
	//	显示表情
	private void showFace(){
		// Each call builds a new face adapter and click listener for the grid.
		initGridView();
		btnex.setTag(1);
		exfaces.setVisibility(View.VISIBLE);
	}
	//	隐藏表情
	private void hideFace(){
		btnex.setTag(null);
		exfaces.setVisibility(View.GONE);
	}

	private void openKeyboard()
	{
		imm.showSoftInput(titleEditText, InputMethodManager.SHOW_FORCED);
		// The forced toggle follows showSoftInput as a second request for the keyboard.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void openContentKeyboard()
	{
		imm.showSoftInput(contentEditText, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	/**
	 *  初始化表情
	 */
	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		exfaces.setAdapter(mGVFaceAdapter);
		exfaces.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.println("biaoqing "+view.getTag().toString());
				SpannableString ss=new SpannableString(view.getTag().toString());
				Drawable d=getResources().getDrawable((int)mGVFaceAdapter.getItemId(position));
				d.setBounds(0, 0, 45, 45);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(span, 0, view.getTag().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// GONE_VISIBLE picks the target field: 0 sends the face to the title, 1 to the
				// content. Its tag text goes in at the cursor, with an ImageSpan drawing the face
				// over it at 45x45 px, so the submitted text holds the tag text.
				if(GONE_VISIBLE==0){
					titleEditText.getText().insert(titleEditText.getSelectionStart(), ss);
				}else if(GONE_VISIBLE==1){
					contentEditText.getText().insert(contentEditText.getSelectionStart(), ss);
				}
				System.out.println(view.getTag());
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_back:
			finish();
			break;
		case R.id.header_btn_extra:
			forumPost();
			break;
		}
	}

	/**
	 *	 检测网络 进行上传
	 */
	private void forumPost() {
		// When offline, nothing is built or sent; a toast is shown instead.
		if(Utils.isConnect(context)){
			if(mSign.equals("BbsReport")){
				// Nothing is posted without a login. "BbsReport" makes the login screen close
				// after a login.
				if(!User.isUserLogined()){
					Intent	intent	=	new Intent();
					intent.setClass(this, LoadOrRegister.class);
					intent.putExtra("Sign", "BbsReport");
					startActivity(intent);
				}else{
					String	titleText	=	titleEditText.getText().toString();
					String	contentText	=	contentEditText.getText().toString();
					// Builds ?obj.uid=…&obj.chid=…&obj.cid=…&obj.title=…&obj.content=…; only the
					// title and content are URL-encoded. NetUse appends it to "Blog_Add".
					sBuilder	= new StringBuilder();
					sBuilder.append("?obj.uid=");
					sBuilder.append(User.sUserId);
					sBuilder.append("&obj.chid=" + mId);
					sBuilder.append("&obj.cid=" + CONST.CID);
					try {
						sBuilder.append("&obj.title=");
						sBuilder.append(URLEncoder.encode(titleText, "UTF-8"));

						sBuilder.append("&obj.content=");
						sBuilder.append(URLEncoder.encode(contentText, "UTF-8"));
					} catch (Exception e) {
						// If encoding throws, the query built up to that point is still sent.
						e.printStackTrace();
					}
					new NetUse().execute();
				}

			}
			else if(mSign.equals("Feedback")){
				// Feedback needs no login and sends no user or channel id; NetUse appends the
				// query to "Sug_Add".
				String	titleText	=	titleEditText.getText().toString();
				String	contentText	=	contentEditText.getText().toString();
				sBuilder	= new StringBuilder();
				sBuilder.append("?obj.cid=" + CONST.CID);
				try {
					sBuilder.append("&obj.relation=");
					// The phone text is URL-encoded like the title and content.
					sBuilder.append(URLEncoder.encode(phone.getText().toString(), "UTF-8"));
					sBuilder.append("&obj.title=");
					sBuilder.append(URLEncoder.encode(titleText, "UTF-8"));

					sBuilder.append("&obj.content=");
					sBuilder.append(URLEncoder.encode(contentText, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				new NetUse().execute();
			}
		}else{
			Toast.makeText(context, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 上传数据
	 * 
	 */
	public class NetUse extends AsyncTask<Void, Void, Void> {
		/* 后台执行	其中参数2不和进度条联动 */
		@Override
		protected Void doInBackground(Void... params) {
			// The endpoint follows mSign. On a connection failure or timeout, reportCode stays "0",
			// so the failure toast is shown.
			reportCode	= "0";
			if(mSign.equals("BbsReport")){
				try {
					reportCode		= Protocol.getInstance(BBSReport.this).getJsonData("Blog_Add"+sBuilder);
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				}
			}else if(mSign.equals("Feedback")){
				try {
					reportCode		= Protocol.getInstance(BBSReport.this).getJsonData("Sug_Add"+sBuilder);
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// "0".equals keeps a null reply from throwing. Any reply other than "0" or "1" shows
			// nothing and leaves the screen open.
			if("0".equals(reportCode)){
				Toast.makeText(BBSReport.this, BBSReport.this.getString(R.string.fail), Toast.LENGTH_SHORT).show();
			}else if("1".equals(reportCode)){
				Toast.makeText(BBSReport.this, BBSReport.this.getString(R.string.succeed), Toast.LENGTH_SHORT).show();
				Intent	intent	= new Intent();
				// The caller receives code 2000 with an empty intent, then this screen closes.
				BBSReport.this.setResult(ResultCode, intent);
				BBSReport.this.finish();
			}
		}
	}
}
