/*
 * Exercises the trade tab against the server. It signs in a fresh account, saves btcusdt as the
 * buy pair and switches the main screen to the trade tab. Synthetic touches then check the price
 * and quantity steppers: a tap steps one unit, and stepping past zero clears the field. A held
 * button repeats, and a press right after a release repeats only for the new press. A limit buy is
 * placed and filled by a sell at the same price, and both orders must end in history with status
 * 2. Last, two resting buys are cancelled back to back, and both must leave the list and the
 * server.
 */
package com.selvolio.chainup.ui.fragment;

import static com.selvolio.chainup.TestSupport.signIn;
import static com.selvolio.chainup.TestSupport.startServer;
import static com.selvolio.chainup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.selvolio.chainup.R;
import com.selvolio.chainup.TestSupport;
import com.selvolio.chainup.bean.trade.Order;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.ui.newi.main1.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionFragmentTest {

    private static void touch(View v, int action) {
        // Builds a single-pointer event at 0,0, with down time and event time both set to now, and
        // dispatches it straight to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    /** Presses, lets go and at once presses again, then holds: the held press steps once a period, the first no more. */
    private static void pressTwice(View button, EditText field, String afterPresses, String afterOnePeriod) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        touch(button, MotionEvent.ACTION_DOWN);
        // From 1.00, each of the two presses steps once at the moment it is made, giving 1.02
        // before any repeat.
        assertEquals(afterPresses, field.getText().toString());
        // Waits for the held press's first repeat, whose timing is set by the delay the caller
        // chose.
        waitFor(() -> !afterPresses.equals(field.getText().toString()));
        // The extra 300 ms gives any repeat left over from the first press time to fire before the
        // release.
        Thread.sleep(300);
        // Runs posted main-looper work, so repeats due in that window are applied before the field
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        touch(button, MotionEvent.ACTION_UP);
        // Exactly one repeat step is allowed, so 1.02 must become 1.03.
        assertEquals(afterOnePeriod, field.getText().toString());
    }

    @Test
    public void limitBuyRestsThenSellFillsIt() throws Exception {
        startServer();
        signIn("trade" + System.nanoTime() + "@example.com");
        waitFor(() -> SymbolManager.Companion.getInstance().getMarket() != null);
        // Saved before the main screen is built, so the trade tab opens on BTC/USDT in buy mode.
        SymbolManager.Companion.getInstance().saveTradeSymbol("btcusdt", TransactionFragment.TYPE_BUY);
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation_bar_container)).setCurrentItem(1, true);
        TransactionFragment trade = main.getTransactionFragment();
        // After the tab switch the fragment resumes, and the pair name is filled in
        // asynchronously.
        waitFor(() -> trade.isResumed() && "BTC/USDT".equals(((TextView) trade.getView().findViewById(R.id.tv_coin_map_name)).getText().toString()));
        View root = trade.getView();
        RecyclerView orders = root.findViewById(R.id.rv_cur_entrust);
        EditText price = root.findViewById(R.id.et_price);

        // price stepper: one unit down, and at zero the fields clear; held, it repeats
        View sub = root.findViewById(R.id.btn_price_sub);
        price.setText("0.01");
        touch(sub, MotionEvent.ACTION_DOWN);
        touch(sub, MotionEvent.ACTION_UP);
        // One price unit here is 0.01, so 0.01 steps down to 0.00. The next step would go below
        // zero, so the field is cleared instead.
        assertEquals("0.00", price.getText().toString());
        touch(sub, MotionEvent.ACTION_DOWN);
        touch(sub, MotionEvent.ACTION_UP);
        assertEquals("", price.getText().toString());
        price.setText("0.005");   // less than one unit: the fields clear, no price below zero
        touch(sub, MotionEvent.ACTION_DOWN);
        touch(sub, MotionEvent.ACTION_UP);
        assertEquals("", price.getText().toString());
        price.setText("1.00");
        touch(sub, MotionEvent.ACTION_DOWN);
        // While held, the button repeats. The wait ends once at least two steps have gone, taking
        // 1.00 down to 0.98 or lower.
        waitFor(() -> new BigDecimal(price.getText().toString()).compareTo(new BigDecimal("0.98")) <= 0);
        touch(sub, MotionEvent.ACTION_UP);
        // the quantity stepper takes one volume unit (6 places on BTC/USDT)
        EditText quantity = root.findViewById(R.id.et_quantity);
        quantity.setText("0.000002");
        touch(root.findViewById(R.id.btn_volume_sub), MotionEvent.ACTION_DOWN);
        touch(root.findViewById(R.id.btn_volume_sub), MotionEvent.ACTION_UP);
        // One step of one unit, 0.000001, takes 0.000002 down to 0.000001.
        assertEquals("0.000001", quantity.getText().toString());
        // a press right after a release: only the new press's repeat steps
        trade.setDelayTime(1000);
        price.setText("1.00");
        pressTwice(root.findViewById(R.id.btn_price_plus), price, "1.02", "1.03");
        quantity.setText("1");
        // Same check for quantity with a unit of 0.000001: two presses take 1 to 1.000002, and one
        // repeat takes it to 1.000003.
        pressTwice(root.findViewById(R.id.btn_volume_plus), quantity, "1.000002", "1.000003");
        // Sets the delay to 100 ms for the rest of the test.
        trade.setDelayTime(100);

        // a limit buy between the house's bids and asks rests among the open orders
        price.setText("63000");
        ((EditText) root.findViewById(R.id.et_quantity)).setText("0.01");
        root.findViewById(R.id.btn_order).performClick();
        // The new order shows once the server has answered and the list has reloaded.
        waitFor(() -> orders.getAdapter().getItemCount() == 1);

        // a sell at that price fills against it
        root.findViewById(R.id.tv_sell).performClick();
        // Tapping the sell tab switches the fragment's transaction type, which the next order then
        // uses.
        assertEquals(TransactionFragment.TYPE_SELL, trade.getTransactionType());
        price.setText("63000");
        ((EditText) root.findViewById(R.id.et_quantity)).setText("0.01");
        root.findViewById(R.id.btn_order).performClick();
        // The list empties once the sell, at the same price and size, fills the resting buy.
        waitFor(() -> orders.getAdapter().getItemCount() == 0);
        List<Order> done = HttpClient.Companion.getInstance().getHistoryEntrust("btcusdt").blockingFirst().getData().getOrderList();
        assertEquals(2, done.size());
        // Both the buy and the sell must be in history, and each must have status 2.
        for (Order o : done) assertEquals(2, o.getStatus());

        // two resting buys cancelled one right after the other (the first one's answer handled first) both leave the list
        HttpClient http = HttpClient.Companion.getInstance();
        root.findViewById(R.id.tv_buy).performClick();
        // Each order waits for the list to reach n rows before the next is placed. count copies n
        // because the lambda needs an effectively final value.
        for (int n = 1; n <= 2; n++) {
            price.setText("1000");
            ((EditText) root.findViewById(R.id.et_quantity)).setText("0.01");
            root.findViewById(R.id.btn_order).performClick();
            int count = n;
            waitFor(() -> orders.getAdapter().getItemCount() == count);
        }
        TestSupport.laidOut(orders).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_status).performClick();
        // Polls the server up to 100 times, 50 ms apart (five seconds at most), until the first
        // cancel has taken effect. The 200 ms sleep then gives its answer time to reach the screen
        // before the second tap.
        for (int i = 0; i < 100 && http.getNewEntrust("btcusdt").blockingFirst().getData().getOrderList().size() > 1; i++) Thread.sleep(50);
        Thread.sleep(200);
        // The second order is tapped at position 1, so two rows are expected to be shown at this
        // point.
        orders.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_status).performClick();
        waitFor(() -> orders.getAdapter().getItemCount() == 0);
        // After the count reaches zero, pending main-looper work is run and the count checked
        // again, so a late answer from either cancel cannot put a row back unnoticed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, orders.getAdapter().getItemCount());
        assertTrue(http.getNewEntrust("btcusdt").blockingFirst().getData().getOrderList().isEmpty());
    }
}
