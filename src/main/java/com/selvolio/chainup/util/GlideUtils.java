/*
 * Thin wrappers that load images into ImageViews with Glide and skip the call when there is no
 * Context.
 */
package com.selvolio.chainup.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selvolio.chainup.net.api.ApiConstants;

import java.util.Locale;

public class GlideUtils {

    public static void load(Context context, String url, ImageView imageView, RequestOptions options) {
        if (context == null) return;
        Glide.with(context).load(url).apply(options).into(imageView);
    }

    /** The coin's icon, served by the exchange at coin/&lt;coin&gt;.png. */
    public static void loadCoinIcon(Context context, String coinName, ImageView imageView) {
        if (context == null || coinName == null) return;
        // For a coin named BTC this loads BASE_URL + "coin/btc.png". Locale.ROOT keeps the
        // lower-casing the same under any device language, including Turkish with its dotted i.
        Glide.with(context).load(ApiConstants.BASE_URL + "coin/" + coinName.toLowerCase(Locale.ROOT) + ".png")
                .into(imageView);
    }
}
