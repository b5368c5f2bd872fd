/*
 * Launches MainActivity with no intent and checks that its login WebView loads the bare poker.html
 * with no query, and that the panel and close buttons exist. It then inflates floating_view on its
 * own: the root must be rootLayout, and it must hold webView directly. FloatingServiceTest relies
 * on that shape when it reaches the bar through getRootView.
 */
package cn.taldelia.pokerhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.example.assistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launch: the launcher activity opens the login page; the bar's layout inflates. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensLoginPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = a.findViewById(R.id.loginWebView);
        assertEquals("file:///android_asset/poker.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(a.findViewById(R.id.btnPanel));
        assertNotNull(a.findViewById(R.id.btnClose));

        View bar = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.floating_view, null);
        assertEquals(R.id.rootLayout, bar.getId());
        assertSame(bar, bar.findViewById(R.id.webView).getParent());
    }
}
