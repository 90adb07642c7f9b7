/*
 * Runs the given block with the shared Components instance as its receiver.
 */
package com.android.origin.data.kInject.core

fun initScope(component: Components.() -> Unit): Unit =
    component(Components.get())
