/*
 * Shows live ticker rows for one market, or for the favourites list, fed by a WebSocket
 * subscription. On activity creation and on each resume, initViews builds an adapter over the
 * shared tickList. initWebSocket then picks the symbols, opens a connection and, once it is open,
 * sends one ticker subscription per symbol. Binary frames are gunzipped, answered with a pong when
 * they contain "ping", and passed to handleData, which forwards frames with a tick to the handler.
 * The handler names each tick, merges it into tickList and refreshes the RecyclerView, while
 * onPause stops the connection.
 */
package com.selvolio.chainup.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.fengniao.news.util.JsonUtils
import com.rabtman.wsmanager.WsManager
import com.rabtman.wsmanager.listener.WsStatusListener
import com.selvolio.chainup.R
import com.selvolio.chainup.app.ChainUpApp
import com.selvolio.chainup.bean.QuotesData
import com.selvolio.chainup.bean.coin.CoinMapBean
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.net.api.ApiConstants
import com.selvolio.chainup.ui.activity.CoinMapActivity
import com.selvolio.chainup.ui.activity.QuotesDetailActivity
import com.selvolio.chainup.ui.adapter.MarketDetailAdapter
import com.selvolio.chainup.util.GZIPUtils
import com.selvolio.chainup.util.HttpsUtils

import java.io.InputStream
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_market_detail.*

import okhttp3.OkHttpClient
import okhttp3.Response

import okio.ByteString

import org.json.JSONObject

/**
 * 市场内的币种详情列表  自选
 */
class MarketDetailFragment : Fragment() {

    /**
     * Read from the arguments; equality with the localized favourite title switches every method
     * into favourites mode, and the other paths use it with !!, so it must be non-null there.
     */
    private var marketName: String? = null          //所属市场名称
    private var curIndex: Int=0                  //当前是第几个fragment
    val TAG = MarketDetailFragment::class.java.simpleName
    lateinit var adapter: MarketDetailAdapter
    /**
     * Every adapter built in initViews is given this same list, and the handler adds or updates
     * entries in it before notifying the adapter.
     */
    var tickList = ArrayList<QuotesData.Tick>()
    /**
     * Pairs to subscribe to, which also supply display names in favourites mode; initWebSocket
     * replaces this list on each call.
     */
    var symbols = ArrayList<CoinMapBean>()
    /**
     * Held so the current connection can be stopped before a new one is built and in onPause.
     */
    private var wsManager: WsManager? = null

