package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** The resource APK that aapt packs is the one Robolectric loads, at the ids R.java holds. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

	@Test
	public void stringAndLayoutResolveAtTheCommittedIds() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Wave", context.getString(R.string.app_name));
		ViewGroup splash = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_splashscreen, null);
		assertTrue(splash.getChildCount() > 0);
	}
}
