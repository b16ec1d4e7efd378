package com.drasarex.streamy.external_common;

/**
 * Automatically generated file. DO NOT MODIFY
 *//**
 * com.drasarex.streamy.external_common模块的构建配置
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.drasarex.streamy.external_common";
  public static final String BUILD_TYPE = "release";
  /**
   * 模块日志版本号
   */
  public static final String Log_external_common = "ext_common2403071700";
  /**
   * SDK版本信息
   */
  public static final String SDK_Description = "版本:1.0.5,路径:external_common,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev.user/StreamyDevKits.git";
}
