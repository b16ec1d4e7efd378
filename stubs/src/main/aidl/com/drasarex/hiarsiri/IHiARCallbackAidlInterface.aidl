// Stand-in for the voice assistant service's callback interface, as H100VoiceCommandDriver implements it.
package com.drasarex.hiarsiri;

interface IHiARCallbackAidlInterface {
    void setCommandResult(int commandId, int result);
    void recognizeNormalCommand(String command, int result);
    void recognizeContactCommand(String command, int result);
    void recognizeAppControlCommand(String command, int result);
}
