package com.milevex.cloudmanager.ui.home

import com.milevex.cloudmanager.user.Constant.sort

fun finishLoopSecond(fileListFragment: FileListFragment, value: HashMap<String, String>) {
    // Same as finishLoopFirst but passes 1 to finishMethod. A missing "name" key throws here too.
    fileListFragment.finishMethod(value["name"]!!, 1)
    fileListFragment.getListData(sort)
}
