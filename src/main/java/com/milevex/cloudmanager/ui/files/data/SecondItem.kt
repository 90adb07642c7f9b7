/*
 * Serializable holder of two text fields, both defaulting to empty; equality and hashing use both
 * fields.
 */
package com.milevex.cloudmanager.ui.files.data

data class SecondItem(
    var targetname: String = "",
    var targetnum: String = ""
) : java.io.Serializable {
    // Hashes the fields that equality compares.
    override fun hashCode(): Int {
        return java.util.Objects.hash(targetname, targetnum)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other yields a null class, so equals returns false.
        if (javaClass != other?.javaClass) return false
        other as SecondItem
        if (targetname != other.targetname) return false
        if (targetnum != other.targetnum) return false
        return true
    }
}
