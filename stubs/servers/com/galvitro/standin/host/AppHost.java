package com.galvitro.standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvitro.ThetaApplication;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.ThetaConnector;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.standin.StandInTls;
import com.galvitro.standin.ble.BleCameraStandIn;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.facebook.FacebookStandIn;
import com.galvitro.standin.twitter.TwitterStandIn;
import com.galvitro.standin.web.WebStandIn;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host on this machine: the part of a device that Robolectric leaves to its caller. It
 * runs inside a Robolectric test (the start command, com.galvitro.standin.host.Start, and the job
 * tests) and
 * <ul>
 * <li>starts the stand-ins it is given on their fixed ports (a camera always) and makes the JVM
 * trust the HTTPS stand-ins' certificate; a camera's Bluetooth LE side is brought in range;</li>
 * <li>prepares the phone: Wi-Fi on and joined to the camera's network (SSID {@link #SSID}, with no
 * Network objects, so camera requests take the default route to the stand-in), Bluetooth on and
 * no Bluetooth link kept from an earlier run (BleConnector's statics, as a new process has them),
 * every permission of the manifest granted, GPS on, a media store ({@link MediaStoreStandIn}); on
 * another network ({@link #joinWifi}) the camera answers the app's DNS-SD discovery;</li>
 * <li>launches an activity and then runs the main looper with the clock following real time,
 * starting the activities the app starts (one task: the previous screen is paused and stopped,
 * CLEAR_TOP and SINGLE_TOP are honoured, a finished screen is destroyed, its result is delivered to
 * the screen that asked for it, and the screen below comes back), the services the app starts
 * (one instance a service, destroyed by stopService or stopSelf) and the services it binds
 * (Robolectric's real bound services: the bound service's own onBind binder);</li>
 * <li>tells the foreground activity and what it shows.</li>
 * </ul>
 * Intents for other apps (browser, settings) are kept in {@link #outside()}, not run. A job test:
 * <pre>
 * AppHost host = AppHost.start();   // a THETA V camera without password; add new WebStandIn() ...
 * try {
 *     host.launch();                // TitleActivity
 *     host.runUntil(() -&gt; host.current() instanceof ShootingActivity, 20000);
 *     host.current().findViewById(R.id.btn_shutter).performClick();
 *     host.runUntil(() -&gt; host.current() instanceof CameraSphereViewActivity, 30000);
 * } finally {
 *     host.stop();
 * }
 * </pre>
 */
public final class AppHost {

    /** The camera's Wi-Fi network that the phone is joined to at first. */
    public static final String SSID = "THETAYL10010001.OSC";

    /** The name under which the camera announces itself on a network it joined (client mode). */
    public static final String CAMERA_SERVICE_NAME = "THETAYL10010001";

    private static final String OSC_SERVICE_TYPE = "_osc._tcp.";

    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

    /** A running screen: its controller, the intent that started it and who asked for a result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        boolean paused;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<Runnable> stops = new ArrayList<>();
    private final List<Screen> stack = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> outside = new ArrayList<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private CameraStandIn camera;
    private MediaStoreStandIn mediaStore;
    private int startId;
    private long clock;

    private AppHost() {
    }

    /**
     * Starts the given stand-ins (instances of CameraStandIn, WebStandIn, TwitterStandIn,
     * FacebookStandIn, and a BleCameraStandIn after its camera) on their fixed ports, a THETA V
     * camera without password when none is given, and prepares the phone.
     */
    public static AppHost start(Object... standIns) throws Exception {
        AppHost host = new AppHost();
        for (Object standIn : standIns) {
            host.startStandIn(standIn);
        }
        if (host.camera == null) {
            host.startStandIn(new CameraStandIn(ThetaController.THETA_V_MODEL_NAME,
                    CameraStandIn.DEFAULT_FIRMWARE_VERSION, null));
        }
        host.preparePhone();
        return host;
    }

    private void startStandIn(Object standIn) throws Exception {
        if (standIn instanceof CameraStandIn) {
            camera = (CameraStandIn) standIn;
            camera.start(CameraStandIn.DEFAULT_PORT);
            stops.add(camera::stop);
        } else if (standIn instanceof WebStandIn) {
            WebStandIn web = (WebStandIn) standIn;
            StandInTls.installTrust();
            web.start(WebStandIn.DEFAULT_PORT);
            stops.add(web::stop);
        } else if (standIn instanceof TwitterStandIn) {
            TwitterStandIn twitter = (TwitterStandIn) standIn;
            twitter.start(TwitterStandIn.DEFAULT_PORT);
            stops.add(twitter::stop);
        } else if (standIn instanceof FacebookStandIn) {
            FacebookStandIn facebook = (FacebookStandIn) standIn;
            StandInTls.installTrust();
            facebook.start(FacebookStandIn.DEFAULT_PORT);
            stops.add(facebook::stop);
        } else if (standIn instanceof BleCameraStandIn) {
            BleCameraStandIn ble = (BleCameraStandIn) standIn;
            ble.start();
            stops.add(ble::stop);
        } else {
            throw new IllegalArgumentException("not a stand-in: " + standIn);
        }
    }

    private void preparePhone() throws Exception {
        ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
        ThetaController.info = null;
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        joinWifi(SSID);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's Network cannot open a connection on the JVM: with none, the app's camera
        // requests take the default route.
        shadowOf(connectivity).clearAllNetworks();
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        for (String field : new String[]{"manager", "scanner", "bluetoothGatt"}) {
            ReflectionHelpers.setStaticField(BleConnector.class, field, null);
        }
        ReflectionHelpers.setStaticField(BleConnector.class, "bleConnectStatus", BleConnectStatus.UNCONNECTED);
        ReflectionHelpers.setStaticField(ThetaApplication.class, "thetaService", null);
        BleConnector.bleDataSendStatus = BleConnector.BleDataSendStatus.IDLE;
        shadowApp.grantPermissions(permissions);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The phone's data partition (Environment.getDataDirectory, whose free space the app
        // checks before a download) is the disk that holds the app's files, not a missing /data.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", app.getDataDir());
        mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
        System.setProperty(BIND_REAL_SERVICES, "true");
        clock = System.currentTimeMillis();
    }

    /**
     * Joins the phone to the Wi-Fi network of that SSID: the camera's own ({@link #SSID}) or
     * another one, on which the app sees the internet and the camera, joined as a client, answers
     * DNS-SD discovery of "_osc._tcp." as {@link #CAMERA_SERVICE_NAME} at 127.0.0.1.
     */
    public void joinWifi(String ssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /**
     * Launches the manifest's launcher activity, as the phone's launcher does.
     */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launch(intent);
    }

    /**
     * Launches the activity of the app that the intent names (by class or by its filters): it is
     * created, started and resumed.
     *
     * @return the activity launched
     */
    public Activity launch(Intent intent) {
        return open(intent, null);
    }

    /**
     * Launches the given activity of the app.
     */
    public Activity launch(Class<? extends Activity> activity) {
        return launch(new Intent(app, activity));
    }

    /**
     * Re-creates the foreground activity, as the system does on a configuration change: the
     * state it and its fragments save goes to a new instance.
     *
     * @return the new activity
     */
    public Activity recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        step();
        return current();
    }

    /**
     * Runs the app (looper, started activities and services, background work) until the
     * condition holds, and fails with the screen shown if it does not within the time.
     */
    public void runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms; shown: " + screen());
            }
            nap();
            step();
        }
    }

    /**
     * Runs the app until what it shows has stayed the same for the quiet time, at most for the
     * given time.
     */
    public void settle(long quietMillis, long millis) {
        long end = System.currentTimeMillis() + millis;
        String shown = null;
        long since = 0;
        while (System.currentTimeMillis() < end) {
            step();
            String now = screen();
            if (!now.equals(shown)) {
                shown = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since >= quietMillis) {
                return;
            }
            nap();
        }
    }

    /**
     * @return the foreground activity, or null when none is shown
     */
    public Activity current() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).activity();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * @return the activities not finished, from the bottom of the task to the foreground one
     */
    public List<Activity> screens() {
        List<Activity> screens = new ArrayList<>();
        for (Screen screen : stack) {
            if (!screen.activity().isFinishing()) {
                screens.add(screen.activity());
            }
        }
        return screens;
    }

    /**
     * @return the running service of that class started by the app, or null
     */
    public <T extends Service> T service(Class<T> service) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(app, service));
        return controller == null ? null : service.cast(controller.get());
    }

    /**
     * @return the camera stand-in
     */
    public CameraStandIn camera() {
        return camera;
    }

    /**
     * @return the phone's media store, which the gallery picker chooses from
     */
    public MediaStoreStandIn mediaStore() {
        return mediaStore;
    }

    /**
     * @return the intents the app sent to other apps (browser, system settings ...)
     */
    public List<Intent> outside() {
        return Collections.unmodifiableList(outside);
    }

    /**
     * @return the dialog shown last that is still open, or null
     */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * @return the foreground activity's class and the texts shown on it and on its open dialogs,
     * one a line
     */
    public String screen() {
        Activity activity = current();
        if (activity == null) {
            return "(no activity)";
        }
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("dialog:\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Ends every screen and service the host runs and stops the stand-ins.
     */
    public void stop() {
        try {
            while (!stack.isEmpty()) {
                close(stack.remove(stack.size() - 1));
            }
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            services.clear();
            // The app's background tasks end, with the stand-ins still answering, before the next
            // run (a new process would not inherit them); what they post to the main looper is
            // dropped with it.
            long end = System.currentTimeMillis() + 20000;
            while (appTaskRunning() && System.currentTimeMillis() < end) {
                nap();
            }
            // The process ends, and the app's receivers with it: the support library's
            // LocalBroadcastManager is a static singleton that would pass the next test's
            // broadcasts to this app's screens (the libraries' receivers stay, as their state does).
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
            Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(broadcasts, "mReceivers");
            for (BroadcastReceiver receiver : new ArrayList<>(receivers.keySet())) {
                if (receiver.getClass().getName().startsWith(app.getPackageName() + ".")) {
                    broadcasts.unregisterReceiver(receiver);
                }
            }
        } finally {
            System.clearProperty(BIND_REAL_SERVICES);
            for (Runnable stop : stops) {
                stop.run();
            }
            ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
            ThetaController.info = null;
            ThetaController.setIpAddress("192.168.1.1");
            ThetaConnector.setAuthInfo(null, null);
        }
    }

    /**
     * @return whether an AsyncTask thread runs the app's code (a library's task may wait for ever)
     */
    private static boolean appTaskRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("AsyncTask")) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.galvitro.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void nap() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One turn of the host: the camera answers the app's DNS-SD requests, the main looper runs what is due (its clock moved on by the real time
     * passed), then the services and activities the app asked for are started or stopped, and the
     * finished screens are closed.
     */
    private void step() {
        answerDiscovery();
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> service
                : new ArrayList<>(services.entrySet())) {
            // stopSelf(startId) stops the service only when startId is the last one it was given.
            ShadowService shadow = shadowOf(service.getValue().get());
            int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(service.getKey()))) {
                services.remove(service.getKey()).destroy();
            }
        }
        List<Intent> started = new ArrayList<>();
        while ((intent = shadowApp.getNextStartedService()) != null) {
            started.add(0, intent);
        }
        for (Intent service : started) {
            startService(service);
        }
        List<Intent> activities = new ArrayList<>();
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            activities.add(0, intent);
        }
        Map<Intent, Boolean> forResult = new IdentityHashMap<>();
        Activity caller = current();
        if (caller != null) {
            ShadowActivity.IntentForResult request;
            while ((request = shadowOf(caller).getNextStartedActivityForResult()) != null) {
                forResult.put(request.intent, request.requestCode >= 0);
            }
        }
        for (Intent activity : activities) {
            open(activity, Boolean.TRUE.equals(forResult.get(activity)) ? caller : null);
        }
        closeFinished();
    }

    /**
     * The camera on the network: while its Wi-Fi is on, it is found by the app's DNS-SD
     * discoveries and resolved to the stand-in's address.
     */
    private void answerDiscovery() {
        if (!camera.isWlanOn()) {
            return;
        }
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo camera = new NsdServiceInfo();
        camera.setServiceName(CAMERA_SERVICE_NAME);
        camera.setServiceType(OSC_SERVICE_TYPE);
        List<NsdManager.DiscoveryListener> discoveries = nsd.getDiscoveryListeners(OSC_SERVICE_TYPE);
        for (NsdManager.DiscoveryListener listener : discoveries == null ? List.<NsdManager.DiscoveryListener>of() : discoveries) {
            if (answered.add(listener)) {
                listener.onServiceFound(camera);
            }
        }
        List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(camera);
        for (NsdManager.ResolveListener listener : resolves == null ? List.<NsdManager.ResolveListener>of() : resolves) {
            if (answered.add(listener)) {
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(CAMERA_SERVICE_NAME);
                resolved.setServiceType(OSC_SERVICE_TYPE);
                resolved.setHost(InetAddress.getLoopbackAddress());
                resolved.setPort(CameraStandIn.DEFAULT_PORT);
                listener.onServiceResolved(resolved);
            }
        }
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || isBoundByRobolectric(component)) {
            return;
        }
        ServiceController<? extends Service> service = services.get(component);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName())
                        .asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + component, e);
            }
            services.put(component, service);
        }
        lastStartIds.put(component, ++startId);
        service.withIntent(intent).startCommand(0, startId);
    }

    /**
     * A bind is also listed as a started service: the bound ones are Robolectric's to run.
     */
    private boolean isBoundByRobolectric(ComponentName component) {
        Object realBound = ReflectionHelpers.getField(
                shadowOf(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Map<ComponentName, ?> records = ReflectionHelpers.getField(realBound, "records");
        return records.containsKey(component);
    }

    private Activity open(Intent intent, Activity caller) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            outside.add(intent);
            return null;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + info.activityInfo.name, e);
        }
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int found = -1;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            found = 0;
            singleTop = false;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).activity().getClass() == type && !stack.get(i).activity().isFinishing()) {
                    found = i;
                }
            }
        } else if (singleTop && current() != null && current().getClass() == type) {
            found = stack.size() - 1;
        }
        if (found >= 0) {
            // The screens above (and, unless SINGLE_TOP, the found one itself) are cleared.
            while (stack.size() > found + (singleTop ? 1 : 0)) {
                close(stack.remove(stack.size() - 1));
            }
            if (singleTop) {
                Screen screen = stack.get(found);
                pause(screen);
                screen.controller.newIntent(intent);
                bringBack(screen);
                return screen.activity();
            }
        }
        Screen previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            pause(previous);
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), intent, caller);
        if (caller != null) {
            // A screen started for a result knows who asked (getCallingActivity).
            shadowOf(screen.activity()).setCallingActivity(caller.getComponentName());
        }
        stack.add(screen);
        screen.controller.create();
        if (screen.activity().isFinishing()) {
            // As on a device, a screen that finishes in onCreate is neither started nor resumed.
            screen.paused = true;
            screen.stopped = true;
        } else {
            screen.controller.start().postCreate(null).resume().visible();
        }
        if (previous != null) {
            stop(previous);
        }
        return screen.activity();
    }

    /**
     * Closes the finished screens: the top one is paused, its result goes to the screen that asked
     * for it, the screen below comes back, and the finished one is stopped and destroyed.
     */
    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.activity();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            if (activity.isDestroyed()) {
                continue;
            }
            pause(screen);
            if (screen.caller != null && !screen.caller.isDestroyed()) {
                shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (top && !stack.isEmpty()) {
                bringBack(stack.get(stack.size() - 1));
            }
            close(screen);
        }
    }

    private static void pause(Screen screen) {
        if (!screen.paused) {
            screen.controller.pause();
            screen.paused = true;
        }
    }

    private static void stop(Screen screen) {
        pause(screen);
        if (!screen.stopped) {
            screen.controller.stop();
            screen.stopped = true;
        }
    }

    private static void close(Screen screen) {
        if (!screen.activity().isDestroyed()) {
            stop(screen);
            screen.controller.destroy();
        }
    }

    private static void bringBack(Screen screen) {
        if (screen.stopped) {
            screen.controller.restart();
            screen.stopped = false;
        }
        if (screen.paused) {
            screen.controller.resume();
            screen.paused = false;
        }
    }
}
