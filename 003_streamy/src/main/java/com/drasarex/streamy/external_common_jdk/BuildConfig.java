package com.drasarex.streamy.external_common_jdk;

public final class  BuildConfig {
    public static final String Log_external_common_jdk = "ext_common_jdk2403071700";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String SDK_Description = "版本:1.0.5,路径:external_common_jdk,提交记录:4b18f0e,分支:beta,仓库:git@git.vendor.example:dev.user/StreamyDevKits.git";
}
