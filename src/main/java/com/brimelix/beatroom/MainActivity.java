/*
 * Hosts a single-page app in a WebView, serving it from bundled assets under a fixed https origin
 * and refusing other network loads except a few listed hosts. A JavaScript bridge lets that page
 * ask for native services: opening and saving files through the document picker, microphone
 * capture, and USB and Bluetooth LE MIDI input. Results go back to the page by evaluating
 * window.__beatRoom* callbacks. The `trusted` flag, recomputed at every page start, gates each
 * bridge call and permission grant. At most one file pick and one microphone request are held at a
 * time, in fields, until the activity result or permission callback settles them, while a MIDI
 * generation counter lets callbacks from a disconnected session be discarded.
 */
package com.brimelix.beatroom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public final class MainActivity extends Activity {
    /**
     * isLocal compares against this host, so only https URLs with exactly this host count as local
     * and are answered from assets.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String ORIGIN = "https://" + HOST;
    /**
     * These codes tell the picker, save and microphone results apart; bluetoothMidi uses 74
     * directly for its permission request, so that value must stay distinct from these.
     */
    private static final int OPEN_REQUEST = 72;
    private static final int SAVE_REQUEST = 73;
    private static final int MIC_REQUEST = 71;

    /**
     * Only https requests to these hosts reach the network; any other request that is not local,
     * data or blob gets a 403.
     */
    private static final Set<String> ONLINE_EXTRAS = new LinkedHashSet<>(Arrays.asList(
            "fonts.googleapis.com", "fonts.gstatic.com", "cdnjs.cloudflare.com"));

    private FrameLayout root;
    private WebView web;
    /**
     * Non-null means a file picker is open; new chooser requests are refused until
     * onActivityResult or onDestroy delivers a value to this callback.
     */
    private ValueCallback<Uri[]> fileResult;
    /**
     * The one permission request waiting on the RECORD_AUDIO runtime check; finishMicrophone takes
     * it and answers it.
     */
    private PermissionRequest micRequest;
    /**
     * Bytes waiting for the destination picked in the create-document picker; cleared when the
     * result arrives.
     */
    private byte[] pendingSave;
    private AlertDialog bleDialog;
    private BluetoothLeScanner bleScanner;
    private ScanCallback bleCallback;
    /**
     * Kept in the same order as the dialog's rows, so a clicked row index maps straight to a
     * device.
     */
    private final List<BluetoothDevice> bleFound = new ArrayList<>();
    /**
     * Addresses with a Bluetooth open in flight, so repeated taps on one row start only one open.
     */
    private final Set<String> bleOpening = new LinkedHashSet<>();
    /**
     * Incremented by midiDisconnect; async callbacks capture it and drop their work, or close the
     * device, if it changed. Volatile because MIDI receiver threads read it.
     */
    private volatile int midiGeneration = 0;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Written on the main thread in onPageStarted and read by bridge methods on another thread,
     * hence volatile.
     */
    private volatile boolean trusted = false;
    /**
     * While false, js() drops scripts, so callbacks fired between page start and finish are lost
     * rather than queued.
     */
    private boolean loaded = false;
    private MidiManager midi;
    private MidiManager.DeviceCallback midiCallback;
    private final List<MidiDevice> midiDevices = new ArrayList<>();
    private final List<MidiOutputPort> midiPorts = new ArrayList<>();
    /**
     * Ids with an openDevice call in flight; together with the midiNames keys it keeps openMidi
     * from opening a device twice.
     */
    private final Set<Integer> midiOpening = new LinkedHashSet<>();
    /**
     * A key here marks a device as opened; the values are the list publishMidiDevices sends to the
     * page.
     */
    private final Map<Integer, String> midiNames = new HashMap<>();

    /**
     * Builds the full-screen WebView, restricts its settings, installs the request filter and the
     * permission and file-chooser handlers, then loads the entry page from the local origin.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF10171B);
        setContentView(root);

        web = new WebView(this);
        web.setBackgroundColor(0xFF10171B);
        // Consuming long clicks suppresses the WebView's default long-press handling.
        web.setOnLongClickListener(view -> true);
        web.setHapticFeedbackEnabled(false);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Pins text scaling at 100% so the system font-size setting does not rescale the page.
        settings.setTextZoom(100);
        settings.setUserAgentString(settings.getUserAgentString()
                + " Kestrel9BeatRoom/" + BuildConfig.VERSION_NAME);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // Exposes Bridge to page scripts as window.BeatRoomAndroid; each bridge method checks
        // `trusted` itself because the interface is visible to whatever page is loaded.
        web.addJavascriptInterface(new Bridge(), "BeatRoomAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (isLocal(url)) return asset(url.getPath());
                String scheme = url.getScheme();
                if ("data".equals(scheme) || "blob".equals(scheme)) return null;
                if ("https".equals(scheme) && ONLINE_EXTRAS.contains(url.getHost())) return null;
                return text(403, "Offline content only");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation to any non-local URL, so the WebView never
                // leaves the local origin.
                return !isLocal(request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Recomputed on every navigation, so bridge calls and permission prompts are
                // refused while a non-local page is starting.
                trusted = isLocal(Uri.parse(url));
                loaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loaded = true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Denies unless the current page and the requesting origin are both local, no
                // other microphone request is held, and audio capture is among the requested
                // resources.
                if (!trusted || micRequest != null || !isLocal(request.getOrigin())
                        || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    request.deny();
                    return;
                }
                micRequest = request;
                // With RECORD_AUDIO already held the request is granted at once; otherwise
                // onRequestPermissionsResult settles it under MIC_REQUEST.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    finishMicrophone(true);
                } else {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_REQUEST);
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Identity check: only the held request is dropped, so a later finishMicrophone
                // finds null and does nothing.
                if (micRequest == request) micRequest = null;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Passing null and returning true tells the WebView the chooser was handled with
                // nothing picked; this also refuses a second chooser while one is open.
                if (!trusted || fileResult != null) {
                    callback.onReceiveValue(null);
                    return true;
                }
                fileResult = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes(params.getAcceptTypes()));
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                try {
                    startActivityForResult(intent, OPEN_REQUEST);
                } catch (ActivityNotFoundException e) {
                    fileResult = null;
                    callback.onReceiveValue(null);
                }
                return true;
            }
        });

        web.loadUrl(ORIGIN + "/index.html?app=android");
    }

    /**
     * Null-safe; needs both https and an exact host match, so http on the same host, or a
     * subdomain, is not local.
     */
    private static boolean isLocal(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost());
    }

    /**
     * Maps a request path to a bundled asset by dropping the leading slash: /js/app.js opens
     * js/app.js and /songs/ opens songs/index.html. A path that is null or relative, or that
     * contains "..", a NUL character or a backslash, gets a 404 before the asset manager is used.
     */
    private WebResourceResponse asset(String requested) {
        if (requested == null || !requested.startsWith("/") || requested.contains("..")
                || requested.indexOf(0) >= 0 || requested.contains("\\")) {
            return text(404, "File not found");
        }
        String path = requested.endsWith("/") ? requested + "index.html" : requested;
        try {
            InputStream input = getAssets().open(path.substring(1));
            // The suffix checks override the guess for common web formats, anything still unknown
            // is served as octet-stream, and only text/ types get a UTF-8 charset.
            String type = URLConnection.guessContentTypeFromName(path);
            if (path.endsWith(".js") || path.endsWith(".mjs")) type = "text/javascript";
            else if (path.endsWith(".css")) type = "text/css";
            else if (path.endsWith(".html")) type = "text/html";
            else if (path.endsWith(".json")) type = "application/json";
            else if (path.endsWith(".svg")) type = "image/svg+xml";
            else if (path.endsWith(".wav")) type = "audio/wav";
            else if (path.endsWith(".webp")) type = "image/webp";
            if (type == null) type = "application/octet-stream";
            WebResourceResponse response = new WebResourceResponse(type,
                    type.startsWith("text/") ? "UTF-8" : null, input);
            Map<String, String> headers = new HashMap<>();
            // Always revalidate bundled assets.
            headers.put("Cache-Control", "no-cache");
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException e) {
            return text(404, "File not found");
        }
    }

    /**
     * Any code other than 404 gets the reason phrase "Forbidden", so text(403, ...) is answered as
     * 403 Forbidden with the message as its body.
     */
    private static WebResourceResponse text(int code, String message) {
        return new WebResourceResponse("text/plain", "UTF-8", code,
                code == 404 ? "Not Found" : "Forbidden",
                new HashMap<>(), new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Fire-and-forget: the script is dropped before onPageFinished, after onDestroy, or while
     * finishing, so callers can't rely on delivery. Callers off the main thread post here through
     * ui.
     */
    private void js(String script) {
        if (web != null && loaded && !isFinishing()) web.evaluateJavascript(script, null);
    }

    /**
     * Turns HTML accept values into MIME types for the document picker. Each entry may hold
     * several comma-separated types. Anything mentioning midi expands to four MIDI types, other
     * extensions are guessed from a file name, and plain types pass through lowercased. For
     * example {".mid, audio/wav"} gives audio/midi, audio/x-midi, audio/sp-midi,
     * application/x-midi, audio/wav. The LinkedHashSet drops duplicates but keeps first-seen
     * order.
     */
    private static String[] mimeTypes(String[] accepts) {
        Set<String> unique = new LinkedHashSet<>();
        if (accepts != null) {
            for (String raw : accepts) {
                for (String part : raw.split(",")) {
                    String type = part.trim().toLowerCase();
                    if (type.isEmpty()) continue;
                    if (type.equals(".mid") || type.equals(".midi") || type.contains("midi")) {
                        unique.add("audio/midi");
                        unique.add("audio/x-midi");
                        unique.add("audio/sp-midi");
                        unique.add("application/x-midi");
                    } else if (type.startsWith(".")) {
                        // Prefixing "f" turns the extension into a file name for the guesser;
                        // extensions it doesn't know return null and are left out.
                        String guessed = URLConnection.guessContentTypeFromName("f" + type);
                        if (guessed != null) unique.add(guessed);
                    } else {
                        unique.add(type);
                    }
                }
            }
        }
        if (unique.isEmpty()) unique.add("*/*");
        return unique.toArray(new String[0]);
    }

    /**
     * Takes micRequest and clears the field before answering, so a new request can be held
     * afterwards. It grants only when permission was given, the page is still local and the
     * activity isn't finishing. Otherwise it denies, and with nothing held it does nothing.
     */
    private void finishMicrophone(boolean granted) {
        PermissionRequest request = micRequest;
        micRequest = null;
        if (request == null) return;
        if (granted && trusted && !isFinishing()) request.grant(new String[]{
                PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        else request.deny();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // 74 is the code bluetoothMidi requests with. Every requested permission must be granted,
        // and an empty result array counts as refused. On success bluetoothMidi runs again and now
        // passes its permission check.
        if (request == 74) {
            boolean granted = results.length > 0;
            for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
            if (granted) bluetoothMidi();
            else new AlertDialog.Builder(this)
                    .setMessage("Bluetooth MIDI needs Nearby devices permission. You can still use USB MIDI.")
                    .setPositiveButton("OK", null).show();
        }
        // Only the first result is read because MIC_REQUEST asks for RECORD_AUDIO alone.
        if (request == MIC_REQUEST) finishMicrophone(results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The fileResult check ignores an open result that arrives after onDestroy has already
        // answered the callback.
        if (request == OPEN_REQUEST && fileResult != null) {
            ValueCallback<Uri[]> callback = fileResult;
            fileResult = null;
            List<Uri> selected = new ArrayList<>();
            if (result == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) for (int i = 0; i < clip.getItemCount(); i++)
                    selected.add(clip.getItemAt(i).getUri());
                else if (data.getData() != null) selected.add(data.getData());
            }
            List<Uri> readable = new ArrayList<>();
            for (Uri uri : selected) {
                if (uri == null || !"content".equals(uri.getScheme())) continue;
                readable.add(uri);
            }
            callback.onReceiveValue(readable.isEmpty() ? null : readable.toArray(new Uri[0]));
        } else if (request == SAVE_REQUEST) {
            byte[] bytes = pendingSave;
            pendingSave = null;
            // A cancelled picker leaves destination null, so the page gets false with no write
            // attempted.
            Uri destination = result == RESULT_OK && data != null ? data.getData() : null;
            boolean ok = false;
            if (bytes != null && destination != null) {
                // ok stays false if the resolver gives no stream or the write throws;
                // try-with-resources closes the stream either way.
                try (OutputStream output = getContentResolver().openOutputStream(destination)) {
                    if (output != null) {
                        output.write(bytes);
                        ok = true;
                    }
                } catch (IOException ignored) {
                }
            }
            // The && guard makes the call a no-op on a page that defines no __beatRoomSaved.
            js("window.__beatRoomSaved && window.__beatRoomSaved(" + ok + ")");
        }
    }

    /**
     * Creates one receiver per output port, each with its own parser and buffer. Each onSend
     * resets the buffer, feeds the raw bytes to the parser, and the parser callback appends one
     * [status,d1,d2] triple per message, so two messages become [[s,a,b],[s,c,d]]. That array is
     * posted to the page in one script call.
     */
    private MidiReceiver newMidiReceiver() {
        StringBuilder packets = new StringBuilder();
        MidiStreamParser parser = new MidiStreamParser((status, d1, d2) -> {
            if (packets.length() > 0) packets.append(',');
            packets.append('[').append(status).append(',').append(d1).append(',').append(d2).append(']');
        });
        return new MidiReceiver() {
            @Override
            public synchronized void onSend(byte[] bytes, int offset, int count, long stamp) {
                packets.setLength(0);
                parser.send(bytes, offset, count);
                // Input that yielded no complete message posts nothing.
                if (packets.length() == 0) return;
                final String script = "window.__beatRoomMidiBatch && window.__beatRoomMidiBatch([" + packets + "])";
                // Captured on the receiving thread; if midiDisconnect runs before the posted
                // runnable, the batch is dropped.
                int generation = midiGeneration;
                ui.post(() -> {
                    if (generation == midiGeneration) js(script);
                });
            }
        };
    }

    /**
     * Opens every current MIDI device and registers, once, a callback that opens devices added
     * later and tears down removed ones. Without MIDI support or the service it only publishes the
     * current name list, so the page always gets an answer. Repeat calls are harmless: the
     * callback is registered only once, and openMidi skips known or in-flight devices.
     */
    private void midiConnect() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            publishMidiDevices();
            return;
        }
        if (midi == null) midi = (MidiManager) getSystemService(MIDI_SERVICE);
        if (midi == null) {
            publishMidiDevices();
            return;
        }
        if (midiCallback == null) {
            midiCallback = new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo info) {
                    openMidi(info);
                }

                @Override
                public void onDeviceRemoved(MidiDeviceInfo info) {
                    // Removing the name first lets the device be opened again if it comes back.
                    midiNames.remove(info.getId());
                    // Iterates over a copy because matching devices are removed from midiDevices
                    // inside the loop.
                    for (MidiDevice device : new ArrayList<>(midiDevices)) {
                        if (device.getInfo().getId() == info.getId()) {
                            try { device.close(); } catch (IOException ignored) {}
                            midiDevices.remove(device);
                        }
                    }
                    // Silence any notes still held by the removed device.
                    js("window.__beatRoomMidiPanic && window.__beatRoomMidiPanic()");
                    publishMidiDevices();
                }
            };
            // Passing ui delivers add and remove events on the main thread, where the MIDI lists
            // are changed.
            midi.registerDeviceCallback(midiCallback, ui);
        }
        for (MidiDeviceInfo info : midi.getDevices()) openMidi(info);
        publishMidiDevices();
    }

    /**
     * Opens a device with output ports unless it is already opened or being opened. The open
     * finishes asynchronously on the main thread. If the activity is finishing or the generation
     * changed meanwhile, the device is closed unused. Otherwise a fresh receiver is connected to
     * every output port, and a name is recorded and published, falling back from device name to
     * product name to "MIDI keyboard".
     */
    private void openMidi(MidiDeviceInfo info) {
        if (info.getOutputPortCount() == 0 || midiNames.containsKey(info.getId())
                || midiOpening.contains(info.getId())) return;
        midiOpening.add(info.getId());
        int generation = midiGeneration;
        midi.openDevice(info, device -> {
            midiOpening.remove(info.getId());
            // A failed open only clears the in-flight mark, so the next connect or add event can
            // retry it.
            if (device == null) return;
            if (isFinishing() || generation != midiGeneration) {
                try { device.close(); } catch (IOException ignored) {}
                return;
            }
            midiDevices.add(device);
            for (int port = 0; port < info.getOutputPortCount(); port++) {
                MidiOutputPort output = device.openOutputPort(port);
                if (output != null) {
                    output.connect(newMidiReceiver());
                    midiPorts.add(output);
                }
            }
            Bundle props = info.getProperties();
            String name = props.getString(MidiDeviceInfo.PROPERTY_NAME);
            if (name == null) name = props.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
            midiNames.put(info.getId(), name == null ? "MIDI keyboard" : name);
            publishMidiDevices();
        }, ui);
    }

    /**
     * Copies the names into a JSON array now and posts the script, so the page gets the list as of
     * this call, e.g. ["MIDI keyboard"]. HashMap order means names don't follow open order.
     */
    private void publishMidiDevices() {
        JSONArray names = new JSONArray();
        for (String name : midiNames.values()) names.put(name);
        ui.post(() -> js("window.__beatRoomMidiDevices && window.__beatRoomMidiDevices("
                + names + ")"));
    }

    /**
     * Bumps the generation first so in-flight opens and queued batches from the old session are
     * discarded. Then it ends any Bluetooth scan and dialog, closes ports before their devices,
     * clears all bookkeeping and unregisters the callback, so a later midiConnect starts fresh.
     */
    private void midiDisconnect() {
        midiGeneration++;
        stopBleScan();
        if (bleDialog != null) bleDialog.dismiss();
        bleOpening.clear();
        for (MidiOutputPort port : midiPorts) {
            try { port.close(); } catch (IOException ignored) {}
        }
        midiPorts.clear();
        for (MidiDevice device : midiDevices) {
            try { device.close(); } catch (IOException ignored) {}
        }
        midiDevices.clear();
        midiNames.clear();
        midiOpening.clear();
        if (midi != null && midiCallback != null) midi.unregisterDeviceCallback(midiCallback);
        midiCallback = null;
    }

    /**
     * Can be called repeatedly; a null bleCallback is also how result runnables and the timeout
     * tell that the scan is over. A SecurityException from stopScan is ignored so the fields are
     * always cleared.
     */
    private void stopBleScan() {
        if (bleScanner != null && bleCallback != null) {
            try { bleScanner.stopScan(bleCallback); } catch (SecurityException ignored) {}
        }
        bleCallback = null;
        bleScanner = null;
    }

    /**
     * Checks the Bluetooth permissions for the running API level: scan and connect from 31, fine
     * location before. If any is missing it asks for all of them under code 74 and returns. It
     * then connects MIDI, checks Bluetooth is on, and shows a picker filled by a low-latency LE
     * scan filtered on one service UUID. The scan stops after 8 seconds, on dismiss, or when a row
     * is picked.
     */
    @SuppressLint("MissingPermission")
    private void bluetoothMidi() {
        String[] needed = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : needed) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(needed, 74);
                return;
            }
        }
        midiConnect();
        // Bluetooth devices are opened through MidiManager, so without it there is nothing to do.
        if (midi == null) return;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetooth = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetooth == null || !bluetooth.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setMessage("Turn on Bluetooth in Android settings, then try Bluetooth MIDI again.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        stopBleScan();
        // Emptied per scan so bleFound stays aligned with the new dialog's adapter rows.
        bleFound.clear();
        ArrayAdapter<String> labels = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        bleDialog = new AlertDialog.Builder(this)
                .setTitle("Bluetooth MIDI · searching…")
                .setAdapter(labels, (dialog, index) -> {
                    // The clicked row's index matches bleFound because onScanResult adds to both
                    // together.
                    BluetoothDevice device = bleFound.get(index);
                    stopBleScan();
                    String address = device.getAddress();
                    // add returns false when this address is already being opened, so a second tap
                    // is ignored.
                    if (!bleOpening.add(address)) return;
                    int generation = midiGeneration;
                    // Report failures to open the device instead of crashing.
                    try {
                        midi.openBluetoothDevice(device, opened -> {
                            bleOpening.remove(address);
                            if (opened == null) {
                                if (!isFinishing()) new AlertDialog.Builder(this)
                                        .setMessage("Could not connect this MIDI device. Wake it and try again.")
                                        .setPositiveButton("OK", null).show();
                                return;
                            }
                            // A device that opened after a disconnect or during finishing is
                            // closed rather than kept.
                            if (isFinishing() || generation != midiGeneration) {
                                try { opened.close(); } catch (IOException ignored) {}
                                return;
                            }
                            midiDevices.add(opened);
                            openMidi(opened.getInfo());
                        }, ui);
                    } catch (SecurityException | IllegalArgumentException denied) {
                        bleOpening.remove(address);
                        new AlertDialog.Builder(this)
                                .setMessage("Bluetooth MIDI is unavailable. Check Nearby devices permission and try again.")
                                .setPositiveButton("OK", null).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        // Any dismissal, whether Cancel, back or a pick, ends the scan.
        bleDialog.setOnDismissListener(dialog -> stopBleScan());
        bleDialog.show();
        bleScanner = bluetooth.getBluetoothLeScanner();
        bleCallback = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult result) {
                ui.post(() -> {
                    BluetoothDevice device = result.getDevice();
                    // A null bleCallback means the scan has stopped, so late results are dropped;
                    // the contains check skips a device seen before in this scan.
                    if (bleCallback == null || bleFound.contains(device)) return;
                    bleFound.add(device);
                    // Results without an advertised name are labeled with the device address.
                    String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                    labels.add(name == null ? "MIDI device " + device.getAddress() : name);
                });
            }

            @Override
            public void onScanFailed(int error) {
                ui.post(() -> {
                    stopBleScan();
                    if (bleDialog != null) bleDialog.setTitle("Scan failed · try again");
                });
            }
        };
        try {
            // Without a scanner the dialog stays open with a title saying so, and no scan or
            // timeout is started.
            if (bleScanner == null) {
                stopBleScan();
                bleDialog.setTitle("Bluetooth scanner unavailable");
                return;
            }
            ScanFilter midiService = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700"))
                    .build();
            bleScanner.startScan(Collections.singletonList(midiService),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), bleCallback);
        } catch (SecurityException | IllegalStateException scanBlocked) {
            // The system can refuse the scan; report it and keep the app running.
            stopBleScan();
            bleDialog.setTitle("Bluetooth unavailable · check settings");
            return;
        }
        // The timeout acts only if this exact callback is still current, so a stop or a newer scan
        // disarms an older timer. After 8000 ms the title says whether anything was found.
        ScanCallback scanning = bleCallback;
        ui.postDelayed(() -> {
            if (bleCallback != scanning) return;
            stopBleScan();
            if (bleDialog != null) bleDialog.setTitle(bleFound.isEmpty()
                    ? "No MIDI devices · wake device and retry" : "Choose MIDI keyboard");
        }, 8000L);
    }

    /**
     * Ends any scan and asks the page to release held notes before the WebView may be paused.
     * pauseTimers applies to all WebViews in the process, and onResume undoes it.
     */
    @Override
    protected void onPause() {
        stopBleScan();
        js("window.__beatRoomMidiPanic && window.__beatRoomMidiPanic()");
        // Keep the WebView running while a file picker, save or microphone
        // request is still pending.
        if (web != null && fileResult == null && pendingSave == null && micRequest == null) {
            web.onPause();
            web.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            web.resumeTimers();
            web.onResume();
        }
    }

    /**
     * Settles everything still outstanding: denies a held microphone request and answers an open
     * chooser with null. Then it releases MIDI and detaches and destroys the WebView. Nulling web
     * makes later js() calls no-ops.
     */
    @Override
    protected void onDestroy() {
        finishMicrophone(false);
        if (fileResult != null) {
            fileResult.onReceiveValue(null);
            fileResult = null;
        }
        midiDisconnect();
        if (web != null) {
            web.removeJavascriptInterface("BeatRoomAndroid");
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!loaded || web == null) {
            super.onBackPressed();
            return;
        }
        web.evaluateJavascript("Boolean(window.BeatRoom && window.BeatRoom.back())", value -> {
            if (!"true".equals(value)) confirmExit();
        });
    }

    /**
     * Only Exit calls finish(); Stay just closes the dialog.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setTitle("Leave Beat Room?")
                .setMessage("Your songs, samples and settings stay saved on this phone.")
                .setPositiveButton("Exit", (dialog, which) -> finish())
                .setNegativeButton("Stay", null)
                .show();
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each checks `trusted` and
     * then posts its work to the main thread through ui.
     */
    private final class Bridge {
        @JavascriptInterface
        public String version() { return BuildConfig.VERSION_NAME; }

        @JavascriptInterface
        public void leaveTitle() {
            if (trusted) ui.post(MainActivity.this::confirmExit);
        }

        @JavascriptInterface
        public void midiConnect() { if (trusted) ui.post(MainActivity.this::midiConnect); }

        @JavascriptInterface
        public void midiDisconnect() { if (trusted) ui.post(MainActivity.this::midiDisconnect); }

        @JavascriptInterface
        public void midiBluetooth() { if (trusted) ui.post(MainActivity.this::bluetoothMidi); }

        @JavascriptInterface
        public void saveFile(String name, String mime, String base64) {
            if (!trusted) return;
            final byte[] bytes;
            try {
                bytes = Base64.decode(base64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                ui.post(() -> js("window.__beatRoomSaved && window.__beatRoomSaved(false)"));
                return;
            }
            ui.post(() -> {
                pendingSave = bytes;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                intent.putExtra(Intent.EXTRA_TITLE, name);
                try {
                    startActivityForResult(intent, SAVE_REQUEST);
                } catch (ActivityNotFoundException e) {
                    pendingSave = null;
                    js("window.__beatRoomSaved && window.__beatRoomSaved(false)");
                }
            });
        }
    }
}
