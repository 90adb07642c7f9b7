/*
 * Hosts two tabs, 文件 and 数据, and swaps the matching child fragment into frameLayout with the child
 * fragment manager. Both child fragments are created together on first access to mFragmentList,
 * and the same instances are reused on every switch. currentPosition follows the selected tab, and
 * observerUI uses it to choose which fragment to show. notifyFileList lets outside code reload the
 * file list, but only while that tab is visible.
 */
package com.milevex.cloudmanager.ui.home

import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment

import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseFragment
import com.milevex.cloudmanager.ui.files.DataFragment
import com.milevex.cloudmanager.user.Constant

class HomeV2Fragment : BaseFragment() {

    override fun getViewId(): Int {
        return R.layout.fragment_home_v2
    }


    /**
     * Index 0 is a FileListFragment given a Long "type" of 3, and index 1 is a DataFragment given
     * the "id" from Constant.userId. That id is read once, when the list is first built.
     */
    private val mFragmentList by lazy {
        arrayListOf<Fragment>(FileListFragment().apply {
            val bundle = Bundle()
            bundle.putLong("type", 3)
            arguments = bundle
        }, DataFragment().apply {
            val bundle = Bundle()
            bundle.putString("id", Constant.userId)
            arguments = bundle
        })
    }

    override fun init(savedInstanceState: Bundle?) {
        // initView reads the fragment's view through view!!, so init must run after the view
        // exists.
        initView()
        deleteBackTrack()
    }

    override fun observerUI() {
        childFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, mFragmentList[currentPosition]).commit()
    }

    override fun initListener() {
    }

    /**
     * Starts at 0 to match the tab selected in initView, and onTabSelect updates it.
     */
    private var currentPosition = 0

    private fun initView() {

        // Both entries return 0 for their icons, so the tabs show titles only.
        val mTabEntries = arrayListOf<CustomTabEntity>(
            object : CustomTabEntity {
                override fun getTabSelectedIcon(): Int {
                    return 0
                }

                override fun getTabTitle(): String {
                    return "文件"
                }

                override fun getTabUnselectedIcon(): Int {
                    return 0
                }

            },
            object : CustomTabEntity {
                override fun getTabSelectedIcon(): Int {
                    return 0
                }

                override fun getTabTitle(): String {
                    return "数据"
                }

                override fun getTabUnselectedIcon(): Int {
                    return 0
                }

            })
        view!!.findViewById<CommonTabLayout>(R.id.tabLayout).setTabData(mTabEntries)
        view!!.findViewById<CommonTabLayout>(R.id.tabLayout).currentTab = 0
        view!!.findViewById<CommonTabLayout>(R.id.tabLayout).setOnTabSelectListener(object : OnTabSelectListener {
            // currentPosition is updated before the switch, so a position other than 0 or 1
            // records the index but commits no transaction.
            override fun onTabSelect(position: Int) {
                Log.e("TAG", "onTabSelect: " + mFragmentList[0])
                currentPosition = position
                val beginTransaction = childFragmentManager.beginTransaction()
                when (position) {
                    0 -> {
                        beginTransaction.replace(R.id.frameLayout, mFragmentList[0]).commit()
                    }
                    1 -> {
                        beginTransaction.replace(R.id.frameLayout, mFragmentList[1]).commit()
                    }
                }
            }

            override fun onTabReselect(position: Int) {}
        })
    }

    fun notifyFileList() {
        // The reload is skipped while the data tab is showing, so in that case the file list keeps
        // its old data until it is loaded again.
        if (mFragmentList[0].isVisible) {
            val fragment = mFragmentList[0] as FileListFragment
            // The sort passed is whatever Constant.sort holds at the moment of the call.
            fragment.getListData(Constant.sort)
        }

    }

    //列表的值
    private fun getListData(type: String = "", userId: String = "") {}

    override fun onBundle(bundle: Bundle) {}

}
