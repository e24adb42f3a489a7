/*
 * Serves a fixed list of page views to a ViewPager. Each page object is its own view, so
 * instantiateItem adds the view to the container and returns it, and destroyItem removes it.
 */
package com.selvolio.chainup.ui.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

class HomeQuotesAdapter(val views: List<View>) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Pages match by equality with the view returned from instantiateItem.
        return view == `object`
    }

    override fun getCount(): Int {
        return views.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(views[position])
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views[position])
        return views[position]
    }
}
