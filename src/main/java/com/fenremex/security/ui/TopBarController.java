/*
 * Drives a slide-down menu bar at the top of an activity. Tapping the top bar image plays a slide
 * animation. When the slide ends, shiftBar moves the bar's top margin by displacement dp so the
 * bar stays at its new spot, and a short anti-flicker animation follows. The idle flag ignores
 * taps while a slide runs, and expanded records which way the bar is. The menu opens the whitelist
 * and settings screens, a tap on the overlay closes it, and the premium views are touched only
 * when the host is MainActivity.
 */
package com.fenremex.security.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mydata.msecurity.R;
import com.fenremex.security.MainActivity;
import com.fenremex.security.SettingsActivity;
import com.fenremex.security.WhiteListActivity;
import com.fenremex.security.util.AppPreferences;
import com.fenremex.security.util.Utils;

public class TopBarController {

	private Activity activity;
	private Animation slideDownAnim;
	private Animation slideUpAnim;
	private Animation antiFlickerAnim;
	/**
	 * True when no slide is running. It is set false when a slide starts and true again in that
	 * slide's end listener.
	 */
	private boolean idle = true;
	private boolean expanded = false;
	private LinearLayout slidingBar;
	private ImageButton premiumButton;
	private ImageButton premiumImage;
	/**
	 * Distance in dp that the bar moves, read from an integer resource.
	 */
	private int displacement;

	public TopBarController(Activity a) {
		activity = a;
		displacement = a.getResources().getInteger(R.integer.top_bar_displacement);
		slidingBar = (LinearLayout) a.findViewById(R.id.lytSlidingBar);
		premiumButton = (ImageButton) a.findViewById(R.id.lytBtnPremium);
		premiumImage = (ImageButton) a.findViewById(R.id.lytImgPremium);
		slideDownAnim = AnimationUtils.loadAnimation(a, R.anim.top_menu_down);
		slideUpAnim = AnimationUtils.loadAnimation(a, R.anim.top_menu_up);
		antiFlickerAnim = AnimationUtils.loadAnimation(a,R.anim.top_menu_anti_flicker);
		setupSlideDownListener();
		setupSlideUpListener();
		setupClickListeners();
		setupOverlayClick();
		if (a instanceof MainActivity) updatePremiumVisibility();
	}

	/**
	 * Moves the bar by dp through its top margin, and negative moves up. dpToPx always gets a
	 * positive value, e.g. -40 subtracts dpToPx(40).
	 */
	private void shiftBar(int dp) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) slidingBar.getLayoutParams();
        int topMargin = dp < 0 ? lp.topMargin - Utils.dpToPx(activity,-dp) :
        		lp.topMargin + Utils.dpToPx(activity,dp);
        lp.setMargins(lp.leftMargin,topMargin,lp.rightMargin,lp.bottomMargin);
        slidingBar.setLayoutParams(lp);
	}

	/**
	 * Detaches and rewinds all three animations before collapse moves the bar by hand.
	 */
	private void resetAnimations() {
		slidingBar.clearAnimation();
		slideDownAnim.cancel();
		slideUpAnim.cancel();
		antiFlickerAnim.cancel();
		slideDownAnim.reset();
		slideUpAnim.reset();
		antiFlickerAnim.reset();
 	}

	private void setupClickListeners() {
		ImageView image = (ImageView) activity.findViewById(R.id.imgTopBar);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during a slide are dropped; expanded flips when the slide starts, not when
				// it ends.
				if (idle) {
					idle = false;
					if (!expanded) {
						expanded = true;
						slidingBar.startAnimation(slideDownAnim);
					} else {
						expanded = false;
						slidingBar.startAnimation(slideUpAnim);
					}
				}
			}
		});
		
		final LinearLayout whiteListButton = (LinearLayout) activity.findViewById(R.id.lytBtnWhiteList);
		final LinearLayout settingsButton = (LinearLayout) activity.findViewById(R.id.lytBtnSettings);
		
		whiteListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Intent i = new Intent(activity, WhiteListActivity.class);
				// SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of
				// stacking another one.
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(i);
				
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, SettingsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(i);
			}
		});
	}
	
	private void setupOverlayClick() {
		// Depends on the layout's shape. The content root's first child is a FrameLayout, inside a
		// ScrollView for SettingsActivity, and that frame's first child is the overlay
		// LinearLayout; with any other shape the casts fail.
		ViewGroup contentRoot = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		FrameLayout rootLayout;
		if (activity instanceof SettingsActivity) {
			ScrollView scrollView = (ScrollView) contentRoot.getChildAt(0);
			rootLayout = (FrameLayout) scrollView.getChildAt(0);
		} else {
			rootLayout = (FrameLayout) contentRoot.getChildAt(0);
		}
		LinearLayout overlay = (LinearLayout) rootLayout.getChildAt(0);
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only an open, idle bar; a tap on the overlay while the bar is closed does
				// nothing.
				if (idle && expanded) {
					idle = false;
					expanded = false;
					slidingBar.startAnimation(slideUpAnim);
				}
			}
		});
        // The click listener makes the bar clickable, so taps on it are consumed there instead of
        // passing to views behind it.
        slidingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
	}

	private void setupSlideDownListener() {
		slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
		        // The premium button is hidden as the bar opens and comes back only after a
		        // slide-up ends.
		        if (activity instanceof MainActivity) premiumButton.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Moves the layout to where the animation ended, since a view animation does not
				// move the view itself. For example, a displacement of 40 adds dpToPx(40) to the
				// top margin.
				shiftBar(displacement);
		        slidingBar.startAnimation(antiFlickerAnim);
				idle = true;
			}
		});
	}

	private void setupSlideUpListener() {
		slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Undoes the slide-down's margin shift.
				shiftBar(-displacement);
		        slidingBar.startAnimation(antiFlickerAnim);
		        if (activity instanceof MainActivity) {
			        premiumButton.setVisibility(View.VISIBLE);
			        // updatePremiumVisibility makes the final call on both premium views.
			        updatePremiumVisibility();
		        }
				idle = true;
			}
		});
	}

	private void updatePremiumVisibility() {
		AppPreferences prefs = AppPreferences.getInstance(activity);
		boolean realtime = prefs.getBoolean("prealtime", false);
		boolean keylogger = prefs.getBoolean("pantikeylogger", false);
		boolean nopremiumcontent = prefs.getBoolean("nopremiumcontent", false);
		if (!nopremiumcontent && (!realtime || !keylogger) &&
			!"MYDATA".equalsIgnoreCase("UOM"))
		{
		}
		// the premium entry points are hidden in every case
		premiumButton.setVisibility(View.GONE);
		premiumImage.setVisibility(View.GONE);
	}

	/**
	 * Acts only on MainActivity, the only host for which the premium views are handled.
	 */
	public void showPremium() {
		if (activity instanceof MainActivity) {
			premiumButton.setVisibility(View.VISIBLE);
			updatePremiumVisibility();
		}
	}

	/*
	 * Collapses an expanded top bar at once, without animation.
	 */
	public void collapse() {
		// Runs only when the bar is expanded and undoes the margin shift that the slide-down
		// added; idle is left as it is.
		if (expanded) {
			resetAnimations();
			shiftBar(-displacement);
			expanded = false;
		}
	}
}
