// Stand-in for the Kongzue dialog library (com.kongzue.dialog, v3 API), which no registry reachable
// here serves. Only what the app calls, built on the platform's dialogs and toasts.
package com.kongzue.dialog.util;

public class DialogSettings {
    public enum STYLE { STYLE_MATERIAL, STYLE_IOS }

    public static STYLE style = STYLE.STYLE_MATERIAL;
    public static boolean DEBUGMODE = false;
    /** Text of BottomMenu's cancel entry; "Cancel" when null. */
    public static String defaultCancelButtonText;
}
