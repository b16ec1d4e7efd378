/*
 * Contract for a log sink that can filter a message by priority and tag, and then write it.
 */
package com.cysavan.hileiaps.utils.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 日志适配器
 */

public interface LogAdapter {

  boolean isLoggable(int priority, @Nullable String tag);

  /**
   * 输出日志
   */
  void log(int priority, @Nullable String tag, @NonNull String message);
}
