/*
 * Subscription tied to one emission id, which, unlike the broadcast case, can also be changed
 * after construction. It matches on that id and loads the emission image. It builds its readable
 * text by loading the emission and formatting its name into a string resource, sending null
 * results and load failures to the caller's listener as errors.
 */
package com.teltetro.android.subscriptions;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.R;
import com.teltetro.android.bo.Emission;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.player.TeltetroApplication;

/**
 * Subscription for new broadcast start for a specific emission.
 */
public class EmissionSubscription extends AbstractSubscription<NetworkImageView> {
    /**
     * Identifier for this subscription.
     */
    public final static String TYPE_EMISSION = "EmissionSubscription";

    /**
     * Emission id for this subscription.
     */
    private long emissionId;

    /**
     * Default constructor.
     */
    public EmissionSubscription() {
    }

    /**
     * Constructor.
     *
     * @param emission Emission id handled by this subscription.
     */
    public EmissionSubscription(long emission) {
        emissionId = emission;
    }

    public long getEmissionId() {
        return emissionId;
    }

    public void setEmissionId(long emissionId) {
        // Changing the id affects later calls to matchEmission, loadImage and
        // obtainReadableString; with the no-arg constructor and no setter call the id stays 0.
        this.emissionId = emissionId;
    }

    @Override
    public String getType() {
        return TYPE_EMISSION;
    }

    @Override
    public boolean matchEmission(long id) {
        return emissionId == id;
    }

    @Override
    public void loadImage(NetworkImageView imageView) {
        ImageHelper.loadEmissionImage(imageView, emissionId);
    }

    @Override
    public void obtainReadableString(RemoteConfig conf, final VolleyListener<String> listener) {
        DaoFactory.instance().getDao().loadEmission(TeltetroApplication.getInstance(), conf, emissionId,
                new VolleyListener<Emission>() {
                    @Override
                    public void onResponse(Emission response) {
                        // An empty response becomes an error, so the caller's onResponse only ever
                        // receives a formatted string.
                        if (response == null) {
                            listener.onErrorResponse(new VolleyError("Unable to get emission"
                                    + emissionId + ": null response"));
                        } else {
                            String str = TeltetroApplication.getInstance().getString(R.string.alert_chooser_emission_start,
                                    response.getName());
                            listener.onResponse(str);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the cause of the DAO error is carried over, with the emission id
                        // added to the message.
                        listener.onErrorResponse(new VolleyError("Unable to get emission " + emissionId, error.getCause()));
                    }
                });
    }

    @Override
    public String toString() {
        return "EmissionSubscription{" +
                "emissionId=" + emissionId +
                '}';
    }
}
