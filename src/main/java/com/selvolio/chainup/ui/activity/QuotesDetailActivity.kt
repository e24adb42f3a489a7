/*
 * Shows one pair's detail screen, fed by a websocket. QuotesDetailSocketClient hands raw messages
 * to handleData, which parses them on the socket thread and routes them by channel on the main
 * thread to the kline chart, the 24h ticker, the latest trades and the depth list. Each channel
 * name is "market_<symbol>_<kind>", and time holds the current kline period, so replies for an old
 * period stop matching once switchPeriod changes it. The depth subscription is sent once, after
 * the first kline history reply. The buy and sell buttons save the pair and side to SymbolManager
 * and finish with RESULT_OK.
 */
package com.selvolio.chainup.ui.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.mikephil.charting.data.CandleData
import com.github.mikephil.charting.data.CandleDataSet
import com.github.mikephil.charting.data.CandleEntry
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.bean.NewTransactionData
import com.selvolio.chainup.bean.QuotesData
import com.selvolio.chainup.klinechart.MyCandleStickChartRenderer
import com.selvolio.chainup.klinechart.bean.KLineBean
import com.selvolio.chainup.klinechart.bean.KMAEntity
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.net.api.ApiConstants
import com.selvolio.chainup.ui.fragment.TransactionFragment
import com.selvolio.chainup.util.BigDecimalUtils
import kotlinx.android.synthetic.main.activity_quotes_detail.*
import java.net.URI

/**
 * 币对详情：24h行情、K线、最新成交、深度
 */
class QuotesDetailActivity : BaseActivity() {

