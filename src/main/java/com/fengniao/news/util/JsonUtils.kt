/*
 * Parses JSON text into an instance of the given class, sharing one Gson instance.
 */
package com.fengniao.news.util

import com.google.gson.Gson

object JsonUtils {

    private val gson = Gson()

    @JvmStatic
    fun <T> jsonToBean(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)
}
