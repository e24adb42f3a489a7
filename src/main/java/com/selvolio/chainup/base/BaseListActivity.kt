/*
 * A list screen: onCreate sets the shared list layout and then calls loadData, where the subclass
 * fills mList and calls setListAdapter. The first setListAdapter call wires the RecyclerView to a
 * new FNAdapter, and each later call only refreshes it. FNAdapter reads mList's size and calls
 * back into the activity for views, binding and clicks.
 */
package com.selvolio.chainup.base

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.selvolio.chainup.R

/**
 * An activity showing mList in the RecyclerView R.id.recycler_view of its layout.
 */
abstract class BaseListActivity<T> : BaseActivity() {

    val mList: MutableList<T> = ArrayList()
    private var mAdapter: FNAdapter<T>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_base_list)
        // loadData runs after setContentView, so a setListAdapter call made inside it can already
        // find recycler_view.
        loadData()
    }

    abstract fun loadData()

    abstract fun getView(parent: ViewGroup?, viewType: Int): View

    abstract fun onItemClick(holder: FNAdapter.MyViewHolder?, position: Int)

    abstract fun bindDataToView(holder: FNAdapter.MyViewHolder?, position: Int)

    fun setListAdapter() {
        if (mAdapter == null) {
            val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(this)
            mAdapter = FNAdapter(this)
            recyclerView.adapter = mAdapter
        } else {
            mAdapter!!.notifyDataSetChanged()
        }
    }
}
