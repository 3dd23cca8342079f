/*
 * Smoke test that every screen opens and does not finish itself during setup. open(Class, extras)
 * turns alternating key and value arguments into intent extras and hands the intent to the
 * overriding open, which adds the not-finishing check after TestBase opens it. The city screens
 * get their channel list through static fields, so the test fetches the cid=12 channels and
 * assigns them before opening those screens. The channel test sends every fetched channel through
 * Skip.getSkipIntent, so each channel's target screen is opened too.
 */
package tsou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tsou.TestBase;
import tsou.bean.ChannelBean;
import tsou.bean.User;

/**
 * Opens every screen with the extras its starters give, against the stub server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestBase {
	private Activity open(Class<? extends Activity> screen, Object... extras) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// Arguments are read as key, value pairs: ("HasHeader", false) becomes a boolean extra and
		// ("Title", "1", "Area", "1") becomes two String extras. An odd count runs past the array,
		// and a value that is neither Boolean nor String fails the String cast.
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean) {
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
			}
		}
		return open(intent);
	}

	@Override
	public <T extends Activity> T open(Intent intent) throws Exception {
		T activity = super.open(intent);
		// A screen that calls finish() while it is created, for example on a missing extra, fails
		// here even though opening it threw nothing.
		assertFalse(activity.isFinishing());
		return activity;
	}

	@Test
	public void homeScreensOpen() throws Exception {
		open(MainActivity.class);
		open(MainHomeLifeActivity.class);
		open(MainHomeHandActivity.class);
		open(MainHomeHandContentActivity.class);
		open(MainMoreActivity.class, "HasHeader", false);
		open(MainSearchActivity.class);
		List<ChannelBean> cities = channels("cid=12");
		// The same cid=12 list fills both city screens' static fields, so the city screens show
		// the stub server's channels.
		CityListActivity.sCityList[0] = cities;
		open(CityListActivity.class, "Title", "城市");
		CityHomeActivity.sChannelBeanList = cities;
		open(CityHomeActivity.class, "Title", "城市", "Area", "1");
	}

	@Test
	public void everyChannelOpensItsScreen() throws Exception {
		List<ChannelBean> channels = channels("cid=12");
		// Fixing the count at 13 keeps the loop below from passing without checking anything when
		// the stub returns no channels.
		assertEquals(13, channels.size());
		for (ChannelBean channel : channels) {
			open(Skip.getSkipIntent(RuntimeEnvironment.getApplication(), channel));
		}
	}

	@Test
	public void itemAndUserScreensOpen() throws Exception {
		open(WebMessage.class, "Type", "news", "TypeId", "", "Title", "新闻", "Id", "101", "RequestStr", "News");
		open(WebMessageListActivity.class, "Id", "101", "Title", "新闻", "RequestStr", "News", "Sign", "Message");
		open(BBSMessage.class, "Id", "701", "Title", "帖子");
		open(BBSMessageList.class, "Id", "701", "Title", "帖子");
		open(BBSReport.class, "Id", "8", "Sign", "BbsReport");
		open(LoadOrRegister.class, "Sign", "Finish");
		open(MainSettingActivity.class);
		open(HelpWebActivity.class, "Id", "1");
		// Only the screens after this line see a user id; the static is not cleared again within
		// this test.
		User.sUserId = "1";
		open(MainPersonalCenterActivity.class);
		open(MyInfoActivity.class);
		open(CollectionActivity.class, "HeaderTitle", "我的收藏");
		open(MyCommentsListActivity.class, "RequestStrList", "NewsDis_Local", "Title", "我的评论", "Sign", "Message");
		open(UpdatePasswordActivity.class);
	}
}
