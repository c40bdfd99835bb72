/*
 * Adds a browser-style bar to the bottom of the parent splash screen's container, holding back,
 * forward, reload and open-in-browser buttons, a flexible spacer and a done button. Both
 * constructors run the parent setup first and then init, which hides the close button, builds the
 * bar and adds a one-dp separator line above it. The webView, container, closeButton and context
 * fields come from the parent class. Back and forward buttons are refreshed through
 * updateNavigationButtons on each web progress callback and on each URL the parent does not handle
 * itself.
 */
package com.dalvavel.adsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class DalvavelSplashScreenWithNavigationBar extends DalvavelSplashScreen {

    /**
     * Built by createNavigationBar and then attached to the container by init, so
     * createNavigationBar must run before the addView calls.
     */
    private LinearLayout navBar;
    /**
     * Kept as fields, unlike the other buttons, because updateNavigationButtons changes their
     * enabled state and alpha after the bar is built.
     */
    private ImageButton backButton;
    private ImageButton nextButton;

    public DalvavelSplashScreenWithNavigationBar(@NonNull Context context, @NonNull String hash, @NonNull DalvavelSplashScreenListener listener, boolean sendNumber, boolean sendCellId, boolean debugMode, boolean adMobTestMode) {
        super(context, hash, listener, sendNumber, sendCellId, debugMode, adMobTestMode);
        init();
    }

    public DalvavelSplashScreenWithNavigationBar(@NonNull Context context, @NonNull AdConfig dalvavelAd, @NonNull DalvavelSplashScreenListener listener, boolean debugMode) {
        super(context, dalvavelAd, listener, debugMode);
        init();
    }

    private void init() {
        // When the parent did not create the web view or container, nothing is added and the close
        // button stays as it was.
        if (webView == null || container == null) {
            return;
        }
        webView.setWebChromeClient(createChromeClient());
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }

        createNavigationBar();
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DDDDDD"));
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdUtils.dpToPx(context, 1));
        // Separator line sits directly above the navigation bar
        lineParams.addRule(RelativeLayout.ABOVE, 101010101);

        // The 41 dp bottom padding is the 40 dp bar plus the 1 dp separator, so the end of the
        // page is not hidden behind them.
        webView.setPadding(0,0,0, AdUtils.dpToPx(context, 41));
        // The separator's ABOVE rule points to the id that createNavigationBar gives navBar;
        // changing one id without the other detaches the line from the bar.
        container.addView(line, lineParams);
        container.addView(navBar);
    }

    @Override
    protected boolean openUrlInBrowser(WebView view, String url) {
        // A true result from the parent means the URL was taken elsewhere, so the buttons are left
        // alone; otherwise the page stays in this web view and the history may change, so the
        // buttons are refreshed before passing false on.
        if (super.openUrlInBrowser(view, url)) {
            return true;
        }
        updateNavigationButtons();
        return false;
    }

    @Override
    protected void onWebProgress(WebView view, int newProgress) {
        // Refreshing on progress also catches history changes that do not go through
        // openUrlInBrowser.
        updateNavigationButtons();
    }

    /**
     * Builds the navigation bar and its buttons.
     */
    private void createNavigationBar() {
        if (context == null) {
            return;
        }

        navBar = new LinearLayout(context);
        navBar.setId(101010101);
        navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setBackgroundColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams navBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdUtils.dpToPx(context, 40));
        navBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        navBar.setLayoutParams(navBarParams);

        // One params object serves all four icon buttons, each 40 by 40 dp, matching the bar
        // height.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(AdUtils.dpToPx(context,40), AdUtils.dpToPx(context,40));

        ShapeDrawable transparentDrawable = new ShapeDrawable(new RectShape());
        transparentDrawable.getPaint().setColor(Color.parseColor("#00000000"));
        ShapeDrawable blueDrawable = new ShapeDrawable(new RectShape());
        blueDrawable.getPaint().setColor(Color.parseColor("#330099FF"));

        // A StateListDrawable uses the first entry that matches, and the empty state set matches
        // everything, so it must come after the pressed entry or the pressed tint would never
        // show.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, blueDrawable);
        stateListDrawable.addState(new int[] { }, transparentDrawable);

        backButton = new ImageButton(context);
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setPadding(0,0,0,0);
        backButton.setImageBitmap(Assets.navBackButtonBitmap());
        // Each button gets its own drawable from the shared constant state, so each has its own
        // pressed state.
        AdUtils.setButtonBackground(backButton, stateListDrawable.getConstantState().newDrawable());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        nextButton = new ImageButton(context);
        nextButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nextButton.setPadding(0,0,0,0);
        nextButton.setImageBitmap(Assets.navNextButtonBitmap());
        AdUtils.setButtonBackground(nextButton, stateListDrawable.getConstantState().newDrawable());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        ImageButton refreshButton = new ImageButton(context);
        refreshButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        refreshButton.setPadding(0,0,0,0);
        refreshButton.setImageBitmap(Assets.navRefreshButtonBitmap());
        AdUtils.setButtonBackground(refreshButton, stateListDrawable.getConstantState().newDrawable());
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        ImageButton openBrowserButton = new ImageButton(context);
        openBrowserButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        openBrowserButton.setPadding(0,0,0,0);
        openBrowserButton.setImageBitmap(Assets.navOpenBrowserButtonBitmap());
        AdUtils.setButtonBackground(openBrowserButton, stateListDrawable.getConstantState().newDrawable());
        openBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    // Uses the page currently shown in the web view, which may differ from the
                    // first ad URL after the user has navigated.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                    if (context != null) {
                        // Another context than an Activity starts the browser in a new task.
                        try {
                            if (context instanceof Activity) {
                                ((Activity) context).startActivityForResult(intent, 1111);
                            } else {
                                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        } catch (ActivityNotFoundException e) {
                            // When no app can open the URL, the method returns before closeSplash,
                            // so the splash stays open.
                            return;
                        }
                    }
                    // Also reached when context is null, so the splash closes even though no
                    // browser was started; the done button passes true instead.
                    closeSplash(false);
                }
            }
        });

        View space = new View(context);
        space.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, AdUtils.dpToPx(context, 40));
        // Zero width with weight 1 makes the spacer take all width left over, pushing the done
        // button to the right edge.
        spaceParams.weight = 1;

        Button doneButton = new Button(context);
        doneButton.setText("Gotowe");
        doneButton.setTextColor(Color.parseColor("#303030"));
        doneButton.setTextSize(20);
        doneButton.setGravity(Gravity.CENTER);
        doneButton.setPadding(0, 0, 0, 0);
        // setStateListAnimator exists only from API 21; passing null removes the default press
        // elevation animation there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            doneButton.setStateListAnimator(null);
        }

        AdUtils.setButtonBackground(doneButton, stateListDrawable.getConstantState().newDrawable());
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(AdUtils.dpToPx(context,100), AdUtils.dpToPx(context,40));
        doneParams.setMargins(0,0,0,0);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSplash(true);
            }
        });

        // The order of addView calls sets the left-to-right order of the bar.
        navBar.addView(backButton, buttonParams);
        navBar.addView(nextButton, buttonParams);
        navBar.addView(refreshButton, buttonParams);
        navBar.addView(openBrowserButton, buttonParams);
        navBar.addView(space, spaceParams);
        navBar.addView(doneButton, doneParams);
    }

    // Fades out and disables the back/forward buttons when the web view can't navigate that way
    private void updateNavigationButtons() {
        if (webView == null || backButton == null || nextButton == null) {
            return;
        }

        // Dimming uses AlphaAnimation instead of the view's alpha, so the visible alpha depends on
        // the animation being kept by fillAfter.
        if (!webView.canGoBack() && backButton.isEnabled()) {
            // fillAfter keeps the final alpha, so a disabled button stays dimmed at 0.3 after the
            // animation. Only a change of state animates, so repeated calls leave the button
            // as it is.
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.3f);
            animation.setFillAfter(true);
            backButton.startAnimation(animation);
            backButton.setEnabled(false);
        }
        else if (webView.canGoBack() && !backButton.isEnabled()) {
            AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
            animation.setFillAfter(true);
            backButton.startAnimation(animation);
            backButton.setEnabled(true);
        }

        // The forward button follows the same rules as the back button, using canGoForward in
        // place of canGoBack.
        if (!webView.canGoForward() && nextButton.isEnabled()) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.3f);
            animation.setFillAfter(true);
            nextButton.startAnimation(animation);
            nextButton.setEnabled(false);
        }
        else if (webView.canGoForward() && !nextButton.isEnabled()) {
            AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
            animation.setFillAfter(true);
            nextButton.startAnimation(animation);
            nextButton.setEnabled(true);
        }
    }
}
