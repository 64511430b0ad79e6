package io.github.melvibex.encore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the manager under Robolectric, its host here, as the launcher would: the manifest's
 * launcher entry, with RouteApplication created by the manifest. Prints what the screen named by
 * -Dscreen (main, enhance, settings or diagnostics) shows once the live panel has settled.
 * Run it with: mvn -q test -Dtest=ManagerStart [-Dscreen=settings]
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerStart {
    @Test public void start() throws InterruptedException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(ManagerActivity.class, launch).setup().get();
        String screen = System.getProperty("screen", "main");
        int entry = screen.equals("enhance") ? R.id.open_enhance
                : screen.equals("settings") ? R.id.open_settings
                : screen.equals("diagnostics") ? R.id.open_diagnostics : 0;
        if (entry != 0) activity.findViewById(entry).performClick();
        String shown = "";
        for (int quiet = 0; quiet < 10; ) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            String now = ManagerActivityTest.screen(activity.getWindow().getDecorView());
            quiet = now.equals(shown) ? quiet + 1 : 0;
            shown = now;
        }
        System.out.print(shown);
    }
}
