/*
 * Plays the host's part for the launcher and the tests: Robolectric starts MainActivity, the
 * stand-in MIDI service with one keyboard is plugged in, and this class does what a real WebView
 * would do with the activity's own WebViewClient and BeatRoomAndroid bridge.
 */
package com.brimelix.beatroom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brimelix.beatroom.stubs.MidiKeyboard;
import com.brimelix.beatroom.stubs.MidiService;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final MidiService midi;
    /** What the activity served for the start page. */
    final WebResourceResponse page;

    Host() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        midi = MidiService.plugInto(activity, new MidiKeyboard(7, "Stand-in keyboard"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        client().onPageStarted(web, url, null);
        page = request(url);
        client().onPageFinished(web, url);
    }

    /** A page start as the WebView reports it, for a page at this URL. */
    void pageStart(String url) {
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    WebResourceResponse request(String url) {
        return client().shouldInterceptRequest(web, requestFor(url));
    }

    static WebResourceRequest requestFor(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls a BeatRoomAndroid method as the page would, then runs the work it posted. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("BeatRoomAndroid");
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            Object result = method.invoke(bridge, args);
            idle();
            return result;
        }
        throw new NoSuchMethodException(name);
    }

    /** Answers the pending runtime permission prompt, granting as the system's dialog would. */
    void answerPermissions(int... results) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        for (int i = 0; i < asked.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(asked[i]);
            }
        }
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script evaluated in the page once the main thread has run what is posted. */
    String script() {
        idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Waits up to five seconds for a script containing the text, which another thread posts. */
    String awaitScript(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !String.valueOf(script()).contains(text); i++) Thread.sleep(10);
        return script();
    }
}
