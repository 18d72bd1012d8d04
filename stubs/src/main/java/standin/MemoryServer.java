// Replacement of Neko's remote memory server: keeps each neko's memory in this process, as Memory.java's
// local mode keeps it in a file, and answers Memory.java's requests. Only requests carrying the token it was
// started with are served. Usage: java -cp stubs-1.0-host.jar standin.MemoryServer <port> <token>
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemoryServer extends JsonService {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/M/d");

    private final String token;
    private final Clock clock;
    private final Map<String, Store> stores = new HashMap<>();

    /** One neko's memory: records under "y/M/d/hour/minute/index", vague lines under "y/M/d/hour" and player. */
    private static final class Store {
        final Map<String, JsonObject> records = new LinkedHashMap<>();
        final Map<String, Map<String, List<String>>> vague = new LinkedHashMap<>();
    }

    public MemoryServer(int port, String token) throws IOException {
        this(port, token, Clock.systemDefaultZone());
    }

    /** Records are stamped, and aged, by this clock. */
    public MemoryServer(int port, String token, Clock clock) throws IOException {
        super(port);
        this.token = token;
        this.clock = clock;
    }

    @Override
    synchronized int answer(HttpExchange exchange, JsonObject request, JsonObject response) {
        System.out.println("[memory] " + request);
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) return 401;
        String neko = text(request, "neko");
        Store store = stores.computeIfAbsent(neko, name -> new Store());
        switch (text(request, "action")) {
            case "add" -> add(store, request);
            case "query" -> response.add("items", query(store, text(request, "path")));
            case "remove" -> store.records.keySet().removeIf(time -> under(time, text(request, "path")));
            case "addVague" -> vagueLines(store, text(request, "key"), text(request, "player")).add(text(request, "content"));
            case "getVague" -> response.add("vague", new Gson().toJsonTree(store.vague));
            case "removeVague" -> removeVague(store, text(request, "key"), text(request, "player"), text(request, "content"));
            case "cleanup" -> cleanup(store, neko, request.get("memory_save").getAsInt(), request.get("memory_vague").getAsInt(), response);
            default -> {
                return 400;
            }
        }
        return 200;
    }

    private static String text(JsonObject request, String field) {
        return request.get(field).getAsString();
    }

    /** Whether the record time lies at or under the path. */
    private static boolean under(String time, String path) {
        return time.equals(path) || time.startsWith(path + "/");
    }

    private static List<String> vagueLines(Store store, String key, String player) {
        return store.vague.computeIfAbsent(key, k -> new LinkedHashMap<>()).computeIfAbsent(player, p -> new ArrayList<>());
    }

    /** Numbered within the minute from 1, affinity kept signed ("+2", "-1"). */
    private void add(Store store, JsonObject request) {
        LocalDateTime now = LocalDateTime.now(clock);
        String minute = now.format(DATE) + "/" + now.getHour() + "/" + now.getMinute();
        long index = store.records.keySet().stream().filter(time -> under(time, minute)).count() + 1;
        JsonObject record = new JsonObject();
        for (String field : new String[]{"player", "message", "reply"}) record.addProperty(field, text(request, field));
        int affinity = request.get("affinity").getAsInt();
        record.addProperty("affinity", (affinity >= 0 ? "+" : "") + affinity);
        store.records.put(minute + "/" + index, record);
    }

    /** The records under a date, hour, minute or record path (2 to 5 slashes), each with its full path as time. */
    private static JsonArray query(Store store, String path) {
        JsonArray items = new JsonArray();
        long slashes = path.chars().filter(c -> c == '/').count();
        if (slashes < 2 || slashes > 5) return items;
        store.records.forEach((time, record) -> {
            if (!under(time, path)) return;
            JsonObject item = record.deepCopy();
            item.addProperty("time", time);
            items.add(item);
        });
        return items;
    }

    /** Removes the first matching line; a player, then a time key, left with nothing goes. */
    private static void removeVague(Store store, String key, String player, String content) {
        Map<String, List<String>> players = store.vague.get(key);
        if (players == null) return;
        List<String> lines = players.getOrDefault(player, new ArrayList<>());
        lines.remove(content);
        if (lines.isEmpty()) players.remove(player);
        if (players.isEmpty()) store.vague.remove(key);
    }

    /**
     * Records older than memorySave hours become one vague line each under their y/M/d/hour key; then
     * vague groups older than memoryVague days go. Zero or less turns either step off.
     */
    private void cleanup(Store store, String neko, int memorySave, int memoryVague, JsonObject response) {
        int deletedSave = 0;
        for (Iterator<Map.Entry<String, JsonObject>> it = store.records.entrySet().iterator(); memorySave > 0 && it.hasNext(); ) {
            Map.Entry<String, JsonObject> entry = it.next();
            if (age(entry.getKey(), ChronoUnit.MINUTES) <= memorySave * 60L) continue;
            String[] time = entry.getKey().split("/");
            JsonObject record = entry.getValue();
            vagueLines(store, String.join("/", time[0], time[1], time[2], time[3]), text(record, "player"))
                    .add(text(record, "player") + ": " + text(record, "message") + " / " + neko + ": " + text(record, "reply"));
            it.remove();
            deletedSave++;
        }
        int vagueBefore = store.vague.size();
        if (memoryVague > 0) store.vague.keySet().removeIf(key -> key.split("/").length == 4 && age(key, ChronoUnit.HOURS) > memoryVague * 24L);
        response.addProperty("deletedSave", deletedSave);
        response.addProperty("deletedVague", vagueBefore - store.vague.size());
    }

    /** How old a "y/M/d/hour[/minute…]" time is in the unit; -1 when it is no such time. */
    private long age(String time, ChronoUnit unit) {
        try {
            int[] t = Arrays.stream(time.split("/")).mapToInt(Integer::parseInt).toArray();
            return unit.between(LocalDateTime.of(t[0], t[1], t[2], t[3], t.length > 4 ? t[4] : 0), LocalDateTime.now(clock));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("Usage: java -cp stubs-1.0-host.jar standin.MemoryServer <port> <token>");
            return;
        }
        MemoryServer server = new MemoryServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Memory server on http://localhost:" + server.port() + "/");
    }
}
