/*
 * Confirmation dialog built from custom_dialog_layout with the Dialog style, taking title,
 * message, button labels and click listeners through the constructor. They are only applied in
 * onCreate, which runs when the dialog is first shown, and disableBackKey can be called beforehand
 * to stop the back key from closing it.
 */
package com.kb.tool.gamemerge.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quok.repairMaster3d.kbinstaller.R;

/**
 * 自定义确认对话框
 */
public class ConfirmDialog extends Dialog {

    private String confirmText;
    private String cancelText;
    private String content;
    private String title;

    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;
    /**
     * 1: 只包含一个确认按钮
     * 2: 包含两个按钮
     */
    private int buttonMode = 2;

    /**
     * Listeners are attached as given, so they must dismiss the dialog themselves; a null cancel
     * listener is replaced in onCreate by one that just dismisses.
     */
    public ConfirmDialog(Context context, String title, String content, View.OnClickListener confirmListener, View.OnClickListener cancelListener, String confirmText, String cancelText) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    /**
     * 禁止 back 按键
     */
    public void disableBackKey() {
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The dialog closes on the back key's release, so consuming only ACTION_UP blocks
                // that, while the back press itself and all other keys still pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_layout);
        TextView titleText = findViewById(R.id.dialog_title);
        TextView contentText = findViewById(R.id.dialog_content);
        TextView confirm = findViewById(R.id.dialog_confirm);
        TextView cancel = findViewById(R.id.dialog_cancel);
        View split = findViewById(R.id.dialog_line);
        // An empty title or button label keeps the layout's own text, while empty content hides
        // its view entirely.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        } else {
            contentText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirm.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancel.setText(cancelText);
        }
        // Mode 1 hides the cancel button and the divider line and wires only the confirm listener.
        if (1 == buttonMode) {
            split.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            if (confirmListener != null) {
                confirm.setOnClickListener(confirmListener);
            }
        } else {
            if (confirmListener != null) {
                confirm.setOnClickListener(confirmListener);
            }
            if (cancelListener != null) {
                cancel.setOnClickListener(cancelListener);
            } else {
                // Without a cancel listener the cancel button simply closes the dialog.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
        }
    }
}
