package com.cysavan.presentation.ui.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.drasarex.command.collector.h100.ViewVoiceConfig;
import com.cysavan.hileia.R;
import com.cysavan.presentation.ui.fragment.ProxyDialogFragment;

/**
 * Low-storage warning shown instead of starting a recording; its confirm button closes it.
 */
public class MemoryLowDialog extends ProxyDialogFragment {

    private String TAG = "MemoryLowDialog";
    private final Context context;

    /**
     * context must be an AppCompatActivity, because showDialog() casts it to reach the fragment
     * manager.
     */
    public MemoryLowDialog(Context context) {
        this.context = context;
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.common_dialog_style2);
    }

    public void showDialog() {
        showNow(((AppCompatActivity) context).getSupportFragmentManager(), TAG);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_memory_low, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView confirmTv = view.findViewById(R.id.memory_low_confirm);
        // The button's label is its voice command, as in EndRecordDialog.
        new ViewVoiceConfig(confirmTv)
                .setViewCommands(confirmTv.getText().toString())
                .config();
        confirmTv.setOnClickListener(v -> dismiss());
    }
}
