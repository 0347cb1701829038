/*
 * Builds and shows AlertDialogs in one call and returns the shown dialog. The message overloads
 * lead into the two-button message version, and the custom-view overloads lead into the two-button
 * view version. Both take title and message through builder, which skips empty ones. Message
 * dialogs keep the platform behaviour of closing on any button, while the view version replaces
 * the positive button's click handler after show(), so the dialog stays open until the caller
 * dismisses it.
 */
package com.galdevia.android.secretary.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.galdevia.android.secretary.R;

/**
 * 对话框工具类
 * 普通提示框点击按钮后自动关闭；带自定义视图的对话框点击确定按钮后不自动关闭，由调用者检查输入后自己关闭
 */
public class DialogUtil {

    /**
     * 提示框，只有一个确定按钮
     */
    public static AlertDialog showDialog(Context context, String title, String message) {
        // The button text comes from the app's ok string resource, and no listener is attached, so
        // the button only closes the dialog.
        return showDialog(context, title, message, context.getString(R.string.dialog_button_ok));
    }

    /**
     * 提示框，按钮只关闭对话框
     */
    public static AlertDialog showDialog(Context context, String title, String message, String button) {
        return showDialog(context, title, message, button, null);
    }

    /**
     * 提示框，一个按钮
     */
    public static AlertDialog showDialog(Context context, String title, String message,
                                         String positive, DialogInterface.OnClickListener listener) {
        return showDialog(context, title, message, positive, listener, null, null);
    }

    /**
     * 提示框，两个按钮
     */
    public static AlertDialog showDialog(Context context, String title, String message,
                                         String positive, DialogInterface.OnClickListener positiveListener,
                                         String negative, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = builder(context, title, message);
        builder.setPositiveButton(positive, positiveListener);
        // A null negative text adds only the positive button; the positive button is always set,
        // even with a null listener.
        if (negative != null) {
            builder.setNegativeButton(negative, negativeListener);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 列表选择框，点击列表项后关闭
     */
    public static AlertDialog showDialog(Context context, String title, String[] items,
                                         DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // The items take the place of the message; the title is set only when non-empty, and no
        // buttons are added.
        builder.setItems(items, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 自定义视图的对话框，没有按钮，由视图中的控件处理操作并关闭对话框
     */
    public static AlertDialog showDialog(Context context, String title, String message, View view) {
        // With no buttons, the dialog closes only through the view's own controls or the
        // platform's cancel actions such as back.
        AlertDialog.Builder builder = builder(context, title, message);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 自定义视图的对话框，确定按钮和取消按钮
     */
    public static AlertDialog showDialog(Context context, String title, String message, View view,
                                         DialogInterface.OnClickListener listener) {
        // The cancel button gets a null listener, so it only closes the dialog.
        return showDialog(context, title, message, view, context.getString(R.string.dialog_button_ok), listener,
                context.getString(R.string.dialog_button_cancel), null);
    }

    /**
     * 自定义视图的对话框，一个按钮
     */
    public static AlertDialog showDialog(Context context, String title, String message, View view,
                                         String positive, DialogInterface.OnClickListener listener) {
        return showDialog(context, title, message, view, positive, listener, null, null);
    }

    /**
     * 自定义视图的对话框，两个按钮
     * 确定按钮点击后对话框不关闭，调用者在监听器中检查输入，通过后自己调用dismiss()
     */
    public static AlertDialog showDialog(Context context, String title, String message, View view,
                                         String positive, final DialogInterface.OnClickListener positiveListener,
                                         String negative, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = builder(context, title, message);
        builder.setView(view);
        // 先不设置监听，显示后再替换按钮的点击事件，避免自动关闭
        builder.setPositiveButton(positive, null);
        if (negative != null) {
            builder.setNegativeButton(negative, negativeListener);
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show(), so the handler is replaced here, and the
        // new handler bypasses the dialog's automatic dismiss.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the click closes the dialog like an ordinary button; with one,
                // the listener decides whether to call dismiss().
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                } else {
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }

    // 生成带标题和信息的构造器，空标题或空信息不设置
    private static AlertDialog.Builder builder(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        return builder;
    }
}
