// Stand-in for the conference/IM engine: the IM connection state.
package com.hileia.common.manager;

import com.hileia.common.server.ConferenceServer;

public class IMManager {
    public enum IMState {
        IM_DISCONNECTED_STATE,
        IM_CONNECTED_STATE
    }

    /** connected while an account is logged in */
    public IMState getIMState() {
        return ConferenceServer.localUserId() == null ? IMState.IM_DISCONNECTED_STATE : IMState.IM_CONNECTED_STATE;
    }
}
