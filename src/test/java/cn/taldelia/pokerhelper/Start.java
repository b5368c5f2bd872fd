/*
 * Resolves the launcher activity the way a home screen does, by asking the package manager for
 * MAIN/LAUNCHER in this package. It then launches that activity through the full Robolectric
 * lifecycle and prints its class name and the URL its login WebView loaded.
 */
package cn.taldelia.pokerhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.example.assistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, the host's part as a phone's launcher does it: the
 * MAIN/LAUNCHER activity is resolved from the manifest, launched, and what it shows is printed.
 * Not part of the test run: `mvn -q test -Dtest=Start -Dexec.skip=true` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) takes the first match; with no launcher entry in the manifest this throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        // The class is loaded by the name in the manifest rather than named in code; asSubclass
        // fails if it isn't an Activity.
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        WebView web = activity.findViewById(R.id.loginWebView);
        System.out.println("launched " + launcher.activityInfo.name + ", loginWebView shows "
                + shadowOf(web).getLastLoadedUrl());
    }
}
