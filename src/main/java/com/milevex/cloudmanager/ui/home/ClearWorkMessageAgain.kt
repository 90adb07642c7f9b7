/*
 * Toasts the incoming message if the fragment is still added; otherwise the message is dropped,
 * because requireActivity would throw.
 */
package com.milevex.cloudmanager.ui.home

import com.milevex.cloudmanager.utils.toast

class ClearWorkMessageAgain(private val fragment: FileListFragment):(String) -> Unit{
    override fun invoke(msg: String) {
        if(fragment.isAdded) {
            toast(fragment.requireActivity(), msg)
        }
    }
}
