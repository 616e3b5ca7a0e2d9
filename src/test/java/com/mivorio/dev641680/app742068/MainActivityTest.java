/*
 * Checks that the home screen lists six entries, with known titles at positions 2 and 5, and that
 * tapping an entry starts the screen it names.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheSixScreensAndOpensTheTappedOne() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The ListView is taken as the first child of the content frame, so the layout must keep
		// the list at its root.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.Radio209723_activity_title), list.getAdapter().getItem(2));
		assertEquals(home.getString(R.string.Shoutcastradio_1589828062_7d4c902095_activity_title),
				list.getAdapter().getItem(5));

		// Position 5 is the sixth entry, whose title was checked above, so the activity it starts
		// must be Shoutcastradio_1589828062_7d4c902095.
		list.performItemClick(null, 5, 5);

		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Shoutcastradio_1589828062_7d4c902095.class.getName(), started.getComponent().getClassName());
	}
}
