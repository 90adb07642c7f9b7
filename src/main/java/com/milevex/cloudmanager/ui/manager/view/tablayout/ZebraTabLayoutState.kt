package com.milevex.cloudmanager.ui.manager.view.tablayout

/**
 * getState()/setState(n) 调用形式，对应 ZebraTabLayout.state
 */
fun ZebraTabLayout.getState(): Int = state

fun ZebraTabLayout.setState(value: Int) { state = value }
