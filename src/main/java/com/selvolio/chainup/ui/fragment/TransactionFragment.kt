/*
 * Trading screen for one pair. The pair and side come from SymbolManager and are reloaded on
 * resume, on unhide, on any EventBus String event and on the buy or sell tabs. The limit and
 * market tabs only change priceType. Orders go through HttpClient.createOrder, and the current
 * orders list is refreshed after login and after each order. A WsManager socket subscribes to
 * depth and ticker for the pair, and depth reaches the main thread through handler with what 4;
 * the stepper threads post what 1 and 2 for price and 3 for quantity. inputPrice and inputQuantity
 * mirror the text fields and are what createOrder sends.
 */
package com.selvolio.chainup.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.rabtman.wsmanager.WsManager
import com.rabtman.wsmanager.listener.WsStatusListener
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseFragment
import com.selvolio.chainup.bean.coin.CoinMapBean
import com.selvolio.chainup.bean.trade.EntrustBean
import com.selvolio.chainup.bean.trade.Order
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.api.ApiConstants
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.activity.QuotesDetailActivity
import com.selvolio.chainup.ui.adapter.CurAdapter
import com.selvolio.chainup.util.GZIPUtils
import com.selvolio.chainup.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_transaction.*
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.ByteString
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

/**
 * 交易：买卖、限价/市价下单，深度，当前委托
 */
class TransactionFragment : BaseFragment() {

    val TAG: String = TransactionFragment::class.java.simpleName

    companion object {
        const val TYPE_BUY = 0
        /**
         * TYPE_SELL and TYPE_LIMIT share the value 1, but they belong to different fields
         * (transactionType and priceType), so the two must never be compared with each other.
         */
        const val TYPE_SELL = 1
        const val TYPE_LIMIT = 1
        const val TYPE_MARCKET = 2
    }

    var transactionType = TYPE_BUY
    var priceType = TYPE_LIMIT
    /**
     * Equals 10 to the power of minus pricePrecision, for example "0.01" for precision 2. It stays
     * empty until a pair loads, and the price steppers refuse to step while it is empty.
     */
    var moneyUnit = ""                      //价格步长
    var volumeUnit: String = ""             //数量步长
    /**
     * Defaults to "0" because createOrder and the decrement stepper pass it straight to
     * BigDecimal; the price watcher keeps it parsable.
     */
    @Volatile var inputPrice = "0"
    /**
     * Empty means the quantity field holds no valid number; createOrder checks isEmpty before
     * parsing.
     */
    @Volatile var inputQuantity = ""
    var coinMapBean = CoinMapBean("", "")
    /**
     * Milliseconds between repeated steps while a stepper button is held.
     */
    var delayTime: Long = 100
    @Volatile var isPriceLongClick = false
    @Volatile var isStartPriceSubClick = false
    @Volatile var isStartPricePlusClick = false
    @Volatile var isVolumeLongClick = false
    @Volatile var isStartVolSubClick = false
    @Volatile var isStartVolPlusClick = false
    private var wsManager: WsManager? = null
    private val asks = ArrayList<JsonArray>()
    private val bids = ArrayList<JsonArray>()
    private val orders = ArrayList<Order>()

