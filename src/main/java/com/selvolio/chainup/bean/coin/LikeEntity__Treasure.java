/*
 * Stores a LikeBean in Android SharedPreferences under the key "likebean". setLikeBean serializes
 * it to a string through a converter from the supplied Converter.Factory and writes it
 * asynchronously with apply. getLikeBean returns that stored string unchanged, or null when
 * nothing has been saved.
 */
package com.selvolio.chainup.bean.coin;

import android.content.Context;
import android.content.SharedPreferences;

import com.baoyz.treasure.Converter;

public class LikeEntity__Treasure implements LikeEntity {
    private SharedPreferences mPreferences;
    private SharedPreferences mConfigPreferences;
    private Converter.Factory mConverterFactory;

    /**
     * @param converterFactory the converter used for serialization.
     */
    public LikeEntity__Treasure(Context context, Converter.Factory converterFactory) {
        mPreferences = context.getSharedPreferences("likeentity", Context.MODE_PRIVATE);
        mConverterFactory = converterFactory;
    }

    /**
     * Appends "_" plus prodServerType to the file name, so each server type keeps its own stored
     * value.
     */
    public LikeEntity__Treasure(Context context, Converter.Factory converterFactory, String prodServerType) {
        mConverterFactory = converterFactory;
        mPreferences = context.getSharedPreferences("likeentity" + "_" + prodServerType, Context.MODE_PRIVATE);
    }

    @Override
    public String getLikeBean() {
        return mPreferences.getString("likebean", null);
    }

    @Override
    public void setLikeBean(LikeBean likeBean) {
        if (mConverterFactory == null) {
            throw new NullPointerException("You need set ConverterFactory Object. :D");
        }
        Converter<LikeBean, String> converter =
                mConverterFactory.fromType(LikeBean.class);
        String value = converter.convert(likeBean);
        mPreferences.edit().putString("likebean", value).apply();
    }


}
