/*
 * Holds the production and test base URLs and the relative endpoint paths appended to a base. Both
 * bases end in "/" and no path starts with one, so plain concatenation gives a single separator.
 * For example, BaseUrl + LoginUrl ends in "app/login".
 */
package com.milevex.cloudmanager.http

/**
 * Both bases start with "https", so HttpPostWithData passes any full URL built on either of them
 * through unchanged.
 */
const val BaseUrl = "https://cloud.example/app/"

const val TestBaseUrl = "https://test.cloud.example/app/"

/**
 * This holds a path segment, not a version number.
 */
const val version = "appVersion"

const val userOff = "user_off"

const val registerUrl = "regist"

/**
 * This is the same path that ReLoginHelper posts to as a literal.
 */
const val LoginUrl = "login"

const val LogoutUrl = "logout"

const val forget = "forget"

const val GetCodeUrl = "noto"

const val ForgetPwdSubmitCodeUrl = "submit"

const val ResetPwdUrl = "reset"

const val changepassword = "user/changepassword"

const val userInformation = "user/information"

const val userInfoSave = "user/inforsave"

const val myRecord = "user/mynote"

const val myPayRecord = "user/recharge_note"

const val GetToken = "record/token"

const val UploadFileUrl = "upload"

const val UploadVoiceUrl = "vocalsave"

const val delVoice = "vocaldel"

const val uploadRecord = "record/upload"

/**
 * voiceListUrl and voicelist are different paths despite their similar names.
 */
const val voiceListUrl = "userVoiceList"

const val voicelist = "vocallist"

const val analysis = "record/analysis"

const val analysisDetails = "record/analysisDetails"

const val staffList = "record/stafflist"

const val deleteRecord = "record/dealer"

const val personalData = "record/allDatas"

const val personalRecordList = "record/list"

const val personalRecordDetail = "record/detail"

const val personalScore = "record/linkScoreData"

/**
 * personalRecordRechristen and rechristen hold the same path, so both names reach one endpoint.
 */
const val personalRecordRechristen = "record/rechristen"

const val rechristen = "record/rechristen"

const val shareIdentification = "share/identification"

const val shareFriends = "share/friends"

const val shareSave = "share/save"

const val shareList = "share/list"

const val shareRecordLink = "record/shareLink"

const val shareRecordFile = "record/shareFile"

const val recordShareFileDocOrTxt = "record/recordShareFileDocOrTxt"

const val shareExamineList = "share/examinelist"

const val shareExamineRemove = "share/examineremove"

const val shareRemove = "share/remove"

const val addDevice = "equipment/add"

const val editRemarkUrl = "editRemark"

const val deviceListUrl = "equipment/list"

const val filePath = "record/getFilePath"

const val vocalText = "vocalText"

const val ruleList = "rule/list"

const val ruleSave = "rule/save"

const val payList = "pay/list"

/**
 * Unlike the other pay paths, this one has three segments, "pay/and/ordernum".
 */
const val payURL = "pay/and/ordernum"

const val payCover = "pay/cover"

const val orderCancel = "pay/orderCancel"

const val payStatus = "pay/orderStatus"
