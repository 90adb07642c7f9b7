/*
 * Holds one file record's display name, size, status, score, project, record id, storage path and
 * times, with value equality and hashing over all eleven fields; every parameter has a default, so
 * MyFile() builds with no arguments.
 */
package com.milevex.cloudmanager.ui.files.data

data class MyFile(
  val file_show_name: String = "",
  val file_size: Int? = null,
  var status: String = "",
  val total_score: String? = null,
  val project_name: String = "",
  val record_id: String = "",
  val oss_path: String = "",
  val start_time: String = "",
  val file_time: Int? = null,
  val project_id: String = "",
  val status_en: String = "",
) {

  /**
   * All eleven fields take part, including the mutable status and the nullable file_size, total_score
   * and file_time. Two nulls compare as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as MyFile

    if (file_show_name != other.file_show_name) return false
    if (file_size != other.file_size) return false
    // Because status is a var, changing it alters both equals and hashCode, so an instance edited
    // while it is a HashSet member or HashMap key cannot be found again.
    if (status != other.status) return false
    if (total_score != other.total_score) return false
    if (project_name != other.project_name) return false
    if (record_id != other.record_id) return false
    if (oss_path != other.oss_path) return false
    if (start_time != other.start_time) return false
    if (file_time != other.file_time) return false
    if (project_id != other.project_id) return false
    if (status_en != other.status_en) return false

    return true
  }

  override fun hashCode(): Int {
    // Hashes the same fields that equals checks, so equal objects share a hash.
    return java.util.Objects.hash(file_show_name, file_size, status, total_score, project_name, record_id, oss_path,
      start_time, file_time, project_id, status_en)
  }
}
