/*
 * Launches one activity of this package through host, chosen by the screen system property with
 * MainActivity as the default, and idles three seconds. It then prints every non-empty text of the
 * visible views in its window and renders the decor view into target/start.png.
 */
package com.mivorio.dev641680.app742068;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the launcher activity (or the screen named by -Dscreen=) as Android
 * would, lets it run a little, prints the texts its window shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Rule
	public final Host host = new Host();

	@Test
	public void start() throws Exception {
		// The property holds a simple class name, resolved in this package; a class that is not an
		// Activity fails at asSubclass.
		Class<? extends Activity> screen = Class.forName(Start.class.getPackage().getName() + "."
				+ System.getProperty("screen", "MainActivity")).asSubclass(Activity.class);
		Activity activity = host.launch(screen, new Intent(Intent.ACTION_MAIN));
		// The condition never holds, so await only lets the full 3000 ms pass.
		host.await(() -> false, 3000);

		View root = activity.getWindow().getDecorView();
		print(root);
		// Sized from the decor view after layout; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Writes relative to the working directory, so target has to exist there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/start.png");
	}

	private static void print(View view) {
		// A view that is not visible ends the walk for its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
