/*
 * Declares four callbacks: left, right and center taps, plus the end of a center long press.
 */
package com.milevex.cloudmanager.ui.manager.view.tablayout

interface TabClickListener {

    fun leftClickListener()

    fun rightClickListener()

    fun centerClickListener()

    fun centerLongFinishClickListener()

}
