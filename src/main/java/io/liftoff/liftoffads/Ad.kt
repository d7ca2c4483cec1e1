package io.liftoff.liftoffads

import android.os.Parcel
import android.os.Parcelable
import io.liftoff.mediation.MediationProto.MediationAd
import io.liftoff.proto.ads.AdResponse

/**
 * A loaded ad. It travels to the interstitial activities inside an Intent, so it is Parcelable
 * and carries the response in its wire form.
 */
class Ad(val adResponse: AdResponse) : Parcelable {
    val id: String get() = adResponse.id
    val markupType get() = adResponse.markupType
    val creativeType get() = adResponse.creativeType
    val markup: String get() = adResponse.markup
    val vast get() = adResponse.vast
    val expirationSeconds get() = adResponse.expirationSeconds
    val impressionUrl: String get() = adResponse.impressionUrl
    val durationSeconds get() = adResponse.durationSeconds

    /**
     * Only rewarded ads have tracking; null for all others.
     */
    val tracking: MediationAd.Tracking? get() = if (adResponse.hasTracking()) adResponse.tracking else null

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByteArray(adResponse.toByteArray())
    }

    companion object CREATOR : Parcelable.Creator<Ad> {
        override fun createFromParcel(source: Parcel): Ad = Ad(AdResponse.parseFrom(source.createByteArray()))

        override fun newArray(size: Int): Array<Ad?> = arrayOfNulls(size)
    }
}
