package com.teltetro.android.ui.dialog;

import com.teltetro.android.bo.ProgramAnimator;

/**Interface to inform the app of animator change*/
public interface IAnimatorChangeListener
{
	/**Animator change callback
	 *
	 * @param newAnimator new current animator
	 */
	void onAnimatorChange(final ProgramAnimator newAnimator);
}
