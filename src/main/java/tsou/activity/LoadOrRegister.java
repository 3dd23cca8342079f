/*
 * Hosts a login panel and a registration panel in one Android screen and swaps between them by
 * toggling the visibility of two layouts. onCreate reads the "Sign" extra, wires both panels, and
 * registers this activity as focus listener so hints vanish while a field is focused. A login
 * click validates input, builds a query string into sBuilder and runs NetUseLoad, which parses the
 * server reply into loginCode and, on success, saves credentials and navigates according to mSign.
 * A register click fills uInfor through checkInformation, builds sBuilderRegister and runs NetUse,
 * whose result code decides whether to return to the login panel.
 */
package tsou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.bean.User;
import tsou.bean.UserInfor;
import tsou.constant.CONST;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.utils.MyPreference;
import tsou.utils.Utils;
import tsou.utils.UtlJson;

import beldalia.android.tsou.activity.R;

public class LoadOrRegister extends Activity implements OnFocusChangeListener{

	private TextView userNameView,passWordView;
	private EditText userNameEdit,passWordEdit;
	private Button btnLogin;
	
	private CheckBox savePassWord;
	
	/**
	 * Captured from the login fields on each login click and read again by
	 * NetUseLoad.onPostExecute when credentials are stored.
	 */
	private String userName="",passWord="";
	
	private Button btnRegister;           //注册
	
	private Button btnLoginReg;          //在注册界面的时候登录
	private Button btnRegisterReg;     //注册某个用户
	/**
	 * Both panels live in the same layout; exactly one is made visible at a time by the header
	 * buttons and by a successful registration.
	 */
	private LinearLayout registerxml ,userLoadxml;
	private EditText userNameReg,passWordReg,passWordAgain,phoneNum,userEmail;
	
	private TextView userLoadTitle,registerTitle;
	private TextView userNameRegView,passWordRegView,passWordAgainView,phoneNumView,userEmailView; //注册view
	
	private Context context;
	private MyPreference mPreference;
	/**
	 * Updated only by the checkbox listener, so it stays false until the user toggles the box,
	 * even though the box starts checked; the tasks read savePassWord.isChecked() instead.
	 */
	private Boolean isCheck=false;
	/**
	 * Sentinel for "no usable reply": a connection failure, a null response or a non-numeric
	 * response all map to it.
	 */
	private static final int  LOGIN_CODE_RETURN_NULL = -100;
	
	/**
	 * Query strings are built on the UI thread and read by the background tasks, so each must be
	 * assigned before its task is executed.
	 */
	private StringBuilder sBuilderRegister,sBuilder;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the latter after the
	 * former, on the UI thread.
	 */
	private int  errCode,loginCode;
	/**
	 * Navigation target after a successful login; never null once initData has run.
	 */
	private String mSign;
	/**
	 * Rebuilt by every checkInformation call and kept so NetUse can copy the registered name and
	 * password into the login fields.
	 */
	private UserInfor uInfor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before any view setup so mSign is ready before a login can possibly complete.
		initData();
		this.setContentView(R.layout.loadorregister);
		this.context=LoadOrRegister.this;
		mPreference = new MyPreference(this);
		
		loadInit();
		loadSetOnClick();
		
