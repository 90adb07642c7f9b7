package com.milevex.cloudmanager.ui.home

import com.milevex.cloudmanager.user.Constant.sort

fun finishSyncJob(fileListFragment: FileListFragment, value: HashMap<String, String>) {
    // Same as finishEncodeJob but passes 1 to finishMethod. A missing "name" key throws here too.
    fileListFragment.finishMethod(value["name"]!!, 1)
    fileListFragment.getListData(sort)
}
