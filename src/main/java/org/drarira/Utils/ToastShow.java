package org.drarira.Utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示: 新的提示替换正在显示的那条
 */
public class ToastShow {

    /**
     * A single instance bound to the application context.
     */
    private static ToastShow instance;
    private final Context context;
    private Toast toast;

    private ToastShow(Context context) {
        this.context = context;
    }

    public static ToastShow getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The instance is rebuilt only when the application context differs, so every caller
        // shares one Toast slot.
        if (instance == null || instance.context != app) {
            instance = new ToastShow(app);
        }
        return instance;
    }

    public void toastShow(String text) {
        // The previous toast is cancelled so quick successive messages replace each other instead
        // of queuing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
