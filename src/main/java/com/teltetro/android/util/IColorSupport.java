/*
 * Implemented by objects that AndroidColors.onCustomColors hands its resolved colors to.
 */
package com.teltetro.android.util;

import android.support.annotation.NonNull;

public interface IColorSupport
{
    void onCustomColors(@NonNull AndroidColors colors);
}
