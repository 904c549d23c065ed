/*
 * Keeps a reference to the Activity passed to its constructor.
 */
package info.galvito.android.fragment;

import android.app.Activity;

public class JavaScriptInterface {
    private Activity activity;
    public JavaScriptInterface(Activity activiy) {
        activity = activiy;
    }
}