    val TAG = QuotesDetailActivity::class.java.simpleName
    lateinit var mSocketClient: QuotesDetailSocketClient
    /**
     * Starts at "1min", the first entry of periods, so the first tab and the kline channel agree
     * before any tab is picked.
     */
    var time = "1min"                       //K线周期
    lateinit var symbol: String
    private val periods = arrayOf("1min", "5min", "15min", "30min", "60min", "1day", "1week", "1month")
    private val gson = Gson()
    /**
     * Set on the first kline history reply, so depth is subscribed only once per activity, even
     * after later period switches.
     */
    private var depthSubscribed = false
    val kLines = ArrayList<KLineBean>()
    val trades = ArrayList<NewTransactionData.NewTransactionDetail>()
    val depthRows = ArrayList<JsonArray>()
    private lateinit var tradeAdapter: TradeAdapter
    private lateinit var depthAdapter: DepthAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quotes_detail)
        symbol = intent.getStringExtra("symbol") ?: ""
        v_title.setTitle(intent.getStringExtra("name"))
        tradeAdapter = TradeAdapter(trades)
        rv_trades.layoutManager = LinearLayoutManager(this)
        rv_trades.adapter = tradeAdapter
        depthAdapter = DepthAdapter(depthRows)
        rv_depth.layoutManager = LinearLayoutManager(this)
        rv_depth.adapter = depthAdapter
        periods.forEach { tl_period.addTab(tl_period.newTab().setText(it)) }
        tl_period.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = switchPeriod(periods[tab.position])
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        btn_buy.setOnClickListener { toTrade(TransactionFragment.TYPE_BUY) }
        btn_sell.setOnClickListener { toTrade(TransactionFragment.TYPE_SELL) }
        // 自定义渲染器：只标出可见范围的最高价和最低价
        kline_chart.renderer = MyCandleStickChartRenderer(kline_chart, kline_chart.animator, kline_chart.viewPortHandler)
        mSocketClient = QuotesDetailSocketClient(this, URI(ApiConstants.SOCKET_ADDRESS))
        mSocketClient.connect()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Messages already queued through runOnUiThread can still run after this, which is why
        // handleData checks isFinishing.
        mSocketClient.close()
    }

    /**
     * 保存交易币对和方向，返回首页交易tab
     */
    private fun toTrade(side: Int) {
        SymbolManager.getInstance().saveTradeSymbol(symbol, side)
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun switchPeriod(period: String) {
        // Picking the same period again does nothing. Otherwise the old kline stream is
        // unsubscribed while time still holds the old value; moving this after the assignment
        // would unsubscribe the new period instead.
        if (period == time) return
        if (mSocketClient.isOpen) mSocketClient.send(subMsg("unsub", "kline_$time"))
        time = period
        // Old candles are dropped at once, but the chart is only redrawn when the new history
        // reply arrives. If the socket is closed, only this local state changes.
        kLines.clear()
        if (mSocketClient.isOpen) {
            mSocketClient.send(getHistorySendMsg(time))
            mSocketClient.send(getHistoryNewSendMsg())
        }
    }

    /**
     * Example: event "sub", kind "ticker" and symbol "btcusdt" give channel
     * "market_btcusdt_ticker" with cb_id "detail".
     */
    private fun subMsg(event: String, kind: String) =
            "{\"event\":\"$event\",\"params\":{\"channel\":\"market_${symbol}_$kind\",\"cb_id\":\"detail\"}}"

    /**
     * A one-off "req" for up to 100 past candles of the given period; its reply carries "data"
     * rather than "tick".
     */
    fun getHistorySendMsg(time: String) =
            "{\"event\":\"req\",\"params\":{\"channel\":\"market_${symbol}_kline_$time\",\"cb_id\":\"detail\",\"pageSize\":100}}"

    fun getTransactionSendMsg() = subMsg("sub", "trade_ticker")

    fun getHistoryNewSendMsg() = subMsg("sub", "kline_$time")

    fun getOneDayQuotesSendMsg() = subMsg("sub", "ticker")

    fun getDepthSendMsg() = subMsg("sub", "depth_step0")

    /**
     * 在socket线程调用，解析后切到主线程更新界面
     */
    fun handleData(msg: String) {
        // Gson returns null for empty input, which is skipped here.
        val json = gson.fromJson(msg, JsonObject::class.java) ?: return
        // Heartbeat messages and any message without a channel are ignored.
        if (json.has("ping") || !json.has("channel")) return
        val channel = json.get("channel").asString
        // The lists and adapters are only touched on the main thread, so the socket thread never
        // mutates them directly.
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            when {
                // A history reply replaces all candles. Comparing against the current time drops
                // replies for a period the user has already left.
                channel == "market_${symbol}_kline_$time" && json.has("data") -> {
                    kLines.clear()
                    json.getAsJsonArray("data").forEach { kLines.add(gson.fromJson(it, KLineBean::class.java)) }
                    drawChart()
                    if (!depthSubscribed && mSocketClient.isOpen) {
                        depthSubscribed = true
                        mSocketClient.send(getDepthSendMsg())
                    }
                }
                channel == "market_${symbol}_kline_$time" && json.has("tick") -> {
                    val bean = gson.fromJson(json.get("tick"), KLineBean::class.java)
                    // A live tick with the same id as the last candle replaces it; a larger id
                    // appends; an older id is dropped. Example: last id 1000, tick 1000 is
                    // replaced, tick 1060 is appended, tick 940 is ignored.
                    if (kLines.isNotEmpty() && kLines.last().id == bean.id) kLines[kLines.size - 1] = bean
                    else if (kLines.isEmpty() || kLines.last().id < bean.id) kLines.add(bean)
                    drawChart()
                }
                channel == "market_${symbol}_ticker" && json.has("tick") ->
                    showOneDayQuotes(gson.fromJson(msg, QuotesData::class.java).tick)
                channel == "market_${symbol}_trade_ticker" && json.has("tick") -> {
                    // New trades are merged, sorted with TransactionDetailComparator and then
                    // reversed, so the shown order is the opposite of the comparator's. Only the
                    // first 20 after reversal are kept. Duplicate trades are not removed.
                    trades.addAll(gson.fromJson(msg, NewTransactionData::class.java).tick.data)
                    trades.sortWith(TransactionDetailComparator)
                    trades.reverse()
                    while (trades.size > 20) trades.removeAt(trades.size - 1)
                    tradeAdapter.notifyDataSetChanged()
                }
                channel == "market_${symbol}_depth_step0" && json.has("tick") -> {
                    val tick = json.getAsJsonObject("tick")
                    // Asks keep the first five in JsonArrayFirstComparator order, shown in
                    // reverse. Buys keep the last five in that order, shown last first. Example: 8
                    // asks and 3 buys give 5 ask rows, then 3 buy rows, and askCount 5.
                    val asks = tick.getAsJsonArray("asks").map { it.asJsonArray }.sortedWith(JsonArrayFirstComparator())
                    val buys = tick.getAsJsonArray("buys").map { it.asJsonArray }.sortedWith(JsonArrayFirstComparator())
                    // askCount tells DepthAdapter how many leading rows are asks and so are
                    // coloured red.
                    depthAdapter.askCount = Math.min(asks.size, 5)
                    depthRows.clear()
                    depthRows.addAll(asks.take(5).reversed())
                    depthRows.addAll(buys.reversed().take(5))
                    depthAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun showOneDayQuotes(tick: QuotesData.Tick) {
        tv_close.text = BigDecimalUtils.showSNormal(tick.close)
        // A null or unparsable rose counts as 0, which shows "+0.00%" in green. Example: "-0.0123"
        // becomes "-1.23%" in red.
        val rose = tick.rose?.toFloatOrNull() ?: 0f
        tv_rose.text = String.format("%+.2f%%", rose * 100)
        tv_rose.setTextColor(ContextCompat.getColor(this, if (rose < 0) R.color.red else R.color.green))
        tv_high.text = tick.high
        tv_low.text = tick.low
        tv_vol.text = tick.vol
    }

    /**
     * 蜡烛图 + MA5/MA10 均线
     */
    private fun drawChart() {
        val candles = ArrayList<CandleEntry>()
        // The x value is the list index, not a timestamp, so candles are evenly spaced, and the
        // whole data set is rebuilt on every call.
        kLines.forEachIndexed { i, k -> candles.add(CandleEntry(i.toFloat(), k.high, k.low, k.open, k.close)) }
        val candleSet = CandleDataSet(candles, "K")
        candleSet.increasingColor = ContextCompat.getColor(this, R.color.green)
        candleSet.decreasingColor = ContextCompat.getColor(this, R.color.red)
        candleSet.valueTextColor = Color.GRAY
        kline_chart.setData(CandleData(candleSet))
        // MA5 and MA10 are computed from the same kLines as the candles, so their points line up
        // by index; they are passed as yellow and magenta.
        kline_chart.setMaLines(listOf(KMAEntity(kLines, 5).getMAs(), KMAEntity(kLines, 10).getMAs()), Color.YELLOW, Color.MAGENTA)
    }

    class TradeAdapter(data: List<NewTransactionData.NewTransactionDetail>) :
            BaseQuickAdapter<NewTransactionData.NewTransactionDetail, BaseViewHolder>(R.layout.item_quotes_trade, data) {
        override fun convert(helper: BaseViewHolder, item: NewTransactionData.NewTransactionDetail) {
            // ts must be a numeric string of epoch milliseconds. It is formatted in the device's
            // local time zone.
            helper.setText(R.id.tv_time, java.text.SimpleDateFormat("HH:mm:ss").format(java.util.Date(item.ts.toLong())))
            helper.setText(R.id.tv_price, item.price)
            // Only a side of exactly "BUY" is green; any other value is red.
            helper.setTextColor(R.id.tv_price, ContextCompat.getColor(mContext, if (item.side == "BUY") R.color.green else R.color.red))
            helper.setText(R.id.tv_vol, item.vol)
        }
    }

    /**
     * Each row is a JSON array whose element 0 is the price and element 1 the volume. Rows with
     * fewer than two elements cannot be bound.
     */
    class DepthAdapter(data: List<JsonArray>) : BaseQuickAdapter<JsonArray, BaseViewHolder>(R.layout.item_depth, data) {
        /**
         * Rows whose position is below askCount are red and the rest green. TransactionFragment
         * sets Int.MAX_VALUE to make every row red, and leaves 0 for all green.
         */
        var askCount = 0
        override fun convert(helper: BaseViewHolder, item: JsonArray) {
            helper.setText(R.id.tv_price, item[0].asString)
            helper.setTextColor(R.id.tv_price, ContextCompat.getColor(mContext,
                    if (helper.adapterPosition < askCount) R.color.red else R.color.green))
            helper.setText(R.id.tv_vol, item[1].asString)
        }
    }
}
