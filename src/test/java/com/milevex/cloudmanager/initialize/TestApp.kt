package com.milevex.cloudmanager.initialize

import android.app.Activity
import android.os.Bundle
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.milevex.cloudmanager.ui.home.FileListFragment
import kotlinx.coroutines.Job
import stub.backend.Running

/** Robolectric runs this in place of App in tests: the backend replacement is up before App starts. */
class TestApp : App() {
    override fun onCreate() {
        Running.backend
        // Each test gets new app folders, but FileProvider keeps the first test's in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Tests never destroy their activities, so their recordings lists would keep serving the
        // shared queues (Constant) with an earlier test's user and folders: each list's queue loop
        // is cancelled here, as the list's onDestroy cancels it.
        val loop = FileListFragment::class.java.getDeclaredField("loopJob").apply { isAccessible = true }
        lists.mapNotNullTo(endedLoops) { (loop.get(it) as Job?)?.apply { cancel() } }
        lists.clear()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) {
                (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(
                    object : FragmentManager.FragmentLifecycleCallbacks() {
                        override fun onFragmentCreated(fm: FragmentManager, f: Fragment, state: Bundle?) {
                            if (f is FileListFragment && f !in lists) lists += f
                        }
                    }, true)
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        super.onCreate()
    }

    companion object {
        private val lists = ArrayList<FileListFragment>()

        /** Queue loops cancelled for earlier tests; one may still be finishing the job it had under way. */
        val endedLoops = ArrayList<Job>()
    }
}
