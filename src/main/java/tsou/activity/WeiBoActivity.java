/*
 * Shows one web page in a WebView under a header bar, and the page's address comes from strings in
 * the starting Intent. onCreate reads the extras, builds the header and WebView, then starts the
 * load. A WebViewClient keeps followed links in the same WebView and opens one progress dialog
 * from Utils per load, guarded by mIsGettingData. Without a network connection only a toast
 * appears.
 */
package tsou.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import tsou.constant.NETWORK_CONST;
import tsou.constant.TYPE_CONST;
import tsou.utils.Utils;

import beldalia.android.tsou.activity.R;

public class WeiBoActivity extends Activity{
	
	private View mBtnHeaderBack;
	private TextView mHeaderTitle;
	private Button mBtnHeaderExtra;
	private WebView mWebView;
	
	/**
	 * Extras from the launching Intent; initData turns any missing one into an empty string.
	 */
	private String mTitle,mId,mSign,mType,mTypeId,mContent;
	/**
	 * Set by the first onPageStarted of a load and cleared in onPageFinished, so redirects inside
	 * one load open only one progress dialog.
	 */
	private boolean mIsGettingData=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run before initView, which puts mTitle in the header, and getData must
		// come last because it needs mWebView.
		initData();
		setContentView(R.layout.weibo_xml);
		initView();
		getData();
	}
	private void initData() {
		Intent intent = getIntent();
		mTitle = intent.getStringExtra("Title");
		mId = intent.getStringExtra("Id");
		mSign = intent.getStringExtra("Sign");
		mType = intent.getStringExtra("Type");
		mTypeId = intent.getStringExtra("TypeId");
		mContent = intent.getStringExtra("Content");

		// Empty defaults let getData call equals and the header call setText without null checks.
		mTitle = mTitle==null?"":mTitle;
		mId = mId==null?"":mId;
		mSign = mSign==null?"":mSign;
		mType = mType==null?"":mType;
		mTypeId = mTypeId==null?"":mTypeId;
		mContent = mContent==null?"":mContent;
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		View view = findViewById(R.id.header);
		mHeaderTitle = (TextView) view.findViewById(R.id.header_title);
		mHeaderTitle.setText(mTitle);
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBtnHeaderExtra = (Button) view.findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		mBtnHeaderExtra.setText(getResources().getString(R.string.header_btn_extra));
		mBtnHeaderExtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WeiBoActivity.this, MainHomeLifeActivity.class);
				// CLEAR_TOP brings an existing MainHomeLifeActivity forward and closes the
				// activities above it in the task, this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		mWebView = (WebView)findViewById(R.id.weibo_wv);
		// The layout background shows through the page.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setAllowFileAccess(false);
		webSettings.setBuiltInZoomControls(true);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Utils.onfinishDialog();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A redirect fires onPageStarted again before the first page finishes; the flag
				// stops a second dialog from opening.
				if (!mIsGettingData) {
					mIsGettingData = true;
					Utils.onCreateDialog(WeiBoActivity.this);
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				mIsGettingData = false;
				Utils.onfinishDialog();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView.
				view.loadUrl(url); 
				return true;
			}
		});
	}
	private void getData() {
		if (!mIsGettingData) {
			// An advertisement page is built from the server base and mId, while a text link loads
			// mContent as the address itself. Any other combination loads nothing and leaves the
			// page blank.
			if (Utils.isConnect(this)) {
				// 广告
				if (mSign.equals("Advertisement")) {
					mWebView.loadUrl(NETWORK_CONST.port_serve + "Adv_Page?id=" + mId);
				} else if (mType.equals(TYPE_CONST.TXT)&&mTypeId.equals(TYPE_CONST.TXT_LINK)) {
					mWebView.loadUrl(mContent);
				} 
			} else {
				Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
