/*
 * Stand-in for the Sigfox REST backend (a server that can't be had here): a small working
 * replacement on loopback that answers the paths of DevicesEndpoint and MessagesEndpoint in the
 * shapes the app's models read. Devices and messages live in memory, optionally loaded from a JSON
 * data file (stubs/sigfox-data.json). Start it alone with
 *   mvn -q test-compile exec:java -Dexec.mainClass=io.dorravik.stubs.SigfoxBackend -Dexec.args="PORT [DATA_FILE]"
 */
package io.dorravik.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SigfoxBackend {
    static class Device { String id; String pac; }
    static class RadioInfo { String rssi; }
    static class Message { long time; String device; String linkQuality; int seqNumber; List<RadioInfo> rinfos; }
    static class Data { List<Device> devices = new ArrayList<>(); List<Message> messages = new ArrayList<>(); }
    static class Job { List<Device> devices; int checks; Integer success; }
    static class RegistrationIds { List<Device> ids; }

    private static final Pattern DEVICE = Pattern.compile("/api/devices/([^/]+)");
    private static final Pattern MESSAGES = Pattern.compile("/api/devices/([^/]+)/messages");
    private static final Pattern REGISTER = Pattern.compile("/api/devicetypes/[^/]+/devices/bulk/create/async");
    private static final Pattern JOB = Pattern.compile("/api/devicetypes/[^/]+/registration/([^/]+)");

    private final Gson gson = new Gson();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final AtomicInteger nextJob = new AtomicInteger(1);
    private final HttpServer server;
    /** Status checks that answer "not done" before a job registers its devices. */
    public volatile int checksBeforeDone = 1;
    public volatile String lastAuthorization;
    /** Requests received and not yet answered, for callers that wait for the backend to settle. */
    public final AtomicInteger busy = new AtomicInteger();

    public SigfoxBackend(int port, String dataFile) throws IOException {
        if (dataFile != null) {
            try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
                Data data = gson.fromJson(reader, Data.class);
                for (Device device : data.devices) devices.put(device.id, device);
                messages.addAll(data.messages);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What a sensor's transmission leaves on the backend: the sender gives every value. */
    public synchronized void recordMessage(String device, long timeSeconds, String linkQuality, List<String> rssis) {
        Message message = new Message();
        message.device = device;
        message.time = timeSeconds;
        message.linkQuality = linkQuality;
        message.seqNumber = (int) messages.stream().filter(m -> m.device.equals(device)).count();
        message.rinfos = new ArrayList<>();
        for (String rssi : rssis) {
            RadioInfo info = new RadioInfo();
            info.rssi = rssi;
            message.rinfos.add(info);
        }
        messages.add(message);
    }

    public synchronized boolean isRegistered(String id) {
        return devices.containsKey(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        busy.incrementAndGet();
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            lastAuthorization = auth;
            // Any Authorization header that starts with "Basic " is let through whatever
            // credentials it carries, unlike the Sigfox backend, which refuses credentials it does
            // not know.
            if (auth == null || !auth.startsWith("Basic ")) {
                send(exchange, 401, error("Unauthorized"));
            } else {
                synchronized (this) {
                    route(exchange);
                }
            }
        } finally {
            busy.decrementAndGet();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher m;
        if (method.equals("GET") && (m = MESSAGES.matcher(path)).matches()) {
            send(exchange, 200, gson.toJson(Collections.singletonMap("data", latest(m.group(1), limit(exchange)))));
        } else if (method.equals("GET") && (m = DEVICE.matcher(path)).matches()) {
            Device device = devices.get(m.group(1));
            send(exchange, device != null ? 200 : 404, device != null ? gson.toJson(device) : error("Device not found"));
        } else if (method.equals("POST") && REGISTER.matcher(path).matches()) {
            RegistrationIds request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), RegistrationIds.class);
            List<String> transferFailed = new ArrayList<>();
            Job job = new Job();
            job.devices = new ArrayList<>();
            for (Device device : request.ids) {
                if (devices.containsKey(device.id)) transferFailed.add(device.id);
                else job.devices.add(device);
            }
            String jobId = "job" + nextJob.getAndIncrement();
            jobs.put(jobId, job);
            JsonObject body = new JsonObject();
            body.addProperty("total", job.devices.size());
            body.add("transferFailed", gson.toJsonTree(transferFailed));
            body.addProperty("jobId", jobId);
            send(exchange, 200, body.toString());
        } else if (method.equals("GET") && (m = JOB.matcher(path)).matches()) {
            Job job = jobs.get(m.group(1));
            if (job == null) {
                send(exchange, 404, error("Job not found"));
                return;
            }
            // The job finishes at the check after checksBeforeDone: each device not registered
            // meanwhile becomes registered and counts as a success.
            if (job.success == null && ++job.checks > checksBeforeDone) {
                int success = 0;
                for (Device device : job.devices) {
                    if (devices.putIfAbsent(device.id, device) == null) success++;
                }
                job.success = success;
            }
            JsonObject body = new JsonObject();
            body.addProperty("total", job.devices.size());
            body.addProperty("jobDone", job.success != null);
            JsonObject status = new JsonObject();
            status.addProperty("success", job.success != null ? job.success : 0);
            body.add("status", status);
            send(exchange, 200, body.toString());
        } else {
            send(exchange, 404, error("Not found"));
        }
    }

    private List<Message> latest(String device, int limit) {
        List<Message> found = new ArrayList<>();
        for (Message message : messages) {
            if (message.device.equals(device)) found.add(message);
        }
        found.sort((a, b) -> Long.compare(b.time, a.time));
        return found.subList(0, Math.min(limit, found.size()));
    }

    private static int limit(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        Matcher m = Pattern.compile("(?:^|&)limit=(\\d+)").matcher(query != null ? query : "");
        return m.find() ? Integer.parseInt(m.group(1)) : 100;
    }

    private String error(String reason) {
        return gson.toJson(Collections.singletonMap("error", reason));
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SigfoxBackend backend = new SigfoxBackend(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        System.out.println("Sigfox backend replacement at " + backend.url());
    }
}
