/*
 * Checks under Robolectric that the application created from the manifest resolves app_name to
 * "Encore", so packaged resources are merged into the project's R class.
 */
package io.github.melvibex.encore;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test public void packagedResourcesJoinTheProjectR() {
        RouteApplication app = (RouteApplication) RuntimeEnvironment.getApplication();
        assertEquals("Encore", app.getString(R.string.app_name));
    }
}
