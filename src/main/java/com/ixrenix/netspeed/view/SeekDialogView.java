/*
 * Lets the user pick a whole number in min..max either by dragging a SeekBar or by typing it. The
 * SeekBar itself runs from 0 to max - min, and values are shifted by min in both directions;
 * dragging writes the value into the text field, while typed text is clamped and moved onto the
 * bar. The listener gets the index it was registered with and the value on every progress change.
 * setRange must come before setProgress, because the shift uses min.
 */
package com.ixrenix.netspeed.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrenix.netspeed.R;

/**
 * 带输入框的seekbar
 */

public class SeekDialogView extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView minText, maxText;
    private EditText valueEdit;
    private int min, max;
    private int progress, index;
    private OnValueChangeListener valueListener;

    public SeekDialogView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_seek, this, true);
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        minText = findViewById(R.id.tv_min);
        valueEdit = findViewById(R.id.tv_now);
        maxText = findViewById(R.id.tv_max);
        seekBar = findViewById(R.id.seek);
        seekBar.setOnSeekBarChangeListener(this);

        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Empty or non-numeric text throws and is caught, leaving the value and the
                    // bar unchanged.
                    int value = Integer.parseInt(s.toString());
                    // Keeps the typed value within min..max. For example, with range 0..50, "80"
                    // becomes 50.
                    value = Math.min(Math.max(min, value), max);
                    setProgress(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * 设置范围
     */
    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        minText.setText(String.valueOf(min));
        maxText.setText(String.valueOf(max));
        // Example: a range of 10..60 gives a bar of 0..50, and the reset to 0 puts the bar at min.
        seekBar.setMax(max - min);
        seekBar.setProgress(0);
    }

    /**
     * 设置值改变时的回调
     */
    public void setValueListener(int index, OnValueChangeListener mListener) {
        this.valueListener = mListener;
        this.index = index;
    }


    public int getProgress() {
        return progress;
    }


    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Example: min 10 and bar position 5 give 15. Changes not made by the user keep the
            // value that setProgress already stored.
            this.progress = min + progress;
            // Setting the text runs the watcher, which sets the bar to the position it already
            // has.
            valueEdit.setText(String.valueOf(this.progress));
        }
        if (valueListener != null) {
            valueListener.onValueChanged(index, this.progress);
        }
    }


    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * 设置初始进度
     */
    public void setProgress(int progress) {
        this.progress = progress;
        // Example: min 10 and progress 15 place the bar at 5; the text field is not updated here.
        seekBar.setProgress(progress - min);
    }


    public interface OnValueChangeListener {
        void onValueChanged(int what, int value);
    }
}
