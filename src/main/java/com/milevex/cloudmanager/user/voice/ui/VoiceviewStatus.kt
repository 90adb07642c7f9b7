package com.milevex.cloudmanager.user.voice.ui

/**
 * States of the voice view as the finger moves, until a result returns.
 */
enum class VoiceviewStatus {
    INIT,//初始状态
    LEFT,//手指滑动到左边
    RIGHT,//手指滑动到右边
    CENTER,//手指坐标 居中
    RESULT;//识别结果返回
}
