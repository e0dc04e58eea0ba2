/*
 * A smoke test: the Robolectric application is Catalogueapp, and WaitingActivity can be created
 * and has its content view.
 */
package com.renvorix.bolidproductcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void applicationStartsAndLauncherShowsItsLayout() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Catalogueapp.class, app.getClass());
        // create() runs only onCreate, so the check covers the layout set there, not what start or
        // resume would do.
        WaitingActivity activity = Robolectric.buildActivity(WaitingActivity.class).create().get();
        assertNotNull(activity.findViewById(android.R.id.content));
    }
}
