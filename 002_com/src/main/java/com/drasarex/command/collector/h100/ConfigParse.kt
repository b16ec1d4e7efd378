/*
 * Holds per-view voice settings and converts them to and from one string whose entries are joined
 * by KEY_separator. refresh splits such a string and checks each non-blank token against the fixed
 * keys, then the number-weight and margin prefixes. A token that matches none of these is read as
 * an array resource name or as a literal command. toString writes the current state back in the
 * same format, so the usual cycle is refresh, change through the setters, then toString.
 */
package com.drasarex.command.collector.h100

import android.content.Context
import com.drasarex.streamy.log.XLogger
import com.cysavan.hileia.R

/**
 * 语音配置解析
 */

class ConfigParse(private val context: Context) {

    /**
     * Used as a regular expression when splitting in refresh and appended literally after each
     * entry in toString.
     */
    private val KEY_separator = "lotchar"
    private val KEY_isAsTransparentByNumberParseWithinChilds = "hiar_voice_number_parse_transparent"
    private val KEY_isIgnoreNumberShow = "hiar_voice_number_ignore"
    /**
     * Read from string resources at construction, so refresh matches and toString writes the
     * resource value.
     */
    private val KEY_asTransparentByViewCommandParseWithinChilds =
        context.resources.getString(R.string.hiar_voice_register_ignore)

    private val KEY_allowRegistered = context.resources.getString(R.string.hiar_voice_register_allow)

    private val KEY_numberWeight = "hiar_voice_number_weight"

    private val KEY_xBaseMarigin = "xBaseMarigin"
    private val KEY_yBaseMarigin = "yBaseMarigin"

    /**
     * A HashSet, so duplicate commands collapse and toString writes them in no fixed order.
     */
    private val viewCommands = hashSetOf<String>()
    var asTransparentByViewCommandParseWithinChilds: Boolean = false
    private var isAsTransparentByNumberParseWithinChilds: Boolean = false
    private var isIgnoreNumberShow: Boolean = false

    /**
     * Null means no weight is set; toString writes the weight only when it is non-null and at
     * least zero.
     */
    private var numberWeight: Int? = null
    /**
     * Holds only true or null: setRegisteredAllowed stores false as null, and refresh only ever
     * assigns true.
     */
    private var allowRegistered: Boolean? = null

    private var xBaseMarigin: Pair<ViewVoiceConfig.AlignType, Int> = Pair(ViewVoiceConfig.AlignType.Start, 0)
    private var yBaseMarigin: Pair<ViewVoiceConfig.AlignType, Int> = Pair(ViewVoiceConfig.AlignType.Start, 0)

