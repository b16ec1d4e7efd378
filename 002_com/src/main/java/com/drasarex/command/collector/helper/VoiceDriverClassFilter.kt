package com.drasarex.command.collector.helper

import com.drasarex.command.collector.driver.IVoiceCommandDriver

import java.lang.reflect.Modifier

/**
 * Keeps the concrete voice-engine drivers among the scanned class names.
 */
internal class VoiceDriverClassFilter : ClassScaner.ClassFilter {
    override fun convert(clzName: String): Class<*>? {
        // Only this package prefix is loaded. Class.forName initializes each
        // class, and a load failure throws out of the scan.
        return if (clzName.startsWith("com.drasarex.command.collector")) {
            var claz = Class.forName(clzName)
            // isAbstract is also true for interfaces, so only concrete driver
            // classes pass.
            if (IVoiceCommandDriver::class.java.isAssignableFrom(claz) && !Modifier.isAbstract(claz.modifiers)) {
                return claz
            }
            null
        } else {
            null
        }
    }
}
