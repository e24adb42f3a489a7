/*
 * Base fragment whose only work is turning a subclass's layout id into its view.
 */
package com.selvolio.chainup.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.trello.rxlifecycle2.components.support.RxFragment

/**
 * Inflates the layout its subclass names in setLayoutId().
 */
abstract class BaseFragment : RxFragment() {

    abstract fun setLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(setLayoutId(), container, false)
    }
}
