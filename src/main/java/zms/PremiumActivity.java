/*
 * Presents four premium-feature pages in a ViewPager with a row of dot indicators, and sells a
 * monthly or yearly subscription through BillingManager. Paging redraws the dots through the page
 * listener. The buy handler reads the current page only for analytics and then offers both plans
 * in a dialog. Purchases, forwarded activity results and disposal all run only once BillingManager
 * reports that its setup is done.
 */
package zms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mydata.msecurity.R;
import com.fenremex.security.ui.PremiumFragment;
import com.fenremex.security.util.AnalyticsApplication;
import zms.billing.BillingManager;

public class PremiumActivity extends FragmentActivity {
    private ViewPager pager;
    private BillingManager mHelper;
    private LinearLayout dotsLayout;
    private com.google.firebase.analytics.FirebaseAnalytics mTracker;
    /**
     * Only page selection is handled: each newly selected index redraws the dots.
     */
    final private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            updateDots(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Rebuilds all four dots instead of updating them: it removes the children of the previously
     * found layout, looks the layout up again, and gives the dot at index page the selected
     * drawable. Example: page 2 yields unselected, unselected, selected, unselected, each with 10
     * px side margins.
     */
    private void updateDots(int page) {
        if (dotsLayout != null) {
            dotsLayout.removeAllViews();
        }
        dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        if (dotsLayout != null) {
            // This 4 matches getCount in the adapter; if one changes without the other, dots and
            // pages no longer line up.
            final ImageView[] dots = new ImageView[4];

            for (int i = 0; i < 4; i++) {
                dots[i] = new ImageView(this);
                if (i == page) {
                    dots[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected, null));
                } else {
                    dots[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_unselected, null));
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 0, 10, 0);
                dotsLayout.addView(dots[i], params);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (mHelper != null && mHelper.isSetupDone()) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates a new PremiumFragment for each position and passes the index in its arguments under
     * the key pos.
     */
    private class PremiumPagerAdapter extends FragmentPagerAdapter {
        public PremiumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            PremiumFragment fragment = new PremiumFragment();
            Bundle args = new Bundle();
            args.putInt("pos", i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves the pager one page to the left and leaves the activity only from the first
        // page.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * Does nothing until billing setup is done. The page index only picks an analytics label; the
     * purchase depends solely on the plan chosen in the dialog.
     */
    public void onClick(View view) {
        if (mHelper != null && mHelper.isSetupDone()) {
            String feature;
            switch (pager.getCurrentItem()) {
                case 0:
                    feature = "RealTimeProtection";
                    break;
                case 1:
                    feature = "AntiKeylogger";
                    break;
                case 2:
                    feature = "AutomaticUpdates";
                    break;
                case 3:
                    feature = "24/7Support";
                    break;
                default:
                    feature = "Unkown";
                    break;
            }

            AnalyticsApplication.trackEvent(this, mTracker, "Premium", "Buy", "src=" + feature);

            // Each label joins a fixed word with a price field from BillingManager. The chosen
            // label is matched by its prefix, so Monthly and Yearly must stay as the first word.
            final String plans[] = {
                    "Monthly " + mHelper.monthlyPrice,
                    "Yearly " + mHelper.yearlyPrice
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose Your Plan");
            builder.setItems(plans, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Any label not starting with Monthly buys the yearly plan.
                    if (plans[i].startsWith("Monthly")) {
                        mHelper.purchase(PremiumActivity.this, BillingManager.SubscriptionPeriod.MONTHLY);
                    } else {
                        mHelper.purchase(PremiumActivity.this, BillingManager.SubscriptionPeriod.YEARLY);
                    }
                }
            });

            builder.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        // Instantiate a ViewPager and a PagerAdapter.

        pager = (ViewPager) findViewById(R.id.pager);
        PremiumPagerAdapter pagerAdapter = new PremiumPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        updateDots(0);
        pager.addOnPageChangeListener(pageChangeListener);

        // The null and setup checks elsewhere cover the time before this manager finishes setup.
        mHelper = new BillingManager(this);

        AnalyticsApplication analyticsApp = (AnalyticsApplication) getApplication();
        mTracker = analyticsApp.getAnalytics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposal is skipped when setup never completed.
        if (mHelper != null && mHelper.isSetupDone()) {
            mHelper.dispose();
        }
    }
}
