/*
 * Orders JsonArray elements by the float value of each array's first entry, ascending.
 */
package com.selvolio.chainup.ui.activity

import com.google.gson.JsonArray
import java.util.Comparator

class JsonArrayFirstComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
            ((o1 as JsonArray)[0].asFloat).compareTo(((o2 as JsonArray)[0].asFloat))
}
