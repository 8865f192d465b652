/*
 * Checks that the activity gives the status bar, navigation bar, window background and WebView one
 * colour with matching icon contrast, then gives them the night colour after a configuration
 * change.
 */
package com.renmenex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemBarsTest {

    @Test
    public void lightBarsWithDarkIconsThenDarkBarsWhenNightModeSwitchesOn() throws Exception {
        WebPage page = new WebPage();
        // The day colour 0xFFF2F2F7 comes with dark icons, which the insets controller reports as
        // light-appearance bars.
        assertBars(page.activity, 0xFFF2F2F7, true);

        // Adding the night qualifier changes the configuration, and configurationChange then
        // delivers it to the activity.
        RuntimeEnvironment.setQualifiers("+night");
        page.controller.configurationChange();
        assertBars(page.activity, 0xFF000000, false);
    }

    private static void assertBars(MainActivity activity, int colour, boolean darkIcons) {
        Window window = activity.getWindow();
        assertEquals(colour, window.getStatusBarColor());
        assertEquals(colour, window.getNavigationBarColor());
        // The decor view's background is expected to be a ColorDrawable; the cast fails otherwise.
        assertEquals(colour, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertEquals(colour, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
        WindowInsetsControllerCompat icons = WindowCompat.getInsetsController(window, window.getDecorView());
        assertEquals(darkIcons, icons.isAppearanceLightStatusBars());
        assertEquals(darkIcons, icons.isAppearanceLightNavigationBars());
    }
}
