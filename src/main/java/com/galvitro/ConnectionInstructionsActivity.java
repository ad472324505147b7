/*
 * Shows swipeable connection instruction pages with three indicator dots and closes when the
 * action bar logo is tapped. onPageSelected marks the dot for the selected position, 0 to 2, as
 * active and the other two as inactive; any other position leaves the dots unchanged. onResume and
 * onPause start and stop analytics tracking for this screen. onResume also calls, once, a listener
 * kept in a static field of ThetaBaseActivity.
 */
package com.galvitro;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.galvitro.view.ConnectionInstructionsPagerAdapter;

public class ConnectionInstructionsActivity extends FragmentActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_instructions);

        final ActionBar actionbar = getActionBar();
        // The close icon is set as the logo, so the home view works as a close button.
        actionbar.setLogo(R.drawable.navigation_btn_close_white_normal);

        // The home view is found by android.R.id.home, so tapping the logo closes the screen.
        final ImageView actionBarLogo = (ImageView) findViewById(android.R.id.home);
        actionBarLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        final ViewPager connectionInstructionsPager =
                (ViewPager) findViewById(R.id.connection_instructions_pager);
        // The adapter uses the support fragment manager, matching the FragmentActivity base class.
        connectionInstructionsPager.setAdapter(new ConnectionInstructionsPagerAdapter(
                getSupportFragmentManager()));

        final ImageView pager_indicator_1 =
                (ImageView) findViewById(R.id.pager_indicator_1);
        final ImageView pager_indicator_2 =
                (ImageView) findViewById(R.id.pager_indicator_2);
        final ImageView pager_indicator_3 =
                (ImageView) findViewById(R.id.pager_indicator_3);

        connectionInstructionsPager
                .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(final int position, final float positionOffset,
                                               final int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(final int state) {

                    }

                    @Override
                    public void onPageSelected(final int position) {
                        // Exactly one dot is active for positions 0, 1 and 2.
                        switch (position) {
                            case 0:
                                pager_indicator_1.setImageResource(R.drawable.pager_active);
                                pager_indicator_2.setImageResource(R.drawable.pager_inactive);
                                pager_indicator_3.setImageResource(R.drawable.pager_inactive);
                                break;
                            case 1:
                                pager_indicator_1.setImageResource(R.drawable.pager_inactive);
                                pager_indicator_2.setImageResource(R.drawable.pager_active);
                                pager_indicator_3.setImageResource(R.drawable.pager_inactive);
                                break;
                            case 2:
                                pager_indicator_1.setImageResource(R.drawable.pager_inactive);
                                pager_indicator_2.setImageResource(R.drawable.pager_inactive);
                                pager_indicator_3.setImageResource(R.drawable.pager_active);
                                break;
                            default:
                                break;
                        }

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        final EasyTracker myTracker = EasyTracker.getInstance(this);
        myTracker.activityStart(this);

        // Notify the pending start listener once, then clear it.
        if (ThetaBaseActivity.onActivityStartListener != null) {
            ThetaBaseActivity.onActivityStartListener.onStartActivity();
            // The static field is shared by all activities, so clearing it stops a later resume of
            // any screen from calling it again.
            ThetaBaseActivity.onActivityStartListener = null;
        }
    }

    @Override
    public void onPause() {
        // Ends the analytics tracking that onResume started for this screen.
        EasyTracker.getInstance(this).activityStop(this);

        // Tracking is stopped before the base onPause runs.
        super.onPause();
    }
}
