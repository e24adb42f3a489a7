/*
 * Declares the server endpoints for Retrofit, which generates the implementation that HttpClient
 * wraps. Every call is a POST to a path under "api/", resolved against the base URL. Each returns
 * an Observable of HttpResult whose data Gson parses into the declared type. Methods with
 * parameters are form-encoded, and each parameter becomes one field named by its @Field
 * annotation. Methods without parameters leave out @FormUrlEncoded, because Retrofit rejects a
 * form-encoded method with no fields, and they post an empty body. A null String argument drops
 * its field entirely, while an Int is always sent as its decimal text.
 */
package com.selvolio.chainup.net.api

import com.google.gson.JsonObject
import com.selvolio.chainup.bean.AppUpdateBean
import com.selvolio.chainup.bean.GoogleCodeData
import com.selvolio.chainup.bean.HelpCenterDetail
import com.selvolio.chainup.bean.TermsBean
import com.selvolio.chainup.bean.UserInfoData
import com.selvolio.chainup.bean.address.AddressBean
import com.selvolio.chainup.bean.dev.FindPwdBean
import com.selvolio.chainup.bean.fund.AccountInfo
import com.selvolio.chainup.bean.fund.CashFlowBean
import com.selvolio.chainup.bean.market.MarketImgBean
import com.selvolio.chainup.bean.trade.EntrustBean
import com.selvolio.chainup.bean.trade.OrderDetailBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {

    /**
     * countryCode and mobile go out as two separate fields. otype is an Int, so it is always
     * present.
     */
    @FormUrlEncoded
    @POST("api/sendMobileVerifyCode")
    fun sendMobileVerifyCode(@Field("countryCode") countryCode: String?, @Field("mobile") mobile: String?,
                             @Field("otype") otype: Int): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/sendEmailVerifyCode")
    fun sendEmailVerifyCode(@Field("email") email: String?, @Field("otype") otype: Int): Observable<HttpResult<String>>

    /**
     * login and loginByEmail both send the password as loginPwd. They return raw JsonObject data,
     * leaving the caller to pick out fields by key.
     */
    @FormUrlEncoded
    @POST("api/login")
    fun login(@Field("countryCode") countryCode: String?, @Field("mobile") mobile: String?,
              @Field("loginPwd") loginPwd: String?): Observable<HttpResult<JsonObject>>

    @FormUrlEncoded
    @POST("api/loginByEmail")
    fun loginByEmail(@Field("email") email: String?, @Field("loginPwd") loginPwd: String?): Observable<HttpResult<JsonObject>>

    /**
     * With Any as the data type, Gson builds whatever the JSON holds. By default that is a map for
     * an object, a list for an array, a String, a Double for any number, a Boolean, or null.
     */
    @FormUrlEncoded
    @POST("api/confirmLogin")
    fun confirmLogin(@Field("authCode") authCode: String?): Observable<HttpResult<Any>>

    /**
     * This call has no parameters and no form fields, so the only per-user value it sends is the
     * exchange-token header that HttpClient adds.
     */
    @POST("api/userInfo")
    fun userInfo(): Observable<HttpResult<UserInfoData>>

    @FormUrlEncoded
    @POST("api/checkLoginPass")
    fun checkLoginPass(@Field("loginPwd") loginPwd: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/regMobile")
    fun regMobile(@Field("countryCode") countryCode: String?, @Field("mobile") mobile: String?,
                  @Field("loginPwd") loginPwd: String?, @Field("verifyCode") verifyCode: String?): Observable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("api/regEmail")
    fun regEmail(@Field("email") email: String?, @Field("loginPwd") loginPwd: String?,
                 @Field("verifyCode") verifyCode: String?): Observable<HttpResult<Any>>

    /**
     * The data is typed as a list of TermsBean. HttpClient widens the static type to Any, which
     * does not change how Gson parses it.
     */
    @POST("api/commonTerms")
    fun commonTerms(): Observable<HttpResult<List<TermsBean>>>

    /**
     * The field order differs from login: mobile comes before countryCode.
     * HttpClient.findPassByMobile keeps this order, so callers must pass mobile first.
     */
    @FormUrlEncoded
    @POST("api/findPassByMobile")
    fun findPassByMobile(@Field("mobile") mobile: String?, @Field("countryCode") countryCode: String?,
                         @Field("verifyCode") verifyCode: String?, @Field("loginPwd") loginPwd: String?): Observable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("api/findPassByEmail")
    fun findPassByEmail(@Field("email") email: String?, @Field("verifyCode") verifyCode: String?,
                        @Field("loginPwd") loginPwd: String?): Observable<HttpResult<String>>

    /**
     * All three identifiers are form fields. HttpClient fills the unused ones with empty strings
     * rather than nulls, so all three keys are always present.
     */
    @FormUrlEncoded
    @POST("api/resetPwdStep1")
    fun resetPwdStep1(@Field("countryCode") countryCode: String?, @Field("mobile") mobile: String?,
                      @Field("email") email: String?): Observable<HttpResult<FindPwdBean>>

    /**
     * The token parameter travels as a form field in the body, separate from the exchange-token
     * header. The step-two calls for mobile and email differ only in their first identifying
     * fields.
     */
    @FormUrlEncoded
    @POST("api/resetPwdStep2ByMobile")
    fun resetPwdStep2ByMobile(@Field("verifyCode") verifyCode: String?, @Field("mobile") mobile: String?,
                              @Field("certificateNumber") certificateNumber: String?, @Field("googleCode") googleCode: String?,
                              @Field("token") token: String?): Observable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("api/resetPwdStep2ByEmail")
    fun resetPwdStep2ByEmail(@Field("email") email: String?, @Field("verifyCode") verifyCode: String?,
                             @Field("certificateNumber") certificateNumber: String?, @Field("googleCode") googleCode: String?,
                             @Field("token") token: String?): Observable<HttpResult<Any>>

    /**
     * openMobileCert, getGoogleCodeInfo and the other calls without parameters post an empty body.
     */
    @POST("api/openMobileCert")
    fun openMobileCert(): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/closeMobileCert")
    fun closeMobileCert(@Field("smsCode") smsCode: String?, @Field("googleCode") googleCode: String?): Observable<HttpResult<String>>

    @POST("api/getGoogleCodeInfo")
    fun getGoogleCodeInfo(): Observable<HttpResult<GoogleCodeData>>

    @FormUrlEncoded
    @POST("api/bindGoogleCode")
    fun bindGoogleCode(@Field("googleKey") googleKey: String?, @Field("googleCode") googleCode: String?,
                       @Field("loginPwd") loginPwd: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/closeGoogleCode")
    fun closeGoogleCode(@Field("loginPwd") loginPwd: String?, @Field("googleCode") googleCode: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/changeAssetsPassTime")
    fun changeAssetsPassTime(@Field("type") type: Int, @Field("smsCode") smsCode: String?,
                             @Field("googleCode") googleCode: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/setAssetsPass")
    fun setAssetsPass(@Field("capitalPwd") capitalPwd: String?, @Field("smsCode") smsCode: String?,
                      @Field("googleCode") googleCode: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/changeAssetsPass")
    fun changeAssetsPass(@Field("capitalPwd") capitalPwd: String?, @Field("smsCode") smsCode: String?,
                         @Field("googleCode") googleCode: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/changeLoginPass")
    fun changeLoginPass(@Field("smsCode") smsCode: String?, @Field("loginPwd") loginPwd: String?,
                        @Field("newLoginPwd") newLoginPwd: String?, @Field("googleCode") googleCode: String?): Observable<HttpResult<String>>

    /**
     * Two overloads share this path. The server receives either three fields or four. The
     * four-field form expects Any data, while this form expects a String.
     */
    @FormUrlEncoded
    @POST("api/bindMobile")
    fun bindMobile(@Field("countryCode") countryCode: String?, @Field("mobile") mobile: String?,
                   @Field("smsCode") smsCode: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/bindMobile")
    fun bindMobile(@Field("countryCode") countryCode: String?, @Field("mobile") mobile: String?,
                   @Field("smsCode") smsCode: String?, @Field("googleCode") googleCode: String?): Observable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("api/rebindMobileOne")
    fun rebindMobileOne(@Field("smsCode") smsCode: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/rebindMobileTwo")
    fun rebindMobileTwo(@Field("countryCode") countryCode: String?, @Field("mobile") mobile: String?,
                        @Field("smsCode") smsCode: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/bindEmail")
    fun bindEmail(@Field("email") email: String?, @Field("emailCode") emailCode: String?,
                  @Field("smsCode") smsCode: String?): Observable<HttpResult<String>>

    /**
     * As with bindMobile, both bindEmail overloads post to one path. They differ only in the
     * googleCode field and the declared data type.
     */
    @FormUrlEncoded
    @POST("api/bindEmail")
    fun bindEmail(@Field("email") email: String?, @Field("emailCode") emailCode: String?,
                  @Field("smsCode") smsCode: String?, @Field("googleCode") googleCode: String?): Observable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("api/rebindEmailOne")
    fun rebindEmailOne(@Field("emailCode") emailCode: String?): Observable<HttpResult<String>>

    @FormUrlEncoded
    @POST("api/rebindEmailTwo")
    fun rebindEmailTwo(@Field("email") email: String?, @Field("emailCode") emailCode: String?,
                       @Field("smsCode") smsCode: String?): Observable<HttpResult<String>>

    /**
     * Any? is parsed the same way as Any. The nullable type only tells Kotlin callers to expect a
     * null data.
     */
    @FormUrlEncoded
    @POST("api/changeMobile")
    fun changeMobile(@Field("newSmsCode") newSmsCode: String?, @Field("originalSmsCode") originalSmsCode: String?,
                     @Field("countryCode") countryCode: String?, @Field("newMobile") newMobile: String?,
                     @Field("googleCode") googleCode: String?): Observable<HttpResult<Any?>>

    @FormUrlEncoded
    @POST("api/changeEmail")
    fun changeEmail(@Field("originalEmailCode") originalEmailCode: String?, @Field("newEmail") newEmail: String?,
                    @Field("newEmailCode") newEmailCode: String?, @Field("smsCode") smsCode: String?,
                    @Field("googleCode") googleCode: String?): Observable<HttpResult<Any?>>

    @FormUrlEncoded
    @POST("api/changeNickName")
    fun changeNickName(@Field("nickName") nickName: String?): Observable<HttpResult<Any>>

    /**
     * The image string is sent as a single form field. Characters outside the form-safe set,
     * including +, / and =, are percent-escaped, so the body is longer than the string.
     */
    @FormUrlEncoded
    @POST("api/uploadImg")
    fun uploadImg(@Field("imageData") imageData: String?): Observable<HttpResult<JsonObject>>

    /**
     * certificateType is the only Int field and is always sent. A null photo string is left out of
     * the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("api/authVerify")
    fun authVerify(@Field("countryInfo") countryInfo: String?, @Field("certificateType") certificateType: Int,
                   @Field("certificateNumber") certificateNumber: String?, @Field("firstName") firstName: String?,
                   @Field("lastName") lastName: String?, @Field("firstPhoto") firstPhoto: String?,
                   @Field("secondPhoto") secondPhoto: String?, @Field("thirdPhoto") thirdPhoto: String?): Observable<HttpResult<Any?>>

    @POST("api/appVersion")
    fun appVersion(): Observable<HttpResult<AppUpdateBean>>

    @POST("api/contactPhone")
    fun contactPhone(): Observable<HttpResult<JsonObject>>

    @POST("api/marketImgs")
    fun marketImgs(): Observable<HttpResult<MarketImgBean>>

    @POST("api/noticeList")
    fun noticeList(): Observable<HttpResult<List<MarketImgBean.Notice>>>

    @FormUrlEncoded
    @POST("api/getHelpCenterItemDestail")
    fun getHelpCenterItemDestail(@Field("id") id: String?): Observable<HttpResult<HelpCenterDetail>>

    /**
     * The data is kept as a raw JsonObject because SymbolManager walks its market object entry by
     * entry and reads rate, coinPrecision and coinLogo by key.
     */
    @POST("api/publicInfo")
    fun publicInfo(): Observable<HttpResult<JsonObject>>

    @POST("api/accountBalance")
    fun accountBalance(): Observable<HttpResult<AccountInfo>>

    @FormUrlEncoded
    @POST("api/getChargeAddress")
    fun getChargeAddress(@Field("coinSymbol") coinSymbol: String?): Observable<HttpResult<JsonObject>>

    @FormUrlEncoded
    @POST("api/addressList")
    fun addressList(@Field("coinSymbol") coinSymbol: String?): Observable<HttpResult<AddressBean>>

    /**
     * addressId is an Int, so it is always sent, 0 included. Each null password or verification
     * string is omitted from the form.
     */
    @FormUrlEncoded
    @POST("api/withdraw")
    fun withdraw(@Field("coinSymbol") coinSymbol: String?, @Field("addressId") addressId: Int,
                 @Field("amount") amount: String?, @Field("fee") fee: String?, @Field("capitalPwd") capitalPwd: String?,
                 @Field("smsCode") smsCode: String?, @Field("googleCode") googleCode: String?,
                 @Field("emailCode") emailCode: String?): Observable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("api/cashFlow")
    fun cashFlow(@Field("type") type: Int, @Field("coinSymbol") coinSymbol: String?): Observable<HttpResult<CashFlowBean>>

    /**
     * side is a String while type is an Int. price and volume are sent exactly as the caller
     * formats them, with no numeric conversion here.
     */
    @FormUrlEncoded
    @POST("api/createOrder")
    fun createOrder(@Field("symbol") symbol: String?, @Field("side") side: String?, @Field("type") type: Int,
                    @Field("price") price: String?, @Field("volume") volume: String?): Observable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("api/cancelOrder")
    fun cancelOrder(@Field("orderId") orderId: String?, @Field("symbol") symbol: String?): Observable<HttpResult<Any>>

    /**
     * getNewEntrust and getHistoryEntrust send the same field and parse the same EntrustBean; only
     * the path differs.
     */
    @FormUrlEncoded
    @POST("api/getNewEntrust")
    fun getNewEntrust(@Field("symbol") symbol: String?): Observable<HttpResult<EntrustBean>>

    @FormUrlEncoded
    @POST("api/getHistoryEntrust")
    fun getHistoryEntrust(@Field("symbol") symbol: String?): Observable<HttpResult<EntrustBean>>

    @FormUrlEncoded
    @POST("api/getDealByOrderId")
    fun getDealByOrderId(@Field("orderId") orderId: String?, @Field("symbol") symbol: String?): Observable<HttpResult<OrderDetailBean>>
}
