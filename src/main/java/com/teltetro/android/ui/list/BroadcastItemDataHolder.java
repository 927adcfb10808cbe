/*
 * Binds one broadcast row of the list. A call to update blanks the row, fades the thumbnail out
 * and asks the row's ItemUpdater to load the ProgramElement for an ID. The updater hands back the
 * result, or null on failure, through acceptUpdates. acceptUpdates posts all its widget changes to
 * the row's view, so they run on the UI thread, and it records the element in latest, which a tap
 * on the text area sends to the event listener. Private elements show a not-available text with no
 * title, and failed loads show error texts and an error image.
 */
package com.teltetro.android.ui.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.widget.TextViewCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.Formats;
import com.teltetro.android.R;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.freemium.CircleTextView;
import com.teltetro.android.freemium.Freemium;
import com.teltetro.android.player.LocalPodcastInfo;
import com.teltetro.android.ui.Animations;
import com.teltetro.android.util.AndroidColors;

class BroadcastItemDataHolder extends AbstractHolder {
    /**
     * Last element handed to acceptUpdates. It is null before any load and after a failed one, and
     * taps are ignored while it is null.
     */
    protected ProgramElement latest;

    protected final TextView titre, heure, description;
    protected final NetworkImageView mImage;
    protected final ImageView listen;
    protected final ListItemEventListener eventListener;
    protected final View dataLayout, view;
    /**
     * One updater per row, reused across rebinds; update cancels its pending load for the previous
     * ID before starting the next.
     */
    private final ItemUpdater updater;
    protected CircleTextView freemium;

