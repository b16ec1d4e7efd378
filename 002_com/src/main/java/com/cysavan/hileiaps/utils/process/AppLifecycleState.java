/*
 * Process-wide singleton that records whether the app is in the background. setInBackground is
 * package-private, so only code in this package can change the flag.
 */
package com.cysavan.hileiaps.utils.process;

import org.jetbrains.annotations.NotNull;

public final class AppLifecycleState {

    private static final AppLifecycleState instance = new AppLifecycleState();

    private AppLifecycleState() {
    }

    @NotNull
    public static AppLifecycleState getInstance(){
        return instance;
    }

    /**
     * Starts as false until setInBackground is called.
     */
    Boolean inBackground = Boolean.valueOf(false);

    public Boolean isInBackground() {
        return this.inBackground;
    }

    synchronized void setInBackground(boolean inBackground) {
        this.inBackground=Boolean.valueOf(inBackground);
    }
}
