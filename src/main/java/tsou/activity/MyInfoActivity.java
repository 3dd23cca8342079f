/*
 * Shows the signed-in user's profile and lets the user edit and save it, including a cropped
 * avatar taken with the camera or picked from the gallery. onCreate submits a UserDetailsTask to
 * TaskManager. That task reads the avatar text and the profile JSON into fields, then posts
 * DATA_END to mHandler, which fills the form through setUserData. The header button switches
 * between read-only and edit mode through setViewVisibility. Pressing it while editing submits
 * UpdataUserTask, which sends the form and any cropped avatar and then posts UPDATE_USER_END; on a
 * "1" reply the handler returns to read-only mode and reloads the profile. The tasks and the
 * handler share returnCode, loadImg, userInfoBeanList and bmpImg through fields rather than
 * passing them.
 */
package tsou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.bean.User;
import tsou.bean.UserInfoBean;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;

import beldalia.android.tsou.activity.R;

/**
 * Serves as the single click and focus listener for the header buttons, the avatar and every form
 * field, and dispatches on the view id.
 */
public class MyInfoActivity extends Activity implements View.OnClickListener,View.OnFocusChangeListener {
	
	/**
	 * Message codes posted to mHandler: DATA_END after a profile load parses, and UPDATE_USER_END
	 * after a save attempt, whatever its outcome.
	 */
	public final static int DATA_END = 1001;
	public final static int UPDATE_USER_END = 1002;
	
	private View title_back_img;
	private Button mBtnHeaderExtra;
	private EditText userName_e,userUnit_e,phone_e,email_e,address_e,zipCode_e,qq_e,microblog_e,explain_e;
	private RadioButton reg_man,reg_woman;
	/**
	 * Reply from User_Update. Only "1" counts as success. A connect failure leaves it null.
	 */
	String returnCode;
	ProgressDialog delLoadingDialog = null;
	private ImageView image_head;
	Context context;
	/**
	 * Base64 PNG of the last cropped avatar, set in onActivityResult and uploaded by the next
	 * UpdataUserTask; it stays null until a crop returns.
	 */
	private String bmpImg = null;
	/**
	 * MediaStore row created just before the camera starts; the camera writes the photo into it,
	 * and the row is then cropped or deleted.
	 */
	private Uri imageFilePath;
	/**
	 * Base64 avatar text from the server, written by UserDetailsTask and decoded in setUserData.
	 */
	private String loadImg = null;
	
	// Media 图像
	private static final int MEDIA_CAMERA_REQUEST_CODE  		= 203949;
	/**
	 * These request codes let onActivityResult tell the camera, gallery and crop results apart.
	 */
	private static final int MEDIA_CROP_REQUEST_CODE  	= 203947;
	private static final int MEDIA_IMAGE_REQUEST_CODE   = 203948;
	/**
	 * isEdit is true while the form is read-only, meaning the next header press enters edit mode;
	 * setViewVisibility inverts it on every call. isUpdateHead mirrors edit mode and gates the
	 * avatar picker.
	 */
	boolean isEdit = false;
	boolean isUpdateHead = false;
	
