/*
 * Offers live playback after a podcast ends, with a ten-second countdown that starts live on its
 * own at zero. onCreateDialog records the start time and posts updateTask, which rewrites the
 * message with the remaining seconds every half second and calls closeAndStartLive once time runs
 * out. Cancel calls close, which removes the pending task, so the countdown stops without starting
 * live; the confirm button starts live at once.
 */
package com.teltetro.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

public class EndOfPodcastDialog
		extends AbstractTeltetroDialog
{
	/**Handler for delayed task*/
	private Handler handler ;

	/**Starting time in ms from system clock*/
	private long init ;

	private MaterialDialog materialDialog ;
	/**Dialog timeout*/
	private final static int MAX_SECONDS = 10 ;

	/**
	 * Set by close; updateTask treats it like an expired timer.
	 */
	protected boolean closed = false ;

	@UiThread
	public static void show(final FragmentActivity activity)
	{
		FragmentDialogHelper.show(activity, EndOfPodcastDialog.class, null);
	}

	/**Force close dialog*/
	public synchronized void close()
	{
		Ln.w("Closing EndOfPodcast dialog...");
		closed = true;
		// Removing the pending update stops the countdown; otherwise the task would still start
		// live after the dialog closed.
		handler.removeCallbacks(updateTask);
		try
		{
			// Any exception from dismiss is logged and ignored, so close still completes.
			dismiss();
		}
		catch(Exception e)
		{
			Ln.d(e,"Ignored:");
		}
	}

	protected synchronized void closeAndStartLive()
	{
		close();
		// Live is started through the hosting activity's application; without an activity or
		// application only an error is logged.
		if(getActivity() == null )
		{
			Ln.e("Unable to start live playback : no activity");
			return ;
		}
		if( getActivity().getApplication() == null)
		{
			Ln.e("Unable to start live playback : no application");
			return ;
		}
		((TeltetroApplication)getActivity().getApplication()).startLivePlayback();
	}

	public int getRemainingSeconds()
	{
		// Counts whole elapsed seconds, truncated: after 3700 ms this gives 10 - 3 = 7, and after
		// ten seconds it reaches zero or below.
		return MAX_SECONDS - Long.valueOf((System.currentTimeMillis() - init)/1000).intValue();
	}

	@Override
	@NonNull
	public synchronized Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		handler	= new Handler();
		init	= System.currentTimeMillis() ;
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(R.string.listen_to_live)
				.icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_transparent))
				.content(getResources().getString(R.string.end_of_podcast_dialog_message,getRemainingSeconds()))
				.positiveText(R.string.listen_to_live)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which)
					{
						closeAndStartLive();
					}
				})
				.negativeText(android.R.string.cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which)
					{
						close();
					}
				});
		materialDialog = builder.show();
		// The first refresh comes one second after showing; later ones are posted every 500 ms
		// from updateTask.
		handler.postDelayed(updateTask, 1000L);
		FragmentDialogHelper.applyColors(this, builder);
		return materialDialog;
	}

	/**UI Task to update dialog content */
	private final Runnable updateTask = new Runnable()
	{
		@Override
		@UiThread
		public void run()
		{
			int remainingSeconds = getRemainingSeconds();
			// At zero or below, or once closed, the countdown ends by starting live instead of
			// rescheduling.
			if(closed || remainingSeconds<=0)
			{
				Ln.d("End of timer, starting live.");
				closeAndStartLive();
			}
			else
			{
				if(getDialog() == null)
				{
					Ln.w("Null message dialog !!!");
				}
				else
				{
					materialDialog.setContent(getResources().getString(R.string.end_of_podcast_dialog_message, getRemainingSeconds()));
					// Rescheduled only while the dialog exists; with no dialog the countdown stops
					// here.
					handler.postDelayed(this, 500);
				}
			}
		}
	};
}
