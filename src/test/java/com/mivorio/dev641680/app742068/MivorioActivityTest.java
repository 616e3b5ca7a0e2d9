/*
 * Launches Radio209721 through the Host rule to check two rules the shared base gives every
 * screen. Up shows only while MainActivity is installed, and pressing it starts MainActivity with
 * CLEAR_TOP and finishes the screen. The toolbar's colour and text colour are also carried onto
 * the player bar.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The base's rules the screens rest on, seen through Radio209721.
 */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void upShowsOnlyWhenTheHomeScreenIsReachableAndLeadsThere() {
		Radio209721 screen = host.launch(Radio209721.class, new Intent());
		// Masking keeps only the Up flag out of all display options, so the expected value is the
		// flag itself when set and 0 when not.
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
				screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(screen.isFinishing());

		// With MainActivity removed from the package manager the home screen cannot be reached, so
		// a screen launched afterwards must not show Up.
		shadowOf(host.app.getPackageManager()).removeActivity(new ComponentName(host.app, MainActivity.class));
		Radio209721 orphan = host.launch(Radio209721.class, new Intent());
		assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void toolbarSwatchColorsThePlayerBar() {
		Radio209721 screen = host.launch(Radio209721.class, new Intent());

		assertEquals(screen.getResources().getColor(R.color.primary),
				((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(screen.getResources().getColor(R.color.toolbar_text),
				((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
	}
}
