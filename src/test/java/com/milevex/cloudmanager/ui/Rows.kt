package com.milevex.cloudmanager.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Lays the list out (tests don't draw frames) and returns its rows, top to bottom. */
fun RecyclerView.rows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 600, 3000)
    return (0 until childCount).map { getChildAt(it) }
}

/** The texts of the TextView with this id in each row that has one. */
fun List<View>.texts(id: Int) = mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }
