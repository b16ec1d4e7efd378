package com.cysavan.hileiaps.utils.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * This is used to format the log
 * 打印类
 */
public interface Printer {

  /**
   * Provides one-time used tag for the log message
   *
   * @param tag tag name for the simple log
   */
  Printer t(@Nullable String tag);

  /**
   * Logs a verbose message with optional format args.
   */
  void v(@NonNull String message, @Nullable Object... args);

  /**
   * Logs a debug message with optional format args.
   */
  void d(@NonNull String message, @Nullable Object... args);

  /**
   * Logs an info message with optional format args.
   */
  void i(@NonNull String message, @Nullable Object... args);

  /**
   * Logs a warning message with optional format args.
   */
  void w(@NonNull String message, @Nullable Object... args);

  /**
   * Logs an error message with optional format args.
   */
  void e(@NonNull String message, @Nullable Object... args);

  /**
   * Logs an assert message with optional format args.
   */
  void wtf(@NonNull String message, @Nullable Object... args);

  /**
   * Formats the given json content and print it
   */
  void json(@Nullable String json);

  /**
   * Formats the given xml content and print it
   */
  void xml(@Nullable String xml);

  /**
   * Clear all adapter logger.
   */
  void clearLogAdapters();

  /**
   * Logs the given object as a debug message.
   */
  void d(@Nullable Object obj);


  /**
   * The throwable is nullable, so this overload also accepts a plain formatted error without a
   * throwable.
   */
  void e(@Nullable Throwable throwable, @NonNull String message, @Nullable Object... args);

  /**
   * Unlike the other methods, the priority is passed in directly, and both tag and message may be
   * null.
   */
  void log(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable throwable);

  /**
   * 添加日志适配器
   */
  void addAdapter(@NonNull LogAdapter logger);
}
