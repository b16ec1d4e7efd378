package com.drasarex.command.collector.h100;

/**
 * Automatically generated file. DO NOT MODIFY
 *//**
 * com.drasarex.command.collector.h100模块的构建配置
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.drasarex.command.collector.h100";
  public static final String BUILD_TYPE = "release";
}
