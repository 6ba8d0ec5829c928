/*
 * Base for bottom sheets. Subclasses give a layout id that onCreateView inflates, and get argument
 * access without null checks and a toast that is skipped when detached.
 */
package com.it.securesystem.base.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getRootLayoutId(), container, false);
    }

    protected abstract int getRootLayoutId();

    protected final Bundle args() {
        // With no arguments set, a new empty Bundle is returned, so reads give their defaults;
        // anything written to it is not kept.
        return getArguments() != null ? getArguments() : new Bundle();
    }

    protected final void toast(int msgId) {
        // Skipped when the fragment has no context; any exception from the toast is ignored.
        try {
            if (getContext() != null)
                Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

}
