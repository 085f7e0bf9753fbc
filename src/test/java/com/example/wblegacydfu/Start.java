/*
 * Launches the app the way the launcher would and prints one line for each visible leaf widget.
 * Sliders, check boxes, fields and clickable text are marked so that the output reads as a
 * plain-text picture of the screen.
 */
package com.example.wblegacydfu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start example: Robolectric is the app's host. Launches the manifest's launcher activity,
 * taps Allow on the permission request, lets the 3 s delay pass and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is limited to this package, so resolveActivity finds the app's entry
        // activity without naming a class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // The resolved class is set on the intent so the activity receives the same intent a real
        // launch would deliver.
        launch.setClassName(app, info.activityInfo.name);
        // setup() drives the activity through create, start and resume until it is visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // idleFor runs every main-looper task due within 3 s, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // This applies only when the activity asked for permissions; all the requested ones are
        // granted and the looper idles again so that work posted after the grant runs.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is GONE or INVISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Children are visited in index order, so the lines follow the layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof SeekBar) {
            // Prints progress over max, for example "[slider 3/10]".
            System.out.println("[slider " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + "]");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // CompoundButton is tested first because a check box is also clickable; otherwise it
            // would print as "[button]". A checked box prints "[box x] Label".
            String kind = view instanceof CompoundButton ? "[box " + (((CompoundButton) view).isChecked() ? "x] " : " ] ")
                    : view instanceof EditText ? "[field" + (view.isEnabled() ? "] " : ", disabled] ")
                    : view.isClickable() ? "[button] " : "";
            // Prints the text, or the hint when the text is empty, for example "[field] Version"
            // for an empty field.
            System.out.println(kind + (text.length() > 0 ? text.getText() : text.getHint() != null ? text.getHint() : ""));
        }
    }
}
