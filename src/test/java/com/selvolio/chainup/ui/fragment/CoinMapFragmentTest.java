package com.selvolio.chainup.ui.fragment;

import static com.selvolio.chainup.ui.fragment.TransactionFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.coin.CoinMapBean;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.stub.StubServers;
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

    @Test
    public void openOrdersSwitchPairThroughThePicker() throws Exception {
        StubServers.start();
        waitFor(() -> SymbolManager.Companion.getInstance().getMarket() != null);
        SymbolManager.Companion.getInstance().saveLikes(new ArrayList<>());
        OrderManagerActivity orders = Robolectric.buildActivity(OrderManagerActivity.class).setup().get();
        orders.findViewById(R.id.rl_select_coin).performClick();
        ShadowActivity.IntentForResult request = shadowOf(orders).getNextStartedActivityForResult();
        assertEquals(SelectCoinMapActivity.Companion.getCODE_CHOOSE_SYMBOL(), request.requestCode);

        // no favourites: the picker opens on the first market; its second pair differs from the default one
        SelectCoinMapActivity picker = Robolectric.buildActivity(SelectCoinMapActivity.class, request.intent).setup().get();
        View pager = picker.findViewById(R.id.vp_market);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 1600);
        waitFor(() -> picker.getFragments().get(1).getView() != null);
        RecyclerView rv = picker.getFragments().get(1).getView().findViewById(R.id.rv_coin_map);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        CoinMapBean chosen = (CoinMapBean) result.getSerializableExtra("symbol");
        assertEquals(SymbolManager.Companion.getInstance().getCoinMapByMarket(picker.getTitles().get(1)).get(1), chosen);

        shadowOf(orders).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(chosen.getName().split("/")[0], ((TextView) orders.findViewById(R.id.tv_coin_name_selected)).getText().toString());
    }
}
