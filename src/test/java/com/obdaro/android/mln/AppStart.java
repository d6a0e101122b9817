/*
 * Runs a loop where each pass builds an activity from the intent the previous screen started,
 * polls the main looper until that screen settles, prints it, and stops once a screen settles
 * without starting another. texts and collect flatten the content view into strings, which serve
 * both to notice that a screen changed and to print it.
 */
package com.obdaro.android.mln;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): launches RouterActivity as the launcher does, creates
 * each activity that is started in turn and prints each screen. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        Intent next = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), RouterActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The loop ends only when a screen settles without starting another activity, so a chain
        // of screens is followed to its end.
        while (next != null) {
            // setup() takes the activity through create, start and resume, so the first texts
            // snapshot is of a shown screen.
            Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            List<String> shown = texts(activity);
            // Reset here so the wait condition below can assign the first started intent it sees.
            next = null;
            // Each screen gets at most 30 seconds; when that lapses it is printed as it stands.
            long deadline = System.currentTimeMillis() + 30_000;
            // Loading runs off the main thread: idle the main looper until it completes, or the
            // screen moves on, finishes or changes.
            while (!MobileLocalNews.isLoadingComplete() && !activity.isFinishing()
                    && (next = shadowOf(activity).getNextStartedActivity()) == null && shown.equals(texts(activity)) && System.currentTimeMillis() < deadline) {
                // Sleeping before idling gives the background load time to post its results to the
                // main looper.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The wait can end for another reason before any started intent is read, for example
            // when loading completes and the condition short-circuits, so check once more here.
            if (next == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Prints the screen's class and title as a header line, then each collected text
            // indented.
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            for (String text : texts(activity)) {
                System.out.println("   " + text);
            }
        }
    }

    /**
     * Resolves the started intent's component to a class so Robolectric can build it. An intent
     * with no component, such as an implicit view intent, lands in the NullPointerException
     * branch.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            throw new IllegalStateException("Started intent is not an app screen: " + intent, e);
        }
    }

    /**
     * Snapshots the visible text under the activity's content root in tree order; comparing two
     * snapshots is how the wait loop notices that the screen changed.
     */
    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A ListView is read through its adapter, with one '- ' line per item taken from the
        // item's toString. Rows that are not laid out are still listed, and the list's child views
        // are not visited.
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.add("- " + adapter.getItem(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
