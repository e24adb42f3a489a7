/*
 * Orders rows that must be Gson JsonArray instances by their first element, read as a float,
 * highest first.
 */
package com.selvolio.chainup.ui.fragment

import com.google.gson.JsonArray

/**
 * 降序排序
 */
class AsksPriceDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as JsonArray).get(0).asFloat, (o1 as JsonArray).get(0).asFloat)
    }
}
