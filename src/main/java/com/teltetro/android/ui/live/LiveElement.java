/*
 * Shows a live or upcoming program element and turns the base layout's action button into a
 * participation button. A click runs onParticipate, which first fetches the remote config, then
 * looks up the language for the element's locale through the DAO. It finally opens the
 * participation dialog with that language's phone number and the element's conference queue code.
 * The button is shown only for elements open to conference participation that are not private, and
 * setUpcoming hides it again.
 */
package com.teltetro.android.ui.live;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.VolleyError;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.R;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.Language;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.IPlayPodcastListener;
import com.teltetro.android.ui.dialog.ParticipationDialog;
import com.teltetro.android.ui.element.AbstractElementLayout;

/** Live Element */
public class LiveElement extends AbstractElementLayout {

    public LiveElement(final Context context) {
        super(context);
    }

    public LiveElement(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveElement(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void _initialize(final Context context) {
        super._initialize(context);

        // Relabels the inherited button; setting the click handler below replaces any earlier one,
        // so a click always leads to onParticipate.
        actionButton.setText(getResources().getString(R.string.participate_participate));

        actionButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                onParticipate();
            }
        });
    }

    /**
     * Hides every detail section. Callers then show again only what the next element needs, as
     * LiveFragment does before setLive or setUpcoming.
     */
    @UiThread public void hideAll() {
        animatorList.setVisibility(GONE);
        commentView.setVisibility(GONE);
        description.setVisibility(GONE);
        emissionLayout.setVisibility(GONE);
        guestList.setVisibility(GONE);
        sharedDocuments.setVisibility(GONE);
        tagLayout.setVisibility(GONE);
        tags.setVisibility(GONE);
        tagsTitle.setVisibility(GONE);
        timeAndDuration.setVisibility(GONE);
    }

    /**
     * The element argument is ignored: any element counts as played back exactly when the player
     * machine reports live playback.
     */
    @Override
    protected Boolean isCurrentElementPlayedBack(ProgramElement element) {
        return TeltetroApplication.getInstance().getMachine().isLive();
    }

    @UiThread protected void onParticipate() {

        // Without an element there is no locale or queue code to use, so the request stops here
        // with only a warning.
        if (currentElement == null) {
            Ln.w("Unable to participate to participate !");
            return;
        }

        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override public void onConfig(@NonNull final RemoteConfig remoteConfig) {
                // currentElement is read again when the config arrives, so the element current at
                // that moment is the one used, not necessarily the one shown at the click.
                DaoFactory.instance().getDao().getLanguage(remoteConfig, currentElement.getLocale(), new VolleyListener<Language>() {
                    @Override public void onErrorResponse(final VolleyError error) {
                        Ln.e(error,
                            "Unable to participate : no language "+error.getMessage());
                    }

                    @Override public void onResponse(final Language response) {
                        // A null language is routed through onErrorResponse so it is logged the
                        // same way as a network failure and no dialog appears.
                        if (response == null) {
                            onErrorResponse(new VolleyError("Null language !"));
                        } else {
                            ParticipationDialog.show(TeltetroApplication.getInstance().getCurrentActivity()
                                , response.getPhoneNumber(), currentElement.getConferenceQueueCode());

                        }

                    }
                });
            }

            // Unlike a language failure, which is only logged, a config failure is shown to the
            // user as an error dialog.
            @Override public void onConfigError(@NonNull final String message) {
                DialogHelper.showError(getContext(), "Unable to participate: "+message);
            }
        });

    }

    @UiThread public void setLive(final ProgramElement element, final Channel channel) {
        super.setProgramElement(element, channel);
    }

    @UiThread public void setUpcoming(final ProgramElement element, final Channel channel) {
        super.setProgramElement(element, channel);
        // Comes after the base setup so the participation button stays hidden for an element that
        // has not started, while the emission title is forced visible.
        actionButton.setVisibility(GONE);
        emissionTitle.setVisibility(VISIBLE);
        invalidate();
    }

    @Override @UiThread
    protected void updateActionButton(final ProgramElement element) {
        super.updateActionButton(element);

        // Example: a public element open to conference participation shows the button; a private
        // one, or one without conference participation, hides it.
        if (!element.isConferenceParticipation() || element.isPrivate()) {
            Ln.v("Participation enabled: cp=%s, private=%s", element.isConferenceParticipation(), element.isPrivate());
            actionButton.setVisibility(GONE);
        } else {
            Ln.v("Participation disabled: cp=%s, private=%s", element.isConferenceParticipation(), element.isPrivate());
            actionButton.setVisibility(VISIBLE);
        }
    }

    @UiThread public void updatePlayButton(final IPlayPodcastListener listener, final boolean playedBack) {
        play.setListener(listener);
        play.setPlayedBack(playedBack);
    }
}
