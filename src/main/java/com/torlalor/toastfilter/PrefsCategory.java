/*
 * Restyles a preference category's title view. onCreateView sets a minimum height from a dp value
 * scaled by screen density, vertical padding, a transparent background, bold type and the color
 * titleColor; onBindView then sets titleColor to the accent color. A titleColor of 0 selects a
 * compact separator capped at its minimum height with no added padding. titleView holds the last
 * created or bound view so setTitleColor can recolor it live.
 */
package com.torlalor.toastfilter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplement the PreferenceCategory with option to set own color and height to category title
 */
public class PrefsCategory extends PreferenceCategory {

    /**
     * Kept for the accent color lookup in onBindView.
     */
    private Context context = null;

    public PrefsCategory(Context context)
    {
        super(context);
        this.context = context;
    }

    public PrefsCategory(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public PrefsCategory(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    // Need this to set style when you want to intercept and override the default style
    private TextView titleView = null;
    /**
     * The value 0 switches onCreateView to compact mode; any other value gives the taller, padded
     * title.
     */
    private int titleColor = 0xff909090; // Default is gray

    public void setTitleColor(int color) {
        titleColor = color;
        // Before any view is created only the field changes; onCreateView applies it later.
        if (titleView != null) {
            titleView.setTextColor(color);
            titleView.invalidate();
        }
    }

    @Override
    protected void onBindView(View view)
    {
        String key = getKey();
        CallUtils.log(PrefsCategory.class.getSimpleName(), "onBindView: key = " + key);
        // Assumes the bound view is the TextView returned from onCreateView. The color is set
        // before the superclass binds the title text.
        titleView = (TextView) view;
        setTitleColor(this.context.getResources().getColor(R.color.colorAccent));

        super.onBindView(view);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        String key = getKey();
        CallUtils.log(PrefsCategory.class.getSimpleName(), "onCreateView: key = " + key);
        titleView = (TextView)super.onCreateView(parent);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // Compact mode uses 17 dp, otherwise 36 dp, based on the color stored when the view is
        // created.
        float MIN_SEPARATOR_HEIGHT_DP = (titleColor == 0) ? 17 : 36;
        // Converts dp to pixels: dp × densityDpi / 160. Example: 36 dp at 480 dpi gives 108 px.
        float minHeightPixels = (MIN_SEPARATOR_HEIGHT_DP * densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
        titleView.setMinHeight((int)minHeightPixels);
        if (titleColor == 0) {
            titleView.setMaxHeight((int) minHeightPixels);
        }
        if (titleColor != 0) {
            // Top and bottom padding are each the minimum height divided by 3.8, for example 108 /
            // 3.8 truncated to 28 px.
            titleView.setPadding(titleView.getPaddingLeft(), (int)(minHeightPixels / 3.8f),
                    titleView.getPaddingRight(), (int)(minHeightPixels / 3.8f));
        }
        titleView.setBackgroundColor(Color.TRANSPARENT);
        titleView.setTextColor(titleColor);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        return titleView;
    }

}
