package com.cysavan.hileiaps.utils.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Formatting strategy
 * 同 {@link LogStrategy}
 */
public interface FormatStrategy {

    /**
     * 格式化日志
     */
    void log(int priority, @Nullable String tag, @NonNull String message);
}
