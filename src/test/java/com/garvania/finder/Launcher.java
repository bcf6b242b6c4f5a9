/*
 * Launches MainActivity under Robolectric as Android would and prints the window title, the
 * WebView's last loaded URL and, if a dialog is up, its title, message and pressable buttons. It
 * asserts nothing, so it reports the start-up state and cannot fail on it.
 */
package com.garvania.finder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android would, by launching MainActivity, and prints what the user then has.
 * Robolectric is the host here. Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        // setup() runs create, start, resume and visible, so any dialog shown while resuming
        // already exists when the checks below run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Window title: " + activity.getTitle());
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog was ever shown, and it still returns a
        // dismissed one, so isShowing is checked as well.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                // An AlertDialog hides the buttons it was given no text for, so visibility picks
                // out only the buttons the user can press.
                if (button.getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }
    }
}
