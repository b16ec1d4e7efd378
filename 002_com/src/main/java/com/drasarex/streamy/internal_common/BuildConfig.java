package com.drasarex.streamy.internal_common;

/**
 * Automatically generated file. DO NOT MODIFY
 *//**
 * com.drasarex.streamy.internal_common模块的构建配置
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.drasarex.streamy.internal_common";
  public static final String BUILD_TYPE = "release";
  /**
   * 模块日志版本号
   */
  public static final String Log_internal_common = "inter_common2403071700";
  /**
   * SDK版本信息
   */
  public static final String SDK_Description = "版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev.user/StreamyDevKits.git";
}
