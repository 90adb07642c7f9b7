/*
 * Keeps one ZebraTabLayout behind a companion object whose get and set share one lock; set must
 * run first, since get throws while the value is null.
 */
package com.milevex.cloudmanager.ui.manager

import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraTabLayout

/**
 * 持有底部导航栏ZebraTabLayout的实例
 */
class ZebraTabLayoutInstance private constructor(){
    companion object{
        private var instance:ZebraTabLayout? = null

        @Synchronized
        fun get():ZebraTabLayout{
            return instance!!
        }

        @Synchronized
        fun set(instance: ZebraTabLayout){
            this.instance = instance
        }
    }
}
