package com.selvolio.chainup.ui.activity;

import static com.selvolio.chainup.ui.fragment.TransactionFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.coin.CoinMapBean;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.stub.StubServers;
import com.selvolio.chainup.ui.adapter.CoinMapAdapter;
import com.selvolio.chainup.ui.newi.ItemDetailActivity;
import com.selvolio.chainup.ui.newi.NoticeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuotesTest {

    @Before
    public void servers() throws Exception {
        StubServers.start();
        waitFor(() -> SymbolManager.Companion.getInstance().getMarket() != null);
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    @Test
    public void pairDetailShowsMarketAndHandsPairToTrade() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuotesDetailActivity.class)
                .putExtra("symbol", "btcusdt").putExtra("name", "BTC/USDT");
        QuotesDetailActivity detail = Robolectric.buildActivity(QuotesDetailActivity.class, intent).setup().get();
        waitFor(() -> !detail.getKLines().isEmpty() && !detail.getTrades().isEmpty() && !detail.getDepthRows().isEmpty()
                && ((TextView) detail.findViewById(R.id.tv_close)).length() > 0);
        for (int i = 1; i < detail.getTrades().size(); i++)
            assertTrue(Long.parseLong(detail.getTrades().get(i - 1).getTs()) >= Long.parseLong(detail.getTrades().get(i).getTs()));
        View chart = detail.findViewById(R.id.kline_chart);
        chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 480, 300);
        chart.draw(new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888)));

        TabLayout periods = detail.findViewById(R.id.tl_period);
        periods.getTabAt(1).select();
        assertEquals("5min", detail.getTime());
        waitFor(() -> !detail.getKLines().isEmpty());
        long step = detail.getKLines().size() > 1 ? detail.getKLines().get(1).id - detail.getKLines().get(0).id : 300;
        assertEquals(0, step % 300);

        detail.findViewById(R.id.btn_sell).performClick();
        assertEquals("btcusdt", SymbolManager.Companion.getInstance().getTradeSymbol());
        assertEquals(1, SymbolManager.Companion.getInstance().getTradeSide());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void searchFiltersPairsAndAddTogglesFavourite() throws Exception {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        SymbolManager.Companion.getInstance().saveLikes(new java.util.ArrayList<>());
        CoinMapActivity.Companion.enter2(context, "add_coin_map");
        Intent started = shadowOf(context).getNextStartedActivity();
        CoinMapActivity activity = Robolectric.buildActivity(CoinMapActivity.class, started).setup().get();
        RecyclerView rv = laidOut(activity, R.id.rv_coin_map);
        CoinMapAdapter adapter = (CoinMapAdapter) rv.getAdapter();
        int total = adapter.getData().size();
        CoinMapBean first = adapter.getData().get(0);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_add_coin).performClick();
        assertTrue(SymbolManager.Companion.getInstance().getLikes().contains(first));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_add_coin).performClick();
        assertFalse(SymbolManager.Companion.getInstance().getLikes().contains(first));

        ((EditText) activity.findViewById(R.id.et_search)).setText("eth");
        waitFor(() -> adapter.getData().size() > 0 && adapter.getData().size() < total);
        for (CoinMapBean bean : adapter.getData()) assertTrue(bean.getSymbol().contains("eth"));
    }

    @Test
    public void noticeOpensItsDetail() throws Exception {
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        waitFor(() -> ((NoticeActivity.NoticeAdapter) ((RecyclerView) activity.findViewById(R.id.rv_notice)).getAdapter()).getData().size() > 0);
        RecyclerView rv = laidOut(activity, R.id.rv_notice);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getList().get(0).getContent(), next.getStringExtra("html_url"));
        assertTrue(next.getBooleanExtra("is_notice", false));
    }
}
