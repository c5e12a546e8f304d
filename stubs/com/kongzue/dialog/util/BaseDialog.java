// Stand-in for the Kongzue dialog library (com.kongzue.dialog, v3 API), which no registry reachable
// here serves. Only what the app calls, built on the platform's dialogs and toasts.
package com.kongzue.dialog.util;

/** What button listeners receive. */
public abstract class BaseDialog {
}
