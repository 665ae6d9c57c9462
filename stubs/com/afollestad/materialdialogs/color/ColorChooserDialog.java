/*
 * Stand-in for material-dialogs' ColorChooserDialog, which is served only as an AAR: a
 * DialogFragment on the framework's AlertDialog that lists preset colours with the preselected one
 * checked, and reports the pick to the hosting activity, a ColorCallback. Just the calls this app
 * makes; it has no page for a custom colour.
 */
package com.afollestad.materialdialogs.color;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class ColorChooserDialog extends DialogFragment {

    private static final int[] PRESETS = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED,
            0xFFFF9800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, 0x99000000};

    private int selected;

    public interface ColorCallback {
        void onColorSelection(ColorChooserDialog dialog, int color);

        void onColorChooserDismissed(ColorChooserDialog dialog);
    }

    /**
     * The tag that Builder.a(String) set.
     */
    public String af() {
        return getArguments().getString("tag");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int preselect = args.getInt("preselect");
        // The preselected colour heads the list when it is no preset.
        int offset = 1;
        for (int color : PRESETS) {
            if (color == preselect) offset = 0;
        }
        final int[] colors = new int[PRESETS.length + offset];
        colors[0] = preselect;
        System.arraycopy(PRESETS, 0, colors, offset, PRESETS.length);
        CharSequence[] labels = new CharSequence[colors.length];
        for (int i = 0; i < colors.length; i++) {
            SpannableString label = new SpannableString(String.format("■  #%08X", colors[i]));
            label.setSpan(new ForegroundColorSpan(colors[i]), 0, 1, 0);
            labels[i] = label;
            if (colors[i] == preselect) selected = i;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = which;
                    }
                })
                .setPositiveButton(args.getInt("done"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ColorCallback) getActivity()).onColorSelection(ColorChooserDialog.this, colors[selected]);
                    }
                })
                .setNegativeButton(args.getInt("cancel"), null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) ((ColorCallback) getActivity()).onColorChooserDismissed(this);
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder(Context context, int title) {
            args.putInt("title", title);
        }

        /**
         * 标签，选色后由 af() 交回
         */
        public Builder a(String tag) {
            args.putString("tag", tag);
            return this;
        }

        /**
         * 取消按钮文字
         */
        public Builder e(int cancel) {
            args.putInt("cancel", cancel);
            return this;
        }

        /**
         * 确定按钮文字
         */
        public Builder c(int done) {
            args.putInt("done", done);
            return this;
        }

        /**
         * 预选颜色
         */
        public Builder b(int preselect) {
            args.putInt("preselect", preselect);
            return this;
        }

        /**
         * Labels of the sub-title, presets, custom and back parts, which this stand-in does not
         * show.
         */
        public Builder f(int titleSub) {
            return this;
        }

        public Builder g(int presets) {
            return this;
        }

        public Builder a(int custom) {
            return this;
        }

        public Builder d(int back) {
            return this;
        }

        /**
         * Options of those parts, which this stand-in does not show.
         */
        public Builder a(boolean option) {
            return this;
        }

        public Builder b(boolean option) {
            return this;
        }

        /**
         * 创建并显示
         */
        public ColorChooserDialog a(FragmentManager manager) {
            ColorChooserDialog dialog = new ColorChooserDialog();
            dialog.setArguments(args);
            dialog.show(manager, args.getString("tag"));
            return dialog;
        }
    }
}
