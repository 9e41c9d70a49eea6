// Replacement of the app's backend: the in-memory state, seeded with the read-only data (books,
// chapters, pages, exams, knowledge points, codes, areas, packages, version) and the views that
// turn records into the reply objects the app's beans read.
package com.evtenia.dingdinglaoshi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import static com.evtenia.dingdinglaoshi.server.BackendServer.num;
import static com.evtenia.dingdinglaoshi.server.BackendServer.str;

class Store {
    final BackendServer s;
    final JsonObject seed;
    // seeded
    final Map<Integer, JsonObject> books = new LinkedHashMap<>();
    final Map<Integer, JsonObject> chapters = new LinkedHashMap<>();
    final Map<Integer, JsonObject> exams = new LinkedHashMap<>();
    final List<JsonObject> pages = new ArrayList<>();
    // made by requests
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** By login name: the phone's password, and a third-party user's by his wx_id; a user bound to a phone has both. */
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> sms = new HashMap<>();
    final Map<String, byte[]> objects = new HashMap<>();
    final Map<Integer, JsonObject> uploads = new HashMap<>();
    final Map<String, Set<Integer>> myBooks = new HashMap<>();
    final Map<String, Set<Integer>> boughtBooks = new HashMap<>();
    final Map<String, Set<Integer>> focusedBooks = new HashMap<>();
    final Map<String, Set<String>> follows = new HashMap<>();
    final Map<Integer, JsonObject> assignments = new LinkedHashMap<>();
    final Map<Integer, JsonObject> recordRequests = new LinkedHashMap<>();
    final Map<Integer, JsonObject> bookRequests = new LinkedHashMap<>();
    final Map<Integer, List<Integer>> examLessons = new HashMap<>();
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    final Map<Integer, JsonObject> vipCards = new LinkedHashMap<>();
    final Map<String, Drawing> drawings = new HashMap<>();
    final Map<String, JsonObject> conferences = new LinkedHashMap<>();
    final Map<String, JsonObject> records = new LinkedHashMap<>();
    final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    final List<JsonObject> chats = new ArrayList<>();
    final Set<String> lessonScores = new LinkedHashSet<>();
    final List<JsonObject> studentScores = new ArrayList<>();
    String lastOrderId;
    int nextId = 1;

    /** A whiteboard: its pages (strokes, deletes, image, texts) and the timed replay actions. */
    static class Drawing {
        /** Where the replay's clock starts: the drawing's first request, the start of its recording, or earlier where the app's times tell. */
        long start = System.currentTimeMillis();
        /** Where the app's own times (arrival less "time") tell that its clock started. */
        long told = Long.MAX_VALUE;
        final Map<Integer, JsonObject> pages = new HashMap<>();
        final List<JsonObject> replay = new ArrayList<>();
        final List<String> images = new ArrayList<>();
        int currentPage;
        String audioUrl = "";
        String ocr = "";
        String owner = "";

        /** Starts the replay's clock now, or where the app's times told it started if that is earlier. */
        void startClock() {
            start = Math.min(System.currentTimeMillis(), told);
        }
    }

