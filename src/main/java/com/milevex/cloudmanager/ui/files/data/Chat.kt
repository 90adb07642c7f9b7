/*
 * Holds one chat entry's staff, content, three time strings and an optional hit_word list, with
 * value equality and hashing over all six fields.
 */
package com.milevex.cloudmanager.ui.files.data

data class Chat(
  val staff: String = "",
  val content: String = "",
  val real_bg_time: String = "",
  val bg_time: String = "",
  val ed_time: String = "",
  val hit_word: ArrayList<String>?
) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Chat

    if (staff != other.staff) return false
    if (content != other.content) return false
    if (real_bg_time != other.real_bg_time) return false
    if (bg_time != other.bg_time) return false
    if (ed_time != other.ed_time) return false
    // List equality compares elements in order, so a null list and an empty list are unequal.
    if (hit_word != other.hit_word) return false

    return true
  }

  override fun hashCode(): Int {
    return java.util.Objects.hash(staff, content, real_bg_time, bg_time, ed_time, hit_word)
  }
}
