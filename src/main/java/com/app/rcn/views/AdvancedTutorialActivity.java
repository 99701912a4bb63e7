/*
 * Two-slide introduction screen built on AppIntro. onCreate adds the slides and then sets the bar
 * and separator colours and enables the skip and done buttons. Skip and done are handled the same
 * way: each stores true under "pref_tutorial_shown" and then opens HomeActivity. The slide-change
 * override only defers to the superclass.
 */
package com.app.rcn.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.app.rcn.R;
import com.app.rcn.utils.Prefs;
import com.app.rcn.views.fragments.FakeScreenTutorialFragment;
import com.app.rcn.views.fragments.TutorialFragment;
import com.github.paolorotolo.appintro.AppIntro;

public class AdvancedTutorialActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides are added before the configuration step, matching the order AppIntro receives
        // them in.
        addAllFragments();
        makeAdditionalConfiguration();
    }

    private void makeAdditionalConfiguration() {
        // Customize Colours
        setBarColor(ContextCompat.getColor(getBaseContext(), R.color.violet));
        setSeparatorColor(ContextCompat.getColor(getBaseContext(), R.color.white));

        // Show Skip/Done button.
        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        // This flag is written before leaving, so the preference is stored even if starting the
        // next activity fails.
        Prefs.writePreferenceValue(getBaseContext(), "pref_tutorial_shown", true);
        moveToHomeActivity();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        Prefs.writePreferenceValue(getBaseContext(), "pref_tutorial_shown", true);
        moveToHomeActivity();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    private void addAllFragments() {
        // The first slide is a fake-screen fragment and the second a tutorial fragment whose last
        // argument is 0.
        addSlide(FakeScreenTutorialFragment.newInstance(getString(R.string.intro_4_header), getString(R.string.intro_4_front)));
        addSlide(TutorialFragment.newInstance(getString(R.string.fake_screen_tooltip_title), getString(R.string.fake_screen_tooltip_description_1), 0));
    }

    private void moveToHomeActivity() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes the tutorial from the back stack, so pressing back in HomeActivity
        // does not return here.
        finish();
    }




}
