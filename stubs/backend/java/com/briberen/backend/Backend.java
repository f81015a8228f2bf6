// Replacement for the app's backend, which can't be had here: the routes that
// NotificationActionReceiver (API_BASE) and WidgetApiClient (BASE_URL) call, served over HTTPS on
// 127.0.0.1:443 from an in-memory store. The build's test settings map both host names to this
// machine and make the JVM trust the certificate (see pom.xml); runs seed the store and read it back.
package com.briberen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {

    public static final class Task {
        public final String id;
        public final String text;
        public final String icon;
        public volatile Instant deadline;
        public volatile boolean done;
        /** Steps posted on the task, e.g. "forgive" or "bounce-delegation:not_mine". */
        public final List<String> steps = new ArrayList<>();

        Task(String id, String text, Instant deadline, String icon) {
            this.id = id;
            this.text = text;
            this.deadline = deadline;
            this.icon = icon;
        }
    }

    private static final Pattern TASK_ROUTE =
        Pattern.compile("/api/(widget/)?tasks/([^/]+)/([a-z-]+)");
    private static Backend running;

    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final Map<String, Task> tasks = new ConcurrentHashMap<>();
    public volatile String lang = "en";
    public volatile String tz = "UTC";
    /** count, longest, character, characterLabel, characterEmoji, phrase. */
    public volatile JSONObject streak = new JSONObject();
    /** The X-Op-Id of each call that carried one, in the order the calls came. */
    public final List<String> opIds = new CopyOnWriteArrayList<>();
    /** When not 0, every call is answered with this status, as by a failing server. */
    public volatile int failWith;
    private HttpsServer server;

    /** Starts the one server of this JVM, or hands back the running one with its store emptied. */
    public static synchronized Backend start() throws Exception {
        if (running == null) {
            running = new Backend();
        }
        running.tokens.clear();
        running.tasks.clear();
        running.streak = new JSONObject();
        running.lang = "en";
        running.tz = "UTC";
        running.opIds.clear();
        running.failWith = 0;
        if (running.server == null) running.listen();
        return running;
    }

    private void listen() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops listening, so that calls fail as on a lost network, until start() again. */
    public synchronized void stop() {
        server.stop(0);
        server = null;
    }

    public Task addTask(String id, String text, Instant deadline, String icon) {
        Task task = new Task(id, text, deadline, icon);
        tasks.put(id, task);
        return task;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String opId = ex.getRequestHeaders().getFirst("X-Op-Id");
            if (opId != null) opIds.add(opId);
            if (failWith != 0) {
                error(ex, failWith, "failing");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                error(ex, 401, "unauthorized");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("/api/widget/tasks")) {
                send(ex, 200, widgetPayload().toString());
                return;
            }
            Matcher m = TASK_ROUTE.matcher(path);
            if (!m.matches() || !allowed(m.group(1) != null, method, m.group(3))) {
                error(ex, 404, "no such route");
                return;
            }
            Task task = tasks.get(m.group(2));
            if (task == null) {
                error(ex, 404, "no such task");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String step = m.group(3);
            synchronized (task) {
                if (step.equals("done")) {
                    task.done = true;
                } else if (step.equals("snooze")) {
                    long minutes = Math.round(in.getDouble("hours") * 60);
                    Instant from = task.deadline != null ? task.deadline : Instant.now();
                    task.deadline = from.plusSeconds(minutes * 60);
                } else {
                    task.steps.add(in.has("reason") ? step + ":" + in.getString("reason") : step);
                }
            }
            send(ex, 200, "{\"ok\":true}");
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e.getMessage()));
        }
    }

    private static boolean allowed(boolean widgetRoute, String method, String step) {
        if (widgetRoute) return method.equals("POST") && step.equals("done");
        if (step.equals("done") || step.equals("snooze")) return method.equals("PATCH");
        return method.equals("POST") && List.of("forgive", "nudge-again", "take-back",
            "accept-delegation", "decline-delegation", "bounce-delegation").contains(step);
    }

    /** The JSON that WidgetPayload.fromJson reads, built from the store. */
    JSONObject widgetPayload() throws Exception {
        ZoneId zone = ZoneId.of(tz);
        LocalDate today = LocalDate.now(zone);
        List<Task> all = new ArrayList<>(tasks.values());
        all.sort(Comparator.comparing((Task t) -> t.deadline == null ? Instant.MAX : t.deadline)
            .thenComparing(t -> t.id));

        JSONObject next = null;
        JSONArray rows = new JSONArray();
        int done = 0;
        for (Task t : all) {
            if (next == null && !t.done && t.deadline != null) next = row(t);
            if (t.deadline != null && t.deadline.atZone(zone).toLocalDate().equals(today)) {
                rows.put(row(t).put("done", t.done));
                if (t.done) done++;
            }
        }
        JSONObject todayBlock = new JSONObject()
            .put("done", done)
            .put("total", rows.length())
            .put("pending", rows.length() - done)
            .put("tasks", rows);
        return new JSONObject()
            .put("lang", lang)
            .put("tz", tz)
            .put("generatedAt", Instant.now().toString())
            .put("nextTask", next == null ? JSONObject.NULL : next)
            .put("today", todayBlock)
            .put("streak", streak);
    }

    private static JSONObject row(Task t) throws Exception {
        return new JSONObject()
            .put("id", t.id)
            .put("text", t.text)
            .put("deadline", t.deadline == null ? JSONObject.NULL : t.deadline.toString())
            .put("icon", t.icon == null ? JSONObject.NULL : t.icon);
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
