/*
 * Holds shared keys and codes: Intent extra names, request codes, message ids, call types, server
 * return codes and asset path pieces. Navigator writes the call-type values under
 * INTENT_EXTRA_PARAM_CALL_TYPE, so the receiving screen must compare against these same numbers.
 */
package com.cysavan.presentation

/**
 * 常量管理
 *
 */
object Constants {
    /**
     * Declared var rather than const, so it is the only value here that can be reassigned at
     * runtime.
     */
    var MAX_CALL_MEMBER = 20 //会议室最多容纳的人数

    const val INTENT_EXTRA_PARAM_IMAGE = "image"
    const val INTENT_EXTRA_PARAM_PATH = "path"

    const val ANDROID_ASSETS_FILE_PATH_PREFIX = "file:///android_asset/"

    const val ASSETS_SLAM_SUB_DIRECTORY = "slam_res/icons_"

    const val ASSETS_IMAGE_PREFIX = "icon_slam_tools_"
    const val ASSETS_IMAGE_SUFFIX = ".png"

    /**
     * 50 * 1024 * 1024 evaluates to 52,428,800 bytes, which is 50 MiB.
     */
    const val MAX_FILE_SIZE = 50 * 1024 * 1024 //文件最大Size限制

    // Call
    const val INTENT_CALLING_USERS = "callingUsers" // 通讯录拨号，传递数据键值
    const val ACCOUNT_EXIT_REASON = "reason" //账号退出原因

    const val INTENT_EXTRA_PARAM_CALL_TYPE = "call_type"
    const val INTENT_EXTRA_PARAM_CALL_ID_LIST = "call_id_list"
    const val INTENT_EXTRA_PARAM_BE_CALL = "be_caller"
    const val INTENT_EXTRA_PARAM_INVITED_USER_ID = "inviteUserIds"
    const val INTENT_EXTRA_PARAM_CALL_USER_ID = "callUserIds"

    const val INTENT_EXTRA_PARAM_GROUP_MEMBER_USER_ID = "groupMemberUserIds"

    const val INTENT_EXTRA_PARAM_CALL_CHANNEL_ID = "channelId"
    const val INTENT_EXTRA_PARAM_CALL_CHANNEL_KEY = "channelKey"
    const val SEND_MESSAGE = 102
    const val HIDE_MESSAGE_LIST = 103
    const val MESSAGE_NOTIFY_VOLUME = 104
    const val INVITE_REQUEST_CODE = 333 // 进入邀请页面时候的请求码
    const val INVITE_ID_REQUEST_CODE = 334 // 进入id邀请页面时候的请求码
    const val INVITE_NAME_REQUEST_CODE = 335 // 进入联系人邀请页面时候的请求码

    const val CHOOSE_FILE_REQUEST_CODE = 444 // 上传文件选择请求码
    const val CHOOSE_SLAM_PHOTO_REQUEST_CODE = 667 // 开启slam视觉标注 的请求码
    const val VOLUME_PROGRESS = "volumeProgress"

    const val MEDIA_CONTROL_RETCODE = "retCode" // 媒体转发回调的转发信息key
    const val MEDIA_CONTROL_STATUS = "isOpen" // 音视频开关的key

    /**
     * These are the values stored under INTENT_EXTRA_PARAM_CALL_TYPE, and each Navigator builder
     * sends exactly one of them.
     */
    const val INCOMING_CALL = 0
    const val OUTGOING_CALL = 1 // 呼叫
    const val JOIN_CALL = 2 // 加入会议

    const val NEED_CONFIG_SEARCH_CONTACT = 2007

    const val RET_OK = 0
    const val RET_IN_MEETING = 5001
    const val RET_C_EXISTED = 1004
    /**
     * This is the same 1004 as RET_C_EXISTED, so a check against either constant matches the same
     * return code.
     */
    const val ACCOUNT_C_EXISTED = 1004

    const val SCREEN_SHARE_TAG = "FloatScreenWindowService"
    const val MARK_TYPE_POINT = "vr-point"
    const val MARK_TYPE_TEXT = "vr-text"
    const val URL_SCHEME_ACTION = "action"
    const val URL_SCHEME_RECORD = "record"

}
