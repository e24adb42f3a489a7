/*
 * Checks that the order history screen lists an account's closed orders and that a row opens a
 * details screen whose deals add up to the filled volume. The test signs in a new account and
 * waits for market data. It places a resting sell with CoinMapFragmentTest.restingSell, cancels
 * that open order, then places a buy that fills, so the history should hold exactly two orders.
 * Most results are read from the adapters and from the intent the history screen starts, and only
 * the two column titles are checked as text.
 */
package com.selvolio.chainup.ui.newi;

import static com.selvolio.chainup.TestSupport.signIn;
import static com.selvolio.chainup.TestSupport.startServer;
import static com.selvolio.chainup.TestSupport.waitFor;
import static com.selvolio.chainup.TestSupport.laidOut;
import static com.selvolio.chainup.ui.fragment.CoinMapFragmentTest.restingSell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.trade.Order;
import com.selvolio.chainup.bean.trade.OrderDetailBean;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.ui.adapter.DealDetailsAdapter;
import com.selvolio.chainup.ui.adapter.HistoryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryActivityTest {

    @Test
    public void historyListsClosedOrdersAndDetailsShowTheDeals() throws Exception {
        startServer();
        // System.nanoTime makes the address unique on every run, so the account starts with no
        // orders and the history count of two holds.
        signIn("history" + System.nanoTime() + "@example.com");
        // The order calls below use the symbol, so the test polls until the symbol manager holds
        // the market list.
        waitFor(() -> SymbolManager.Companion.getInstance().getMarket() != null);
        HttpClient http = HttpClient.Companion.getInstance();
        restingSell("btcusdt");
        // The first entry of the open-order list is taken as the resting sell; blockingFirst
        // blocks until the response arrives.
        Order open = http.getNewEntrust("btcusdt").blockingFirst().getData().getOrderList().get(0);
        // Cancelling gives the history a second closed order whose status differs from the fill.
        assertTrue(http.cancelOrder(String.valueOf(open.getId()), "btcusdt").blockingFirst().isSuccess());
        // a buy above the house's asks fills at once
        assertTrue(http.createOrder("btcusdt", "BUY", 1, "80000", "0.002").blockingFirst().isSuccess());

        // opened as the open-orders screen's title button does
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderHistoryActivity.class).putExtra("symbol", "btcusdt");
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, intent).setup().get();
        RecyclerView rv = history.findViewById(R.id.rv_history);
        // The history adapter fills asynchronously, so the test polls until both orders are in.
        waitFor(() -> ((HistoryAdapter) rv.getAdapter()).getData().size() == 2);
        List<Order> shown = ((HistoryAdapter) rv.getAdapter()).getData();
        // Each status is tied to a position, so these asserts also fix the list's order; a change
        // in sorting fails here.
        assertEquals(2, shown.get(0).getStatus());
        assertEquals(4, shown.get(1).getStatus());

        // remaining and dealt volumes are amounts of the base coin
        View row = laidOut(rv).findViewHolderForAdapterPosition(0).itemView;
        // Both titles must end in the base coin of btcusdt, not the quote coin.
        assertTrue(((TextView) row.findViewById(R.id.tv_fee_title)).getText().toString().endsWith("(BTC)"));
        assertTrue(((TextView) row.findViewById(R.id.tv_deal_volume_title)).getText().toString().endsWith("(BTC)"));
        // Tapping the status cell of the first row is what starts the details screen.
        row.findViewById(R.id.tv_status).performClick();
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The details screen is built from the exact intent the history started, so whatever
        // extras the history puts on that intent reach it.
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, next).setup().get();
        RecyclerView deals = details.findViewById(R.id.rv_deal);
        waitFor(() -> !((DealDetailsAdapter) deals.getAdapter()).getData().isEmpty());
        BigDecimal dealt = BigDecimal.ZERO;
        // Trade volumes arrive as strings and are summed as BigDecimal, so no float rounding can
        // creep in.
        for (OrderDetailBean.Trade t : ((DealDetailsAdapter) deals.getAdapter()).getData()) dealt = dealt.add(new BigDecimal(t.getVolume()));
        // compareTo ignores scale where equals does not: "0.0020" and "0.002" compare as 0 but are
        // not equal.
        assertEquals(0, dealt.compareTo(new BigDecimal("0.002")));
    }
}
