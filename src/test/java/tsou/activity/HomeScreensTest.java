/*
 * Runs the home screens against the server's data, as a user would: the tabbed MainActivity and
 * its More list, the life and hand homes, the channel list under the banner, the city screens,
 * push start-up, back handling and Skip's routing. Static state such as the logged-in user, the
 * GPS city, MainActivity's channel list, BitmapCachePool's sDownloadData and the CONST flags
 * outlives a single test, so it is reset before each test and restored after. Offline cases clear
 * the active network and point port_serve at a closed port. Started screens are checked through
 * started, which also compares extras as name/value pairs.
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
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.Gson;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import beldalia.android.tsou.activity.R;
import tsou.TestBase;
import tsou.bean.ChannelBean;
import tsou.bean.User;
import tsou.constant.CONST;
import tsou.constant.NETWORK_CONST;
import tsou.datacache.BitmapCachePool;
import tsou.datacache.CacheFileUtils;
import tsou.datacache.DataCacheManager;
import tsou.gps.Gps;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.DensityUtil;

/**
 * The home screens' jobs, run as a user would against the stub server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest extends TestBase {
	/**
	 * The city as the weather request's query carries it, percent-encoded UTF-8.
	 */
	private static final String BEIJING = "%E5%8C%97%E4%BA%AC";

	@Before
	public void reset() {
		// These static fields outlive a test, so each test starts with no user, no GPS city, no
		// channels and an empty sDownloadData.
		User.LogOut();
		Gps.sCity = null;
		MainActivity.sChannelBeanList.clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(BitmapCachePool.class, "sDownloadData").clear();
	}

	@After
	public void restore() {
		// Puts back the flag values the other tests expect, whichever of them this test changed.
		CONST.IS_FIXED_WEATHER_CITY = true;
		CONST.HAS_NOTIFICATION = false;
		CONST.HAS_ADVERTISEMENT = true;
		Gps.sCity = null;
		User.LogOut();
	}

	private <T extends Activity> T open(Class<T> screen) throws Exception {
		// Opens the screen with no extras.
		return open(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** The screen a tap started, and the extras it was given. */
	private static Intent started(Activity activity, Class<?> screen, String... extras) {
		// getNextStartedActivity takes the intent off the queue, so each start can be checked only
		// once.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Extras come as name, value, name, value; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			// Values are compared as String.valueOf, so an int extra such as CityType 1 matches
			// "1".
			assertEquals(extras[i], extras[i + 1], String.valueOf(intent.getExtras().get(extras[i])));
		}
		return intent;
	}

	private static void clickItem(AdapterView<?> list, int position) {
		if (list instanceof ListView) {
			// The ListView gets its rows built before the click is sent.
			shadowOf((ListView) list).populateItems();
		}
		// The row id passed is the position itself.
		list.performItemClick(null, position, position);
	}

	/** Back as a user presses it on the screen: key down, then key up if the down was tracked. */
	private static void back(Activity activity) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, down);
		// The key up is sent only if onKeyDown started tracking, as the framework does; otherwise
		// the press ends at the down.
		if ((down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0) {
			activity.onKeyUp(KeyEvent.KEYCODE_BACK,
					new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
		}
	}

	/** No network, and the server's port closed. */
	private static void goOffline() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connectivity.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Port 0 gets a free port, and closing the socket leaves nothing listening there, so
		// requests are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			NETWORK_CONST.port_serve = "http://localhost:" + socket.getLocalPort() + "/";
		}
	}

	private static ChannelBean bean(String json) {
		return new Gson().fromJson(json, ChannelBean.class);
	}

	// ---- MainActivity ----

	@Test
	public void mainActivityMakesTheFirstThreeChannelsTabsAndMoreTheFourth() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The device id is the IMEI that the saveImei request must carry.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// TabId 1 picks the second tab, the image list.
		Intent intent = new Intent(app, MainActivity.class).putExtra("TabId", 1);
		MainActivity main = open(intent);
		TabHost tabs = main.getTabHost();
		// Three channel tabs plus the More tab.
		assertEquals(4, tabs.getTabWidget().getTabCount());
		List<String> requests = mServer.getRequests();
		assertTrue(requests.contains("Channel_List?cid=12"));
		assertTrue(requests.contains("IMEI/saveImei?imei=860000000000001&soft=%E5%9F%8E%E5%B8%82%E9%97%A8%E6%88%B7&id=12"));
		assertTrue(requests.containsAll(Arrays.asList("img/ch_news.png", "img/ch_image.png", "img/ch_life.png")));
		for (int i = 0; i < 3; i++) {
			ImageView logo = (ImageView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.imageViewTab);
			assertNotNull(logo.getDrawable());
		}
		ImageView more = (ImageView) tabs.getTabWidget().getChildTabViewAt(3).findViewById(R.id.imageViewTab);
		// The More tab shows a fixed drawable, not a server image.
		assertEquals(R.drawable.main_tab_more, shadowOf(more.getDrawable()).getCreatedFromResId());
		// TabId picks the first tab shown
		assertEquals(ImageListActivity.class, main.getCurrentActivity().getClass());
		Class<?>[] screens = { NewsListActivity.class, ImageListActivity.class, MenuActivity.class, MainMoreActivity.class };
		// The More tab is given no channel id.
		String[] ids = { "1", "2", "3", null };
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentTab(i);
			settle();
			Activity tab = main.getCurrentActivity();
			assertEquals(screens[i], tab.getClass());
			// Screens inside a tab are told to hide their own header.
			assertFalse(tab.getIntent().getBooleanExtra("HasHeader", true));
			assertEquals(ids[i], tab.getIntent().getStringExtra("Id"));
		}
		assertTrue(mServer.getRequests().contains("News_List?id=1&size=12&page=1"));
		assertEquals("-5℃~6℃\n北京", text(main, R.id.TV_weather));
		assertTrue(requests.contains("Weather?city=" + BEIJING));
	}

	@Test
	public void mainActivityShowsTheGpsCityWeatherAfterTheBroadcast() throws Exception {
		// With the weather city not fixed, the weather waits for a GPS city.
		CONST.IS_FIXED_WEATHER_CITY = false;
		MainActivity main = open(MainActivity.class);
		// no city yet: nothing asked
		assertEquals("", text(main, R.id.TV_weather));
		Gps.sCity = "拉萨";
		// The "tsou.gps" broadcast is what makes the screen read Gps.sCity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tsou.gps"));
		settle();
		// a city the server does not know: still nothing, and the next broadcast asks again
		assertEquals("", text(main, R.id.TV_weather));
		Gps.sCity = "上海";
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tsou.gps"));
		settle();
		assertEquals("8℃~14℃\n上海", text(main, R.id.TV_weather));
		List<String> weather = new ArrayList<String>();
		for (String request : mServer.getRequests()) {
			if (request.startsWith("Weather")) {
				weather.add(request);
			}
		}
		// Each city is asked for once, in the order the broadcasts came.
		assertEquals(Arrays.asList("Weather?city=%E6%8B%89%E8%90%A8", "Weather?city=%E4%B8%8A%E6%B5%B7"), weather);
	}

	@Test
	public void mainActivityOfflineShowsTheChannelsCachedByTheLastRun() throws Exception {
		// A first online run fills the channel cache.
		Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		// Emptying the static list makes the offline run depend on the cache alone.
		MainActivity.sChannelBeanList.clear();
		goOffline();
		MainActivity main = open(MainActivity.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.waiting_no_net), ShadowToast.getTextOfLatestToast());
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(NewsListActivity.class, main.getCurrentActivity().getClass());
		// All 13 cached channels are back, not only the four tabs.
		assertEquals(13, MainActivity.sChannelBeanList.size());
		// Offline, no weather is asked for or shown.
		assertEquals("", text(main, R.id.TV_weather));
	}

	@Test
	public void mainActivityBuildsNoTabsFromFewerThanThreeChannels() throws Exception {
		// Only two cached channels, and offline the cache is the only source.
		DataCacheManager.getInstance().saveCacheStr(DataCacheManager.CHANNEL_DATA,
				"[{\"chid\":\"1\",\"title\":\"新闻\",\"type\":\"news\",\"typeid\":\"\"},{\"chid\":\"2\",\"title\":\"图片\",\"type\":\"image\",\"typeid\":\"\"}]");
		goOffline();
		MainActivity main = open(MainActivity.class);
		// Fewer than three channels means no tabs at all, not even More.
		assertEquals(0, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(2, MainActivity.sChannelBeanList.size());
		// and More, opened alone, lists nothing, not even its two fixed rows
		MainMoreActivity more = open(MainMoreActivity.class);
		assertEquals(0, ((ListView) more.findViewById(R.id.list)).getAdapter().getCount());
	}

	// ---- MainMoreActivity ----

	@Test
	public void moreListsTheOtherChannelsAndOpensWhatSkipRoutesTo() throws Exception {
		MainActivity main = open(MainActivity.class);
		main.getTabHost().setCurrentTab(3);
		settle();
		MainMoreActivity more = (MainMoreActivity) main.getCurrentActivity();
		// As a tab, More hides its header.
		assertEquals(View.GONE, more.findViewById(R.id.header).getVisibility());
		assertEquals(View.INVISIBLE, more.findViewById(R.id.header_btn_back).getVisibility());
		ListView list = (ListView) more.findViewById(R.id.list);
		// 13 channels less the three tabs leaves 10, plus the two fixed rows, personal centre and
		// settings, makes 12.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("特色产品", ((ChannelBean) list.getAdapter().getItem(0)).getTitle());
		assertEquals("关于本城", ((ChannelBean) list.getAdapter().getItem(9)).getTitle());
		assertEquals("个人中心", ((ChannelBean) list.getAdapter().getItem(10)).getTitle());
		assertEquals("设置", ((ChannelBean) list.getAdapter().getItem(11)).getTitle());
		clickItem(list, 1);
		// Starts from a tab's screen are recorded on the host MainActivity.
		started(main, CompanyListActivity.class, "Id", "5", "Title", "商家黄页", "TypeId", "display");
		clickItem(list, 10);
		// Logged out, the personal centre row opens the login screen with Sign "Finish".
		started(main, LoadOrRegister.class, "Sign", "Finish");
		clickItem(list, 11);
		started(main, MainSettingActivity.class);
	}

	// ---- MainHomeLifeActivity ----

	@Test
	public void lifeHomeShowsSixChannelTilesThatOpenTheirScreens() throws Exception {
		MainHomeLifeActivity life = open(MainHomeLifeActivity.class);
		// Six tiles for the first six channels.
		int[] grids = { R.id.grid1, R.id.grid2, R.id.grid3, R.id.grid4, R.id.grid5, R.id.grid6 };
		String[] titles = { "新闻资讯", "城市图片", "生活服务", "特色产品", "商家黄页", "展会活动" };
		for (int i = 0; i < 6; i++) {
			assertEquals(titles[i], text(life.findViewById(grids[i]), R.id.text));
		}
		assertTrue(mServer.getRequests().contains("img/ch_show.png"));
		// Only those six channels' images are fetched; the needs channel's image is not.
		assertFalse(mServer.getRequests().contains("img/ch_needs.png"));
		life.findViewById(R.id.grid6).findViewById(R.id.image).performClick();
		started(life, ShowListActivity.class, "Id", "6", "Title", "展会活动", "Type", "show");
		assertEquals("-5℃~6℃\n北京", text(life, R.id.TV_weather));
	}

	@Test
	public void lifeHomeBannerOpensTheAdvertPage() throws Exception {
		MainHomeLifeActivity life = open(MainHomeLifeActivity.class);
		assertTrue(mServer.getRequests().contains("Adv_List?cid=12"));
		Gallery banner = (Gallery) life.findViewById(R.id.gallery);
		// three adverts; the banner starts at 1073741823, the first one
		assertEquals(1073741823, banner.getSelectedItemPosition());
		// The position modulo 3 picks the advert: +1 is the second (id 2) and +5, 5 mod 3 = 2, the
		// third (id 3).
		clickItem(banner, 1073741823 + 1);
		started(life, WeiBoActivity.class, "Id", "2", "Title", "年终购物节", "Sign", "Advertisement");
		clickItem(banner, 1073741823 + 5);
		started(life, WeiBoActivity.class, "Id", "3", "Title", "新春灯会");
	}

	@Test
	public void lifeBannerOpensTheAdvertItShowsWhileTheServersAdvertsLoad() throws Exception {
		// the last run's two adverts in the cache; the server has three others now
		DataCacheManager.getInstance().saveCacheStr(DataCacheManager.ADVERTISING_DATA,
				"[{\"id\":\"8\",\"title\":\"北京冬季庙会\"},{\"id\":\"9\",\"title\":\"北京地铁新线开通\"}]");
		// the task threads wait until the screen is up
		CountDownLatch up = new CountDownLatch(1);
		// Three high-priority tasks block on the latch, keeping the task threads busy so the
		// server's adverts cannot load before the screen is up.
		for (int i = 0; i < 3; i++) {
			TaskManager.getInstance().submit(new Task(Task.TASK_PRIORITY_HIGH) {
				@Override
				protected void doTask() {
					try {
						up.await();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		MainHomeLifeActivity life = Robolectric.buildActivity(MainHomeLifeActivity.class).setup().get();
		Gallery banner = (Gallery) life.findViewById(R.id.gallery);
		up.countDown();
		// the UI thread's messages, one at a time, until the cached adverts show
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs the main looper one message at a time until the cached adverts reach the banner,
		// sleeping 10 ms only when it is idle, for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; banner.getAdapter().getCount() == 0
				&& System.currentTimeMillis() < end; Thread.sleep(main.isIdle() ? 10 : 0)) {
			main.runOneTask();
		}
		// the server's reply is in (and cached) while the banner still shows the cached adverts
		Path cached = Paths.get(CacheFileUtils.getCacheStrPath(DataCacheManager.ADVERTISING_DATA));
		// Polls the cache file until the server's reply has been written, for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& !new String(Files.readAllBytes(cached)).contains("新春灯会");) {
			Thread.sleep(10);
		}
		// With two cached adverts the start position maps to the second (1073741823 mod 2 = 1), id
		// 9.
		clickItem(banner, banner.getSelectedItemPosition());
		started(life, WeiBoActivity.class, "Id", "9", "Title", "北京地铁新线开通");
		// Lets the server's three adverts replace the cached two; the same position now maps to
		// the first, id 1.
		settle();
		clickItem(banner, banner.getSelectedItemPosition());
		started(life, WeiBoActivity.class, "Id", "1", "Title", "欢迎来到本城");
	}

	@Test
	public void homeScreensKeepTheDisplayDensity() throws Exception {
		int dpi = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi;
		open(MainHomeLifeActivity.class);
		assertEquals(dpi, DensityUtil.densityDpi);
		// Zeroing it shows that the hand home sets the density again on its own.
		DensityUtil.densityDpi = 0;
		open(MainHomeHandActivity.class);
		assertEquals(dpi, DensityUtil.densityDpi);
	}

	@Test
	public void lifeHomeSettingsAndPersonalButtons() throws Exception {
		MainHomeLifeActivity life = open(MainHomeLifeActivity.class);
		life.findViewById(R.id.btn_settings).performClick();
		started(life, MainSettingActivity.class);
		life.findViewById(R.id.btn_personal).performClick();
		// Logged out, the personal button opens the login screen with Sign "PersonalCenter".
		started(life, LoadOrRegister.class, "Sign", "PersonalCenter");
		User.sUserId = "1";
		life.findViewById(R.id.btn_personal).performClick();
		// Logged in, it opens the personal centre with no Sign.
		assertFalse(started(life, MainPersonalCenterActivity.class).hasExtra("Sign"));
	}

	// ---- MainHomeHandActivity ----

	@Test
	public void handHomeHasAPagePerChannelWithTheTitleGallery() throws Exception {
		MainHomeHandActivity hand = open(MainHomeHandActivity.class);
		ViewPager pager = (ViewPager) hand.findViewById(R.id.viewPager);
		Gallery titles = (Gallery) hand.findViewById(R.id.galleryTitle);
		// One page and one title per channel.
		assertEquals(13, pager.getAdapter().getCount());
		assertEquals(13, titles.getAdapter().getCount());
		assertEquals("新闻资讯", ((ChannelBean) titles.getAdapter().getItem(0)).getTitle());
		assertEquals("关于本城", ((ChannelBean) titles.getAdapter().getItem(12)).getTitle());
		// each page is its channel's screen, with its own header, and it loads its list
		assertEquals("新闻资讯", text(pager.getChildAt(0), R.id.header_title));
		assertTrue(mServer.getRequests().contains("News_List?id=1&size=12&page=1"));
		assertEquals("-5℃~6℃\n北京", text(hand, R.id.TV_weather));
		// Turning the pager moves the title gallery's selection to the same index.
		for (int page : new int[] { 1, 12, 5 }) {
			pager.setCurrentItem(page);
			settle();
			assertEquals(page, titles.getSelectedItemPosition());
		}
		// a tapped title turns the pager to its channel's page
		titles.setSelection(3);
		settle();
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void handHomeBuildsItsPagesOnceWhenServerDataFollowsTheCache() throws Exception {
		// Two cached channels, then the server's 13 come in.
		DataCacheManager.getInstance().saveCacheStr(DataCacheManager.CHANNEL_DATA,
				"[{\"chid\":\"1\",\"title\":\"新闻资讯\",\"type\":\"news\",\"typeid\":\"\"},"
						+ "{\"chid\":\"8\",\"title\":\"城市论坛\",\"type\":\"blog\",\"typeid\":\"\"}]");
		MainHomeHandActivity hand = open(MainHomeHandActivity.class);
		ViewPager pager = (ViewPager) hand.findViewById(R.id.viewPager);
		// The pages are built from the server's 13 channels, not the two cached ones.
		assertEquals(13, pager.getAdapter().getCount());
		assertEquals(13, ((Gallery) hand.findViewById(R.id.galleryTitle)).getAdapter().getCount());
		// the pages shown are the server's channels, not the cached ones
		List<String> shown = new ArrayList<String>();
		// Only the pages the pager has laid out are children, here the current one and its
		// neighbour.
		for (int i = 0; i < pager.getChildCount(); i++) {
			shown.add(text(pager.getChildAt(i), R.id.header_title));
		}
		assertEquals(Arrays.asList("新闻资讯", "城市图片"), shown);
	}

	@Test
	public void screensWithPagesPassPauseResumeAndDestroyToThem() throws Exception {
		// The third channel is a menu, which Skip routes to MenuActivity.
		Intent menuIntent = Skip.getSkipIntent(RuntimeEnvironment.getApplication(), channels("cid=12").get(2));
		ActivityController<?>[] screens = { Robolectric.buildActivity(MainHomeHandActivity.class).setup(),
				Robolectric.buildActivity(MenuActivity.class, menuIntent).setup() };
		settle();
		for (int i = 0; i < 2; i++) {
			// Both screens hold their pages in an mActivityManager field, read by reflection.
			LocalActivityManager manager = ReflectionHelpers.getField(screens[i].get(), "mActivityManager");
			Activity page = manager.getCurrentActivity();
			// The embedded page must follow the host through pause, resume and destroy.
			assertTrue(page.isResumed());
			screens[i].pause();
			assertFalse(page.isResumed());
			screens[i].resume();
			assertTrue(page.isResumed());
			screens[i].pause().stop().destroy();
			assertTrue(page.isDestroyed());
		}
	}

	// ---- MainHomeHandContentActivity ----

	@Test
	public void handContentListsTheChannelsUnderTheBanner() throws Exception {
		MainHomeHandContentActivity content = open(MainHomeHandContentActivity.class);
		assertTrue(mServer.getRequests().containsAll(Arrays.asList("Channel_List?cid=12", "Adv_List?cid=12")));
		ListView list = (ListView) content.findViewById(R.id.xListView);
		// Rows less headers and footers are the channels.
		assertEquals(13, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The eighth channel, id 8, is a blog.
		clickItem(list, list.getHeaderViewsCount() + 7);
		started(content, BlogListActivity.class, "Id", "8", "Title", "城市论坛");
		Gallery banner = (Gallery) content.findViewById(R.id.gallery);
		View dots = content.findViewById(R.id.pointIndicator);
		assertEquals("欢迎来到本城", text(content, R.id.advertisement_title));
		// Three adverts give three dots.
		assertEquals(3, (int) ReflectionHelpers.getField(dots, "mCount"));
		// Two past the first advert is the third, so its title shows and the dots select index 2.
		banner.setSelection(banner.getSelectedItemPosition() + 2);
		settle();
		assertEquals("新春灯会", text(content, R.id.advertisement_title));
		assertEquals(2, (int) ReflectionHelpers.getField(dots, "mSelection"));
		clickItem(banner, banner.getSelectedItemPosition());
		started(content, WeiBoActivity.class, "Id", "3", "Title", "新春灯会", "Sign", "Advertisement");
	}

	@Test
	public void handContentStillAsksTheServerPastACutOffCache() throws Exception {
		// Cut-off JSON in both caches must not stop the screen from asking the server.
		DataCacheManager.getInstance().saveCacheStr(DataCacheManager.CHANNEL_DATA, "[{\"chid\":\"1\",\"title\":\"新闻");
		DataCacheManager.getInstance().saveCacheStr(DataCacheManager.ADVERTISING_DATA, "[{\"id\":\"1\",\"title\":");
		MainHomeHandContentActivity content = open(MainHomeHandContentActivity.class);
		ListView list = (ListView) content.findViewById(R.id.xListView);
		assertEquals(13, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The server's first advert shows despite the broken cache.
		assertEquals("欢迎来到本城", text(content, R.id.advertisement_title));
	}

	// ---- CityListActivity, CityHomeActivity ----

	@Test
	public void cityStartLoadsTheCitiesAndTheCityHomeShowsItsChannelsAndAdverts() throws Exception {
		// CityListActivity.CITY_TYPE_INTERNATIONAL is sent as type=1 in City_List.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CityStartActivity.class)
				.putExtra("CityType", CityListActivity.CITY_TYPE_INTERNATIONAL).putExtra("Title", "城市");
		CityStartActivity start = open(intent);
		// The start screen loads, starts the city list, then finishes.
		waitFor(start::isFinishing);
		assertTrue(mServer.getRequests().containsAll(Arrays.asList("City_List?cid=12&type=1", "Channel_List?cid=12")));
		CityListActivity cities = open(started(start, CityListActivity.class, "CityType", "1", "Title", "城市"));
		ListView list = (ListView) cities.findViewById(R.id.xListView);
		assertEquals("城市", text(cities, R.id.header_title));
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The second city, 纽约.
		clickItem(list, list.getHeaderViewsCount() + 1);
		Intent city = started(cities, CityHomeActivity.class, "Title", "纽约", "Area", "纽约");

		CityHomeActivity home = open(city);
		assertEquals("纽约", text(home, R.id.header_title));
		// The city home asks for adverts of its area only.
		assertTrue(mServer.getRequests().contains("Adv_List?cid=12&area=%E7%BA%BD%E7%BA%A6"));
		assertEquals("纽约新年倒数", text(home, R.id.advertisement_title));
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		// 13 channels fill three pages, the last holding only the thirteenth.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		settle();
		GridView last = (GridView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.channelGrid);
		assertEquals(1, last.getAdapter().getCount());
		clickItem(last, 0);
		// A txt/link channel gets its page URL as Content.
		started(home, WeiBoActivity.class, "Id", "13", "Title", "关于本城", "TypeId", "link",
				"Content", mServer.getBaseUrl() + "Adv_Page?id=1");
		Gallery banner = (Gallery) home.findViewById(R.id.gallery);
		clickItem(banner, banner.getSelectedItemPosition());
		started(home, WeiBoActivity.class, "Id", "13", "Title", "纽约新年倒数", "Sign", "Advertisement");
		home.findViewById(R.id.header_btn_back).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void cityStartSaysSoWhenTheLoadFails() throws Exception {
		NETWORK_CONST.port_serve = mServer.getBaseUrl() + "gone/";	// every path answers 404
		CityStartActivity start = open(new Intent(RuntimeEnvironment.getApplication(), CityStartActivity.class));
		waitFor(start::isFinishing);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.get_data_fail), ShadowToast.getTextOfLatestToast());
		// After a failed load the start screen starts nothing.
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void homeScreensShowNothingForAnEmptyOrFailedReply() throws Exception {
		// no cache and no server
		goOffline();
		MainHomeLifeActivity life = open(MainHomeLifeActivity.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.waiting_no_net), ShadowToast.getTextOfLatestToast());
		// No cache and no server: the tiles have no titles and the banner is empty.
		assertEquals("", text(life.findViewById(R.id.grid1), R.id.text));
		assertEquals(0, ((Gallery) life.findViewById(R.id.gallery)).getAdapter().getCount());
		MainHomeHandContentActivity content = open(MainHomeHandContentActivity.class);
		ListView list = (ListView) content.findViewById(R.id.xListView);
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		MainHomeHandActivity hand = open(MainHomeHandActivity.class);
		// The hand home sets no adapter on its pager without channels.
		assertNull(((ViewPager) hand.findViewById(R.id.viewPager)).getAdapter());
		assertEquals(0, ((Gallery) hand.findViewById(R.id.galleryTitle)).getAdapter().getCount());
		// 广州 has no adverts: the reply is "[]"
		NETWORK_CONST.port_serve = mServer.getBaseUrl();
		// An empty static channel list leaves the city home with no channels of its own.
		CityHomeActivity.sChannelBeanList = new ArrayList<ChannelBean>();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CityHomeActivity.class)
				.putExtra("Title", "广州").putExtra("Area", "广州");
		CityHomeActivity city = open(intent);
		assertTrue(mServer.getRequests().contains("Adv_List?cid=12&area=%E5%B9%BF%E5%B7%9E"));
		// An empty advert list leaves an empty banner and no title.
		assertEquals(0, ((Gallery) city.findViewById(R.id.gallery)).getAdapter().getCount());
		assertEquals("", text(city, R.id.advertisement_title));
		// without adverts in the build, the channel home asks for none
		CONST.HAS_ADVERTISEMENT = false;
		open(MainHomeHandContentActivity.class);
		assertTrue(mServer.getRequests().contains("Channel_List?cid=12"));
		assertFalse(mServer.getRequests().contains("Adv_List?cid=12"));
	}

	// ---- push, back ----

	@Test
	public void pushStartsOnTheHomeScreensWhenHasNotificationIsSet() throws Exception {
		open(MainHomeLifeActivity.class);
		// With HAS_NOTIFICATION off, nothing is logged under ServiceManager.
		assertTrue(ShadowLog.getLogsForTag("ServiceManager").isEmpty());
		CONST.HAS_NOTIFICATION = true;
		open(MainActivity.class);
		open(MainHomeLifeActivity.class);
		open(MainHomeHandActivity.class);
		// With it on, each of the three home screens logs one push start.
		assertEquals(3, ShadowLog.getLogsForTag("ServiceManager").size());
		assertTrue(ShadowLog.getLogsForTag("ServiceManager").get(0).msg.startsWith("push stand-in started"));
		goOffline();
		open(MainActivity.class);
		// Offline, MainActivity starts no push, so the count stays at 3.
		assertEquals(3, ShadowLog.getLogsForTag("ServiceManager").size());
	}

	@Test
	public void backAsksBeforeQuittingWhereTheCodeShowsTheDialog() throws Exception {
		MainActivity main = open(MainActivity.class);
		main.getTabHost().setCurrentTab(3);
		settle();
		// The life home, the channel list and More inside a tab all ask before quitting.
		Activity[] asking = { open(MainHomeLifeActivity.class), open(MainHomeHandContentActivity.class),
				main.getCurrentActivity() };
		for (Activity activity : asking) {
			back(activity);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.isQuit), shadowOf(dialog).getMessage());
			// The neutral button closes the dialog and the screen stays.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			assertFalse(activity.isFinishing());
			back(activity);
			// The positive button finishes the screen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		}
		// no dialog: More on its own, and the hand home
		Intent alone = new Intent(RuntimeEnvironment.getApplication(), MainMoreActivity.class);
		for (Activity activity : new Activity[] { open(alone), open(MainHomeHandActivity.class) }) {
			// Resetting means any dialog found afterwards came from this back press.
			ShadowAlertDialog.reset();
			back(activity);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertTrue(activity.isFinishing());
		}
	}

	// ---- Skip ----

	@Test
	public void skipRoutesEachTypeToItsScreen() {
		// Each row is type, typeid, needs type or null, and the screen Skip must pick.
		Object[][] routes = {
				{ "menu", "list", null, ColumnClassification.class },
				{ "menu", "listall", null, ColumnClassification.class },
				{ "menu", "", null, MenuActivity.class },
				{ "image", "default", null, ImageListActivity.class },
				{ "company", "display", null, CompanyListActivity.class },
				{ "company", "", null, ImageListActivity.class },
				{ "news", "", null, NewsListActivity.class },
				{ "blog", "", null, BlogListActivity.class },
				{ "txt", "weather", null, WeatherActivity.class },
				{ "txt", "link", null, WeiBoActivity.class },
				{ "product", "", null, ImageListActivity.class },
				{ "group", "", null, ImageListActivity.class },
				{ "show", "", null, ShowListActivity.class },
				{ "needs", "", null, MenuActivity.class },
				{ "needs", "", "publish", NeedsPublishActivity.class },
				{ "needs", "", "supply", NeedsListActivity.class },
				{ "fixedmenu", "", null, ImageListActivity.class },
				{ "custom", "settings", null, MainSettingActivity.class },
				{ "custom", "personal", null, LoadOrRegister.class },
				{ "custom", "other", null, LoadOrRegister.class },
				{ "unknown", "", null, ImageListActivity.class } };
		Context context = RuntimeEnvironment.getApplication();
		for (Object[] route : routes) {
			// A fresh bean per row, since the setters change it.
			ChannelBean channel = bean("{\"chid\":\"7\",\"title\":\"T\",\"content\":\"C\",\"area\":\"A\"}");
			channel.setType((String) route[0]);
			channel.setTypeid((String) route[1]);
			if (route[2] != null) {
				channel.setNeedsType((String) route[2]);
			}
			Intent intent = Skip.getSkipIntent(context, channel);
			String what = Arrays.toString(route);
			assertEquals(what, ((Class<?>) route[3]).getName(), intent.getComponent().getClassName());
			assertEquals(what, Arrays.asList(route[0], route[1], "7", "T", "A"), Arrays.asList(intent.getStringExtra("Type"),
					intent.getStringExtra("TypeId"), intent.getStringExtra("Id"), intent.getStringExtra("Title"),
					intent.getStringExtra("Area")));
			// Only a txt channel of typeid link carries Content.
			assertEquals(what, route[0].equals("txt") && route[1].equals("link"), intent.hasExtra("Content"));
			// Only needs channels carry NeedsType.
			assertEquals(what, route[0].equals("needs"), intent.hasExtra("NeedsType"));
			// Only the logged-out personal route gets Sign "Finish"; other custom typeids open the
			// login screen without one.
			assertEquals(what, route[1].equals("personal") ? "Finish" : null, intent.getStringExtra("Sign"));
		}
		// logged in, the personal centre itself, with no Sign
		User.sUserId = "1";
		Intent intent = Skip.getSkipIntent(context, bean("{\"type\":\"custom\",\"typeid\":\"personal\"}"));
		assertEquals(MainPersonalCenterActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.hasExtra("Sign"));
		// the caller's area wins over the channel's
		assertEquals("B", Skip.getSkipIntent(context, bean("{\"type\":\"news\",\"area\":\"A\"}"), "B").getStringExtra("Area"));
	}
}
