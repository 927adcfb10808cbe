/*
 * Parses HTML into styled text, passing the legacy mode flag on Android N and later and using the
 * single-argument call on earlier versions.
 */
package com.teltetro.android.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlCompat
{
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html)
    {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            result = Html.fromHtml(html);
        return result;
    }
}
