/*
 * Shows a help page in a WebView. onCreate reads the Id extra and sets the title from MyThread's
 * shared helpStr. When a connection is available it loads Help_Page for that id from
 * NETWORK_CONST.port_serve; otherwise it shows a no-network toast. A WebViewClient opens a
 * progress dialog when a page starts loading and closes it when the page finishes or reports an
 * error.
 */
package tsou.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import tsou.constant.NETWORK_CONST;
import tsou.thread.MyThread;
import tsou.utils.Utils;

import beldalia.android.tsou.activity.R;

/**
* 帮助页面
*/
public class HelpWebActivity extends Activity implements android.view.View.OnClickListener{
    private Button mBtnHeaderExtra;
    private View mBtnHeaderBack;
    private TextView mTvHeaderTitle;
    private String mId = "";
    private MyThread myT;
    private WebView mWebView;//帮助页面
    private boolean mIsGettingData = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mId = getIntent().getStringExtra("Id");
        setContentView(R.layout.help_web);
        myT = MyThread.getMyThread();
        initView();
        getData();
    }
    
   
    private void initView(){
        mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
        mTvHeaderTitle.setText(myT.helpStr);
        mBtnHeaderBack = findViewById(R.id.header_btn_back);
        mBtnHeaderBack.setOnClickListener(this);
        mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
        mBtnHeaderExtra.setVisibility(View.INVISIBLE);
        
        mWebView = (WebView)findViewById(R.id.help_web);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                Utils.onfinishDialog();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // onPageStarted can fire more than once before onPageFinished, for example on a
                // redirect. The flag keeps a second dialog from opening.
                if(!mIsGettingData){
                    mIsGettingData = true;
                    Utils.onCreateDialog(HelpWebActivity.this);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Clears the flag so the next page load can open a dialog again.
                mIsGettingData = false;
                Utils.onfinishDialog();
            }
        });
    }
    
    private void getData(){
        // getData is called only from onCreate, before any page has started, so the flag is still
        // false at that point.
        if(!mIsGettingData){
            if(Utils.isConnect(this)){
//                帮助页面
                mWebView.loadUrl(NETWORK_CONST.port_serve+"Help_Page?id="+mId);
            }else{
                Toast.makeText(HelpWebActivity.this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_back:{
                finish();
                break;
            }default:{
                break;
            }
        }
    }

    public class NetUse extends AsyncTask<Void, Void, Void>{
              
            
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }   
        @Override
        protected void onPostExecute(Void result){
    
    }   
    }

}
