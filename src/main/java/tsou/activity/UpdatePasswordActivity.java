/*
 * Lets the user change their password. A click on the update button reads both fields and builds a
 * query with the encoded old and new passwords and the current user id. Only when neither field is
 * empty does it start a background task, which sends that query to the User_Pass endpoint. The
 * task stores the integer reply in updateCode, and the UI-thread callback turns it into a field
 * error, a failure toast or success. Focus changes clear a field's hint while it is being edited
 * and restore it afterwards.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.bean.User;
import tsou.protocol.Protocol;
import tsou.utils.MyPreference;
import tsou.utils.Utils;

import beldalia.android.tsou.activity.R;

/**
 * 修改密码
 */
public class UpdatePasswordActivity extends Activity implements
		View.OnClickListener, View.OnFocusChangeListener {
	
	View mBtnHeaderBack;
	TextView mTvHeaderTitle;
	EditText old_Password;
	EditText new_Password;
	Button update_login;
	Context context;
	/** updateCode when no answer came: no reply, a failed connection or a reply that is no number. */
	private static final int UPDATE_CODE_FAIL = -100;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs those in order, so the
	 * callback sees the final value.
	 */
	private int updateCode;
	String old_p ;
	String new_p ;
	StringBuilder sBuilder;
	private MyPreference mPreference;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password);
		context = this;
		mPreference =new MyPreference(this);
		init();
	}

	private void init() {
		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		findViewById(R.id.header_btn_extra).setVisibility(View.INVISIBLE);
		old_Password = (EditText) findViewById(R.id.old_password);
		new_Password = (EditText) findViewById(R.id.new_password);
		update_login = (Button) findViewById(R.id.update_login);
		mTvHeaderTitle.setText(R.string.update_password);

		update_login.setOnClickListener(this);
		mBtnHeaderBack.setOnClickListener(this);
		old_Password.setOnFocusChangeListener(this);
		new_Password.setOnFocusChangeListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.update_login:
			update();
			break;
		case R.id.header_btn_back:
			finish();
			break;
		}
	}

	private void update() {
		old_p = old_Password.getText().toString();
		new_p = new_Password.getText().toString();
		// The query is rebuilt on every press, even when validation below fails, and the task
		// reads this field directly when it runs.
		sBuilder = new StringBuilder();
			sBuilder.append("obj.password=");
			sBuilder.append(Utils.encode(old_p));
			sBuilder.append("&password=");
			sBuilder.append(Utils.encode(new_p));
			sBuilder.append("&uid=");
			sBuilder.append(User.sUserId);
		
		// The old password is checked first, so with both fields empty only the old field shows an
		// error and no request is sent.
		if (old_p.equals("")) {
			old_Password.setError(context.getString(R.string.oldpromptPassword));
			old_Password.setFocusable(true);
		} else if (new_p.equals("")) {
			new_Password.setError(context.getString(R.string.promptPassword));
			new_Password.setFocusable(true);
		} else {
			UpdatePW uPw = new UpdatePW();
			uPw.execute();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.old_password:
			if (hasFocus) {
				old_Password.setHint("");
			} else {
				old_Password.setHint(R.string.old_password);
			}
			break;
		case R.id.new_password:
			if (hasFocus) {
				new_Password.setHint("");
			} else {
				new_Password.setHint(R.string.new_password);
			}
			break;

		default:
			break;
		}
	}

	public class UpdatePW extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Reset before each request so a failed call or an unparseable reply never keeps an
			// earlier code; e.g. a reply of "abc" throws NumberFormatException and the code stays
			// at -100.
			updateCode = UPDATE_CODE_FAIL;
			try {
				String returns = null;
				returns = Protocol.getInstance(UpdatePasswordActivity.this)
						.getJsonData("User_Pass?" + sBuilder);
				if (returns != null) {
					updateCode = Integer.parseInt(returns);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reply codes: 0 marks the old password as wrong, -1 shows the promptPwState message
			// on it, and any other number, such as 1, counts as success.
			if(updateCode == UPDATE_CODE_FAIL){
				Toast.makeText(context, R.string.get_data_fail, Toast.LENGTH_SHORT).show();
			}else if(updateCode == 0){
				old_Password.requestFocus();
				old_Password.setFocusable(true);
				old_Password.setError(getString(R.string.old_password_error));
			}else if (updateCode == -1) {
				old_Password.setError(getString(R.string.promptPwState));
			}else{
				Toast.makeText(context,R.string.succeed , Toast.LENGTH_SHORT).show();
				// The stored "passWord" preference changes only on success, so a rejected change
				// leaves the saved value untouched.
				mPreference.editor.putString("passWord", new_p);
				mPreference.saveToPref();
				finish();
			}

		}
	}

}
