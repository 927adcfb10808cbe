/*
 * Base view that displays one program element: time and duration, title, description, emission,
 * animators, guests, comments, shared documents, tags, play state, listened marker, image and a
 * freemium badge. Callers hand it an element through setProgramElement, which obtains the remote
 * config when none is given, records the element as current, loads its image and then redraws the
 * parts in updateGuiInUiThread. The current element is the shared state: pull-to-refresh reloads
 * it by its broadcast id and a tap on the view opens its emission, both doing nothing while no
 * element has been set. Subclasses can change how privacy and playback are judged and extend the
 * redraw.
 */
package com.teltetro.android.ui.element;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.Formats;
import com.teltetro.android.R;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.Emission;
import com.teltetro.android.bo.Language;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.Extras;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.TeltetroAsyncTask;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.freemium.CircleTextView;
import com.teltetro.android.player.LocalPodcastInfo;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.AnimatorList;
import com.teltetro.android.ui.BroadcastCommentView;
import com.teltetro.android.ui.GuestList;
import com.teltetro.android.ui.PlayButton;
import com.teltetro.android.ui.SharedDocumentList;
import com.teltetro.android.ui.dialog.EmissionDialog;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.HtmlCompat;
import com.teltetro.android.util.Misc;

import java.util.Locale;

