/*
 * The item count follows the activity's mList, so rows added there appear once setListAdapter
 * runs.
 */
package com.selvolio.chainup.base

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * A RecyclerView adapter that leaves views, binding and clicks to its BaseListActivity.
 */
class FNAdapter<T>(private val activity: BaseListActivity<T>) : RecyclerView.Adapter<FNAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(activity.getView(parent, viewType))
    }

    override fun getItemCount() = activity.mList.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        activity.bindDataToView(holder, position)
        // The click reads adapterPosition when the click happens, not the bound position, so it
        // stays right after rows shift; it is -1 (RecyclerView.NO_POSITION) while the row has no
        // position.
        holder.itemView.setOnClickListener { activity.onItemClick(holder, holder.adapterPosition) }
    }
}
