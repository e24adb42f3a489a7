/*
 * Wraps one Retrofit-built ApiService in a single shared client, so callers get each endpoint as
 * an RxJava Observable. Every request passes through an OkHttp interceptor that adds an
 * "exchange-token" header holding whatever token the client has when that request runs. Changing
 * the token through token or setToken therefore affects all later calls without rebuilding
 * anything. The returned Observables are cold, so nothing is sent until a caller subscribes, and
 * the caller picks the threads, as SymbolManager does with subscribeOn and observeOn.
 */
package com.selvolio.chainup.net

import com.google.gson.JsonObject
import com.selvolio.chainup.bean.AppUpdateBean
import com.selvolio.chainup.bean.GoogleCodeData
import com.selvolio.chainup.bean.HelpCenterDetail
import com.selvolio.chainup.bean.UserInfoData
import com.selvolio.chainup.bean.address.AddressBean
import com.selvolio.chainup.bean.dev.FindPwdBean
import com.selvolio.chainup.bean.fund.AccountInfo
import com.selvolio.chainup.bean.fund.CashFlowBean
import com.selvolio.chainup.bean.market.MarketImgBean
import com.selvolio.chainup.bean.trade.EntrustBean
import com.selvolio.chainup.bean.trade.OrderDetailBean
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.api.ApiConstants
import com.selvolio.chainup.net.api.ApiService
import com.selvolio.chainup.net.api.HttpResult
import io.reactivex.Observable
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The private constructor means the only way to get an instance is through the companion, so all
 * callers share one token and one OkHttp/Retrofit stack.
 */
class HttpClient private constructor() {

    /**
     * This is read from LoginManager once, when the singleton is first built, and falls back to an
     * empty string. Nothing here reads LoginManager again, so a new token must be pushed in
     * through token or setToken.
     */
    private var currentToken: String = LoginManager.getInstance().token ?: ""

    /**
     * The setter is renamed to assignToken on the JVM because a Kotlin String and a String? both
     * erase to java.lang.String. Without the rename it would clash with the explicit setToken
     * below.
     */
    var token: String
        get() = currentToken
        @JvmName("assignToken") set(value) {
            currentToken = value
        }

    /**
     * This setter is for callers that may hold null. For example, setToken(null) stores "", so the
     * interceptor still has a non-null value and later requests carry an empty exchange-token
     * header.
     */
    fun setToken(token: String?) {
        currentToken = token ?: ""
    }

