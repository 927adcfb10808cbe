/*
 * Row tap callbacks; each returns true when the tap was acted on.
 */
package com.teltetro.android.ui.list;

import com.teltetro.android.bo.ProgramElement;

public interface ListItemEventListener {
    boolean onPlayClicked(ProgramElement pPe);
    boolean onDisplayClicked(ProgramElement pPe);
}
