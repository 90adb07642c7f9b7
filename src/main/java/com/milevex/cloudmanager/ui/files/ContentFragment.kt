package com.milevex.cloudmanager.ui.files

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.ui.files.ui.ResultTabItemContentAdapter

/**
 * The list is kept in the arguments, so a fragment that the system recreates (rotation, a restored
 * process) through the no-argument constructor shows it again. Until then it is handed to the
 * adapter as is, with no copy, so later changes to it can show up in the dialog.
 */
class ContentFragment(): DialogFragment() {

    constructor(context: Context, item: ArrayList<ResultTabItemContentAdapter.DataItem>) : this() {
        arguments = Bundle().apply { putSerializable("item", item) }
    }

    @Suppress("UNCHECKED_CAST")
    private val item by lazy { requireArguments().getSerializable("item") as ArrayList<ResultTabItemContentAdapter.DataItem> }

    private lateinit var resultTabItemContentAdapter     : ResultTabItemContentAdapter
    private lateinit var recyclerView     : RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.result_file_pager_tabcontent, container, false)
        recyclerView = view.findViewById(R.id.recycler_view)
        setUpRecyclerView()
        return view
    }

    private fun setUpRecyclerView() {
        // Uses the fragment's own context, which is non-null here because onCreateView only runs
        // while the fragment is attached.
        resultTabItemContentAdapter = ResultTabItemContentAdapter(context, item)
        recyclerView.adapter = resultTabItemContentAdapter
        // Lets RecyclerView skip relayout of itself when item content changes, since its size does
        // not depend on the items.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context)
    }
}