public abstract class AbstractElementLayout extends LinearLayout implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the view; updateListenStatus uses it to defer its visibility change.
	 */
	protected final Handler handler = new Handler();
	/**
	 * Set only by setProgramElement with a non-null element; read by onRefresh and the emission
	 * click listener, which both stop while it is null.
	 */
	protected ProgramElement currentElement;

	protected TextView timeAndDuration;
	protected TextView emissionTitle;
	protected LinearLayout emissionLayout;
	protected TextView emissionDescription;
	protected TextView title;
	protected TextView description;
	protected ImageView broadcastListen;
	protected TextView tagsTitle;
	protected TextView tags;
	protected BroadcastCommentView commentView;
	protected AnimatorList animatorList;
	protected GuestList guestList;
	protected NetworkImageView imageView;
	protected SharedDocumentList sharedDocuments;
	protected PlayButton play;
	protected Button actionButton;
	protected Language language;
    protected View tagLayout;
    protected CircleTextView freemium;

	public AbstractElementLayout(Context context) {
		super(context);
		// All three constructors end in the same inflation and lookup, so every widget field is
		// bound whichever constructor is used.
		_initialize(context);
	}

	public AbstractElementLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		_initialize(context);
	}

	public AbstractElementLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_initialize(context);
	}

	/**
	 * Inflates the element layout as a child of this view and binds each widget by id; the
	 * listened marker starts hidden until updateListenStatus decides.
	 */
	public void _initialize(Context context) {
		final LayoutInflater vi = LayoutInflater.from(context);
		vi.inflate(R.layout.element_fragment, this, true);

        timeAndDuration = findViewById(R.id.broadcast_date_and_duration);
		emissionTitle = findViewById(R.id.emission_title);
		// The click listener goes on this whole layout, not on the emission title. The listener
		// field is already assigned here because field initializers run before the constructor
		// body that calls this method.
		setOnClickListener(showEmissionDialog);
		emissionDescription = findViewById(R.id.emission_description);
		emissionLayout = findViewById(R.id.emission_layout);
		title = findViewById(R.id.broadcast_title);
		description = findViewById(R.id.broadcast_description);
		description.setBackgroundColor(Color.TRANSPARENT);
        tagsTitle = findViewById(R.id.tags_title);
		tags = findViewById(R.id.broadcast_tags);
		commentView = findViewById(R.id.comments_layout);
		animatorList = findViewById(R.id.animators_list);
		guestList = findViewById(R.id.guest_list_view);
		imageView = findViewById(R.id.broadcast_image);
		broadcastListen = findViewById(R.id.broadcast_listen);
        broadcastListen.setVisibility(GONE);
        sharedDocuments = findViewById(R.id.document_list);
        tagLayout = findViewById(R.id.element_tag_layout);

		play =  findViewById(R.id.element_play);
		actionButton = findViewById(R.id.element_action_button);
		freemium = findViewById(R.id.broadcast_freemium);
	}

	public void displayRetrievalError() {
		DialogHelper.showError(getContext(), R.string.err_retrieve_broadcast);
	}

	public TextView getDescription() {
		return description;
	}

	public TextView getTitle() {
		return title;
	}

	/**
	 * Can be overridden by subclasses.
	 */
	protected Boolean isCurrentElementPlayedBack(ProgramElement element) {
		// Looked up by podcast id, not broadcast id; updatePlayStatus calls this off the UI
		// thread.
		return TeltetroApplication.getInstance().isMediaPlayed(element.getPodcastId());
	}


	/**
	 * Redefined by subclasses if needed.
	 */
	public boolean isPrivate(ProgramElement broadcast) {
		// A null element counts as public here.
		return broadcast != null && broadcast.isPrivate();
	}

	/**
	 * Reloads the current element.
	 */
	@Override
	public void onRefresh() {
		// Read once so the broadcast id belongs to the element current at refresh time, even if
		// another element is set before the callbacks return.
		final ProgramElement element = currentElement;
		if (element == null) {
			Ln.w("No element !");
			return;
		}

		final long broadcastId = element.getBroadcastId();
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull final RemoteConfig config) {
                DaoFactory.instance().getDao().loadProgramElement(getContext(), config,
						broadcastId, new VolleyListener<ProgramElement>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Ln.e(error.getCause(), "Unable to show element" + broadcastId + ": ");
								displayRetrievalError();
							}

							@Override
							public void onResponse(ProgramElement result) {
								// A null response is handled like a network error. The reloaded
								// element is set with no channel, so if it is private its image
								// falls back to the error drawable.
								if (result != null) {
									setProgramElement(config, result, null);
								} else
									displayRetrievalError();
							}
						});
            }

            @Override
            public void onConfigError(@NonNull String error) {
                Ln.e("Unable to show element" + broadcastId + ": " + error);
                displayRetrievalError();
            }
        });
	}

	/**
	 * Fetches the config, then the emission of the current element, and shows it in a dialog on
	 * the activity the application reports as current; a load error is only logged.
	 */
	private final OnClickListener showEmissionDialog = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentElement == null) {
				Ln.w("Unable to display emission : no current element !");
				return;
			}
            TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
                @Override
                public void onConfig(@NonNull RemoteConfig config) {
                    // currentElement is read again here, after the config arrives, so it uses
                    // whichever element is current at that moment.
                    DaoFactory.instance().getDao().loadEmission(getContext(), config,
							currentElement.getEmissionId(), new VolleyListener<Emission>() {

								@Override
								public void onErrorResponse(VolleyError error) {
									Ln.e(error, "Unable to show emission dsialog: "
											+ error.getMessage());
								}

								@Override
								public void onResponse(Emission emission) {
									EmissionDialog.show(TeltetroApplication.getInstance().getCurrentActivity(), emission);
								}
							});
                }

                @Override
                public void onConfigError(@NonNull String error) {
                    Ln.e("Unable to display emission detail: ", error);
                    android.widget.Toast.makeText(getContext(), "Unable to display emission: " + error,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            });

		}
	};

    /**
     * Refreshes the broadcast with the one provided
     * @param broadcast
     */
    public void setProgramElement(ProgramElement broadcast) {
        // Shorthand with no channel; a private element then shows the error image.
        setProgramElement(broadcast, null);
    }

    public void setProgramElement(final ProgramElement element, @Nullable final Channel channel) {
		// Fetches the config first; if that fails the element is neither shown nor made current,
		// and only an error is logged.
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                setProgramElement(config, element, channel);
            }

            @Override
            public void onConfigError(@NonNull String error) {
                Ln.e("Unable to update colors: %s", error);
            }
        });
	}

	/**
	 * Refreshes the broadcast with the one provided
	 * @param broadcast
	 */
	public void setProgramElement(@NonNull final RemoteConfig config, final ProgramElement broadcast,
								  @Nullable final Channel channel) {
		// A null element is ignored and leaves the previous element current.
		if (broadcast == null) {
			Ln.w("No element specified !");
			return;
		}

		currentElement = broadcast;
		// Image choice: a public element loads its broadcast image, a private one with a channel
		// loads the channel image, and a private one without a channel gets the error drawable.
		// This test uses the element's own flag, not the overridable isPrivate.
		imageView.setVisibility(View.VISIBLE);
		if (!broadcast.isPrivate())
            ImageHelper.loadBroadcastMediumImage(imageView, broadcast.getBroadcastId());
		else if (channel != null) {
            ImageHelper.loadChannelMediumImage(imageView, channel.getChannelId());
        }
		else {
			imageView.setImageResource(R.drawable.ic_error);
		}
		updateGuiInUiThread(config, currentElement);
	}

	/**
	 * Sets the action button color from the remote configuration.
	 */
	@CallSuper
	protected void updateActionButton(ProgramElement element) {
        // Fetches the config again rather than taking one as argument; the background comes from
        // the customization's main color, with Color.BLUE given to parse alongside it.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                actionButton
                        .setBackgroundColor(AndroidColors.parse(config.getCustomization().getMainColor(),
                                Color.BLUE));
            }

            @Override
            public void onConfigError(@NonNull String error) {
                Ln.w("Unable to set color: %s", error);
            }
        });
	}

    /**
     * Shows the badge only when the config has extras, freemium is on and the element is free; for
     * example extras with freemium on but a paid element hide it, as does null extras.
     */
    private void updateFreemium(@NonNull AndroidColors colors, Extras extras, ProgramElement element) {
        if (extras == null || !extras.isFreemium() || !element.isFree()) {
            freemium.setVisibility(View.GONE);
            return;
        }
        freemium.setVisibility(View.VISIBLE);
        colors.setColor(freemium);
    }

	/**
	 * Code to execute in UI thread.
	 */
	@CallSuper
	protected void updateGuiInUiThread(@NonNull RemoteConfig config, ProgramElement element) {
		// Built once from the customization and shared by the animator, guest, document and
		// freemium parts below.
		AndroidColors colors = new AndroidColors(getContext(), config.getCustomization());

		final String beginning = Formats.formatBeginning(getContext(), element);
		final String duration = Formats.formatDuration(getContext(), element);
        timeAndDuration.setText(beginning + " - " + duration);
		timeAndDuration.setVisibility(View.VISIBLE);

		title.setVisibility(View.VISIBLE);
		// The private branch replaces the title with a not-available text in red and hides the
		// description, emission and every detail list; the SDK check picks the setTextAppearance
		// form each level offers.
		if (isPrivate(element)) {
			title.setText(R.string.broadcast_not_available);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				title.setTextAppearance(getContext(), R.style.Teltetro_Light_ListedElement_Title_NA);
			} else {
				title.setTextAppearance(R.style.Teltetro_Light_ListedElement_Title_NA);
			}
			title.setTextColor(ContextCompat.getColor(getContext(), R.color.RED));
			description.setVisibility(View.GONE);
			emissionLayout.setVisibility(View.GONE);
			animatorList.setVisibility(View.GONE);
			guestList.setVisibility(View.GONE);
			commentView.setVisibility(View.GONE);
			sharedDocuments.setVisibility(View.GONE);
		} else {
			title.setTextAppearance(getContext(), R.style.Teltetro_Light_Element_Broadcast_Title);
			title.setText(element.getBroadcastTitle().toUpperCase(Locale.getDefault()));
			title.setTextColor(getResources().getColor(R.color.radio_background));
            String broadcastDescription = element.getBroadcastDescription();
            // An empty description hides its view instead of leaving a blank block.
            if (Misc.isEmpty(broadcastDescription)) {
                description.setVisibility(View.GONE);
            }
            else {
                description.setText(broadcastDescription);
                description.setVisibility(View.VISIBLE);
            }

			// The emission name is upper-cased in the default locale before being parsed as HTML.
			emissionTitle.setText(HtmlCompat.fromHtml(element.getEmissionName().toUpperCase(Locale.getDefault())));
			emissionDescription.setText(element.getEmissionDescription());
			emissionDescription.setVisibility(View.VISIBLE);
			emissionLayout.setVisibility(View.VISIBLE);

			animatorList.setVisibility(View.VISIBLE);
			animatorList.updateContent(colors, element);
			guestList.setVisibility(View.VISIBLE);
			guestList.update(colors, element);
			commentView.setVisibility(View.VISIBLE);
			commentView.updateOnUi(element, config, null);
            sharedDocuments.setVisibility(View.VISIBLE);
            sharedDocuments.update(colors, element);
			timeAndDuration.setVisibility(View.VISIBLE);
		}
		// These run for both branches and each applies its own privacy test, so a private element
		// also loses the play button, tags and listened marker.
		updatePlayStatus(element);
		updateListenStatus(element);
		updateTags(element);
		updateActionButton(element);
        updateFreemium(colors, config.getExtras(), element);
		requestLayout();
	}

	/**
	 * Shows the "already listened" marker for public elements already listened to.
	 */
	public void updateListenStatus(final ProgramElement element) {
		// Posted to the handler, so the check and the visibility change run later on the handler's
		// thread rather than inside the caller.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (element == null) {
					return;
				}

				// Uses the element's own private flag, not the overridable isPrivate; the marker
				// shows only for an element both listened to and not private.
				if (LocalPodcastInfo.instance().isPodcastAlreadyListen(getContext(),
						element.getBroadcastId()) && !element.isPrivate()) {
					broadcastListen.setVisibility(View.VISIBLE);
				} else {
					broadcastListen.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Update Play button status.
	 */
	public void updatePlayStatus(final ProgramElement element) {
		// INVISIBLE rather than GONE keeps the button's space in the layout, for both the null and
		// the private case.
		if (element == null) {
			Ln.v("No element to display !!");
			play.setVisibility(View.INVISIBLE);
			return;
		}

		if (isPrivate(element)) {
			Ln.v("Current element is private: playback hidden.");
			play.setVisibility(View.INVISIBLE);
		} else {
			// Update status in background
			new TeltetroAsyncTask<Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					// Runs in the background task, so an overriding check must not touch views.
					return isCurrentElementPlayedBack(element);
				}

				@Override
				public void postExecute(Boolean played) {
					if (Ln.isVerboseEnabled())
						Ln.v("Current element %s is played back : %b", element.getBroadcastTitle(), played);
					// A null result counts as not played back.
					play.setPlayedBack(played != null && played);
				}
			}.execute();
			boolean hasVideocast = element.getVideocastId() > 0l;
			// The button becomes visible right away; its played-back state is filled in only when
			// the background check finishes.
			play.setVisibility(View.VISIBLE);
			Ln.v("Current element %s has videocast: %b", element.getBroadcastTitle(), hasVideocast);
		}
	}

	protected void updateTags(ProgramElement element) {
		// Joins tags with a comma and a space and no leading separator, e.g. tags news and sport
		// give "news, sport".
		StringBuilder tagList = new StringBuilder(512);
		// A private element, a null list or an empty list hides the tag title, the tag text and
		// their container.
		if (!isPrivate(element) && element.getTags() != null && !element.getTags().isEmpty()) {
			boolean first = true;
			for (String tag : element.getTags()) {
				if (first)
					first = false;
				else
					tagList.append(", ");
				tagList.append(tag);
			}
			tagLayout.setVisibility(View.VISIBLE);
			tagsTitle.setVisibility(View.VISIBLE);
			tags.setText(tagList.toString());
			tags.setVisibility(View.VISIBLE);
		} else {
			tagLayout.setVisibility(View.GONE);
			tagsTitle.setVisibility(View.GONE);
			tags.setVisibility(View.GONE);
		}
	}
}
