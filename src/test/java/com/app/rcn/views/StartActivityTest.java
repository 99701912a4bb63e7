/*
 * Robolectric tests of the intro screen. The first test walks the four-page pager and checks each
 * page's header and body texts. It then re-creates the activity as a rotation would, checks the
 * last page again, presses back and expects RESULT_OK. The second test clicks the start button and
 * expects RESULT_CANCELED. Each test builds its own activity, so no state passes between them.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import com.app.rcn.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void pagerShowsEachIntroPageAndBackReturnsOk() {
        // setup() drives the activity through create, start and resume, so the pager and its
        // fragments exist before any lookup.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.intro_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Both arrays are indexed by page; a 0 in bodies means the sub-header must be empty, e.g.
        // page 0 expects the chats_safe header and "" as its body.
        int[] headers = {R.string.chats_safe, R.string.intro_1_header, R.string.intro_2_header, R.string.intro_4_header};
        int[] bodies = {0, R.string.intro_1_front, R.string.intro_2_front, R.string.intro_4_front};
        for (int page = 0; page < headers.length; page++) {
            pager.setCurrentItem(page, false);
            // Idling the main looper lets the page change and its fragment transaction run;
            // without it the fragment for the new position may not be attached yet.
            ShadowLooper.idleMainLooper();
            // Looks the page's fragment up by the tag format FragmentPagerAdapter assigns: the
            // prefix, the pager's view id and the position.
            Fragment shown = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.intro_view_pager + ":" + page);
            TextView header = shown.getView().findViewById(R.id.tvHeader);
            TextView body = shown.getView().findViewById(R.id.tvSubHeader);
            assertEquals(activity.getString(headers[page]), header.getText().toString());
            assertEquals(bodies[page] == 0 ? "" : activity.getString(bodies[page]), body.getText().toString());
        }

        // Turned, the system re-creates the pages, and they show the same texts.
        activity = controller.recreate().get();
        // After recreate() the restored fragments are found under the same tags, so position 3 is
        // reached without scrolling the pager again.
        Fragment turned = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.intro_view_pager + ":" + 3);
        assertEquals(activity.getString(R.string.intro_4_header),
                ((TextView) turned.getView().findViewById(R.id.tvHeader)).getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // shadowOf exposes the code passed to setResult, which leaving by back must set to
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void startButtonReturnsCanceled() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Unlike back, which the first test expects to give RESULT_OK, this exit must give
        // RESULT_CANCELED.
        activity.findViewById(R.id.startApp).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
