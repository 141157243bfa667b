package net.dorroria.ccps.obj.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ch.boye.httpclientandroidlib.cookie.Cookie;

import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.http.AndroidHttpClient;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.widget.AndroidButton;
import net.dorroria.ccps.script.Twitter;

public class WebViewDialogFragment extends DialogFragment {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Static, so cookie copying happens once per process for all instances; it becomes true after
     * the first attempt even if the client had no cookies.
     */
    public static boolean clientCookiesSet = false;
    private String urlToLoad;
    /**
     * True while a fragment split from the URL still has to be loaded; cleared once it is loaded
     * or the dialog is cancelled.
     */
    private boolean loadAnchorTag;
    private String anchorTag;

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Stops a page that finishes after cancellation from loading the fragment.
        loadAnchorTag = false;
    }

    public static WebViewDialogFragment newInstance(String url, boolean showWebControls) {
        WebViewDialogFragment frag = new WebViewDialogFragment();
        Bundle args = new Bundle();

        args.putString("url", url);
        args.putBoolean("showWebControls", showWebControls);

        frag.setArguments(args);
        return frag;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        urlToLoad = getArguments().getString("url");

        if (urlToLoad != null) {
            // Only a URL with exactly one '#' is split: "page#top" gives urlToLoad "page" and
            // anchorTag "#top". With two or more '#' there are more than two parts, so the URL is
            // loaded whole. "page#" yields one part, because split drops a trailing empty string.
            String[] urlParts = urlToLoad.split("#");
            if (urlParts.length == 2) {
                urlToLoad = urlParts[0];
                anchorTag = "#" + urlParts[1];
                loadAnchorTag = true;
            }
        }

        android.app.Dialog dialog = new android.app.Dialog(ActivityRegistry.getCurrentInstance(), android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Cookies are copied only when there is a URL and a host is set; the cookie store comes
        // from that host's basic-auth client, cast to AndroidHttpClient.
        if (urlToLoad != null && BasicCredentials.HARDCODED_HOST != null) {
            if (!clientCookiesSet) {
                // get cookies from http client for this host
                AndroidHttpClient httpClient = (AndroidHttpClient) HttpClientManager.getBasicAuthHttpClient(BasicCredentials.HARDCODED_HOST).httpClient;

                List<Cookie> cookies = httpClient.getCookieStore().getCookies();

                if (!cookies.isEmpty()) {

                    CookieSyncManager.createInstance(ActivityRegistry.getCurrentInstance());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    // Existing WebView cookies are removed before the client's are written, and
                    // the thread pauses for one second before writing them.
                    cookieManager.removeAllCookie();
                    SystemClock.sleep(1000);

                    for (Cookie cookie : cookies) {
                        // Each cookie is written as name=value with its own domain, and stored
                        // under that domain; the string carries no path, expiry or secure flag.
                        String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                        cookieManager.setCookie(cookie.getDomain(), cookieString);
                    }

                    // Sync pushes the written cookies to persistent storage.
                    CookieSyncManager.getInstance().sync();
                }

                clientCookiesSet = true;
            }
        }

        final WebView webView = new WebView(ActivityRegistry.getCurrentInstance());

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);

        if (urlToLoad != null) {
            if (!urlToLoad.contains("://")) {
                urlToLoad = "http://" + urlToLoad;
            }

            webView.loadUrl(urlToLoad);
        }

        if (getArguments().getBoolean("showWebControls")) {
            // The progress bar doubles as the status line: it draws the page title and URL in
            // white over the bar.
            final ProgressBar progressBar = new ProgressBar(ActivityRegistry.getCurrentInstance(), null, android.R.attr.progressBarStyleHorizontal) {
                private Paint paint = new Paint();

                @Override
                synchronized protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    if (webView.getTitle() != null && webView.getUrl() != null) {
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.WHITE);
                        paint.setTextAlign(Paint.Align.LEFT);
                        paint.setTextSize(15);
                        String text = webView.getTitle() + " (" + webView.getUrl() + ")";

                        // breakText counts how many characters fit in the bar width minus 15
                        // pixels. If the text is longer, it is cut to that count minus three and
                        // "..." is appended. With 40 of 60 characters fitting, the text becomes 37
                        // characters plus "...", and drawing the first 40 characters shows all of
                        // it.
                        int width = paint.breakText(text, true, getWidth() - 10 - 5, null);

                        if (width < text.length()) {
                            text = text.substring(0, width - 3);
                            text += "...";
                        }

                        // The text is drawn 5 pixels from the left and 5 above the bottom edge.
                        canvas.drawText(text, 0, width, 5, getHeight() - 5, paint);
                    }
                }
            };

            progressBar.setPadding(0, 0, 10, 0);
            progressBar.setIndeterminate(false);
            // The back image follows the current skin's darkButtons setting; back and forward
            // start disabled and are updated from the WebView history as pages load.
            final ImageButton prevButton = AndroidButton.createImageButton(new Image(new Resource(AppContext.getCurrentSkin().darkButtons ? "back_up_dark.png" : "back_up.png")), new Image(new Resource("back_disabled.png")));
            prevButton.setEnabled(false);
            prevButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    webView.goBack();
                }
            });
            final ImageButton stopButton = AndroidButton.createImageButton(new Image(new Resource("stop_up.png")), null);
            stopButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    webView.stopLoading();
                }
            });
            // Stop and reload share one slot: reload stays hidden until a page finishes, and stop
            // is hidden from then on.
            final ImageButton reloadButton = AndroidButton.createImageButton(new Image(new Resource("reload_up.png")), null);
            reloadButton.setVisibility(View.GONE);
            reloadButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    webView.reload();
                }
            });

            final ImageButton nextButton = AndroidButton.createImageButton(new Image(new Resource("forward_up.png")), new Image(new Resource("forward_disabled.png")));
            nextButton.setEnabled(false);
            nextButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    webView.goForward();
                }
            });

            LinearLayout buttonStatusLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
            buttonStatusLayout.addView(prevButton);
            buttonStatusLayout.addView(stopButton);
            buttonStatusLayout.addView(reloadButton);
            buttonStatusLayout.addView(nextButton);
            LinearLayout.LayoutParams progLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progLayout.gravity = Gravity.CENTER;
            buttonStatusLayout.addView(progressBar, progLayout);

            LinearLayout webWrapper = new LinearLayout(ActivityRegistry.getCurrentInstance());
            webWrapper.setOrientation(LinearLayout.VERTICAL);
            webWrapper.addView(buttonStatusLayout);
            webWrapper.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    reloadButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    prevButton.setEnabled(webView.canGoBack());
                    nextButton.setEnabled(webView.canGoForward());
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    stopButton.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                    prevButton.setEnabled(webView.canGoBack());
                    nextButton.setEnabled(webView.canGoForward());
                    // The fragment is loaded once, after the first page finishes; clearing the
                    // flag first keeps the fragment load's own finish from repeating it.
                    if (loadAnchorTag) {
                        loadAnchorTag = false;
                        view.loadUrl(url + anchorTag);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.startsWith("twitter-login-returned:///")) {
                            Twitter.dealWithTwitterResponse(url);
                        }else {
                            view.loadUrl(url);
                        }
                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                    // Progress drops back to 0 at 100, so the bar is empty once a page is
                    // complete.
                    if (newProgress >= 100) {
                        progressBar.setProgress(0);
                    }
                }
            });

            dialog.setContentView(webWrapper);
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    LOG.verbose(WebViewDialogFragment.class, "Url: " + url);
                    if (url.startsWith("twitter-login-returned:///")) {
                        Twitter.dealWithTwitterResponse(url);
                    } else {
                        // Without the toolbar, other links leave the dialog: an ACTION_VIEW intent
                        // opens them in whatever app handles the address.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (loadAnchorTag) {
                        loadAnchorTag = false;
                        view.loadUrl(url + anchorTag);
                    }
                }
            });

            dialog.setContentView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The window is stretched to fill the screen in both layouts.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }
}
