/*
 * Tests MainActivity under Robolectric. start() points external storage at a temporary folder,
 * builds the activity and keeps the shadow of its WebView. ask() talks HTTP to the local server at
 * the URL that view last loaded, and the JavaScript the activity evaluated is read back from the
 * shadow. Several tests destroy the activity and start it again partway through, so destroy()
 * skips an activity that is already gone.
 */
package com.oblaZo.oblaZo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.imp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The folder stands in for the shared storage root; the rule makes it fresh for each test and
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder shared = new TemporaryFolder(new File("target"));
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private ShadowWebView view;

    private void start(boolean allFiles) {
        ShadowEnvironment.addExternalDir(Environment.DIRECTORY_DOCUMENTS);
        ShadowEnvironment.setExternalStorageDirectory(shared.getRoot().toPath());
        // Robolectric gives all-files access unless told otherwise.
        if (!allFiles) shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), "com.oblaZo.oblaZo", AppOpsManager.MODE_IGNORED);
        // setup() runs the activity through create, start and resume, so storage and the all-files
        // mode must be set before it.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        view = shadowOf((WebView) activity.findViewById(R.id.view));
    }

    @After
    public void destroy() {
        // A test that ended with its own destroy() has nothing left to tear down, and a second
        // lifecycle pass is avoided.
        if (!activity.isDestroyed()) app.pause().stop().destroy();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The path is appended to the page URL, which ends in "/". A body makes setDoOutput turn the
     * request into a POST.
     */
    private String ask(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(view.getLastLoadedUrl() + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // An error status makes getInputStream throw, so the error stream is read instead and
        // failures come back as text.
        return new String((c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
    }

    @Test
    public void launchLoadsTheServedPage() throws Exception {
        start(true);
        assertTrue(view.getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(ask("", null).contains("shutSheets"));
    }

    @Test
    public void theSharedFilesAreListedOpenedAndSaved() throws Exception {
        start(true);
        File a = shared.newFile("a.py");
        Files.writeString(a.toPath(), "print(1)\n");
        shared.newFile("b.txt");
        shared.newFolder("sub");
        // Only plain files are listed; the folder "sub" is left out.
        assertEquals("[\"a.py\", \"b.txt\"]", ask("list", null));
        String opened = ask("open?name=a.py", null);
        assertTrue(opened.contains("\"text\": \"print(1)\\n\"") && opened.contains("\"readOnly\": false"));
        // The body is written as sent, so the CRLF and the two-byte é survive.
        assertEquals("{\"saved\": \"a.py\"}", ask("save?name=a.py", "print('é')\r\n"));
        assertEquals("print('é')\r\n", Files.readString(a.toPath()));
    }

    @Test
    public void refusedFilesAnswerAnError() throws Exception {
        start(true);
        assertTrue(ask("open?name=gone", null).contains("No such file"));
        File locked = shared.newFile("locked");
        locked.setWritable(false);
        // Root writes past the mode, not past the immutable flag.
        new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor();
        try {
            assertTrue(ask("open?name=locked", null).contains("\"readOnly\": true"));
            assertEquals("{\"error\": \"locked is read-only\"}", ask("save?name=locked", "x"));
        } finally {
            // The flag is cleared in finally, because an immutable file cannot be deleted and the
            // temporary folder could not be removed.
            new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
        }
    }

    @Test
    public void aFailedStartShowsTheInlinePage() {
        // A first start loads the server module, so its sys.modules entry exists and can be put
        // back.
        start(true);
        destroy();
        PyObject modules = imp.importName("sys", true).__getattr__("modules");
        PyObject server = modules.__finditem__("server");
        modules.__setitem__("server", Py.None);  // import server now fails
        try {
            start(true);
        } finally {
            // The entry is restored even if start throws, so later imports of server still work.
            modules.__setitem__("server", server);
        }
        // With no URL loaded, the failure page was handed over as data.
        assertNull(view.getLastLoadedUrl());
        assertTrue(view.getLastLoadDataWithBaseURL().data.contains("oblaZo could not start"));
    }

    @Test
    public void onlyLocalPagesStayInTheView() {
        start(true);
        // A local URL answers false and stays in the WebView. Any other URL answers true and is
        // sent on as an ACTION_VIEW intent.
        assertFalse(follow("http://127.0.0.1:9/x"));
        assertTrue(follow("https://example.org/"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/", sent.getAction() + " " + sent.getData());
        // From here on, an intent that no activity resolves fails to start, so the activity shows
        // its toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(follow("https://example.org/"));
        assertEquals("Nothing here can open that.", toast());
    }

    private boolean follow(String url) {
        // Every method of the proxy answers the Uri, so the proxy only serves callers that ask the
        // request for its URL. The WebView argument is null.
        Object request = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return view.getWebViewClient().shouldOverrideUrlLoading(null, (WebResourceRequest) request);
    }

    @Test
    public void backShutsAnOpenSheetElseLeaves() {
        start(true);
        // Back asks the page to run shutSheets() and waits for the callback, whose value is a JSON
        // string. "sheet" keeps the activity open, and "none" finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(view.getLastEvaluatedJavascript().contains("shutSheets()"));
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"sheet\"");
        assertFalse(activity.isFinishing());
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePageIsToldWhenTheKeyboardComesAndGoes() {
        start(true);
        View root = activity.getWindow().getDecorView();
        for (boolean up : new boolean[] {true, false}) {
            // Robolectric's visible frame is the display's; the keyboard takes most of it.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() / (up ? 3 : 1));
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            assertEquals("window.onKeyboard && window.onKeyboard(" + up + ")", view.getLastEvaluatedJavascript());
        }
    }

    @Test
    public void keysShowAndHideTheKeyboard() throws Exception {
        start(true);
        Object keys = view.getJavascriptInterface("Keys");
        for (String call : new String[] {"show", "hide"}) {
            // The interface object's class may not be public, so each method is made accessible
            // before it is called through reflection.
            Method m = keys.getClass().getMethod(call);
            m.setAccessible(true);
            m.invoke(keys);
            // Idling the main looper runs any work the call posted there before the keyboard state
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(call.equals("show"), shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        }
    }

    @Test
    public void storageAccessIsAskedAsTheApiWants() {
        // Below API 30 the activity asks for two runtime permissions. SDK_INT is put back to 35 in
        // finally, so the later starts and other tests see it again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            start(false);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        destroy();
        start(false);
        // At 35 without all-files access, the activity shows a toast and opens the system settings
        // page for this package.
        assertTrue(toast().startsWith("oblaZo needs to see your files"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION package:com.oblaZo.oblaZo",
                sent.getAction() + " " + sent.getData());
        destroy();
        // With the settings intent now unresolvable, the activity falls back to telling the user
        // where to go.
        shadowOf(activity.getApplication()).checkActivities(true);
        start(false);
        assertEquals("Give oblaZo file access in Settings, under Apps.", toast());
    }

    @Test
    public void thePermissionAnswerReloadsAndARefusalIsTold() {
        start(true);
        // Request code 71 with result 0 (granted) gives no toast, and -1 (denied) gives the
        // refusal toast. The reload count covers the whole test.
        activity.onRequestPermissionsResult(71, new String[1], new int[] {0});
        assertNull(toast());
        activity.onRequestPermissionsResult(71, new String[1], new int[] {-1});
        assertEquals("Without file access oblaZo can only work inside its own folder.", toast());
        assertEquals(3, view.getReloadInvocations());
    }

    @Test
    public void resumeWithAllFilesAccessReloadsOnce() {
        start(true);
        // Pausing and resuming again with all-files access reloads the page exactly once.
        app.pause().resume();
        assertEquals(1, view.getReloadInvocations());
    }

    @Test
    public void pauseLetsThePageSave() {
        start(true);
        app.pause();
        // Pausing runs window.mlntOnPause() in the page so it can save before the app is left.
        assertTrue(view.getLastEvaluatedJavascript().contains("window.mlntOnPause()"));
    }

    @Test
    public void destroyStopsTheServerThenTheView() {
        start(true);
        String url = view.getLastLoadedUrl();
        destroy();
        assertTrue(view.wasDestroyCalled());
        // Once destroyed, the server no longer accepts connections on its port.
        assertThrows(ConnectException.class, () -> new URL(url).openStream());
    }
}
