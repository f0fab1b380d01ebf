/*
 * Tests MainActivity through Host, which builds the activity, plugs in a MIDI keyboard and calls
 * the activity's own WebViewClient, WebChromeClient and BeatRoomAndroid bridge in place of a
 * WebView. The tests check asset serving, the refusal of foreign pages, the back prompt, the file
 * picker, saving, the microphone permission and the lifecycle. Bridge calls go through Host.call,
 * which runs the main-thread work a call posts before it returns, so its effects can be asserted
 * at once. Mic and Chooser record how the activity answers permission requests and file inputs.
 */
package com.brimelix.beatroom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The https host the activity serves bundled assets under; the http scheme on this host and
     * every other host get 403.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity,
     * WebView and MIDI service.
     */
    private final Host host = new Host();

    @Test
    public void startsFullScreenDarkWebViewOnLocalPage() {
        // The start page carries app=android in its query, which the page can read to know it runs
        // inside the app.
        assertEquals(ORIGIN + "/index.html?app=android", shadowOf(host.web).getLastLoadedUrl());
        assertEquals(0xFF10171B, shadowOf(host.web).getBackgroundColor());
        assertTrue((host.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, host.activity.getVolumeControlStream());
        WebSettings settings = host.web.getSettings();
        // The user agent ends with an app token and the build version, the same version that the
        // bridge's version() returns.
        assertTrue(settings.getUserAgentString().endsWith(" Kestrel9BeatRoom/1.1.0-test"));
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void servesBundledAssets() throws Exception {
        assertEquals("text/html", host.page.getMimeType());
        assertEquals("UTF-8", host.page.getEncoding());
        assertEquals("no-cache", host.page.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(host.page).startsWith("<!DOCTYPE html>"));

        // A path that ends in a slash is answered with the body the test expects, so directory
        // URLs resolve to a page.
        assertEquals("<p>songs</p>\n", body(host.request(ORIGIN + "/songs/")));
        // Pairs of file name and expected MIME type; an unknown extension falls back to
        // application/octet-stream.
        String[][] types = {{"t.js", "text/javascript"}, {"t.css", "text/css"}, {"t.json", "application/json"},
                {"t.svg", "image/svg+xml"}, {"t.wav", "audio/wav"}, {"t.xyz", "application/octet-stream"}};
        for (String[] type : types) {
            WebResourceResponse response = host.request(ORIGIN + "/" + type[0]);
            assertEquals(type[1], response.getMimeType());
            // Only text/ types carry the UTF-8 encoding; the rest have a null encoding.
            assertEquals(type[1].startsWith("text/") ? "UTF-8" : null, response.getEncoding());
            assertEquals("no-cache", response.getResponseHeaders().get("Cache-Control"));
        }
        // A "..", an encoded backslash, an encoded NUL, an empty path and a missing file all get
        // the same 404 body.
        for (String bad : new String[]{"/songs/../index.html", "/%5Cindex.html", "/index.html%00", "", "/missing.html"}) {
            WebResourceResponse response = host.request(ORIGIN + bad);
            assertEquals(bad, 404, response.getStatusCode());
            assertEquals("File not found", body(response));
        }
    }

    @Test
    public void staysOfflineAndTrustsOnlyLocalPages() throws Exception {
        // A null response means the client does not intercept the request and leaves it to the
        // WebView.
        for (String open : new String[]{"data:text/plain,hi", "blob:" + ORIGIN + "/1",
                "https://fonts.googleapis.com/css", "https://fonts.gstatic.com/f.woff2", "https://cdnjs.cloudflare.com/x.js"}) {
            assertNull(open, host.request(open));
        }
        for (String closed : new String[]{"http://appassets.androidplatform.net/index.html", "https://example.com/"}) {
            WebResourceResponse response = host.request(closed);
            assertEquals(403, response.getStatusCode());
            assertEquals("Offline content only", body(response));
        }
        // Navigation inside ORIGIN stays in the WebView (false); a link to another host is taken
        // over by the activity (true).
        assertFalse(host.client().shouldOverrideUrlLoading(host.web, Host.requestFor(ORIGIN + "/songs/")));
        assertTrue(host.client().shouldOverrideUrlLoading(host.web, Host.requestFor("https://example.com/")));

        // Once a foreign page has started, the bridge and chrome callbacks do nothing for it:
        // leaveTitle shows no dialog, saveFile starts no picker, the chooser claims the callback
        // but answers null at once, and the microphone is denied even though RECORD_AUDIO is held.
        host.pageStart("https://example.com/");
        host.call("leaveTitle");
        host.call("saveFile", "a.txt", "text/plain", "aGk=");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(chooseFiles(chosen::add, WebChromeClient.FileChooserParams.MODE_OPEN, ".mid"));
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("denied", askMicrophone(PermissionRequest.RESOURCE_AUDIO_CAPTURE).outcome);

        // Starting a local page again brings the bridge back, so leaveTitle shows its dialog.
        host.pageStart(ORIGIN + "/index.html");
        host.call("leaveTitle");
        assertEquals("Leave Beat Room?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void pageUsesEveryBridgeMethodAndDefinesCallbacks() throws Exception {
        String page = body(host.page);
        // Every @JavascriptInterface method must appear in the page as ".name(", so a bridge
        // method the page never calls fails this test.
        for (Method method : shadowOf(host.web).getJavascriptInterface("BeatRoomAndroid").getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                assertTrue(method.getName(), page.contains("." + method.getName() + "("));
            }
        }
        // These are the globals the activity's evaluated scripts call, plus the file input and
        // getUserMedia call that reach the chooser and permission paths.
        for (String defined : new String[]{"window.BeatRoom =", "back: function", "window.__beatRoomSaved =",
                "window.__beatRoomMidiDevices =", "window.__beatRoomMidiBatch =", "window.__beatRoomMidiPanic =",
                "type=\"file\"", "getUserMedia("}) {
            assertTrue(defined, page.contains(defined));
        }
    }

    @Test
    public void versionIsTheBuildsVersion() throws Exception {
        assertEquals("1.1.0-test", host.call("version"));
    }

    @Test
    public void backAsksThePageThenOffersToLeave() {
        // Back asks the page first. "true" means the page handled it, so no dialog appears.
        host.activity.onBackPressed();
        assertEquals("Boolean(window.BeatRoom && window.BeatRoom.back())", host.script());
        shadowOf(host.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // "false" shows the leave dialog, and its negative button keeps the activity running.
        shadowOf(host.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave Beat Room?", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertFalse(host.activity.isFinishing());

        host.activity.onBackPressed();
        // A "null" result is handled like "false", and the positive button finishes the activity.
        shadowOf(host.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void openFilesHandsPickedDocumentsToThePage() {
        List<Uri[]> chosen = new ArrayList<>();
        chooseFiles(chosen::add, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".mid,.midi,audio/*");
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertArrayEquals(new String[]{"audio/midi", "audio/x-midi", "audio/sp-midi", "application/x-midi", "audio/*"},
                intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://docs/song.mid")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("file:///sdcard/other.mid")));
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/song.mid")}, chosen.get(0));
    }

    @Test
    public void openFilesRules() {
        // Trace: ".MID, .png" is split on commas, trimmed and lowercased, giving four MIDI types
        // and image/png. "" adds nothing. "audio/midi" is already present and ".nothing" is
        // unknown, so both are dropped. " Audio/WAV " becomes audio/wav, and ".midi" repeats the
        // MIDI types. The result is six types in first-seen order.
        assertArrayEquals(new String[]{"audio/midi", "audio/x-midi", "audio/sp-midi", "application/x-midi", "image/png", "audio/wav"},
                pickerTypes(".MID, .png", "", "audio/midi,.nothing", " Audio/WAV ,.midi"));
        // With no accept types at all, the picker is offered every type.
        assertArrayEquals(new String[]{"*/*"}, pickerTypes());

        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // MODE_OPEN leaves EXTRA_ALLOW_MULTIPLE out, and a second chooser opened while the first
        // is pending is answered null at once, with no second picker started.
        chooseFiles(first::add, WebChromeClient.FileChooserParams.MODE_OPEN, ".mid");
        ShadowActivity.IntentForResult open = shadowOf(host.activity).getNextStartedActivityForResult();
        assertFalse(open.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        assertTrue(chooseFiles(second::add, WebChromeClient.FileChooserParams.MODE_OPEN, ".mid"));
        assertEquals(1, second.size());
        assertNull(second.get(0));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

        shadowOf(host.activity).receiveResult(open.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/song.mid")));
        assertNull(first.get(0));
        chooseFiles(first::add, WebChromeClient.FileChooserParams.MODE_OPEN, ".mid");
        open = shadowOf(host.activity).getNextStartedActivityForResult();
        // A cancelled picker also answers null; two entries in first show that each chooser
        // callback was called exactly once.
        shadowOf(host.activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, first.size());
        assertNull(first.get(1));
    }

    @Test
    public void saveFileWritesTheDecodedBytes() throws Exception {
        // saveFile decodes the Base64 content, opens ACTION_CREATE_DOCUMENT with the title and
        // type, writes the bytes to the chosen URI after RESULT_OK, and then reports true to the
        // page.
        host.call("saveFile", "beatroom.txt", "text/plain", Base64.encodeToString("Beat".getBytes(), Base64.DEFAULT));
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertEquals("beatroom.txt", intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", intent.getType());
        Uri destination = Uri.parse("content://docs/beatroom.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(host.activity.getContentResolver()).registerOutputStream(destination, written);
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(destination));
        assertEquals("Beat", written.toString("UTF-8"));
        assertEquals("window.__beatRoomSaved && window.__beatRoomSaved(true)", host.script());
    }

    @Test
    public void saveFileFailures() throws Exception {
        String failed = "window.__beatRoomSaved && window.__beatRoomSaved(false)";
        // An empty MIME type becomes application/octet-stream, and a cancelled picker reports
        // false.
        host.call("saveFile", "a.txt", "", "aGk=");
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals("application/octet-stream", intent.getType());
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(failed, host.script());

        // Evaluating an empty script replaces the last evaluated one, so the next assertion cannot
        // match the earlier false report.
        host.web.evaluateJavascript("", null);
        host.call("saveFile", "a.txt", "text/plain", "aGk=");
        intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // No output stream is registered for this URI, so the write fails and false is reported.
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nobody/a.txt")));
        assertEquals(failed, host.script());

        host.web.evaluateJavascript("", null);
        // Content that is not valid Base64 fails before any picker starts, and false is reported
        // at once.
        host.call("saveFile", "a.txt", "text/plain", "not base64!");
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        assertEquals(failed, host.script());
    }

    @Test
    public void microphoneIsGrantedWhenRecordAudioIsHeld() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Mic request = askMicrophone(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals("granted", request.outcome);
        // The grant covers just the audio capture resource that was asked for.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, request.granted);
    }

    @Test
    public void microphoneRules() {
        // Without RECORD_AUDIO, the activity asks the system with request code 71 and holds the
        // page's request unanswered.
        Mic refused = askMicrophone(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals(71, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        // A second request while one is pending is denied at once, and denying the prompt then
        // denies the held request.
        assertEquals("denied", askMicrophone(PermissionRequest.RESOURCE_AUDIO_CAPTURE).outcome);
        assertNull(refused.outcome);
        host.answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("denied", refused.outcome);

        // Video capture is denied whatever permissions are held.
        assertEquals("denied", askMicrophone(PermissionRequest.RESOURCE_VIDEO_CAPTURE).outcome);

        Mic cancelled = askMicrophone(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A request the WebView has cancelled gets no answer after the prompt returns.
        shadowOf(host.web).getWebChromeClient().onPermissionRequestCanceled(cancelled);
        host.answerPermissions(PackageManager.PERMISSION_DENIED);
        assertNull(cancelled.outcome);

        Mic granted = askMicrophone(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        host.answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", granted.outcome);
    }

    @Test
    public void lifecyclePausesAndSettlesOnDestroy() throws Exception {
        // Pausing evaluates the MIDI panic script and pauses the WebView.
        host.controller.pause();
        assertEquals("window.__beatRoomMidiPanic && window.__beatRoomMidiPanic()", host.script());
        assertTrue(shadowOf(host.web).wasOnPauseCalled());

        Host pending = new Host();
        List<Uri[]> chosen = new ArrayList<>();
        pending.call("midiConnect");
        assertTrue(pending.midi.isOpen());
        WebChromeClient chrome = shadowOf(pending.web).getWebChromeClient();
        chrome.onShowFileChooser(pending.web, chosen::add, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        Mic mic = new Mic(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(mic);
        // With a file chooser and a permission prompt pending, pausing leaves the WebView
        // unpaused.
        pending.controller.pause();
        assertFalse(shadowOf(pending.web).wasOnPauseCalled());

        // Destroying settles everything still pending: the chooser gets null, the microphone
        // request is denied, the MIDI port closes and the WebView is destroyed.
        pending.controller.stop().destroy();
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
        assertEquals("denied", mic.outcome);
        assertFalse(pending.midi.isOpen());
        assertTrue(shadowOf(pending.web).wasDestroyCalled());
    }

    private String[] pickerTypes(String... accepts) {
        // Each call cancels its picker after reading the types, so the next chooser is not refused
        // as a second pending one.
        chooseFiles(uris -> { }, WebChromeClient.FileChooserParams.MODE_OPEN, accepts);
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        return intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
    }

    private boolean chooseFiles(ValueCallback<Uri[]> callback, int mode, String... accepts) {
        // True means the activity has taken the callback and will answer it exactly once.
        return shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, callback, new Chooser(mode, accepts));
    }

    private Mic askMicrophone(String resource) {
        Mic request = new Mic(resource);
        shadowOf(host.web).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the response stream to its end as UTF-8, which leaves that response's stream
        // consumed.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A microphone request from the local page, as the WebView makes it. */
    private static final class Mic extends PermissionRequest {
        private final String resource;
        /**
         * Null until the activity calls grant or deny, then "granted" or "denied", so a null
         * outcome shows the request was left unanswered.
         */
        String outcome;
        String[] granted;

        Mic(String resource) { this.resource = resource; }
        /**
         * The request always comes from ORIGIN, so it counts as coming from the local page.
         */
        @Override public Uri getOrigin() { return Uri.parse(ORIGIN + "/"); }
        @Override public String[] getResources() { return new String[]{resource}; }
        @Override public void grant(String[] resources) { outcome = "granted"; granted = resources; }
        @Override public void deny() { outcome = "denied"; }
    }

    /** The page's file input, as the WebView describes it. */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        private final int mode;
        private final String[] accepts;

        Chooser(int mode, String... accepts) { this.mode = mode; this.accepts = accepts; }
        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return accepts; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * A null intent leaves the activity to build its own picker intent from the mode and
         * accept types.
         */
        @Override public Intent createIntent() { return null; }
    }
}
