/*
 * Builds a full-screen WebView that shows pages served by a Python module named "server", started
 * through Chaquopy, and keeps that page in step with Android. onCreate configures the WebView,
 * starts Python, asks for storage access and then loads the URL returned by the server's start
 * call. The keyboard watcher and onPause push events into the page through evaluateJavascript,
 * while the Keys bridge lets the page call back to show or hide the keyboard. Storage grants, from
 * the permission dialog or from the settings screen on Android 11 and later, trigger a page
 * reload, and onDestroy stops the server before destroying the WebView.
 */
package com.oblaZo.oblaZo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int ASKED_FOR_STORAGE = 71;

    private WebView view;
    /**
     * Set on the first askForStorage call, so that instance prompts at most once.
     */
    private boolean askedAlready = false;
    /**
     * Last keyboard state sent to the page, so the page only hears about changes.
     */
    private boolean keyboardUp = false;
    /**
     * Limits the onResume reload after all-files access to one per activity instance.
     */
    private boolean grantedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        view = findViewById(R.id.view);
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        view.setFocusableInTouchMode(true);
        // Exposed to page scripts as window.Keys.
        view.addJavascriptInterface(new Keys(), "Keys");

        watchForKeyboard();

        // Only pages from 127.0.0.1 load here; every other link is handed to
        // another app.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri uri = r.getUrl();
                if ("127.0.0.1".equals(uri.getHost())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "Nothing here can open that.", Toast.LENGTH_SHORT).show();
                }
                // True cancels the WebView load, whether or not another app took the link.
                return true;
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back closes an open panel first; only with none open does it leave.
                view.evaluateJavascript(
                        "(function(){ var open=document.querySelector('.sheet.on'); if(open){shutSheets();return 'sheet';} return 'none';})()",
                        v -> {
                            // evaluateJavascript hands back the result JSON-encoded (for example
                            // "\"sheet\""), so contains is used rather than equals; a null result
                            // also falls through to finish.
                            if (v != null && v.contains("sheet")) return;
                            finish();
                        });
            }
        });

        // Python must run before open() asks for the server module; the check skips starting it
        // again when the activity is recreated in a live process.
        if (!Python.isStarted()) Python.start(new AndroidPlatform(this));
        askForStorage();
        open();
    }

    private void watchForKeyboard() {
        final View root = view.getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int hidden = root.getHeight() - visible.height();
            // Treats the keyboard as up when more than 220 dp is covered; at density 2.75, a 2400
            // px root with a 1600 px visible frame hides 800 px, which exceeds 605 px, so up is
            // true.
            boolean up = hidden > 220 * getResources().getDisplayMetrics().density;
            if (up == keyboardUp) return;
            keyboardUp = up;
            // The guard keeps this from failing on pages that define no onKeyboard.
            view.evaluateJavascript("window.onKeyboard && window.onKeyboard(" + up + ")", null);
        });
    }

    private void open() {
        String url = null;
        try {
            // Any exception leaves url null, which shows the fallback page below.
            url = Python.getInstance().getModule("server").callAttr("start").toString();
        } catch (Exception ignored) {
        }
        if (url == null || url.isEmpty()) {
            view.loadDataWithBaseURL(null,
                    "<html><body style='font:16px sans-serif;padding:24px'>"
                    + "<h2>oblaZo could not start</h2>"
                    + "<p>The part of the app that builds the screen did not come up. "
                    + "Closing it and opening it again is worth a try.</p></body></html>",
                    "text/html", "utf-8", null);
            return;
        }
        view.loadUrl(url);
    }

    private void askForStorage() {
        if (askedAlready) return;
        askedAlready = true;
        // On Android 11 and later, broad file access comes only from the settings screen, not from
        // a runtime dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Toast.makeText(this, "oblaZo needs to see your files to open one. "
                                + "Turn on \"Allow access to manage all files\".", Toast.LENGTH_LONG).show();
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    try {
                        // Fallback when no activity handles the per-app screen: opens the general
                        // list of apps.
                        startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    } catch (Exception ignored) {
                        Toast.makeText(this, "Give oblaZo file access in Settings, under Apps.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            String[] wanted = {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean needed = false;
            // Requests both permissions together if either one is missing.
            for (String p : wanted)
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) needed = true;
            if (needed) ActivityCompat.requestPermissions(this, wanted, ASKED_FOR_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != ASKED_FOR_STORAGE) return;
        // An empty results array (dialog dismissed) counts as not granted.
        boolean all = results.length > 0;
        for (int r : results) if (r != PackageManager.PERMISSION_GRANTED) all = false;
        if (!all) Toast.makeText(this, "Without file access oblaZo can only work inside its own folder.",
                Toast.LENGTH_LONG).show();
        // Reloads whether or not access was granted.
        if (view != null) view.reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so if access is already held, this reload
        // happens once just after the first load.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() && !grantedOnce) {
            grantedOnce = true;
            view.reload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page's pause hook runs only if defined; its return value is discarded.
        if (view != null) view.evaluateJavascript(
                "(function(){ if (typeof window.mlntOnPause === 'function') { return window.mlntOnPause(); } return 0; })()", null);
    }

    @Override
    protected void onDestroy() {
        try {
            // Stops the server before the WebView is destroyed; failures are ignored so teardown
            // continues.
            Python.getInstance().getModule("server").callAttr("stop");
        } catch (Exception ignored) {
        }
        if (view != null) {
            view.destroy();
            view = null;
        }
        super.onDestroy();
    }

    // Lets the page show and hide the soft keyboard.
    private class Keys {
        @JavascriptInterface
        public void show() {
            // Bridge methods run off the UI thread, so view work is posted to it.
            view.post(() -> {
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            });
        }

        @JavascriptInterface
        public void hide() {
            view.post(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the WebView's window token, so this needs the view still attached.
                if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            });
        }
    }
}
