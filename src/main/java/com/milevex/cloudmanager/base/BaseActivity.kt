/*
 * Base screen that fixes the order of setup steps for every subclass and gives them one shared
 * request ViewModel. onCreate inflates the layout from getViewId, hands any intent extras to
 * onBundle, then calls observerUI, init and initListener in that order. It also wires an optional
 * back view to the exit transition. onStart stores this activity in ActivityTop.create().activity
 * and onPause clears it, so it is set only between those callbacks.
 */
package com.milevex.cloudmanager.base

import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.android.origin.framework.initialize.crash.ActivityTop
import com.android.origin.framework.network.collection.RequestCollection
import com.milevex.cloudmanager.R

abstract class BaseActivity : AppCompatActivity() {

    abstract fun getViewId(): Int

    abstract fun init(savedInstanceState: Bundle?)

    abstract fun onBundle(bundle: Bundle)

    abstract fun observerUI()

    abstract fun initListener()

    /**
     * Created on first access and scoped to this activity's viewModelStore, so it outlives
     * configuration changes and all subclass code shares this one instance.
     */
    val viewModel: RequestCollection by lazy {
        ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(application)
        )[RequestCollection::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Content transitions must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        super.onCreate(savedInstanceState)
        setContentView(getViewId())
        intent.extras?.let {
            onBundle(it)
        }
        // Observers are registered before init runs, so anything init triggers is already being
        // observed.
        observerUI()
        init(savedInstanceState)
        initListener()
        // Layouts without a backTrack view return null here and skip the listener.
        if (findViewById<ImageView>(R.id.backTrack) != null) {
            findViewById<ImageView>(R.id.backTrack).setOnClickListener {
                finishAfterTransition()
            }
        }
    }

    /**
     * Uses the same exit transition as the backTrack view instead of the default back behaviour.
     */
    override fun onBackPressed() {
        finishAfterTransition()
    }

    override fun onStart() {
        super.onStart()
        ActivityTop.create().activity = this
    }

    override fun onPause() {
        super.onPause()
        ActivityTop.create().activity = null
    }
}
