/*
 * Deprecated toast-compat variant that adds nothing to BaseToastCompat. Its constructor passes the
 * application and style straight through.
 */
package com.drasarex.streamy.toast.compat;

import android.app.Application;

import com.drasarex.streamy.toast.style.IToastStyle;

/**
 * @Description Support 包版 Toast 兼容类
 */
@Deprecated
final class SupportToastCompat extends BaseToastCompat {

    SupportToastCompat(Application application, IToastStyle style) {
        super(application, style);
    }
}
