/*
 * Robolectric tests that drive item pages, comment lists, the forum and search through their own
 * views, against the test server that TestBase supplies as mServer. Each test builds a channel
 * screen with channelIntent, taps a row or picture to capture the intent that screen started,
 * opens it with open, then types and clicks. Results are checked against the request paths logged
 * under a prefix (requests, last), the latest toast and the view contents. User login state and
 * NETWORK_CONST.port_serve are static and shared by every screen, so tests set them directly and
 * repoint the port to provoke failures. Because of that shared state, logOut runs around each
 * test.
 */
package tsou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import beldalia.android.tsou.activity.R;
import tsou.TestBase;
import tsou.bean.ChannelBean;
import tsou.bean.User;
import tsou.constant.NETWORK_CONST;

/**
 * Item pages, their comments, the forum and search, each run from the screen that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemPagesTest extends TestBase {
	/**
	 * Runs both before and after each test because User keeps its login in static state; a login
	 * left by one test would otherwise let the next test's first send skip the login screen.
	 */
	@Before
	@After
	public void logOut() {
		User.LogOut();
	}

	/** The screen of channel chid, a child of parent ("" for the top level). */
	private Activity channel(String parent, String chid) throws Exception {
		return open(channelIntent(parent, chid));
	}

	/**
	 * Fetches the channel list under parent, finds the bean whose chid matches and builds the
	 * intent with Skip.getSkipIntent, the same routing the app uses; an unknown chid fails the
	 * test with an AssertionError naming it.
	 */
	private Intent channelIntent(String parent, String chid) throws Exception {
		// An empty parent asks for the top level by cid=12, otherwise by id of the parent; e.g.
		// channel("3", "33") queries "id=3" and picks chid 33 from that list.
		for (ChannelBean bean : channels(parent.isEmpty() ? "cid=12" : "id=" + parent)) {
			if (bean.getChid().equals(chid)) {
				return Skip.getSkipIntent(RuntimeEnvironment.getApplication(), bean);
			}
		}
		throw new AssertionError("no channel " + chid);
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	private static int rows(ListView list) {
		// Counts data rows only: unwrapping the HeaderViewListAdapter leaves out header and
		// load-more footer views, so a list with 12 comments gives 12 here.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The text view textId of data row i, as the list shows it. */
	private static String row(ListView list, int i, int textId) {
		// A data row sits after the header views, so row i is built at header count plus i; a
		// fresh view is made by passing a null convertView.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	/** Taps row i of a screen's list and returns the screen it started. */
	private static Intent tapRow(Activity screen, int i) {
		ListView list = list(screen, R.id.xListView);
		// The item click is made with a null view and id 0, at the adapter position offset past
		// the headers, which is what the screen's listener receives.
		list.performItemClick(null, list.getHeaderViewsCount() + i, 0);
		return started(screen);
	}

	private static Intent started(Activity screen) {
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// started screen, or null once none is queued.
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Taps picture i of an ImageListActivity (two to a row). */
	private static Intent tapPicture(Activity screen, int i) {
		ListView list = list(screen, R.id.xListView);
		// Two pictures share a row: picture i is in row i / 2, on the left view when i is even, on
		// the right when odd; e.g. i = 3 is row 1, imageViewList1.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + i / 2, null, list);
		row.findViewById(i % 2 == 0 ? R.id.imageViewList : R.id.imageViewList1).performClick();
		return started(screen);
	}

	/** Logs in as demo on the login screen a logged-out tap started; it must close. */
	private void logIn(Intent login, String sign) throws Exception {
		// A logged-out send does not post; it starts LoadOrRegister with a Sign extra, which the
		// caller passes as expected. After logging in as demo the login screen must finish and
		// User.sUserId becomes "1". The caller then repeats its click to actually send.
		assertStarts(LoadOrRegister.class, login);
		assertEquals(sign, login.getStringExtra("Sign"));
		Activity screen = open(login);
		type(screen, R.id.load_userName_edit, "demo");
		type(screen, R.id.load_userPw_edit, "123456");
		click(screen, R.id.userload_login);
		waitFor(() -> screen.isFinishing());
		assertEquals("1", User.sUserId);
	}

	private static void tapFooter(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The load-more footer is the last adapter position, after headers and data rows; clicking
		// it asks the server for the next page.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
	}

	private static void tapFace(Activity screen, int gridId, int face) {
		AdapterView<?> grid = (AdapterView<?>) screen.findViewById(gridId);
		// The item click passes the face's own view, position and id; faces are entered as
		// one-based codes, so position 4 types "[f005]".
		grid.performItemClick(grid.getAdapter().getView(face, null, grid), face, grid.getAdapter().getItemId(face));
	}

	private void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		// Settling after every click lets the background request and its UI update finish before
		// the test reads views, toasts or logged requests.
		settle();
	}

	private String last(String prefix) {
		List<String> found = requests(prefix);
		// Gives the newest logged request starting with prefix, or null if none was logged, so a
		// test can compare the whole path and query of the last send.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void assertStarts(Class<?> screen, Intent intent) {
		// Compares the started component's class name with the expected screen class.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Points the app at a port where no server listens: every connection is refused. */
	private static void refuse() throws Exception {
		// Port 0 makes the socket bind a free port; the try block closes the socket, so nothing
		// listens there and each request is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			NETWORK_CONST.port_serve = "http://localhost:" + socket.getLocalPort() + "/";
		}
	}

	private static void assertToast(int id) throws Exception {
		// Polls until the latest toast equals the resource string, for failures whose toast
		// arrives after the request has run in the background.
		waitFor(() -> string(id).equals(toast()));
	}

	// ---- WebMessage ----

	@Test
	public void newsItemShowsItsPageAndCommentCount() throws Exception {
		// Top-level channel "1" lists news; each pair below is an item id and the comment count
		// the server reports for it.
		Activity news = channel("", "1");
		String[][] items = { { "101", "2" }, { "102", "0" } };
		for (int i = 0; i < items.length; i++) {
			Intent intent = tapRow(news, i);
			assertStarts(WebMessage.class, intent);
			Activity page = open(intent);
			WebView web = (WebView) page.findViewById(R.id.wv_web);
			// The item page loads News_Page for the tapped id into the WebView and asks
			// News_DisCount separately for the count shown on the header button.
			assertEquals(mServer.getBaseUrl() + "News_Page?id=" + items[i][0], shadowOf(web).getLastLoadedUrl());
			assertEquals("News_DisCount?id=" + items[i][0], last("News_DisCount"));
			assertEquals(items[i][1], text(page, R.id.header_btn_extra));
			assertEquals("新闻资讯", text(page, R.id.header_title));
		}
	}

	@Test
	public void favouritesNeedALoginAndADuplicateIsAnswered() throws Exception {
		Activity groups = channel("3", "33");
		Activity page = open(tapPicture(groups, 0));
		assertEquals(string(R.string.collection_title), text(page, R.id.header_btn_extra));
		// Logged out, the click posts nothing and starts the login screen instead.
		click(page, R.id.header_btn_extra);
		assertTrue(requests("Fav_Add").isEmpty());
		// With Sign "Finish" the login screen closes and returns to this page, which is still open
		// for the repeated click.
		logIn(started(page), "Finish");
		click(page, R.id.header_btn_extra);
		assertEquals("Fav_Add?obj.uid=1&obj.infotype=group&obj.infoid=301", last("Fav_Add"));
		assertEquals(string(R.string.collect_succeed), toast());
		// Adding the same item a second time is answered with the delete_repeat string rather than
		// collect_succeed.
		click(page, R.id.header_btn_extra);
		assertEquals(string(R.string.delete_repeat), toast());

		page = open(tapPicture(groups, 1));
		click(page, R.id.header_btn_extra);
		assertEquals("Fav_Add?obj.uid=1&obj.infotype=group&obj.infoid=302", last("Fav_Add"));
		assertEquals(string(R.string.collect_succeed), toast());
		// Prefixing every path with "gone/" makes the server answer 404, so the add fails.
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "gone/";	// a server error: every path answers 404
		// Clicked without settling; assertToast waits for the failure toast instead.
		page.findViewById(R.id.header_btn_extra).performClick();
		assertToast(R.string.collect_error);
	}

	@Test
	public void shareGoesThroughTheShareSheetThenShareAdd() throws Exception {
		// Top-level channel "4" lists products as pictures; each pair is the product id and the
		// title expected in the share text.
		Activity products = channel("", "4");
		String[][] items = { { "201", "智能电饭煲" }, { "202", "空气净化器" } };
		for (int i = 0; i < items.length; i++) {
			Activity page = open(tapPicture(products, i));
			click(page, R.id.btn_share);
			// Only the first pass is logged out; the second picture is shared with the login kept
			// from the first.
			if (i == 0) {
				assertTrue(requests("Share_Add").isEmpty());
				logIn(started(page), "Finish");
				click(page, R.id.btn_share);
			}
			Intent chooser = started(page);
			// Sharing opens a chooser whose wrapped send intent carries the title, two spaces and
			// the page URL.
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(items[i][1] + "  " + mServer.getBaseUrl() + "Pro_Page?id=" + items[i][0],
					send.getStringExtra(Intent.EXTRA_TEXT));
			// The success toast is a literal here, not a string resource.
			assertEquals("分享成功", toast());
			assertEquals("Share_Add?obj.uid=1&obj.title=" + items[i][1] + "&obj.type=product&obj.infoid=" + items[i][0],
					last("Share_Add"));
		}
		// a news row hands its title to the item page too
		Activity page = open(tapRow(channel("", "1"), 0));
		// The news item's share text uses the title handed over from its list row.
		click(page, R.id.btn_share);
		Intent send = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("市政府召开年度工作会议  " + mServer.getBaseUrl() + "News_Page?id=101",
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Share_Add?obj.uid=1&obj.title=市政府召开年度工作会议&obj.type=news&obj.infoid=101", last("Share_Add"));
	}

	@Test
	public void commentIsPostedAndADuplicateOrAnEmptyTextIsAnswered() throws Exception {
		Activity page = open(tapRow(channel("", "1"), 0));
		// The write button shows the input row in relativeLayout2 and hides relativeLayout3.
		click(page, R.id.iv_wirte);
		assertEquals(View.VISIBLE, page.findViewById(R.id.relativeLayout2).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.relativeLayout3).getVisibility());
		click(page, R.id.btn_expression);
		assertEquals(View.VISIBLE, page.findViewById(R.id.gv_message_exfaces).getVisibility());
		// Face position 4 enters "[f005]"; the next tap on btn_expression hides the face grid
		// again.
		tapFace(page, R.id.gv_message_exfaces, 4);
		assertEquals("[f005]", text(page, R.id.et_comments));
		click(page, R.id.btn_expression);
		assertEquals(View.GONE, page.findViewById(R.id.gv_message_exfaces).getVisibility());
		// Typing replaces the face code, so only the text is posted.
		type(page, R.id.et_comments, "好消息 ok");
		click(page, R.id.btn_send);
		assertTrue(requests("NewsDis_Add").isEmpty());
		logIn(started(page), "Finish");
		click(page, R.id.btn_send);
		assertEquals("NewsDis_Add?obj.uid=1&obj.iid=101&obj.content=好消息 ok", last("NewsDis_Add"));
		assertEquals(string(R.string.publishedSuccessfully), toast());
		assertEquals("", text(page, R.id.et_comments));
		// A posted comment raises the count on the header button from 2 to 3.
		assertEquals("3", text(page, R.id.header_btn_extra));
		type(page, R.id.et_comments, "好消息 ok");
		click(page, R.id.btn_send);
		// Posting the same text again is refused as a duplicate.
		assertEquals(string(R.string.duplicatepublication), toast());
		type(page, R.id.et_comments, "");
		click(page, R.id.btn_send);
		// An empty text is refused too, and the count stays at 3.
		assertEquals(string(R.string.publishFailed), toast());
		assertEquals("3", text(page, R.id.header_btn_extra));

		// Product 201 starts at 2 comments; its post also carries the channel cid 12 and the
		// product title as ptitle.
		page = open(tapPicture(channel("", "4"), 0));
		assertEquals("2", text(page, R.id.header_btn_extra));
		type(page, R.id.et_comments, "很好");
		click(page, R.id.btn_send);
		assertEquals("ProDis_Add?obj.uid=1&obj.proid=201&obj.content=很好&obj.cid=12&obj.ptitle=智能电饭煲",
				last("ProDis_Add"));
		assertEquals(string(R.string.publishedSuccessfully), toast());
		assertEquals("3", text(page, R.id.header_btn_extra));
	}

	@Test
	public void titlesWithPlusSignsAndAmpersandsArePostedWhole() throws Exception {
		// A plus sign and an ampersand would split or alter a query value unless encoded; each
		// assertion below expects the whole title in the logged request.
		String title = "C++ 入门 & 提高";
		// Setting the user id directly skips the login screen.
		User.sUserId = "1";
		// The Title extra replaces the title the row handed over.
		Activity thread = open(tapRow(channel("", "8"), 0).putExtra("Title", title));
		type(thread, R.id.bbs_message_comments, "好帖");
		click(thread, R.id.bbs_message_send);
		assertEquals("BlogRe_Add?obj.uid=1&obj.content=好帖&obj.cid=12&obj.bid=701&obj.btitle=" + title,
				last("BlogRe_Add"));
		// On a thread the header button opens its replies list, which posts with bid before
		// content, unlike the thread page.
		click(thread, R.id.header_btn_extra);
		Activity replies = open(started(thread));
		type(replies, R.id.bbsmessage_list_comments, "顶");
		click(replies, R.id.bbsmessage_list_send);
		assertEquals("BlogRe_Add?obj.uid=1&obj.bid=701&obj.content=顶&obj.cid=12&obj.btitle=" + title,
				last("BlogRe_Add"));

		Activity page = open(tapPicture(channel("", "4"), 0).putExtra("Title", title));
		type(page, R.id.et_comments, "实用");
		click(page, R.id.btn_send);
		assertEquals("ProDis_Add?obj.uid=1&obj.proid=201&obj.content=实用&obj.cid=12&obj.ptitle=" + title,
				last("ProDis_Add"));
		click(page, R.id.header_btn_extra);
		Activity comments = open(started(page));
		type(comments, R.id.mainmessage_list_comments, "好用");
		click(comments, R.id.mainmessage_list_send);
		assertEquals("ProDis_Add?obj.uid=1&obj.proid=201&obj.content=好用&obj.cid=12&obj.ptitle=" + title,
				last("ProDis_Add"));
	}

	@Test
	public void navigationStartsMapsOrOffersToDownloadThem() throws Exception {
		// Top-level channel "5" lists companies; the item page shows a navigation button and no
		// comment bar.
		Activity companies = channel("", "5");
		Activity page = open(tapRow(companies, 0));
		assertEquals(string(R.string.navigation), text(page, R.id.header_btn_extra));
		assertEquals(View.GONE, page.findViewById(R.id.relativeLayout3).getVisibility());
		click(page, R.id.header_btn_extra);
		Intent maps = started(page);
		// With the maps app resolvable, navigation starts it with the company's coordinates as
		// daddr.
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		assertTrue(maps.getDataString(), maps.getDataString().contains("&daddr=39.9142,116.4174&"));

		page = open(tapRow(companies, 1));
		// Checking activities makes starting an intent no installed app handles fail, so the
		// second company gets a download offer instead of the maps app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(page, R.id.header_btn_extra);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		// Turned off again so the install intent started after the download is accepted.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity shown = page;
		// The download runs in the background, so the test waits until a screen is queued.
		waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null);
		Intent install = started(page);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, whose bytes must equal the server's
		// body.
		assertEquals("stand-in maps.apk", new String(Files.readAllBytes(Paths.get(install.getData().getPath())),
				StandardCharsets.UTF_8));
		// Exactly one request under apk/ is made for the download.
		assertEquals(List.of("apk/maps.apk"), requests("apk/"));
	}

	@Test
	public void showItemsShowTheirPanel() throws Exception {
		// Top-level channel "6" lists shows: id, title, status, time range and organiser for each.
		Activity shows = channel("", "6");
		String[][] items = { { "501", "春季房展会", "未结束", "2026-12-10 ~ 2026-12-15", "市会展中心" },
				{ "502", "汽车博览会", "已结束", "2026-10-01 ~ 2026-10-07", "市汽车行业协会" } };
		// Status text colour depends on the status: unfinished for the first show, finished for
		// the second.
		int[] colours = { R.color.show_status_unfinished, R.color.show_status_finished };
		for (int i = 0; i < items.length; i++) {
			Activity page = open(tapRow(shows, i));
			View panel = page.findViewById(R.id.headerInfo);
			assertEquals(View.VISIBLE, panel.getVisibility());
			int[] ids = { R.id.title, R.id.status, R.id.time, R.id.master };
			for (int k = 0; k < ids.length; k++) {
				assertEquals(items[i][k + 1], ((TextView) panel.findViewById(ids[k])).getText().toString());
			}
			assertEquals(page.getResources().getColor(colours[i]),
					((TextView) panel.findViewById(R.id.status)).getCurrentTextColor());
			assertTrue(((ImageView) panel.findViewById(R.id.image)).getDrawable() != null);
			// Show pages hide the header button and the comment bar; favourites go through
			// btnCollect in the panel.
			assertEquals(View.INVISIBLE, page.findViewById(R.id.header_btn_extra).getVisibility());
			assertEquals(View.GONE, page.findViewById(R.id.relativeLayout3).getVisibility());
			assertEquals(mServer.getBaseUrl() + "Show_Page?id=" + items[i][0],
					shadowOf((WebView) page.findViewById(R.id.wv_web)).getLastLoadedUrl());
			User.sUserId = "1";
			click(page, R.id.btnCollect);
			assertEquals("Fav_Add?obj.uid=1&obj.infotype=show&obj.infoid=" + items[i][0], last("Fav_Add"));
			assertEquals(string(R.string.collect_succeed), toast());
		}
	}

	// ---- WebMessageListActivity ----

	/** Posts count comments or replies straight to the server, as other users would. */
	private void seed(String path, int count) throws Exception {
		// Numbers the posts from 1 to count, so content "c" gives "c1" to "c11"; reading the body
		// waits until the server has handled each request.
		for (int i = 1; i <= count; i++) {
			try (InputStream in = new URL(mServer.getBaseUrl() + path + i).openStream()) {
				in.readAllBytes();
			}
		}
	}

	@Test
	public void commentListPagesThroughTheComments() throws Exception {
		// Eleven seeded comments plus the two the news item already had make the 13 shown on the
		// header button.
		seed("NewsDis_Add?obj.uid=1&obj.iid=101&obj.content=c", 11);
		Activity page = open(tapRow(channel("", "1"), 0));
		assertEquals("13", text(page, R.id.header_btn_extra));
		click(page, R.id.header_btn_extra);
		Intent intent = started(page);
		assertStarts(WebMessageListActivity.class, intent);
		assertEquals("101", intent.getStringExtra("Id"));
		assertEquals("News", intent.getStringExtra("RequestStr"));
		Activity comments = open(intent);
		ListView list = list(comments, R.id.mainmessage_list_listView);
		// Comments come 12 to a page, newest first, so the last seeded "c11" heads page one.
		assertEquals("NewsDis_List?id=101&page=1&size=12", last("NewsDis_List"));
		assertEquals(12, rows(list));
		assertEquals("c11", row(list, 0, R.id.mainmessage_list_style_title));
		tapFooter(list);
		settle();
		assertEquals("NewsDis_List?id=101&page=2&size=12", last("NewsDis_List"));
		// Page two holds the thirteenth comment, one of the item's own.
		assertEquals(13, rows(list));
		assertEquals("会议内容很实在。", row(list, 12, R.id.mainmessage_list_style_title));

		click(comments, R.id.header_btn_back);
		assertTrue(comments.isFinishing());
		// Going back finishes the list with result code 20.
		assertEquals(20, shadowOf(comments).getResultCode());
		// Delivering that result to the item page makes it ask News_DisCount again, giving two
		// requests in all.
		shadowOf(page).receiveResult(intent, 20, new Intent());
		settle();
		assertEquals(2, requests("News_DisCount?id=101").size());
	}

	@Test
	public void commentWrittenInTheListShowsPageOneOnce() throws Exception {
		// Product 202 has no comments, so the list opens empty.
		Activity page = open(tapPicture(channel("", "4"), 1));
		click(page, R.id.header_btn_extra);
		Activity comments = open(started(page));
		ListView list = list(comments, R.id.mainmessage_list_listView);
		assertEquals("ProDis_List?id=202&page=1&size=12", last("ProDis_List"));
		assertEquals(0, rows(list));
		click(comments, R.id.mainmessage_list_wirte);
		assertEquals(View.VISIBLE, comments.findViewById(R.id.relativeLayout2).getVisibility());
		click(comments, R.id.mainmessage_list_exsion);
		// Face position 2 enters "[f003]" in the list's own input box.
		tapFace(comments, R.id.gv_message_exfaces1, 2);
		assertEquals("[f003]", text(comments, R.id.mainmessage_list_comments));
		click(comments, R.id.mainmessage_list_send);
		assertTrue(requests("ProDis_Add").isEmpty());
		logIn(started(comments), "Finish");
		click(comments, R.id.mainmessage_list_send);
		assertEquals("ProDis_Add?obj.uid=1&obj.proid=202&obj.content=[f003]&obj.cid=12&obj.ptitle=空气净化器",
				last("ProDis_Add"));
		assertEquals(string(R.string.publishedSuccessfully), toast());
		assertEquals("", text(comments, R.id.mainmessage_list_comments));
		// The second identical post is refused as a duplicate.
		for (int i = 0; i < 2; i++) {
			type(comments, R.id.mainmessage_list_comments, "第二条");
			click(comments, R.id.mainmessage_list_send);
		}
		assertEquals(string(R.string.duplicatepublication), toast());
		// After each post the list reloads page one instead of appending, so two posts give
		// exactly two rows, newest first.
		assertEquals(2, rows(list));
		assertEquals("第二条", row(list, 0, R.id.mainmessage_list_style_title));
		assertEquals("[f003]", row(list, 1, R.id.mainmessage_list_style_title));
		// the refilled list can load more again
		tapFooter(list);
		settle();
		// The reload resets paging, so load-more asks for page 2 again.
		assertEquals("ProDis_List?id=202&page=2&size=12", last("ProDis_List"));
	}

	@Test
	public void commentListReportsAFailedConnectionAndRetries() throws Exception {
		Activity page = open(tapRow(channel("", "1"), 0));
		// Same as refuse(), applied after the item page has loaded so only the list request fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			NETWORK_CONST.port_serve = "http://localhost:" + socket.getLocalPort() + "/";
		}
		click(page, R.id.header_btn_extra);
		Activity comments = open(started(page));
		waitFor(() -> toast() != null);
		assertEquals(string(R.string.get_data_fail), toast());
		NETWORK_CONST.port_serve = mServer.getBaseUrl();
		ListView list = list(comments, R.id.mainmessage_list_listView);
		// Restoring the server, a footer tap retries page one and shows the item's two comments.
		tapFooter(list);
		settle();
		assertEquals(2, rows(list));
	}

	// ---- the forum ----

	@Test
	public void forumListPagesAndOpensEachThread() throws Exception {
		// Top-level channel "8" is the forum; its list requests put size before page.
		Activity forum = channel("", "8");
		ListView list = list(forum, R.id.xListView);
		assertEquals("Blog_List?id=8&size=12&page=1", last("Blog_List"));
		assertEquals(3, rows(list));
		tapFooter(list);
		settle();
		assertEquals("Blog_List?id=8&size=12&page=2", last("Blog_List"));
		// An empty page two gives the not_data toast and leaves the three threads in place.
		assertEquals(string(R.string.not_data), toast());
		assertEquals(3, rows(list));
		String[][] threads = { { "701", "周末去哪儿玩？", "2026-11-30 20:00", "想带孩子出去走走，大家有什么推荐？" },
				{ "702", "推荐一家好吃的早餐店", "2026-11-29 07:30", "老街口的豆浆油条，每天排队。" } };
		for (int i = 0; i < threads.length; i++) {
			assertEquals(threads[i][1], row(list, i, R.id.list_item_title));
			Intent intent = tapRow(forum, i);
			assertStarts(BBSMessage.class, intent);
			assertEquals(threads[i][0], intent.getStringExtra("Id"));
			// The tapped row hands the thread's id and title to BBSMessage, which then fetches
			// Blog_Json for the body and date.
			assertEquals(threads[i][1], intent.getStringExtra("Title"));
			Activity thread = open(intent);
			assertEquals("Blog_Json?id=" + threads[i][0], last("Blog_Json"));
			assertEquals(threads[i][1], text(thread, R.id.bbs_message_head));
			assertEquals(threads[i][2], text(thread, R.id.bbs_message_headDate));
			assertEquals(threads[i][3], text(thread, R.id.bbs_message_body));
		}
	}

	@Test
	public void threadReplyNeedsALoginAndAText() throws Exception {
		Activity forum = channel("", "8");
		Activity thread = open(tapRow(forum, 0));
		click(thread, R.id.bbs_message_wirte);
		assertEquals(View.VISIBLE, thread.findViewById(R.id.bbs_relativeLayout2).getVisibility());
		click(thread, R.id.bbs_message_expression);
		// Face position 0 enters "[f001]" in the thread's reply box.
		tapFace(thread, R.id.bbs_message_exfaces, 0);
		assertEquals("[f001]", text(thread, R.id.bbs_message_comments));
		type(thread, R.id.bbs_message_comments, "去动物园");
		click(thread, R.id.bbs_message_send);
		assertTrue(requests("BlogRe_Add").isEmpty());
		logIn(started(thread), "Finish");
		click(thread, R.id.bbs_message_send);
		assertEquals("BlogRe_Add?obj.uid=1&obj.content=去动物园&obj.cid=12&obj.bid=701&obj.btitle=周末去哪儿玩？",
				last("BlogRe_Add"));
		// This screen's toasts are literals rather than string resources.
		assertEquals("发表成功", toast());
		assertEquals("", text(thread, R.id.bbs_message_comments));
		// Sending again once the box was cleared by the success fails.
		click(thread, R.id.bbs_message_send);
		assertEquals("发表失败", toast());

		// The login kept from the first thread lets the second post at once.
		thread = open(tapRow(forum, 1));
		type(thread, R.id.bbs_message_comments, "同意");
		click(thread, R.id.bbs_message_send);
		assertEquals("BlogRe_Add?obj.uid=1&obj.content=同意&obj.cid=12&obj.bid=702&obj.btitle=推荐一家好吃的早餐店",
				last("BlogRe_Add"));
		assertEquals("发表成功", toast());
	}

	@Test
	public void repliesComePageByPageAndAReplyReloadsThem() throws Exception {
		// Ten seeded replies plus the thread's own two fill page one with 12 rows, oldest first,
		// so a fixture reply heads the list.
		seed("BlogRe_Add?obj.uid=1&obj.bid=701&obj.content=r", 10);
		Activity forum = channel("", "8");
		Activity thread = open(tapRow(forum, 0));
		click(thread, R.id.header_btn_extra);
		Intent intent = started(thread);
		assertStarts(BBSMessageList.class, intent);
		assertEquals("701", intent.getStringExtra("Id"));
		Activity replies = open(intent);
		ListView list = list(replies, R.id.bbsmessage_list_listView);
		assertEquals("BlogRe_List?id=701&size=12&page=1", last("BlogRe_List"));
		assertEquals(12, rows(list));
		assertEquals("可以去东湖公园，有儿童乐园。", row(list, 0, R.id.bbsmessage_list_style_title));
		click(replies, R.id.bbsmessage_list_wirte);
		click(replies, R.id.bbsmessage_list_exsion);
		tapFace(replies, R.id.bbsmessage_exfaces1, 0);
		assertEquals("[f001]", text(replies, R.id.bbsmessage_list_comments));
		click(replies, R.id.bbsmessage_list_send);
		// The prefix ends with "[" so the seeded replies, whose content starts with "r", do not
		// count.
		assertTrue(requests("BlogRe_Add?obj.uid=1&obj.bid=701&obj.content=[").isEmpty());
		logIn(started(replies), "Finish");
		click(replies, R.id.bbsmessage_list_send);
		assertEquals("BlogRe_Add?obj.uid=1&obj.bid=701&obj.content=[f001]&obj.cid=12&obj.btitle=周末去哪儿玩？",
				last("BlogRe_Add"));
		assertEquals(string(R.string.succeed), toast());
		// reloaded from page 1; load-more goes on to the reply on page 2
		assertEquals("BlogRe_List?id=701&size=12&page=1", last("BlogRe_List"));
		assertEquals(12, rows(list));
		tapFooter(list);
		settle();
		assertEquals("BlogRe_List?id=701&size=12&page=2", last("BlogRe_List"));
		assertEquals(13, rows(list));
		assertEquals("[f001]", row(list, 12, R.id.bbsmessage_list_style_title));
		// Any result delivered to the thread page makes it fetch Blog_Json again.
		shadowOf(thread).receiveResult(intent, 0, null);
		settle();
		assertEquals(2, requests("Blog_Json?id=701").size());

		thread = open(tapRow(forum, 1));
		click(thread, R.id.header_btn_extra);
		intent = started(thread);
		// Prefixing "gone/" makes the list's first request answer 404.
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "gone/";	// a server error: every path answers 404
		replies = open(intent);
		assertEquals(string(R.string.get_data_fail), toast());
		NETWORK_CONST.port_serve = mServer.getBaseUrl();
		list = list(replies, R.id.bbsmessage_list_listView);
		// With the server back, the footer retries from page one, since no page had loaded.
		tapFooter(list);
		settle();
		assertEquals("BlogRe_List?id=702&size=12&page=1", last("BlogRe_List"));
		assertEquals(1, rows(list));
		// every reply is loaded; a new one shows when the list reloads
		type(replies, R.id.bbsmessage_list_comments, "同意");
		click(replies, R.id.bbsmessage_list_send);
		// The reply reloads page one, which now holds both the thread's reply and the new one.
		assertEquals(2, requests("BlogRe_List?id=702&size=12&page=1").size());
		assertEquals(2, rows(list));
		assertEquals("同意", row(list, 1, R.id.bbsmessage_list_style_title));
	}

	@Test
	public void newThreadNeedsALoginThatClosesAndAText() throws Exception {
		Activity forum = channel("", "8");
		// The forum's header button opens BBSReport with the channel id and Sign "BbsReport",
		// which the login screen receives in turn.
		click(forum, R.id.header_btn_extra);
		Intent intent = started(forum);
		assertStarts(BBSReport.class, intent);
		assertEquals("8", intent.getStringExtra("Id"));
		assertEquals("BbsReport", intent.getStringExtra("Sign"));
		Activity report = open(intent);
		assertEquals(View.GONE, report.findViewById(R.id.contact).getVisibility());
		type(report, R.id.bbs_report_titleET, "新帖");
		click(report, R.id.header_btn_extra);
		logIn(started(report), "BbsReport");
		click(report, R.id.header_btn_extra);
		// An empty content is still posted; the server answers fail and the screen stays open.
		assertEquals("Blog_Add?obj.uid=1&obj.chid=8&obj.cid=12&obj.title=新帖&obj.content=", last("Blog_Add"));
		assertEquals(string(R.string.fail), toast());
		assertFalse(report.isFinishing());
		// A touch-down on the content field moves the input there, so the next face goes into the
		// content instead of the title.
		report.findViewById(R.id.bbs_report_cotentET).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		click(report, R.id.bbs_report_ex);
		// Face position 1 enters "[f002]".
		tapFace(report, R.id.bbs_report_exfaces, 1);
		click(report, R.id.header_btn_extra);
		assertEquals("Blog_Add?obj.uid=1&obj.chid=8&obj.cid=12&obj.title=新帖&obj.content=[f002]", last("Blog_Add"));
		assertEquals(string(R.string.succeed), toast());
		assertTrue(report.isFinishing());
		// A successful post finishes the screen with result code 2000.
		assertEquals(2000, shadowOf(report).getResultCode());
		// Given that result, the forum reloads page one and shows the new thread first among four.
		shadowOf(forum).receiveResult(intent, 2000, new Intent());
		settle();
		assertEquals(2, requests("Blog_List?id=8&size=12&page=1").size());
		ListView list = list(forum, R.id.xListView);
		assertEquals(4, rows(list));
		assertEquals("新帖", row(list, 0, R.id.list_item_title));
	}

	@Test
	public void forumListAsksAgainAfterAFailedConnection() throws Exception {
		// Built before refusing connections, since finding the channel itself needs the server.
		Intent forum = channelIntent("", "8");
		refuse();
		Activity screen = open(forum);
		ListView list = list(screen, R.id.xListView);
		assertToast(R.string.get_data_fail);
		NETWORK_CONST.port_serve = mServer.getBaseUrl();
		// Keeps tapping the footer until a Blog_List request is logged, then waits for it to land.
		waitFor(() -> {
			tapFooter(list);
			return !requests("Blog_List").isEmpty();
		});
		settle();
		assertEquals(3, rows(list));

		// a thread and the search words say so too, and close the loading dialog
		Intent thread = tapRow(screen, 0);
		// The thread intent was captured while the server answered; only its own fetch is refused.
		refuse();
		ShadowToast.reset();
		open(thread);
		assertToast(R.string.get_data_fail);
		// The loading dialog must be closed after the failure, not left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
		// The search screen's hot-word list reports the refused connection the same way.
		open(new Intent(RuntimeEnvironment.getApplication(), MainSearchActivity.class));
		assertToast(R.string.get_data_fail);
	}

	@Test
	public void replyListsThatAreNoListSayTheLoadFailed() throws Exception {
		// Built before the server is repointed, since finding the channel needs a list answer.
		Intent forum = channelIntent("", "8");
		// the server answers each list request with one object, as for Blog_Json
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "Blog_Json?id=701&path=/";
		// With this prefix every list request lands on Blog_Json and gets one object, not a list,
		// so each list screen below must report a failed load.
		open(new Intent(RuntimeEnvironment.getApplication(), BBSMessageList.class).putExtra("Id", "701"));
		assertToast(R.string.get_data_fail);
		ShadowToast.reset();
		open(new Intent(RuntimeEnvironment.getApplication(), WebMessageListActivity.class).putExtra("Id", "101")
				.putExtra("RequestStr", "News"));
		assertToast(R.string.get_data_fail);
		ShadowToast.reset();
		open(forum);
		assertToast(R.string.get_data_fail);
		ShadowToast.reset();
		open(new Intent(RuntimeEnvironment.getApplication(), MainSearchActivity.class));
		assertToast(R.string.get_data_fail);
		// Now each request lands on a help page, which BBSMessage cannot read as a thread.
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "Help_Page?id=1&to=";	// a page, not a post
		ShadowToast.reset();
		open(new Intent(RuntimeEnvironment.getApplication(), BBSMessage.class).putExtra("Id", "701"));
		assertToast(R.string.get_data_fail);
		// The loading dialog is closed after this failure too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- search ----

	@Test
	public void hotWordsFillTheBoxAndSearchOpensTheResults() throws Exception {
		Activity search = open(new Intent(RuntimeEnvironment.getApplication(), MainSearchActivity.class));
		ListView list = list(search, R.id.xListView);
		// Hot words come from SchKey_Cid, 12 to a page; the server has five.
		assertEquals("SchKey_Cid?id=12&size=12&page=1", last("SchKey_Cid"));
		assertEquals(5, rows(list));
		assertEquals("天气", row(list, 0, R.id.hood_str));
		tapFooter(list);
		settle();
		assertEquals("SchKey_Cid?id=12&size=12&page=2", last("SchKey_Cid"));
		assertEquals(string(R.string.not_data), toast());
		assertEquals(5, rows(list));
		String[][] words = { { "1", "公交", "城区新增三条公交线路" }, { "3", "图书馆", "图书馆周末延长开放时间" } };
		for (String[] word : words) {
			// The first element is the row position of the word, so rows 1 and 3 are tapped;
			// tapping copies the word into the box.
			list.performItemClick(null, list.getHeaderViewsCount() + Integer.parseInt(word[0]), 0);
			assertEquals(word[1], text(search, R.id.grabble_e));
			click(search, R.id.grabble_bt);
			Intent intent = started(search);
			assertStarts(NewsListActivity.class, intent);
			assertEquals(word[1], intent.getStringExtra("SearchWord"));
			// Search opens NewsListActivity with the word, the search-result flag and the grabble
			// title, and it asks News_SchAll with the word as str.
			assertTrue(intent.getBooleanExtra("IsSearchResult", false));
			assertEquals(string(R.string.grabble), intent.getStringExtra("Title"));
			ListView found = list(open(intent), R.id.xListView);
			assertEquals("News_SchAll?id=12&str=" + word[1], last("News_SchAll"));
			assertEquals(1, rows(found));
			assertEquals(word[2], row(found, 0, R.id.title));
		}
	}

	@Test
	public void searchWithoutHitsSaysSo() throws Exception {
		Activity search = open(new Intent(RuntimeEnvironment.getApplication(), MainSearchActivity.class));
		// An unknown word, an empty word and one with an ampersand each reach News_SchAll and end
		// in the search_no_result toast with an empty list.
		for (String word : new String[] { "火星", "", "公交&地铁" }) {
			ShadowToast.reset();
			type(search, R.id.grabble_e, word);
			click(search, R.id.grabble_bt);
			ListView found = list(open(started(search)), R.id.xListView);
			assertEquals("News_SchAll?id=12&str=" + word, last("News_SchAll"));
			assertEquals(string(R.string.search_no_result), toast());
			assertEquals(0, rows(found));
		}
	}
}