	/**
	 * Parsed profile list; only element 0 is read, and it is filled by UserDetailsTask before
	 * DATA_END is posted.
	 */
	List<UserInfoBean> userInfoBeanList; //用户信息
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center_xml);
		
		context = this;
		// init must run before any request, because it binds the views the handler later fills and
		// puts the form into read-only mode.
		init();
		
		//如果网络不可用
		if(!Utils.isConnect(context)){
			Toast.makeText(context, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
			return;
		}
		//发线程开始请求数据
		TaskManager.getInstance().submit(new UserDetailsTask(Task.TASK_PRIORITY_HIGH,"User_Json?id=" + User.sUserId));
		
	}

	/**
	 * Looks up each view and registers this activity as its listener. It ends with
	 * setViewVisibility, which starts from isEdit false, disables every field and leaves isEdit
	 * true.
	 */
	private void init() {
		title_back_img = findViewById(R.id.header_btn_back);
		title_back_img.setOnClickListener(this);
		
		((TextView) findViewById(R.id.header_title)).setText(getResources().getString(R.string.my_material));
		
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setVisibility(View.VISIBLE);
		mBtnHeaderExtra.setText(R.string.user_compile);
		mBtnHeaderExtra.setOnClickListener(this);
		
		reg_man = (RadioButton) findViewById(R.id.reg_man);
		reg_woman = (RadioButton) findViewById(R.id.reg_woman);

		userName_e = (EditText) findViewById(R.id.userName_e);
		userName_e.setOnFocusChangeListener(this);
		
		userUnit_e = (EditText) findViewById(R.id.userUnit_e);
		userUnit_e.setOnFocusChangeListener(this);
		
		phone_e = (EditText) findViewById(R.id.phone_e);
		phone_e.setOnFocusChangeListener(this);
		
		email_e = (EditText) findViewById(R.id.email_e);
		email_e.setOnFocusChangeListener(this);
		
		address_e = (EditText) findViewById(R.id.address_e);
		address_e.setOnFocusChangeListener(this);
		
		zipCode_e = (EditText) findViewById(R.id.zipCode_e);
		zipCode_e.setOnFocusChangeListener(this);
		
		qq_e = (EditText) findViewById(R.id.qq_e);
		qq_e.setOnFocusChangeListener(this);
		
		microblog_e = (EditText) findViewById(R.id.microblog_e);
		microblog_e.setOnFocusChangeListener(this);
		
		explain_e = (EditText) findViewById(R.id.explain_e);
		explain_e.setOnFocusChangeListener(this);
		
		image_head = (ImageView) findViewById(R.id.image_head);
		image_head.setOnClickListener(this);
		
		setViewVisibility();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.header_btn_back:
			finish();
			break;
		// Trace: after init isEdit is true, so the first press enables editing and sets isEdit
		// false, and the second press submits the save. The fields stay editable until the handler
		// sees a "1" reply.
		case R.id.header_btn_extra:
			if(isEdit){
				setViewVisibility();
				mBtnHeaderExtra.setText(R.string.user_save);
			}else{
				if(Utils.isConnect(context)){
					TaskManager.getInstance().submit(new UpdataUserTask(Task.TASK_PRIORITY_HIGH));
				}else{
					Toast.makeText(context, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.image_head:
			// The picker opens only in edit mode; isUpdateHead is set by setViewVisibility.
			if(isUpdateHead) getSDcardImage();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Runs on the handler after DATA_END and copies the first bean into the form.
	 */
	private void setUserData() {
		userName_e.setText(userInfoBeanList.get(0).getRealname());
		zipCode_e.setText(userInfoBeanList.get(0).getPostcode());
		// Any sex value other than the localized "man" string checks the woman button.
		// getUpdateParams sends the same localized strings back.
		if(userInfoBeanList.get(0).getSex().equals(getString(R.string.man))){
			reg_man.setChecked(true);
		}else{
			reg_woman.setChecked(true);
		}
		userUnit_e.setText(userInfoBeanList.get(0).getCompany());
		phone_e.setText(userInfoBeanList.get(0).getPhone());
		email_e.setText(userInfoBeanList.get(0).getEmail());
		address_e.setText(userInfoBeanList.get(0).getAddress());
		qq_e.setText(userInfoBeanList.get(0).getQq());
		microblog_e.setText(userInfoBeanList.get(0).getWeb());
		explain_e.setText(userInfoBeanList.get(0).getDes());
		//加载头像
		if(loadImg != null && !loadImg.equals("")){
			try {
				byte[] bs = Base64.decode(loadImg, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
				image_head.setImageBitmap(bitmap);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Applies the mode that the current isEdit names, then inverts isEdit, so each call switches
	 * modes. Edit mode enables each field, gives it a background and labels the button save.
	 * Read-only mode disables the fields and clears their backgrounds.
	 */
	private void setViewVisibility() {
		
		if(isEdit){
			isUpdateHead = true;
			userName_e.setEnabled(true);
			userUnit_e.setEnabled(true);
			phone_e.setEnabled(true);
			email_e.setEnabled(true);
			address_e.setEnabled(true);
			zipCode_e.setEnabled(true);
			qq_e.setEnabled(true);
			microblog_e.setEnabled(true);
			explain_e.setEnabled(true);
			
			userName_e.setFocusable(true);
			userUnit_e.setFocusable(true);
			phone_e.setFocusable(true);
			email_e.setFocusable(true);
			address_e.setFocusable(true);
			zipCode_e.setFocusable(true);
			qq_e.setFocusable(true);
			microblog_e.setFocusable(true);
			explain_e.setFocusable(true);
			
			mBtnHeaderExtra.setText(R.string.user_save);
			userName_e.setBackgroundResource(R.drawable.bg_bbs_head);
			userUnit_e.setBackgroundResource(R.drawable.bg_bbs_head);
			phone_e.setBackgroundResource(R.drawable.bg_bbs_head);
			email_e.setBackgroundResource(R.drawable.bg_bbs_head);
			address_e.setBackgroundResource(R.drawable.bg_bbs_head);
			zipCode_e.setBackgroundResource(R.drawable.bg_bbs_head);
			qq_e.setBackgroundResource(R.drawable.bg_bbs_head);
			microblog_e.setBackgroundResource(R.drawable.bg_bbs_head);
			explain_e.setBackgroundResource(R.drawable.bg_bbs_head);
		}else{
			isUpdateHead = false;
			mBtnHeaderExtra.setText(R.string.user_compile);
			userName_e.setEnabled(false);
			userName_e.setBackgroundDrawable(null);
			userUnit_e.setEnabled(false);
			userUnit_e.setBackgroundDrawable(null);
			phone_e.setEnabled(false);
			phone_e.setBackgroundDrawable(null);
			email_e.setEnabled(false);
			email_e.setBackgroundDrawable(null);
			address_e.setEnabled(false);
			address_e.setBackgroundDrawable(null);
			zipCode_e.setEnabled(false);
			zipCode_e.setBackgroundDrawable(null);
			qq_e.setEnabled(false);
			qq_e.setBackgroundDrawable(null);
			microblog_e.setEnabled(false);
			microblog_e.setBackgroundDrawable(null);
			explain_e.setEnabled(false);
			explain_e.setBackgroundDrawable(null);
		}
		
		isEdit = !isEdit;
		
	}
	
	/**
	 * Builds the query tail that UpdataUserTask appends after info.uid; each pair starts with "&".
	 * Sex is sent as the localized man or woman string of the checked button, the same strings
	 * setUserData compares against.
	 */
	private  StringBuffer getUpdateParams(){
		StringBuffer buffer = new StringBuffer();
	    buffer.append("&info.realname=");
	    buffer.append(Utils.encode(userName_e.getText()));
	    buffer.append("&info.postcode=");
		buffer.append(Utils.encode(zipCode_e.getText()));
		buffer.append("&info.sex=");
		if(reg_man.isChecked()){
			buffer.append(getString(R.string.man));
		}else{
			buffer.append(getString(R.string.woman));
		}
		buffer.append("&info.company=");
		buffer.append(Utils.encode(userUnit_e.getText()));
		buffer.append("&info.phone=");
		buffer.append(Utils.encode(phone_e.getText()));
		buffer.append("&info.email=");
		buffer.append(Utils.encode(email_e.getText()));
		buffer.append("&info.address=");
		buffer.append(Utils.encode(address_e.getText()));
		buffer.append("&info.qq=");
		buffer.append(Utils.encode(qq_e.getText()));
		buffer.append("&info.web=");
		buffer.append(Utils.encode(microblog_e.getText()));
		buffer.append("&info.des=");
		buffer.append(Utils.encode(explain_e.getText()));
		return buffer;
	}
	

    /**
     * Returns an indeterminate progress dialog whose message comes from a string resource and
     * which the user can cancel; the caller must show it.
     */
    protected ProgressDialog onCreateDialogByResId(int resId) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getText(resId));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }
    
    /**
     * Built as a field during construction, so it is bound to the activity's thread and runs its
     * messages there; the tasks post to it whenever views must change.
     */
    public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DATA_END:
				setUserData();
				break;
			case UPDATE_USER_END:
				// A null returnCode from a connect failure also shows the error, and the form
				// stays editable so the user can retry.
				if("1".equals(returnCode)){
					setViewVisibility();
					// Reloads so the form shows what the server stored.
					TaskManager.getInstance().submit(new UserDetailsTask(Task.TASK_PRIORITY_HIGH,"User_Json?id=" + User.sUserId));
				}else{
					Toast.makeText(MyInfoActivity.this, R.string.update_error, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	
   /**
    * Sends the form fields, then the avatar, and posts UPDATE_USER_END in every case so the
    * handler can judge returnCode.
    */
   class UpdataUserTask extends Task{
		
		public UpdataUserTask(int priority){
			super(priority);
		}
		
		@Override
		protected void doTask() {
			
			// Cleared first so a failed request is not read as an earlier success.
			returnCode = null;
			try {
				// Each typed value is percent-encoded, so "&" or "=" in it stays in its field.
				returnCode = Protocol.getInstance(MyInfoActivity.this).getJsonData("User_Update?info.uid=" + User.sUserId + getUpdateParams());
			} catch (HttpHostConnectException e1) {
				e1.printStackTrace();
			} catch (ConnectTimeoutException e1) {
				e1.printStackTrace();
			}
			
			// Runs even when the field update failed. bmpImg is null until a crop is made.
			try {
				Protocol.getInstance(MyInfoActivity.this).postUpLogo(bmpImg);
			} catch (IOException e) {
				e.printStackTrace(); 
			}
			
			mHandler.sendEmptyMessage(UPDATE_USER_END);
		}
	}
   
    /**
     * Loads the avatar and then the profile at the given url; it posts DATA_END only when the
     * profile parses to a non-null list.
     */
    class UserDetailsTask extends Task{
		String url;
		public UserDetailsTask(int priority,String url){
			super(priority);
			this.url = url;
		}
		
		@Override
		protected void doTask() {
			
			// The avatar is fetched first under a broad catch, so its failure does not stop the
			// profile load; loadImg then keeps its earlier value.
			String url_head = NETWORK_CONST.port_serve + "User_Logo?id=";
			try {
				loadImg = Protocol.getInstance(MyInfoActivity.this).getHttpGet(url_head + User.sUserId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				String userData = Protocol.getInstance(MyInfoActivity.this).getJsonData(url);
				
				// Wrapping the reply in brackets lets a single JSON object parse as a one-element
				// list: "{...}" becomes "[{...}]". An empty reply or "[]" posts nothing, so the
				// form is left as it was.
				if(!userData.isEmpty() && !userData.equals("[]")){
					userData = "[" + userData + "]";
					Type listType = new TypeToken<ArrayList<UserInfoBean>>(){}.getType();
					Gson gson = new Gson();
					userInfoBeanList = gson.fromJson(userData, listType);
					
					if(userInfoBeanList != null){
						mHandler.sendEmptyMessage(DATA_END);
					}
					
				}
				
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}
	}
    
    
//======================头像操作========================================    
    
    private void getSDcardImage(){
		
		// Offers the camera (item 0) or the gallery (item 1); both paths end in the crop activity,
		// whose result sets bmpImg.
		CharSequence[] items = { getString(R.string.camera), getString(R.string.gallery) };
		new AlertDialog.Builder(this)
		.setTitle(R.string.uppic)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) { // 相机
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					ContentValues values = new ContentValues(3);
					values.put(MediaStore.Images.Media.DISPLAY_NAME, "testing");
			        values.put(MediaStore.Images.Media.DESCRIPTION, "this is description");
			        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			        
			        // The row is inserted before launch so the camera has a target URI;
			        // onActivityResult later crops it or deletes it.
			        imageFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);
					startActivityForResult(intent, MEDIA_CAMERA_REQUEST_CODE);
				} else if (item == 1) { // 本地图库
					Intent getImageFromGalleryIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult( getImageFromGalleryIntent, MEDIA_IMAGE_REQUEST_CODE);
				}
				
			}
		}).create().show();
	}
    
	/**
	 * Handles a chain of results: a gallery or camera result starts a crop with
	 * MEDIA_CROP_REQUEST_CODE, and the crop result becomes the avatar.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {// 当调用图库、相机，从图库、相机返回时执行该方法
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
		if (requestCode == MEDIA_CROP_REQUEST_CODE ) { // Crop结果
			if (data != null) {
				
				// The crop intent set return-data, so the bitmap comes back in the "data" extra.
				bitmap = data.getParcelableExtra("data");
				image_head.setImageBitmap(bitmap);
				ByteArrayOutputStream baos= new ByteArrayOutputStream();     
	            // PNG ignores the quality argument. The bytes are Base64-encoded so they can be
	            // posted as text, and they are sent on the next save.
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);   
	            bmpImg = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
				
			}
		} else if ( requestCode == MEDIA_IMAGE_REQUEST_CODE ) { // 调用图库返回
			if (data != null) {
				Uri imageUri = data.getData();
				Intent cropIntent = getCropImageIntent(imageUri);
				startActivityForResult(cropIntent, MEDIA_CROP_REQUEST_CODE); // Crop图像
				
			}
		}else if ( requestCode == MEDIA_CAMERA_REQUEST_CODE ) { // 调用相机返回
			// The photo is in imageFilePath from the insert above, so data is not read here. A
			// cancelled camera leaves the inserted row empty, and it is removed.
			if (resultCode == RESULT_OK) {
				Intent cropIntent = getCropImageIntent(imageFilePath);
				startActivityForResult(cropIntent, MEDIA_CROP_REQUEST_CODE); // Crop图像
			} else {
				getContentResolver().delete(imageFilePath, null, null);
			}
		}
	}
	
	/**
	 * Builds a square crop request: aspectX and aspectY of 1, outputX and outputY of 300 pixels,
	 * and return-data so the result arrives as the "data" extra that onActivityResult reads.
	 */
	public static Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setData(photoUri);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);  //X方向上的比例
		intent.putExtra("aspectY", 1);  //Y方向上的比例
		intent.putExtra("outputX", 300);//返回数据的时候X坐标上的像素大小
		intent.putExtra("outputY", 300);//返回数据的时候Y坐标上的像素大小
		intent.putExtra("return-data", true); //是否将数据保留在Bitmap中返回
		return intent;
	}
	
	//协助完成Focus功能
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// For each form field, clears the hint while the field has focus and restores that field's
		// own hint string when focus leaves; other views are ignored.
		switch (v.getId()) {
		case R.id.userName_e:
			if (hasFocus) {  //判断是否获得焦点
                //将输入框中的Hint信息设置为空
				userName_e.setHint("");  
            } else {
                //当输入框中的文本框的焦点消失时，显示设置的Hint信息
            	userName_e.setHint(R.string.hint_userName_e);
            }
			break;
		case R.id.userUnit_e:
			if (hasFocus) {  //判断是否获得焦点
                //将输入框中的Hint信息设置为空
				userUnit_e.setHint("");  
            } else {
                //当输入框中的文本框的焦点消失时，显示设置的Hint信息
            	userUnit_e.setHint(R.string.hint_userUnit_e);
            }
			break;
		case R.id.phone_e:
			if (hasFocus) {  //判断是否获得焦点
                //将输入框中的Hint信息设置为空
				phone_e.setHint("");  
            } else {
                //当输入框中的文本框的焦点消失时，显示设置的Hint信息
            	phone_e.setHint(R.string.hint_phone_e);
            }
			break;
		case R.id.email_e:
			if (hasFocus) {  //判断是否获得焦点
                //将输入框中的Hint信息设置为空
				email_e.setHint("");  
            } else {
                //当输入框中的文本框的焦点消失时，显示设置的Hint信息
            	email_e.setHint(R.string.hint_email_e);
            }
			break;
		case R.id.address_e:
			if (hasFocus) {  //判断是否获得焦点
                //将输入框中的Hint信息设置为空
				address_e.setHint("");  
            } else {
                //当输入框中的文本框的焦点消失时，显示设置的Hint信息
            	address_e.setHint(R.string.hint_address_e);
            }
			break;
		case R.id.zipCode_e:
			if (hasFocus) {  //判断是否获得焦点
                //将输入框中的Hint信息设置为空
				zipCode_e.setHint("");  
            } else {
                //当输入框中的文本框的焦点消失时，显示设置的Hint信息
            	zipCode_e.setHint(R.string.hint_zipCode_e);
            }
			break;
		case R.id.qq_e:
			if (hasFocus) {  //判断是否获得焦点
                //将输入框中的Hint信息设置为空
				qq_e.setHint("");  
            } else {
                //当输入框中的文本框的焦点消失时，显示设置的Hint信息
            	qq_e.setHint(R.string.hint_qq_e);
            }
			break;
		case R.id.microblog_e:
			if (hasFocus) {  //判断是否获得焦点
                //将输入框中的Hint信息设置为空
				microblog_e.setHint("");  
            } else {
                //当输入框中的文本框的焦点消失时，显示设置的Hint信息
            	microblog_e.setHint(R.string.hint_microblog_e);
            }
			break;
		case R.id.explain_e:
			if (hasFocus) { //判断是否获得焦点
                //将输入框中的Hint信息设置为空
				explain_e.setHint("");  
            } else {
                //当输入框中的文本框的焦点消失时，显示设置的Hint信息
            	explain_e.setHint(R.string.hint_explain_e);
            }
			break;

		default:
			break;
		}

	}
}
