/*
 * Drives the login and registration screen, the personal centre, the details form and the comment
 * lists through Robolectric. Each test clicks views, then checks the requests the stub server
 * recorded, the toasts shown and the activities started. Navigation is tested by taking the intent
 * one screen starts and opening it as the next screen, so the extras a caller passes, such as
 * "Sign", are exactly what the next screen sees. Tests share static state such as User.sUserId and
 * NETWORK_CONST.port_serve, so each one sets the user id it needs before opening a screen.
 */
package tsou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import beldalia.android.tsou.activity.R;
import tsou.bean.User;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.utils.MyPreference;

/** Login, registration, the personal centre, my details and my comments, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest extends ScreenTestBase {
	// ---- LoadOrRegister ----

	@Test
	public void registerAsksForEachRequiredFieldThenRefusesATakenName() throws Exception {
		// With Sign "Finish" the login screen simply closes after a login, as a later test shows.
		// The header's extra button switches the screen to its registration form.
		Activity login = open(intent(LoadOrRegister.class).putExtra("Sign", "Finish"));
		login.findViewById(R.id.header_userload).findViewById(R.id.header_btn_extra).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.registerxml).getVisibility());
		// The three arrays are parallel. Each press of the register button should flag the first
		// field that is still empty with its own prompt. The loop then fills that field, so the
		// next press moves on to the next one.
		int[] fields = { R.id.register_userName_edit, R.id.register_userEmail_edit, R.id.register_pw_edit, R.id.register_pwAgain_edit };
		int[] errors = { R.string.promptUsername, R.string.promptemail, R.string.promptPassword, R.string.promptAgainPw };
		String[] values = { "newbie", "new@example.com", "pw1", "pw1" };
		for (int i = 0; i < fields.length; i++) {
			login.findViewById(R.id.register_btn).performClick();
			assertEquals(login.getString(errors[i]), error(login, fields[i]));
			type(login, fields[i], values[i]);
		}
		// No registration request may leave while any of the four fields was empty at the time of
		// the press.
		assertTrue(requests("User_Reg").isEmpty());
		type(login, R.id.register_phoneNum_edit, "13900000000");
		send(login.findViewById(R.id.register_btn), "User_Reg");
		// The expected query fixes the order of the fields and shows that cid=12 is appended after
		// the typed values. Nothing here needs encoding.
		assertEquals("User_Reg?obj.username=newbie&obj.password=pw1&obj.tel=13900000000&obj.email=new@example.com&obj.cid=12",
				requests("User_Reg").get(0));
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		// On success the form switches back to the login view with the new name and password
		// already filled in.
		assertEquals(View.VISIBLE, login.findViewById(R.id.userLoadxml).getVisibility());
		assertEquals("newbie", text(login, R.id.load_userName_edit));
		assertEquals("pw1", text(login, R.id.load_userPw_edit));

		// Only the name is retyped. The other fields still hold their earlier values, which is why
		// the request is sent at all. "demo" already exists on the stub server, so this
		// registration is refused with a toast.
		login.findViewById(R.id.header_userload).findViewById(R.id.header_btn_extra).performClick();
		type(login, R.id.register_userName_edit, "demo");
		send(login.findViewById(R.id.register_btn), "User_Reg");
		assertEquals("该用户已存在！！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPasswordWithAmpersandsRegistersAndLogsInWholeOnceConfirmed() throws Exception {
		Activity login = open(intent(LoadOrRegister.class).putExtra("Sign", "Finish"));
		login.findViewById(R.id.header_userload).findViewById(R.id.header_btn_extra).performClick();
		type(login, R.id.register_userName_edit, "li lei");
		type(login, R.id.register_userEmail_edit, "li@example.com");
		type(login, R.id.register_pw_edit, "tom&jerry=1+1");
		// The confirmation differs from the password, so the error lands on the confirm field and
		// no request is sent.
		type(login, R.id.register_pwAgain_edit, "tom&jerry");
		login.findViewById(R.id.register_btn).performClick();
		assertNotNull(error(login, R.id.register_pwAgain_edit));
		assertTrue(requests("User_Reg").isEmpty());
		type(login, R.id.register_pwAgain_edit, "tom&jerry=1+1");
		send(login.findViewById(R.id.register_btn), "User_Reg");
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		// Logging in straight through Protocol with the characters percent-encoded (space as +, &
		// as %26, = as %3D, + as %2B) shows the server stored the whole password. A returned id
		// above 1 is a new user, because demo's id is 1 in the next test.
		String uid = Protocol.getInstance(null).getJsonData("User_Log?username=li+lei&password=tom%26jerry%3D1%2B1");
		assertTrue(Integer.parseInt(uid) > 1);
		// The screen's own login must yield the same id, so the screen has to encode the password
		// the same way.
		logIn(login, "li lei", "tom&jerry=1+1");
		assertEquals(uid, User.sUserId);
	}

	@Test
	public void logInFromThePersonalButtonOpensTheCentreAndIsRemembered() throws Exception {
		// The home screen's personal button starts the login screen with Sign "PersonalCenter".
		// After a successful login that Sign opens the personal centre and finishes the login
		// screen.
		Intent intent = from(MainHomeLifeActivity.class, R.id.btn_personal, LoadOrRegister.class);
		assertEquals("PersonalCenter", intent.getStringExtra("Sign"));
		Activity login = open(intent);
		logIn(login, "demo", "123456");
		assertEquals("User_Log?username=demo&password=123456", requests("User_Log").get(0));
		assertEquals("1", User.sUserId);
		started(login, MainPersonalCenterActivity.class);
		assertTrue(login.isFinishing());
		// The user id is also persisted, under "userId" in the "user" preferences file.
		assertEquals("1", login.getSharedPreferences("user", 0).getString("userId", null));

		// Opening the same intent again restores the remembered name and password. The auto-save
		// box starts checked, as the next test shows by clicking it to drop the password.
		Activity again = open(intent);
		assertEquals("demo", text(again, R.id.load_userName_edit));
		assertEquals("123456", text(again, R.id.load_userPw_edit));
	}

	@Test
	public void theOtherStartersLoginScreensCloseAndAnUncheckedPasswordIsForgotten() throws Exception {
		// The more screen lists channels before its fixed rows, so which position is the
		// personal-centre row depends on this channel list.
		MainActivity.sChannelBeanList = channels("cid=12");
		Activity more = open(intent(MainMoreActivity.class).putExtra("HasHeader", false));
		ListView rows = (ListView) more.findViewById(R.id.list);
		rows.performItemClick(null, 10, 10);	// 个人中心, after the channels past the first three
		Intent intent = started(more, LoadOrRegister.class);
		assertEquals("Finish", intent.getStringExtra("Sign"));
		Activity login = open(intent);
		// Clicking the auto-save box unchecks it. Only the name is then kept in MyPreference, and
		// the password becomes null.
		login.findViewById(R.id.auto_save_password).performClick();
		logIn(login, "demo", "123456");
		assertTrue(login.isFinishing());
		// With Sign "Finish" the screen closes and starts nothing.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("demo", new MyPreference(login).userName);
		assertNull(new MyPreference(login).passWord);

		// BBSReport's post button logs in with its own Sign
		Activity forLogin = open(new Intent(login, LoadOrRegister.class).putExtra("Sign", "BbsReport"));
		// The "BbsReport" Sign likewise just finishes after a login.
		logIn(forLogin, "demo", "123456");
		assertTrue(forLogin.isFinishing());
	}

	@Test
	public void loginMistakesAndRefusalsKeepTheScreen() throws Exception {
		Activity login = open(intent(LoadOrRegister.class).putExtra("Sign", "Finish"));
		// Empty fields are checked name first, then password, and neither press sends a request.
		login.findViewById(R.id.userload_login).performClick();
		assertEquals(login.getString(R.string.promptUsername), error(login, R.id.load_userName_edit));
		type(login, R.id.load_userName_edit, "demo");
		login.findViewById(R.id.userload_login).performClick();
		assertEquals(login.getString(R.string.promptPassword), error(login, R.id.load_userPw_edit));
		assertTrue(requests("User_Log").isEmpty());

		// A wrong password is marked on the password field, while an unknown name gets a toast
		// instead.
		logIn(login, "demo", "bad");
		assertEquals(login.getString(R.string.promptPwState), error(login, R.id.load_userPw_edit));
		logIn(login, "nobody", "x");
		assertEquals(login.getString(R.string.promptLoginState), ShadowToast.getTextOfLatestToast());
		// Moving port_serve under a "down/" prefix makes the login request fail, and the screen
		// shows a generic retry toast.
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "down/";
		type(login, R.id.load_userPw_edit, "123456");
		send(login.findViewById(R.id.userload_login), "down/User_Log");
		assertEquals("登陆失败，请重试", ShadowToast.getTextOfLatestToast());
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "Help_Page?id=1&to=";	// a page, not a number
		// The toast is reset first, so the assertion below can pass only if this second failure
		// shows the retry toast again.
		ShadowToast.reset();
		send(login.findViewById(R.id.userload_login), "Help_Page");
		assertEquals("登陆失败，请重试", ShadowToast.getTextOfLatestToast());
		// None of the failures closes the screen or sets a user id.
		assertFalse(login.isFinishing());
		assertNull(User.sUserId);
	}

	// ---- MainPersonalCenterActivity ----

	@Test
	public void logOutLeadsToTheLoginScreen() throws Exception {
		// Logging out clears the static user id and opens a login screen with Sign
		// "PersonalCenter", so logging back in returns to the centre.
		User.sUserId = "1";
		Activity centre = open(intent(MainPersonalCenterActivity.class));
		centre.findViewById(R.id.my_logout).performClick();
		assertNull(User.sUserId);
		assertEquals("PersonalCenter", started(centre, LoadOrRegister.class).getStringExtra("Sign"));
		assertTrue(centre.isFinishing());
	}

	// ---- MyInfoActivity ----

	static String png(int width, int height) {
		// Compresses a blank ARGB_8888 bitmap of the given size to PNG at quality 100 and returns
		// it as Base64 with the DEFAULT flags. The width lets a test tell which avatar the screen
		// loaded.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	static Bitmap avatar(Activity info) {
		// Assumes the avatar view holds a BitmapDrawable and throws an exception when it does not.
		return ((BitmapDrawable) ((ImageView) info.findViewById(R.id.image_head)).getDrawable()).getBitmap();
	}

	@Test
	public void myDetailsShowTheProfileAndTheAvatar() throws Exception {
		User.sUserId = "1";
		// A 6 by 4 avatar is uploaded for user 1 through Protocol. The width 6 checked below then
		// proves the screen fetched this image.
		Protocol.getInstance(null).postUpLogo(png(6, 4));
		Activity info = open(from(MainPersonalCenterActivity.class, R.id.my_material, MyInfoActivity.class));
		// Opening the screen makes exactly one logo request and one profile request for the user.
		assertTrue(requests("User_Logo?id=1").size() == 1 && requests("User_Json?id=1").size() == 1);
		assertEquals("演示用户", text(info, R.id.userName_e));
		assertTrue(((RadioButton) info.findViewById(R.id.reg_man)).isChecked());
		assertEquals("城市网", text(info, R.id.userUnit_e));
		assertEquals("试用账号", text(info, R.id.explain_e));
		assertEquals(6, avatar(info).getWidth());
		// Until edit mode is entered the fields are disabled, and tapping the avatar opens no
		// picker dialog.
		assertFalse(info.findViewById(R.id.userName_e).isEnabled());
		info.findViewById(R.id.image_head).performClick();	// locked: no picking
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void editAndSaveSendsTheProfileThenThePickedAvatar() throws Exception {
		User.sUserId = "1";
		Activity info = open(from(MainPersonalCenterActivity.class, R.id.my_material, MyInfoActivity.class));
		// The header's extra button toggles between edit and save. After the first click its label
		// reads the save text.
		info.findViewById(R.id.header_btn_extra).performClick();
		assertEquals(info.getString(R.string.user_save), text(info, R.id.header_btn_extra));
		info.findViewById(R.id.image_head).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// 图库
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());	// the user's photos
		Uri photo = Uri.parse("file:///sdcard/DCIM/photo.jpg");
		// Returning a picked photo must start a crop of that same URI with an output width of 300.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(photo, crop.getData());
		assertEquals(300, crop.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// The crop result carries its bitmap in the "data" extra, and that bitmap becomes the
		// avatar, as its width of 300 shows.
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertEquals(300, avatar(info).getWidth());

		type(info, R.id.userName_e, "LiLei");
		type(info, R.id.qq_e, "20000");
		// The address holds &, = and + so that the save must encode it and the reload must return
		// it unaltered.
		type(info, R.id.address_e, "A&B 大厦 1+2=3 号");
		send(info.findViewById(R.id.header_btn_extra), "User_Json");
		// The full request list is kept in order. The avatar upload must directly follow the
		// profile update, and the last request must be the profile reload.
		List<String> all = requests("");
		int update = all.indexOf(requests("User_Update").get(0));
		// Only the start and end of the update are matched, so the sex value and the fields
		// between them are not pinned. Postcode 100000 and the description were never typed, so
		// they come from the loaded profile.
		assertTrue(all.get(update).startsWith("User_Update?info.uid=1&info.realname=LiLei&info.postcode=100000&info.sex="));
		assertTrue(all.get(update).endsWith("&info.qq=20000&info.web=&info.des=试用账号"));
		// The upload is recorded without a query string.
		assertEquals("User_UpLogo", all.get(update + 1));
		assertEquals("User_Json?id=1", all.get(all.size() - 1));	// reloaded from the server
		assertEquals("LiLei", text(info, R.id.userName_e));
		assertEquals("A&B 大厦 1+2=3 号", text(info, R.id.address_e));	// stored whole
		assertEquals(300, avatar(info).getWidth());
		// After saving, the form is locked again and the button goes back to the edit label.
		assertFalse(info.findViewById(R.id.userName_e).isEnabled());
		assertEquals(info.getString(R.string.user_compile), text(info, R.id.header_btn_extra));
	}

	@Test
	public void theCameraPhotoGoesToTheCropToo() throws Exception {
		User.sUserId = "1";
		Activity info = open(intent(MyInfoActivity.class));
		info.findViewById(R.id.header_btn_extra).performClick();
		info.findViewById(R.id.image_head).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);	// 相机
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A camera result carries no intent. The crop must use the URI the screen handed to the
		// camera as EXTRA_OUTPUT.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());

		info.findViewById(R.id.image_head).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		camera = shadowOf(info).getNextStartedActivityForResult().intent;
		// When the camera is cancelled, no crop starts and the prepared output URI is deleted
		// through the content resolver.
		shadowOf(info).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(info).getNextStartedActivityForResult());	// no crop of nothing
		Uri empty = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(shadowOf(info.getContentResolver()).getDeletedUris().contains(empty));
	}

	@Test
	public void aSaveThatCannotConnectSaysSoAfterAnEarlierSuccess() throws Exception {
		User.sUserId = "1";
		Activity info = open(intent(MyInfoActivity.class));
		info.findViewById(R.id.header_btn_extra).performClick();
		// The first save succeeds. The second save is made after refuse(), so the failure text
		// checked next must come from that second save.
		send(info.findViewById(R.id.header_btn_extra), "User_Json");
		info.findViewById(R.id.header_btn_extra).performClick();
		refuse();
		failFor(info.findViewById(R.id.header_btn_extra), info.getString(R.string.update_error));
		// After a failed save the fields stay enabled, so the user can try again.
		assertTrue(info.findViewById(R.id.userName_e).isEnabled());
	}

	@Test
	public void anUnknownUserGetsAnEmptyFormAndCannotSave() throws Exception {
		// Id 99 is unknown to the stub server, so the form loads empty.
		User.sUserId = "99";
		Activity info = open(intent(MyInfoActivity.class));
		assertEquals("", text(info, R.id.userName_e));
		info.findViewById(R.id.header_btn_extra).performClick();
		// The save still sends User_Update, but its reply is treated as a failure.
		send(info.findViewById(R.id.header_btn_extra), "User_Update");
		assertEquals(info.getString(R.string.update_error), ShadowToast.getTextOfLatestToast());
		assertTrue(requests("User_UpLogo").isEmpty());	// no avatar was picked
		assertTrue(info.findViewById(R.id.userName_e).isEnabled());
	}

	// ---- MyCommentsListActivity ----

	@Test
	public void myCommentsOpenTheirItems() throws Exception {
		User.sUserId = "1";
		// These adds put comments on news item 102 and product 202 for user 1, which the rows
		// below expect to be first in their lists.
		Protocol.getInstance(null).getJsonData("NewsDis_Add?obj.uid=1&obj.iid=102&obj.content=ok");
		Protocol.getInstance(null).getJsonData("ProDis_Add?obj.uid=1&obj.proid=202&obj.content=ok");
		// Each row holds the centre button, the list request it must make (size 12, page 1), the
		// activity its first entry opens, and the Id, Title and RequestStr extras that entry must
		// carry.
		Object[][] rows = {
			{ R.id.my_message_comment, "NewsDis_Local?uid=1&size=12&page=1", WebMessage.class, "102", "城区新增三条公交线路", "News" },
			{ R.id.my_goods_comment, "ProDis_Local?uid=1&size=12&page=1", WebMessage.class, "202", "空气净化器", "Pro" },
			{ R.id.my_forum_comment, "BlogRe_Local?uid=1&size=12&page=1", BBSMessage.class, "702", "推荐一家好吃的早餐店", "Pro" },
		};
		for (Object[] row : rows) {
			Activity comments = open(from(MainPersonalCenterActivity.class, (Integer) row[0], MyCommentsListActivity.class));
			assertEquals(1, requests((String) row[1]).size());
			ListView list = (ListView) comments.findViewById(R.id.myComments_listView);
			// The list count includes one header row and one footer row, so three comments are
			// shown.
			assertEquals(3, list.getCount() - 2);	// header and footer rows
			list.performItemClick(null, 1, 0);	// the newest, first under the header
			Intent item = started(comments, (Class<?>) row[2]);
			assertEquals(row[3], item.getStringExtra("Id"));
			assertEquals(row[4], item.getStringExtra("Title"));
			assertEquals(row[5], item.getStringExtra("RequestStr"));
		}
		Intent mine = from(MainPersonalCenterActivity.class, R.id.my_message_comment, MyCommentsListActivity.class);
		// refuse() is called after the intent is built, so only the comment list request fails.
		// The toast comes asynchronously, hence the wait.
		refuse();
		Activity failed = open(mine);
		waitFor(() -> failed.getString(R.string.get_data_fail).equals(ShadowToast.getTextOfLatestToast()));
	}
}
