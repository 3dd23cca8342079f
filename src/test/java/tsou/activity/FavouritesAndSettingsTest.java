/*
 * Drives the favourites list, the password change and the settings screen as a user would, using
 * helpers inherited from ScreenTestBase such as open, send and requests. Each test runs as user 1,
 * and the favourites it needs are added through Protocol before any screen opens. The failure
 * tests point NETWORK_CONST.port_serve at a "down/" path and set it back before the run ends. The
 * favourites tests share list and longPress to reach rows the way a finger would.
 */
package tsou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import beldalia.android.tsou.activity.R;
import tsou.bean.CollectBean;
import tsou.bean.User;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.utils.MyPreference;

/** My favourites, the password change and the settings screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesAndSettingsTest extends ScreenTestBase {
	@Before
	public void logIn() {
		// Favourite and password requests are expected to carry uid=1, so every test starts logged
		// in as that user.
		User.sUserId = "1";
	}

	/** Favourites of user 1, as an item page adds them; their ids count from 1. */
	void favour(String type, int... ids) throws Exception {
		for (int id : ids) {
			// Adding favourites through Protocol, not through a screen, puts them on the server
			// before CollectionActivity asks for its first page.
			Protocol.getInstance(null).getJsonData("Fav_Add?obj.uid=1&obj.infotype=" + type + "&obj.infoid=" + id);
		}
	}

	Activity favourites() throws Exception {
		// Reaches the favourites screen through the personal centre's my_collect control.
		return open(from(MainPersonalCenterActivity.class, R.id.my_collect, CollectionActivity.class));
	}

	static ListView list(Activity favourites) {
		return (ListView) favourites.findViewById(R.id.xListView);
	}

	/** A finger held on a row past the long-press time, then lifted. */
	static void longPress(ListView list, int position) {
		// getChildAt takes an index among the visible children, not an adapter position; with the
		// first visible position 0, position 1 is child 1.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling 200 ms past the long-press timeout lets the posted long-press check fire while
		// the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// The up keeps the down time, so the list treats it as the end of the same gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever the long press posted, such as showing the delete dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- CollectionActivity ----

	@Test
	public void favouritesComePageByPageAndOpenOne() throws Exception {
		// Twelve news favourites fill the first page of 12 exactly, so the product favourite can
		// only arrive on page 2.
		favour("news", 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112);
		favour("product", 201);
		Activity favourites = favourites();
		ListView list = list(favourites);
		// The list counts two rows that are not favourites, so 14 rows mean 12 favourites.
		assertEquals(12, list.getCount() - 2);
		// The last adapter row is the footer; sending it asks for the next page.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		send(footer, "Fav_List");
		assertEquals(13, list.getCount() - 2);
		send(footer, "Fav_List");
		// A third page comes back empty and the not_data toast says so.
		assertEquals(favourites.getString(R.string.not_data), ShadowToast.getTextOfLatestToast());
		for (int page = 1; page <= 3; page++) {
			// Each page must be asked for exactly once, whatever the footer clicks did.
			assertEquals(1, requests("Fav_List?id=1&size=12&page=" + page).size());
		}

		// With one row ahead of the favourites, position 13 is the thirteenth favourite, the
		// product 201.
		list.performItemClick(null, 13, 0);
		Intent item = started(favourites, WebMessage.class);
		assertEquals("product", item.getStringExtra("Type"));
		assertEquals("201", item.getStringExtra("Id"));
		assertEquals("智能电饭煲", item.getStringExtra("Title"));
		assertEquals("Pro", item.getStringExtra("RequestStr"));
		assertEquals("我的收藏", item.getStringExtra("HeaderTitle"));
	}

	@Test
	public void aLongPressDeletesThatFavouriteAndOpensNothing() throws Exception {
		favour("news", 101, 102, 103);
		Activity favourites = favourites();
		ListView list = list(favourites);
		// Position 1 is the first favourite, news 101, which the server numbers 1.
		longPress(list, 1);
		// The long press must not also count as a tap that opens the item.
		assertNull(shadowOf(favourites).getNextStartedActivity());
		send(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE), "Fav_Del");
		// The delete names the favourite by its own id 1, not by the item id 101.
		assertEquals("Fav_Del?uid=1&id=1", requests("Fav_Del").get(0));
		assertEquals(2, list.getCount() - 2);
		assertEquals("城区新增三条公交线路", ((CollectBean) list.getItemAtPosition(1)).getInfotitle());
		// The server itself must have dropped the favourite, not only the list.
		assertFalse(Protocol.getInstance(null).getJsonData("Fav_List?id=1&size=12&page=1").contains("\"infoid\":\"101\""));
	}

	@Test
	public void aCancelledOrRefusedDeleteKeepsTheRow() throws Exception {
		favour("news", 101, 102);
		Activity favourites = favourites();
		ListView list = list(favourites);
		// Position 2 is the second favourite, which the server numbers 2.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		// The neutral button cancels, so no delete request may be sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle();
		assertTrue(requests("Fav_Del").isEmpty());

		// With id 2 already gone, the later delete is refused and the screen must show
		// delete_error.
		Protocol.getInstance(null).getJsonData("Fav_Del?uid=1&id=2");	// gone already, from elsewhere
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		send(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE), "Fav_Del");
		assertEquals(favourites.getString(R.string.delete_error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getCount() - 2);
	}

	@Test
	public void anEmptyOrFailedListSaysSo() throws Exception {
		// No favourites at all: the first page is empty and the not_data toast is shown.
		Activity empty = favourites();
		assertEquals(empty.getString(R.string.not_data), ShadowToast.getTextOfLatestToast());
		// Under the "down/" path the list request fails and get_data_fail is shown.
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "down/";
		Activity failed = open(intent(CollectionActivity.class));
		assertEquals(failed.getString(R.string.get_data_fail), ShadowToast.getTextOfLatestToast());
		refuse();
		View footer = list(failed).getAdapter().getView(list(failed).getCount() - 1, null, list(failed));
		failFor(footer, failed.getString(R.string.get_data_fail));
		NETWORK_CONST.port_serve = mServer.getBaseUrl();
		// With port_serve restored, the same footer sends Fav_List again.
		send(footer, "Fav_List");	// the footer asks again
	}

	// ---- UpdatePasswordActivity ----

	@Test
	public void theNewPasswordIsSetAfterAWrongOldOne() throws Exception {
		Activity update = open(from(MainPersonalCenterActivity.class, R.id.change_password, UpdatePasswordActivity.class));
		// Both fields empty: the old password is checked first.
		update.findViewById(R.id.update_login).performClick();
		assertEquals(update.getString(R.string.oldpromptPassword), error(update, R.id.old_password));
		type(update, R.id.old_password, "bad");
		// The new password is checked next, and neither check sends a request.
		update.findViewById(R.id.update_login).performClick();
		assertEquals(update.getString(R.string.promptPassword), error(update, R.id.new_password));
		assertTrue(requests("User_Pass").isEmpty());

		type(update, R.id.new_password, "65 43&21");
		send(update.findViewById(R.id.update_login), "User_Pass");
		// The recorded request shows both passwords exactly as typed, with their space and
		// ampersand.
		assertEquals("User_Pass?obj.password=bad&password=65 43&21&uid=1", requests("User_Pass").get(0));
		// A wrong old password is reported on its field and the screen stays open.
		assertEquals(update.getString(R.string.old_password_error), error(update, R.id.old_password));
		assertFalse(update.isFinishing());

		type(update, R.id.old_password, "123456");
		send(update.findViewById(R.id.update_login), "User_Pass");
		assertEquals(update.getString(R.string.succeed), ShadowToast.getTextOfLatestToast());
		assertTrue(update.isFinishing());
		// On success the saved password becomes the new one.
		assertEquals("65 43&21", new MyPreference(update).passWord);
		// Logging in with the new password, form-encoded, now answers "1".
		assertEquals("1", Protocol.getInstance(null).getJsonData("User_Log?username=demo&password=65+43%2621"));
	}

	@Test
	public void aFailedReplyChangesNothing() throws Exception {
		Activity update = open(intent(UpdatePasswordActivity.class));
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "down/";
		type(update, R.id.old_password, "123456");
		type(update, R.id.new_password, "654321");
		// The request goes to the failing path, so the reply is get_data_fail.
		send(update.findViewById(R.id.update_login), "down/User_Pass");
		assertEquals(update.getString(R.string.get_data_fail), ShadowToast.getTextOfLatestToast());
		refuse();
		failFor(update.findViewById(R.id.update_login), update.getString(R.string.get_data_fail));
		// A failed request must not be reported as a wrong old password.
		assertNull(error(update, R.id.old_password));	// not called wrong
		assertFalse(update.isFinishing());
		// Nothing was saved, so the stored password stays null.
		assertNull(new MyPreference(update).passWord);
	}

	// ---- MainSettingActivity ----

	@Test
	public void aboutAndHelpRowsOpenTheirHelpPages() throws Exception {
		Intent intent = from(MainHomeLifeActivity.class, R.id.btn_settings, MainSettingActivity.class);
		// Created but not yet started, so Help_List has not loaded and the about row has nothing
		// to open.
		ActivityController<MainSettingActivity> controller = Robolectric.buildActivity(MainSettingActivity.class, intent).create();
		Activity settings = controller.get();
		settings.findViewById(R.id.personal_about_layout).performClick();	// before Help_List is in
		assertNull(shadowOf(settings).getNextStartedActivity());
		// Starting and resuming is what sends Help_List.
		controller.start().resume().visible();
		settle();
		assertEquals(1, requests("Help_List?cid=12").size());
		int[] rows = { R.id.personal_about_layout, R.id.personal_help_layout };
		String[] titles = { "关于我们", "新手帮助" };
		assertEquals(titles[0], text(settings, R.id.About_Us));
		assertEquals(titles[1], text(settings, R.id.newHandHelp));
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			Activity help = open(started(settings, HelpWebActivity.class));
			assertEquals(titles[i], text(help, R.id.header_title));
			// The nth help row loads the help page with id n, so about is id 1 and help is id 2.
			assertEquals(mServer.getBaseUrl() + "Help_Page?id=" + (i + 1),
					shadowOf((WebView) help.findViewById(R.id.help_web)).getLastLoadedUrl());
		}
		// With mainSetBeanList cut to one entry, the help row has no entry to open and starts
		// nothing.
		ReflectionHelpers.<List<?>>getField(settings, "mainSetBeanList").remove(1);	// a one-entry list
		settings.findViewById(R.id.personal_help_layout).performClick();
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void feedbackIsSentAsASuggestion() throws Exception {
		Intent intent = from(MainSettingActivity.class, R.id.personal_feedback_layout, BBSReport.class);
		// The feedback row opens BBSReport marked as Feedback.
		assertEquals("Feedback", intent.getStringExtra("Sign"));
		Activity report = open(intent);
		type(report, R.id.bbs_report_titleET, "Slow");
		type(report, R.id.phone, "+86 13900000000");
		// Without content the server answers 0 and the screen stays open with the fail toast.
		send(report.findViewById(R.id.header_btn_extra), "Sug_Add");	// no content: the server says 0
		assertEquals(report.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
		assertFalse(report.isFinishing());

		type(report, R.id.bbs_report_cotentET, "Too slow");
		send(report.findViewById(R.id.header_btn_extra), "Sug_Add");
		// The second Sug_Add is the one with content.
		assertEquals("Sug_Add?obj.cid=12&obj.relation=+86 13900000000&obj.title=Slow&obj.content=Too slow",
				requests("Sug_Add").get(1));
		assertEquals(report.getString(R.string.succeed), ShadowToast.getTextOfLatestToast());
		// On success the screen finishes with result code 2000.
		assertEquals(2000, shadowOf(report).getResultCode());
		assertTrue(report.isFinishing());
	}

	@Test
	public void checkForUpdateOffersTheNewerVersion() throws Exception {
		Activity settings = open(intent(MainSettingActivity.class));
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "down/";
		send(settings.findViewById(R.id.personal_update_layout), "down/Ver_Android");
		// A failed version request is sent once and nothing else is asked.
		assertEquals(1, requests("down/Ver_Android").size());	// no reply: no update check follows
		NETWORK_CONST.port_serve = mServer.getBaseUrl();
		settings.findViewById(R.id.personal_update_layout).performClick();
		String title = settings.getString(R.string.software_update);
		// Waits until the latest dialog carries the software_update title.
		waitFor(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("Ver_Android?cid=12", requests("Ver_Android").get(0));
	}
}
