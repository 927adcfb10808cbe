package com.teltetro.android;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupChannelChoiceTest extends StartupJobs {

	/** J1, J2, J3, J4, J7: first start asks for the channel among the listenable ones, then shows it themed and live. */
	@Test
	public void firstStartAsksForChannelThenShowsItThemedAndLive() throws Exception {
		AbstractRadioActivity main = start();

		MaterialDialog chooser = (MaterialDialog) StartApp.dialog();
		assertNotNull("channel chooser", chooser);
		assertEquals(main.getString(R.string.choose_channel), chooser.getTitleView().getText().toString());
		// The gfu channel (no user with GFUs) and the comment-thread channel are not offered.
		assertEquals(List.of("Teltetro Main", "Teltetro Jazz"), items(chooser));
		StartApp.chooseInDialog(1);
		waitLive();

		assertNull("no Play services or error dialog", StartApp.dialog());
		assertFalse(main.isFinishing());
		assertEquals("Teltetro Jazz", title(main));
		assertTrue(stream(), stream().endsWith("/stream/jazz.mp3"));
		assertEquals(0, ((ViewSwitcher) main.findViewById(R.id.main_flipper)).getDisplayedChild());
		// The server's customization colours.
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertEquals(0xFF003366, ((ColorDrawable) toolbar.getBackground()).getColor());
		assertEquals(0xFF001F3F, main.getWindow().getStatusBarColor());
	}
}
