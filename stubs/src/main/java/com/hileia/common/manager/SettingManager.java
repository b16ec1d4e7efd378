// Stand-in for the conference/IM engine: its folders, under the app's files dir, made when asked for.
package com.hileia.common.manager;

import java.io.File;

public class SettingManager {
    private File rootDir;

    public void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }

    public String getRootDir() {
        return dir(rootDir);
    }

    /** the files of a channel the app keeps: board captures, files received */
    public String getChannelDir() {
        return dir(new File(rootDir, "channel"));
    }

    public String getARDataDir() {
        return dir(new File(rootDir, "ardata"));
    }

    public String getLeiartcLogPath() {
        return dir(new File(rootDir, "log"));
    }

    private static String dir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
