/*
 * Exercises the funds screens of a newly signed-in account: the funds tab on the main screen,
 * deposit, withdrawal with its verification dialog, and the cash-flow history. Before each test,
 * signedIn starts the server, signs in a fresh e-mail account and waits for market data. Expected
 * balances and addresses are first read over HttpClient and then compared with what the screens
 * show. Helpers open a screen with one extra (start), run the coin picker's result round trip
 * (pickCoin) and select a cash-flow tab and wait for its fragment (shownTab). Counts such as five
 * coins and five deposits rely on the account being new.
 */
package com.selvolio.chainup.ui.newi.main1;

import static com.selvolio.chainup.TestSupport.signIn;
import static com.selvolio.chainup.TestSupport.startServer;
import static com.selvolio.chainup.TestSupport.waitFor;
import static com.selvolio.chainup.TestSupport.laidOut;
import static com.selvolio.chainup.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.address.AddressBean;
import com.selvolio.chainup.bean.coin.CoinBean;
import com.selvolio.chainup.bean.fund.AccountFundCoinMapBean;
import com.selvolio.chainup.bean.fund.AccountInfo;
import com.selvolio.chainup.bean.fund.CashFlowBean;
import com.selvolio.chainup.bean.fund.FundCoinInfoBean;
import com.selvolio.chainup.manager.LoginManager;
import com.selvolio.chainup.manager.SymbolManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.stub.ExchangeServer;
import com.selvolio.chainup.ui.adapter.AccountBalanceAdapter;
import com.selvolio.chainup.ui.adapter.SelectCoinAdapter;
import com.selvolio.chainup.ui.adapter.WithdrawAddressAdapter;
import com.selvolio.chainup.ui.dialog.ConfirmVerifyDialog;
import com.selvolio.chainup.ui.fragment.CashFlowFragment;
import com.selvolio.chainup.ui.newi.CashFlowActivity;
import com.selvolio.chainup.ui.newi.ComGetCodeView;
import com.selvolio.chainup.ui.newi.ComItemView;
import com.selvolio.chainup.ui.newi.NewReChargeActivity;
import com.selvolio.chainup.ui.newi.OrderManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FundsTest {
    /**
     * JUnit makes a new instance per test method, so this is fetched again for each test.
     */
    private final HttpClient http = HttpClient.Companion.getInstance();

    @Before
    public void signedIn() throws Exception {
        startServer();
        // System.nanoTime keeps the address unique, so each test gets a new account and its
        // starting balances.
        signIn("funds" + System.nanoTime() + "@example.com");
        waitFor(() -> SymbolManager.Companion.getInstance().getMarket() != null);
    }

    /**
     * A String value goes in as a string extra; any other value is cast to FundCoinInfoBean, so a
     * value of another type throws ClassCastException.
     */
    private static <T extends Activity> T start(Class<T> type, String key, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (value instanceof String) intent.putExtra(key, (String) value);
        else intent.putExtra(key, (FundCoinInfoBean) value);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the coin picker from the host's view, picks the coin by name and hands the result back. */
    private static void pickCoin(Activity host, View opener, String coin) throws Exception {
        opener.performClick();
        // The request is kept so its code can be checked and its intent replayed to the picker.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // Every screen that opens the coin picker is expected to use request code 2018.
        assertEquals(2018, request.requestCode);
        CoinActivity picker = Robolectric.buildActivity(CoinActivity.class, request.intent).setup().get();
        RecyclerView rv = picker.findViewById(R.id.rv_coin);
        // Polls until more than one coin is listed, so the list has loaded.
        waitFor(() -> ((SelectCoinAdapter) rv.getAdapter()).getData().size() > 1);
        List<CoinBean> coins = ((SelectCoinAdapter) rv.getAdapter()).getData();
        int i = 0;
        while (!coins.get(i).getName().equals(coin)) i++;
        laidOut(rv).findViewHolderForAdapterPosition(i).itemView.performClick();
        // Hands the picker's result back to the host as its activity result.
        shadowOf(host).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static CashFlowFragment shownTab(CashFlowActivity flow, int tab) throws Exception {
        ((TabLayout) flow.findViewById(R.id.tl_types)).getTabAt(tab).select();
        // The pager is laid out so the selected tab's fragment gets its view.
        laidOut(flow.findViewById(R.id.viewPager));
        // The fragment is taken by tab index from the screen's own list, so tab order and list
        // order must match.
        CashFlowFragment fragment = (CashFlowFragment) flow.getFragments().get(tab);
        waitFor(() -> fragment.getView() != null);
        return fragment;
    }

    @Test
    public void fundsTabShowsTotalCoinsSearchSmallAssetsAndRowButtons() throws Exception {
        // An empty price with volume 500 sells the EOS; per the note this leaves too little EOS to
        // be hidden as a small asset.
        assertTrue(http.createOrder("eosusdt", "SELL", 2, "", "500").blockingFirst().isSuccess());   // EOS down to nothing
        // Fetched after the sell so the expected total matches what the tab loads.
        AccountInfo info = http.accountBalance().blockingFirst().getData();
        // The trade tab starts on eosusdt, so the later trade tap must move it to LTC's pair.
        SymbolManager.Companion.getInstance().saveTradeSymbol("eosusdt", 1);
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        AHBottomNavigation tabs = main.findViewById(R.id.bottom_navigation_bar_container);
        // Visiting tab 1 first creates the trade fragment before the funds tab is shown.
        tabs.setCurrentItem(1, true);
        tabs.setCurrentItem(2, true);
        FundFragment funds = main.getFundFragment();
        // Five coin rows are awaited before any check runs.
        waitFor(() -> funds.getView() != null && funds.getView().<RecyclerView>findViewById(R.id.rv_fund).getAdapter().getItemCount() == 5);
        View root = funds.getView();
        RecyclerView rv = root.findViewById(R.id.rv_fund);
        TextView total = root.findViewById(R.id.tv_assets);
        assertEquals(info.getTotalBalance(), total.getText().toString());
        assertTrue(((TextView) root.findViewById(R.id.tv_all_assets_title)).getText().toString().endsWith("(" + info.getTotalBalanceSymbol() + ")"));
        String fiat = ((TextView) root.findViewById(R.id.tv_assets_rmb)).getText().toString();
        // substring(3) drops "≈ ¥" (three characters), leaving a positive amount.
        assertTrue(fiat.startsWith("≈ ¥") && new BigDecimal(fiat.substring(3)).signum() > 0);
        root.findViewById(R.id.iv_hide_assets).performClick();
        // The first tap masks the total; the second removes the mask again.
        assertTrue(total.getTransformationMethod() instanceof PasswordTransformationMethod);
        root.findViewById(R.id.iv_hide_assets).performClick();
        assertNull(total.getTransformationMethod());

        root.findViewById(R.id.btn_hide_little_assets).performClick();
        // Hiding small assets drops the row count from 5 to 4, and EOS is the row removed.
        assertEquals(4, rv.getAdapter().getItemCount());
        for (AccountFundCoinMapBean row : ((AccountBalanceAdapter) rv.getAdapter()).getData()) assertTrue(!row.getKey().equals("EOS"));
        // A separate image view restores the full list.
        root.findViewById(R.id.iv_hide_little_assets).performClick();
        assertEquals(5, rv.getAdapter().getItemCount());

        ((EditText) root.findViewById(R.id.et_search)).setText("lt");
        // The filter applies asynchronously, and the lower-case "lt" must still find LTC.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("LTC", ((AccountBalanceAdapter) rv.getAdapter()).getData().get(0).getKey());
        View row = laidOut(rv).findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.tv_recharge).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewReChargeActivity.class.getName(), next.getComponent().getClassName());
        // Deposit takes the coin as a "coinName" string, while withdrawal takes the whole coin
        // bean under "bean".
        assertEquals("LTC", next.getStringExtra("coinName"));
        row.findViewById(R.id.tv_withdraw).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(WithdrawActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LTC", next.<FundCoinInfoBean>getParcelableExtra("bean").getCoinName());
        root.findViewById(R.id.btn_order_manager).performClick();
        assertEquals(OrderManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.btn_cash_flow).performClick();
        assertEquals(CashFlowActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // trade: the trade tab, already made once, shows again on the coin's pair, buying
        row.findViewById(R.id.tv_trade).performClick();
        // isExistMarket gives the pair symbol the trade tab is expected to show for LTC.
        String pair = SymbolManager.Companion.getInstance().isExistMarket("LTC");
        // Polls until the trade tab is visible and has switched to that pair.
        waitFor(() -> main.getTransactionFragment().isVisible() && pair.equals(main.getTransactionFragment().getCoinMapBean().getSymbol()));
        assertEquals(1, tabs.getCurrentItem());
        assertEquals(0, main.getTransactionFragment().getTransactionType());
    }

    @Test
    public void depositShowsTheAddressAndQrAndSwitchesCoin() throws Exception {
        NewReChargeActivity deposit = start(NewReChargeActivity.class, "coinName", "BTC");
        deposit.findViewById(R.id.btn_copy_address).performClick();   // before the address is in: nothing to copy yet
        TextView address = deposit.findViewById(R.id.tv_address);
        // The expected address is fetched directly from the server so the screen can be compared
        // with it.
        String btc = http.getChargeAddress("BTC").blockingFirst().getData().get("addressStr").getAsString();
        waitFor(() -> btc.equals(address.getText().toString()));
        ImageView qr = deposit.findViewById(R.id.iv_address_qr_code);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(qr.getDrawable());
        deposit.findViewById(R.id.btn_copy_address).performClick();
        // After the address arrives, the copy button puts exactly that text on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(btc, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pickCoin(deposit, deposit.findViewById(R.id.rl_select_coin), "ETH");
        // Checked at once after the switch, before ETH's address can arrive.
        assertNotEquals(btc, address.getText().toString());   // BTC's address goes as ETH's is asked for
        String eth = http.getChargeAddress("ETH").blockingFirst().getData().get("addressStr").getAsString();
        waitFor(() -> eth.equals(address.getText().toString()));
        // The coin name on the screen follows the picked coin.
        assertEquals("ETH", ((TextView) deposit.findViewById(R.id.tv_coin_name)).getText().toString());
    }

    @Test
    public void withdrawGoesThroughTheVerificationDialogAndShowsInCashFlow() throws Exception {
        // The remainder is 0 to 89_999_999, so the suffix is 10_000_000 to 99_999_999, always
        // eight digits, and the number has eleven.
        String mobile = "139" + (10_000_000 + System.nanoTime() % 90_000_000);
        http.sendMobileVerifyCode("86", mobile, 1).blockingFirst();
        // Binding a mobile makes the withdrawal dialog ask for an SMS code.
        assertTrue(http.bindMobile("86", mobile, ExchangeServer.lastCode(mobile)).blockingFirst().isSuccess());
        // Stored so the app's user data includes the newly bound mobile.
        LoginManager.getInstance().saveUserData(http.getUserInfo().blockingFirst().getData());
        AccountInfo info = http.accountBalance().blockingFirst().getData();
        SymbolManager.Companion.getInstance().saveFundCoins(info);   // as the funds tab does
        // Taken before the withdrawal, so the drop in balance can be measured.
        FundCoinInfoBean usdt = info.getAllCoinMap().get("USDT");
        // Starts on BTC so the coin picker has a real switch to make.
        WithdrawActivity withdraw = start(WithdrawActivity.class, "bean", info.getAllCoinMap().get("BTC"));
        pickCoin(withdraw, withdraw.findViewById(R.id.rl_select_coin), "USDT");
        assertEquals("USDT", ((TextView) withdraw.findViewById(R.id.tv_coin_name)).getText().toString());

        withdraw.findViewById(R.id.btn_select_address).performClick();
        ShadowActivity.IntentForResult request = shadowOf(withdraw).getNextStartedActivityForResult();
        // The address picker is expected under request code 2088.
        assertEquals(2088, request.requestCode);
        WithdrawAddressActivity picker = Robolectric.buildActivity(WithdrawAddressActivity.class, request.intent).setup().get();
        RecyclerView rv = picker.findViewById(R.id.rv_address);
        // The new account is expected to hold exactly one USDT address.
        waitFor(() -> ((WithdrawAddressAdapter) rv.getAdapter()).getData().size() == 1);
        AddressBean.Address chosen = ((WithdrawAddressAdapter) rv.getAdapter()).getData().get(0);
        laidOut(rv).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(withdraw).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(chosen.getAddress(), ((TextView) withdraw.findViewById(R.id.tv_address)).getText().toString());
        // The address id, not only its text, must follow the choice.
        assertEquals(chosen.getId(), withdraw.getAddressId());

        ((EditText) withdraw.findViewById(R.id.et_amount)).setText("50");
        withdraw.findViewById(R.id.btn_confirm_withdraw).performClick();
        waitFor(() -> withdraw.getSupportFragmentManager().findFragmentByTag("test") != null);
        Dialog dialog = ((ConfirmVerifyDialog) withdraw.getSupportFragmentManager().findFragmentByTag("test")).getDialog();
        ComGetCodeView sms = dialog.findViewById(R.id.v_smsCode);
        // The SMS section is visible because a mobile is bound.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_sms).getVisibility());
        sms.getBtnSendCode().performClick();
        // Waits for the code the dialog's send button requested.
        waitFor(() -> ExchangeServer.lastCode(mobile) != null);
        sms.getEtCode().setText(ExchangeServer.lastCode(mobile));
        dialog.findViewById(R.id.btn_confirm).performClick();
        waitFor(withdraw::isFinishing);

        BigDecimal left = new BigDecimal(http.accountBalance().blockingFirst().getData().getAllCoinMap().get("USDT").getNormalBalance());
        // The usable balance falls by exactly the amount asked, e.g. 1000 to 950.
        assertEquals(0, new BigDecimal(usdt.getNormalBalance()).subtract(new BigDecimal("50")).compareTo(left));
        CashFlowActivity flow = Robolectric.buildActivity(CashFlowActivity.class).setup().get();
        // Tab 1 is selected as the withdrawal history.
        CashFlowFragment withdrawals = shownTab(flow, 1);
        waitFor(() -> withdrawals.getAdapter().getData().size() == 1);
        CashFlowBean.Finance record = withdrawals.getAdapter().getData().get(0);
        assertEquals("USDT", record.getSymbol());
        // The recorded amount plus the minimum fee equals the 50 asked, e.g. a fee of 1 records
        // 49.
        assertEquals(0, new BigDecimal(record.getAmount()).add(new BigDecimal(usdt.getFeeMin())).compareTo(new BigDecimal("50")));
    }

    @Test
    public void verifyDialogHasTheServerCheckTheLoginPasswordAndIgnoresBack() throws Exception {
        // The account has no second factor, so the dialog asks only for the login password.
        LoginManager.getInstance().saveUserData(http.getUserInfo().blockingFirst().getData());   // no second factor on
        WithdrawActivity host = start(WithdrawActivity.class, "bean", http.accountBalance().blockingFirst().getData().getAllCoinMap().get("USDT"));
        ConfirmVerifyDialog verify = new ConfirmVerifyDialog();
        // Given an empty bundle of arguments.
        verify.setArguments(new Bundle());
        verify.setNeededLoginPwd(true);
        String[] confirmed = {null};
        // The listener stores the password it receives; it stays null until the dialog accepts.
        verify.setConfirmVerifyListener((pass, sms, google, email) -> confirmed[0] = pass);
        verify.show(host.getSupportFragmentManager(), "pwd");
        waitFor(() -> verify.getDialog() != null && verify.getDialog().isShowing());
        Dialog dialog = verify.getDialog();
        // Back is pressed while the dialog is showing, and the dialog must stay open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        ComItemView pwd = dialog.findViewById(R.id.cv_login_pwd);
        pwd.getEtInput().setText("pass12345");
        dialog.findViewById(R.id.btn_confirm).performClick();
        // The server's refusal shows as a toast, and the listener must not have been called.
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(confirmed[0]);
        pwd.getEtInput().setText("pass1234");
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Only the correct password reaches the listener, after which the dialog closes.
        waitFor(() -> "pass1234".equals(confirmed[0]));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withdrawChecksAddressAndBalanceBeforeTheDialog() throws Exception {
        FundCoinInfoBean usdt = http.accountBalance().blockingFirst().getData().getAllCoinMap().get("USDT");
        Gson gson = new Gson();
        // The bean is copied through a Gson tree with withdrawAddressMap emptied, so this screen
        // has no address to send to.
        JsonObject json = gson.toJsonTree(usdt).getAsJsonObject();
        json.add("withdrawAddressMap", new JsonArray());
        WithdrawActivity noAddress = start(WithdrawActivity.class, "bean", gson.fromJson(json, FundCoinInfoBean.class));
        noAddress.findViewById(R.id.btn_confirm_withdraw).performClick();
        waitFor(() -> shows(noAddress.getWindow().getDecorView(), noAddress.getString(R.string.toast_no_withdraw_address)));
        // The missing-address check runs before the dialog, so no dialog is added.
        assertNull(noAddress.getSupportFragmentManager().findFragmentByTag("test"));

        WithdrawActivity withdraw = start(WithdrawActivity.class, "bean", usdt);
        ((EditText) withdraw.findViewById(R.id.et_amount)).setText(".");   // the first key of ".5"
        ((EditText) withdraw.findViewById(R.id.et_amount)).setText(new BigDecimal(usdt.getNormalBalance()).add(BigDecimal.ONE).toPlainString());
        // The amount asked is the balance plus one.
        withdraw.findViewById(R.id.btn_confirm_withdraw).performClick();
        // The balance check stops the withdrawal with asset_withdraw_too_low and no dialog.
        waitFor(() -> shows(withdraw.getWindow().getDecorView(), withdraw.getString(R.string.asset_withdraw_too_low)));
        assertNull(withdraw.getSupportFragmentManager().findFragmentByTag("test"));
        // all of the balance is allowed
        withdraw.findViewById(R.id.btn_all_amount).performClick();
        withdraw.findViewById(R.id.btn_confirm_withdraw).performClick();
        // The full balance passes the checks and the dialog appears.
        waitFor(() -> withdraw.getSupportFragmentManager().findFragmentByTag("test") != null);
    }

    @Test
    public void cashFlowTabsFilterByTheCoinPickedForTheShownTab() throws Exception {
        CashFlowActivity flow = Robolectric.buildActivity(CashFlowActivity.class).setup().get();
        // The history screen has three tabs.
        assertEquals(3, ((TabLayout) flow.findViewById(R.id.tl_types)).getTabCount());
        CashFlowFragment deposits = shownTab(flow, 0);
        waitFor(() -> deposits.getAdapter().getData().size() == 5);   // the sign-up gifts, one per coin
        // The coin filter is the right icon in the title bar.
        View filter = flow.findViewById(R.id.v_title).findViewById(R.id.iv_right);
        pickCoin(flow, filter, "BTC");
        // Picking BTC narrows the deposits to BTC's single gift.
        waitFor(() -> deposits.getAdapter().getData().size() == 1);
        assertEquals("BTC", deposits.getAdapter().getData().get(0).getSymbol());

        // Tab 2 is selected before the filter is used again.
        CashFlowFragment others = shownTab(flow, 2);
        pickCoin(flow, filter, "ETH");
        // Each tab's fragment keeps its own coin, so picking ETH for tab 2 leaves the deposits tab
        // at BTC.
        assertEquals("ETH", others.getCoin());
        assertEquals("BTC", deposits.getCoin());
    }
}
