/*
 * Checks whether this app has been granted notification-listener access and, when it hasn't, opens
 * the system screen where the user can grant it. Both helpers are stateless companion functions
 * that take the calling Activity. The check reads the secure setting that lists the enabled
 * listener components. The navigation helper tries the public settings action first, then falls
 * back to an explicit Settings component, and returns a Boolean telling whether either launch
 * succeeded.
 */
package com.milevex.cloudmanager.version.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.widget.Toast

class NotificationsUtils {
    companion object{
        /**
         * 判断 用户是否 允许读取 通知栏 信息
         * @param activity 传入当前的 activity 即可
         */
        fun isNotificationListenersEnabled(activity:Activity): Boolean {
            val pkgName: String = activity.getPackageName()
            // A missing setting makes the method return false at once.
            val flat: String = Settings.Secure.getString(
                activity.getContentResolver(),
                "enabled_notification_listeners"
            ) ?: return false
            if (!TextUtils.isEmpty(flat)) {
                // The value holds flattened component names separated by colons, so
                // "a.pkg/.Svc:b.pkg/.Svc" splits into two entries.
                val names =
                    flat.split(":".toRegex()).toTypedArray()
                for (name in names) {
                    // An entry that doesn't parse gives null and is skipped. Only the package is
                    // compared, so any listener component of this app counts as enabled.
                    val cn: ComponentName? =
                        ComponentName.unflattenFromString(name)
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true
                        }
                    }
                }
            }
            return false
        }


        /**
         * 当前应用未开启通知访问权限，去开启
         */
        fun gotoNotificationAccessSetting(activity:Activity):Boolean {
            return try {
                val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                // 没有 找到对应的 意图 activity，改为直接打开设置页
                try {
                    val intent = Intent()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // This runs when no activity handles the action: it launches the Settings
                    // app's notification access activity directly, with an extra naming the
                    // fragment to show.
                    val cn = ComponentName(
                        "com.android.settings", "com.android.settings.Settings\$NotificationAccessSettingsActivity"
                    )
                    intent.component = cn
                    intent.putExtra(":settings:show_fragment", "NotificationAccessSettings")
                    activity.startActivity(intent)
                    true
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    Toast.makeText(activity, "对不起，您的手机暂不支持", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                    false
                }
            }
        }
    }
}
