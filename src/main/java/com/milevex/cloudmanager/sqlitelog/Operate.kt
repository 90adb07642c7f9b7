/*
 * Row model for one logged operation, with its upload flag and recording details. Equality and
 * hashing look only at id, userId, operateTime, action and isUpload, so entries differing only in
 * deviceType, isPcm or fileName compare equal. toString still prints all eight fields.
 */
package com.milevex.cloudmanager.sqlitelog

data class Operate(
    val id: Int? = 0,
    val userId: String = "",
    val operateTime: String = "",
    val action: String = "",
    var isUpload: Int = 0,
    var deviceType: Int =0,
    var isPcm: Int =0,
    var fileName: String = ""
) {
    /**
     * Hashes exactly the five fields equals compares, so equal objects always share a hash.
     */
    override fun hashCode(): Int {
        return java.util.Objects.hash(id, userId, operateTime, action, isUpload)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Operate
        if (id != other.id) return false
        if (userId != other.userId) return false
        if (operateTime != other.operateTime) return false
        if (action != other.action) return false
        if (isUpload != other.isUpload) return false
        return true
    }

    override fun toString(): String {
        return "Operate(id=$id, userId=$userId, operateTime=$operateTime, action=$action, isUpload=$isUpload, deviceType=$deviceType, isPcm=$isPcm, fileName=$fileName)"
    }

}
