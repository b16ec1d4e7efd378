// Stand-in for the backend HTTP server: contacts and conferences of the conference stand-in, channel files, record uploads.
package com.hileia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hileia.common.entity.proto.EntityOuterClass.Entity;
import com.hileia.common.server.ConferenceServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PS backend on 127.0.0.1 at a free port, answering from {@link ConferenceServer}: an account's id is
 * its employee number, a conference is a session by its room id. Errors are 4xx/5xx with {"message": ...}.
 * <ul>
 * <li>GET conference/state?conferenceId=&amp;employeeNo= : {"conference": {id, creater, startTime, autoAnswer, members}}</li>
 * <li>GET conference/detail?conferenceId= : {"members": [...], "selfMessageList": [{imUserID, nickName}]}</li>
 * <li>GET contact/info?no= : {no, name, avatar}; 204 without a body for a number with no account</li>
 * <li>GET contact/list?ids=a,b : {"items": [...]} for the numbers with an account</li>
 * <li>GET channel/roomId/name : a file sent in that conference's channel</li>
 * <li>POST record/upload, multipart: "record" (JSON), one "marks" part (JSON) a mark, "video" (file) : {"id": n}</li>
 * </ul>
 */
public final class BackendServer {

    /** One uploaded record as the server got it. */
    public static final class Upload {
        public final JsonObject record;
        public final String title;
        public final String category;
        public final JsonArray marks;
        public final String videoName;
        public final byte[] video;

        Upload(JsonObject record, JsonArray marks, String videoName, byte[] video) {
            this.record = record;
            this.title = record.get("title").getAsString();
            this.category = record.get("category").getAsString();
            this.marks = marks;
            this.videoName = videoName;
            this.video = video;
        }
    }

    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Part {
        final String fileName;
        final byte[] content;

        Part(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }

    private final Map<String, String> autoAnswer = new ConcurrentHashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private HttpServer server;

    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:port/": what a run sets as RetrofitUrlManager's global domain */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** "1": the conference's invitees answer by themselves; "0" by default */
    public void setAutoAnswer(String roomId, String value) {
        autoAnswer.put(roomId, value);
    }

    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/conference/state")) {
                JsonObject o = new JsonObject();
                o.add("conference", conference(session(q)));
                send(ex, 200, o);
            } else if (path.equals("/conference/detail")) {
                ConferenceServer.Session s = session(q);
                JsonObject o = new JsonObject();
                o.add("members", conference(s).get("members"));
                JsonArray self = new JsonArray();
                for (Entity.ChannelUserStateInfo m : s.getMembers()) {
                    JsonObject e = new JsonObject();
                    e.addProperty("imUserID", m.getUserID());
                    e.addProperty("nickName", m.getUserName());
                    self.add(e);
                }
                o.add("selfMessageList", self);
                send(ex, 200, o);
            } else if (path.equals("/contact/info")) {
                ConferenceServer.Account a = ConferenceServer.account(param(q, "no"));
                if (a == null) {
                    ex.sendResponseHeaders(204, -1);
                    ex.close();
                } else {
                    send(ex, 200, contact(a));
                }
            } else if (path.equals("/contact/list")) {
                JsonArray items = new JsonArray();
                for (String id : param(q, "ids").split(",")) {
                    ConferenceServer.Account a = ConferenceServer.account(id.trim());
                    if (a != null) {
                        items.add(contact(a));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("items", items);
                send(ex, 200, o);
            } else if (path.equals("/record/upload") && ex.getRequestMethod().equals("POST")) {
                send(ex, 200, upload(ex));
            } else if (path.startsWith("/channel/")) {
                channelFile(ex, path.substring("/channel/".length()));
            } else {
                throw new Failure(404, "没有这个接口: " + ex.getRequestMethod() + " " + path);
            }
        } catch (Failure f) {
            error(ex, f.code, f.getMessage());
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        }
    }

    private JsonObject conference(ConferenceServer.Session s) {
        JsonObject c = new JsonObject();
        c.addProperty("id", s.getRoomId());
        c.addProperty("creater", s.getCreatorId());
        c.addProperty("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(s.getCreatedAt())));
        c.addProperty("autoAnswer", autoAnswer.getOrDefault(s.getRoomId(), "0"));
        JsonArray members = new JsonArray();
        for (Entity.ChannelUserStateInfo m : s.getMembers()) {
            JsonObject e = new JsonObject();
            e.addProperty("leiaID", m.getUserID());
            e.addProperty("memberID", m.getUserID());
            e.addProperty("name", m.getUserName());
            e.addProperty("memberName", m.getUserName());
            members.add(e);
        }
        c.add("members", members);
        return c;
    }

    private static JsonObject contact(ConferenceServer.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("no", a.userId);
        o.addProperty("name", a.name);
        o.addProperty("avatar", a.avatarUrl);
        return o;
    }

    private static ConferenceServer.Session session(Map<String, String> q) {
        String roomId = param(q, "conferenceId");
        ConferenceServer.Session s = ConferenceServer.sessionByRoom(roomId);
        if (s == null) {
            throw new Failure(404, "会议不存在: " + roomId);
        }
        return s;
    }

    private static void channelFile(HttpExchange ex, String roomAndName) throws IOException {
        int slash = roomAndName.indexOf('/');
        ConferenceServer.Session s = slash < 0 ? null : ConferenceServer.sessionByRoom(roomAndName.substring(0, slash));
        String name = roomAndName.substring(slash + 1);
        for (Entity.ChannelMsgInfo f : s == null ? new ArrayList<Entity.ChannelMsgInfo>() : s.getFiles()) {
            if (f.getFileName().equals(name)) {
                String type = URLConnection.guessContentTypeFromName(name);
                ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                byte[] bytes = Files.readAllBytes(Paths.get(f.getLocalPath()));
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
        }
        throw new Failure(404, "文件不存在: " + roomAndName);
    }

    private JsonObject upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            throw new Failure(400, "需要 multipart/form-data");
        }
        Map<String, List<Part>> parts = multipart(ex.getRequestBody().readAllBytes(), type.substring(at + 9));
        List<Part> record = parts.get("record");
        List<Part> video = parts.get("video");
        if (record == null || video == null) {
            throw new Failure(400, "缺少 record 或 video");
        }
        JsonArray marks = new JsonArray();
        for (Part mark : parts.getOrDefault("marks", new ArrayList<>())) {
            marks.add(JsonParser.parseString(new String(mark.content, StandardCharsets.UTF_8)));
        }
        JsonObject o = new JsonObject();
        synchronized (uploads) {
            uploads.add(new Upload(JsonParser.parseString(new String(record.get(0).content, StandardCharsets.UTF_8))
                    .getAsJsonObject(), marks, video.get(0).fileName, video.get(0).content));
            o.addProperty("id", uploads.size());
        }
        return o;
    }

    // parts by name: "--boundary" CRLF headers CRLF CRLF content CRLF, closed by "--boundary--"
    private static Map<String, List<Part>> multipart(byte[] body, String boundary) {
        Map<String, List<Part>> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            parts.computeIfAbsent(attribute(headers, "name"), k -> new ArrayList<>())
                    .add(new Part(attribute(headers, "filename"), Arrays.copyOfRange(body, headerEnd + 4, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        return at < 0 ? null : headers.substring(at + name.length() + 3, headers.indexOf('"', at + name.length() + 3));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String param(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "缺少参数 " + name);
        }
        return value;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        send(ex, code, o);
    }
}
