/*
 * Describes one entry with text, integer and boolean fields, all mutable except size. Equality and
 * hashing cover every field but currentPosition, so changing only that field leaves an entry equal
 * and its hash unchanged, while the generated toString and copy still include it.
 */
package com.milevex.cloudmanager.ui.files.data

data class VoicePrint(
    var id: String = "",
    var name: String = "",
    var absPath: String = "",
    var display: String = "",
    var createDate: String = "",
    val size: Int = 0,
    var duration: Int = 0,
    var flag: Int = 0,
    var pressed: Boolean = false,
    var shouldBeReset: Boolean = true,
    var currentPosition: Int = 0,
    var code: Int =0
) {
    // Hashes the fields that equality compares (all but currentPosition).
    override fun hashCode(): Int {
        return java.util.Objects.hash(id, name, absPath, display, createDate, size, duration, flag, pressed, shouldBeReset, code)
    }

    // currentPosition is not part of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other fails here, returning false.
        if (javaClass != other?.javaClass) return false
        other as VoicePrint
        if (id != other.id) return false
        if (name != other.name) return false
        if (absPath != other.absPath) return false
        if (display != other.display) return false
        if (createDate != other.createDate) return false
        if (size != other.size) return false
        if (duration != other.duration) return false
        if (flag != other.flag) return false
        if (pressed != other.pressed) return false
        if (shouldBeReset != other.shouldBeReset) return false
        // For example, two entries alike except for currentPosition 0 versus 500 compare equal
        // here.
        return code == other.code
    }
}
