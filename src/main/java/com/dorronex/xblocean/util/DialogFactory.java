/*
 * Builds and shows an AlertDialog from a DialogAdapter's parameters and routes its events back to
 * the adapter's callbacks; both public entry points do the same thing. Buttons are added at build
 * time, while the right button's color and size and the landscape width are applied only after
 * show(), once the dialog's views exist.
 */
package com.dorronex.xblocean.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;

/**
 * 系统对话框：prompt为内容，leftCommand/rightCommand为左右按钮，hideOneButton只留左按钮，
 * closeEnabled可用返回键或点外部关闭，rightColor/rightButtonSize(px)为右按钮颜色与字号，isLandscape时宽度为屏幕一半
 */
public class DialogFactory {

    public static void showSimplePromptDialog(Activity cxt, DialogAdapter adapter) {
        show(cxt, adapter);
    }

    public static void showDownloadfileDialog(Activity cxt, DialogAdapter adapter) {
        show(cxt, adapter);
    }

    private static void show(Activity cxt, final DialogAdapter adapter) {
        // Only a Boolean TRUE enables closing; a missing key or any other value keeps the dialog
        // from closing by back key or outside touch.
        final boolean closeEnabled = Boolean.TRUE.equals(adapter.parameters.get("closeEnabled"));
        // Cancelling by back key or outside touch calls onCloseClick, and every close, including
        // the one after a button click, then calls onDismissDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt)
                .setMessage((String) adapter.parameters.get("prompt"))
                .setCancelable(closeEnabled)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        adapter.onDismissDialog();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        adapter.onCloseClick();
                    }
                });
        // The left button appears whenever the key is present, even with a null label.
        if (adapter.parameters.containsKey("leftCommand")) {
            builder.setNegativeButton((String) adapter.parameters.get("leftCommand"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    adapter.onLeftClick();
                }
            });
        }
        // hideOneButton removes only the right button; the left one stays.
        if (!Boolean.TRUE.equals(adapter.parameters.get("hideOneButton"))) {
            builder.setPositiveButton((String) adapter.parameters.get("rightCommand"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    adapter.onRightClick();
                }
            });
        }
        AlertDialog dialog = builder.create();
        // Outside-touch cancelling is set on the built dialog, because the builder has no setter
        // for it.
        dialog.setCanceledOnTouchOutside(closeEnabled);
        dialog.show();

        // AlertDialog creates its buttons during show(), so getButton would return null any
        // earlier.
        Button right = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // rightColor must be an Integer color and rightButtonSize an Integer in pixels, or the
        // cast throws ClassCastException.
        if (right != null && adapter.parameters.get("rightColor") != null) {
            right.setTextColor((Integer) adapter.parameters.get("rightColor"));
        }
        if (right != null && adapter.parameters.get("rightButtonSize") != null) {
            right.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Integer) adapter.parameters.get("rightButtonSize"));
        }
        // Example: a display 1080 px wide gives a dialog 540 px wide; the height still wraps the
        // content.
        if (Boolean.TRUE.equals(adapter.parameters.get("isLandscape")) && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(cxt.getResources().getDisplayMetrics().widthPixels / 2,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
