/*
 * Lets the user switch alerts on or off for a program element: its broadcast start, its emission,
 * and one animator chosen in a spinner. The static show checks the element, fetches the channels
 * to learn the current channel id, and opens the dialog with element, channel id and a visibility
 * flag in its arguments. onCreateDialog binds the views but leaves the checkboxes without
 * listeners; updateTrigger first sets each box from SubscriptionsContext state and only then
 * attaches its listener. While started, the dialog listens to SubscriptionsContext, and each
 * subscriptionsUpdated redraws all rows on the UI thread. A tap goes through a listener that loads
 * the remote config first, then subscribes or unsubscribes.
 */
package com.teltetro.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.R;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramAnimator;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.subscriptions.AbstractSubscription;
import com.teltetro.android.subscriptions.SubscriptionsContext;
import com.teltetro.android.subscriptions.SubscriptionsListener;
import com.teltetro.android.ui.NetworkCircleImageView;
import com.teltetro.android.util.AndroidColors;

import java.util.Collection;
import java.util.List;

public class ElementSubscriptionDialog
		extends DialogFragment
		implements AdapterView.OnItemSelectedListener, SubscriptionsListener
{
	/**
	 * Argument key for the flag that shows or hides the broadcast start row when the dialog is
	 * built.
	 */
	private final static String SHOWBAC = "SHOWBAC" ;

	/**
	 * Argument key for the channel id that every subscribe call sends along with the element's
	 * ids.
	 */
	private final static String CHANNELID = "channelId" ;

	/**Timed element to subscribe on*/
	protected ProgramElement element ;

	/**Channel*/
	protected long channelId ;

	/**Broadcast alert trigger change listener*/
	protected CompoundButton.OnCheckedChangeListener broadcastTriggerListener ;

	/**Emission alert trigger changelistener*/
	protected EmissionTriggerListener emissionTriggerListener ;

	/**Animator alert trigger change listener*/
	protected AnimatorTriggerListener animatorTriggerListener ;

	/**Animator selector*/
	protected Spinner animatorChooser ;

	/**Currrent animator*/
	protected ProgramAnimator currentAnimator = null ;

	/** Adapter of animators*/
	private AnimatorAdapter adapter ;

	/**
	 * Filled on each subscriptionsUpdated with the broadcast title formatted into
	 * alert_chooser_broadcast_start.
	 */
	protected TextView broadcastTitle ;

	/**
	 * Broadcast start checkbox; it gets broadcastTriggerListener only through updateTrigger, so
	 * taps do nothing before the first update.
	 */
	protected CheckBox broadcastTrigger ;

	/**
	 * Row holding the broadcast start alert; hidden when the flag is false or once the broadcast
	 * has begun by the server clock.
	 */
	protected RelativeLayout broadcastSubscription ;

	protected View broadcastSubscribtionSeparator ;

	/**
	 * Loaded by broadcast id on each subscriptionsUpdated.
	 */
	protected NetworkImageView broadcastImage ;

	protected TextView emissionTitle ;

	protected CheckBox emissionTrigger ;

	protected NetworkImageView emissionImage ;

	/**
	 * Shows and changes the subscription of currentAnimator, so its meaning changes whenever the
	 * spinner selection changes.
	 */
	protected CheckBox animatorTrigger ;

	protected NetworkCircleImageView animatorImage ;

	/**
	 * Returns without a dialog for a null element (only logged) or a private one (an error is
	 * shown). Otherwise the dialog opens only once getChannels answers; the channel given as
	 * filterCriteria supplies the channel id stored in the arguments.
	 */
	@UiThread
	public static void show(final FragmentActivity activity, final ProgramElement element, final boolean showBroadcastAlertComponents)
	{
		if(element == null )
		{
			Ln.w("No element provided.");
			return ;
		}
		if(element.isPrivate())
		{
			DialogHelper.showError(activity, R.string.broadcast_not_available);
			return ;
		}
		Ln.v("Building element %d subscription dialog", element.getBroadcastId());
		((TeltetroApplication)activity.getApplication()).getChannelManager().getChannels(activity, new IChannelsCallback(){
			@Override
			public void onChannels(final Collection<Channel> channels, final Channel filterCriteria){
				Bundle args = new Bundle() ;
				args.putLong(CHANNELID, filterCriteria.getChannelId());
				args.putBoolean(SHOWBAC, showBroadcastAlertComponents);
				// The element travels serialized under "ARG", the key onCreateDialog reads back.
				args.putSerializable("ARG", element);
				FragmentDialogHelper.show(activity, ElementSubscriptionDialog.class, args);
			}

			@Override
			public void onError(final String message){
				// On failure no dialog is shown; the user only sees a short toast.
				Ln.w("Error subscribing on element: %s", message);
				Toast.makeText(activity, R.string.subscription_alert_error_subscribe, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Arguments are read with the keys show wrote; a missing channel id comes back as 0 from
		// getLong, and a missing flag as false.
		element   = (ProgramElement)getArguments().getSerializable("ARG");
		if(element == null )
		{
			Ln.w("No element provided !!!");
		}
		boolean showBroadcastAlertComponents = getArguments().getBoolean(SHOWBAC);
		channelId = getArguments().getLong(CHANNELID);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(R.string.subscribtion_element_dialog_title)
				.cancelable(true);

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(R.layout.element_subscribtion_dialog, (ViewGroup) getActivity().findViewById(R.id.element_subscribtion_dialog_root));

		broadcastTitle = (TextView) myView.findViewById(R.id.alert_broadcast_title);
		broadcastTrigger = (CheckBox)myView.findViewById(R.id.choose_broadcast_alert);
		// Listeners are built here but not attached; updateTrigger attaches them after setting the
		// box, so loading state never fires a subscribe.
		broadcastTriggerListener = new BroadcastTriggerListener(broadcastTrigger);
		broadcastSubscription = (RelativeLayout) myView.findViewById(R.id.broadcast_subscription);
		broadcastSubscribtionSeparator = myView.findViewById(R.id.broadcast_subscription_separator);
		broadcastImage = (NetworkImageView) myView.findViewById(R.id.subscription_broadcast_image);

		// The flag only sets the starting visibility; subscriptionsUpdated can still hide the row
		// later if the broadcast has already started.
		if(!showBroadcastAlertComponents)
		{
			broadcastSubscription.setVisibility(View.GONE);
			broadcastSubscribtionSeparator.setVisibility(View.GONE);
		}
		else
		{
			broadcastSubscription.setVisibility(View.VISIBLE);
			broadcastSubscribtionSeparator.setVisibility(View.VISIBLE);
		}

		emissionTitle = (TextView) myView.findViewById(R.id.alert_emission_title);
		emissionTrigger = (CheckBox)myView.findViewById(R.id.choose_emission_alert);
		emissionTriggerListener = new EmissionTriggerListener(emissionTrigger);
		emissionImage = (NetworkImageView) myView.findViewById(R.id.subscription_emission_image);

		animatorChooser = (Spinner)myView.findViewById(R.id.alert_animator_name);
		// The spinner lists the element's animators, so spinner positions match this adapter's
		// items.
		adapter = new AnimatorAdapter(element.getAnimators());
		animatorChooser.setAdapter(adapter);
		// Each selection reroutes the animator checkbox and image to the picked animator through
		// updateAnimatorSubscription.
		animatorChooser.setOnItemSelectedListener(this);
		animatorTrigger = (CheckBox)myView.findViewById(R.id.choose_animator_alert);
		animatorTriggerListener = new AnimatorTriggerListener(animatorTrigger);
		animatorImage = (NetworkCircleImageView) myView.findViewById(R.id.subscription_animator_image);

		// With no animators the whole animator row is disabled and currentAnimator stays null,
		// which makes updateAnimatorSubscription and the animator listener do nothing.
		if(element.getAnimators() == null || element.getAnimators().size() <= 0 )
		{
			Ln.w("Subscription dialog : No animator for broadcast <%d>", element.getBroadcastId());
			animatorChooser.setEnabled(false);
			animatorTrigger.setEnabled(false);
			animatorImage.setEnabled(false);
		}
		else
		{
			// Default choice before any selection: the first animator in the collection's
			// iteration order.
			currentAnimator = (ProgramAnimator)element.getAnimators().toArray()[0];
		}

		// The button only closes; each subscription change is sent when its box is tapped, so
		// nothing is saved on close.
		builder.positiveText(R.string.alert_chooser_close)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull final MaterialDialog dialog,
										@NonNull final DialogAction which)
					{
						dialog.dismiss();
					}
				})
				.customView(myView,true);
		// applyColors may return null, in which case the controls keep their default colors;
		// otherwise the image and the three checkboxes are tinted too.
		AndroidColors colors = FragmentDialogHelper.applyColors(this, builder);
		if(colors!=null)
		{
			colors.setColor(animatorImage);
			colors.setColor(emissionTrigger);
			colors.setColor(animatorTrigger);
			colors.setColor(broadcastTrigger);
		}

		// builder.show() builds and shows the MaterialDialog, which becomes this fragment's
		// dialog.
		return builder.show();
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// The position indexes the same adapter the spinner was given, so the checkbox then
		// reflects that animator's subscription.
		currentAnimator = adapter.getItem(position);
		updateAnimatorSubscription();
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent)
	{
		// With no selection the first animator is used, so the animator row still refers to a
		// definite animator.
		currentAnimator = adapter.getItem(0);
		updateAnimatorSubscription();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Paired with the registration in onStart; no subscription updates reach this dialog while
		// stopped.
		SubscriptionsContext.instance().removeSubscriptionsListener(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Registered before the refresh is asked for, so the listener is already in place whenever
		// new subscription state arrives; onStop removes it.
		SubscriptionsContext.instance().addSubscriptionsListener(this);

		/*We refresh on start, but the display shouln't wait for the refresh to display it's content*/
		SubscriptionsContext.instance().refresh(new VolleyListener<List<AbstractSubscription>>()
		{
			@Override
			public void onErrorResponse(final VolleyError error)
			{
				// A failed refresh is only logged; the rows keep whatever state they last showed.
				Ln.e(error.getCause(), "Unable to refresh alerts: ");
			}

			@Override
			public void onResponse(final List<AbstractSubscription> response)
			{
				// The result is not used here; rows are redrawn only through subscriptionsUpdated.
				Ln.d("Alert list refreshed.");
			}
		});
	}

	@Override
	public void subscriptionsUpdated(final SubscriptionsContext context)
	{
		// All view changes are posted to the UI thread because this callback touches views and
		// checkboxes.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateAnimatorSubscription();

				// Each checkbox takes the server's state before its listener is attached, so only
				// a user's tap subscribes or unsubscribes.
				updateTrigger(broadcastTrigger, context.getSubscriptionOnBroadcastStart(getActivity(),element),broadcastTriggerListener);

				updateTrigger(emissionTrigger, context.getSubscriptionOnEmission(element),emissionTriggerListener);

				// Both titles are rebuilt on every update from the element's broadcast title and
				// emission name.
				broadcastTitle.setText(getResources().getString(R.string.alert_chooser_broadcast_start, element.getBroadcastTitle()));
				emissionTitle.setText(getResources().getString(R.string.alert_chooser_emission_start, element.getEmissionName()));

				ImageHelper.loadBroadcastImage(broadcastImage, element.getBroadcastId());
				ImageHelper.loadEmissionImage(emissionImage, element.getEmissionId());

				// The start time is compared with the server clock rather than the device clock,
				// so a wrong device time does not decide whether the start alert is still offered.
				if(element.getBroadcastBeginning().before(DaoFactory.instance().getServerClock().getServerDate())) {
					// Broadcast already started: hide its start alert
					broadcastSubscription.setVisibility(View.GONE);
					broadcastSubscribtionSeparator.setVisibility(View.GONE);
				}
			}
		});
	}

	/**Update animator subscription button*/
	protected void updateAnimatorSubscription()
	{
		// currentAnimator is null when the element has no animators; the animator row is then left
		// as built.
		if(currentAnimator == null )
		{
			return ;
		}
		// The subscription is looked up by animator id, so switching animators shows that
		// animator's own state, and the listener is reattached afterwards.
		updateTrigger(animatorTrigger, SubscriptionsContext.instance().getSubscriptionOnAnimator(currentAnimator.getId()), animatorTriggerListener);
		ImageHelper.loadUserImage(animatorImage, currentAnimator.getId());
	}

	/**Update subcription content*/
	protected void updateTrigger(final CheckBox checkBox, final AbstractSubscription subscription, final CompoundButton.OnCheckedChangeListener listener)
	{
		// A null checkbox is skipped, and the listener is not attached.
		if(checkBox == null)
		{
			return ;
		}
		// The listener is detached while the state is set, so setChecked notifies nobody.
		checkBox.setOnCheckedChangeListener(null);

		// No subscription means unchecked; otherwise the box shows the subscription's trigger
		// flag, which can be false even when a subscription exists.
		if(subscription == null )
		{
			checkBox.setChecked(false);
		}
		else
		{
			checkBox.setChecked(subscription.getTrigger());
		}
		// Reattached last, so from here on only user taps reach the listener.
		checkBox.setOnCheckedChangeListener(listener);
	}

	/**Subscrription trigger listener*/
	abstract class AbstractTriggerChangeListener
		implements CompoundButton.OnCheckedChangeListener
	{
		/**Related check box*/
		protected final CheckBox checkBox ;

		/**Keep trace of check box*/
		AbstractTriggerChangeListener(final CheckBox checkBox)
		{
			this.checkBox = checkBox ;
		}

		@Override
		public void onCheckedChanged(final CompoundButton buttonView,final boolean isChecked)
		{
			// isChecked is the box's new state. Every subscribe and unsubscribe call needs the
			// remote config, so the action runs only from this callback.
			TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver()
			{
				@Override
				public void onConfig(final RemoteConfig remoteConfig)
				{
					if(!isChecked)
					{
						unsubscribe(remoteConfig);
					}
					else
					{
						subscribe(remoteConfig);
					}
				}

				@Override
				public void onConfigError(final String message)
				{
					// Without a config nothing is sent; the error is only logged.
					Ln.e("Unable to perform action: %s", message);
				}
			});
		}

		/**Subscribe action. Do not forget to update the check box state.
		 *
		 * @param remoteConfig config
		 */
		abstract  void subscribe(final RemoteConfig remoteConfig);

		/**Unsubscribe action. Do not forget to update the check box state.
		 *
		 * @param remoteConfig config
		 */
		abstract void unsubscribe(final RemoteConfig remoteConfig);
	}

	/**Subscription trigger listener*/
	class EmissionTriggerListener
		extends AbstractTriggerChangeListener
	{
		EmissionTriggerListener(final CheckBox checkBox)
		{
			super(checkBox);
		}

		@Override
		void subscribe(final RemoteConfig remoteConfig)
		{
			// The checkbox is handed to SubscriptionsContext so it can set the box's state after
			// the request, as the abstract method's note asks.
			SubscriptionsContext.instance().subscribeOnEmission(remoteConfig, element.getEmissionId(), channelId, emissionTrigger);
		}

		@Override
		void unsubscribe(final RemoteConfig remoteConfig)
		{
			// Unsubscribing needs the existing emission subscription; with none found there is
			// nothing to remove and the call ends.
			AbstractSubscription s = SubscriptionsContext.instance().getSubscriptionOnEmission(element);
			if(s == null)
			{
				return ;
			}
			SubscriptionsContext.instance().unsubscribe(remoteConfig,s, emissionTrigger);
		}
	}

	/**Subscription trigger listener*/
	class BroadcastTriggerListener
		extends AbstractTriggerChangeListener
	{
		BroadcastTriggerListener(final CheckBox checkBox)
		{
			super(checkBox);
		}

		@Override
		void subscribe(final RemoteConfig remoteConfig)
		{
			// Subscribes on the element's broadcast id for the dialog's channel.
			SubscriptionsContext.instance().subscribeOnBroadcast(remoteConfig, element.getBroadcastId(),channelId, checkBox);
		}

		@Override
		void unsubscribe(final RemoteConfig remoteConfig)
		{
			// With no broadcast start subscription found there is nothing to remove and the call
			// ends.
			AbstractSubscription s = SubscriptionsContext.instance().getSubscriptionOnBroadcastStart(getActivity(),element);
			if(s == null)
			{
				return ;
			}
			SubscriptionsContext.instance().unsubscribe(remoteConfig,s, checkBox);
		}
	}

	/**Subscription trigger listener*/
	class AnimatorTriggerListener
		extends AbstractTriggerChangeListener
	{
		AnimatorTriggerListener(final CheckBox checkBox)
		{
			super(checkBox);
		}

		@Override
		void subscribe(final RemoteConfig remoteConfig)
		{
			// With no animator chosen the tap sends nothing.
			if(currentAnimator != null)
			{
				SubscriptionsContext.instance().subscribeOnAnimator(remoteConfig, currentAnimator.getId(), channelId,animatorTrigger);
			}
		}

		@Override
		void unsubscribe(final RemoteConfig remoteConfig)
		{
			if(currentAnimator == null)
			{
				return;
			}
			// The subscription is found by the current animator's id; if none exists nothing is
			// sent.
			AbstractSubscription s = SubscriptionsContext.instance().getSubscriptionOnAnimator(currentAnimator.getId());
			if(s == null)
			{
				return ;
			}
			SubscriptionsContext.instance().unsubscribe(remoteConfig, s, animatorTrigger);
		}
	}
}
