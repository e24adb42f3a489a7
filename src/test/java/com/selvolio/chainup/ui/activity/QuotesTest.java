/*
 * Runs the Quotes tab of NewMainActivity against the test server and its push socket. It covers
 * the adverts and notice line, the pages for favourites and each market, and live tickers that
 * stop while the screen is paused. It also covers adding a favourite with search in
 * CoinMapActivity, the notice list, and a pair's detail screen, whose buy button hands the pair to
 * the trade tab. Setup waits for SymbolManager to hold the market list and empties the favourites
 * before building the activity, so every test starts from the same tabs.
 */
package com.selvolio.chainup.ui.activity;

import static com.selvolio.chainup.TestSupport.laidOut;
import static com.selvolio.chainup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvolio.chainup.R;
import com.selvolio.chainup.TestSupport;
import com.selvolio.chainup.bean.QuotesData;
import com.selvolio.chainup.bean.coin.CoinMapBean;
import com.selvolio.chainup.bean.market.MarketImgBean;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.ui.adapter.CoinMapAdapter;
import com.selvolio.chainup.ui.fragment.MarketDetailFragment;
import com.selvolio.chainup.ui.fragment.TransactionFragment;
import com.selvolio.chainup.ui.newi.ItemDetailActivity;
import com.selvolio.chainup.ui.newi.NoticeActivity;
import com.selvolio.chainup.ui.newi.main1.NewMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QuotesTest {
    private SymbolManager symbols;
    private ActivityController<NewMainActivity> controller;
    private NewMainActivity main;
    /**
     * The Quotes fragment's root view, read once after setup; page and row look up their views
     * under it.
     */
    private View quotes;

    /** The app as a phone shows it after the splash: no favourites, the Quotes tab. */
    @Before
    public void openQuotesTab() throws Exception {
        TestSupport.startServer();
        symbols = SymbolManager.Companion.getInstance();
        // The market list is loaded asynchronously, so the looper is pumped until getMarket is
        // non-null before the screen is built.
        waitFor(() -> symbols.getMarket() != null);
        // With no favourites, page 0 shows its empty view and the pager opens on page 1.
        symbols.saveLikes(new ArrayList<>());
        controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        main = controller.get();
        quotes = main.getMarketFragment().getView();
    }

    private MarketDetailFragment page(int index) {
        ViewPager pager = quotes.findViewById(R.id.vp_market);
        // Page 0 is favourites; pages from 1 onwards are the markets, in the order of their tab
        // titles.
        return (MarketDetailFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static RecyclerView.ViewHolder row(View root, int list, int position) {
        // Laying the list out is what makes RecyclerView bind rows, so
        // findViewHolderForAdapterPosition can return a holder rather than null.
        RecyclerView rv = laidOut(root.findViewById(list));
        return rv.findViewHolderForAdapterPosition(position);
    }

    private static HashSet<String> names(List<?> items) {
        HashSet<String> names = new HashSet<>();
        // Items must be CoinMapBean or QuotesData.Tick, or the cast fails. Names go into a set, so
        // order and repeats do not matter.
        for (Object o : items) names.add(o instanceof CoinMapBean ? ((CoinMapBean) o).getName() : ((QuotesData.Tick) o).getName());
        return names;
    }

    private static void rose(QuotesData.Tick tick, String rose) {
        // Copies the tick through Gson with only rose changed and passes the copy to updateTick,
        // so the change goes through the same update method the row data uses.
        JsonObject changed = new Gson().toJsonTree(tick).getAsJsonObject();
        changed.addProperty("rose", rose);
        tick.updateTick(new Gson().fromJson(changed, QuotesData.Tick.class));
    }

    @Test
    public void quotesTabShowsAdvertsNoticeAndLiveMarkets() throws Exception {
        BGABanner banner = quotes.findViewById(R.id.banner_guide_content);
        TextView notice = quotes.findViewById(R.id.notice_tv);
        MarketImgBean imgs = HttpClient.Companion.getInstance().marketImgs().blockingFirst().getData();
        // The banner count and notice text fill in once the screen's own requests return. The
        // expected values come from a separate call to the same endpoint.
        waitFor(() -> banner.getItemCount() == imgs.getCmsAdvertList().size() && notice.length() > 0);
        assertEquals(imgs.getNoticeInfo().getTitle(), notice.getText().toString());

        // a tap opens the advert in the in-app browser, a t.me link outside
        HashSet<Integer> tapped = new HashSet<>();
        // Each pass records the current page, taps it, checks where the tap led, and moves the
        // pager on by one. The set's final size shows every advert was reached.
        for (int k = 0; k < imgs.getCmsAdvertList().size(); k++) {
            Thread.sleep(1100);   // the banner drops a second tap within a second
            int at = banner.getCurrentItem();
            tapped.add(at);
            // The tap waits until the current page has a click listener attached.
            waitFor(() -> banner.getItemView(at).hasOnClickListeners());
            banner.getItemView(at).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            String url = imgs.getCmsAdvertList().get(at).getHttpUrl();
            if (url.contains("t.me")) assertEquals(Uri.parse(url), opened.getData());
            else assertEquals(url, opened.getStringExtra("url"));
            // Positions come from getCurrentItem rather than from k, so the tapped advert is
            // always the one on screen.
            banner.getViewPager().setCurrentItem(banner.getViewPager().getCurrentItem() + 1, false);
        }
        assertEquals(imgs.getCmsAdvertList().size(), tapped.size());

        // favourites first, then the markets; with no favourite the first market is shown
        TabLayout tabs = quotes.findViewById(R.id.tl_market);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // The favourites title is put in front of the market names to match the tab order; this
        // needs getMarketName to return a list that accepts add.
        List<String> expected = symbols.getMarketName();
        expected.add(0, main.getString(R.string.title_favorite));
        assertEquals(expected, titles);
        // The current item is page 1, the first market, because favourites are empty.
        assertEquals(1, ((ViewPager) quotes.findViewById(R.id.vp_market)).getCurrentItem());

        // each market's rows are the tickers the socket pushes for its pairs
        for (int i = 1; i < titles.size(); i++) {
            MarketDetailFragment market = page(i);
            HashSet<String> pairs = names(symbols.getCoinMapByMarket(titles.get(i)));
            // A page is complete when the names of its pushed tickers equal the names of that
            // market's pairs. Checking the adapter count afterwards rules out duplicate rows.
            waitFor(() -> names(market.getTickList()).equals(pairs));
            assertEquals(pairs.size(), market.getAdapter().getData().size());
        }
        QuotesData.Tick tick = page(1).getTickList().get(0);
        // close is a decimal string; parsing it also fails the test on an empty or malformed
        // value.
        assertTrue(Double.parseDouble(tick.getClose()) > 0);

        // a paused screen's markets get no pushes; resumed, they get them again
        MarketDetailFragment market = page(1);
        // After pause, idle runs pushes already posted, so only a later push could refill the
        // cleared list during the three seconds of pumping.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        market.getTickList().clear();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(market.getTickList().isEmpty());
        controller.resume();
        // After resume, the same fragment object must start receiving pushes again.
        waitFor(() -> !market.getTickList().isEmpty());
    }

    @Test
    public void addedFavouriteShowsInFavouritesAndSearchFilters() throws Exception {
        MarketDetailFragment favourites = page(0);
        // With favourites empty, page 0 shows its empty view, whose add link starts
        // CoinMapActivity.
        favourites.getAdapter().getEmptyView().findViewById(R.id.tv_add_like).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("add_coin_map", intent.getStringExtra("type"));
        // The main screen is paused while the coin list is open, and the final check relies on
        // resume to pick up the new favourite.
        controller.pause();
        CoinMapActivity coins = Robolectric.buildActivity(CoinMapActivity.class, intent).setup().get();
        CoinMapAdapter adapter = (CoinMapAdapter) ((RecyclerView) coins.findViewById(R.id.rv_coin_map)).getAdapter();
        int all = adapter.getData().size();

        ((EditText) coins.findViewById(R.id.et_search)).setText(" ETH ");
        // The filtered list is polled until it is non-empty and smaller than the full list. Every
        // match must contain lowercase eth, so the spaces and capitals in the query must not block
        // matches.
        waitFor(() -> adapter.getData().size() > 0 && adapter.getData().size() < all);
        for (CoinMapBean bean : adapter.getData()) assertTrue(bean.getSymbol().contains("eth"));

        // Index 1 of the filtered data is also position 1 of the laid-out list, so pick is the
        // pair whose button is tapped.
        CoinMapBean pick = adapter.getData().get(1);
        View add = row(coins.getWindow().getDecorView(), R.id.rv_coin_map, 1).itemView.findViewById(R.id.tv_add_coin);
        add.performClick();
        add.performClick();   // a second tap takes it out again
        assertFalse(symbols.getLikes().contains(pick));
        add.performClick();
        // After add, remove and add again, exactly one favourite remains, and the button offers to
        // cancel it.
        assertEquals(1, symbols.getLikes().size());
        assertEquals(coins.getString(R.string.cancel_add), ((TextView) add).getText().toString());

        coins.finish();
        controller.resume();
        waitFor(() -> names(favourites.getTickList()).contains(pick.getName()));
        // Only the one added pair appears, so no other pair has been put into favourites.
        assertEquals(1, favourites.getAdapter().getData().size());
    }

    @Test
    public void noticeLineListsNoticesAndOpensOne() throws Exception {
        // Waits for the notice text, so the tap acts on a loaded line.
        waitFor(() -> ((TextView) quotes.findViewById(R.id.notice_tv)).length() > 0);
        quotes.findViewById(R.id.notice_ll).performClick();
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        List<MarketImgBean.Notice> server = HttpClient.Companion.getInstance().noticeList().blockingFirst().getData();
        // The list loads asynchronously; it is complete when its size equals a direct fetch of the
        // same list.
        waitFor(() -> notices.getList().size() == server.size());

        RecyclerView.ViewHolder second = row(notices.getWindow().getDecorView(), R.id.rv_notice, 1);
        assertEquals(server.get(1).getTitle(), ((TextView) second.itemView.findViewById(R.id.tv_title)).getText().toString());
        second.itemView.performClick();
        Intent next = shadowOf(notices).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), next.getComponent().getClassName());
        // The notice's content travels in the html_url extra, flagged by is_notice. Building
        // ItemDetailActivity from that intent checks that it starts without throwing.
        assertEquals(server.get(1).getContent(), next.getStringExtra("html_url"));
        assertTrue(next.getBooleanExtra("is_notice", false));
        Robolectric.buildActivity(ItemDetailActivity.class, next).setup();
    }

    @Test
    public void marketRowOpensPairDetailAndBuyOpensTrade() throws Exception {
        MarketDetailFragment market = page(1);
        waitFor(() -> !market.getTickList().isEmpty());
        QuotesData.Tick tick = (QuotesData.Tick) market.getAdapter().getData().get(0);
        // a row whose pair went from rising to unchanged loses the rising badge
        for (Object each : market.getAdapter().getData()) rose((QuotesData.Tick) each, "0.05");
        market.getAdapter().notifyDataSetChanged();
        // Every row is first set rising and laid out, so row 0 has been bound with the rising look
        // before it changes to 0 and is bound again.
        laidOut(market.getView().findViewById(R.id.rv_market_detail));
        rose(tick, "0");
        market.getAdapter().notifyDataSetChanged();
        Drawable badge = row(market.getView(), R.id.rv_market_detail, 0).itemView.findViewById(R.id.tv_rose).getBackground();
        // The background must be a plain ColorDrawable in the gray colour; any other drawable
        // fails.
        assertTrue(badge instanceof ColorDrawable && ((ColorDrawable) badge).getColor() == main.getResources().getColor(R.color.gray));
        row(market.getView(), R.id.rv_market_detail, 0).itemView.performClick();
        // The row starts the detail screen for a result with request code 0. The test answers that
        // request at the end to reach the trade tab.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        QuotesDetailActivity detail = Robolectric.buildActivity(QuotesDetailActivity.class, started.intent).setup().get();
        assertEquals(tick.getSymbol(), detail.getSymbol());
        // K-lines, trades, depth and the close price arrive separately, so all four are polled
        // together.
        waitFor(() -> !detail.getKLines().isEmpty() && !detail.getTrades().isEmpty() && !detail.getDepthRows().isEmpty()
                && ((TextView) detail.findViewById(R.id.tv_close)).length() > 0);

        // trades newest first; depth asks above bids, prices falling all the way down
        for (int i = 1; i < detail.getTrades().size(); i++)
            assertTrue(Long.parseLong(detail.getTrades().get(i - 1).getTs()) >= Long.parseLong(detail.getTrades().get(i).getTs()));
        List<JsonArray> depth = detail.getDepthRows();
        // Compares the price in column 0 of each row. Prices must fall strictly from the top ask
        // to the last bid, so equal prices in adjacent rows fail.
        for (int i = 1; i < depth.size(); i++) assertTrue(depth.get(i - 1).get(0).getAsDouble() > depth.get(i).get(0).getAsDouble());
        // one candle a K-line, drawn through the app's renderer
        View chart = detail.findViewById(R.id.kline_chart);
        // The first candle data set must hold exactly one entry per K-line.
        assertEquals(detail.getKLines().size(),
                ((com.github.mikephil.charting.charts.CandleStickChart) chart).getCandleData().getDataSets().get(0).getEntryCount());
        chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 480, 300);
        // Drawing into an offscreen bitmap runs the chart's renderer for real; this step passes as
        // long as nothing throws.
        chart.draw(new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888)));

        ((TabLayout) detail.findViewById(R.id.tl_period)).getTabAt(1).select();
        assertEquals("5min", detail.getTime());
        waitFor(() -> detail.getKLines().size() > 1);
        long step = detail.getKLines().get(1).id - detail.getKLines().get(0).id;
        // Adjacent ids must rise by a multiple of 300 for the five-minute period. For example, ids
        // 600 and 900 give a step of 300 and pass, while 600 and 660 give 60 and fail.
        assertTrue(step > 0 && step % 300 == 0);

        // Buy must store the pair and the buy side in SymbolManager, set RESULT_OK and finish the
        // detail screen.
        detail.findViewById(R.id.btn_buy).performClick();
        assertEquals(tick.getSymbol(), symbols.getTradeSymbol());
        assertEquals(TransactionFragment.TYPE_BUY, symbols.getTradeSide());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());

        // The two activities were built separately, so the result is delivered by hand. The main
        // screen must then select bottom item 1 and show the pair's name in the trade fragment.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(1, ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation_bar_container)).getCurrentItem());
        TransactionFragment trade = main.getTransactionFragment();
        waitFor(() -> trade.isVisible() && tick.getName().equals(
                ((TextView) trade.getView().findViewById(R.id.tv_coin_map_name)).getText().toString()));
    }
}
