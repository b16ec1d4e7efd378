// Stand-in for the conference/IM engine: the account this client is logged in with.
package com.hileia.common.manager;

import com.hileia.common.entity.proto.EntityOuterClass.Entity;
import com.hileia.common.server.ConferenceServer;

public class AccountManager {
    /** 0 when logged in; an account the server does not know yet is opened with this name */
    public int login(String userId, String userName) {
        return ConferenceServer.login(userId, userName);
    }

    /** a session this client is in closes for it with 108 */
    public void logout() {
        ConferenceServer.logout();
    }

    /** empty while logged out */
    public Entity.UserInfo getUserInfo() {
        String userId = ConferenceServer.localUserId();
        ConferenceServer.Account account = userId == null ? null : ConferenceServer.account(userId);
        if (account == null) {
            return Entity.UserInfo.getDefaultInstance();
        }
        return Entity.UserInfo.newBuilder().setUserID(account.userId).setUserName(account.name).build();
    }

    public Entity.MediaEngineConfigInfo getMediaEngineConfigInfo() {
        return ConferenceServer.mediaEngineConfig();
    }
}
