package com.brivalio.vn.stub;

/*
 * The start command (README): starts the API stub server, then launches the app's launcher activity
 * under Robolectric as Android would (the launch intent of the manifest), follows each screen it
 * opens and prints it with its visible texts and any dialog it shows. Not part of the test suite
 * (its name is no test's); run it with
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiStubServer server = ApiStubServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            for (int screen = 0; intent != null && screen < 10; screen++) {
                Activity activity = (Activity) Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                intent = settle(activity);
                System.out.println("== " + activity.getClass().getSimpleName());
                print(activity.getWindow().getDecorView(), new ArrayList<String>(), true);
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing()) {
                        System.out.println("  -- dialog");
                        print(dialog.getWindow().getDecorView(), new ArrayList<String>(), true);
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    // Runs the main looper until the activity opens another screen, or until nothing has come for 3 s.
    private static Intent settle(Activity activity) throws InterruptedException {
        for (int quiet = 0; quiet < 30; quiet++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    // Texts of the views on screen; an adapter view not laid out yet shows its adapter's rows.
    private static void print(View view, List<String> seen, boolean attached) {
        if (attached ? !view.isShown() : view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ImageView && !(view instanceof ImageButton) && ((ImageView) view).getDrawable() != null) {
            System.out.println("  [image]");
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty() && !seen.contains(text)) {
                seen.add(text);
                System.out.println("  " + text);
            }
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getChildCount() == 0 && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ViewGroup) view), seen, false);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), seen, attached);
            }
        }
    }
}
