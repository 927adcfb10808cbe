/*
 * Resolves the app's primary, dark primary and accent colors from the current theme. Each one is
 * overridden by a hex string from a Customization when that string parses. The results are applied
 * to widgets, color state lists and dialog buttons. The constructor copies the three colors and
 * the white-text flag into public fields, and every setColor overload and state-list builder reads
 * those fields, so reassigning a field affects only later calls. Text colors are a two-way choice
 * between white and dark gray, and the "negative" color is always the opposite of the normal one.
 */
package com.teltetro.android.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.Customization;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.freemium.CircleTextView;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.NetworkCircleImageView;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class AndroidColors implements Serializable
{
    @ColorInt
    public int primary;
    @ColorInt
    public int primaryDark;
    @ColorInt
    public int accent;
    /**
     * When true, normal text is white and negative text dark gray; when false, the reverse.
     */
    public boolean useWhite;
    /**
     * Kept so isUseWhite can read the flag straight from the configuration.
     */
    private final Customization customization;

    public AndroidColors(@NonNull Context context, @NonNull Customization customConfig)
    {
        customization = customConfig;
        primary = getPrimaryColor(context, customConfig);
        primaryDark = getPrimaryDark(context, customConfig);
        accent = getAccent(context, customConfig);
        useWhite = customConfig.isUseWhite();
    }

    /**
     * A ColorStateList picks the first entry whose states match. An unfocused view matches the
     * negated focused state and gets gray; a focused one gets the accent.
     */
    public ColorStateList buildAccentList()
    {
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_focused}, // unfocused
                        new int[]{android.R.attr.state_focused} // focused
                },
                new int[]{
                        Color.GRAY, // unfocused
                        accent // focused
                }
        );
    }

    /**
     * The empty state set matches any state, so it must stay last. Placed first, it would hide the
     * pressed entry and the button would never show the accent.
     */
    public ColorStateList buildButtonList()
    {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed}, // pressed
                        new int[]{} // default
                },
                new int[]{
                        accent, // pressed
                        primary // default
                }
        );
    }

    /**
     * Reads colorAccent from the context's theme as the fallback. The customization's accent
     * string replaces it when parse accepts that string; with no customization the theme value is
     * returned unchanged.
     */
    @ColorInt
    public static int getAccent(@NonNull Context context, @Nullable Customization customConfig)
    {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int accent = typedValue.data;
        if(customConfig == null)
            return accent;

        return parse(customConfig.getAccentColor(), accent);
    }

    /**
     * Opposite of getTextColor: with mustUseWhite true this gives dark gray, and with false it
     * gives white.
     */
    @ColorInt
    public static int getNegativeTextColor(boolean mustUseWhite)
    {
        return getTextColor(!mustUseWhite);
    }

    @ColorInt
    public int getNegativeTextColor()
    {
        return getTextColor(!useWhite);
    }

    @ColorInt
    public static int getTextColor(boolean mustUseWhite)
    {
        if (mustUseWhite)
            return Color.WHITE;
        else
            return Color.DKGRAY;
    }

    @ColorInt
    public int getTextColor()
    {
        return getTextColor(useWhite);
    }

    /**
     * Same scheme as getAccent, using colorPrimary and the customization's main color string.
     */
    @ColorInt
    public static int getPrimaryColor(@NonNull Context context, @Nullable Customization customConfig)
    {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int primary = typedValue.data;
        if(customConfig == null)
            return primary;

        return parse(customConfig.getMainColor(), primary);
    }

    /**
     * Same scheme as getAccent, using colorPrimaryDark and the customization's secondary color
     * string.
     */
    @ColorInt
    public static int getPrimaryDark(@NonNull Context context, @Nullable Customization customConfig)
    {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int primaryDark = typedValue.data;
        if(customConfig == null)
            return primaryDark;

        return parse(customConfig.getSecondaryColor(), primaryDark);
    }

    @ColorInt
    public static int parse(String value, @ColorInt int defaultColor)
    {
        if(value == null)
            return defaultColor;
        if(!value.startsWith("#"))
            value = "#"+value;
        try
        {
            // Short form "#rgb": each hex digit is doubled
            if(4 == value.length())
                return Color.rgb( Integer.parseInt(value.substring(1,2), 16) * 17,
                        Integer.parseInt(value.substring(2,3), 16) * 17,
                        Integer.parseInt(value.substring(3,4), 16) * 17);
            return Color.parseColor(value);
        }
        catch (IllegalArgumentException e)
        {
            Ln.w(e, "Unable to parse color '" + value + "': ");
            return defaultColor;
        }
    }

    /**
     * Reads the flag from the customization rather than the useWhite field, so the two can differ
     * once the field is reassigned.
     */
    public boolean isUseWhite() {
        return customization.isUseWhite();
    }

    /**
     * Hands this instance to each item so it can apply whichever colors it needs; a null
     * collection does nothing.
     */
    public <T extends IColorSupport> void onCustomColors(Collection<T> items)
    {
        if(items == null)
            return;
        for(T item : items)
        {
            item.onCustomColors(this);
        }
    }

    /**
     * Wraps the array in a list view and delegates to the collection overload.
     */
    public <T extends IColorSupport> void onCustomColors(@Nullable T... items)
    {
        if(items == null)
            return;
        onCustomColors(Arrays.asList(items));
    }

    public void setColor(AppCompatEditText tv)
    {
        if (tv == null)
            return;

        // Tints the underline gray while unfocused and accent while focused.
        ViewCompat.setBackgroundTintList(tv, buildAccentList());
        tv.setTextColor(getTextColor());
    }

    public void setColor(VerticalRecyclerViewFastScroller tv)
    {
        if (tv == null)
            return;

        tv.setHandleColor(accent);
    }

    public void setColor(ImageView tv)
    {
        if (tv == null)
            return;
        // Only network circle images get a border tint; any other image view is left unchanged.
        if(tv instanceof NetworkCircleImageView)
            ((NetworkCircleImageView)tv).setBorderColor(accent);
    }

    public void setColor(CircleTextView tv)
    {
        if (tv == null)
            return;
        // The text takes the negative color so it contrasts with the circle, which is filled with
        // the primary color.
        if(useWhite)
            tv.setTextColor(android.graphics.Color.DKGRAY);
        else
            tv.setTextColor(android.graphics.Color.WHITE);
        setNegativeColor(tv);
        tv.setCircleColor(primary);
    }

    public void setColor(TextView tv)
    {
        if (tv == null)
            return;

        tv.setTextColor(getTextColor(useWhite));
    }

    public void setNegativeColor(TextView tv)
    {
        if (tv == null)
            return;

        tv.setTextColor(getNegativeTextColor(useWhite));
    }

    public void setColor(TextInputLayout... layouts)
    {
        if (layouts == null)
            return;

        for (TextInputLayout layout : layouts)
        {
            // The edit text's own background is tinted with the focus-dependent accent list and
            // then set back on the view.
            Drawable background = layout.getEditText().getBackground();
            DrawableCompat.setTintList(background, buildAccentList());
            layout.getEditText().setBackground(background);
            // The focused hint color is only reachable through the private field
            try
            {
                // If the field is missing or access is refused, the error is printed and the loop
                // moves on to the next layout, with only its underline tinted.
                Field field = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
                field.setAccessible(true);
                field.set(layout, ColorStateList.valueOf(accent));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setColor(AppCompatButton button)
    {
        if (button == null)
            return;

        // The background is primary and turns accent while pressed. The text takes the negative
        // color so it contrasts with the fill.
        ViewCompat.setBackgroundTintList(button, buildButtonList());
        if(useWhite)
            button.setTextColor(android.graphics.Color.DKGRAY);
        else
            button.setTextColor(android.graphics.Color.WHITE);
    }

    public void setColor(FloatingActionButton tv)
    {
        if (tv == null)
            return;
        tv.setBackgroundTintList(ColorStateList.valueOf(primary));
    }

    public void setColor(CheckBox tv)
    {
        if (tv == null)
            return;
        // Tints the checkbox's button drawable; when there is no drawable, nothing changes.
        Drawable drawable = CompoundButtonCompat.getButtonDrawable(tv);
        if(drawable != null)
            DrawableCompat.setTint(drawable, accent);
    }

    public void setColor(MaterialDialog.Builder builder)
    {
        setColor(builder, accent);
    }

    /**
     * Gives the positive, negative and neutral buttons the same color.
     */
    public void setColor(MaterialDialog.Builder builder, @ColorInt int color)
    {
        builder.positiveColor(color)
                .negativeColor(color)
                .neutralColor(color);
    }

    public static void setColorAndShow(final MaterialDialog.Builder builder)
    {
        // The dialog is shown only after the config arrives. If the builder has no context, it is
        // shown with its default colors. On a config error only a warning is logged and the dialog
        // is not shown.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver()
        {
            @Override
            public void onConfig(@NonNull RemoteConfig config)
            {
                if(builder.getContext() != null) {
                    AndroidColors androidColors = new AndroidColors(builder.getContext(), config.getCustomization());
                    androidColors.setColor(builder);
                }
                else
                    Ln.w("Unable to update dialog color: null context");

                builder.show();
            }

            @Override
            public void onConfigError(@NonNull String errorCause)
            {
                Ln.w("Unable to set dialog colors: %s", errorCause);
            }
        });
    }
}