		registerInit();
		registerSetOnClick();
		}
	
	private void initData() {
		mSign = this.getIntent().getStringExtra("Sign");
		// A missing extra becomes the empty string, so the equals checks in NetUseLoad never see
		// null and simply match no branch.
		mSign = mSign==null ? "" : mSign;
  }

	private void loadInit(){
		//布局
		userLoadxml=(LinearLayout)LoadOrRegister.this.findViewById(R.id.userLoadxml);
		registerxml=(LinearLayout)LoadOrRegister.this.findViewById(R.id.registerxml);
		//header
		View loadHeader = LoadOrRegister.this.findViewById(R.id.header_userload);
        View btnBack = loadHeader.findViewById(R.id.header_btn_back);
        // When the screen is a tab inside MainActivity there is nothing to go back to, so the back
        // arrow is hidden; otherwise it closes this activity.
        if( LoadOrRegister.this.getParent() instanceof MainActivity ) {
              btnBack.setVisibility(View.INVISIBLE);
      } else {
              btnBack.setVisibility(View.VISIBLE);
              btnBack.setOnClickListener(new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                              LoadOrRegister.this.finish();
                      }});
      }
        userLoadTitle = (TextView)loadHeader.findViewById(R.id.header_title);
        userLoadTitle.setText(R.string.login);
        
		// The header's extra button doubles as the switch to the registration panel.
		btnRegister=(Button)loadHeader.findViewById(R.id.header_btn_extra);
		btnRegister.setVisibility(View.VISIBLE);
	    btnRegister.setText(R.string.register);
		userNameView=(TextView)LoadOrRegister.this.findViewById(R.id.load_userName);
		userNameView.setText(R.string.userName);
		passWordView=(TextView)LoadOrRegister.this.findViewById(R.id.load_userPw);
		passWordView.setText(R.string.passWord);
		//关联输入
		userNameEdit=(EditText)LoadOrRegister.this.findViewById(R.id.load_userName_edit);
		userNameEdit.setHint(R.string.hintUserName);
		userNameEdit.setOnFocusChangeListener(this);
		
		passWordEdit=(EditText)LoadOrRegister.this.findViewById(R.id.load_userPw_edit);
		passWordEdit.setHint(R.string.hintPassword);
		passWordEdit.setOnFocusChangeListener(this);
		btnLogin=(Button)LoadOrRegister.this.findViewById(R.id.userload_login);
		btnLogin.setText(R.string.login);
		
		// Prefills fields from previously saved preferences; a null value leaves the field empty.
		if(mPreference.userName!=null){
			userNameEdit.setText(mPreference.userName);
		}
		if(mPreference.passWord!=null){
			passWordEdit.setText(mPreference.passWord);
		}
		
		savePassWord=(CheckBox)LoadOrRegister.this.findViewById(R.id.auto_save_password);
		savePassWord.setText(R.string.rememberPassword);
		// Set before loadSetOnClick attaches the listener, so this call does not change isCheck.
		savePassWord.setChecked(true);
	}
	private void registerInit() {
	
		
		View registerHeader = LoadOrRegister.this.findViewById(R.id.header_register);
        View btnBack = registerHeader.findViewById(R.id.header_btn_back);
        if( LoadOrRegister.this.getParent() instanceof MainActivity ) {
                btnBack.setVisibility(View.INVISIBLE);
        } else {
                btnBack.setVisibility(View.VISIBLE);
                btnBack.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                LoadOrRegister.this.finish();
                        }});
        }
        registerTitle = (TextView)registerHeader.findViewById(R.id.header_title);
        registerTitle.setText(R.string.register);
        
		btnLoginReg=(Button)registerHeader.findViewById(R.id.header_btn_extra);
		btnLoginReg.setVisibility(View.VISIBLE);
		btnLoginReg.setText(R.string.login);
		btnRegisterReg=(Button)LoadOrRegister.this.findViewById(R.id.register_btn);
		btnRegisterReg.setText(R.string.register);
		userNameRegView=(TextView)LoadOrRegister.this.findViewById(R.id.register_userName);
		userNameRegView.setText(R.string.userName);
		userEmailView=(TextView)LoadOrRegister.this.findViewById(R.id.register_email);
		userEmailView.setText(R.string.email);
		passWordRegView= (TextView)LoadOrRegister.this.findViewById(R.id.register_pw);
		passWordRegView.setText(R.string.passWord);
		passWordAgainView= (TextView)LoadOrRegister.this.findViewById(R.id.register_pwAgain);
		passWordAgainView.setText(R.string.AgainPw);
		phoneNumView = (TextView)LoadOrRegister.this.findViewById(R.id.register_phoneNum);
		phoneNumView.setText(R.string.PhoneNum);
		//关联输入
		userNameReg=(EditText)LoadOrRegister.this.findViewById(R.id.register_userName_edit);
		 userNameReg.setOnFocusChangeListener(this);
		userNameReg.setHint(R.string.hintUserName);
		userEmail=(EditText)LoadOrRegister.this.findViewById(R.id.register_userEmail_edit);
		userEmail.setOnFocusChangeListener(this);
		userEmail.setHint(R.string.hintemail);
		passWordReg=(EditText)LoadOrRegister.this.findViewById(R.id.register_pw_edit);
		passWordReg.setOnFocusChangeListener(this);
		passWordReg.setHint(R.string.hintPassword);
		passWordAgain=(EditText)LoadOrRegister.this.findViewById(R.id.register_pwAgain_edit);
		passWordAgain.setOnFocusChangeListener(this);
		passWordAgain.setHint(R.string.hintpwagain);
		phoneNum=(EditText)LoadOrRegister.this.findViewById(R.id.register_phoneNum_edit);
		phoneNum.setOnFocusChangeListener(this);
		phoneNum.setHint(R.string.hintPhoneNum);
		
	
	}
	
	private void loadSetOnClick() {
		savePassWord.setOnCheckedChangeListener(new OnCheckedChangeListener() {		
			@Override		
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isChecked()){
					isCheck=true;
					System.out.println("IsCheck  "+isCheck);
				}else{
					isCheck=false;
					System.out.println("IsCheck  "+isCheck);
			}		
		}});
		btnLogin.setOnClickListener(new OnClickListener() {		
			@Override		
			public void onClick(View v) {
				 userName = userNameEdit.getText().toString();	
				 passWord = passWordEdit.getText().toString();	
		        // The query is built from URL-encoded values before validation; its shape is
		        // always "?username=<encoded>&password=<encoded>".
		        sBuilder = new StringBuilder();
		        sBuilder.append("?username=");
		        sBuilder.append(Utils.encode(userName));
		        sBuilder.append("&password=");
		        sBuilder.append(Utils.encode(passWord));
				// Empty username is checked first, so with both fields empty only the username
				// field shows an error.
				if(userName.equals("")){
					userNameEdit.requestFocus();
					userNameEdit.setFocusable(true);
					userNameEdit.setError(context.getString(R.string.promptUsername));
				}else if(passWord.equals("")){
					passWordEdit.requestFocus();
					passWordEdit.setFocusable(true);
					passWordEdit.setError(context.getString(R.string.promptPassword));
				}else {
					 // A fresh task per click, because an AsyncTask instance can run only once.
					 new NetUseLoad().execute();
				}
		}});
		
		
		btnRegister.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {		
				// Only visibility changes; text typed in either panel is kept when switching back
				// and forth.
				userLoadxml.setVisibility(View.GONE);
				registerxml.setVisibility(View.VISIBLE);
		}});
		
	}
	private void registerSetOnClick() {
		//注册
		btnRegisterReg.setOnClickListener(new OnClickListener() {		
			@Override		
			public void onClick(View v) {	
				// checkInformation must run first: it builds uInfor, which the query below reads.
				if(checkInformation()){
					// Without a connection the task is never started and only a toast is shown.
					if(Utils.isConnect(context)){
						 sBuilderRegister = new StringBuilder();
				        sBuilderRegister.append("?obj.username=");
				        sBuilderRegister.append(Utils.encode(uInfor.getName()));   //name
				        sBuilderRegister.append("&obj.password=");
				        sBuilderRegister.append(Utils.encode(uInfor.getPw()));              //pw
				        sBuilderRegister.append("&obj.tel=");
				        sBuilderRegister.append(Utils.encode(uInfor.getPhone()));         //电话
				        sBuilderRegister.append("&obj.email=");
				        sBuilderRegister.append(Utils.encode(uInfor.getEmail()));           //邮箱
						
						// NetUse reads sBuilderRegister, which was assigned just above.
						new NetUse().execute();
					}else{
						  Toast.makeText(context, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
					}
				}}});
		
		//在注册界面的登录
			  btnLoginReg.setOnClickListener(new OnClickListener() {		
				 	@Override		
				 	public void onClick(View v) {
				 		userLoadxml.setVisibility(View.VISIBLE);
						registerxml.setVisibility(View.GONE);
				}});
		
	}
	//注册check
	private boolean checkInformation(){
		// Trims nothing; whitespace-only input counts as filled in, and fields are checked in
		// screen order with the first empty one getting focus and an error.
		uInfor =new UserInfor();
		uInfor.setName(userNameReg.getText().toString());
		uInfor.setEmail(userEmail.getText().toString());
		uInfor.setPw(passWordReg.getText().toString());
		uInfor.setPwAgain(passWordAgain.getText().toString());
		uInfor.setPhone(phoneNum.getText().toString());
		
		if(uInfor.getName().equals("")){
			userNameReg.requestFocus();
			userNameReg.setFocusable(true);
			userNameReg.setError(this.getString(R.string.promptUsername));
			return false;
		}else if(uInfor.getEmail().equals("")){
			userEmail.requestFocus();
			userEmail.setFocusable(true);
			userEmail.setError(this.getString(R.string.promptemail));
			return false;
		}else if(uInfor.getPw().equals("")){
			passWordReg.requestFocus();
			passWordReg.setFocusable(true);
			passWordReg.setError(this.getString(R.string.promptPassword));
			return false;
		}else if(uInfor.getPwAgain().equals("")){
			passWordAgain.requestFocus();
			passWordAgain.setFocusable(true);
			passWordAgain.setError(this.getString(R.string.promptAgainPw));
			return false;
		}else if(!uInfor.getPwAgain().equals(uInfor.getPw())){
			passWordAgain.requestFocus();
			passWordAgain.setFocusable(true);
			passWordAgain.setError("两次输入的密码不一致");
			return false;
		}
		
		// Phone number is never required; an empty one is sent as an empty obj.tel value.
		return true;
		
	}
	
	 /**
	  * Sends the registration request off the UI thread and reports the result code.
	  */
	 public class NetUse extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... arg0) {
				 // Final URL is the server base, "User_Reg", the encoded fields, then "&obj.cid="
				 // and the configured CID.
				 errCode=UtlJson.getRegister(LoadOrRegister.this,NETWORK_CONST.port_serve+"User_Reg"+sBuilderRegister+"&obj.cid="+CONST.CID);					
				 return null;
		}					
	  @Override		
	  protected void onPostExecute(Void result) {		
		  // Any code up to zero is a failure, with -1 reported as an existing user; a positive
		  // code is success.
		  if(errCode <= 0){
			 if(errCode == -1){
				 Toast.makeText(LoadOrRegister.this, "该用户已存在！！", Toast.LENGTH_SHORT).show();
			 }else{
				 Toast.makeText(LoadOrRegister.this, "注册失败！", Toast.LENGTH_SHORT).show();
			 }
		  }else if(errCode > 0){
			 Toast.makeText(LoadOrRegister.this, "注册成功！", Toast.LENGTH_SHORT).show();	
			 userLoadxml.setVisibility(View.VISIBLE);
			 registerxml.setVisibility(View.GONE);
			 // After success the login panel is shown with the new name filled in, and the
			 // password too if the remember box is checked.
			 userNameEdit.setText(uInfor.getName());
			 if(savePassWord.isChecked()){
				 passWordEdit.setText(uInfor.getPw());
			 }
			
		   }else if(errCode == -1){
			     Toast.makeText(LoadOrRegister.this, "帐号已存在或资料不完整！", Toast.LENGTH_SHORT).show();	
		   }
 }}
	// 登陆网络交互 
	public class NetUseLoad extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... params) {
				String returns = null;
				
				try {
					// Only these two connection exceptions are caught here; in either case returns
					// stays null and the sentinel is used below.
					returns = Protocol.getInstance(LoadOrRegister.this).getJsonData("User_Log"+sBuilder); //超时异常接住
				} catch (HttpHostConnectException e) {
				    e.printStackTrace();             
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				} 
				if(returns != null){
					try {
						// The reply body is expected to be a bare integer; a reply of "57" gives
						// loginCode 57, while "ok" falls into the catch and gives the sentinel.
						loginCode = Integer.parseInt(returns);
					} catch (NumberFormatException e) {
						loginCode = LOGIN_CODE_RETURN_NULL;
					}
				}else {
					loginCode = LOGIN_CODE_RETURN_NULL;
				}
				
				return null;
			}
	  @Override		
	  protected void onPostExecute(Void result) {		
		  // Code meanings: sentinel means retry, 0 shows the login-state prompt, -1 marks the
		  // password field, and any other value is taken as the user id.
		  if(loginCode == LOGIN_CODE_RETURN_NULL){
			  Toast.makeText(LoadOrRegister.this, "登陆失败，请重试", Toast.LENGTH_SHORT).show();		  
		  }else if(loginCode == 0){
			  Toast.makeText(LoadOrRegister.this, R.string.promptLoginState, Toast.LENGTH_SHORT).show();		  
		  }else if(loginCode == -1){

			  	passWordEdit.requestFocus();
				passWordEdit.setFocusable(true);  
				passWordEdit.setError(getString(R.string.promptPwState));	
		  
		  }else {		           	  	 
			  System.out.println("username "+userName+"userId  "+loginCode);
					// Puts entries into the preference editor; nothing is stored until saveToPref
					// is called below.
					mPreference.editor.putString("userName", userName);			
					if(savePassWord.isChecked()){
						mPreference.editor.putString("passWord", passWord);	
					}else{
						// Unchecking the box clears any stored password so it is not prefilled
						// next time.
						mPreference.editor.putString("passWord", null);	               
					}
					 mPreference.editor.putString("userId", String.valueOf(loginCode));
					 // Set before the save attempt, so the static id is updated whether or not
					 // saving succeeds.
					 User.sUserId=String.valueOf(loginCode);
					// On a successful save the keyboard is hidden and the screen navigates; on
					// failure the credentials are kept only in User's static fields.
					if(mPreference.saveToPref()){
					   	
					   	InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		                imm.hideSoftInputFromWindow(passWordEdit.getWindowToken(), 0);
		                // For "PersonalCenter" inside MainActivity, switching to the home tab and
		                // back forces the personal tab to be rebuilt; standalone, the personal
		                // center is started and this screen closed.
		                if(mSign.equals("PersonalCenter")){
		                	if(LoadOrRegister.this.getParent() instanceof MainActivity){
								MainActivity.sTabHost.setCurrentTab(MainActivity.TAB_HOME); //tab下面切换界面刷新布局
								MainActivity.sTabHost.setCurrentTab(MainActivity.TAB_PERSONAL);
							}else{
								Intent intent=new Intent(LoadOrRegister.this,MainPersonalCenterActivity.class);
					   			LoadOrRegister.this.startActivity(intent);
								LoadOrRegister.this.finish();
								
							}
						}
		                else if(mSign.equals("Finish")){
		                	LoadOrRegister.this.finish();
		                }else if(mSign.equals("BbsReport")){
		                	LoadOrRegister.this.finish();
		                }
					   
					}else{
					User.sUserId=String.valueOf(loginCode);
					User.sUserName = userName;
					User.sPassWord=passWord;
					
				}
		  }
				
	 }}
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	         // Back is intercepted only when hosted by MainActivity; standalone, the default back
	         // handling applies.
	         if (keyCode == KeyEvent.KEYCODE_BACK && LoadOrRegister.this.getParent() instanceof MainActivity ) {
	                 AlertDialog.Builder b = new AlertDialog.Builder(this)
	                                 .setTitle(getString(R.string.quit))
	                                 .setMessage(getString(R.string.isQuit));
	                 b.setPositiveButton(getString(R.string.yes),
	                                 new DialogInterface.OnClickListener() {
	                                         @Override
	                                         public void onClick(DialogInterface dialog,
	                                                         int whichButton) {
	                                        	 // Confirming closes this activity; the neutral
	                                        	 // button only dismisses the dialog.
	                                        	 LoadOrRegister.this.finish();
	                                         }
	                                 })
	                                 .setNeutralButton(getString(R.string.no),
	                                                 new DialogInterface.OnClickListener() {
	                                                         @Override
	                                                         public void onClick(DialogInterface dialog,
	                                                                         int whichButton) {
	                                                                 dialog.cancel();
	                                                         }
	                                                 }).show();
	                 // Returning true consumes the key so the default back action does not also
	                 // run.
	                 return true;
	         } else {
	                 return super.onKeyDown(keyCode, event);
	         }
	 }	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Every input on both panels shares this listener: focus clears the hint and losing focus
		// restores it.
		switch(v.getId()){
		case R.id.register_userName_edit:
			if(hasFocus){
				userNameReg.setHint("");
			}else {
				userNameReg.setHint(R.string.hintUserName);
			}
			break;	
		case R.id.register_phoneNum_edit:
			if(hasFocus){
				phoneNum.setHint("");
			}else {
				phoneNum.setHint(R.string.hintPhoneNum);
			}
			break;	
		case R.id.register_userEmail_edit:
			if(hasFocus){
				userEmail.setHint("");
			}else {
				userEmail.setHint(R.string.hintemail);
			}
			
			break;	
		case R.id.register_pw_edit:
			if(hasFocus){
				passWordReg.setHint("");
			}else {
				passWordReg.setHint(R.string.hintPassword);
			}
			
			break;	
		case R.id.register_pwAgain_edit:
			if(hasFocus){
				passWordAgain.setHint("");
			}else {
				passWordAgain.setHint(R.string.hintpwagain);
			}
			
			break;	
		case R.id.load_userName_edit:
			if(hasFocus){
				userNameEdit.setHint("");
			}else {
				userNameEdit.setHint(R.string.hintUserName);
			}
			break;	
		case R.id.load_userPw_edit:
			if(hasFocus){
				passWordEdit.setHint("");
			}else {
				// The login password restores hint_load_userPw on blur, not the hintPassword set
				// at startup, so its hint can change after the first focus.
				passWordEdit.setHint(R.string.hint_load_userPw);
			}
			break;	
		default:
			break;
	}	
	}
}
