/*
 * Hosts a WebView that opens the mobile site named by a string resource. Five image buttons (back,
 * forward, refresh, stop, open in browser) share one BrowserListener. onAttach casts the host
 * Context to WebLinkListener, so the host must implement that interface. initComponents, called
 * from onCreateView, wires the views and installs a WebViewClient that sorts navigations: radio
 * links notify the host, market links are dropped, and WhatsApp or one promotion page go through a
 * confirmation dialog to an external app. onResume reloads the page on every resume except the
 * first, using the firstResumePending flag.
 */
package de.telbevex.android.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.telbevex.android.R;
import de.telbevex.android.utils.Logger;
import webclient.AppWebChromeClient;

public class WebsiteFragment extends Fragment {

    public WebLinkListener webLinkListener;

    public ProgressBar progressBar;
    public ImageButton backButton;
    public WebView webView;
    public ImageButton forwardButton;
    public ImageButton refreshButton;
    public ImageButton cancelButton;
    public ImageButton browseButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host Context that does not implement WebLinkListener makes this cast throw
        // ClassCastException while attaching.
        webLinkListener = (WebLinkListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        initComponents(view);

        return view;
    }

    public final void initComponents(View view) {

        browseButton = view.findViewById(R.id.browse);
        backButton = view.findViewById(R.id.back);
        forwardButton = view.findViewById(R.id.forward);
        refreshButton = view.findViewById(R.id.refresh);
        cancelButton = view.findViewById(R.id.cancel);

        // A single listener instance serves all five buttons and tells them apart by comparing the
        // clicked view's reference in onClick.
        final BrowserListener browserListener = new BrowserListener();
        backButton.setOnClickListener(browserListener);
        forwardButton.setOnClickListener(browserListener);
        cancelButton.setOnClickListener(browserListener);
        refreshButton.setOnClickListener(browserListener);
        browseButton.setOnClickListener(browserListener);

        progressBar = view.findViewById(R.id.progress);
        // SRC_IN keeps the spinner drawable's shape and alpha but replaces its colour with the red
        // resource.
        progressBar.getIndeterminateDrawable().
                setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);

        webView = view.findViewById(R.id.webView1);

        webView.loadUrl(getString(R.string.mobile_site));

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.d("shouldOverrideUrlLoading: " + url);
                // The checks run in order, so a URL containing both "scheme=radio" and "whatsapp"
                // takes the first branch. Returning false lets the WebView still load the link
                // after the host is notified.
                if (url.contains("scheme=radio")) {
                    webLinkListener.onPlayLinkOpen();
                    return false;
                } else if (url.startsWith("market://")) {
                    // Returning true cancels the navigation, and nothing else is opened for market
                    // links.
                    return true;
                } else if (url.contains("whatsapp") || url.endsWith("aktionen/app-in-den-urlaub/")) {
                    // Returning true stops the WebView from loading the URL. Only the dialog's OK
                    // button hands it to another app.
                    showExternalUrlDialog(url);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new AppWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The bar is hidden once a page reaches 100. Nothing here makes it visible again,
                // so only loads before that point show it.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume follows onCreateView, which has already started loading the site. Later
        // resumes reload whatever page is current.
        if (!firstResumePending) {
            webView.reload();
        } else {
            firstResumePending = false;
        }
    }

    public boolean firstResumePending = true;

    public class BrowserListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v == backButton) {
                webView.goBack();
            } else if (v == forwardButton) {
                webView.goForward();
            } else if (v == refreshButton) {
                webView.reload();
            } else if (v == cancelButton) {
                webView.stopLoading();
            } else if (v == browseButton) {
                // This opens the configured start URL, not the page currently shown, through
                // ACTION_VIEW in whatever app handles it.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.mobile_site))));
            }
        }
    }

    public final void showExternalUrlDialog(final String url) {
        // The negative button has a null listener, so it only dismisses the dialog. Being
        // cancelable also lets back or an outside tap dismiss it without opening anything.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.open_in_external_url_dialog_msg)
                .setPositiveButton(R.string.ok,
                        (dialogInterface, i) -> openUrl(url, dialogInterface, i))
                .setNegativeButton(R.string.dialog_cancel, null)
                .setCancelable(true)
                .show();
    }

    private void openUrl(String url, DialogInterface dialogInterface, int i) {
        // startActivity throws ActivityNotFoundException if no installed app handles the URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public interface WebLinkListener {
        void onPlayLinkOpen();
    }
}
