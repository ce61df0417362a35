package com.pellaTia.apptc20;

import static org.junit.Assert.assertNotNull;

import com.pellaTia.apptc20.activities.PreLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AvvioTest {
	@Test
	public void ilLauncherApreLaHome() {
		PreLoginActivity a = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
		assertNotNull(Shadows.shadowOf(a).getNextStartedActivity());
	}
}
