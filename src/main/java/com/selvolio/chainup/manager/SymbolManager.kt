package com.selvolio.chainup.manager

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.selvolio.chainup.app.ChainUpApp
import com.selvolio.chainup.bean.coin.CoinMapBean
import com.selvolio.chainup.bean.coin.LikeBean
import com.selvolio.chainup.bean.coin.LikeEntity__Treasure
import com.selvolio.chainup.bean.fund.AccountInfo
import com.selvolio.chainup.bean.fund.FundCoinInfoBean
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.BigDecimalUtils
import com.baoyz.treasure.Converter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import java.util.TreeMap

/**
 * The exchange's markets and pairs, fiat rates and display settings (the server's publicInfo,
 * loaded when the app starts and cached for the next start), the favourite pairs, the funds'
 * coins, the pair and side handed to the trade tab, and the update build the user dismissed.
 */
class SymbolManager private constructor() {

    companion object {
        @get:JvmName("instanceProperty")
        val instance: SymbolManager by lazy { SymbolManager() }

        fun getInstance(): SymbolManager = instance
    }

    private val gson = Gson()
    private val prefs = ChainUpApp.appContext.getSharedPreferences("symbol_manager", Context.MODE_PRIVATE)
    private val likeEntity = LikeEntity__Treasure(ChainUpApp.appContext, object : Converter.Factory {
        override fun <F> fromType(type: Type): Converter<F, String> = Converter<F, String> { gson.toJson(it) }
    })
    private var info: JsonObject? = null
    private var fundCoins: Map<String, FundCoinInfoBean> = emptyMap()

    /** Market name (the quote coin) to its pairs by symbol. */
    @get:JvmName("marketMap")
    var market: TreeMap<String, TreeMap<String, CoinMapBean>>? = null
        private set

    /** The favourite pairs; after changing the list, hand it to saveLikes. */
    val likes: MutableList<CoinMapBean> by lazy {
        likeEntity.likeBean?.let { gson.fromJson(it, LikeBean::class.java)?.likes?.toMutableList() } ?: ArrayList()
    }

    init {
        SpUtils(null)
        val cached = SpUtils.getSymbols()
        if (!cached.isNullOrEmpty()) setInfo(gson.fromJson(cached, JsonObject::class.java))
        HttpClient.instance.publicInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<JsonObject>() {
                    override fun onHandleSuccess(data: JsonObject?) {
                        if (data == null) return
                        setInfo(data)
                        SpUtils.saveSymbols(data.toString())
                    }
                })
    }

    private fun setInfo(data: JsonObject) {
        info = data
        val markets = TreeMap<String, TreeMap<String, CoinMapBean>>()
        data.getAsJsonObject("market")?.entrySet()?.forEach { (name, pairs) ->
            val map = TreeMap<String, CoinMapBean>()
            pairs.asJsonObject.entrySet().forEach { (symbol, pair) -> map[symbol] = gson.fromJson(pair, CoinMapBean::class.java) }
            markets[name] = map
        }
        market = markets
    }

    fun getMarket() = market

    /** A new list of the market names on each call. */
    val marketName: ArrayList<String>?
        get() = market?.let { ArrayList(it.keys) }

    val marketNames: ArrayList<String>?
        get() = marketName

    fun getCoinMapByMarket(marketName: String): ArrayList<CoinMapBean>? = market?.get(marketName)?.let { ArrayList(it.values) }

    fun getCoinMapBySymbol(symbol: String?): CoinMapBean? = symbol?.let { s -> market?.values?.firstNotNullOfOrNull { it[s] } }

    /** The symbol of a pair that trades the coin, or "" when none does. */
    fun isExistMarket(coinName: String?): String {
        val prefix = "${coinName?.uppercase()}/"
        return market?.values?.flatMap { it.values }?.firstOrNull { it.name.uppercase().startsWith(prefix) }?.symbol ?: ""
    }

    fun saveLikes(likes: List<CoinMapBean>) {
        val copy = ArrayList(likes)
        this.likes.clear()
        this.likes.addAll(copy)
        likeEntity.setLikeBean(LikeBean(copy))
    }

    /** The coin's price in the fiat currency, or "" when unknown. */
    fun getRateByCoinName(coinName: String?): String {
        val rate = info?.getAsJsonObject("rate")?.get(coinName?.uppercase() ?: return "")
        return if (rate == null || rate.isJsonNull) "" else rate.asString
    }

    /** Decimals shown for fiat amounts. */
    val coinPrecision: String
        get() = info?.get("coinPrecision")?.asString ?: "2"

    /** The fiat currency sign. */
    val coinLogo: String
        get() = info?.get("coinLogo")?.asString ?: ""

    /** "≈ " and the fiat value of a price in the pair's quote coin. */
    fun getCNYByCoinMap(coinMapBean: CoinMapBean?, price: String?): CharSequence {
        val rate = getRateByCoinName(coinMapBean?.name?.substringAfter("/")).ifEmpty { "0" }
        return "≈ " + coinLogo + BigDecimalUtils.intercept(BigDecimalUtils.mul(price, rate).toPlainString(), coinPrecision.toInt())
    }

    fun saveFundCoins(accountInfo: AccountInfo) {
        fundCoins = accountInfo.allCoinMap ?: emptyMap()
    }

    fun getFundCoinByName(coinName: String): FundCoinInfoBean =
            fundCoins[coinName] ?: fundCoins.entries.first { it.key.equals(coinName, true) }.value

    /** The pair and side (0 buy, 1 sell) the trade tab opens with. */
    fun saveTradeSymbol(symbol: String, side: Int) {
        prefs.edit().putString("trade_symbol", symbol).putInt("trade_side", side).apply()
    }

    val tradeSymbol: String?
        get() = prefs.getString("trade_symbol", null)

    val tradeSide: Int
        get() = prefs.getInt("trade_side", 0)

    /** The update build the user declined. */
    val declinedUpdateBuild: Int
        get() = prefs.getInt("force_update", 0)

    fun saveDeclinedUpdateBuild(build: Int) {
        prefs.edit().putInt("force_update", build).apply()
    }
}
