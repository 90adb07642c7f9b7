/*
 * Holds a record's id, name, date, project, style, status and path, and every field has a default.
 * Equality and hashing both cover all seven properties.
 */
package com.milevex.cloudmanager.user.blueconnect

data class Records(
    val id: String = "",
    val name: String = "",
    val createDate: String = "",
    var projectId: String = "",
    var style: Int = 0,
    var status: Int = 0,
    var path: String = "") {

    /**
     * Changing projectId, style, status or path changes equality and the hash, so don't mutate an
     * instance while it is a set element or map key.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Records

        if (id != other.id) return false
        if (name != other.name) return false
        if (createDate != other.createDate) return false
        if (style != other.style) return false
        if (projectId != other.projectId) return false
        if (status != other.status) return false
        if (path != other.path) return false

        return true
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(id, name, createDate, projectId, style, status, path)
    }
}
