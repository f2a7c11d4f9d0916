// Stand-in for the farm's alarm server (https://alarms.example/service/vcalarm/), which this
// machine does not have. JDK only, run in its own JVM:
//   java stubs/server/AlarmServer.java <data dir> <PKCS12 key store> <store password> [port]
// It serves HTTPS on 127.0.0.1 (port 443 unless given) and works from the files in the data dir:
//   codes.txt        pairing codes it accepts, one a line
//   devices.txt      devices it paired: id, seed and push token, tab-separated (it writes these)
//   alarms.txt       the alarms the farm raises, one a line, id = line number:
//                    device|devicetype|major|minor|severity|animal|sd1|sd2|sd3|sd4|sd5|sd6|controller
//   languagefiles/   languages.txt (<Language>=<file>) and each language's alarm-text XML
//   badmessages.txt, log.txt   the push reports and log lines it was sent (it writes these)
// Answers are key=value lines; each request it answers is printed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AlarmServer {
    private static final String BASE = "/service/vcalarm/";
    private static final String[] FIELDS = {"de", "dt", "ma", "mi", "se", "an", "u1", "u2", "u3", "u4", "u5", "u6", "vc"};

    private final Path dir;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Date> raised = new HashMap<>();
    private final Set<Integer> confirmed = new HashSet<>();

    AlarmServer(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AlarmServer alarms = new AlarmServer(Path.of(args[0]));
        server.createContext(BASE, alarms::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AlarmServer: serving " + args[0] + " on https://127.0.0.1:" + port + BASE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = answer(path, query, body);
        } catch (Exception e) {
            answer = null;
            System.out.println("AlarmServer: " + e);
        }
        System.out.println("AlarmServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + (answer == null ? "404" : answer.replace("\n", " ").replaceAll("(.{160}).+", "$1...")));
        byte[] bytes = (answer == null ? "not found\n" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String path, Map<String, String> query, String body) throws IOException {
        if (path.startsWith("languagefiles/")) {
            Path file = dir.resolve(path).normalize();
            if (!file.startsWith(dir.resolve("languagefiles")) || !Files.isRegularFile(file)) return null;
            return Files.readString(file);
        }
        if (path.equals("validateauthorizationcode.php")) {
            if (!lines("codes.txt").contains(query.get("authcode"))) return "id=-1\nresult=fail\n";
            String id = String.valueOf(1000 + lines("devices.txt").size() + 1);
            String seed = String.format("%016x", random.nextLong());
            append("devices.txt", id + "\t" + seed + "\t" + query.getOrDefault("token", ""));
            return "id=" + id + "\nseed=" + seed + "\nresult=ok\n";
        }
        String[] device = device(query.get("id"), query.get("seed"));
        switch (path) {
            case "getalarms2.php":
                if (device == null) return "device=missing\n";
                return alarmsAfter(parseInt(query.get("lastAlarm")));
            case "confirmalarm.php":
                if (device == null) return "result=fail\n";
                return confirm(parseInt(query.get("alarm")));
            case "linqdevice2gcm.php":
                if (device == null) return "result=fail\n";
                List<String> devices = new ArrayList<>();
                for (String line : lines("devices.txt")) {
                    devices.add(line.startsWith(device[0] + "\t") ? device[0] + "\t" + device[1] + "\t" + query.get("token") : line);
                }
                Files.write(dir.resolve("devices.txt"), devices);
                return "result=ok\n";
            case "badmessagegcm.php":
                if (device == null) return "result=fail\n";
                append("badmessages.txt", device[0] + "\t" + query.get("messageid"));
                return "result=ok\n";
            case "log.php":
                device = device(query.get("id"), null);
                if (device == null) return "result=fail\n";
                for (String line : body.split("\r?\n")) {
                    if (!line.isEmpty()) append("log.txt", line);
                }
                return "result=ok\n";
            default:
                return null;
        }
    }

    /** The paired device with this id (and seed, unless null), or null. */
    private String[] device(String id, String seed) throws IOException {
        for (String line : lines("devices.txt")) {
            String[] parts = line.split("\t", -1);
            if (parts[0].equals(id) && (seed == null || parts[1].equals(seed))) return parts;
        }
        return null;
    }

    private String alarmsAfter(int lastAlarm) throws IOException {
        StringBuilder sb = new StringBuilder("result=ok\nconnection=true\n");
        List<String> alarms = lines("alarms.txt");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder rows = new StringBuilder();
        int n = 0;
        for (int id = Math.max(lastAlarm, 0) + 1; id <= alarms.size(); id++) {
            String[] values = alarms.get(id - 1).split("\\|", -1);
            String prefix = n + "_";
            rows.append(prefix).append("id=").append(id).append('\n');
            for (int f = 0; f < FIELDS.length; f++) {
                rows.append(prefix).append(FIELDS[f]).append('=').append(f < values.length ? values[f] : "").append('\n');
            }
            rows.append(prefix).append("ev=").append(utc.format(raised.computeIfAbsent(id, k -> new Date()))).append('\n');
            rows.append(prefix).append("st=").append(confirmed.contains(id) ? 1 : 0).append('\n');
            n++;
        }
        return sb.append("count=").append(n).append('\n').append(rows).append("_EOF_\n").toString();
    }

    /** Marks the alarm confirmed and raises a RecoveryReport from the same device. */
    private String confirm(int alarm) throws IOException {
        List<String> alarms = lines("alarms.txt");
        if (alarm < 1 || alarm > alarms.size()) return "result=fail\n";
        confirmed.add(alarm);
        String[] values = alarms.get(alarm - 1).split("\\|", -1);
        values[4] = "RecoveryReport";
        append("alarms.txt", String.join("|", values));
        return "result=ok\n";
    }

    private List<String> lines(String name) throws IOException {
        Path file = dir.resolve(name);
        List<String> lines = new ArrayList<>();
        if (!Files.exists(file)) return lines;
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank()) lines.add(line.trim());
        }
        return lines;
    }

    private void append(String name, String line) throws IOException {
        Files.writeString(dir.resolve(name), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