    companion object {
        @JvmStatic
        fun newInstance(market: String, index: Int) =
                MarketDetailFragment().apply {
                    // Market name and index go into the arguments bundle, which the framework
                    // restores when the fragment is recreated.
                    arguments = Bundle().apply {
                        putString("market_name", market)
                        putInt("cur_index", index)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, marketName stays null and curIndex stays 0.
        arguments?.let{
            marketName= it.getString("market_name")
            curIndex= it.getInt("cur_index")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_market_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        initWebSocket()
    }

    override fun onResume() {
        super.onResume()
        SymbolManager.getInstance()
        // onActivityCreated runs these too, so the adapter and the connection are created again on
        // each resume; initWebSocket stops the connection it replaces.
        initWebSocket()
        initViews()
        // In favourites mode the list is emptied on every resume, so it is rebuilt only from ticks
        // for the current likes as frames arrive.
        if(marketName==ChainUpApp.appContext.getString(R.string.title_favorite)){
            tickList.clear()
        }
        Log.d(TAG,"========likesssss=========="+SymbolManager.getInstance().likes.size)
    }

    override fun onPause() {
        super.onPause()
        // onResume connects again.
        wsManager?.stopConnect()
    }

    /**
     * Messages with what 0 carry the raw JSON text of a frame; handleMessage parses it again here.
     */
    var handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message?): Boolean {
            if (msg == null) return true
            when (msg.what) {
                0 -> {
                    val string = msg.obj as String
                    val quotesData = JsonUtils.jsonToBean(string, QuotesData::class.java)
                    Log.d(TAG, "==========" + quotesData.toString())

                    // The channel has the form used in requestMsg, so "market_btcusdt_ticker"
                    // splits into market, btcusdt and ticker, and the symbol becomes "btcusdt".
                    quotesData.tick.symbol = quotesData.channel.split("_")[1]
                        //自选
                        if(marketName==ChainUpApp.appContext.getString(R.string.title_favorite)){
                            //自选币对的名称取自币对信息
                            symbols.forEach {symBol->
                                if(symBol!=null && quotesData.tick.symbol==symBol.symbol){
                                    // The name comes from the favourite entry with the same
                                    // symbol; if no entry matches, the name is left as parsed.
                                    quotesData.tick.name=symBol.name
                                }
                            }

                        }
                        //非自选 ，show name =BTC/USDT
                        else{
                            // For symbol "btcusdt" in market "USDT", lastIndexOf("usdt") is 3, so
                            // the name becomes "BTC/USDT". An index of -1 (no match) or 0 (the
                            // symbol is only the market) drops the frame and returns false.
                            var index=quotesData.tick.symbol.lastIndexOf(marketName!!.toLowerCase())

                            Log.d(TAG,"=====index:====="+index)
                            if(index<=0)
                                return false
                            quotesData.tick.name=quotesData.tick.symbol.substring(0,index).toUpperCase()+"/"+marketName?.toUpperCase()
                        }

                    Log.d(TAG, "============交易：=" + quotesData.tick.toString())

                  // The merge runs once per entry in symbols, so when symbols is empty no tick is
                  // ever added.
                  symbols.forEach {symBol->
                      Log.d(TAG,"========isEmpty===="+"交易：="+tickList.isEmpty())
                      // The first tick is added, the list is bound and refreshed at once, and the
                      // handler returns.
                      if(tickList.isEmpty()){
                          tickList.add(quotesData.tick)
                          if (rv_market_detail != null && adapter != null) {
                              rv_market_detail.layoutManager= LinearLayoutManager(context)
                              rv_market_detail.adapter=adapter
                              adapter.notifyDataSetChanged()
                          }
                          return  true
                      }else{
                          Log.d(TAG,"========isHas===1="+"交易：="+false)
                          // Rows are matched by display name, not symbol; a matching row takes the
                          // new values through updateTick, and a new name is appended.
                          var isHas=false
                          tickList.forEach { tick ->
                              if(tick.name==quotesData.tick.name) {
                                  tick.updateTick(quotesData.tick)
                                  isHas=true
                              }
                          }
                          Log.d(TAG,"========isHas===2="+"交易：="+isHas)
                          if(!isHas)
                              tickList.add(quotesData.tick)
                      }
                  }

                    Log.d(TAG, "========isHas===3="+"交易：="+(rv_market_detail == null)+(adapter == null))
                    // The synthetic view is null when the fragment has no view, and this check
                    // then skips the refresh.
                    if (rv_market_detail != null && adapter != null) {
                        rv_market_detail.layoutManager=LinearLayoutManager(context)
                        rv_market_detail.adapter=adapter
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            return true
        }
    })

    /**
     * init views
     */
    private fun initViews() {
        // A new adapter is built on each call, but always over the same tickList, so rows already
        // received stay visible.
        adapter = MarketDetailAdapter(tickList)
        val market = SymbolManager.getInstance().market//⬇市场里面的币种集合
        market?.keys
        Log.d(TAG,"====curMarkName:=="+marketName)
        if(marketName==ChainUpApp.appContext.getString(R.string.title_favorite)){
            rv_market_detail.layoutManager=LinearLayoutManager(context)
            rv_market_detail.adapter=adapter
            ll_item_titles.visibility= View.GONE
            Log.d(TAG,"自选===："+adapter.data.size)
        }else{
            rv_market_detail.layoutManager=LinearLayoutManager(context)
            rv_market_detail.adapter=adapter
            ll_item_titles.visibility= View.VISIBLE
            Log.d(TAG,"非自选===："+adapter.data.size)
        }

        // setEmptyView with a layout id inflates against the bound RecyclerView, so binding has to
        // come first.
        adapter.bindToRecyclerView(rv_market_detail)
        if(marketName==ChainUpApp.appContext.getString(R.string.title_favorite)){
            adapter.setEmptyView(R.layout.layout_market_destail_empty_view)
            // The favourites empty view has a button that opens CoinMapActivity with
            // "add_coin_map".
            adapter.emptyView.findViewById<TextView>(R.id.tv_add_like).setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    CoinMapActivity.enter2(context!!,"add_coin_map")
                }

            })
        }else{
            adapter.setEmptyView(R.layout.ly_empty_withdraw_address)
        }


        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // The clicked tick's symbol and name go to QuotesDetailActivity, started from the
                // host activity with request code 0.
                val tick=adapter.data[position] as QuotesData.Tick
                val intent=Intent(context,QuotesDetailActivity::class.java)
                intent.putExtra("symbol",tick.symbol)
                intent.putExtra("name",tick.name)
                activity!!.startActivityForResult(intent,0)
            }
        })
    }

    /**
     * init web socket
     */
    fun initWebSocket() {
        Log.d(TAG,"========="+marketName)
        // onActivityCreated and onResume both call this method, so the previous connection is
        // stopped before another one is built.
        this.wsManager?.stopConnect()
        if(marketName==ChainUpApp.appContext.getString(R.string.title_favorite)){//自选社区拿取 自选币对
            // ArrayList(...) copies the likes, so later changes to the likes do not alter this
            // subscription list.
            symbols= kotlin.collections.ArrayList(SymbolManager.getInstance().likes)
        }else{
            // A non-favourite market needs a name and a coin map entry, or one of these !! throws.
            symbols = SymbolManager.getInstance().getCoinMapByMarket(marketName!!)!!
        }


        val open = resources.assets.open("cert.cer")
        HttpsUtils.getSslSocketFactory(arrayOf<InputStream>(open), null, null)
        // The client pings every 5000 ms and retries failed connections.
        val client: OkHttpClient = OkHttpClient.Builder()
                .pingInterval(5000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build()
        //连接服务器
        val wsManager = WsManager.Builder(activity)
                .wsUrl(ApiConstants.SOCKET_ADDRESS)
                .needReconnect(true)
                .client(client)
                .build()
        this.wsManager = wsManager
        wsManager.startConnect()
        wsManager.setWsStatusListener(object : WsStatusListener() {

            override fun onOpen(response: Response?) {
                super.onOpen(response)
                Log.d(TAG,"====onOpen======"+wsManager.isWsConnected)
                // Subscriptions are sent each time onOpen fires, so a connection that opens again
                // subscribes again.
                requestMsg(wsManager)
            }

            override fun onFailure(t: Throwable?, response: Response?) {
                super.onFailure(t, response)
                Log.d(TAG,"====onFailure======"+t)
            }

            override fun onReconnect() {
                super.onReconnect()
                Log.d(TAG,"====onReconnect======")
            }

            override fun onClosing(code: Int, reason: String?) {
                super.onClosing(code, reason)
                Log.d(TAG,"====onClosing=====code:"+code+"="+reason)
            }

            override fun onMessage(text: String?) {
                super.onMessage(text)
                Log.d(TAG,"====onMessage===str:==="+text)
            }

            override fun onMessage(bytes: ByteString?) {
                super.onMessage(bytes)
                Log.d(TAG, "====onMessage===byte:===" + GZIPUtils.uncompressToString(bytes?.toByteArray()))
                // A frame containing "ping" is sent back with "ping" replaced by "pong", for
                // example {"ping":123} becomes {"pong":123}.
                var ping: String = GZIPUtils.uncompressToString(bytes?.toByteArray())
                if (ping.contains("ping")) {
                    var pingreply = ping.replace("ping", "pong")
                    Log.d(TAG, "=====lllllllllllll=======" + pingreply)
                    wsManager.sendMessage(pingreply)
                }

                // The frame is decompressed again and always reaches handleData, which forwards it
                // only when it has a tick.
                var str: String = GZIPUtils.uncompressToString(bytes?.toByteArray())

                handleData(str)
            }

            override fun onClosed(code: Int, reason: String?) {
                super.onClosed(code, reason)
                Log.d(TAG,"====onClosed===code:"+code+"==="+reason)
            }
        })
    }

    /**
     * send msg
     */
    private fun requestMsg(wsManager: WsManager) {
        // Nothing is sent unless the socket is connected, and null entries are skipped. For symbol
        // btcusdt the request subscribes to channel "market_btcusdt_ticker".
        if (wsManager.isWsConnected) {
            if(symbols.isNotEmpty())
                symbols.forEach { symBol->
                    if (symBol != null) {
                        val msg = "{\"event\":\"sub\",\"params\":{\"channel\":\"market_" + symBol.symbol + "_ticker\",\"cb_id\":\"自定义\"}}";
                        Log.d("***********", "********msg:***" + msg);
                        wsManager.sendMessage(msg);
                    }
                }

        }
    }

    /**
     * handle data
     */
    fun handleData(data: String) {
        // A frame that is not a JSON object makes this constructor throw JSONException.
        val json = JSONObject(data)
        Log.d(TAG,"====json:="+json)
        // Only frames with a non-null "tick" are passed on, as what 0 carrying the original
        // string.
        if (!json.isNull("tick")) {
            val msgObj = Message.obtain()
            msgObj.obj = data
            msgObj.what = 0
                handler.sendMessage(msgObj)

        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Log.d(TAG, "isVisibleToUser = [" + isVisibleToUser + "]")
        // arguments!! throws if the fragment was created without arguments; curIndex is re-read
        // from them on each visibility change.
        Log.d(TAG,"=111===setUserVisibleHint===bundle:==="+arguments!!.getInt("cur_index"))
        arguments?.run {
            curIndex=arguments!!.getInt("cur_index")
        }
    }
}
