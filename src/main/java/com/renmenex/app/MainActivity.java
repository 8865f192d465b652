/*
 * Paints the status bar, navigation bar, window background and web view in one color that follows
 * the device's night mode. It does this at creation and again on each configuration change, and it
 * registers AppUpdatePlugin first.
 */
package com.renmenex.app;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final int BACKGROUND_LIGHT = 0xFFF2F2F7;
    private static final int BACKGROUND_DARK = 0xFF000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the plugin is known when the bridge is built there.
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        applySystemBarColors(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySystemBarColors(newConfig);
    }

    private void applySystemBarColors(Configuration configuration) {
        // Only the night bits of uiMode are checked, so an undefined night mode gets the light
        // color.
        boolean isDarkMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int colorInt = isDarkMode ? BACKGROUND_DARK : BACKGROUND_LIGHT;

        Window window = getWindow();
        window.setStatusBarColor(colorInt);
        window.setNavigationBarColor(colorInt);
        window.getDecorView().setBackgroundColor(colorInt);

        // The divider color needs API 28 and the contrast flags need API 29, so older devices skip
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(colorInt);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        // Light-bar appearance draws dark icons, so it is turned on only in light mode.
        insetsController.setAppearanceLightStatusBars(!isDarkMode);
        insetsController.setAppearanceLightNavigationBars(!isDarkMode);

        // The bridge or its web view may be null.
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().setBackgroundColor(colorInt);
        }
    }
}
