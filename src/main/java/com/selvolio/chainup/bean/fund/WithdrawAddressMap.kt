/*
 * Describes one saved withdrawal address, parsed by Gson and made Parcelable so FundCoinInfoBean
 * can carry a list of them. Its constructor and writeToParcel mirror each other: two strings, two
 * ints, a string, an int, then a long.
 */
package com.selvolio.chainup.bean.fund

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class WithdrawAddressMap(
    @SerializedName("address")
    val address: String,
    @SerializedName("label")
    val label: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("uid")
    val uid: Int,
    @SerializedName("symbol")
    val symbol: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("ctime")
    val ctime: Long
):Parcelable {
    override fun toString(): String {
        return "WithdrawAddressMap(address='$address', label='$label', id=$id, uid=$uid, symbol='$symbol', status=$status, ctime=$ctime)"
    }

    /**
     * The read order must match writeToParcel exactly, and ctime must be read with readLong to
     * match the final writeLong.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readString(),
        source.readInt(),
        source.readLong()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(address)
        writeString(label)
        writeInt(id)
        writeInt(uid)
        writeString(symbol)
        writeInt(status)
        writeLong(ctime)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WithdrawAddressMap> = object : Parcelable.Creator<WithdrawAddressMap> {
            // FundCoinInfoBean's createTypedArrayList calls this once per list element to rebuild
            // it.
            override fun createFromParcel(source: Parcel): WithdrawAddressMap = WithdrawAddressMap(source)
            override fun newArray(size: Int): Array<WithdrawAddressMap?> = arrayOfNulls(size)
        }
    }
}
