/*
 * Robolectric tests that open each channel screen through Skip's intent for a channel from the
 * home list. Each test lets TaskManager and the main looper finish the requests, then checks the
 * requests ContentServer received and the rows, extras and toasts the screens produce. Helpers
 * reach into MenuActivity's LocalActivityManager for embedded pages, shift list positions past
 * XListView's headers, and treat the last adapter position as the load-more footer. Several tests
 * point NETWORK_CONST.port_serve at a bad path, a closed port or a stopped server. They check the
 * failure toast, and that a later footer tap recovers. The static user and GPS state that the
 * screens read is reset after each test.
 */
package tsou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tsou.TestBase;
import tsou.bean.ChannelBean;
import tsou.bean.User;
import tsou.constant.NETWORK_CONST;
import tsou.constant.TYPE_CONST;
import tsou.gps.Gps;
import tsou.stub.ContentServer;
import tsou.utils.HelpClass;
import tsou.widget.listview.XListView;

import beldalia.android.tsou.activity.R;

/**
 * The channel screens that Skip reaches, each run from its starter against the stub server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest extends TestBase {
	private Application mApp = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		// User and Gps hold static state that tests set; without this, a login or position from
		// one test would carry into the next.
		User.LogOut();
		Gps.sLatitude = 0;
		Gps.sLongitude = 0;
	}

	/** A channel of the home list, as the server gives it. */
	private ChannelBean channel(String chid) throws Exception {
		// Fetched fresh with a direct request, so a test can change its copy (area, needs type)
		// without affecting other tests.
		for (ChannelBean bean : channels("cid=12")) {
			if (bean.getChid().equals(chid)) {
				return bean;
			}
		}
		throw new AssertionError("no channel " + chid);
	}

	private <T extends Activity> T open(ChannelBean channel) throws Exception {
		// Skip picks the screen class from the channel; open builds that screen and settles.
		return open(Skip.getSkipIntent(mApp, channel));
	}

	/** The requests the server received, decoded. */
	private List<String> requests() {
		return requests("");
	}

	private void assertAsked(String... requests) {
		for (String request : requests) {
			// Checks membership only: order and any extra requests are not checked.
			assertTrue(request, requests().contains(request));
		}
	}

	/** The screen a tap started (an embedded page starts it through its host). */
	private Intent started(Class<?> screen) {
		// Each call consumes one started intent, so two taps in a row need two calls, in the same
		// order.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void assertExtras(Intent intent, String... keysAndValues) {
		// Arguments come in key, value pairs, and each key also serves as the assertion message.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			assertEquals(keysAndValues[i], keysAndValues[i + 1], intent.getStringExtra(keysAndValues[i]));
		}
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Page i of a MenuActivity: the screen its LocalActivityManager runs there. */
	private static Activity page(MenuActivity menu, int i) {
		// mActivityManager is private to MenuActivity, hence the reflection; pages are registered
		// under "MenuActivity" plus their index.
		LocalActivityManager manager = ReflectionHelpers.getField(menu, "mActivityManager");
		Activity page = manager.getActivity("MenuActivity" + i);
		// The embedded page must report its host, which relies on HostShadows' getParent.
		assertSame(menu, page.getParent());
		return page;
	}

	private static List<String> radioTitles(MenuActivity menu) {
		RadioGroup group = (RadioGroup) menu.findViewById(R.id.radioGroupTab);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			titles.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private static XListView list(Activity screen) {
		return (XListView) screen.findViewById(R.id.xListView);
	}

	/** Data row i as the list shows it, after the list's header rows. */
	private static View row(XListView list, int i) {
		// Headers come first: the hidden refresh header, plus the banner on some screens. Data row
		// i therefore sits at i plus getHeaderViewsCount.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static int rows(XListView list) {
		// The adapter counts the footer too, so it is subtracted here.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void tapRow(XListView list, int i) {
		// Goes through performItemClick, so the screen's OnItemClickListener sees the same
		// position a real tap would give.
		list.performItemClick(row(list, i), list.getHeaderViewsCount() + i, i);
	}

	private static View footer(XListView list) {
		ListAdapter adapter = list.getAdapter();
		// The load-more footer is the last adapter position.
		return adapter.getView(adapter.getCount() - 1, null, list);
	}

	private void tapFooter(XListView list) throws Exception {
		footer(list).performClick();
		// settle lets the request started by the tap be answered before the test inspects the
		// list.
		settle();
	}

	@Test
	public void menuShowsTheServersSubChannelsAsPages() throws Exception {
		// Channel 3 is a menu: it requests its sub-channels, and then each page requests page 1 of
		// its own list.
		MenuActivity menu = open(channel("3"));
		assertAsked("Channel_List?id=3", "News_List?id=31&size=12&page=1",
				"Company_List?id=32&size=12&page=1", "Group_List?id=33&size=12&page=1");
		assertEquals(Arrays.asList("便民通知", "周边商户", "团购优惠"), radioTitles(menu));
		Activity notices = page(menu, 0);
		assertTrue(notices instanceof NewsListActivity);
		// Embedded pages hide their own header; the host's header is the one shown.
		assertEquals(View.GONE, notices.findViewById(R.id.header).getVisibility());
		assertEquals(2, rows(list(notices)));
		assertEquals("燃气安全检查通知", text(row(list(notices), 1), R.id.title));

		ViewPager pager = (ViewPager) menu.findViewById(R.id.viewPager);
		RadioGroup radios = (RadioGroup) menu.findViewById(R.id.radioGroupTab);
		// Radio buttons and pager stay in step both ways: a tap moves the pager, and a page change
		// checks the matching radio.
		radios.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		// The radio buttons' ids equal their indexes, so id 1 is the second tab.
		assertEquals(1, radios.getCheckedRadioButtonId());

		View shop = row(list(page(menu, 1)), 0);
		assertEquals("老街面馆", text(shop, R.id.textViewList));
		// Company and group rows use their images as click targets; the started intent carries the
		// coordinates as strings.
		shop.findViewById(R.id.imageViewList).performClick();
		assertExtras(started(WebMessage.class), "Id", "404", "Title", "老街面馆", "Type", "company",
				"RequestStr", "Company", "HeaderTitle", "周边商户", "Latitude", "39.9051", "Longitude", "116.4022");
		View deals = row(list(page(menu, 2)), 0);
		assertEquals("59.90", text(deals, R.id.price1));
		deals.findViewById(R.id.imageViewList1).performClick();
		assertExtras(started(WebMessage.class), "Id", "302", "Title", "电影票两张", "Type", "group",
				"RequestStr", "Group", "HeaderTitle", "团购优惠");

		menu.findViewById(R.id.header_btn_back).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void listAllRowOpensTheFixedProductMenu() throws Exception {
		ColumnClassification column = open(channel("10"));
		XListView list = list(column);
		assertEquals(3, rows(list));
		assertEquals("全部", text(row(list, 0), R.id.channel));
		assertEquals("服装鞋帽", text(row(list, 2), R.id.channel));
		// Row 0 opens a MenuActivity with fixed pages instead of server sub-channels, which
		// EffectIsFixedData marks.
		tapRow(list, 0);
		Intent all = started(MenuActivity.class);
		assertTrue(all.getBooleanExtra("EffectIsFixedData", false));
		assertExtras(all, "Id", "10", "Title", "产品分类", "Type", "menu", "TypeId", "listall", "Area", "");

		MenuActivity menu = open(all);
		assertEquals(Arrays.asList("全部产品", "最新产品"), radioTitles(menu));
		// The fixed menu's two pages differ only by sort=new in their product requests.
		assertAsked("Pro_List?id=10&size=12&page=1", "Pro_List?sort=new&id=10&size=12&page=1");
		XListView newest = list(page(menu, 1));
		assertEquals(2, rows(newest));
		View first = row(newest, 0);
		assertEquals("运动鞋", text(first, R.id.textViewList));
		assertEquals("399.00", text(first, R.id.price));
		// Product rows pair two items: the second item's name shows in textViewList1, and its
		// image opens that item.
		assertEquals("平板电脑", text(first, R.id.textViewList1));
		first.findViewById(R.id.imageViewList1).performClick();
		assertExtras(started(WebMessage.class), "Id", "205", "Title", "平板电脑", "Type", "product",
				"RequestStr", "Pro", "HeaderTitle", "最新产品");
	}

	@Test
	public void columnRowOpensTheOneColumnPictureList() throws Exception {
		ChannelBean guide = channel("9");
		// The area set on the channel must pass unchanged into the sub-channel's intent.
		guide.setArea("北京");
		XListView column = list(open(guide));
		assertEquals(3, rows(column));
		assertEquals("城市官网", text(row(column, 1), R.id.channel));
		tapRow(column, 0);
		Intent food = started(ImageListActivity.class);
		assertExtras(food, "Id", "91", "Title", "美食图片", "Type", "image", "TypeId", "default", "Area", "北京");

		XListView list = list(open(food));
		assertAsked("News_List?id=91&size=12&page=1");
		assertEquals(2, rows(list));
		assertEquals("夜市美食", text(row(list, 1), R.id.title));
		// In this one-column list, row 1 is the second item, and the started intent names it.
		tapRow(list, 1);
		Intent item = started(WebMessage.class);
		assertExtras(item, "Id", "112", "Type", "image", "TypeId", "default", "HeaderTitle", "美食图片",
				"RequestStr", "News", "Title", "夜市美食");
	}

	@Test
	public void pictureListShowsTwoPicturesARow() throws Exception {
		Activity pictures = open(channel("2"));
		XListView list = list(pictures);
		assertAsked("News_List?id=2&size=12&page=1", "Adv_chidList?id=2");
		// the banner is the list's header: it shows the channel's adverts (6 and 7)
		assertTrue(pictures.findViewById(R.id.gallery).isShown());
		assertEquals("城市风光画册", text(pictures, R.id.advertisement_title));
		assertEquals(2, rows(list));
		View first = row(list, 0);
		assertEquals("湖畔夕阳", text(first, R.id.textViewList));
		assertEquals("老城街景", text(first, R.id.textViewList1));
		View last = row(list, 1);
		assertEquals("公园晨练", text(last, R.id.textViewList));
		// Three pictures leave the last row's second slot INVISIBLE, so it is hidden but keeps its
		// space.
		assertEquals(View.INVISIBLE, last.findViewById(R.id.imageViewList1).getVisibility());
		first.findViewById(R.id.imageViewList1).performClick();
		assertExtras(started(WebMessage.class), "Id", "109", "Title", "老城街景", "Type", "image",
				"TypeId", "", "HeaderTitle", "城市图片", "RequestStr", "News");
	}

	@Test
	public void companyListShowsTheDistanceFromTheGpsPosition() throws Exception {
		// A non-zero GPS position adds lat and lng to the request and a distance to each row.
		Gps.sLatitude = 39.9;
		Gps.sLongitude = 116.4;
		XListView list = list(open(channel("5")));
		assertAsked("Company_List?id=5&size=12&lat=39.9&lng=116.4&page=1");
		assertEquals(3, rows(list));
		View shop = row(list, 1);
		assertEquals("便民超市", text(shop, R.id.mainlist_title));
		assertEquals("010-66003344", text(shop, R.id.mainlist_date));
		assertEquals("解放路 6 号", text(shop, R.id.mainlist_address));
		// The expected text is built with the same HelpClass.distance and plain double
		// concatenation, so any change in rounding or units shows up here.
		assertEquals(HelpClass.distance(39.9087, 116.3975, 39.9, 116.4) + "km", text(shop, R.id.mainlist_range));
		tapRow(list, 1);
		assertExtras(started(WebMessage.class), "Id", "402", "Type", "company", "TypeId", "display",
				"HeaderTitle", "商家黄页", "Latitude", "39.9087", "Longitude", "116.3975", "RequestStr", "Company",
				"Title", "便民超市");
	}

	@Test
	public void newsListShowsTheNewsUnderTheAdvertHeader() throws Exception {
		NewsListActivity news = open(channel("1"));
		assertAsked("News_List?id=1&size=12&page=1", "Adv_chidList?id=1");
		XListView list = list(news);
		assertEquals(3, rows(list));
		assertEquals("城区新增三条公交线路", text(row(list, 1), R.id.title));
		tapRow(list, 1);
		assertExtras(started(WebMessage.class), "Id", "102", "Type", "news", "HeaderTitle", "新闻资讯",
				"RequestStr", "News", "Title", "城区新增三条公交线路");

		// the banner is the list's header: it shows the channel's adverts (4 and 5)
		Gallery banner = (Gallery) news.findViewById(R.id.gallery);
		assertTrue(banner.isShown());
		assertEquals("订阅城市早报", text(news.getWindow().getDecorView(), R.id.advertisement_title));
		// Clicking the selected banner item opens that advert in WeiBoActivity, which then loads
		// Adv_Page for the advert's id.
		banner.performItemClick(null, banner.getSelectedItemPosition(), 0);
		Intent advert = started(WeiBoActivity.class);
		assertExtras(advert, "Id", "5", "Title", "订阅城市早报", "Sign", "Advertisement");
		WeiBoActivity page = open(advert);
		assertEquals(NETWORK_CONST.port_serve + "Adv_Page?id=5",
				shadowOf((WebView) page.findViewById(R.id.weibo_wv)).getLastLoadedUrl());
	}

	@Test
	public void showListColoursTheStatus() throws Exception {
		ShowListActivity shows = open(channel("6"));
		assertAsked("Show_List?id=6&size=12&page=1");
		XListView list = list(shows);
		assertEquals(3, rows(list));
		TextView open = (TextView) row(list, 0).findViewById(R.id.status);
		assertEquals("未结束", open.getText().toString());
		// The status is red for a show still running and gray for an ended one.
		assertEquals(shows.getResources().getColor(R.color.red), open.getCurrentTextColor());
		View ended = row(list, 1);
		TextView status = (TextView) ended.findViewById(R.id.status);
		assertEquals("已结束", status.getText().toString());
		assertEquals(shows.getResources().getColor(R.color.gray_Color), status.getCurrentTextColor());
		assertEquals("2026-10-01 ~ 2026-10-07", text(ended, R.id.time));
		assertEquals("市汽车行业协会", text(ended, R.id.master));
		tapRow(list, 1);
		// The detail intent repeats the row's image path, status, time and organiser.
		assertExtras(started(WebMessage.class), "Id", "502", "Title", "汽车博览会", "Type", "show",
				"HeaderTitle", "展会活动", "RequestStr", "Show", "Image", "img/show2.png", "ShowStatus", "已结束",
				"ShowTime", "2026-10-01 ~ 2026-10-07", "ShowMaster", "市汽车行业协会");
	}

	@Test
	public void needsMenuPagesSupplyDemandAndPublish() throws Exception {
		MenuActivity menu = open(channel("7"));
		assertEquals(Arrays.asList("供应", "求购", "发布"), radioTitles(menu));
		// Only the first two pages request lists, type=1 for supply and type=2 for demand; the
		// third page is the publish form.
		assertAsked("Needs_List?id=7&type=1&size=12&page=1", "Needs_List?id=7&type=2&size=12&page=1");
		XListView supply = list(page(menu, 0));
		assertEquals(2, rows(supply));
		assertEquals("出售二手自行车", text(row(supply, 1), R.id.title));
		XListView demand = list(page(menu, 1));
		assertEquals(2, rows(demand));
		assertEquals("求购二手钢琴", text(row(demand, 1), R.id.title));
		assertTrue(page(menu, 2) instanceof NeedsPublishActivity);
		tapRow(demand, 1);
		assertExtras(started(WebMessage.class), "Id", "604", "Title", "求购二手钢琴", "Type", "needs",
				"HeaderTitle", "求购", "RequestStr", "Needs");
	}

	@Test
	public void publishOnTheNeedsMenuRequiresEachField() throws Exception {
		User.sUserId = "1";
		Activity form = page(open(channel("7")), 2);
		EditText title = (EditText) form.findViewById(R.id.title);
		EditText content = (EditText) form.findViewById(R.id.content);
		EditText phone = (EditText) form.findViewById(R.id.phone);
		View publish = form.findViewById(R.id.btnPublish);
		// Each empty field blocks publishing in turn: title, then content, then phone, with an
		// error on that field and no request sent.
		publish.performClick();
		assertNotNull(title.getError());
		title.setText("收购旧书");
		publish.performClick();
		assertNotNull(content.getError());
		content.setText("大量收购");
		publish.performClick();
		assertNotNull(phone.getError());
		settle();
		// Settling first gives any started request time to reach the server before this check.
		assertFalse(mServer.getRequests().toString().contains("Needs_Add"));

		phone.setText("13900000000");
		((Spinner) form.findViewById(R.id.type)).setSelection(1);
		publish.performClick();
		// the progress dialog stays up until the reply has come
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> "发布成功".equals(toast()));
		assertFalse(progress.isShowing());
		// The decoded request carries cid 12, chid 7, the logged-in uid and the three typed
		// fields.
		assertAsked("Needs_Add?obj.cid=12&obj.chid=7&obj.type=2&obj.uid=1&obj.title=收购旧书"
				+ "&obj.content=大量收购&obj.tel=13900000000");
	}

	@Test
	public void publishSendsTheTypedTextAsItIs() throws Exception {
		User.sUserId = "1";
		ChannelBean needs = channel("7");
		needs.setNeedsType(TYPE_CONST.NEEDS_PUBLISH);
		NeedsPublishActivity form = open(needs);
		// Text containing "&", "#" and spaces checks that encoding keeps each value whole through
		// the round trip to the list.
		type(form, R.id.title, "旧书 & 杂志");
		type(form, R.id.content, "3#楼自提");
		type(form, R.id.phone, "13900000002");
		form.findViewById(R.id.btnPublish).performClick();
		waitFor(() -> "发布成功".equals(toast()));
		// Setting the same channel to type 1 reopens it as the supply list, where the new post
		// shows first.
		needs.setNeedsType("1");
		View post = row(list(open(needs)), 0);
		assertEquals("旧书 & 杂志", text(post, R.id.title));
		assertEquals("3#楼自提", text(post, R.id.description));
	}

	@Test
	public void publishOpenedAloneAsksForLoginFirst() throws Exception {
		ChannelBean needs = channel("7");
		needs.setNeedsType(TYPE_CONST.NEEDS_PUBLISH);
		NeedsPublishActivity form = open(needs);
		// Opened directly, the form has no host, so it shows its own header with the channel's
		// title.
		assertNull(form.getParent());
		assertEquals("供求信息", text(form.getWindow().getDecorView(), R.id.header_title));
		((EditText) form.findViewById(R.id.title)).setText("供应大米");
		((EditText) form.findViewById(R.id.content)).setText("东北大米");
		((EditText) form.findViewById(R.id.phone)).setText("13900000001");
		View publish = form.findViewById(R.id.btnPublish);
		// With no user id, publish starts the login screen with Sign=Finish and sends nothing.
		publish.performClick();
		assertExtras(started(LoadOrRegister.class), "Sign", "Finish");

		User.sUserId = "1";
		publish.performClick();
		waitFor(() -> "发布成功".equals(toast()));
		assertAsked("Needs_Add?obj.cid=12&obj.chid=7&obj.type=1&obj.uid=1&obj.title=供应大米"
				+ "&obj.content=东北大米&obj.tel=13900000001");
		// Exactly one Needs_Add: the first tap, made while logged out, must not have sent one.
		assertEquals(1, mServer.getRequests().toString().split("Needs_Add").length - 1);
	}

	@Test
	public void linkPageLoadsTheChannelsAddress() throws Exception {
		WeiBoActivity page = open(channel("13"));
		assertEquals("关于本城", text(page.getWindow().getDecorView(), R.id.header_title));
		// The link channel's page loads an address built on the current server base.
		assertEquals(mServer.getBaseUrl() + "Adv_Page?id=1",
				shadowOf((WebView) page.findViewById(R.id.weibo_wv)).getLastLoadedUrl());
		page.findViewById(R.id.header_btn_back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void weatherOpensAndGoesBack() throws Exception {
		ChannelBean weather = channel("11");
		int asked = mServer.getRequests().size();
		WeatherActivity page = open(weather);
		// Counting starts after the channel fetch, so the one Channel_List?cid=12 here is sent by
		// the weather screen itself, and no other request follows.
		assertEquals(Arrays.asList("Channel_List?cid=12"), requests().subList(asked, requests().size()));
		page.findViewById(R.id.header_btn_back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void eachListAsksPageByPageUntilAnEmptyPage() throws Exception {
		ChannelBean supply = channel("7");
		supply.setNeedsType("1");
		// ContentServer answers page 2 of each of these lists with an empty page.
		for (ChannelBean channel : Arrays.asList(channel("2"), channel("5"), channel("1"), channel("6"), supply)) {
			XListView list = list(open(channel));
			int shown = rows(list);
			assertTrue(shown >= 2);
			tapFooter(list);
			List<String> asked = requests();
			String last = asked.get(asked.size() - 1);
			// The footer tap asks for page 2, because stopLoadMore(true) counted page 1.
			assertTrue(last, last.contains("_List?id=" + channel.getChid()) && last.endsWith("&page=2"));
			// An empty page shows the not_data toast, keeps the rows and switches the footer to
			// its finished hint.
			assertEquals(mApp.getString(R.string.not_data), toast());
			assertEquals(shown, rows(list));
			assertEquals(mApp.getString(R.string.xlistview_footer_hint_finished),
					text(footer(list), R.id.xlistview_footer_hint_textview));
			tapFooter(list);
			// After finishLoadMore a footer tap sends nothing, so the request log is unchanged.
			assertEquals(asked, requests());
		}
	}

	@Test
	public void aChannelWithNoItemsEndsItsListAtOnce() throws Exception {
		for (Class<?> screen : Arrays.asList(ImageListActivity.class, CompanyListActivity.class,
				NewsListActivity.class, ShowListActivity.class, NeedsListActivity.class, ColumnClassification.class)) {
			ShadowToast.reset();
			// Id 99 returns no items, so page 1 itself is empty and ends the list.
			XListView list = list(open(new Intent(mApp, screen).putExtra("Id", "99")));
			assertEquals(screen.getName(), 0, rows(list));
			assertEquals(screen.getName(), mApp.getString(R.string.not_data), toast());
			assertEquals(mApp.getString(R.string.xlistview_footer_hint_finished),
					text(footer(list), R.id.xlistview_footer_hint_textview));
		}
		// a menu with no sub-channels has nothing to show
		MenuActivity menu = open(new Intent(mApp, MenuActivity.class).putExtra("Id", "99"));
		// A menu treats having no sub-channels as a failed fetch, not as an empty list.
		assertEquals(mApp.getString(R.string.get_data_fail), toast());
		assertEquals(0, radioTitles(menu).size());
	}

	@Test
	public void aFailedReplyToastsAndTheFooterAsksAgain() throws Exception {
		List<ChannelBean> channels = Arrays.asList(channel("2"), channel("5"), channel("1"), channel("6"),
				channel("9"));
		ChannelBean life = channel("3");
		String server = NETWORK_CONST.port_serve;
		for (ChannelBean channel : channels) {
			NETWORK_CONST.port_serve = server + "gone/";	// every path answers 404
			ShadowToast.reset();
			XListView list = list(open(channel));
			assertEquals(channel.getTitle(), mApp.getString(R.string.get_data_fail), toast());
			assertEquals(0, rows(list));
			// Restoring the base before the tap shows that the footer still works after a failure:
			// page 1 is requested again and fills the list.
			NETWORK_CONST.port_serve = server;
			tapFooter(list);
			assertTrue(channel.getTitle(), rows(list) > 0);
		}
		NETWORK_CONST.port_serve = server + "gone/";
		// The menu channel shows the same toast when its sub-channel list fails.
		open(life);
		assertEquals(mApp.getString(R.string.get_data_fail), toast());
	}

	@Test
	public void aRefusedConnectionToastsAndTheFooterAsksAgain() throws Exception {
		ChannelBean supply = channel("7");
		supply.setNeedsType("1");
		String server = NETWORK_CONST.port_serve;
		for (ChannelBean channel : Arrays.asList(channel("2"), channel("5"), channel("1"), channel("6"), supply,
				channel("9"))) {
			// The socket is bound and closed at once, which leaves a port that refuses
			// connections.
			try (ServerSocket socket = new ServerSocket(0)) {
				NETWORK_CONST.port_serve = "http://localhost:" + socket.getLocalPort() + "/";
			}
			ShadowToast.reset();
			XListView list = list(open(channel));
			// A refused connection fails on a worker thread, so the test waits for the toast
			// instead of settling.
			waitFor(() -> toast() != null);
			assertEquals(channel.getTitle(), mApp.getString(R.string.get_data_fail), toast());
			// The failure also ends the loading state, so the progress bar is gone.
			assertEquals(View.GONE, footer(list).findViewById(R.id.xlistview_footer_progressbar).getVisibility());
			NETWORK_CONST.port_serve = server;
			tapFooter(list);
			assertTrue(channel.getTitle(), rows(list) > 0);
		}
	}

	@Test
	public void aStoppedServerLeavesTheListForALaterTap() throws Exception {
		ChannelBean needs = channel("7");
		needs.setNeedsType("2");
		int port = mServer.getPort();
		// Stopping the server before opening makes the request fail at connection time. The new
		// server reuses the port, so port_serve stays valid.
		mServer.stop();
		NeedsListActivity demand = open(needs);
		XListView list = list(demand);
		assertEquals(0, rows(list));
		mServer = new ContentServer(port);
		mServer.start();
		tapFooter(list);
		// The new server's log holds only the retry for page 1, and that retry fills two rows.
		assertEquals(Arrays.asList("Needs_List?id=7&type=2&size=12&page=1"), mServer.getRequests());
		assertEquals(2, rows(list));
	}
}
