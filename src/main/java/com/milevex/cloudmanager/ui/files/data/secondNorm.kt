/*
 * Holds a source, child position, name and score with no defaults, so all four must be supplied;
 * equality and hashing use all four.
 */
package com.milevex.cloudmanager.ui.files.data

data class secondNorm(
    var source: String,
    var childPosition: Int,
    var name: String,
    var score: String
) {
    // Hashes the fields that equality compares.
    override fun hashCode(): Int {
        return java.util.Objects.hash(source, childPosition, name, score)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as secondNorm
        if (source != other.source) return false
        if (childPosition != other.childPosition) return false
        if (name != other.name) return false
        // The score is compared as text, so "1.0" and "1.00" are unequal.
        if (score != other.score) return false
        return true
    }
}
