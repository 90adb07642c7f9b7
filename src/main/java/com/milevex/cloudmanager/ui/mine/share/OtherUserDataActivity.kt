/*
 * Shows another user's content in one container and lets a two-tab bar switch it between a file
 * list and a data view. onBundle reads the user id and name from the extras and closes the screen
 * when no usable id arrives. init then places the file list first, and the tab listener swaps a
 * new fragment into the same container on each selection. Both fragments get the user id under
 * "id"; the file list also gets a "type" of 4.
 */
package com.milevex.cloudmanager.ui.mine.share

import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.ui.files.DataFragment
import com.milevex.cloudmanager.ui.home.FileListFragment
import com.milevex.cloudmanager.utils.toast

class OtherUserDataActivity : BaseActivity() {

    /**
     * Shared by init and the tab listener, which both assert it non-null with !!, so onBundle must
     * have set it before either runs.
     */
    private  var userId: String? = null


    override fun onBundle(bundle: Bundle) {
        userId = bundle.getString("userID")
        // isNullOrBlank rejects null, empty and whitespace-only ids alike; finishAfterTransition
        // only schedules closing, so the title line below still runs.
        if (userId.isNullOrBlank()) {
            toast(this, "未获取到UserID")
            finishAfterTransition()
        }
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text = bundle.getString("userName")
    }

    override fun getViewId(): Int = R.layout.activity_other_user_data
    override fun init(savedInstanceState: Bundle?) {
        // replace keeps a single fragment in the container, and this content is the same as what
        // selecting position 0 builds.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContent, FileListFragment().apply {
            arguments = Bundle().apply {
                putLong("type", 4)
                putString("id", userId!!)
            }
        }).commit()
        initView()
    }

    private fun initView() {
        // Tab order fixes the positions used below, 0 for the file list and 1 for data; both icon
        // getters return 0, so the tabs differ only by title.
        findViewById<CommonTabLayout>(R.id.tabLayout).setTabData(arrayListOf(object : CustomTabEntity {
            override fun getTabTitle(): String = "文件"

            override fun getTabSelectedIcon(): Int = 0

            override fun getTabUnselectedIcon(): Int = 0

        }, object : CustomTabEntity {
            override fun getTabTitle(): String  = "数据"

            override fun getTabSelectedIcon(): Int =0

            override fun getTabUnselectedIcon(): Int = 0
        }))
        findViewById<CommonTabLayout>(R.id.tabLayout).setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // A new transaction is begun per selection because a committed FragmentTransaction
                // cannot be committed again; a position other than 0 or 1 leaves it uncommitted.
                val  transaction = supportFragmentManager.beginTransaction()
                when(position){
                    0-> transaction.replace(R.id.fragmentContent, FileListFragment().apply {
                        arguments = Bundle().apply {
                            putLong("type", 4)
                            putString("id", userId!!)
                        }
                    }).commit()
                    // Unlike the file list, this fragment receives only the id and no type.
                    1->transaction.replace(R.id.fragmentContent, DataFragment().apply {
                        arguments = Bundle().apply {
                            putString("id", userId!!)
                        }
                    }).commit()
                }
            }

            // Reselecting the current tab does nothing, so the existing fragment instance stays in
            // place.
            override fun onTabReselect(position: Int) {
            }

        })
    }

    override fun initListener() {
    }

    override fun observerUI() {
    }
}
