package com.cysavan.mediaengine;

/**
 * Automatically generated file. DO NOT MODIFY
 *//**
 * com.cysavan.mediaengine模块的构建配置
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cysavan.mediaengine";
  public static final String BUILD_TYPE = "release";
}
