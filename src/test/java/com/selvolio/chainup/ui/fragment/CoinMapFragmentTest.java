/*
 * Drives the open-orders screen against the server. A fresh account signs in, its favourites are
 * cleared, and a resting sell is placed on the first pair of the first market. The order manager
 * is opened with no extras; it must list that order, and a tap on the row must cancel it on the
 * server too. Then the pair picker is opened through the screen's selector. The second pair on the
 * picker's second page is chosen and the result fed back; the screen must then show that pair's
 * name and its one resting sell. restingSell is public and static so other tests can place the
 * same order.
 */
package com.selvolio.chainup.ui.fragment;

import static com.selvolio.chainup.TestSupport.signIn;
import static com.selvolio.chainup.TestSupport.startServer;
import static com.selvolio.chainup.TestSupport.laidOut;
import static com.selvolio.chainup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.coin.CoinMapBean;
import com.selvolio.chainup.bean.trade.Order;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.ui.adapter.CurAdapter;
import com.selvolio.chainup.ui.newi.OrderManagerActivity;
import com.selvolio.chainup.ui.newi.main1.SelectCoinMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CoinMapFragmentTest {

    /** A sell far above the book: it rests open on any pair. */
    public static void restingSell(String symbol) {
        // blockingFirst waits for the server's first answer, so the order exists when the method
        // returns. A failed answer fails the calling test at this point.
        assertTrue(HttpClient.Companion.getInstance().createOrder(symbol, "SELL", 1, "1000000", "0.01").blockingFirst().isSuccess());
    }

    @Test
    public void openOrdersListCancelAndSwitchPairThroughThePicker() throws Exception {
        startServer();
        // The nanoTime suffix gives each run its own account, so orders left by earlier runs on
        // the same server never reach this list.
        signIn("orders" + System.nanoTime() + "@example.com");
        // Market data arrives in the background after sign-in, and the pair lookup just below
        // needs it.
        waitFor(() -> SymbolManager.Companion.getInstance().getMarket() != null);
        // An empty favourites list fixes which page the picker opens on, so the page indexes used
        // later are predictable.
        SymbolManager.Companion.getInstance().saveLikes(new ArrayList<>());
        // The market map is ordered, so taking firstEntry twice gives the first pair of the first
        // market. That is the pair the order screen shows when opened without extras.
        String first = SymbolManager.Companion.getInstance().getMarket().firstEntry().getValue().firstEntry().getValue().getSymbol();
        restingSell(first);

        // opened from the funds tab without extras: the first pair's open orders, one cancelled from its row
        OrderManagerActivity orders = Robolectric.buildActivity(OrderManagerActivity.class).setup().get();
        RecyclerView rv = orders.findViewById(R.id.rv_cur_entrust);
        // The adapter fills only after a network round trip, hence the wait for exactly the one
        // resting order.
        waitFor(() -> ((CurAdapter) rv.getAdapter()).getData().size() == 1);
        // laidOut forces a layout pass so that row 0's view holder exists. Clicking the row's
        // status view is what cancels the order.
        laidOut(rv).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_status).performClick();
        waitFor(() -> ((CurAdapter) rv.getAdapter()).getData().isEmpty());
        // Confirms that the cancel reached the server, not only that the row left the adapter.
        assertTrue(HttpClient.Companion.getInstance().getNewEntrust(first).blockingFirst().getData().getOrderList().isEmpty());

        orders.findViewById(R.id.rl_select_coin).performClick();
        // Robolectric records the startActivityForResult call. Its request code must be the
        // picker's choose-symbol code.
        ShadowActivity.IntentForResult request = shadowOf(orders).getNextStartedActivityForResult();
        assertEquals(SelectCoinMapActivity.Companion.getCODE_CHOOSE_SYMBOL(), request.requestCode);

        // no favourites: the picker opens on the first market; its second pair differs from the shown one
        SelectCoinMapActivity picker = Robolectric.buildActivity(SelectCoinMapActivity.class, request.intent).setup().get();
        // The view pager must be laid out before it creates its page fragments; the view of page 1
        // appears later still, hence the wait.
        laidOut(picker.findViewById(R.id.vp_market));
        waitFor(() -> picker.getFragments().get(1).getView() != null);
        RecyclerView pairs = laidOut(picker.getFragments().get(1).getView().findViewById(R.id.rv_coin_map));
        // Adapter position 1 is the page's second pair. Clicking it sets the picker's result.
        pairs.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        CoinMapBean chosen = (CoinMapBean) result.getSerializableExtra("symbol");
        // The chosen bean must equal entry 1 of SymbolManager's list for page 1's title, so a page
        // maps to a market through its title.
        assertEquals(SymbolManager.Companion.getInstance().getCoinMapByMarket(picker.getTitles().get(1)).get(1), chosen);

        // A resting sell on the new pair gives the refreshed list exactly one row to show.
        restingSell(chosen.getSymbol());
        // Hands the picker's result to the order screen as if the picker had returned it.
        shadowOf(orders).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The selector shows only the part of the pair name before the slash, for example "BTC"
        // from "BTC/USDT".
        assertEquals(chosen.getName().split("/")[0], ((TextView) orders.findViewById(R.id.tv_coin_name_selected)).getText().toString());
        waitFor(() -> ((CurAdapter) rv.getAdapter()).getData().size() == 1);
        Order shown = ((CurAdapter) rv.getAdapter()).getData().get(0);
        // The listed order must belong to the new pair, with its name rebuilt from base coin and
        // count coin.
        assertEquals(chosen.getName(), shown.getBaseCoin() + "/" + shown.getCountCoin());
    }
}
