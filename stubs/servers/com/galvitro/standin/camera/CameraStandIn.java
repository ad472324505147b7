/*
 * Storage is a fixed 64 MiB in this stub, and remainingPictures counts 64 KiB for every picture
 * and the video figures count 16 KiB for every second, whatever the stored files really take. A
 * real camera works these numbers out from its own storage.
 */
package com.galvitro.standin.camera;

import com.galvitro.lib.ThetaController;
import com.galvitro.standin.StandInHttp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the camera device: the 360-degree camera that the app drives over Wi-Fi through
 * lib/ThetaController and lib/http/ThetaConnector. It is a small HTTP server on loopback
 * (127.0.0.1, port 18000 by default) that answers what the app sends, keeping the camera's state:
 * <ul>
 * <li>GET /osc/info, POST /osc/state, POST /osc/commands/status (commands that run on: a picture,
 * a self-timer shot, a video conversion);</li>
 * <li>POST /osc/commands/execute with the camera.* and camera._* commands the app sends, both the
 * session-based ones (startSession, _listAll, _startCapture, getImage, _getVideo, getMetadata,
 * _getLivePreview ...) and the sessionless ones (listFiles, startCapture, getLivePreview,
 * _convertVideoFormats, plugins, access points, My Setting ...);</li>
 * <li>GET of the file URLs it lists, with ?type=thumb for a thumbnail; POST /_writeFile (firmware
 * upload, kept: {@link #firmwareFiles()}); GET of the licence page the app shows from the camera;</li>
 * <li>HTTP Digest authentication (RFC 2617, qop=auth) on every request while the camera is in
 * client mode (joined to an access point, see setClientMode) and the _password option is set; as
 * the access point of its own Wi-Fi it asks for none.</li>
 * </ul>
 * A picture taken is a new file (a small equirectangular JPEG with Exif) that the lists show and
 * the file requests return; a video is a minimal MP4; options set are options got; a deleted file
 * is gone. Commands that cannot run in the present state get the OSC error replies the app checks
 * for (disabledCommand while shooting, invalidSessionId, missingParameter, invalidParameterValue,
 * invalidParameterName, unknownCommand, and a "NO_MEMORY" camera error when storage is full).
 * <p>
 * File URLs are written as http://127.0.0.1/files/100CAMER/NAME: the app takes only their path
 * and sends it to the camera address it is set to (the camera_host string), as it does for the
 * device, whose URLs carry no port. Session-based commands use the short form "100CAMER/NAME".
 */
public class CameraStandIn {

    /** The port the app's camera_host setting names. */
    public static final int DEFAULT_PORT = 18000;

    /** The firmware version main reports: the one from which the app offers every function. */
    public static final String DEFAULT_FIRMWARE_VERSION = "2.30.1";

    private static final String FILE_HOST = "127.0.0.1";
    private static final String DIRECTORY = "100CAMER";
    private static final String SERIAL_NUMBER = "10010001";
    private static final String REALM = "camera";
    private static final String PREVIEW_BOUNDARY = "---osclivepreview---";
    private static final String LICENCE_PATH = "/legal-information/open-source-licenses";
    private static final long STORAGE_BYTES = 64L * 1024 * 1024;
    private static final long PICTURE_BYTES = 64 * 1024;
    private static final long VIDEO_BYTES_PER_SECOND = 16 * 1024;
    private static final int CONVERT_SECONDS = 3;
    /** A still takes this long after the shutter (and any self-timer), as the device's does. */
    private static final long PICTURE_MILLIS = 2000;
    private static final String IDLE = "idle";

    private final String model;
    private final String firmwareVersion;
    private final long startTime = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private ExecutorService requests;
    private ScheduledExecutorService timer;
    private volatile boolean running;
    private volatile boolean clientMode;
    private volatile boolean wlan = true;

    // The camera's state, guarded by this.
    private final JsonObject options = defaultOptions();
    private final Map<String, JsonObject> mySettings = new HashMap<>();
    private final List<CameraFile> files = new ArrayList<>();
    private final Map<String, CameraFile> converted = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    /** The stored access points in their connection order: connectionPriority 1 first. */
    private final List<JsonObject> accessPoints = new ArrayList<>();
    private final List<JsonObject> plugins = new ArrayList<>();
    private final Map<String, byte[]> firmwareFiles = new LinkedHashMap<>();
    private String sessionId;
    private String bluetoothDevice;
    private int sessionCount;
    private int commandCount;
    private int shotCount;
    private long clockOffset;
    private String captureStatus = IDLE;
    private int recordedTime;
    private int capturedPictures;
    private int compositeElapsed;
    private String latestFileUrl = "";
    private Capture capture;
    private Command selfTimer;
    private Command conversion;

    /**
     * @param model           the model name /osc/info reports, one of ThetaController's
     *                        THETA_*_MODEL_NAME; the app chooses its protocol (sessions or not)
     *                        from it
     * @param firmwareVersion the firmware version /osc/info reports
     * @param password        the digest password (the _password option), or null for none; a
     *                        camera given one starts in client mode
     */
    public CameraStandIn(String model, String firmwareVersion, String password) {
        this.model = model;
        this.firmwareVersion = firmwareVersion;
        if (password != null) {
            options.addProperty("_password", password);
            clientMode = true;
        }
        // A user plug-in chosen to boot, and the preinstalled one the app shows renamed.
        for (String[] p : new String[][]{{"Remote Playback", "com.galvitro.standin.remoteplayback", "true"},
                {"USB Storage", "com.galvitro.standin.usbstorage", "false"}}) {
            JsonObject plugin = new JsonObject();
            plugin.addProperty("pluginName", p[0]);
            plugin.addProperty("packageName", p[1]);
            plugin.addProperty("version", "1.0.0");
            plugin.addProperty("type", p[2].equals("true") ? "user" : "system");
            plugin.addProperty("running", false);
            plugin.addProperty("foreground", false);
            plugin.addProperty("boot", Boolean.parseBoolean(p[2]));
            plugin.addProperty("force", false);
            plugin.addProperty("bootOptions", "");
            plugin.addProperty("webServer", Boolean.parseBoolean(p[2]));
            plugin.addProperty("exitStatus", "success");
            plugin.addProperty("message", "");
            plugins.add(plugin);
        }
    }

    /**
     * Plays the camera's wireless button: true joins it to an access point (client mode, where
     * requests need digest authentication once a _password is set), false makes it the access
     * point of its own Wi-Fi again.
     */
    public void setClientMode(boolean clientMode) {
        this.clientMode = clientMode;
    }

    /**
     * Starts answering on 127.0.0.1 at the given port.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        requests = Executors.newCachedThreadPool(r -> daemon(r, "camera-stand-in"));
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "camera-stand-in-timer"));
        server.setExecutor(requests);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    /**
     * Stops the server; running shots, captures and preview streams end.
     */
    public void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            timer.shutdownNow();
            requests.shutdownNow();
            server = null;
        }
    }

    /**
     * Runs the stand-in until the process ends. Arguments (all optional): port (18000), model
     * (ThetaController.THETA_V_MODEL_NAME), firmware version (2.30.1), digest password (none).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String model = args.length > 1 ? args[1] : ThetaController.THETA_V_MODEL_NAME;
        String firmware = args.length > 2 ? args[2] : DEFAULT_FIRMWARE_VERSION;
        String password = args.length > 3 ? args[3] : null;
        new CameraStandIn(model, firmware, password).start(port);
        System.out.println("Camera stand-in (" + model + ", firmware " + firmware + ") on http://127.0.0.1:" + port);
    }

    /**
     * Turns the camera's Wi-Fi off or on again: while it is off, a request gets no answer (the
     * connection is closed), as for a phone that is not on the camera's network; the camera's
     * Bluetooth LE side still works.
     */
    public void setWlan(boolean on) {
        wlan = on;
    }

    /**
     * @return whether the camera's Wi-Fi is on
     */
    public boolean isWlanOn() {
        return wlan;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    //*********************************************************************************************
    // HTTP
    //*********************************************************************************************

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!wlan) {
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = StandInHttp.body(exchange);
            if (!authorized(exchange)) {
                String nonce = newNonce();
                exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM
                        + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if ("GET".equals(method) && "/osc/info".equals(path)) {
                sendJson(exchange, 200, info(exchange));
            } else if ("POST".equals(method) && "/osc/state".equals(path)) {
                sendJson(exchange, 200, state());
            } else if ("POST".equals(method) && "/osc/commands/execute".equals(path)) {
                execute(exchange, body);
            } else if ("POST".equals(method) && "/osc/commands/status".equals(path)) {
                status(exchange, body);
            } else if ("GET".equals(method) && path.startsWith("/files/")) {
                getFile(exchange, path);
            } else if ("POST".equals(method) && "/_writeFile".equals(path)) {
                writeFile(exchange, body);
            } else if ("GET".equals(method) && LICENCE_PATH.equals(path)) {
                StandInHttp.send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><body><h1>Open source licenses</h1>"
                                + "<p>Gson: Apache License 2.0</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
        StandInHttp.send(exchange, code, "application/json;charset=utf-8",
                json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, String name, CommandError error) throws IOException {
        sendJson(exchange, error.httpStatus(), errorReply(name, error));
    }

    /**
     * The reply of a command that failed: its name (when known), "state":"error" and the error.
     */
    private static JsonObject errorReply(String name, CommandError error) {
        JsonObject reply = new JsonObject();
        if (name != null) {
            reply.addProperty("name", name);
        }
        reply.addProperty("state", "error");
        reply.add("error", error.toJson());
        return reply;
    }

    //*********************************************************************************************
    // Digest authentication
    //*********************************************************************************************

    private synchronized String newNonce() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String nonce = HexFormat.of().formatHex(bytes);
        nonces.add(nonce);
        return nonce;
    }

    /**
     * True outside client mode, when no password is set, or when the Authorization header answers
     * a challenge this camera gave for the request's method and URI with the password.
     */
    private boolean authorized(HttpExchange exchange) {
        String password;
        synchronized (this) {
            password = options.has("_password") ? options.get("_password").getAsString() : null;
        }
        if (password == null || !clientMode) {
            return true;
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.trim().startsWith("Digest ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.trim().substring(7));
        while (m.find()) {
            fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String nonce = fields.get("nonce");
        String uri = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
        synchronized (this) {
            if (nonce == null || !nonces.contains(nonce)) {
                return false;
            }
        }
        if (!REALM.equals(fields.get("realm")) || !uri.equals(fields.get("uri"))
                || !"auth".equals(fields.get("qop")) || fields.get("username") == null
                || fields.get("nc") == null || fields.get("cnonce") == null || fields.get("response") == null) {
            return false;
        }
        String ha1 = md5(fields.get("username") + ":" + REALM + ":" + password);
        String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
        String expected = md5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + ha2);
        return expected.equalsIgnoreCase(fields.get("response"));
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    //*********************************************************************************************
    // /osc/info, /osc/state, /osc/commands/status
    //*********************************************************************************************

    private JsonObject info(HttpExchange exchange) {
        JsonObject info = info();
        JsonObject endpoints = new JsonObject();
        endpoints.addProperty("httpPort", exchange.getLocalAddress().getPort());
        endpoints.addProperty("httpUpdatesPort", exchange.getLocalAddress().getPort());
        info.add("endpoints", endpoints);
        info.addProperty("gps", false);
        info.addProperty("gyro", true);
        info.addProperty("uptime", (System.currentTimeMillis() - startTime) / 1000);
        JsonArray api = new JsonArray();
        for (String path : new String[]{"/osc/info", "/osc/state", "/osc/commands/execute", "/osc/commands/status"}) {
            api.add(path);
        }
        info.add("api", api);
        return info;
    }

    /**
     * The camera's own /osc/info fields (the connection's endpoints aside), which its Bluetooth LE
     * side reports too.
     */
    public JsonObject info() {
        JsonObject info = new JsonObject();
        // The manufacturer, serial number and Wi-Fi MAC address are fixed values in this stub, the
        // same for every instance. A real camera reports its own.
        info.addProperty("manufacturer", "stand-in");
        info.addProperty("model", model);
        info.addProperty("serialNumber", SERIAL_NUMBER);
        info.addProperty("_wlanMacAddress", "00:00:5e:00:53:01");
        info.addProperty("firmwareVersion", firmwareVersion);
        info.addProperty("supportUrl", "");
        return info;
    }

    /**
     * The body /osc/state answers with.
     */
    public synchronized JsonObject state() {
        JsonObject state = new JsonObject();
        if (sessionId != null) {
            state.addProperty("sessionId", sessionId);
        }
        // In this stub the battery level is always 1.0 and _batteryState is always "disconnect". A
        // real camera's /osc/state reports its battery's actual charge as a number from 0.0 to
        // 1.0.
        state.addProperty("batteryLevel", 1.0);
        state.addProperty("_batteryState", "disconnect");
        state.addProperty("_captureStatus", captureStatus);
        state.addProperty("_recordedTime", recordedTime);
        state.addProperty("_recordableTime", capture != null && capture.kind.equals("video")
                ? Math.max(0, recordableSeconds() - recordedTime) : 0);
        state.addProperty("_capturedPictures", capturedPictures);
        state.addProperty("_compositeShootingElapsedTime", compositeElapsed);
        state.addProperty("_latestFileUrl", latestFileUrl);
        JsonArray errors = new JsonArray();
        if (remainingPictures() == 0) {
            errors.add("NO_MEMORY");
        }
        state.add("_cameraError", errors);
        JsonObject running = runningPlugin();
        state.addProperty("_pluginRunning", running != null);
        state.addProperty("_pluginWebServer", running != null && running.get("webServer").getAsBoolean());
        JsonObject reply = new JsonObject();
        // The fingerprint changes whenever the state does.
        reply.addProperty("fingerprint", "FIG_" + Integer.toHexString(state.toString().hashCode()));
        reply.add("state", state);
        return reply;
    }

    /**
     * What /osc/commands/status answers for a command id, or null for an unknown id.
     */
    public synchronized JsonObject status(String id) {
        Command command = commands.get(id);
        return command == null ? null : command.toJson();
    }

    /**
     * The phone the camera was paired with by camera._setBluetoothDevice (the app's uuid), or
     * null: its Bluetooth LE side lets only that phone in.
     */
    public synchronized String bluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * The firmware files uploaded through /_writeFile, by file name.
     */
    public synchronized Map<String, byte[]> firmwareFiles() {
        return new LinkedHashMap<>(firmwareFiles);
    }

    /**
     * The stored access points in their connection order, with the passwords that
     * camera._listAccessPoints leaves out.
     */
    public synchronized JsonArray accessPoints() {
        JsonArray list = new JsonArray();
        accessPoints.forEach(ap -> list.add(ap.deepCopy()));
        return list;
    }

    private void status(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject reply;
        try {
            JsonObject request = parse(body);
            String id = string(request, "id", true);
            reply = status(id);
            if (reply == null) {
                throw new CommandError("invalidParameterValue", "unknown id " + id);
            }
        } catch (CommandError e) {
            sendError(exchange, null, e);
            return;
        }
        sendJson(exchange, 200, reply);
    }

    //*********************************************************************************************
    // /osc/commands/execute
    //*********************************************************************************************

    private void execute(HttpExchange exchange, byte[] body) throws IOException {
        String name = null;
        try {
            JsonObject request = parse(body);
            name = string(request, "name", true);
            JsonObject p = request.has("parameters") && request.get("parameters").isJsonObject()
                    ? request.getAsJsonObject("parameters") : new JsonObject();
            switch (name) {
                case "camera.getImage":
                case "camera._getVideo": {
                    byte[][] typed = fileData(name, p);
                    StandInHttp.send(exchange, 200, new String(typed[0], StandardCharsets.US_ASCII), typed[1]);
                    return;
                }
                case "camera.getLivePreview":
                case "camera._getLivePreview":
                    synchronized (this) {
                        checkSession(p);
                        checkIdle();
                    }
                    livePreview(exchange);
                    return;
                default:
                    sendJson(exchange, 200, command(name, p));
            }
        } catch (CommandError e) {
            sendError(exchange, name, e);
        } catch (RuntimeException e) {
            // a parameter of another JSON type than the command takes
            sendError(exchange, name, new CommandError("invalidParameterValue", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Runs one command as /osc/commands/execute does (not the streaming getImage, _getVideo and
     * live preview) and returns its reply, an error reply when it fails: the camera's Bluetooth LE
     * side (standin/ble/BleCameraStandIn) drives this same camera through it.
     */
    public JsonObject execute(String name, JsonObject parameters) {
        try {
            return command(name, parameters);
        } catch (CommandError | RuntimeException e) {
            CommandError error = e instanceof CommandError ? (CommandError) e
                    : new CommandError("invalidParameterValue", String.valueOf(e.getMessage()));
            return errorReply(name, error);
        }
    }

    private synchronized JsonObject command(String name, JsonObject p) throws CommandError {
        JsonObject results = new JsonObject();
        switch (name) {
            case "camera.startSession":
                sessionId = String.format(Locale.US, "SID_%04d", ++sessionCount);
                results.addProperty("sessionId", sessionId);
                results.addProperty("timeout", 180);
                break;
            case "camera.closeSession":
                checkSession(p);
                sessionId = null;
                break;
            case "camera.getOptions":
                checkSession(p);
                results.add("options", getOptions(options, names(p)));
                break;
            case "camera.setOptions":
                checkSession(p);
                checkIdle();
                setOptions(options, object(p, "options"));
                break;
            case "camera._getMySetting":
                results.add("options", getOptions(mySetting(p), names(p)));
                break;
            case "camera._setMySetting":
                setOptions(mySetting(p), object(p, "options"));
                break;
            case "camera.takePicture":
                checkSession(p);
                return takePicture(name);
            case "camera._stopSelfTimer":
                if (selfTimer == null) {
                    throw new CommandError("disabledCommand", "no self-timer is counting down");
                }
                selfTimer.task.cancel(false);
                selfTimer.fail("canceledShooting", "the self-timer was stopped");
                selfTimer = null;
                captureStatus = IDLE;
                break;
            case "camera._startCapture":
            case "camera.startCapture":
                checkSession(p);
                return startCapture(name, p.has("mode") ? string(p, "mode", false) : string(p, "_mode", false));
            case "camera._stopCapture":
            case "camera.stopCapture":
                checkSession(p);
                if (capture == null) {
                    throw new CommandError("disabledCommand", "nothing is being captured");
                }
                results.add("fileUrls", capture.fileUrls);
                finishCapture();
                break;
            case "camera._listAll":
                checkSession(p);
                return listAll(name, p);
            case "camera.listFiles":
                return listFiles(name, p);
            case "camera.getMetadata":
                checkSession(p);
                results = metadata(resolve(string(p, "fileUri", true)));
                break;
            case "camera.delete":
                checkSession(p);
                delete(p);
                break;
            case "camera._convertVideoFormats":
                return convert(name, p);
            case "camera._cancelVideoConvert":
                if (conversion != null) {
                    conversion.task.cancel(false);
                    conversion.fail("canceledConversion", "the conversion was cancelled");
                    conversion = null;
                    captureStatus = IDLE;
                }
                break;
            case "camera._listAccessPoints": {
                JsonArray list = new JsonArray();
                for (JsonObject ap : accessPoints) {
                    JsonObject shown = ap.deepCopy();
                    shown.remove("password");
                    list.add(shown);
                }
                results.add("accessPoints", list);
                break;
            }
            case "camera._setAccessPoint": {
                String ssid = string(p, "ssid", true);
                String security = p.has("security") ? string(p, "security", false) : "none";
                if (ssid.isEmpty() || !List.of("none", "WEP", "WPA/WPA2 PSK").contains(security)) {
                    throw new CommandError("invalidParameterValue", "ssid " + ssid + ", security " + security);
                }
                // A stored SSID keeps what is not sent again. The access point takes the place its
                // connectionPriority names (1 = first, the default) and those after it move down.
                JsonObject ap = accessPoint(ssid);
                if (ap == null) {
                    ap = new JsonObject();
                    ap.addProperty("security", security);
                }
                accessPoints.remove(ap);
                for (Map.Entry<String, JsonElement> e : p.entrySet()) {
                    ap.add(e.getKey(), e.getValue());
                }
                int priority = p.has("connectionPriority") ? integer(p, "connectionPriority") : 1;
                accessPoints.add(Math.max(0, Math.min(priority - 1, accessPoints.size())), ap);
                renumberAccessPoints();
                break;
            }
            case "camera._deleteAccessPoint":
                if (!accessPoints.remove(accessPoint(string(p, "ssid", true)))) {
                    throw new CommandError("invalidParameterValue", "no access point " + p.get("ssid"));
                }
                renumberAccessPoints();
                break;
            case "camera._setBluetoothDevice":
                bluetoothDevice = string(p, "uuid", true);
                results.addProperty("deviceName", SERIAL_NUMBER);
                break;
            case "camera._listPlugins": {
                JsonArray list = new JsonArray();
                plugins.forEach(list::add);
                results.add("plugins", list);
                break;
            }
            case "camera._listApplications": {
                JsonArray list = new JsonArray();
                for (JsonObject plugin : plugins) {
                    JsonObject application = plugin.deepCopy();
                    application.add("applicationName", application.remove("pluginName"));
                    application.addProperty("type", "extended");
                    list.add(application);
                }
                results.add("applications", list);
                break;
            }
            case "camera._setPlugin": {
                String packageName = string(p, "packageName", true);
                JsonObject chosen = plugin(packageName);
                for (JsonObject plugin : plugins) {
                    plugin.addProperty("boot", plugin == chosen);
                }
                if (p.has("bootOptions")) {
                    chosen.add("bootOptions", p.get("bootOptions"));
                }
                break;
            }
            case "camera._pluginControl": {
                String action = string(p, "action", true);
                if ("boot".equals(action)) {
                    checkIdle();
                    for (JsonObject plugin : plugins) {
                        plugin.addProperty("running", plugin.get("boot").getAsBoolean());
                    }
                } else if ("finish".equals(action)) {
                    plugins.forEach(plugin -> plugin.addProperty("running", false));
                } else {
                    throw new CommandError("invalidParameterValue", "action " + action);
                }
                break;
            }
            default:
                throw new CommandError("unknownCommand", name);
        }
        return done(name, results);
    }

    private void checkSession(JsonObject p) throws CommandError {
        // In this stub a request that sends no sessionId passes this check. That lets the same
        // code serve the sessionless commands. Under the session-based level 1 protocol, sessionId
        // is a required parameter of these commands, and leaving it out is answered with
        // missingParameter.
        if (p.has("sessionId") && !p.get("sessionId").getAsString().equals(sessionId)) {
            throw new CommandError("invalidSessionId", "no session " + p.get("sessionId").getAsString());
        }
    }

    private void checkIdle() throws CommandError {
        if (!IDLE.equals(captureStatus)) {
            throw new CommandError("disabledCommand", "the camera is " + captureStatus);
        }
    }

    //*********************************************************************************************
    // Options
    //*********************************************************************************************

    private static JsonObject defaultOptions() {
        JsonObject o = new JsonObject();
        o.addProperty("captureMode", "image");
        o.addProperty("exposureProgram", 2);
        o.add("exposureProgramSupport", numbers(1, 2, 4, 9));
        o.addProperty("iso", 0);
        o.addProperty("shutterSpeed", 0);
        o.addProperty("whiteBalance", "auto");
        o.addProperty("_colorTemperature", 5000);
        o.addProperty("exposureCompensation", 0.0);
        o.addProperty("_filter", "off");
        JsonObject fileFormat = new JsonObject();
        fileFormat.addProperty("type", "jpeg");
        // fileFormat reports 5376x2688, but every picture this stub stores is the 1024x512
        // CameraMedia JPEG. That holds whatever fileFormat, iso, shutterSpeed or the other
        // shooting options are set to. On a real camera these options shape the pictures it takes.
        fileFormat.addProperty("width", 5376);
        fileFormat.addProperty("height", 2688);
        o.add("fileFormat", fileFormat);
        o.addProperty("exposureDelay", 0);
        o.addProperty("captureInterval", 8);
        o.addProperty("captureNumber", 0);
        o.addProperty("_compositeShootingTime", 600);
        o.addProperty("_compositeShootingOutputInterval", 60);
        o.addProperty("_maxRecordableTime", 1500);
        o.addProperty("_shutterVolume", 100);
        o.addProperty("_bluetoothPower", "OFF");
        o.addProperty("_gain", "normal");
        o.addProperty("_wlanFrequency", 2.4);
        JsonArray frequencies = new JsonArray();
        frequencies.add(2.4);
        frequencies.add(5.0);
        o.add("_wlanFrequencySupport", frequencies);
        return o;
    }

    private static JsonArray numbers(int... values) {
        JsonArray array = new JsonArray();
        for (int v : values) {
            array.add(v);
        }
        return array;
    }

    /**
     * The session-based protocol writes a few names with an underscore; they name the same
     * setting.
     */
    private static String canonical(String name) {
        switch (name) {
            case "_captureInterval":
                return "captureInterval";
            case "_captureNumber":
                return "captureNumber";
            default:
                return name;
        }
    }

    private List<String> names(JsonObject p) throws CommandError {
        if (!p.has("optionNames") || !p.get("optionNames").isJsonArray()) {
            throw new CommandError("missingParameter", "optionNames");
        }
        List<String> names = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("optionNames")) {
            names.add(e.getAsString());
        }
        return names;
    }

    private JsonObject getOptions(JsonObject from, List<String> names) throws CommandError {
        JsonObject got = new JsonObject();
        for (String name : names) {
            JsonElement value = computedOption(name);
            if (value == null) {
                value = from.has(canonical(name)) ? from.get(canonical(name)) : options.get(canonical(name));
            }
            if (value == null) {
                throw new CommandError("invalidParameterName", name);
            }
            got.add(name, value);
        }
        return got;
    }

    /**
     * The options the camera works out rather than stores: its clock and what is left of its
     * storage.
     */
    private JsonElement computedOption(String name) {
        switch (name) {
            case "dateTimeZone":
                return new JsonPrimitive(dateTimeZone(cameraNow()));
            case "remainingSpace":
                return new JsonPrimitive(remainingSpace());
            case "remainingPictures":
                return new JsonPrimitive(remainingPictures());
            case "_remainingVideos":
            case "remainingVideoSeconds":
                return new JsonPrimitive(remainingSpace() / VIDEO_BYTES_PER_SECOND);
            default:
                return null;
        }
    }

    /**
     * Validates every value first, so an invalid one leaves all options as they were. Read-only
     * options sent back by the app are ignored.
     */
    private void setOptions(JsonObject into, JsonObject set) throws CommandError {
        Long offset = null;
        for (Map.Entry<String, JsonElement> e : set.entrySet()) {
            String name = e.getKey();
            JsonElement value = e.getValue();
            switch (name) {
                case "captureMode":
                    if (!List.of("image", "_video", "video", "_liveStreaming").contains(value.getAsString())) {
                        throw new CommandError("invalidParameterValue", name + " " + value);
                    }
                    break;
                case "exposureProgram":
                case "_wlanFrequency":
                    if (!options.getAsJsonArray(name.equals("exposureProgram") ? "exposureProgramSupport"
                            : "_wlanFrequencySupport").contains(value)) {
                        throw new CommandError("invalidParameterValue", name + " " + value);
                    }
                    break;
                case "wifiPassword":
                    // a WPA2 passphrase: 8 to 63 printable ASCII characters
                    if (!value.getAsString().matches("[\\x20-\\x7e]{8,63}")) {
                        throw new CommandError("invalidParameterValue", name);
                    }
                    break;
                case "dateTimeZone":
                    try {
                        // Only the instant is kept, as clockOffset, and the zone in the value is
                        // dropped. getOptions then reports dateTimeZone in the JVM's default zone.
                        // For example, with the JVM on UTC, setting "2015:07:10 11:05:18+09:00"
                        // reads back as about "2015:07:10 02:05:18+00:00". A real camera reports
                        // the zone it was set to.
                        offset = new SimpleDateFormat("yyyy:MM:dd HH:mm:ssXXX", Locale.US)
                                .parse(value.getAsString()).getTime() - System.currentTimeMillis();
                    } catch (ParseException ex) {
                        throw new CommandError("invalidParameterValue", name + " " + value);
                    }
                    break;
                default:
                    break;
            }
        }
        for (Map.Entry<String, JsonElement> e : set.entrySet()) {
            if (computedOption(e.getKey()) == null && !e.getKey().endsWith("Support")) {
                into.add(canonical(e.getKey()), e.getValue());
            }
        }
        if (offset != null && into == options) {
            clockOffset = offset;
        }
    }

    private JsonObject mySetting(JsonObject p) throws CommandError {
        String mode = p.has("mode") ? string(p, "mode", false) : "image";
        return mySettings.computeIfAbsent(mode, m -> new JsonObject());
    }

    private int intOption(String name) {
        return options.get(name).getAsInt();
    }

    private long remainingSpace() {
        long used = 0;
        for (CameraFile file : files) {
            used += file.data.length;
        }
        return Math.max(0, STORAGE_BYTES - used);
    }

    private long remainingPictures() {
        return remainingSpace() / PICTURE_BYTES;
    }

    private int recordableSeconds() {
        return (int) Math.min(intOption("_maxRecordableTime"), remainingSpace() / VIDEO_BYTES_PER_SECOND);
    }

    //*********************************************************************************************
    // Shooting
    //*********************************************************************************************

    private JsonObject takePicture(String name) throws CommandError {
        checkIdle();
        if (options.get("captureMode").getAsString().contains("video")) {
            throw new CommandError("disabledCommand", "the capture mode is video");
        }
        Command command = newCommand(name);
        if (remainingPictures() == 0) {
            command.fail("noFreeSpace", "the storage is full");
            return command.toJson();
        }
        int delay = intOption("exposureDelay");
        if (delay > 0) {
            captureStatus = "self-timer countdown";
            selfTimer = command;
        }
        command.task = timer.schedule(() -> {
            synchronized (CameraStandIn.this) {
                if (delay > 0) {
                    if (selfTimer != command) {
                        return;
                    }
                    selfTimer = null;
                    captureStatus = IDLE;
                }
                CameraFile file = newPicture();
                command.results.addProperty("fileUri", file.key());
                command.results.addProperty("fileUrl", file.url());
                command.done();
            }
        }, delay * 1000L + PICTURE_MILLIS, TimeUnit.MILLISECONDS);
        return command.toJson();
    }

    private JsonObject startCapture(String name, String mode) throws CommandError {
        checkIdle();
        boolean videoMode = options.get("captureMode").getAsString().contains("video");
        String kind;
        if (mode == null) {
            kind = videoMode ? "video" : "interval";
        } else if (videoMode) {
            throw new CommandError("disabledCommand", "the capture mode is video");
        } else if (List.of("interval", "composite", "bracket").contains(mode)) {
            kind = mode;
        } else {
            throw new CommandError("invalidParameterValue", "mode " + mode);
        }
        if (kind.equals("video") ? recordableSeconds() == 0 : remainingPictures() == 0) {
            return errorReply(name, new CommandError("noFreeSpace", "the storage is full"));
        }
        Capture c = new Capture(kind);
        if (kind.equals("bracket")) {
            JsonObject bracket = options.has("_autoBracket") ? options.getAsJsonObject("_autoBracket") : null;
            if (bracket == null || !bracket.has("_bracketParameters")
                    || bracket.getAsJsonArray("_bracketParameters").size() == 0) {
                throw new CommandError("invalidParameterValue", "_autoBracket is not set");
            }
            c.brackets = bracket.getAsJsonArray("_bracketParameters");
            c.restore = getOptions(options, List.of("iso", "shutterSpeed", "_colorTemperature"));
        }
        capture = c;
        captureStatus = kind.equals("bracket") ? "bracket shooting" : "shooting";
        recordedTime = 0;
        capturedPictures = 0;
        compositeElapsed = 0;
        c.tick = timer.scheduleAtFixedRate(() -> {
            synchronized (CameraStandIn.this) {
                if (capture == c) {
                    c.seconds++;
                    captureStep(c);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
        if (!kind.equals("video") && !kind.equals("composite")) {
            captureStep(c);
        }
        return done(name, new JsonObject());
    }

    /**
     * One step of a continuous capture: at the start and then once a second.
     */
    private void captureStep(Capture c) {
        switch (c.kind) {
            case "video":
                recordedTime = c.seconds;
                if (recordedTime >= recordableSeconds()) {
                    finishCapture();
                }
                break;
            case "interval":
                if (c.seconds % Math.max(1, intOption("captureInterval")) == 0) {
                    c.fileUrls.add(newPicture().url());
                    capturedPictures++;
                    int number = intOption("captureNumber");
                    if ((number > 0 && capturedPictures >= number) || remainingPictures() == 0) {
                        finishCapture();
                    }
                }
                break;
            case "composite": {
                compositeElapsed = c.seconds;
                int output = intOption("_compositeShootingOutputInterval");
                boolean end = compositeElapsed >= intOption("_compositeShootingTime");
                if (end || (output > 0 && compositeElapsed % output == 0)) {
                    c.fileUrls.add(newPicture().url());
                    capturedPictures++;
                }
                if (end || remainingPictures() == 0) {
                    finishCapture();
                }
                break;
            }
            default: {
                // bracket: one shot per bracket, each with its own iso, shutter speed and colour
                // temperature
                JsonObject bracket = c.brackets.get(c.seconds).getAsJsonObject();
                for (String name : new String[]{"iso", "shutterSpeed", "_colorTemperature"}) {
                    if (bracket.has(name)) {
                        options.add(name, bracket.get(name));
                    }
                }
                c.fileUrls.add(newPicture().url());
                capturedPictures++;
                if (c.seconds + 1 >= c.brackets.size()) {
                    finishCapture();
                }
                break;
            }
        }
    }

    private void finishCapture() {
        Capture c = capture;
        capture = null;
        c.tick.cancel(false);
        if (c.kind.equals("video")) {
            // Every video stored here is the 148-byte MP4 from CameraMedia.video, which holds a
            // header with the duration and an empty mdat. A 60-second recording is therefore
            // listed as 148 bytes and uses only that much storage, even though recordableSeconds
            // budgets 16 KiB for every second. A real camera stores the recorded frames.
            c.fileUrls.add(newFile(true, c.seconds, CameraMedia.video(c.seconds)).url());
        } else if (c.restore != null) {
            c.restore.entrySet().forEach(e -> options.add(e.getKey(), e.getValue()));
        }
        captureStatus = IDLE;
        recordedTime = 0;
    }

    private CameraFile newPicture() {
        int shot = shotCount + 1;
        return newFile(false, 0, CameraMedia.picture(shot, model, firmwareVersion, exifDate(cameraNow())));
    }

    private CameraFile newFile(boolean video, int seconds, byte[] data) {
        int shot = ++shotCount;
        CameraFile file = new CameraFile(shot, String.format(Locale.US, video ? "VID_%04d.MP4" : "IMG_%04d.JPG", shot),
                video, cameraNow(), seconds, data);
        files.add(file);
        latestFileUrl = file.url();
        return file;
    }

    //*********************************************************************************************
    // Files
    //*********************************************************************************************

    /**
     * Finds a file from any of the forms the app uses: the listed URL, its path, or the short
     * "100CAMER/NAME" form of the session-based commands.
     */
    private CameraFile resolve(String uri) throws CommandError {
        String[] parts = uri.split("/");
        if (parts.length >= 2) {
            String key = parts[parts.length - 2] + "/" + parts[parts.length - 1];
            for (CameraFile file : files) {
                if (file.key().equals(key)) {
                    return file;
                }
            }
            if (converted.containsKey(key)) {
                return converted.get(key);
            }
        }
        throw new CommandError("invalidParameterValue", "no file " + uri);
    }

    private byte[][] fileData(String name, JsonObject p) throws CommandError {
        CameraFile file;
        String type = p.has("_type") ? string(p, "_type", false) : p.has("type") ? string(p, "type", false) : "full";
        synchronized (this) {
            file = resolve(string(p, "fileUri", true));
        }
        if (file.video != name.equals("camera._getVideo")) {
            throw new CommandError("invalidParameterValue", name + " of " + file.name);
        }
        if ("thumb".equals(type)) {
            return new byte[][]{"image/jpeg".getBytes(StandardCharsets.US_ASCII), file.thumbnail()};
        } else if ("full".equals(type)) {
            return new byte[][]{(file.video ? "video/mp4" : "image/jpeg").getBytes(StandardCharsets.US_ASCII), file.data};
        }
        throw new CommandError("invalidParameterValue", "type " + type);
    }

    private void getFile(HttpExchange exchange, String path) throws IOException {
        CameraFile file;
        synchronized (this) {
            try {
                file = resolve(path);
            } catch (CommandError e) {
                sendError(exchange, null, new CommandError("invalidParameterValue", e.getMessage(), 404));
                return;
            }
        }
        String query = exchange.getRequestURI().getQuery();
        if ("type=thumb".equals(query)) {
            StandInHttp.send(exchange, 200, "image/jpeg", file.thumbnail());
        } else {
            StandInHttp.send(exchange, 200, file.video ? "video/mp4" : "image/jpeg", file.data);
        }
    }

    private JsonObject listAll(String name, JsonObject p) throws CommandError {
        int count = integer(p, "entryCount");
        int start;
        try {
            start = p.has("continuationToken") ? Integer.parseInt(string(p, "continuationToken", false)) : 0;
        } catch (NumberFormatException e) {
            throw new CommandError("invalidParameterValue", "continuationToken");
        }
        List<CameraFile> list = sorted(files, p);
        JsonObject results = new JsonObject();
        JsonArray entries = new JsonArray();
        for (int i = start; i < Math.min(list.size(), start + count); i++) {
            JsonObject entry = list.get(i).entry();
            entry.addProperty("uri", list.get(i).key());
            entries.add(entry);
        }
        results.add("entries", entries);
        results.addProperty("totalEntries", list.size());
        if (start + count < list.size()) {
            results.addProperty("continuationToken", String.valueOf(start + count));
        }
        return done(name, results);
    }

    private JsonObject listFiles(String name, JsonObject p) throws CommandError {
        String type = string(p, "fileType", true);
        int count = integer(p, "entryCount");
        // In this stub only whether maxThumbSize is above zero matters. Every thumbnail returned
        // is the fixed 160x80 JPEG, however small or large the value is. In the listFiles command,
        // the value caps the larger side of the thumbnails the camera returns.
        int thumbSize = p.has("maxThumbSize") ? p.get("maxThumbSize").getAsInt() : 0;
        List<CameraFile> list = new ArrayList<>();
        for (CameraFile file : files) {
            if ("all".equals(type) || ("image".equals(type) && !file.video) || ("video".equals(type) && file.video)) {
                list.add(file);
            } else if (!List.of("all", "image", "video").contains(type)) {
                throw new CommandError("invalidParameterValue", "fileType " + type);
            }
        }
        list = sorted(list, p);
        int start = p.has("startPosition") ? p.get("startPosition").getAsInt() : 0;
        if (p.has("_startFileUrl")) {
            start = list.indexOf(resolve(string(p, "_startFileUrl", false)));
            if (start < 0) {
                throw new CommandError("invalidParameterValue", "_startFileUrl is not a " + type + " file");
            }
        }
        JsonArray entries = new JsonArray();
        for (int i = start; i < Math.min(list.size(), start + count); i++) {
            CameraFile file = list.get(i);
            JsonObject entry = file.entry();
            entry.addProperty("fileUrl", file.url());
            entry.addProperty("isProcessed", true);
            entry.addProperty("previewUrl", "");
            if (thumbSize > 0) {
                byte[] thumb = file.thumbnail();
                entry.addProperty("thumbnail", Base64.getEncoder().encodeToString(thumb));
                entry.addProperty("_thumbSize", thumb.length);
            }
            entries.add(entry);
        }
        JsonObject results = new JsonObject();
        results.add("entries", entries);
        results.addProperty("totalEntries", list.size());
        return done(name, results);
    }

    /**
     * Oldest first when the app asks for "oldest", newest first otherwise.
     */
    private static List<CameraFile> sorted(List<CameraFile> list, JsonObject p) {
        List<CameraFile> copy = new ArrayList<>(list);
        if (!(p.has("sort") && "oldest".equals(p.get("sort").getAsString()))) {
            Collections.reverse(copy);
        }
        return copy;
    }

    private JsonObject metadata(CameraFile file) throws CommandError {
        if (file.video) {
            throw new CommandError("invalidParameterValue", "no metadata for " + file.name);
        }
        JsonObject exif = new JsonObject();
        exif.addProperty("ExifVersion", "0230");
        exif.addProperty("DateTime", exifDate(file.time));
        exif.addProperty("ImageWidth", CameraMedia.PICTURE_WIDTH);
        exif.addProperty("ImageHeight", CameraMedia.PICTURE_HEIGHT);
        exif.addProperty("Orientation", 1);
        exif.addProperty("Model", model);
        exif.addProperty("Software", firmwareVersion);
        JsonObject xmp = new JsonObject();
        xmp.addProperty("ProjectionType", "equirectangular");
        xmp.addProperty("FullPanoWidthPixels", CameraMedia.PICTURE_WIDTH);
        xmp.addProperty("FullPanoHeightPixels", CameraMedia.PICTURE_HEIGHT);
        JsonObject results = new JsonObject();
        results.add("exif", exif);
        results.add("xmp", xmp);
        return results;
    }

    private void delete(JsonObject p) throws CommandError {
        List<CameraFile> gone = new ArrayList<>();
        if (p.has("fileUrls") && p.get("fileUrls").isJsonArray()) {
            for (JsonElement url : p.getAsJsonArray("fileUrls")) {
                gone.add(resolve(url.getAsString()));
            }
        } else {
            gone.add(resolve(string(p, "fileUri", true)));
        }
        files.removeAll(gone);
    }

    private JsonObject convert(String name, JsonObject p) throws CommandError {
        CameraFile source = resolve(string(p, "fileUrl", true));
        String size = p.has("size") ? string(p, "size", false) : "1920x960";
        if (!source.video || !List.of("1920x960", "3840x1920").contains(size)) {
            throw new CommandError("invalidParameterValue", "cannot convert " + source.name + " to " + size);
        }
        checkIdle();
        Command command = newCommand(name);
        conversion = command;
        captureStatus = "converting";
        command.task = timer.scheduleAtFixedRate(new Runnable() {
            int seconds;

            @Override
            public void run() {
                synchronized (CameraStandIn.this) {
                    if (conversion != command) {
                        return;
                    }
                    seconds++;
                    command.completion = Math.min(1f, (float) seconds / CONVERT_SECONDS);
                    if (seconds >= CONVERT_SECONDS) {
                        String name = source.name.replace(".MP4", "_" + size + ".MP4");
                        CameraFile result = new CameraFile(++shotCount, name, true, cameraNow(), source.seconds,
                                CameraMedia.video(source.seconds));
                        converted.put(result.key(), result);
                        command.results.addProperty("fileUrl", result.url());
                        command.done();
                        command.task.cancel(false);
                        conversion = null;
                        captureStatus = IDLE;
                    }
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
        return command.toJson();
    }

    /**
     * The firmware upload: one multipart/form-data part named "firmware" with the file.
     */
    private void writeFile(HttpExchange exchange, byte[] body) throws IOException {
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=([^;\\s]+)").matcher(type == null ? "" : type);
            if (!m.find()) {
                throw new CommandError("uploadFileInvalid", "not multipart/form-data");
            }
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + m.group(1);
            int partStart = text.indexOf(delimiter + "\r\n");
            int headersEnd = text.indexOf("\r\n\r\n", partStart);
            int partEnd = text.indexOf("\r\n" + delimiter, headersEnd);
            if (partStart < 0 || headersEnd < 0 || partEnd < 0) {
                throw new CommandError("uploadFileInvalid", "no file part");
            }
            Matcher name = Pattern.compile("name=\"firmware\"; filename=\"([^\"]*)\"")
                    .matcher(text.substring(partStart, headersEnd));
            if (!name.find() || name.group(1).isEmpty()) {
                throw new CommandError("noFileName", "no firmware file name");
            }
            if (partEnd == headersEnd + 4) {
                throw new CommandError("uploadFileInvalid", "the firmware file is empty");
            }
            synchronized (this) {
                checkIdle();
                firmwareFiles.put(name.group(1),
                        text.substring(headersEnd + 4, partEnd).getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (CommandError e) {
            sendError(exchange, null, e);
            return;
        }
        sendJson(exchange, 200, new JsonObject());
    }

    //*********************************************************************************************
    // Live preview
    //*********************************************************************************************

    /**
     * Streams JPEG frames as multipart/x-mixed-replace until the client closes the stream, the
     * camera starts shooting, or the stand-in stops.
     */
    private void livePreview(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type",
                "multipart/x-mixed-replace; boundary=\"" + PREVIEW_BOUNDARY + "\"");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (running) {
                synchronized (this) {
                    if (!IDLE.equals(captureStatus)) {
                        break;
                    }
                }
                byte[] frame = CameraMedia.previewFrame(System.currentTimeMillis());
                out.write(("--" + PREVIEW_BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                        + frame.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                try {
                    Thread.sleep(125);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    //*********************************************************************************************
    // Helpers
    //*********************************************************************************************

    private long cameraNow() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String exifDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        return format.format(new Date(time));
    }

    /**
     * The camera's date and time with its offset from UTC, e.g. "2015:07:10 11:05:18+09:00".
     */
    private static String dateTimeZone(long time) {
        int offset = TimeZone.getDefault().getOffset(time) / 60000;
        return exifDate(time) + String.format(Locale.US, "%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    private JsonObject accessPoint(String ssid) {
        for (JsonObject ap : accessPoints) {
            if (ap.get("ssid").getAsString().equals(ssid)) {
                return ap;
            }
        }
        return null;
    }

    private void renumberAccessPoints() {
        for (int i = 0; i < accessPoints.size(); i++) {
            accessPoints.get(i).addProperty("connectionPriority", i + 1);
        }
    }

    private JsonObject plugin(String packageName) throws CommandError {
        for (JsonObject plugin : plugins) {
            if (plugin.get("packageName").getAsString().equals(packageName)) {
                return plugin;
            }
        }
        throw new CommandError("invalidParameterValue", "no plugin " + packageName);
    }

    private JsonObject runningPlugin() {
        for (JsonObject plugin : plugins) {
            if (plugin.get("running").getAsBoolean()) {
                return plugin;
            }
        }
        return null;
    }

    private Command newCommand(String name) {
        Command command = new Command(String.valueOf(++commandCount), name);
        commands.put(command.id, command);
        return command;
    }

    /**
     * The reply of a command that is done, with its results when it has any.
     */
    private static JsonObject done(String name, JsonObject results) {
        JsonObject reply = new JsonObject();
        reply.addProperty("name", name);
        reply.addProperty("state", "done");
        if (results.size() > 0) {
            reply.add("results", results);
        }
        return reply;
    }

    private static JsonObject parse(byte[] body) throws CommandError {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new CommandError("invalidParameterValue", "the body is not a JSON object");
        }
    }

    private static String string(JsonObject p, String name, boolean required) throws CommandError {
        if (!p.has(name) || !p.get(name).isJsonPrimitive()) {
            if (required) {
                throw new CommandError("missingParameter", name);
            }
            return null;
        }
        return p.get(name).getAsString();
    }

    private static int integer(JsonObject p, String name) throws CommandError {
        String value = string(p, name, true);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new CommandError("invalidParameterValue", name + " " + value);
        }
    }

    private static JsonObject object(JsonObject p, String name) throws CommandError {
        if (!p.has(name) || !p.get(name).isJsonObject()) {
            throw new CommandError("missingParameter", name);
        }
        return p.getAsJsonObject(name);
    }

    /**
     * An OSC error reply: the code the app maps to its statuses, and the HTTP status.
     */
    private static final class CommandError extends Exception {
        private final String code;
        private final int http;

        CommandError(String code, String message) {
            this(code, message, "disabledCommand".equals(code) ? 403 : 400);
        }

        CommandError(String code, String message, int http) {
            super(message);
            this.code = code;
            this.http = http;
        }

        int httpStatus() {
            return http;
        }

        JsonObject toJson() {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", getMessage());
            return error;
        }
    }

    /**
     * A command that runs on after its reply; /osc/commands/status reports it.
     */
    private static final class Command {
        final String id;
        final String name;
        final JsonObject results = new JsonObject();
        String state = "inProgress";
        float completion;
        JsonObject error;
        ScheduledFuture<?> task;

        Command(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void done() {
            state = "done";
            completion = 1f;
        }

        void fail(String code, String message) {
            state = "error";
            error = new CommandError(code, message).toJson();
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("name", name);
            json.addProperty("id", id);
            json.addProperty("state", state);
            if ("inProgress".equals(state)) {
                JsonObject progress = new JsonObject();
                progress.addProperty("completion", completion);
                json.add("progress", progress);
            } else if ("done".equals(state)) {
                json.add("results", results);
            } else {
                json.add("error", error);
            }
            return json;
        }
    }

    /**
     * A continuous capture: video, interval, composite or bracket.
     */
    private static final class Capture {
        final String kind;
        final JsonArray fileUrls = new JsonArray();
        int seconds;
        JsonArray brackets;
        JsonObject restore;
        ScheduledFuture<?> tick;

        Capture(String kind) {
            this.kind = kind;
        }
    }

    /**
     * A file on the camera's storage.
     */
    private static final class CameraFile {
        final int shot;
        final String name;
        final boolean video;
        final long time;
        final int seconds;
        final byte[] data;
        private byte[] thumbnail;

        CameraFile(int shot, String name, boolean video, long time, int seconds, byte[] data) {
            this.shot = shot;
            this.name = name;
            this.video = video;
            this.time = time;
            this.seconds = seconds;
            this.data = data;
        }

        String key() {
            return DIRECTORY + "/" + name;
        }

        String url() {
            return "http://" + FILE_HOST + "/files/" + key();
        }

        synchronized byte[] thumbnail() {
            if (thumbnail == null) {
                thumbnail = CameraMedia.thumbnail(shot);
            }
            return thumbnail;
        }

        JsonObject entry() {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("size", data.length);
            entry.addProperty("dateTimeZone", dateTimeZone(time));
            entry.addProperty("width", video ? 1920 : CameraMedia.PICTURE_WIDTH);
            entry.addProperty("height", video ? 960 : CameraMedia.PICTURE_HEIGHT);
            if (video) {
                entry.addProperty("_recordTime", seconds);
            }
            return entry;
        }
    }
}
