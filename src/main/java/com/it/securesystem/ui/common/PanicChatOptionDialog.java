/*
 * Plain dialog with panic chat and guard chat buttons and their unread counts. Callers get it only
 * through Factory.create, which returns it as the support Dialog interface. Each button hands the
 * dialog to its callback so the caller can hide it. Which views are shown is decided once in the
 * constructor from the panic status and the unread count strings. show and hide only act when the
 * dialog is not already in the state they set.
 */
package com.it.securesystem.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.it.securesystem.R;
import com.it.securesystem.support.Dialog;
import com.it.securesystem.utils.SystemUtils;

/**
 * Dialog offering panic chat and guard chat options together with their unread message counts.
 */

public final class PanicChatOptionDialog implements Dialog {

    private final static String TAG = PanicChatOptionDialog.class.getSimpleName();
    private final android.app.Dialog mDialog;

    /**
     * The constructor is private, so Factory.create is the only way to build this dialog.
     */
    private PanicChatOptionDialog(Context context,
                                  @NonNull Factory.PanicChatInteraction panicChatInteraction,
                                  @NonNull Factory.GuardChatInteraction guardChatInteraction,
                                  String guardUnRead,
                                  String panicUnRead,
                                  String panicStatus) {

        mDialog = new android.app.Dialog(context);
        Window window = mDialog.getWindow();
        // The title bar is removed before setContentView, because Android only accepts
        // requestFeature before content is set.
        if (window != null)
            window.requestFeature(Window.FEATURE_NO_TITLE);

        mDialog.setContentView(R.layout.dialog_panic_chat_options);
        // Each callback receives this dialog so it can hide it or show it again.
        mDialog.findViewById(R.id.tvPanicChatBtn).setOnClickListener(v -> panicChatInteraction.onClick(this));

        mDialog.findViewById(R.id.ivCloseBtn).setOnClickListener(v -> hide());
        TextView tvGuardBtn = mDialog.findViewById(R.id.tvGuardChatBtn);
        tvGuardBtn.setOnClickListener(v -> guardChatInteraction.onClick(this));
        // The guard chat button and its unread count appear only for panic status "2" or "3".
        boolean canShowGuardBtn = "3".equals(panicStatus) || "2".equals(panicStatus);
        tvGuardBtn.setVisibility(canShowGuardBtn ? View.VISIBLE : View.GONE);
        TextView tvGuardUnRead = mDialog.findViewById(R.id.tvGuardUnreadCount);
        TextView tvPanicUnRead = mDialog.findViewById(R.id.tvPanicUnreadCount);


        if (canShowGuardBtn) {
            tvGuardUnRead.setText(guardUnRead);
            // The guard count is hidden when empty or "0" after trimming: " 0 " is hidden and "3"
            // is shown. A non-null string is expected.
            boolean canHideMsgCount = guardUnRead.isEmpty() || guardUnRead.trim().equalsIgnoreCase("0");
            tvGuardUnRead.setVisibility(canHideMsgCount ? View.GONE : View.VISIBLE);
        }


        // The panic count follows the same rule and is applied whatever the status is.
        boolean canHideMsgCount = panicUnRead.isEmpty() || panicUnRead.trim().equalsIgnoreCase("0");
        tvPanicUnRead.setText(panicUnRead);
        tvPanicUnRead.setVisibility(canHideMsgCount ? View.GONE : View.VISIBLE);
        if (window != null) {
            // With a transparent background, only the layout's own drawing is visible around the
            // content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void show() {
        // Nothing happens if the dialog is already showing. Any exception goes to
        // SystemUtils.tryCatch with the tag.
        SystemUtils.tryCatch(TAG, () -> {
            if (mDialog != null && !mDialog.isShowing())
                mDialog.show();
        });
    }

    @Override
    public void hide() {
        // Dismissing releases the window but keeps the dialog instance, so show() can display it
        // again.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    /**
     * Builds the dialog and declares the callback types for its two buttons.
     */
    public static class Factory {
        public static com.it.securesystem.support.Dialog create(Context context,
                                                                @NonNull PanicChatInteraction panicChatInteraction,
                                                                @NonNull GuardChatInteraction guardChatInteraction,
                                                                String guardUnRead,
                                                                String panicUnRead, String panicStatus) {
            return new PanicChatOptionDialog(context, panicChatInteraction, guardChatInteraction, guardUnRead, panicUnRead, panicStatus);
        }


        @FunctionalInterface
        public interface PanicChatInteraction {
            void onClick(com.it.securesystem.support.Dialog dialog);
        }

        @FunctionalInterface
        public interface GuardChatInteraction {
            void onClick(com.it.securesystem.support.Dialog dialog);
        }
    }
}
