/*
 * Builds each list adapter from beans that Gson parses out of JSON, asks it for a row through
 * getView with a ListView parent, and checks the texts, tags or layout the row shows. Some tests
 * pass an earlier row back as convertView, so recycling must overwrite every field rather than
 * keep the last bean's values. getItem is checked with assertSame, so the adapter must hand back
 * the caller's own bean object.
 */
package tsou.activity.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tsou.bean.BBSMessageListBean;
import tsou.bean.BlogBean;
import tsou.bean.ChannelBean;
import tsou.bean.CompanyImageBean;
import tsou.bean.GrabbleHoodBean;
import tsou.bean.ImageListBean;
import tsou.bean.NeedsBean;
import tsou.bean.NewsListBean;

import beldalia.android.tsou.activity.R;

/**
 * Each adapter's row shows its bean's fields. Beans have only getters, so they come from JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	/**
	 * The ListView below serves only as the parent that rows are inflated against.
	 */
	private Context mContext = RuntimeEnvironment.getApplication();
	private ViewGroup mParent = new ListView(mContext);

	/**
	 * Gson sets fields directly, which is how beans with only getters get their values. Its
	 * default lenient parsing accepts the single quotes and unquoted keys used in these strings.
	 */
	private static <T> List<T> beans(Class<T> type, String... json) {
		List<T> list = new ArrayList<T>();
		for (String s : json) {
			list.add(new Gson().fromJson(s, type));
		}
		return list;
	}

	private View row(BaseAdapter adapter, int position) {
		// A null convertView makes the adapter build a fresh row.
		return adapter.getView(position, null, mParent);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void faceGridGivesEachFaceItsDrawableAndCode() {
		GridViewFaceAdapter adapter = new GridViewFaceAdapter(mContext);
		// The face grid has 106 entries, checked at both ends. The item id is the drawable
		// resource, and the row's tag is the face code in brackets.
		assertEquals(106, adapter.getCount());
		assertEquals(R.drawable.f001, adapter.getItemId(0));
		assertEquals("[f001]", row(adapter, 0).getTag().toString());
		assertEquals(R.drawable.f106, adapter.getItemId(105));
		assertEquals("[f106]", row(adapter, 105).getTag().toString());
	}

	@Test
	public void tabGalleryShowsTitlesFromItsOwnCopy() {
		TabGalleryAdapter adapter = new TabGalleryAdapter();
		List<ChannelBean> list = beans(ChannelBean.class, "{title:'News'}");
		adapter.setData(list);
		// Clearing the caller's list after setData must not empty the adapter, so setData has to
		// keep its own copy.
		list.clear();	// the caller refills its list on a worker thread
		assertEquals("News", ((TextView) row(adapter, 0)).getText().toString());
	}

	@Test
	public void newsRowShowsTitleTimeAndDescription() {
		NewsListAdapter adapter = new NewsListAdapter();
		List<NewsListBean> list = beans(NewsListBean.class, "{iid:'7',title:'Flood',des:'River up',regtime:'2024-05-01'}");
		adapter.addData(list);
		View row = row(adapter, 0);
		assertEquals("Flood", text(row, R.id.title));
		assertEquals("2024-05-01", text(row, R.id.time));
		assertEquals("River up", text(row, R.id.description));
		assertSame(list.get(0), adapter.getItem(0));
	}

	@Test
	public void needsRowShowsTitleContentAndTime() {
		NeedsListAdapter adapter = new NeedsListAdapter();
		List<NeedsBean> list = beans(NeedsBean.class, "{id:'3',title:'Bike',content:'Blue, cheap',tel:'555',regtime:'2024-05-02'}");
		adapter.addData(list);
		View row = row(adapter, 0);
		assertEquals("Bike", text(row, R.id.title));
		assertEquals("Blue, cheap", text(row, R.id.description));
		assertEquals("2024-05-02", text(row, R.id.time));
		assertSame(list.get(0), adapter.getItem(0));
	}

	@Test
	public void defaultImageRowHoldsOneBean() {
		ImageListDefaultAdapter adapter = new ImageListDefaultAdapter(mContext);
		List<ImageListBean> list = beans(ImageListBean.class, "{iid:'1',title:'Bridge'}", "{iid:'2',title:'Tower'}");
		adapter.addData(list);
		assertEquals(2, adapter.getCount());
		assertEquals("Tower", text(row(adapter, 1), R.id.title));
		assertSame(list.get(1), adapter.getItem(1));
	}

	@Test
	public void columnRowsShowTitleAndDescriptionAndCopeWithTheTitleOnlyAllRow() {
		ColumnListAdapter adapter = new ColumnListAdapter();
		// A bean with only a title has no description. Its row must show an empty string even when
		// recycled from a row that showed one.
		ChannelBean all = new ChannelBean();	// as ColumnClassification builds it: title only
		all.setTitle("All");
		List<ChannelBean> list = beans(ChannelBean.class, "{title:'Parks',des:'Green places',type:'News',logo:'a.png'}");
		list.add(0, all);
		adapter.setData(list);
		View row = row(adapter, 1);
		assertEquals("Parks", text(row, R.id.channel));
		assertEquals("Green places", text(row, R.id.description));
		row = adapter.getView(0, row, mParent);	// recycled from the Parks row
		assertEquals("All", text(row, R.id.channel));
		assertEquals("", text(row, R.id.description));
		assertSame(all, adapter.getItem(0));
	}

	@Test
	public void cityRowShowsTheCityName() {
		CityListAdapter adapter = new CityListAdapter();
		List<ChannelBean> list = beans(ChannelBean.class, "{title:'Harbin'}");
		adapter.setDataList(list);
		assertEquals("Harbin", text(row(adapter, 0), R.id.item_text));
		assertSame(list.get(0), adapter.getItem(0));
	}

	@Test
	public void channelGridShowsItsSliceOfChannels() {
		ChannelGridAdapter adapter = new ChannelGridAdapter(mContext);
		List<ChannelBean> list = beans(ChannelBean.class, "{title:'A'}", "{title:'B'}", "{title:'C'}");
		// The slice runs from index 1 up to, not including, 3, giving two items. Position 0 is B,
		// and position 1 is the list's third bean.
		adapter.setData(list, 1, 3);
		assertEquals(2, adapter.getCount());
		assertEquals("B", text(row(adapter, 0), R.id.title));
		assertSame(list.get(2), adapter.getItem(1));
	}

	@Test
	public void blogRowShowsTitleAndTime() {
		BlogAdapter adapter = new BlogAdapter(mContext);
		List<BlogBean> list = beans(BlogBean.class, "{bid:'9',title:'Fishing spots',regtime:'2024-05-03',content:'x'}");
		adapter.addData(list);
		View row = row(adapter, 0);
		assertEquals("Fishing spots", text(row, R.id.list_item_title));
		assertEquals("2024-05-03", text(row, R.id.time));
		assertSame(list.get(0), adapter.getItem(0));
	}

	@Test
	public void replyRowShowsContentUserAndDate() {
		BBSMessageListAdapter adapter = new BBSMessageListAdapter();
		adapter.addData(beans(BBSMessageListBean.class, "{content:'Agreed',uid:'lina',regtime:'2024-05-04'}"));
		View row = row(adapter, 0);
		assertEquals("Agreed", text(row, R.id.bbsmessage_list_style_title));
		assertEquals("lina", text(row, R.id.bbsmessage_list_style_userName));
		assertEquals("2024-05-04", text(row, R.id.bbsmessage_list_style_date));
	}

	@Test
	public void hotWordsAreRankedFromOne() {
		GrabbleHoodAdapter adapter = new GrabbleHoodAdapter();
		adapter.setData(beans(GrabbleHoodBean.class, "{str:'Rain',click:'9'}", "{str:'Bus',click:'5'}"));
		// Ranks are the position plus one, whatever the click counts are.
		assertEquals("1", text(row(adapter, 0), R.id.hood_num));
		assertEquals("2", text(row(adapter, 1), R.id.hood_num));
	}

	@Test
	public void aRecycledPictureRowTakesItsNewBeansPriceAndHeight() {
		ImageListAdapter adapter = new ImageListAdapter(mContext,
				(WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE), "product", "", "Goods");
		// The first two beans have price2 and the last two have none.
		adapter.addData(beans(ImageListBean.class, "{title:'Shoes',price2:'399.00'}", "{title:'Bag',price2:'59.90'}",
				"{title:'Map'}", "{title:'Pen'}"));
		// The height of a freshly built row at position 1 is the reference for the recycled row
		// below.
		int unpriced = row(adapter, 1).findViewById(R.id.imageLinearLayout).getLayoutParams().height;
		// Position 1 shows Map, the third bean, so positions do not map one to one onto beans.
		// Both price fields must be emptied and the height reset.
		View row = adapter.getView(1, row(adapter, 0), mParent);	// recycled from the priced row
		assertEquals("Map", text(row, R.id.textViewList));
		assertEquals("", text(row, R.id.price));
		assertEquals("", text(row, R.id.price1));
		assertEquals(unpriced, row.findViewById(R.id.imageLinearLayout).getLayoutParams().height);
	}

	@Test
	public void aCompanyWithoutCoordinatesShowsNoDistance() {
		ImageCompanyAdapter adapter = new ImageCompanyAdapter(mContext, null);
		// The empty maplat leaves the bean without coordinates, so the distance text must stay
		// empty.
		adapter.addData(beans(CompanyImageBean.class, "{title:'Kiosk',tel:'555',maplat:'',logo:'img/k.png'}"));
		View row = row(adapter, 0);
		assertEquals("Kiosk", text(row, R.id.mainlist_title));
		assertEquals("", text(row, R.id.mainlist_range));
	}
}
