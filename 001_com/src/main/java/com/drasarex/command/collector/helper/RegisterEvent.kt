/*
 * Names the one event, ON_RESUME, that starts command-word collection again.
 */
package com.drasarex.command.collector.helper

/**
 * 触发命令词重新采集的事件
 */
enum class RegisterEvent {
    ON_RESUME,
}
