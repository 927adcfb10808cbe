/*
 * Shows a program guest's details in the shared describable dialog, reusing the animator detail
 * layout with a round image view; show serializes the guest under "ARG", and retrieveImage loads
 * the picture by the describable's id.
 */
package com.teltetro.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramGuestInfo;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.ui.NetworkCircleImageView;

public class GuestDetailDialog
		extends AbstractDescribableDialog<ProgramGuestInfo, NetworkCircleImageView>
{
	public GuestDetailDialog()
	{
		super(R.layout.animator_detail_dialog);
	}

	public static void show(final FragmentActivity activity, final ProgramGuestInfo animator)
	{
		Bundle args = new Bundle() ;
		args.putSerializable("ARG", animator);
		FragmentDialogHelper.show(activity, GuestDetailDialog.class, args);
	}

	@Override
	void retrieveImage()
	{
		ImageHelper.loadGuestImage(image, describable.getId());
	}
}
