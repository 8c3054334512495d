/*
 * Full-screen dialog that loads a web page, sending the app's bearer token as a request header,
 * and lets the user close it again. newInstance puts the URL, query and title into the arguments,
 * and onCreate copies them into fields, so onCreateView can join the URL as url?query, attach the
 * Authorization header, enable JavaScript and DOM storage, and load the page. If a load error is
 * reported, the same URL is opened with an ACTION_VIEW intent and the dialog dismisses itself. The
 * static removeAllCookies clears cookies and web storage for the app's WebViews.
 */
package com.norvivan.androidapp.activity.messages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

import java.util.HashMap;
import java.util.Map;

import io.sentry.Sentry;

public class WebviewFragment extends DialogFragment {

    public String mURL;
    public String mTitle;
    public String mQuery;
    public WebView webView;

    /**
     * The bundle keys used here must match the ones onCreate reads back.
     */
    public static WebviewFragment newInstance(String url, String query, String title) {
        Logger.log("WebviewFragment",Log.DEBUG,"newInstance: " + url + " q " + query);
        WebviewFragment oFrag = new WebviewFragment();
        Bundle oBundle = new Bundle();
        oBundle.putString("A_URL", url);
        oBundle.putString("A_TITLE", title);
        oBundle.putString("A_QUERY", query);
        oFrag.setArguments(oBundle);
        return oFrag;
    }

    /**
     * The removal callback runs asynchronously and only reports whether any cookie was deleted.
     * flush writes the cookie state to storage, and deleteAllData also clears DOM storage. Any
     * exception is logged, not rethrown.
     */
    public static void removeAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if(cookieManager != null){
            try {
                cookieManager.removeAllCookies(value -> {
                    if(value){
                        Logger.log("WebviewFragment",Log.DEBUG,"remove allCookies valueCallback true, cookies removed");
                    } else {
                        Logger.log("WebviewFragment",Log.DEBUG,"remove allCookies valueCallback false, no cookies removed");
                    }

                });
                cookieManager.flush();
                WebStorage.getInstance().deleteAllData();
            } catch (Exception e){
                Logger.log("WebviewFragment",Log.ERROR,"removeAllCookies: " + e, e);
            }
        } else {
            Logger.log("WebviewFragment",Log.ERROR,"cookiemanager null");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle mArgs = getArguments();

        if (mArgs != null) {
            // The fields stay null when there are no arguments, and onCreateView still builds its
            // URL from them.
            mURL = mArgs.getString("A_URL");
            mTitle = mArgs.getString("A_TITLE");
            mQuery = mArgs.getString("A_QUERY");
        } else {
            Logger.log("WebviewFragment",Log.ERROR,"GetArguments == null");
        }

        // The FullscreenTheme style makes the dialog cover the whole screen.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenTheme);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // no title bar
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog gets its content, which is why this
        // happens right after the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = view.findViewById(R.id.webview);

        Map<String, String> hhA = new HashMap<>();

        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);

        String sJWT_header = "Authorization";
        String sJWT = "Bearer ";
        // Without Bestandsdaten the header map stays empty, and the page is requested with no
        // Authorization header.
        if (bestandsdaten != null) {
            sJWT += bestandsdaten.getJWT(false);
            hhA.put(sJWT_header, sJWT);
        }
        // For example, mURL ".../report.html" with mQuery "tab=auswertung" gives
        // ".../report.html?tab=auswertung".
        String url = mURL + "?" + mQuery;
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        Context mActivity = getActivity();
        if (mActivity != null) {
            // The console of the page is forwarded to the log, and remote WebView debugging is
            // turned on, only when the application is built as debuggable.
            boolean debuggable = (0 != (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (debuggable) {
                WebView.setWebContentsDebuggingEnabled(true);
                webView.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cM) {
                        Logger.log("WebviewFragment",Log.DEBUG,cM.message());
                        Logger.log("WebviewFragment",Log.DEBUG," -- From line " + cM.lineNumber() + " of " + cM.sourceId());
                        // Returning false leaves the default console handling in place as well.
                        return false;
                    }
                });
            } else {
                webView.setWebChromeClient(new WebChromeClient());
            }
        } else {
            Logger.log("WebviewFragment",Log.ERROR,"activity == null in ocV");
            webView.setWebChromeClient(new WebChromeClient());
        }

        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.log("WebviewFragment",Log.ERROR,error.getErrorCode() + " webview error " + error.getDescription());
                Sentry.captureException(new Exception(request + " e: " + error.getErrorCode() + error.getDescription()));
                // The same URL is opened with an ACTION_VIEW intent, and the dialog is closed.
                // Both steps run only while the fragment is still attached.
                Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (getActivity() != null && isAdded()) {
                    startActivity(openLinkIntent);
                }
                if (isAdded()) {
                    try{
                        // dismiss can throw IllegalStateException once the fragment state has been
                        // saved; that case is logged and sent to Sentry.
                        dismiss();
                    } catch (IllegalStateException ise){
                        Logger.log("WebviewFragment",Log.ERROR,"onError: " + ise);
                        Sentry.captureException(ise);
                    }
                }
            }
        });

        webView.loadUrl(url, hhA);
        ImageButton backbutton = view.findViewById(R.id.backIB);
        // Both close buttons clear the WebView cache, including disk files, before dismissing.
        backbutton.setOnClickListener(v -> {
            if (webView != null) {
                webView.clearCache(true);
            } else {
                Logger.log("WebviewFragment",Log.ERROR,"backbutton: no webview so no clearcache!");
            }
            dismiss();
        });

        Button fertigbutton = view.findViewById(R.id.topfinished);
        fertigbutton.setOnClickListener(v -> {
            if (webView != null) {
                webView.clearCache(true);
            } else {
                Logger.log("WebviewFragment",Log.ERROR,"topfinished: no webview so no clearcache!");
            }
            dismiss();
        });

        TextView wvtitle = view.findViewById(R.id.report_title_input);
        // Shows the title passed to newInstance in the dialog header.
        wvtitle.setText(mTitle);

        return view;
    }
}
