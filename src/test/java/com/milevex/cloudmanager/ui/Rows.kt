package com.milevex.cloudmanager.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.home.FileListFragment
import com.milevex.cloudmanager.user.Constant
import org.robolectric.Robolectric

/** Lays the list out (tests don't draw frames) and returns its rows, top to bottom. */
fun RecyclerView.rows(): List<View> = laidOut()

/** Lays the view group out (tests don't draw frames) and returns its children, top to bottom. */
fun ViewGroup.laidOut(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 600, 3000)
    return (0 until childCount).map { getChildAt(it) }
}

/** The texts of the TextView with this id in each row that has one. */
fun List<View>.texts(id: Int) = mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

/** MainActivity launched with no badge; returns its recordings list once it shows that many rows. */
fun openRecordList(rows: Int): FileListFragment {
    Constant.isConnect = false
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val home = main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!
    var list: FileListFragment? = null
    TestSupport.waitUntil {
        list = home.childFragmentManager.findFragmentById(R.id.frameLayout) as? FileListFragment
        list?.mFileListAdapter?.itemCount == rows
    }
    return list!!
}
