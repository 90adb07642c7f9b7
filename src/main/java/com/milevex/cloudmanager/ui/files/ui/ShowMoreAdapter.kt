package com.milevex.cloudmanager.ui.files.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Rows of the 更多 list (more_navagation_sheet's ListView): one text row per word. Tapping a row
 * hands its word to PopInterface.onWork.
 */
class ShowMoreAdapter(
    private val activity: Activity,
    private val pi: PopInterface,
    private val dataList: ArrayList<String>
) : BaseAdapter() {

    interface PopInterface {
        fun onWork(selectedWord: String)
    }

    override fun getCount(): Int = dataList.size

    override fun getItem(position: Int): Any = dataList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(activity)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        val word = dataList[position]
        view.findViewById<TextView>(android.R.id.text1).text = word
        view.setOnClickListener { pi.onWork(word) }
        return view
    }
}
