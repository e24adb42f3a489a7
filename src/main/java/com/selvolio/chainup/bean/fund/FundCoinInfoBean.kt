/*
 * Holds one coin's fund data, parsed by Gson from the JSON keys named in @SerializedName, and lets
 * it travel between Android components as a Parcelable. The Parcel constructor reads fields back
 * in exactly the order writeToParcel writes them. The nested withdrawal-address list is flattened
 * and rebuilt through WithdrawAddressMap's own Parcelable code. Balances are kept as strings,
 * while limits and fees are doubles.
 */
package com.selvolio.chainup.bean.fund

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FundCoinInfoBean(
    @SerializedName("total_balance")
    val totalBalance: String,
    @SerializedName("normal_balance")
    val normalBalance: String,
    @SerializedName("present_coin_balance")
    //体验金
    val presentCoinBalance: String,
    @SerializedName("btcValuatin")
    val btcValuatin: String,
    @SerializedName("coinName")
    val coinName: String,
    @SerializedName("lock_balance")
    //锁仓金额
    val lockBalance: String,
    @SerializedName("depositOpen")
    val depositOpen: Int,
    @SerializedName("withdrawOpen")
    val withdrawOpen: Int,
    @SerializedName("withdraw_min")
    //提币最小值
    val withdrawMin: Double,
    @SerializedName("defaultFee")
    //手续费[0] + 最小值 + 最大值
    val defaultFee: Double,
    @SerializedName("feeMin")
    val feeMin: Double,
    @SerializedName("feeMax")
    val feeMax: Double,
    @SerializedName("checked")
    val checked: String,
    @SerializedName("withdrawAddressMap")
    //地址
    val withdrawAddressMap: List<WithdrawAddressMap>
) : Parcelable {
    /**
     * Reads are positional, so this sequence must match writeToParcel field for field; an extra
     * string written before depositOpen would make the following readInt consume string data and
     * shift every later value.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readDouble(),
        source.readDouble(),
        source.readDouble(),
        source.readDouble(),
        source.readString(),
        source.createTypedArrayList(WithdrawAddressMap.CREATOR)
    )

    /**
     * The order of these writes defines the Parcel layout that the constructor above reads back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(totalBalance)
        writeString(normalBalance)
        writeString(presentCoinBalance)
        writeString(btcValuatin)
        writeString(coinName)
        writeString(lockBalance)
        writeInt(depositOpen)
        writeInt(withdrawOpen)
        writeDouble(withdrawMin)
        writeDouble(defaultFee)
        writeDouble(feeMin)
        writeDouble(feeMax)
        writeString(checked)
        // Pairs with createTypedArrayList in the constructor, and each element is flattened by
        // WithdrawAddressMap.writeToParcel.
        writeTypedList(withdrawAddressMap)
    }

    /**
     * Zero declares that no special objects such as file descriptors are in the Parcel.
     */
    override fun describeContents() = 0

    override fun toString(): String {
        return "FundCoinInfoBean(totalBalance='$totalBalance', normalBalance='$normalBalance', presentCoinBalance='$presentCoinBalance', btcValuatin='$btcValuatin', coinName='$coinName', lockBalance='$lockBalance', depositOpen=$depositOpen, withdrawOpen=$withdrawOpen, withdrawMin=$withdrawMin, defaultFee=$defaultFee, feeMin=$feeMin, feeMax=$feeMax, checked='$checked', withdrawAddressMap=$withdrawAddressMap)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FundCoinInfoBean> = object : Parcelable.Creator<FundCoinInfoBean> {
            override fun createFromParcel(source: Parcel): FundCoinInfoBean = FundCoinInfoBean(source)
            override fun newArray(size: Int): Array<FundCoinInfoBean?> = arrayOfNulls(size)
        }
    }
}
