/*
 * Holds projection-matrix clip distances, device-model flags, and string and integer constants for
 * the media engine. The static block reads android.os.Build.MODEL and BRAND once, when the class
 * is first loaded, and sets IS_G200, IS_G100 and IS_H100 from them. These are plain mutable
 * statics, so any code may overwrite them later.
 */
package com.cysavan.mediaengine;

import java.util.ArrayList;

public class MediaEngineConstant {
    // 0.2~1000 m
    public static float PROJECT_MATRIX_NEAR = 0.2f;
    public static float PROJECT_MATRIX_FAR = 1000.f;

    public static ArrayList<String> G200_MODELS = new ArrayList<>();
    // G200
    public static boolean IS_G200 = false;
    // G100
    public static boolean IS_G100 = false;
    // H100
    public static boolean IS_H100 = false;

    static {
        //NV21
        G200_MODELS.add("MSM8996 for arm64");
        G200_MODELS.add("G200");
        G200_MODELS.add("HiAR G200");
        // List.contains uses equals, so this is an exact, case-sensitive match, and a model string
        // with extra text gives false.
        IS_G200 = G200_MODELS.contains(android.os.Build.MODEL);
        IS_G100 = android.os.Build.BRAND.equals("HiAR");
        IS_H100 = android.os.Build.MODEL.equals("HiAR H100");
    }

    public static String ACTION_SAVE_AR = "hileia.broadcast.save_ar.action";
    public static String USB_PRODUCT_F400 = "HiAR Camera";
    public static String USB_PRODUCT_A928 = "A928 UVC Camera";
    public static String USB_PRODUCT_ROKID = "ROKIDCAM-";

    public static class VideoFMT {
        public static int VIDEO_FMT_TEXTURE_OES = 0;
        public static int VIDEO_FMT_NV21 = 1;
    }

    public static class MirrorMode {
        public static int VIDEO_MIRROR_MODE_ENABLED = 0;
        public static int VIDEO_MIRROR_MODE_DISABLED = 1;
    }

    public static class ScreenOrientation {
        public static int LANDSCAPE = 0;
        public static int PORTRAIT = 1;
    }
}
