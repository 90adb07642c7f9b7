package com.milevex.cloudmanager.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.android.origin.framework.network.collection.RequestCollection
import com.milevex.cloudmanager.R

/**
 * The fragment form of BaseActivity: arguments reach onBundle before the view is inflated (the
 * layout may depend on them); once the view exists, init sets it up, then observerUI loads what
 * it shows (FileListFragment's list needs what its init made), then initListener.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getViewId(): Int

    abstract fun init(savedInstanceState: Bundle?)

    abstract fun onBundle(bundle: Bundle)

    abstract fun observerUI()

    abstract fun initListener()

    val viewModel: RequestCollection by lazy {
        ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(requireActivity().application)
        )[RequestCollection::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { onBundle(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(getViewId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(savedInstanceState)
        observerUI()
        initListener()
    }

    /**
     * A fragment shown as a tab has nothing to go back to, so its layout's back button is hidden.
     */
    fun deleteBackTrack() {
        view?.findViewById<View>(R.id.backTrack)?.visibility = View.GONE
    }
}