    protected BroadcastItemDataHolder(AndroidColors colors, ListItemEventListener eventListener, final @NonNull View pItem) {
        super(colors, pItem);
        this.view = pItem;
        this.eventListener = eventListener;

        freemium = (CircleTextView) view.findViewById(R.id.freemium_is_free);
        titre = (TextView) pItem.findViewById(R.id.bil_titre);
        heure = (TextView) pItem.findViewById(R.id.bil_heure);
        description = (TextView) pItem.findViewById(R.id.bil_description);
        mImage = (NetworkImageView) pItem.findViewById(R.id.bil_thumb);
        listen = (ImageView) pItem.findViewById(R.id.bil_listen);
        // The listened marker stays hidden until a loaded, non-private element is known to have
        // been listened to.
        listen.setVisibility(View.INVISIBLE);


        dataLayout = pItem.findViewById(R.id.bil_data);
        // Taps on the text area open the element through onDisplayClicked, which does nothing
        // until an element has loaded.
        dataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisplayClicked();
            }
        });
        updater = new ItemUpdater(this);
        // Registering the updater lets the row reload its element whenever the authentication
        // state changes, while the row is on screen; a row taken off is released.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AuthSchemeFactory.instance().addAuthenticationListener(updater);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                AuthSchemeFactory.instance().removeAuthenticationListener(updater);
            }
        });
    }

    /**
     * Passing the parent with attach set to false gives the row its parent's layout params without
     * adding it, as RecyclerView requires of created holders.
     */
    public static BroadcastItemDataHolder inflate(final AndroidColors mColors, ListItemEventListener pListener, final ViewGroup pParent) {
        View view = LayoutInflater.from(pParent.getContext()).inflate(R.layout.broadcastinlist_layout, pParent, false);
        return new BroadcastItemDataHolder(mColors, pListener, view);
    }

    /**
     * Called by ItemUpdater with the loaded element, or with null after an error; the whole body
     * is posted to dataLayout so it runs on the UI thread.
     */
    protected void acceptUpdates(final @NonNull RemoteConfig pConfig, final @NonNull Context pContext, final ProgramElement pItem) {
        dataLayout.post(new Runnable() {
            @Override
            public void run() {

                // colors can be null, for example when the adapter created the row before
                // onCustomColors ran; theming is then skipped.
                if (null != colors) {
                    colors.setColor(description);
                    colors.setColor(heure);
                    colors.setColor(mImage);
                    colors.setColor(titre);
                    listen.setColorFilter(colors.primary);
                }
                // Stored before the null check, so a failed load also drops the previous element
                // and stops later taps from opening it.
                latest = pItem;
                heure.setEnabled(true);
                heure.setVisibility(View.VISIBLE);
                if (null == pItem) {
                    titre.setText(view.getResources().getString(R.string.err_retrieve_broadcast));
                    description.setText(view.getResources().getString(R.string.err_retrieve_emission));
                    heure.setText("--:--:--");
                    listen.setVisibility(View.INVISIBLE);
                    mImage.setDefaultImageResId(R.drawable.ic_error);
                } else {
                    ImageHelper.loadBroadcastImage(pConfig, mImage, pItem.getBroadcastId().longValue());
                    // Private elements show only the not-available text in the NA title style, and
                    // the title line is hidden.
                    if(pItem.isPrivate()) {
                        description.setText(R.string.broadcast_not_available);
                        TextViewCompat.setTextAppearance(description, R.style.Teltetro_Light_ListedElement_Title_NA);
                        titre.setVisibility(View.GONE);
                    } else {
                        titre.setVisibility(View.VISIBLE);
                        titre.setText(pItem.getBroadcastTitle());
                        titre.setEnabled(true);
                        description.setText(pItem.getEmissionName());
                        // Resetting the appearance undoes the NA style that a recycled row may
                        // carry from a private element, but it also replaces the text color, so
                        // colors are applied again just after.
                        TextViewCompat.setTextAppearance(description, R.style.Teltetro_Light_Default);
                        if (null != colors)
                            colors.setColor(description);
                        description.setEnabled(true);
                        handleFreemium(pConfig, colors, pItem);
                    }
                    String strHour = Formats.formatBeginning(pContext, pItem);
                    // getDuration is divided by 1000 because formatElapsedTime takes seconds; for
                    // example 5,400,000 becomes 5400 seconds, shown as 1:30:00 after the start
                    // text and a dash.
                    heure.setText(strHour + " - " + DateUtils.formatElapsedTime(pItem.getDuration() / 1000L));

                    heure.setEnabled(true);
                    // The listened marker appears only for public elements that the local podcast
                    // store reports as already heard.
                    if(LocalPodcastInfo.instance().isPodcastAlreadyListen(view.getContext(), pItem.getBroadcastId())
                            && !pItem.isPrivate()) {
                        listen.setVisibility(View.VISIBLE);
                    } else {
                        listen.setVisibility(View.INVISIBLE);
                    }
                }
                // The row fades back in after every fill, error included, matching the fade-out of
                // the image in update.
                Animations.fadeIn(dataLayout);
                Animations.fadeIn(mImage);
            }
        });
    }

    /**
     * Outside a freemium configuration the badge is left untouched; under one, it is visible for
     * free elements and invisible, keeping its space, for the rest.
     */
    private void handleFreemium(final @NonNull RemoteConfig pConfig, AndroidColors colors, ProgramElement pItem) {
        if(null == pItem)
            return;
        if(!Freemium.isFreemium(pConfig)) {
            return;
        }
        if(pItem.isFree())
            freemium.setVisibility(View.VISIBLE);
        else
            freemium.setVisibility(View.INVISIBLE);
        if(null == colors)
            return;
        colors.setColor(freemium);
    }

    @UiThread
    private void onDisplayClicked() {
        if (null == latest) {
            return;
        }
        // The listener's return value is ignored here.
        eventListener.onDisplayClicked(latest);
    }

    @UiThread
    protected void setLoading() {
        titre.setText("");
        description.setText("");
        heure.setText("");
        description.setText("");
        listen.setVisibility(View.INVISIBLE);
    }

    @UiThread
    @Override
    public synchronized void update(final long pBroadcastId) {
        // The pending load for the row's previous ID is cancelled before the row is blanked and a
        // new load is started; true is passed as the authenticated flag.
        updater.cancel();
        setLoading();
        Animations.fadeOut(mImage);
        Animations.fadeIn(dataLayout);
        updater.execute(view.getContext(), pBroadcastId, true);
    }

}
