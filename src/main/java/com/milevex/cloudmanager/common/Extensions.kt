/*
 * Extension helpers: private SharedPreferences reads and writes, toasts and a one-button dialog,
 * path joining, tab and text listeners, an MD5 hex digest and a phone number check.
 */
package com.milevex.cloudmanager.common

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.security.MessageDigest

private const val mode = Context.MODE_PRIVATE

/**
 * Returns one value per key in key order; absent keys come back as empty strings, so they look the
 * same as stored empty strings.
 */
fun Context.loadStrings(name: String, keys: List<String>): List<String> {
    val sharedPreferences = this.getSharedPreferences(name, mode)
    return keys.map { sharedPreferences.getString(it, "") ?: "" }
}

/**
 * Every pair goes into one editor and is saved by apply, which writes to disk asynchronously; for
 * a duplicate key the last pair wins.
 */
fun Context.storeStrings(name: String, pairs: List<Pair<String, String>>) {
    val sharedPreferences = getSharedPreferences(name, mode)
    with(sharedPreferences.edit()) {
        pairs.forEach {
            putString(it.first, it.second)
        }
        apply()
    }
}

fun Context.loadBoolValue(name: String, key: String): Boolean {
    val sharedPreferences = this.getSharedPreferences(name, mode)
    return sharedPreferences.getBoolean(key, false)
}

fun Context.storeBoolValue(name: String, key: String, value: Boolean) {
    val sharedPreferences = getSharedPreferences(name, mode)
    with(sharedPreferences.edit()) {
        putBoolean(key, value)
        apply()
    }
}

/**
 * Inside the with block remove(it) resolves to the Editor's remove, since the editor is the
 * innermost receiver, not to this extension.
 */
fun Context.remove(name: String, keys: List<String>) {
    val sharedPreferences = getSharedPreferences(name, mode)
    with(sharedPreferences.edit()) {
        keys.forEach {
            remove(it)
        }
        apply()
    }
}

fun Context.showToast(msg: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, duration).show()
}

fun Context.showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, duration).show()
}

/**
 * The only button is a negative one; callback runs when it is pressed, not when the dialog is
 * cancelled.
 */
fun Context.dialog(
    title: Int,
    message: Int,
    button: Int,
    cancelable: Boolean,
    callback: (() -> Unit)?
) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
    builder.setTitle(title).setMessage(message).setNegativeButton(button) { _, _ ->
        callback?.invoke()
    }.setCancelable(cancelable).create().show()
}

/**
 * Example: /data/x joined with a.txt gives /data/x/a.txt; path is not normalised, so a leading
 * separator appears twice.
 */
fun File.joinPath(path: String): String {
    return absolutePath + File.separator + path
}

/**
 * Only new selections are reported, as the tab position; reselecting the current tab does not call
 * selectChanged.
 */
fun TabLayout.onTabSelected(selectChanged: (Int) -> Unit) {
    addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tab?.let { selectChanged(it.position) }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}
        override fun onTabReselected(tab: TabLayout.Tab?) {}
    })
}

/**
 * Hashes the UTF-8 bytes and prints each byte as two lowercase hex digits, giving 32 characters;
 * %02x on a Byte prints its unsigned value, e.g. -1 becomes ff.
 */
fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    return bytes.joinToString(separator = "") {
        String.format("%02x", it)
    }
}

/**
 * Accepts 11 digits starting with 1 whose second digit is 3 to 9; 13800000000 passes, 12345678901
 * fails. An empty string passes isDigitsOnly but fails the length check.
 */
fun String.isPhoneNumberValid(): Boolean {
    return TextUtils.isDigitsOnly(this) && length == 11 && this.startsWith("1") && !this.startsWith(
        "10"
    ) && !this.startsWith("11") && !this.startsWith("12")
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        // Only the final text is forwarded, as a String, after every change.
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
    })
}
