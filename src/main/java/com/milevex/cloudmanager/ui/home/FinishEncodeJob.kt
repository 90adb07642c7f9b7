package com.milevex.cloudmanager.ui.home

import com.milevex.cloudmanager.user.Constant.sort

fun finishEncodeJob(fileListFragment: FileListFragment, value: HashMap<String, String>) {
    // value must hold a "name" key, or the !! throws. The 0 passed to finishMethod is the only
    // difference from finishSyncJob, and the list is then reloaded with the shared sort order.
    fileListFragment.finishMethod(value["name"]!!, 0)
    fileListFragment.getListData(sort)
}
