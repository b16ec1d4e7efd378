package com.drasarex.command.collector.helper

/**
 * 定义一个模糊过滤策略
 */
interface LikedFilter {

    /**
     * 验证当前语音指令是否能被使用
     *
     * @param target 屏幕命令列表中的字符串
     * @param source 待检测的字符串, 即用户语音说出的的内容
     *
     * @return 是否能被执行，即是否符合_模糊_规则
     */
    fun isLikedWithinTarget(target: String, source: String): Boolean
}
