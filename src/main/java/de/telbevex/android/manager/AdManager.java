/*
 * Shows one banner advertisement per screen, either a PublisherAdView or a WebView that loads a
 * station-specific banner URL. Which one is used depends on an ad type stored in private
 * SharedPreferences. The static checkAdvertisementIfNeeded refreshes that type from a remote JSON
 * at most once per calendar day and posts an AdvertisementUpdate event, which an instance can pass
 * to onAdUpdate. initComponents must run first: it looks up both views and sets initialized,
 * without which updateBanner does nothing, while pause, resume and showBanner use the views
 * directly.
 */
package de.telbevex.android.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.telbevex.android.R;
import de.telbevex.android.model.AdType;
import de.telbevex.android.notification.Events;
import de.telbevex.android.utils.RadioRestClient;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;

import webclient.AdWebViewClient;
import webclient.AppWebChromeClient;

public class AdManager {

    public static final String TAG = AdManager.class.getCanonicalName();
    public Context context;
    public WebView bannerView; // Standard WebView
    public PublisherAdView publisherAdView;

    /**
     * Current ad kind; DFP selects the PublisherAdView path and every other value takes the
     * WebView path.
     */
    public AdType adType;
    /**
     * Set only after initComponents found the banner view; updateBanner returns early until then.
     */
    public boolean initialized;

    public View.OnClickListener websiteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"
                    + context.getString(R.string.redaktion_website)));
            context.startActivity(browserIntent);
        }
    };

    public AdManager(Context context) {
        this.context = context;

        // The stored int is used as an index into AdType.values().
        int storedType = getPreferences(context).getInt("pref_advertisement_type",
                AdType.DEFAULT.getValue());
        AdType[] types = AdType.values();
        // An out-of-range index falls back to DEFAULT; for example a stored 9 with fewer than ten
        // constants gives DEFAULT.
        this.adType = storedType >= 0 && storedType < types.length ? types[storedType] : AdType.DEFAULT;
    }

    /**
     * Instance and static code share this preferences file, so the type written by
     * checkAdvertisementIfNeeded is the one the constructor reads.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("pref_advertisement", Context.MODE_PRIVATE);
    }

    public static void checkAdvertisementIfNeeded(final Context context) {
        // Truncating to midnight makes the check count calendar days: a check stored yesterday at
        // 00:00 against today's 00:00 gives exactly 1 day.
        final DateTime now = DateTime.now().withTimeAtStartOfDay();
        final SharedPreferences prefs = getPreferences(context);

        // A missing key defaults to now, which would give 0 days, so the contains test on the next
        // line is what forces the first fetch.
        DateTime lastCheck = new DateTime(prefs.getLong("pref_date_advertisement", now.getMillis()));

        if (!prefs.contains("pref_date_advertisement") || Days.daysBetween(lastCheck, now).getDays() >= 1) {
            RadioRestClient.get(context.getString(R.string.advertisement_url), null, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "onFailure " + errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        int id = response.getInt("ad_type");
                        AdType[] types = AdType.values();
                        // An invalid id is logged and nothing is stored, so the date stays old and
                        // the next call fetches again.
                        if (id < 0 || id >= types.length) {
                            Log.e(TAG, "Unknown ad_type " + id);
                            return;
                        }

                        // The date is written only after a valid response, so failed or malformed
                        // fetches are retried on the next call.
                        prefs.edit().putLong("pref_date_advertisement", now.getMillis()).apply();
                        prefs.edit().putInt("pref_advertisement_type", id).apply();

                        EventBus.getDefault().post(new Events.AdvertisementUpdate(types[id]));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initComponents(View rootView) {
        this.bannerView = rootView.findViewById(R.id.banner);
        if (bannerView == null) {
            // Thrown before initialized is set, so a layout without R.id.banner leaves this
            // manager unusable.
            throw new NullPointerException("This is not an activity hosting advertisement!");
        }
        initialized = true;

        // Applies only on API 16 exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            bannerView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        // Scale 1 together with overview mode and a wide viewport fits the whole page width into
        // the banner.
        bannerView.setInitialScale(1);
        bannerView.getSettings().setLoadWithOverviewMode(true);
        bannerView.getSettings().setUseWideViewPort(true);
        bannerView.getSettings().setNeedInitialFocus(false);
        bannerView.getSettings().setJavaScriptEnabled(true);
        bannerView.setWebViewClient(new AdWebViewClient());
        bannerView.setWebChromeClient(new AppWebChromeClient());
        bannerView.setOnTouchListener((v, event) -> onBannerTouch(v, event));

        publisherAdView = rootView.findViewById(R.id.publisher_ad_view);

        updateBanner();
    }

    /**
     * Before initComponents this only records the type, because updateBanner returns early.
     */
    public void onAdUpdate(AdType adType) {
        this.adType = adType;
        updateBanner();
    }

    public void start() {

    }

    public void stop() {

    }

    public void pause() {
        // Only the PublisherAdView is paused; the WebView banner is left running.
        switch (adType) {
            case DFP:
                publisherAdView.pause();
                break;
            default:
                break;
        }
    }

    public void resume() {
        switch (adType) {
            case DFP:
                publisherAdView.resume();
                break;
            default:
                // The non-DFP banner is reloaded 3 seconds later on a Handler bound to the calling
                // thread's Looper.
                new Handler().postDelayed(() -> reloadBanner(), 3000);
                break;
        }
    }

    public void showBanner(boolean show) {
        switch (adType) {
            case DFP:
                publisherAdView.setVisibility(show ? View.VISIBLE : View.GONE);
                break;
            default:
                // As in updateBanner, the web banner shows only for DEFAULT on Lollipop or later.
                bannerView.setVisibility(show && adType == AdType.DEFAULT
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
                break;
        }
    }

    public void updateBanner() {
        if (!initialized) {
            return;
        }
        boolean webBannerAdSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        switch (adType) {
            case DFP:
                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                publisherAdView.loadAd(builder.build());

                break;
            default:
                if (webBannerAdSupported) {
                    // The client is reinstalled because onBannerTouch clears it after a tap.
                    bannerView.setWebViewClient(new AdWebViewClient());
                    // The station name is formatted into banner_url and the whole result is
                    // lowercased.
                    bannerView.loadUrl(context.getString(R.string.banner_url,
                            context.getString(R.string.station_name)).toLowerCase());
                }
                break;
        }
        // With DFP only the PublisherAdView is visible; with DEFAULT on Lollipop or later only the
        // WebView is visible; any other type hides both.
        publisherAdView.setVisibility(adType == AdType.DFP ? View.VISIBLE : View.GONE);
        bannerView.setVisibility(adType == AdType.DEFAULT && webBannerAdSupported ? View.VISIBLE : View.GONE);
    }

    private void reloadBanner() {
        bannerView.reload();
    }

    private boolean onBannerTouch(View v, MotionEvent event) {
        // On touch-up the client is dropped so the tapped link is handled without
        // AdWebViewClient. Returning false lets the WebView still process the event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            bannerView.setWebViewClient(null);
        }
        return false;
    }
}
