/*
 * Lists the three types under which voice commands get registered.
 */
package com.drasarex.command.collector.helper

/**
 * 语音命令的注册类型
 */
enum class CommandRegisterType {
    Normal, Foreground, Background
}
