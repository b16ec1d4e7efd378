/*
 * A command collection registered under the Background type, whose unique tag comes from
 * toStringByVeracityClass with a name selector.
 */
package com.drasarex.command.collector

import com.drasarex.command.collector.helper.CommandRegisterType
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass

class AppBackgroundCommand : BaseCommand() {
    override val uniqTag: String
        get() = toStringByVeracityClass { it.name }

    override val commandRegisterType: CommandRegisterType
        get() = CommandRegisterType.Background
}
