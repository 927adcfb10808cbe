/*
 * A clickable row that shows a shared document's name and image. A tap on the row, the name or the
 * image asks the application's downloads object to fetch the document's URL under its name.
 * setSharedDocument fills the row and returns it, so a list can build and bind an item in one
 * expression.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.R;
import com.teltetro.android.bo.SharedDocument;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

public class SharedDocumentItem extends LinearLayout implements View.OnClickListener {

    protected SharedDocument document;
    private final TextView name;
    protected final NetworkImageView image;

    public SharedDocumentItem(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.shared_document_item, this, true);
        setOrientation(HORIZONTAL);

        name = (TextView)findViewById(R.id.document_item_name);
        name.setOnClickListener(this);
        name.setClickable(true);

        image = (NetworkImageView)findViewById(R.id.document_item_image);
        image.setOnClickListener(this);
        image.setClickable(true);
        setOnClickListener(this);
        setClickable(true);
    }

    /**
     * While no document is bound, a click only logs a warning. If download returns false, a long
     * error toast is shown; otherwise the ticker text is only logged.
     */
    @Override
    public void onClick(View view) {
        if(document==null){
            Ln.w("No Shared document !!!");
            return;
        }
        if(!TeltetroApplication.getInstance().getDownloads().download(getContext(), document.getUrl(), document.getName())){
            Toast.makeText(getContext(), R.string.error_download_failed, Toast.LENGTH_LONG).show();
        } else {
            Ln.i(getResources().getString(R.string.download_notif_ticker, document.getName()));
        }
    }

    /**
     * With a null document, the name and image keep whatever they showed before.
     */
    public SharedDocumentItem setSharedDocument(SharedDocument document) {
        this.document = document;
        if(this.document!=null) {
            name.setText(this.document.getName());
            updateImage();
        }
        return this;
    }
    private void updateImage(){
        if(document==null) {
            Ln.w("No document.");
            image.setImageResource(R.drawable.ic_user);
            return;
        }
        // The image is looked up by the document's id, not its URL.
        ImageHelper.loadSharedDocumentImage(image, document.getId());
    }
}
