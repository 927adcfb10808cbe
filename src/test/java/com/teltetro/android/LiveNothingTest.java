package com.teltetro.android;

import com.teltetro.android.player.States;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A channel with nothing on air and nothing to come still plays, and the Live tab says so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveNothingTest extends LiveRadioBase {

	@Test
	public void nothingOnAirNorUpcoming() throws Exception {
		open(data -> {
			JSONArray all = data.getJSONArray("elements");
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).getLong("bId") >= 104 && all.getJSONObject(i).getLong("bId") <= 107)
					all.getJSONObject(i).put("cId", 2);
		});
		waitState(States.PLAYING_LIVE);
		StartApp.waitFor(() -> string(R.string.no_live_nor_upcoming).equals(liveText(R.id.element_header)), 30000);
	}
}
