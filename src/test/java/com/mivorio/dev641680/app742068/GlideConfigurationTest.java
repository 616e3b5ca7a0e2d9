/*
 * Checks that the manifest lists exactly one Glide module and that applying its options to a fresh
 * GlideBuilder sets the decode format to PREFER_ARGB_8888.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void theManifestModuleAsksForFullColour() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		GlideBuilder builder = new GlideBuilder(context);

		modules.get(0).applyOptions(context, builder);

		// The format is read from GlideBuilder's private field by reflection; if the field is
		// absent, getDeclaredField throws NoSuchFieldException and the test errors.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}
}
