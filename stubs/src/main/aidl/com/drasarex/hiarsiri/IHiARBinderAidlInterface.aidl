// Stand-in for the voice assistant service's binder interface, as H100VoiceCommandDriver calls it.
package com.drasarex.hiarsiri;

import android.os.Bundle;
import com.drasarex.hiarsiri.IHiARCallbackAidlInterface;

interface IHiARBinderAidlInterface {
    void registerCallback(String sessionId, IHiARCallbackAidlInterface callback);
    void setNormalCommands(String sessionId, in Bundle commands);
    void setAppControlCommands(String sessionId, in Bundle commands);
    void setHiLeiaContactCommands(String sessionId, in Bundle commands);
    void clearNormalCommands(String sessionId);
    void clearAppControlCommands(String sessionId);
    void clearHiLeiaContactCommands(String sessionId);
}
