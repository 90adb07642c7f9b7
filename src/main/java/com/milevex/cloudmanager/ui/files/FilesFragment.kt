/*
 * Inflates fragment_files once and hands back the same cached view from every later onCreateView
 * call, so the layout is kept when the fragment's view is recreated.
 */
package com.milevex.cloudmanager.ui.files

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog

class FilesFragment : Fragment() {

    private var rootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (rootView == null) {
            // On the first inflation, container is asserted non-null and emptied before the layout
            // is built; later calls reuse rootView and leave container alone.
            container!!.removeAllViews()
            DLog.log("FilesFragment: fetch rootView from recreate ---> FilesFragment")
            rootView = inflater.inflate(R.layout.fragment_files, container, false)
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
    }
}
