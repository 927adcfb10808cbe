/*
 * Opens a programme's screen from the first row of the second tab and checks its texts, visibility
 * of play and floating buttons, and the emission, animator and guest dialogs it opens. The base
 * class's server settings are then changed between refreshes: leaving out the title, emission name
 * and animator keys makes the screen show the element as not available, and restoring them brings
 * the emission back. A second test stops the server and triggers a reload to check that the
 * element already shown stays.
 */
package com.teltetro.android;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.ui.AnimatorItem;
import com.teltetro.android.ui.GuestItem;
import com.teltetro.android.ui.list.BroadcastListFragment;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A programme's screen shows the element, opens the emission, animator and guest dialogs, and after a pull to
 * refresh shows the element as not available once the server has made it private, and its emission once public again.
 */
public class BroadcastScreenTest extends ElementJobsBase {

	@After
	public void stopServer() {
		StartApp.end();
		if (server != null)
			server.stop();
	}

	@Test
	public void broadcastScreenDialogsAndRefresh() {
		AbstractRadioActivity main = open(0);
		Fragment list = tab(main, 1, BroadcastListFragment.class);
		tap(rows(list).get(0).findViewById(R.id.bil_data));
		BroadcastActivity screen = (BroadcastActivity) StartApp.follow(main);
		StartApp.settle();
		ViewGroup content = screen.findViewById(R.id.element_content);
		String texts = StartApp.texts(content);
		// Texts of the element, its emission, animator, guest, keywords and duration, each checked
		// separately so a failure names the missing one.
		for (String s : new String[] { "LIFE ON MARS?", "The next missions", "SCIENCE CORNER", "Researchers tell what they are looking for",
				"Marc Dubois", "Sophie Laurent", "science, space", " - 1h 0min" })
			assertTrue(s + " in " + texts, texts.contains(s));
		// This element offers no play control, while the floating button stays shown.
		assertEquals(View.GONE, content.findViewById(R.id.element_play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_floating).getVisibility());

		// A tap on the content opens the emission's dialog.
		tap(content);
		assertTrue(dialogText(), dialogText().contains("Science Corner"));
		close();
		tap(find(content.findViewById(R.id.animators_list), AnimatorItem.class));
		assertTrue(dialogText(), dialogText().contains("Marc Dubois") && dialogText().contains("Science journalist"));
		close();
		tap(find(content.findViewById(R.id.guest_list_view), GuestItem.class));
		assertTrue(dialogText(), dialogText().contains("Sophie Laurent") && dialogText().contains("Astrophysicist"));
		close();

		// The server now leaves out these keys of the element; after the refresh the title reads
		// not available and description, emission, animators, guests and documents are all hidden.
		settings.omitKeys = "title,eName,ani";
		screen.onRefresh();
		StartApp.settle();
		assertEquals(screen.getString(R.string.broadcast_not_available), text(content, R.id.broadcast_title));
		for (int id : new int[] { R.id.broadcast_description, R.id.emission_layout, R.id.animators_list, R.id.guest_list_view, R.id.document_list })
			assertEquals(View.GONE, content.findViewById(id).getVisibility());

		// With every key sent again, the emission block is shown again.
		settings.omitKeys = "";
		screen.onRefresh();
		StartApp.settle();
		assertEquals(View.VISIBLE, content.findViewById(R.id.emission_layout).getVisibility());
	}

	/**
	 * Presses the dialog's positive button and requires that no dialog remains, so the next tap's
	 * dialog is the one read.
	 */
	private static void close() {
		tap(((MaterialDialog) StartApp.dialog()).getActionButton(DialogAction.POSITIVE));
		assertEquals(null, StartApp.dialog());
	}

	@Test
	public void aReloadThatFailsKeepsTheElementShown() {
		AbstractRadioActivity main = open(0);
		tap(rows(tab(main, 1, BroadcastListFragment.class)).get(0).findViewById(R.id.bil_data));
		BroadcastActivity screen = (BroadcastActivity) StartApp.follow(main);
		StartApp.settle();
		// With the server stopped the reload below must fail.
		server.stop();
		// A sign-in elsewhere in the app reloads the element.
		AuthSchemeFactory.instance().notifyAuthenticationChanged(screen);
		StartApp.settle();
		// A failed reload leaves the element that was already shown.
		assertTrue(StartApp.texts(screen.findViewById(R.id.element_content)).contains("LIFE ON MARS?"));
	}
}
