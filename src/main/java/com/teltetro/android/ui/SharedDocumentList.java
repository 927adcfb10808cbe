/*
 * A titled list of shared-document rows, with its title taken from a plurals resource, that
 * rebuilds its content from a program element's shared documents.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.bo.SharedDocument;
import com.teltetro.android.util.AndroidColors;

public class SharedDocumentList extends AbstractTitledItemList<SharedDocument> {

    public SharedDocumentList(Context context) {
        super(context, R.plurals.shared_document_title);
    }

    public SharedDocumentList(Context context, final AttributeSet attrs) {
        super(context, attrs, R.plurals.shared_document_title);
    }

    @Override
    protected View buildItemViews(@NonNull Context context, @NonNull AndroidColors colors, SharedDocument entry) {
        return new SharedDocumentItem(context).setSharedDocument(entry);
    }

    /**
     * A null program element passes a null list, so both cases go through the same updateContent
     * call with -1 as the last argument.
     */
    public void update(@NonNull AndroidColors colors, final ProgramElement programElement) {
        if(programElement == null) super.updateContent(colors, null, -1);
        else super.updateContent(colors, programElement.getSharedDocuments(), -1);
    }
}
