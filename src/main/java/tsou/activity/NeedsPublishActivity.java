/*
 * Form for publishing a need of one of two types under one channel id. The publish button sends a
 * logged-out user to the login screen; otherwise it checks that title, content and phone are
 * filled, builds a Needs_Add request and hands it to publish. publish runs the request in an
 * AsyncTask behind a progress dialog and shows the success toast only when the response text is
 * exactly 1. mIsPublishing blocks a second submit while one runs.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.bean.User;
import tsou.constant.CONST;
import tsou.protocol.Protocol;
import tsou.utils.HelpClass;
import tsou.utils.Utils;

import beldalia.android.tsou.activity.R;

public class NeedsPublishActivity extends Activity {
	private View mBtnHeaderBack;
	private TextView mTvHeaderTitle;
	private Button mBtnHeaderExtra;
	private Button mBtnPublish;

	private String mArea;
	private String mType;
	private String mTypeId;
	private String mTitle;
	private String mId;

	private Spinner mSpinnerTypeName;
	private EditText mEtTitle;
	private EditText mEtContent;
	private EditText mEtPhone;

	/**
	 * Spinner labels, with TYPE holding the request value at the same index: the first label sends
	 * type 1, the second type 2.
	 */
	private String[] TYPE_NAME = { "供应", "求购" };
	private String[] TYPE = { "1", "2" };

	private boolean mHasHeader = true;
	/**
	 * Set when a publish request starts and cleared once the response is handled.
	 */
	private boolean mIsPublishing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extras are read first because initView uses the title and HasHeader values.
		initData();
		// Inflates with the parent activity's context when hosted inside one (a tab or a menu page),
		// else with its own, as when Skip opens it alone. The progress dialog does the same.
		View viewToLoad = LayoutInflater.from(getParent() != null ? getParent() : this).inflate(
				R.layout.activity_needs_publish, null);
		setContentView(viewToLoad);
		initView();
	}

	private void initData() {
		Intent intent = getIntent();
		mHasHeader = intent.getBooleanExtra("HasHeader", true);

		mArea = intent.getStringExtra("Area");
		mTitle = intent.getStringExtra("Title");
		mId = intent.getStringExtra("Id");
		mType = intent.getStringExtra("Type");
		mTypeId = intent.getStringExtra("TypeId");

		// Absent extras become empty strings; mId is sent as obj.chid in the publish request.
		mArea = mArea == null ? "" : mArea;
		mTitle = mTitle == null ? "" : mTitle;
		mId = mId == null ? "" : mId;
		mType = mType == null ? "" : mType;
		mTypeId = mTypeId == null ? "" : mTypeId;
	}

	private void initView() {
		View header = findViewById(R.id.header);
		if (mHasHeader) {
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}

		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(mTitle);
		mBtnHeaderBack = findViewById(R.id.header_btn_back);

		mBtnHeaderBack.setVisibility(View.VISIBLE);
		mBtnHeaderBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		if (CONST.HAS_HEADER_EXTRA_BTN_GO_TO_HOME_PAGE) {
			mBtnHeaderExtra.setVisibility(View.VISIBLE);
		} else {
			mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		}

		mBtnHeaderExtra
				.setText(getResources().getString(R.string.header_btn_extra));
		mBtnHeaderExtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NeedsPublishActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TabId", MainActivity.TAB_HOME);
				startActivity(intent);
			}
		});

		mSpinnerTypeName = (Spinner) findViewById(R.id.type);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, TYPE_NAME);
		adapter.setDropDownViewResource(R.layout.list_item_needs_type_name);
		mSpinnerTypeName.setAdapter(adapter);

		mEtTitle = (EditText) findViewById(R.id.title);
		mEtContent = (EditText) findViewById(R.id.content);
		mEtPhone = (EditText) findViewById(R.id.phone);
		mBtnPublish = (Button) findViewById(R.id.btnPublish);

		mBtnPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!User.isUserLogined()) {// 没有登陆的时候才来登陆
					Intent intent = new Intent(NeedsPublishActivity.this,
							LoadOrRegister.class);
					intent.putExtra("Sign", "Finish");
					startActivity(intent);
				} else {
					// The spinner's selected index picks the matching code from TYPE.
					String type = TYPE[mSpinnerTypeName
							.getSelectedItemPosition()];
					String title = mEtTitle.getText().toString();
					// Fields are checked in form order and the first empty one gets an error and
					// stops the submit, so no request is built.
					if (HelpClass.isEmpty(title)) {
						mEtTitle.setError("标题不能为空！");
						return;
					}

					String content = mEtContent.getText().toString();
					if (HelpClass.isEmpty(content)) {
						mEtContent.setError("内容不能为空！");
						return;
					}

					String phone = mEtPhone.getText().toString();
					if (HelpClass.isEmpty(phone)) {
						mEtPhone.setError("请填写联系电话！");
						return;
					}

					// The typed fields go into a query string, so they are URL-encoded.
					String url = "Needs_Add?obj.cid=" + CONST.CID
							+ "&obj.chid=" + mId + "&obj.type=" + type
							+ "&obj.uid=" + User.sUserId + "&obj.title=" + Utils.encode(title)
							+ "&obj.content=" + Utils.encode(content) + "&obj.tel=" + Utils.encode(phone);
					publish(url);
				}
			}
		});
	}

	/**
	 * Ignores calls while a request runs. The progress dialog uses the parent activity when there
	 * is one, the same context chosen for the layout.
	 */
	private void publish(String url) {
		if (mIsPublishing) {
			return;
		}

		if (Utils.isConnect(this)) {
			mIsPublishing = true;
			Utils.onCreateDialog(getParent() != null ? getParent() : this);

			// Carries the URL into the AsyncTask and the response text out; mErrorCode starts
			// empty, so a failed connection reads as a failure in onPostExecute.
			class TempData {
				private String mUrl;
				private String mErrorCode = "";
			}

			TempData param = new TempData();
			param.mUrl = url;

			new AsyncTask<TempData, Void, TempData>() {
				@Override
				protected TempData doInBackground(TempData... params) {
					TempData result = params[0];

					try {
						result.mErrorCode = Protocol
								.getInstance(NeedsPublishActivity.this)
								.getJsonData(result.mUrl);
					} catch (HttpHostConnectException e) {
						mIsPublishing = false;
						e.printStackTrace();
					} catch (ConnectTimeoutException e) {
						mIsPublishing = false;
						e.printStackTrace();
					}

					return result;
				}

				protected void onPostExecute(TempData result) {
					Utils.onfinishDialog();
					// Only the exact text 1 counts as success; null, empty or any other response
					// shows the failure toast.
					if ("1".equals(result.mErrorCode)) {
						Toast.makeText(NeedsPublishActivity.this, "发布成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(NeedsPublishActivity.this, "发布失败",
								Toast.LENGTH_SHORT).show();
					}
					mIsPublishing = false;
				}
			}.execute(param);
		} else {
			Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT)
					.show();
			Utils.onfinishDialog();
		}
	}
}
