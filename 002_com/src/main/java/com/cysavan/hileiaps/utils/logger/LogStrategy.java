/*
 * Contract for the final step that writes one log message out.
 */
package com.cysavan.hileiaps.utils.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Log strategy
 */
public interface LogStrategy {

    void log(int priority, @Nullable String tag, @NonNull String message);
}