    /**
     * This is built once, during construction. The interceptor reads currentToken each time a call
     * executes, not when the client is built. header() replaces any exchange-token already on the
     * request instead of adding a second one. Gson parses each body into the HttpResult type
     * declared in ApiService.
     */
    private val api: ApiService = Retrofit.Builder()
            .baseUrl(ApiConstants.BASE_URL)
            .client(OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("exchange-token", currentToken).build())
            }).build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)

    /**
     * Like the other one-line forwards below, this passes its arguments through in the same order.
     * A null therefore reaches ApiService unchanged, and Retrofit leaves that form field out of
     * the body.
     */
    fun sendMobileVerifyCode(country: String?, mobile: String?, otype: Int) = api.sendMobileVerifyCode(country, mobile, otype)

    fun sendEmailVerifyCode(email: String?, otype: Int) = api.sendEmailVerifyCode(email, otype)

    /**
     * country is sent as the countryCode field and password as loginPwd. The JsonObject data comes
     * back unparsed for the caller to read.
     */
    fun login(country: String?, mobile: String?, password: String?) = api.login(country, mobile, password)

    fun loginByEmail(email: String?, password: String?) = api.loginByEmail(email, password)

    fun confirmLogin(authCode: String?) = api.confirmLogin(authCode)

    /**
     * This is a property, so each read creates a fresh, unsubscribed Observable. Java sees it as
     * getUserInfo(). appVersion and contactPhone below work the same way.
     */
    val userInfo: Observable<HttpResult<UserInfoData>>
        get() = api.userInfo()

    fun checkLoginPass(password: String?) = api.checkLoginPass(password)

    fun regMobile(country: String?, mobile: String?, password: String?, verifyCode: String?) =
            api.regMobile(country, mobile, password, verifyCode)

    fun regEmail(email: String?, password: String?, verifyCode: String?) = api.regEmail(email, password, verifyCode)

    /**
     * The getter is renamed to commonTermsProperty on the JVM because its default name,
     * getCommonTerms, would clash with the function below.
     */
    @get:JvmName("commonTermsProperty")
    val commonTerms: Observable<HttpResult<Any>>
        get() = getCommonTerms()

    /**
     * ApiService declares this data as List<TermsBean>. Generics are erased, so the cast performs
     * no check at run time and Gson still builds that list. A caller holding HttpResult<Any> must
     * cast data back to use it.
     */
    @Suppress("UNCHECKED_CAST")
    fun getCommonTerms(): Observable<HttpResult<Any>> = api.commonTerms() as Observable<HttpResult<Any>>

    fun findPassByMobile(mobile: String?, country: String?, verifyCode: String?, password: String?) =
            api.findPassByMobile(mobile, country, verifyCode, password)

    fun findPassByEmail(email: String?, verifyCode: String?, password: String?) = api.findPassByEmail(email, verifyCode, password)

    /**
     * The defaults let a caller name only the channel in use. For example, a call that passes only
     * email sends countryCode and mobile as empty strings. Unlike a null, an empty string is still
     * written as a field.
     */
    fun resetPwdStep1(country: String = "", mobile: String = "", email: String = ""): Observable<HttpResult<FindPwdBean>> =
            api.resetPwdStep1(country, mobile, email)

    fun resetPwdStep2ByMobile(code: String?, mobile: String?, certificateNumber: String?, googleCode: String?, token: String?) =
            api.resetPwdStep2ByMobile(code, mobile, certificateNumber, googleCode, token)

    fun resetPwdStep2ByEmail(email: String?, code: String?, certificateNumber: String?, googleCode: String?, token: String?) =
            api.resetPwdStep2ByEmail(email, code, certificateNumber, googleCode, token)

    fun openMobileCert() = api.openMobileCert()

    fun closeMobileCert(smsCode: String?, googleCode: String?) = api.closeMobileCert(smsCode, googleCode)

    fun getGoogleCodeInfo(): Observable<HttpResult<GoogleCodeData>> = api.getGoogleCodeInfo()

    fun bindGoogleCode(googleKey: String?, googleCode: String?, loginPwd: String?) = api.bindGoogleCode(googleKey, googleCode, loginPwd)

    fun closeGoogleCode(loginPwd: String?, googleCode: String?) = api.closeGoogleCode(loginPwd, googleCode)

    fun changeAssetsPassTime(type: Int, smsCode: String?, googleCode: String?) = api.changeAssetsPassTime(type, smsCode, googleCode)

    fun setAssetsPass(capitalPwd: String?, smsCode: String?, googleCode: String?) = api.setAssetsPass(capitalPwd, smsCode, googleCode)

    fun changeAssetsPass(capitalPwd: String?, smsCode: String?, googleCode: String?) =
            api.changeAssetsPass(capitalPwd, smsCode, googleCode)

    fun changeLoginPass(smsCode: String?, loginPwd: String?, newLoginPwd: String?, googleCode: String?) =
            api.changeLoginPass(smsCode, loginPwd, newLoginPwd, googleCode)

    fun bindMobile(country: String?, mobile: String?, smsCode: String?) = api.bindMobile(country, mobile, smsCode)

    /**
     * Both bindMobile overloads post to the same path. This one adds googleCode and expects Any
     * data, while the three-argument form sends no googleCode and expects a String.
     */
    fun bindMobile(country: String?, mobile: String?, smsCode: String?, googleCode: String?) =
            api.bindMobile(country, mobile, smsCode, googleCode)

    fun rebindMobileOne(smsCode: String?) = api.rebindMobileOne(smsCode)

    fun rebindMobileTwo(country: String?, mobile: String?, smsCode: String?) = api.rebindMobileTwo(country, mobile, smsCode)

    fun bindEmail(email: String?, emailCode: String?, smsCode: String?) = api.bindEmail(email, emailCode, smsCode)

    fun bindEmail(email: String?, emailCode: String?, smsCode: String?, googleCode: String?) =
            api.bindEmail(email, emailCode, smsCode, googleCode)

    fun rebindEmailOne(emailCode: String?) = api.rebindEmailOne(emailCode)

    fun rebindEmailTwo(email: String?, emailCode: String?, smsCode: String?) = api.rebindEmailTwo(email, emailCode, smsCode)

    fun changeMobile(newSmsCode: String?, originalSmsCode: String?, country: String?, newMobile: String?, googleCode: String?) =
            api.changeMobile(newSmsCode, originalSmsCode, country, newMobile, googleCode)

    fun changeEmail(originalEmailCode: String?, newEmail: String?, newEmailCode: String?, smsCode: String?, googleCode: String?) =
            api.changeEmail(originalEmailCode, newEmail, newEmailCode, smsCode, googleCode)

    fun changeNickName(nickName: String?) = api.changeNickName(nickName)

    fun uploadImg(imageBase64: String?) = api.uploadImg(imageBase64)

    fun authVerify(countryInfo: String?, certificateType: Int, certificateNumber: String?, firstName: String?, lastName: String?,
                   firstPhoto: String?, secondPhoto: String?, thirdPhoto: String?) =
            api.authVerify(countryInfo, certificateType, certificateNumber, firstName, lastName, firstPhoto, secondPhoto, thirdPhoto)

    val appVersion: Observable<HttpResult<AppUpdateBean>>
        get() = api.appVersion()

    val contactPhone: Observable<HttpResult<JsonObject>>
        get() = api.contactPhone()

    fun marketImgs(): Observable<HttpResult<MarketImgBean>> = api.marketImgs()

    fun noticeList(): Observable<HttpResult<List<MarketImgBean.Notice>>> = api.noticeList()

    fun getHelpCenterItemDestail(id: String?): Observable<HttpResult<HelpCenterDetail>> = api.getHelpCenterItemDestail(id)

    /**
     * SymbolManager subscribes to this at start-up and keeps the returned JsonObject as its source
     * of markets, rates and display settings.
     */
    fun publicInfo(): Observable<HttpResult<JsonObject>> = api.publicInfo()

    fun accountBalance(): Observable<HttpResult<AccountInfo>> = api.accountBalance()

    fun getChargeAddress(coinSymbol: String?) = api.getChargeAddress(coinSymbol)

    fun addressList(coinSymbol: String?): Observable<HttpResult<AddressBean>> = api.addressList(coinSymbol)

    fun withdraw(coinSymbol: String?, addressId: Int, amount: String?, fee: String?, capitalPwd: String?,
                 smsCode: String?, googleCode: String?, emailCode: String?) =
            api.withdraw(coinSymbol, addressId, amount, fee, capitalPwd, smsCode, googleCode, emailCode)

    fun cashFlow(type: Int, coinSymbol: String?): Observable<HttpResult<CashFlowBean>> = api.cashFlow(type, coinSymbol)

    fun createOrder(symbol: String?, side: String?, type: Int, price: String?, volume: String?) =
            api.createOrder(symbol, side, type, price, volume)

    fun cancelOrder(orderId: String?, symbol: String?) = api.cancelOrder(orderId, symbol)

    fun getNewEntrust(symbol: String?): Observable<HttpResult<EntrustBean>> = api.getNewEntrust(symbol)

    fun getHistoryEntrust(symbol: String?): Observable<HttpResult<EntrustBean>> = api.getHistoryEntrust(symbol)

    fun getDealByOrderId(orderId: String?, symbol: String?): Observable<HttpResult<OrderDetailBean>> =
            api.getDealByOrderId(orderId, symbol)

    /**
     * Kotlin's default lazy mode is synchronized, so the first access from any thread builds the
     * one HttpClient and every later access returns it.
     */
    companion object {
        // This getter is renamed to instanceProperty on the JVM so that it does not clash with the
        // explicit getInstance() below, which is the entry point for Java callers.
        @get:JvmName("instanceProperty")
        val instance: HttpClient by lazy { HttpClient() }

        fun getInstance(): HttpClient = instance
    }
}
