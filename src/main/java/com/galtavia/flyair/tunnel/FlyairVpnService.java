/*
 * Runs the device VPN: a start intent reads the stored JSON configuration, builds a tun interface
 * from its MTU and DNS settings, creates and starts a native core through NativeCore, and hands
 * the interface to a TunnelSession whose reader and writer threads move packets. Other intents
 * stop the tunnel or reload it, either in place through the core or by a full rebuild when the
 * interface settings changed, and report the outcome through a ResultReceiver. ConfigStore records
 * the desired state and the phase for other components, while a TrafficTicker on the main thread
 * polls the core's counters to refresh the foreground notification. startTunnel and stopTunnel
 * share the coreHandle, tunInterface and tunnelSession fields, and a zero handle or null interface
 * means nothing is running.
 */
package com.galtavia.flyair.tunnel;

import runnables.TrafficTicker;

import intents.IntentExtras;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import com.galtavia.flyair.R;

import app.tunnel.ConfigStore;
import app.tunnel.DesiredState;
import app.tunnel.ErrorCallback;
import app.tunnel.NetworkSettings;
import app.tunnel.NotificationTraffic;
import app.tunnel.TunnelPhase;
import app.tunnel.TunnelSession;

import androidx.core.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class FlyairVpnService extends VpnService {

    /**
     * Static and volatile so other components and threads can see whether an instance exists; set
     * in onCreate and cleared in onDestroy.
     */
    public static volatile boolean serviceAlive;

    /**
     * Static copy of the live core handle for code outside this instance; stopTunnel clears it
     * only if it still holds the handle being destroyed.
     */
    public static volatile long activeCoreHandle;

    public ConfigStore configStore;

    public ParcelFileDescriptor tunInterface;

    /**
     * Zero means no core exists; startTunnel sets it before initialize so that a failed start can
     * still be destroyed by stopTunnel.
     */
    public long coreHandle;

    public TunnelSession tunnelSession;

    /**
     * True only while the traffic ticker has been posted after a successful start; stopTunnel sets
     * it false before removing the ticker.
     */
    public boolean trafficUpdatesEnabled;

    /**
     * Title shown on the notification; null falls back to the default title string.
     */
    public String outboundName;

    /**
     * Settings the live interface was built with; a reload compares freshly parsed settings
     * against these to decide between an in-place reload and a rebuild.
     */
    public NetworkSettings networkSettings;

    /**
     * Last sample shown in the notification, so updateTraffic can skip identical ones; reset to
     * null on start and stop so the first sample afterwards is always shown.
     */
    public NotificationTraffic lastTraffic;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final TrafficTicker trafficTicker = new TrafficTicker(this);

    /**
     * Formats a count with binary units to one decimal place, e.g. 512 gives "512 B", 1536 gives
     * "1.5 KB" and 1048576 gives "1.0 MB"; values are never scaled past TB because the index stops
     * at 3.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double unit = 1024;
        double value = bytes / unit;
        String[] units = {"KB", "MB", "GB", "TB"};
        int index = 0;
        while (value >= 1024.0d && index < 3) {
            value /= unit;
            index++;
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.ROOT, "%.1f %s", value, units[index]);
    }

    public static boolean isIpv4Address(String address) {
        String separator = ".";
        int index = address.indexOf(separator, 0);
        List<String> parts;
        // Splits on literal dots while keeping empty pieces, including a trailing one, so
        // "1.2.3.4." becomes five parts and is rejected.
        if (index != -1) {
            ArrayList<String> pieces = new ArrayList<>(10);
            parts = pieces;
            int start = 0;
            do {
                pieces.add(address.subSequence(start, index).toString());
                start = separator.length() + index;
                index = address.indexOf(separator, start);
            } while (index != -1);
            pieces.add(address.subSequence(start, address.length()).toString());
        } else {
            parts = Collections.singletonList(address.toString());
        }
        if (parts.size() == 4) {
            if (!parts.isEmpty()) {
                for (String part : parts) {
                    if (part.length() > 0) {
                        for (int i = 0; i < part.length(); i++) {
                            if (!Character.isDigit(part.charAt(i))) {
                                return false;
                            }
                        }
                        IntProgression octetRange = new IntRange(0, 255);
                        int length = part.length();
                        // Parses the part as a signed decimal int; null when it is malformed or overflows.
                        Integer octet;
                        // The parse accumulates the value as a negative number so the most
                        // negative int fits, then flips the sign at the end; "255" goes 0, -2,
                        // -25, -255 and yields 255.
                        parsed: {
                            invalid: {
                                if (length != 0) {
                                    char first = part.charAt(0);
                                    int limit = -Integer.MAX_VALUE;
                                    int position;
                                    boolean negative;
                                    if (first < '0') {
                                        if (length == 1) {
                                            break invalid;
                                        }
                                        if (first == '+') {
                                            position = 1;
                                            negative = false;
                                        } else {
                                            if (first != '-') {
                                                break invalid;
                                            }
                                            limit = Integer.MIN_VALUE;
                                            position = 1;
                                            negative = true;
                                        }
                                    } else {
                                        position = 0;
                                        negative = false;
                                    }
                                    int result = 0;
                                    // Starts as a coarse guard; the first time the running value
                                    // drops below it, it is replaced by limit / 10 and checked
                                    // again, so an overflow is caught before the multiply by ten.
                                    int multiplyLimit = -59652323;
                                    while (true) {
                                        if (position >= length) {
                                            if (negative) {
                                                octet = result;
                                                break parsed;
                                            }
                                            octet = -result;
                                            break parsed;
                                        }
                                        int digit = Character.digit(part.charAt(position), 10);
                                        if (digit < 0) {
                                            break;
                                        }
                                        if (result < multiplyLimit) {
                                            if (multiplyLimit != -59652323) {
                                                break;
                                            }
                                            multiplyLimit = limit / 10;
                                            if (result < multiplyLimit) {
                                                break;
                                            }
                                        }
                                        int multiplied = result * 10;
                                        // Ensures result * 10 - digit stays at or above the limit;
                                        // otherwise the text is out of int range and the part is
                                        // treated as invalid.
                                        if (multiplied < limit + digit) {
                                            break;
                                        }
                                        result = multiplied - digit;
                                        position++;
                                    }
                                }
                            }
                            // Reached through the invalid label or a break out of the digit loop,
                            // both meaning the text is not a valid int.
                            octet = null;
                        }
                        if (octet != null) {
                            int value = octet;
                            if (octetRange.getFirst() <= value && value <= octetRange.getLast()) {
                                continue;
                            }
                        }
                        return false;
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads core_settings from the configuration JSON and keeps defaults for anything missing or
     * invalid; a JSON parse error is rethrown unchecked through sneakyThrow.
     */
    public static NetworkSettings parseNetworkSettings(byte[] configuration) {
        try {
            JSONObject coreSettings = new JSONObject(new String(configuration, StandardCharsets.UTF_8)).optJSONObject("core_settings");
            int mtu = 1500;
            if (coreSettings != null) {
                int configuredMtu = coreSettings.optInt("tun_mtu", 1500);
                // Only 1280 to 1500 inclusive is taken, so tun_mtu 9000 or 1000 leaves the default
                // 1500 and 1400 is kept.
                if (1280 <= configuredMtu && configuredMtu < 1501) {
                    mtu = configuredMtu;
                }
            }
            String dnsServer = "119.29.29.29";
            if (coreSettings != null) {
                String configuredDns = coreSettings.optString("dns_server", "119.29.29.29");
                if (configuredDns != null) {
                    String trimmedDns = StringsKt.trim(configuredDns).toString();
                    if (trimmedDns != null) {
                        // A dns_server that is not a plain IPv4 address after trimming is
                        // discarded and the default primary server stays.
                        if (!isIpv4Address(trimmedDns)) {
                            trimmedDns = null;
                        }
                        if (trimmedDns != null) {
                            dnsServer = trimmedDns;
                        }
                    }
                }
            }
            ArrayList<String> dnsServers = new ArrayList<>(10);
            dnsServers.add(dnsServer);
            JSONArray fallbackServers;
            if (coreSettings != null) {
                fallbackServers = coreSettings.optJSONArray("fallback_dns_servers");
            } else {
                fallbackServers = null;
            }
            if (fallbackServers != null) {
                // At most the first three array entries are looked at, so the list holds at most
                // four servers with the primary always first.
                int count = Math.min(fallbackServers.length(), 3);
                for (int i = 0; i < count; i++) {
                    String fallback = fallbackServers.optString(i);
                    String trimmedFallback = StringsKt.trim(fallback).toString();
                    if (!isIpv4Address(trimmedFallback)) {
                        trimmedFallback = null;
                    }
                    // Invalid and duplicate entries are dropped, so a fallback equal to the
                    // primary is not added twice.
                    if (trimmedFallback != null && !dnsServers.contains(trimmedFallback)) {
                        dnsServers.add(trimmedFallback);
                    }
                }
            }
            return new NetworkSettings(mtu, Collections.unmodifiableList(dnsServers));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the foreground notification on the channel created in onCreate; a null traffic sample
     * shows the waiting text, otherwise the collapsed text shows speeds and the expanded text adds
     * totals.
     */
    public final Notification buildNotification(NotificationTraffic traffic) {
        Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE is needed on newer Android versions; with no launch intent the
        // notification simply has no tap action.
        PendingIntent contentIntent = launchIntentForPackage != null ? PendingIntent.getActivity(this, 0, launchIntentForPackage, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "flyair-vpn");
        builder.setSmallIcon(getApplicationInfo().icon);
        String title = this.outboundName;
        if (title == null) {
            title = getString(R.string.notification_default_title);
        }
        builder.setContentTitle(title);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setSilent(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        if (traffic == null) {
            builder.setContentText(getString(R.string.notification_waiting));
        } else {
            String speed = getString(R.string.notification_speed, formatBytes(traffic.uploadSpeed), formatBytes(traffic.downloadSpeed));
            String total = getString(R.string.notification_totals, formatBytes(traffic.uploadBytes), formatBytes(traffic.downloadBytes));
            builder.setContentText(speed);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(speed + "\n" + total);
            builder.setStyle(style);
        }
        return builder.build();
    }

    /**
     * Tears the tunnel down in reverse order of startTunnel and tolerates partial state, so it
     * also cleans up a failed start; a second call finds every field cleared and does nothing.
     */
    public final void stopTunnel() {
        try {
            // Traffic polling is stopped first so the ticker does not query a core that is about
            // to be stopped.
            this.trafficUpdatesEnabled = false;
            this.lastTraffic = null;
            this.mainHandler.removeCallbacks(this.trafficTicker);
            // The session is detached before shutdown so no other path reuses it while its threads
            // are being stopped.
            TunnelSession session = this.tunnelSession;
            this.tunnelSession = null;
            if (session != null) {
                session.running.set(false);
                session.readerThread.interrupt();
                session.writerThread.interrupt();
            }
            long handle = this.coreHandle;
            if (handle != 0L) {
                NativeCore.INSTANCE.stop(handle);
            }
            ParcelFileDescriptor descriptor = this.tunInterface;
            if (descriptor != null) {
                descriptor.close();
            }
            this.tunInterface = null;
            // Each join waits at most two seconds; an interrupt during the wait restores the
            // thread's interrupt flag instead of dropping it.
            if (session != null) {
                try {
                    session.readerThread.join(2000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                try {
                    session.writerThread.join(2000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The core is destroyed only after the packet threads were joined, since those threads
            // were given this handle.
            if (handle != 0L) {
                NativeCore.INSTANCE.destroy(handle);
                this.coreHandle = 0L;
                if (activeCoreHandle == handle) {
                    activeCoreHandle = 0L;
                }
            }
            this.outboundName = null;
            this.networkSettings = null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Finds the first outbound whose id equals default_outbound and returns its label: localized
     * strings for direct and block types, otherwise its display_name, trimmed and cut to 80
     * characters.
     */
    public final String resolveOutboundName(byte[] configuration) {
        try {
            JSONObject root = new JSONObject(new String(configuration, StandardCharsets.UTF_8));
            String defaultOutbound = root.optString("default_outbound");
            JSONArray outbounds = root.optJSONArray("outbounds");
            if (outbounds != null) {
                int length = outbounds.length();
                for (int i = 0; i < length; i++) {
                    JSONObject outbound = outbounds.optJSONObject(i);
                    if (outbound == null || !outbound.optString("id").equals(defaultOutbound)) {
                        continue;
                    }
                    String type = outbound.optString("type");
                    String name;
                    if ("direct".equals(type)) {
                        name = getString(R.string.outbound_direct);
                    } else if ("block".equals(type)) {
                        name = getString(R.string.outbound_block);
                    } else {
                        name = outbound.optString("display_name");
                    }
                    String trimmed = StringsKt.trim(name).toString();
                    String shortened = trimmed.substring(0, Math.min(80, trimmed.length()));
                    // A blank label ends the search, so the method returns null and the
                    // notification uses its default title.
                    if (shortened.length() == 0) {
                        break;
                    }
                    return shortened;
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns true when a tunnel is running afterwards; an already running one is left untouched,
     * while a failure at any step cleans up, records the error phase and removes the foreground
     * notification.
     */
    public final boolean startTunnel() {
        if (this.coreHandle != 0L && this.tunInterface != null) {
            return true;
        }
        this.configStore.setPhase(TunnelPhase.CONNECTING, null);
        Throwable failure = null;
        try {
            byte[] configuration = this.configStore.readConfiguration();
            if (configuration == null) {
                throw new FileNotFoundException("configuration-v1.json");
            }
            NetworkSettings settings = parseNetworkSettings(configuration);
            this.outboundName = resolveOutboundName(configuration);
            NativeCore nativeCore = NativeCore.INSTANCE;
            // A core older than FFI version 3 is refused before any handle is allocated.
            if (nativeCore.ffiApiVersion() < 3) {
                throw new IllegalStateException("Unsupported core FFI version");
            }
            long handle = nativeCore.create();
            if (handle == 0L) {
                throw new IllegalStateException("Unable to allocate the core runtime");
            }
            // Stored before initialize so any later failure reaches stopTunnel with the handle to
            // stop and destroy.
            this.coreHandle = handle;
            activeCoreHandle = handle;
            if (nativeCore.initialize(handle, configuration) != 0) {
                throw new IllegalStateException("Unable to initialize the core runtime");
            }
            // The interface takes a single /32 address, routes all IPv4 traffic, and excludes this
            // app's own package so its traffic bypasses the tunnel.
            VpnService.Builder builder = new VpnService.Builder().setSession(getString(R.string.vpn_session_name)).setMtu(settings.mtu)
                    .addAddress("198.18.0.1", 32).addRoute("0.0.0.0", 0).addDisallowedApplication(getPackageName());
            for (String dnsServer : settings.dnsServers) {
                builder.addDnsServer(dnsServer);
            }
            // establish returns null when the app is not prepared for VPN use, which is treated as
            // a failed start.
            if ((this.tunInterface = builder.establish()) == null) {
                throw new IllegalStateException("Unable to establish the VPN interface");
            }
            this.networkSettings = settings;
            if (NativeCore.INSTANCE.start(handle) != 0) {
                throw new IllegalStateException("Unable to start the core runtime");
            }
            ParcelFileDescriptor descriptor = this.tunInterface;
            if (descriptor == null) {
                throw new IllegalStateException("Required value was null.");
            }
            ErrorCallback errorCallback = new ErrorCallback(this, handle);
            TunnelSession session = new TunnelSession(handle, descriptor, errorCallback);
            this.tunnelSession = session;
            // The running flag must go from false to true exactly once before the threads start;
            // stopTunnel later sets it false to end the loops.
            if (!session.running.compareAndSet(false, true)) {
                throw new IllegalStateException("Packet loop already started");
            }
            session.readerThread.start();
            session.writerThread.start();
            this.configStore.setDesiredState(DesiredState.RUNNING);
            this.configStore.setPhase(TunnelPhase.RUNNING, null);
            this.trafficUpdatesEnabled = true;
            this.lastTraffic = null;
            // Removing before posting keeps a single ticker in the handler queue even if one was
            // left pending.
            this.mainHandler.removeCallbacks(this.trafficTicker);
            this.mainHandler.post(this.trafficTicker);
        } catch (Throwable e) {
            failure = e;
        }
        if (failure != null) {
            stopTunnel();
            this.configStore.setPhase(TunnelPhase.ERROR, "start_failed");
            // The notification is dismissed too.
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        return failure == null;
    }

    /**
     * Unlike stopTunnel, this also records STOPPED as both the desired state and the phase and
     * removes the foreground notification.
     */
    public final void stopVpn() {
        stopTunnel();
        this.configStore.setDesiredState(DesiredState.STOPPED);
        this.configStore.setPhase(TunnelPhase.STOPPED, null);
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * Reads the core's traffic JSON, clamps negative counters to zero, and reposts the
     * notification only when the sample changed or forceNotify is set; returns null when there is
     * no core, no data or unparseable data.
     */
    public final NotificationTraffic updateTraffic(boolean forceNotify) {
        long handle = this.coreHandle;
        if (handle != 0L) {
            NotificationTraffic traffic;
            try {
                byte[] trafficJson = NativeCore.INSTANCE.trafficJson(handle);
                if (trafficJson == null) {
                    traffic = null;
                } else {
                    JSONObject jsonObject = new JSONObject(new String(trafficJson, StandardCharsets.UTF_8));
                    traffic = new NotificationTraffic(Math.max(0L, jsonObject.optLong("upload_bytes")), Math.max(0L, jsonObject.optLong("download_bytes")), Math.max(0L, jsonObject.optLong("upload_speed_bps")), Math.max(0L, jsonObject.optLong("download_speed_bps")));
                }
            } catch (Throwable e) {
                traffic = null;
            }
            if (traffic != null) {
                if (forceNotify || !traffic.equals(this.lastTraffic)) {
                    // Posting under id 1001, the same id given to startForeground, replaces the
                    // existing foreground notification rather than adding another.
                    getSystemService(NotificationManager.class).notify(1001, buildNotification(traffic));
                    this.lastTraffic = traffic;
                }
                return traffic;
            }
        }
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        serviceAlive = true;
        this.configStore = new ConfigStore(this);
        // Low importance, so updates make no sound.
        NotificationChannel notificationChannel = new NotificationChannel("flyair-vpn", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
    }

    @Override
    public final void onDestroy() {
        stopTunnel();
        // A stored ERROR phase is kept so the failure reason outlives the service; any other phase
        // becomes STOPPED.
        if (this.configStore.loadStoredStatus().getState() != TunnelPhase.ERROR) {
            this.configStore.setPhase(TunnelPhase.STOPPED, null);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        serviceAlive = false;
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        this.configStore.setDesiredState(DesiredState.STOPPED);
        stopVpn();
        stopSelf();
        super.onRevoke();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // A null intent, as when the system restarts the service, carries no action and so changes
        // nothing.
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        if (action != null) {
            switch (action) {
                case "com.example.flyair.action.STOP_VPN":
                    stopVpn();
                    stopSelf();
                    return START_NOT_STICKY;
                // Reload only works on a running tunnel; result code 1 means success and 0
                // failure.
                case "com.example.flyair.action.RELOAD_VPN": {
                    String reloadedName;
                    int resultCode;
                    if (this.coreHandle != 0L && this.tunInterface != null) {
                        reloadedName = null;
                        boolean reloaded;
                        try {
                            byte[] configuration = this.configStore.readConfiguration();
                            if (configuration == null) {
                                throw new FileNotFoundException("configuration-v1.json");
                            }
                            NetworkSettings settings = parseNetworkSettings(configuration);
                            reloadedName = resolveOutboundName(configuration);
                            // Changed MTU or DNS servers cannot be applied to an existing
                            // interface, so the whole tunnel is rebuilt; equal settings only
                            // reload the core with the new configuration.
                            if (!settings.equals(this.networkSettings)) {
                                // Interface settings changed: the tunnel has to be rebuilt.
                                stopTunnel();
                                if (!startTunnel()) {
                                    throw new IllegalStateException("Check failed.");
                                }
                            } else if (NativeCore.INSTANCE.reload(this.coreHandle, configuration) != 0) {
                                throw new IllegalStateException("Check failed.");
                            }
                            reloaded = true;
                        } catch (Throwable e) {
                            reloaded = false;
                        }
                        resultCode = reloaded ? 1 : 0;
                    } else {
                        reloadedName = null;
                        resultCode = 0;
                    }
                    TunnelPhase phase = TunnelPhase.RUNNING;
                    // On failure the phase stays RUNNING with reason reload_failed if the tunnel
                    // survived, and becomes ERROR if it did not, for example when a rebuild
                    // failed.
                    if (resultCode != 0) {
                        this.outboundName = reloadedName;
                        this.configStore.setPhase(phase, null);
                        // Forced so the notification shows the new outbound name even when the
                        // traffic sample is unchanged.
                        updateTraffic(true);
                    } else {
                        if (this.coreHandle == 0L || this.tunInterface == null) {
                            phase = TunnelPhase.ERROR;
                        }
                        this.configStore.setPhase(phase, "reload_failed");
                    }
                    ResultReceiver resultReceiver;
                    // From Android 13 the type-checked lookup goes through IntentExtras; older
                    // versions use the untyped getter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        resultReceiver = IntentExtras.getReloadResultReceiver(intent);
                    } else {
                        resultReceiver = intent.getParcelableExtra("com.example.flyair.extra.RELOAD_RESULT");
                    }
                    if (resultReceiver != null) {
                        resultReceiver.send(resultCode, null);
                    }
                    // A reload that left no core, or that ran when nothing was running, ends the
                    // service.
                    if (this.coreHandle == 0L) {
                        stopSelf();
                    }
                    break;
                }
                case "com.example.flyair.action.START_VPN":
                    // Goes foreground before any slow work so the service satisfies Android's rule
                    // for services started in the foreground.
                    startForeground(1001, buildNotification(null));
                    // A non-null intent from prepare means VPN permission has not been granted, so
                    // the service ends without starting.
                    if (VpnService.prepare(this) != null || !startTunnel()) {
                        stopSelf();
                    }
                    break;
                default:
                    break;
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Rethrows any throwable, checked ones included, without wrapping; it never returns, and the
     * RuntimeException return type lets callers write throw sneakyThrow(thrown).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
