package com.milevex.cloudmanager.ui.home

import android.os.Handler

/**
 * These are file-level state shared by the whole home package.
 */
var runnable: Runnable? = null
/**
 * A no-argument Handler binds to the looper of whichever thread first loads this file.
 */
val handler = Handler()
