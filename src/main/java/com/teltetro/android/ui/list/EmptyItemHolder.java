/*
 * Placeholder row for an empty or offline list. inflate builds the rv_empty_item layout, and the
 * constructor puts the given string resource into its description. The caller therefore chooses
 * the message, as the adapter does for the no-program and no-network cases.
 */
package com.teltetro.android.ui.list;

import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetro.android.R;
import com.teltetro.android.util.AndroidColors;

public class EmptyItemHolder extends AbstractHolder {
    private EmptyItemHolder(final AndroidColors mColors, final View item, @StringRes int textId) {
        super(mColors, item);
        TextView description = (TextView) item.findViewById(R.id.description);
        description.setText(textId);
    }

    public static EmptyItemHolder inflate(AndroidColors colors, ViewGroup parent, @StringRes int textId) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_empty_item, parent, false);
        return new EmptyItemHolder(colors, view, textId);
    }
}
