// Stand-in for the chat server (it can't be had here): REST and STOMP 1.2 over a websocket on this
// machine, on OkHttp's MockWebServer, with all its state in memory.
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * REST: GET chats/group/{groupId}, GET chats/{chatId}/history?after=, GET and PUT
 * users/me/properties. STOMP at /websocket: a SEND to /chat/{chatId} goes out to
 * /topic/chat/{chatId}. Each call names its user by the device id of its bearer token.
 */
public final class ChatServer {
    public static final int PAGE_SIZE = 20;
    private static final Pattern GROUP_CHAT = Pattern.compile("/chats/group/(\\d+)");
    private static final Pattern HISTORY = Pattern.compile("/chats/([^/?]+)/history(\\?after=(\\d+))?");

    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Map<Integer, String> chatIds = new HashMap<>();
    /** Each chat's text messages, oldest first. */
    private final Map<String, List<JsonObject>> histories = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** The path of each REST call, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public void start() throws IOException {
        QUIET.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public String apiUrl() {
        return server.url("/").toString();
    }

    public String websocketUrl() {
        return apiUrl().replaceFirst("^http", "ws") + "websocket";
    }

    /**
     * Signs in the user of a device under a name; a device not signed in gets "User{n}".
     */
    public synchronized void signIn(String deviceId, String name) {
        JsonObject user = new JsonObject();
        user.addProperty("id", users.size() + 1);
        user.addProperty("name", name);
        users.put(deviceId, user);
    }

    /**
     * The group's chat, made on first ask.
     */
    public String chatId(int groupId) {
        synchronized (chatIds) {
            return chatIds.computeIfAbsent(groupId, id -> "chat-" + UUID.randomUUID());
        }
    }

    private synchronized JsonObject user(String deviceId) {
        if (!users.containsKey(deviceId)) signIn(deviceId, "User" + (users.size() + 1));
        return users.get(deviceId);
    }

    public Map<String, String> properties(String deviceId) {
        return properties.computeIfAbsent(deviceId, id -> new ConcurrentHashMap<>());
    }

    /**
     * Closes every websocket from the server's side.
     */
    public void dropConnections() {
        for (Session session : sessions) session.socket.close(1001, "going away");
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        requests.add(path);
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return new MockResponse().setResponseCode(401);
        String deviceId = auth.substring("Bearer ".length());
        if (path.equals("/websocket")) {
            return new MockResponse().withWebSocketUpgrade(new Session(user(deviceId)));
        }
        Matcher groupChat = GROUP_CHAT.matcher(path);
        Matcher history = HISTORY.matcher(path);
        if (groupChat.matches()) {
            return json(Collections.singletonMap("id", chatId(Integer.parseInt(groupChat.group(1)))));
        } else if (history.matches()) {
            List<JsonObject> messages = histories.getOrDefault(history.group(1), Collections.emptyList());
            int end;
            synchronized (messages) {
                end = history.group(3) != null ? Math.min(Integer.parseInt(history.group(3)), messages.size()) : messages.size();
                int start = Math.max(0, end - PAGE_SIZE);
                Map<String, Object> page = new HashMap<>();
                page.put("items", new ArrayList<>(messages.subList(start, end)));
                page.put("offset", start > 0 ? String.valueOf(start) : null);
                return json(page);
            }
        } else if (path.equals("/users/me/properties") && request.getMethod().equals("GET")) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Map.Entry<String, String> property : properties(deviceId).entrySet()) {
                Map<String, String> dto = new LinkedHashMap<>();
                dto.put("name", property.getKey());
                dto.put("value", property.getValue());
                list.add(dto);
            }
            return json(list);
        } else if (path.equals("/users/me/properties") && request.getMethod().equals("PUT")) {
            JsonObject property = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            properties(deviceId).put(property.get("name").getAsString(), property.get("value").getAsString());
            return new MockResponse().setResponseCode(204);
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    /**
     * Relays a payload to each subscription of the destination.
     */
    private void relay(String destination, String type, String payload) {
        for (Session session : sessions) {
            for (Map.Entry<String, String> subscription : session.subscriptions.entrySet()) {
                if (!subscription.getValue().equals(destination)) continue;
                session.socket.send(new StompMessage("MESSAGE", Arrays.asList(
                        new StompHeader("destination", destination),
                        new StompHeader("subscription", subscription.getKey()),
                        new StompHeader("message-id", UUID.randomUUID().toString()),
                        new StompHeader("dalvivel-type", type),
                        new StompHeader("content-type", "application/json")), payload).compile());
            }
        }
    }

    /**
     * Tells the subscribers of a chat topic who is online there.
     */
    private void relayOnline(String destination) {
        Map<String, JsonObject> online = new LinkedHashMap<>();
        for (Session session : sessions) {
            if (session.subscriptions.containsValue(destination)) {
                online.put(session.user.get("id").getAsString(), session.user);
            }
        }
        JsonArray users = new JsonArray();
        online.values().forEach(users::add);
        relay(destination, "chat-online", users.toString());
    }

    private final class Session extends WebSocketListener {
        final JsonObject user;
        final Map<String, String> subscriptions = new ConcurrentHashMap<>();
        WebSocket socket;

        Session(JsonObject user) {
            this.user = user;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sessions.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            StompMessage frame = StompMessage.from(text);
            if (frame == null) return;
            String destination = frame.findHeader("destination");
            // No RECEIPT frame is ever sent, though STOMP 1.2 has a server acknowledge any frame
            // that carries a receipt header.
            switch (frame.getStompCommand()) {
                case "CONNECT":
                case "STOMP":
                    webSocket.send(new StompMessage("CONNECTED", Arrays.asList(
                            new StompHeader("version", "1.2"), new StompHeader("heart-beat", "0,0")), null).compile());
                    break;
                case "SUBSCRIBE":
                    subscriptions.put(frame.findHeader("id"), destination);
                    relayOnline(destination);
                    break;
                case "UNSUBSCRIBE":
                    subscriptions.remove(frame.findHeader("id"));
                    break;
                case "SEND":
                    if (destination != null && destination.startsWith("/chat/")) {
                        receive(destination.substring("/chat/".length()), frame.getPayload());
                    }
                    break;
                case "DISCONNECT":
                    webSocket.close(1000, null);
                    break;
                default:
                    break;
            }
        }

        /**
         * Stores a text message with a server id, time and sender and relays it; relays typing
         * and edits, an edit also changing the stored message with its deliveryId.
         */
        private void receive(String chatId, String payload) {
            JsonObject message = JsonParser.parseString(payload).getAsJsonObject();
            message.addProperty("conversation", chatId);
            message.addProperty("sourceId", "user:" + user.get("id").getAsString());
            message.addProperty("sourceName", user.get("name").getAsString());
            String type = message.has("type") ? message.get("type").getAsString() : "";
            if (type.equals("text") || type.equals("update")) {
                message.addProperty("timestamp", System.currentTimeMillis());
                List<JsonObject> history = histories.computeIfAbsent(chatId, id -> new ArrayList<>());
                synchronized (history) {
                    if (type.equals("text")) {
                        message.addProperty("id", UUID.randomUUID().toString());
                        history.add(message);
                    }
                    for (int i = 0; type.equals("update") && i < history.size(); i++) {
                        if (history.get(i).get("deliveryId").equals(message.get("deliveryId"))) {
                            message.add("id", history.get(i).get("id"));
                            message.add("timestamp", history.get(i).get("timestamp"));
                            history.get(i).add("body", message.get("body"));
                        }
                    }
                }
            }
            relay("/topic/chat/" + chatId, "chat-message", message.toString());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            if (sessions.remove(this)) {
                for (String destination : subscriptions.values()) relayOnline(destination);
            }
        }
    }
}
