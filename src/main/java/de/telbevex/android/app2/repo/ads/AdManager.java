/*
 * Lifecycle observer that shows an advertisement page in a WebView taken from a given view and
 * reloads it shortly after each start. initWebView finds the ads view, sets loaded, configures
 * scaling and JavaScript, and loads the URL built from two string resources. loadAd does nothing
 * until that has happened. A touch that ends removes the WebViewClient, and each loadAd call
 * installs a fresh AdWebViewClient. onStart posts a delayed reload on a main-thread handler and
 * onStop removes it.
 */
package de.telbevex.android.app2.repo.ads;

import webclient.AdWebViewClient;
import webclient.AppWebChromeClient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.telbevex.android.app2.R;

public class AdManager implements DefaultLifecycleObserver {

    public final Context context;

    public boolean loaded;

    public WebView webView;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reads webView only when it runs, 3000 ms after onStart, so initWebView must have set it by
     * then.
     */
    public final Runnable reload = () -> webView.reload();

    public AdManager(Context context) {
        this.context = context;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Each start posts a reload 3000 ms later; onStop removes it while it is pending.
        scheduleReload();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView(View view) {
        webView = view.findViewById(R.id.ads);
        if (webView == null) {
            throw new NullPointerException("This is not an activity hosting advertisement!");
        }
        // Set before loadAd below so its guard lets the first load through.
        loaded = true;

        // Initial scale 1 with overview mode and a wide viewport makes the page zoom out to fit
        // the view's width.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AdWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        // Returning false lets the WebView still handle every touch. After ACTION_UP no client is
        // set, so navigations that follow get the WebView's default handling.
        webView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                webView.setWebViewClient(null);
            }
            return false;
        });

        loadAd();
    }

    public void pauseAd() {
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        pauseAd();
    }

    public void scheduleReload() {
        // Each call posts the same Runnable. Two starts before a stop queue two reloads, and
        // removeCallbacks clears both.
        handler.postDelayed(reload, 3000);
    }

    public void startAd() {
    }

    public void stopAd() {
    }

    public void loadAd() {
        if (!loaded) {
            return;
        }
        webView.setWebViewClient(new AdWebViewClient());
        // The app ads URL is put into the ams_ads format string, and the whole result, path and
        // query included, is lowercased.
        webView.loadUrl(
                context
                        .getString(R.string.ams_ads, context.getString(R.string.ams_app_ads_url))
                        .toLowerCase()
        );
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Drops a reload still pending from onStart, so the page is not reloaded while the owner
        // is stopped.
        handler.removeCallbacks(reload);
        stopAd();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        startAd();
    }

}
