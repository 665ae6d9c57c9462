/*
 * Stand-in for material-dialogs' MaterialDialog, which is served only as an AAR: a Builder on the
 * framework's AlertDialog with just the calls this app makes (title, custom view, two buttons).
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public class MaterialDialog {

    public static class Builder {
        private final Context context;
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            this.context = context;
            this.builder = new AlertDialog.Builder(context);
        }

        /**
         * 标题
         */
        public Builder a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /**
         * 自定义视图，可放入滚动容器
         */
        public Builder a(View view, boolean wrapInScroll) {
            if (wrapInScroll) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(view);
                view = scrollView;
            }
            builder.setView(view);
            return this;
        }

        /**
         * 确定按钮，点击后关闭
         */
        public Builder b(CharSequence text) {
            builder.setPositiveButton(text, null);
            return this;
        }

        /**
         * 取消按钮，点击后关闭
         */
        public Builder d(CharSequence text) {
            builder.setNegativeButton(text, null);
            return this;
        }

        /**
         * 创建并显示
         */
        public AlertDialog c() {
            return builder.show();
        }
    }
}
