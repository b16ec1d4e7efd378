/*
 * Pads a fast view parse with a suspend delay, so that each parse takes at least the command's
 * minimum parse time.
 */
package com.drasarex.command.collector.helper

import com.drasarex.streamy.log.XLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * 解析耗时小于最小解析耗时时，休眠补足剩余时间
 */
internal suspend fun delayByParseCost(command: AbsViewCommand<*>, timeCost: Ref.LongRef) {
    if (command.useDebug())
        XLogger.i(
            "collector2403071700",
            "${command.uniqTag} 解析耗时[${timeCost.element}]小于getViewParseMaxCostTimeMills:${command.getMinViewParseCostTimeMills()},启用休眠等待策略"
        )
    // With a minimum of 300 and a cost of 120, this waits 180 ms. A negative difference makes
    // delay return immediately.
    delay(command.getMinViewParseCostTimeMills() - timeCost.element)
}