    /**
     * Clears only the command set; flags, weight and margins keep their earlier values unless the
     * content names them, and null content just leaves the set empty.
     */
    fun refresh(content: String?) {
        viewCommands.clear()
        if (null == content) {
            return
        }
        content.split(Regex(KEY_separator)).forEach {
            // Blank tokens, such as the empty one after the trailing separator, are skipped; the
            // other tokens are compared untrimmed, so surrounding spaces stop a key from matching.
            if (it.trim().isNotEmpty()) {

                when {
                    KEY_isAsTransparentByNumberParseWithinChilds == it -> isAsTransparentByNumberParseWithinChilds = true
                    KEY_isIgnoreNumberShow == it -> isIgnoreNumberShow = true
                    KEY_asTransparentByViewCommandParseWithinChilds == it -> asTransparentByViewCommandParseWithinChilds = true
                    KEY_allowRegistered == it -> allowRegistered = true
                    it.startsWith(KEY_numberWeight) -> {
                        try {
                            // Strips the key and parses the rest, e.g. hiar_voice_number_weight5
                            // gives 5; a non-numeric rest is caught and the previous weight is
                            // kept.
                            numberWeight = it.replace(Regex(KEY_numberWeight), "").toInt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    it.startsWith(KEY_xBaseMarigin) -> {
                        // E.g. xBaseMariginEnd|12 becomes End and 12; an unknown align name or a
                        // non-numeric margin throws out of refresh, because this branch has no
                        // catch.
                        it.replace(Regex(KEY_xBaseMarigin), "")
                            .split("|")
                            .also { parts -> xBaseMarigin = Pair(ViewVoiceConfig.AlignType.valueOf(parts.first()), parts.last().toInt()) }

                    }
                    it.startsWith(KEY_yBaseMarigin) -> {
                        it.replace(Regex(KEY_yBaseMarigin), "")
                            .split("|")
                            .also { parts ->
                                yBaseMarigin = Pair(ViewVoiceConfig.AlignType.valueOf(parts.first()), parts.last().toInt())
                            }
                    }
                    else -> {
                        // Looks up an array resource in this package named by the token;
                        // getIdentifier returns 0 when no such resource exists.
                        context.resources.getIdentifier(it, "array", context.packageName).apply {
                            if (this > 0) {
                                try {
                                    // Adds the array's strings instead of its name, so a later
                                    // toString writes the expanded strings.
                                    viewCommands.addAll(context.resources.getStringArray(this).toList())
                                } catch (e: Exception) {
                                    XLogger.i("collector2403071700", "无法解析[$it],以字符串模式解析")
                                    viewCommands.add(it)
                                }
                            } else {
                                viewCommands.add(it)
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Writes the enabled flags, the weight, both margins (always, even at the Start, 0 default)
     * and then the commands, each followed by the separator, in a form that refresh reads back.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            // config
            if (isAsTransparentByNumberParseWithinChilds)
                this.append(KEY_isAsTransparentByNumberParseWithinChilds).append(KEY_separator)
            if (asTransparentByViewCommandParseWithinChilds)
                this.append(KEY_asTransparentByViewCommandParseWithinChilds).append(KEY_separator)
            if (allowRegistered == true) {
                this.append(KEY_allowRegistered).append(KEY_separator)
            }
            if (isIgnoreNumberShow)
                this.append(KEY_isIgnoreNumberShow).append(KEY_separator)
            numberWeight.let { weight ->
                if (null != weight && weight >= 0) {
                    this.append(KEY_numberWeight).append(weight).append(KEY_separator)
                }
            }
            // x
            this.append(KEY_xBaseMarigin)
                .append(xBaseMarigin.first).append("|")
                .append(xBaseMarigin.second)
                .append(KEY_separator)
            // y
            this.append(KEY_yBaseMarigin)
                .append(yBaseMarigin.first).append("|")
                .append(yBaseMarigin.second)
                .append(KEY_separator)
            // command
            viewCommands.forEach {
                // Drops blank commands passed to registerViewCommands, matching refresh, which
                // skips blank tokens.
                if (it.trim().isNotEmpty()) {
                    this.append(it).append(KEY_separator)
                }
            }
        }.toString()
    }

    fun setXBaseLine(alignType: ViewVoiceConfig.AlignType, marginPx: Int) {
        xBaseMarigin = Pair(alignType, marginPx)
    }

    fun getXBaseLine(): Pair<ViewVoiceConfig.AlignType, Int> {
        return xBaseMarigin
    }

    fun setYBaseLine(alignType: ViewVoiceConfig.AlignType, marginPx: Int) {
        yBaseMarigin = Pair(alignType, marginPx)
    }

    fun getYBaseLine(): Pair<ViewVoiceConfig.AlignType, Int> {
        return yBaseMarigin
    }

    fun registerViewCommands(vararg command: String) {
        viewCommands.clear()
        viewCommands.addAll(command.toList())
    }

    fun asTransparentByViewCommandParseWithinChilds(value: Boolean) {
        asTransparentByViewCommandParseWithinChilds = value
    }

    fun asTransparentByNumberParseWithinChilds(value: Boolean) {
        isAsTransparentByNumberParseWithinChilds = value
    }

    fun ignoreNumberShow(value: Boolean) {
        isIgnoreNumberShow = value
    }

    fun isNumberIgnore(): Boolean {
        return isIgnoreNumberShow
    }

    fun setNodeNumberWeight(weight: Int?) {
        this.numberWeight = weight
    }

    fun setRegisteredAllowed(value: Boolean) {
        // Stores false as null, so toString leaves the key out and allowRegistered() reports null,
        // not false.
        allowRegistered = if (value) true else null
    }

    fun allowRegistered(): Boolean? {
        return allowRegistered
    }

    fun isAsTransparentByNumberParseWithinChilds(): Boolean {
        return isAsTransparentByNumberParseWithinChilds
    }

    fun isAsTransparentByViewCommandParseWithinChilds(): Boolean {
        return asTransparentByViewCommandParseWithinChilds
    }

    fun getViewCommands(): Set<String> {
        // Returns the internal set itself, so later refresh or registerViewCommands calls change
        // what the caller holds.
        return viewCommands
    }

    fun getmNumberDrawWeight(): Int? {
        return numberWeight
    }
}
