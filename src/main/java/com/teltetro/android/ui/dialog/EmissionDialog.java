/*
 * Shows an emission's details in the shared describable dialog with the emission_detail_dialog
 * layout; show serializes the emission under "ARG", and retrieveImage loads the picture into image
 * by the describable's id.
 */
package com.teltetro.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.R;
import com.teltetro.android.bo.Emission;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.ImageHelper;

public class EmissionDialog
		extends AbstractDescribableDialog<Emission, NetworkImageView>
{
	public EmissionDialog()
	{
		super(R.layout.emission_detail_dialog);
	}

	public static void show(final FragmentActivity activity, final Emission emission)
	{
		Bundle args = new Bundle() ;
		args.putSerializable("ARG", emission);
		FragmentDialogHelper.show(activity, EmissionDialog.class, args);
	}

	@Override
	public void retrieveImage()
	{
		ImageHelper.loadEmissionImage(image, describable.getId());
	}
}