    Store(BackendServer s, JsonObject seed) {
        this.s = s;
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            int id = num(b, "id");
            b.addProperty("coverurl", keep("seed/cover_" + id + ".png", png(120, 160, new Color(70, 130, 180), null)));
            b.addProperty("coversmallurl", str(b, "coverurl"));
            b.addProperty("status", 2);
            books.put(id, b);
        }
        for (JsonElement e : seed.getAsJsonArray("chapters")) {
            chapters.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("exams")) {
            JsonObject x = e.getAsJsonObject();
            int id = num(x, "id");
            JsonArray imgs = new JsonArray();
            for (int k = 0; k <= num(x, "crosspage"); k++) { // an exam across two pages has one image on each
                String url = keep("seed/exam_" + id + (k == 0 ? "" : "_" + k) + ".png", png(300, 90, new Color(255, 250, 220), null));
                JsonObject img = new JsonObject();
                img.addProperty("image_id", "exam" + id + (k == 0 ? "" : "_" + k));
                img.addProperty("imgurl", url);
                img.addProperty("imgsmallurl", url);
                imgs.add(img);
            }
            x.add("image", imgs);
            exams.put(id, x);
        }
        for (JsonElement e : seed.getAsJsonArray("pages")) {
            JsonObject p = e.getAsJsonObject();
            List<int[]> boxes = new ArrayList<>();
            for (JsonObject x : exams.values()) {
                if (num(x, "book_id") == num(p, "book_id") && num(x, "page_number") == num(p, "page_number")) {
                    JsonArray a = x.getAsJsonArray("upleft");
                    JsonArray b = x.getAsJsonArray("downright");
                    boxes.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), b.get(0).getAsInt(), b.get(1).getAsInt()});
                }
            }
            p.addProperty("id", pages.size() + 1);
            p.addProperty("imgurl", keep("seed/page_" + num(p, "book_id") + "_" + num(p, "page_number") + ".png",
                    png(num(p, "width"), num(p, "height"), Color.WHITE, boxes)));
            pages.add(p);
        }
    }

    String keep(String key, byte[] data) {
        objects.put(key, data);
        return s.baseUrl() + "files/" + key;
    }

    int id() {
        return nextId++;
    }

    /** A plain placeholder picture: one solid colour, with the exam boxes outlined. */
    static byte[] png(int w, int h, Color fill, List<int[]> boxes) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(fill);
            g.fillRect(0, 0, w, h);
            if (boxes != null) {
                g.setColor(new Color(200, 60, 60));
                for (int[] b : boxes) {
                    g.drawRect(b[0], b[1], b[2] - b[0], b[3] - b[1]);
                }
            }
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            return bo.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Set<Integer> setOf(Map<String, Set<Integer>> m, String user) {
        return m.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    JsonObject user(String userId) {
        JsonObject u = users.get(userId);
        if (u == null) {
            throw new BackendServer.Fail(1, "用户不存在");
        }
        return u;
    }

    JsonObject upload(String imageId) {
        JsonObject up = uploads.get(Integer.valueOf(imageId.replaceAll("\\D", "").isEmpty() ? "0" : imageId.replaceAll("\\D", "")));
        if (up == null) {
            throw new BackendServer.Fail(1, "文件不存在");
        }
        if (up.has("object") && !objects.containsKey(str(up, "object"))) {
            throw new BackendServer.Fail(1, "文件未上传");
        }
        return up;
    }

    Drawing drawing(String id) {
        return drawings.computeIfAbsent(id, k -> new Drawing());
    }

    // ---- views ----

    /** A user as the user/teacherbrief/teacher objects show it. */
    JsonObject userView(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("vip");
        if ("STUDENT".equals(str(u, "role"))) {
            JsonObject info = new JsonObject();
            info.addProperty("class_name", "");
            info.addProperty("school_district_name", str(u, "district"));
            info.addProperty("area_name", str(u, "city"));
            o.add("student_info", info);
        }
        return o;
    }

    /** GuideTeacherInfo of a teacher as seen by viewer (may be null). */
    JsonObject teacherView(JsonObject t, String viewer) {
        JsonObject o = t.deepCopy();
        for (String secret : new String[]{"yx_token", "login_name", "wx_id", "jpushid", "inviter_id", "vip", "lastlogin"}) {
            o.remove(secret);
        }
        String id = str(t, "user_id");
        if (!str(t, "authenticate_course").isEmpty()) {
            o.addProperty("course", str(t, "authenticate_course"));
        }
        JsonArray followers = new JsonArray();
        for (Map.Entry<String, Set<String>> f : follows.entrySet()) {
            if (f.getValue().contains(id)) {
                followers.add(f.getKey());
            }
        }
        o.add("follower", followers);
        o.addProperty("if_followed", viewer != null && follows.getOrDefault(viewer, Set.of()).contains(id));
        int n = 0;
        double sum = 0;
        long length = 0;
        for (JsonObject c : conferences.values()) {
            if (id.equals(str(c, "teacher_id")) && c.has("teacher_score")) {
                n++;
                sum += num(c, "teacher_score");
                length += num(c, "length");
            }
        }
        o.addProperty("total_conference_times", n);
        o.addProperty("guide_times", n);
        o.addProperty("avg_conference_score", n == 0 ? 0 : sum / n);
        o.addProperty("total_length", length);
        o.add("knowledges", new JsonArray());
        o.addProperty("certurl", str(t, "certurl"));
        return o;
    }

    JsonObject bookView(JsonObject b, String viewer) {
        JsonObject o = b.deepCopy();
        int id = num(b, "id");
        o.addProperty("book_id", id);
        o.addProperty("bought", viewer != null && setOf(boughtBooks, viewer).contains(id) ? 1 : 0);
        o.addProperty("is_focuse", viewer != null && setOf(focusedBooks, viewer).contains(id) ? 1 : 0);
        int all = 0;
        int done = 0;
        for (JsonObject x : exams.values()) {
            if (num(x, "book_id") == id) {
                all++;
                done += str(x, "drawing_id").isEmpty() ? 0 : 1;
            }
        }
        o.addProperty("exam_number", all);
        o.addProperty("percent", all == 0 ? 0 : (double) done / all);
        return o;
    }

    JsonObject examView(JsonObject x) {
        JsonObject o = x.deepCopy();
        o.remove("text");
        o.addProperty("has_record", str(x, "drawing_id").isEmpty() ? 0 : 1);
        boolean requested = false;
        for (JsonObject r : recordRequests.values()) {
            requested |= num(r, "exam_id") == num(x, "id");
        }
        o.addProperty("has_request", requested ? 1 : 0);
        if (!str(x, "uploader").isEmpty()) {
            JsonObject u = users.get(str(x, "uploader"));
            o.addProperty("uploader_name", u == null ? "" : str(u, "real_name"));
            o.addProperty("uploader_header", u == null ? "" : str(u, "ico_url"));
        }
        return o;
    }

    JsonObject pageView(JsonObject p) {
        JsonObject o = p.deepCopy();
        JsonArray list = new JsonArray();
        for (JsonObject x : exams.values()) {
            if (num(x, "book_id") == num(p, "book_id") && num(x, "page_number") == num(p, "page_number")) {
                if (num(x, "crosspage") == 1) {
                    o.add("crosspage_exam", examView(x));
                } else {
                    list.add(examView(x));
                }
            }
        }
        o.add("exam_list", list);
        return o;
    }

    /** CourseDetailInfo of a lesson group as seen by viewer. */
    JsonObject groupView(JsonObject g, String viewer) {
        JsonObject o = g.deepCopy();
        o.remove("buyers");
        JsonObject buyers = g.getAsJsonObject("buyers");
        JsonObject mine = viewer == null ? null : buyers.getAsJsonObject(viewer);
        o.addProperty("bought", mine == null ? 0 : 1);
        o.addProperty("if_bought", mine == null ? 0 : 1);
        o.addProperty("is_live", mine == null ? 0 : num(mine, "is_live"));
        o.addProperty("bought_count", buyers.size());
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : buyers.entrySet()) {
            JsonObject u = users.get(e.getKey());
            if (u == null) {
                continue;
            }
            JsonObject b = new JsonObject();
            b.addProperty("real_name", str(u, "real_name"));
            b.addProperty("school_name", str(u, "school_name"));
            b.addProperty("ico_url", str(u, "ico_url"));
            b.addProperty("bought_time", str(e.getValue().getAsJsonObject(), "bought_time"));
            b.addProperty("total_amount", str(e.getValue().getAsJsonObject(), "total_amount"));
            list.add(b);
        }
        o.add("bought_student_list", list);
        JsonObject t = users.get(str(g, "teacher_id"));
        o.add("teacherbrief", t == null ? null : teacherView(t, viewer));
        JsonArray singles = o.getAsJsonArray("singles");
        int started = 0;
        int ended = 0;
        int live = 0;
        for (JsonElement e : singles) {
            int st = num(e.getAsJsonObject(), "status");
            started += st > 0 ? 1 : 0;
            ended += st == 2 ? 1 : 0;
            live = st == 1 ? 1 : live;
            Drawing d = drawings.get(str(e.getAsJsonObject(), "drawing_id"));
            e.getAsJsonObject().addProperty("lessonaudio_url", d == null ? "" : d.audioUrl);
        }
        o.addProperty("group_status", started == 0 ? 0 : (ended == singles.size() ? 2 : 1));
        o.addProperty("single_status", live == 1 ? 1 : (ended > 0 && ended == singles.size() ? 2 : 0));
        if (singles.size() > 0) {
            o.addProperty("brief", str(singles.get(0).getAsJsonObject(), "schedule") + "-"
                    + str(singles.get(singles.size() - 1).getAsJsonObject(), "schedule") + " 共" + singles.size() + "次授课");
        }
        return o;
    }

    JsonObject group(int id) {
        JsonObject g = groups.get(id);
        if (g == null) {
            throw new BackendServer.Fail(1, "课程不存在");
        }
        return g;
    }

    JsonArray groupsOf(String teacherId, String viewer) {
        JsonArray a = new JsonArray();
        for (JsonObject g : groups.values()) {
            if (teacherId.equals(str(g, "teacher_id"))) {
                a.add(groupView(g, viewer));
            }
        }
        return a;
    }

    /** The page images of a drawing as ReplayAction-like {imgurl, imgsmallurl} items. */
    JsonArray drawingImages(String drawingId) {
        JsonArray a = new JsonArray();
        Drawing d = drawings.get(drawingId);
        if (d != null) {
            for (JsonObject p : d.pages.values()) {
                if (p.has("image") && !p.get("image").isJsonNull()) {
                    a.add(p.get("image").deepCopy());
                }
            }
        }
        return a;
    }
}
