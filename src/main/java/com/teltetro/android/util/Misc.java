/*
 * Treats a null reference and a zero-length string alike as empty.
 */
package com.teltetro.android.util;

import android.support.annotation.Nullable;

public class Misc
{
    public static boolean isEmpty(@Nullable String str)
    {
        return str == null || str.isEmpty();
    }
}
