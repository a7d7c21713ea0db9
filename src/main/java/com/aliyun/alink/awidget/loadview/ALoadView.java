/*
 * Inflates its layout into itself and keeps the image and label views. showLoading fills them,
 * makes the view visible and starts the image when it is animatable.
 */
package com.aliyun.alink.awidget.loadview;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.alink.open.R;

/**
 * A loading view: an image over a label (layout view_aload).
 */
public class ALoadView extends FrameLayout {

    ImageView imageView;
    TextView labelView;

    public ALoadView(Context context) {
        super(context);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_aload, this, true);
        imageView = (ImageView) findViewById(R.id.imageview_aload_loading);
        labelView = (TextView) findViewById(R.id.textview_aload_label);
    }

    /**
     * Shows the loading image and label; 0 for either picks the default
     * (drawable alink_loading_colorful, string aloadview_loading).
     */
    public void showLoading(int imageResId, int labelResId) {
        // For example, showLoading(0, 0) shows both the default image and the default label.
        imageView.setImageResource(imageResId != 0 ? imageResId : R.drawable.alink_loading_colorful);
        labelView.setText(labelResId != 0 ? labelResId : R.string.aloadview_loading);
        setVisibility(VISIBLE);
        // The drawable is read after setImageResource, so the image just set is the one started.
        Drawable drawable = imageView.getDrawable();
        // An image that is not Animatable is just shown as it is.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