    /**
     * The handler runs on the main looper, so worker threads and the socket callback change views
     * only through it. Messages that arrive after the view is gone are dropped.
     */
    val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        if (!hasView) return@Callback true
        when (msg.what) {
            1 -> showPrice(msg.obj as String)
            // A decrement that goes below zero stops further subtraction and clears both fields.
            // Example: with unit 0.01, a held button from 0.02 shows 0.01 and 0.00, and then -0.01
            // clears the fields.
            2 -> if (BigDecimal(msg.obj as String).signum() < 0) {
                // 减到0以下时停止并清空
                isStartPriceSubClick = false
                inputPrice = "0"
                et_price.setText("")
                tv_limit_price_rmb.text = ""
            } else showPrice(msg.obj as String)
            // Only the text is set here; the quantity watcher then updates inputQuantity.
            3 -> et_quantity.setText(msg.obj as String)
            4 -> showDepth(msg.obj as JsonObject)
        }
        true
    })

    override fun setLayoutId() = R.layout.fragment_transaction

    // 长按步进的监听器直接读 view，这里给出非空类型；视图是否还在用 hasView 判断
    override fun getView(): View = super.getView()!!

    private val hasView get() = super.getView() != null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with the view and unregistered in onDestroyView, so events only arrive while
        // the views exist.
        EventBus.getDefault().register(this)
        rv_asks.layoutManager = LinearLayoutManager(context)
        // askCount = Int.MAX_VALUE colours every ask row red; the bids adapter keeps 0, so every
        // bid row is green.
        rv_asks.adapter = QuotesDetailActivity.DepthAdapter(asks).apply { askCount = Int.MAX_VALUE }
        rv_bids.layoutManager = LinearLayoutManager(context)
        rv_bids.adapter = QuotesDetailActivity.DepthAdapter(bids)
        rv_cur_entrust.layoutManager = LinearLayoutManager(context)
        rv_cur_entrust.adapter = CurAdapter(orders)
        // 方向随币对一起保存，回到本页时不被旧方向覆盖
        tv_buy.setOnClickListener { SymbolManager.getInstance().saveTradeSymbol(coinMapBean.symbol, TYPE_BUY); loadTradeSymbol() }
        tv_sell.setOnClickListener { SymbolManager.getInstance().saveTradeSymbol(coinMapBean.symbol, TYPE_SELL); loadTradeSymbol() }
        // Switching order type only repaints; the values already typed in the fields are kept.
        tv_limit.setOnClickListener { priceType = TYPE_LIMIT; initView() }
        tv_market.setOnClickListener { priceType = TYPE_MARCKET; initView() }
        btn_price_sub.setOnTouchListener(PriceSubTouchListener(this))
        btn_price_plus.setOnTouchListener(PricePlusTouchListener(this))
        btn_volume_sub.setOnTouchListener(VolumeSubTouchListener(this))
        btn_volume_plus.setOnTouchListener(VolumePlusTouchListener(this))
        et_price.addTextChangedListener(object : SimpleWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // The raw text is kept when it parses as a BigDecimal, and anything else becomes
                // "0". Example: "1." is kept, while "" and "abc" give "0". The CNY line is updated
                // only for limit orders and is blank for an empty field.
                inputPrice = s.toString().toBigDecimalOrNull()?.let { s.toString() } ?: "0"
                if (priceType == TYPE_LIMIT) tv_limit_price_rmb.text =
                        if (s.isNullOrEmpty()) "" else SymbolManager.getInstance().getCNYByCoinMap(coinMapBean, inputPrice)
            }
        })
        et_quantity.addTextChangedListener(object : SimpleWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Empty or unparsable text gives "", which createOrder rejects.
                inputQuantity = s.toString().toBigDecimalOrNull()?.let { s.toString() } ?: ""
            }
        })
        btn_order.setOnClickListener { createOrder() }
        // The socket does not exist yet, so the requestMsg inside loadTradeSymbol returns early;
        // onOpen subscribes once the connection is up.
        loadTradeSymbol()
        initWebSocket()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // Clearing wsManager also makes later requestMsg calls return without sending.
        wsManager?.stopConnect()
        wsManager = null
    }

    /**
     * 行情详情的买入/卖出返回后，NewMainActivity 发送 ""
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String) {
        // The event's content is ignored; any String posted on the bus triggers a reload.
        loadTradeSymbol()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only a visible fragment reloads, here and in onResume, so a hidden tab does not refresh.
        if (!hidden) loadTradeSymbol()
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) loadTradeSymbol()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 登录返回后刷新委托
        if (requestCode == LoginManager.REQUEST_LOGIN && hasView) getCurrentEntrust()
    }

    /**
     * 读取 SymbolManager 保存的交易币对和方向
     */
    private fun loadTradeSymbol() {
        if (!hasView) return
        val manager = SymbolManager.getInstance()
        // The pair is chosen in this order: the saved trade symbol, then the pair already shown,
        // then the first pair of the first market. With none available, nothing on screen changes.
        val bean = manager.getCoinMapBySymbol(manager.tradeSymbol)
                ?: manager.getCoinMapBySymbol(coinMapBean.symbol)
                ?: manager.market?.firstEntry()?.value?.firstEntry()?.value ?: return
        // The side is applied even when the pair is unchanged, so a side saved elsewhere still
        // takes effect.
        transactionType = manager.tradeSide
        // Only a change of pair resets the units, depth, price and fields and resubscribes;
        // reloading the same pair keeps what the user typed.
        if (bean.symbol != coinMapBean.symbol) {
            coinMapBean = bean
            // Example: pricePrecision 4 gives "0.0001", and precision 0 gives "1".
            moneyUnit = BigDecimal.ONE.movePointLeft(bean.pricePrecision).toPlainString()
            volumeUnit = BigDecimal.ONE.movePointLeft(bean.volumePrecision).toPlainString()
            asks.clear()
            bids.clear()
            rv_asks.adapter?.notifyDataSetChanged()
            rv_bids.adapter?.notifyDataSetChanged()
            tv_last_price.text = ""
            et_price.setText("")
            et_quantity.setText("")
            requestMsg()
        }
        tv_coin_map_name.text = bean.name
        initView()
        getCurrentEntrust()
    }

    /**
     * 买卖、限价市价切换后的界面
     */
    private fun initView() {
        val buy = transactionType == TYPE_BUY
        // Needs the fragment to be attached, since context!! throws otherwise.
        val color = ContextCompat.getColor(context!!, if (buy) R.color.green else R.color.red)
        tv_buy.setTextColor(ContextCompat.getColor(context!!, if (buy) R.color.green else R.color.gray))
        tv_sell.setTextColor(ContextCompat.getColor(context!!, if (buy) R.color.gray else R.color.red))
        tv_limit.setTextColor(ContextCompat.getColor(context!!, if (priceType == TYPE_LIMIT) R.color.main_color else R.color.gray))
        tv_market.setTextColor(ContextCompat.getColor(context!!, if (priceType == TYPE_LIMIT) R.color.gray else R.color.main_color))
        btn_order.setBackgroundColor(color)
        // The name is split as "BASE/QUOTE". Without a slash, coins[0] is the whole name and the
        // quote part falls back to "".
        val coins = coinMapBean.name.split("/")
        btn_order.text = getString(if (buy) R.string.buy else R.string.sell) + " " + coins[0]
        // 市价单只输入一个数：买入为计价币金额，卖出为币数量
        ll_quantity.visibility = if (priceType == TYPE_LIMIT) View.VISIBLE else View.GONE
        // Example with "BTC/USDT": limit shows price(USDT), market buy shows gmv(USDT), and market
        // sell shows quantity(BTC).
        et_price.hint = when {
            priceType == TYPE_LIMIT -> getString(R.string.price) + "(" + coins.getOrElse(1) { "" } + ")"
            buy -> getString(R.string.gmv) + "(" + coins.getOrElse(1) { "" } + ")"
            else -> getString(R.string.quantity) + "(" + coins[0] + ")"
        }
        et_quantity.hint = getString(R.string.quantity) + "(" + coins[0] + ")"
        if (priceType == TYPE_MARCKET) tv_limit_price_rmb.text = ""
    }

    private fun createOrder() {
        if (!LoginManager.checkLogin(this, true)) return
        val limit = priceType == TYPE_LIMIT
        // A market order has no quantity row, so the amount typed in et_price is sent as the
        // volume.
        val volume = if (limit) inputQuantity else inputPrice
        // A limit order needs a positive price; the watcher keeps inputPrice parsable, so this
        // BigDecimal call has a number to read.
        if (limit && BigDecimal(inputPrice).signum() <= 0) {
            ToastUtils.showToast(getString(R.string.toast_input_price))
            return
        }
        // The isEmpty test comes first because BigDecimal("") would throw.
        if (volume.isEmpty() || BigDecimal(volume).signum() <= 0) {
            ToastUtils.showToast(getString(R.string.toast_input_quantity))
            return
        }
        // The side is sent as "BUY" or "SELL". For market orders the price is sent as "".
        HttpClient.instance.createOrder(coinMapBean.symbol, if (transactionType == TYPE_BUY) "BUY" else "SELL",
                priceType, if (limit) inputPrice else "", volume)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(t: Any?) {
                        // The success toast shows even when the view is gone; the fields are only
                        // cleared while it exists.
                        ToastUtils.showToast(getString(R.string.toast_order_success))
                        if (!hasView) return
                        et_quantity.setText("")
                        // A limit order keeps its price for a repeat order; a market order clears
                        // its amount field.
                        if (!limit) et_price.setText("")
                        getCurrentEntrust()
                    }

                    override fun onHandleError(msg: String?) {
                        super.onHandleError(msg)
                        ToastUtils.showToast(msg)
                    }
                })
    }

    /**
     * 当前委托
     */
    private fun getCurrentEntrust() {
        // Skipped when logged out or before any pair has loaded. The subscription is not tied to
        // the lifecycle, so the callback checks hasView.
        if (!LoginManager.checkLogin(this, false) || coinMapBean.symbol.isEmpty()) return
        HttpClient.instance.getNewEntrust(coinMapBean.symbol)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<EntrustBean>() {
                    override fun onHandleSuccess(t: EntrustBean?) {
                        if (!hasView) return
                        orders.clear()
                        t?.orderList?.let { orders.addAll(it) }
                        rv_cur_entrust.adapter?.notifyDataSetChanged()
                    }
                })
    }

    private fun showPrice(price: String) {
        // setText also fires the price watcher, which copies the shown value back into inputPrice.
        et_price.setText(price)
        if (priceType == TYPE_LIMIT) tv_limit_price_rmb.text = SymbolManager.getInstance().getCNYByCoinMap(coinMapBean, price)
    }

    /**
     * 深度：卖盘取最低的5档，买盘取最高的5档，都按价格从高到低
     */
    private fun showDepth(tick: JsonObject) {
        // Both sides are sorted by price from high to low. Asks keep the last five and bids the
        // first five. Example: asks at 10 to 15 sort to 15..10, and takeLast(5) gives 14, 13, 12,
        // 11, 10.
        val askRows = tick.getAsJsonArray("asks").map { it.asJsonArray }.sortedWith(AsksPriceDescendingComparator())
        val bidRows = tick.getAsJsonArray("buys").map { it.asJsonArray }.sortedWith(BidsPriceDescendingComparator())
        asks.clear()
        asks.addAll(askRows.takeLast(5))
        bids.clear()
        bids.addAll(bidRows.take(5))
        rv_asks.adapter?.notifyDataSetChanged()
        rv_bids.adapter?.notifyDataSetChanged()
    }

    private fun initWebSocket() {
        // OkHttp sends a ping frame every 5 seconds and retries failed connections.
        val client = OkHttpClient.Builder()
                .pingInterval(5000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build()
        // WsManager is built with reconnect enabled.
        val ws = WsManager.Builder(activity)
                .wsUrl(ApiConstants.SOCKET_ADDRESS)
                .needReconnect(true)
                .client(client)
                .build()
        wsManager = ws
        ws.setWsStatusListener(object : WsStatusListener() {
            override fun onOpen(response: Response?) {
                super.onOpen(response)
                // onOpen runs on every connect, including reconnects, so the subscriptions are
                // sent again each time.
                requestMsg()
            }

            override fun onMessage(bytes: ByteString?) {
                super.onMessage(bytes)
                // Frames arrive as gzip-compressed binary and are decompressed to text before
                // parsing.
                val text = GZIPUtils.uncompressToString(bytes?.toByteArray())
                // Any text that contains "ping" is answered with every "ping" replaced by "pong",
                // and is not parsed further. Example: {"ping":123} is answered with {"pong":123}.
                if (text.contains("ping")) {
                    ws.sendMessage(text.replace("ping", "pong"))
                    return
                }
                val json = com.google.gson.Gson().fromJson(text, JsonObject::class.java) ?: return
                if (!json.has("tick") || !json.has("channel")) return
                val channel = json.get("channel").asString
                // This callback is not on the main thread, so the depth tick is passed to handler
                // with what 4 rather than shown here.
                if (channel == "market_${coinMapBean.symbol}_depth_step0") {
                    val message = handler.obtainMessage()
                    message.what = 4
                    message.obj = json.getAsJsonObject("tick")
                    handler.sendMessage(message)
                } else if (channel == "market_${coinMapBean.symbol}_ticker" && hasView) {
                    tv_last_price.text = json.getAsJsonObject("tick").get("close").asString
                }
            }
        })
        ws.startConnect()
    }

    /**
     * 订阅当前币对的深度和行情
     */
    private fun requestMsg() {
        // wsManager is null before initWebSocket and after onDestroyView.
        val ws = wsManager ?: return
        if (!ws.isWsConnected || coinMapBean.symbol.isEmpty()) return
        // Example: symbol "ethusdt" sends subscriptions for market_ethusdt_depth_step0 and
        // market_ethusdt_ticker with cb_id "trade".
        for (kind in arrayOf("depth_step0", "ticker")) {
            ws.sendMessage("{\"event\":\"sub\",\"params\":{\"channel\":\"market_${coinMapBean.symbol}_$kind\",\"cb_id\":\"trade\"}}")
        }
    }

    /**
     * Leaves only afterTextChanged abstract, so each watcher overrides just that method.
     */
    abstract class SimpleWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
}
