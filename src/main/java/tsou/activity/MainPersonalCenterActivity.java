/*
 * Shows the personal-centre menu and turns each row tap into navigation. onCreate inflates the
 * layout, and initView wires the header and the seven rows, each row using this activity as its
 * listener so onClick dispatches on the view id. Three comment rows open the same list screen with
 * different Sign, RequestStrList and Title extras. Logout clears the user, then either re-selects
 * the personal tab in the hosting MainActivity or opens the login screen and finishes. When hosted
 * in MainActivity, the back button is hidden and the back key asks for confirmation before
 * finishing.
 */
package tsou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tsou.bean.User;

import beldalia.android.tsou.activity.R;

public class MainPersonalCenterActivity extends Activity implements View.OnClickListener{
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.personal_center);
    	initView();
    }
    private TextView mTvHeaderTitle;
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	private RelativeLayout my_material;
	private RelativeLayout my_message_comment;
	private RelativeLayout my_goods_comment;
	private RelativeLayout my_forum_comment;
	private RelativeLayout my_collect;
	private RelativeLayout change_password;
	private RelativeLayout my_logout;
	private void initView(){
		mTvHeaderTitle = (TextView)findViewById(R.id.header_title);
		mTvHeaderTitle.setText(getResources().getString(R.string.title_personal_center));

		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		// As a tab of MainActivity there is nothing to go back to, so the back button is hidden
		// but keeps its layout space (INVISIBLE, not GONE). Launched on its own, the button
		// finishes the activity.
		if(getParent() instanceof MainActivity){
			mBtnHeaderBack.setVisibility(View.INVISIBLE);
		}else{
			mBtnHeaderBack.setVisibility(View.VISIBLE);
			mBtnHeaderBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		mBtnHeaderExtra = (Button)findViewById(R.id.header_btn_extra);
		// This screen shows no extra header action.
		mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		/*初始化*/
		my_material=(RelativeLayout) findViewById(R.id.my_material);
		my_message_comment=(RelativeLayout) findViewById(R.id.my_message_comment);
		my_goods_comment=(RelativeLayout) findViewById(R.id.my_goods_comment);
		my_forum_comment=(RelativeLayout) findViewById(R.id.my_forum_comment);
		my_collect=(RelativeLayout) findViewById(R.id.my_collect);
		change_password=(RelativeLayout) findViewById(R.id.change_password);
		my_logout=(RelativeLayout) findViewById(R.id.my_logout);

		// All rows share this activity as listener, so a row id missing from the switch in onClick
		// falls to default and does nothing.
		my_material.setOnClickListener(this);
		my_message_comment.setOnClickListener(this);
		my_goods_comment.setOnClickListener(this);
		my_forum_comment.setOnClickListener(this);
		my_collect.setOnClickListener(this);
		change_password.setOnClickListener(this);
		my_logout.setOnClickListener(this);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.my_material://我的资料
			Intent intent_material = new Intent(MainPersonalCenterActivity.this,MyInfoActivity.class);
			startActivity(intent_material);
			break;
		case R.id.my_message_comment://我的评论 消息
			Intent intent_message = new Intent(MainPersonalCenterActivity.this,MyCommentsListActivity.class);
			// MyCommentsListActivity gets the same three extras from each comment row, and only
			// their values differ. Another comment type would need its own case with its own Sign,
			// RequestStrList and Title.
			intent_message.putExtra("Sign", "Message");//Sign 标识
			intent_message.putExtra("RequestStrList", "NewsDis_Local?");//RequestStrList 请求字符串
			intent_message.putExtra("Title", getResources().getString(R.string.my_message_comment));
			startActivity(intent_message);
			break;
		case R.id.my_goods_comment://我的评论 商品
			Intent intent_goods = new Intent(MainPersonalCenterActivity.this,MyCommentsListActivity.class);
			intent_goods.putExtra("Sign", "Goods");//Sign 标识
			intent_goods.putExtra("RequestStrList", "ProDis_Local?");//RequestStrList 请求字符串
			intent_goods.putExtra("Title", getResources().getString(R.string.my_goods_comment));
			startActivity(intent_goods);
			break;
		case R.id.my_forum_comment://我的评论 论坛
			Intent intent_forum = new Intent(MainPersonalCenterActivity.this,MyCommentsListActivity.class);
			intent_forum.putExtra("RequestStrList", "BlogRe_Local?");//RequestStrList 请求字符串
			intent_forum.putExtra("Sign", "Forum");//Sign 标识
			intent_forum.putExtra("Title", getResources().getString(R.string.my_forum_comment));
			startActivity(intent_forum);
			break;
		case R.id.my_collect://我的收藏
			Intent intent_collect = new Intent(MainPersonalCenterActivity.this,CollectionActivity.class);
			intent_collect.putExtra("HeaderTitle", getResources().getString(R.string.my_collect));
			startActivity(intent_collect);
			break;
		case R.id.change_password://修改密码
			Intent intent_password = new Intent(MainPersonalCenterActivity.this,UpdatePasswordActivity.class);
			startActivity(intent_password);
			break;
		case R.id.my_logout://退出登录
			// The user is logged out before the screen changes, so whatever is shown next sees the
			// logged-out state.
			User.LogOut();
			if(getParent() instanceof MainActivity){
				// Selecting the home tab first makes the personal-tab selection a real tab change.
				// Setting the tab that is already current would not switch anything.
				MainActivity.sTabHost.setCurrentTab(MainActivity.TAB_HOME);
				MainActivity.sTabHost.setCurrentTab(MainActivity.TAB_PERSONAL);
			}else{
				Intent intent = new Intent(MainPersonalCenterActivity.this,LoadOrRegister.class);
				// Sign tells LoadOrRegister which screen started it. This activity then finishes,
				// so the logged-out personal centre is not left on the back stack.
				intent.putExtra("Sign", "PersonalCenter");
				startActivity(intent);
				finish();
			}
			break;
		default:
			break;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the back key while hosted in MainActivity is intercepted. Returning true consumes
		// it so the default finish does not run. The dialog's yes button finishes instead, and no
		// only closes the dialog. Other keys, and standalone use, keep the default handling.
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
}
