// Replacement of the app's backend: whiteboards (4000xx), file slots (400008), document
// conversion, 1:1 coaching sessions (2000xx), recordings and their replay (600001-600004, 200008,
// 200009, 300019, 300020), OCR through Debian's tesseract and the question search (600005).
package com.evtenia.dingdinglaoshi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.evtenia.dingdinglaoshi.server.BackendServer.Fail;
import static com.evtenia.dingdinglaoshi.server.BackendServer.num;
import static com.evtenia.dingdinglaoshi.server.BackendServer.ok;
import static com.evtenia.dingdinglaoshi.server.BackendServer.put;
import static com.evtenia.dingdinglaoshi.server.BackendServer.str;

class DrawingApi {

    static void register(BackendServer s) {
        Store db = s.db;
        // file slots and uploads
        s.routes.put("file/upload", r -> {
            String me = r.myId();
            JsonObject up = new JsonObject();
            int id = db.id();
            String name = r.need("file").replaceAll("[^A-Za-z0-9._-]", "_");
            String object = r.str("usage") + "/" + me + "/" + id + "_" + name;
            up.addProperty("id", id);
            up.addProperty("bucket", BackendServer.BUCKET);
            up.addProperty("object", object);
            up.addProperty("upload_url", s.uploadHost());
            up.addProperty("url", s.baseUrl() + "files/" + object);
            up.addProperty("usage", r.str("usage"));
            db.uploads.put(id, up);
            return withSlot(up);
        });
        s.routes.put("convert/convert", r -> {
            byte[] data = r.upload();
            String name = r.uploadName().isEmpty() ? r.str("name") : r.uploadName();
            JsonArray ids = new JsonArray();
            List<byte[]> pages = new ArrayList<>();
            if (name.toLowerCase().endsWith(".pdf")) {
                File pdf = s.tempFile(".pdf", data);
                File dir = java.nio.file.Files.createTempDirectory("convert").toFile();
                Process p;
                try {
                    p = new ProcessBuilder("pdftoppm", "-png", "-r", "60", pdf.getPath(), dir.getPath() + "/p")
                            .redirectErrorStream(true).start();
                } catch (java.io.IOException e) {
                    throw new Fail(1, "文件无法转换");
                }
                BackendServer.readAll(p.getInputStream());
                p.waitFor();
                File[] out = dir.listFiles();
                java.util.Arrays.sort(out == null ? new File[0] : out);
                for (File f : out == null ? new File[0] : out) {
                    pages.add(java.nio.file.Files.readAllBytes(f.toPath()));
                }
            } else if (BackendServer.contentType(name).startsWith("image/")) {
                pages.add(data);
            }
            if (pages.isEmpty()) {
                throw new Fail(1, "文件无法转换");
            }
            for (byte[] page : pages) {
                int id = db.id();
                JsonObject up = new JsonObject();
                up.addProperty("id", id);
                up.addProperty("url", s.keep("convert/" + id + (name.toLowerCase().endsWith(".pdf") ? ".png" : "_" + name), page));
                db.uploads.put(id, up);
                ids.add(String.valueOf(id));
            }
            return ok("ids", ids);
        });
        s.routes.put("ocr/recognize_document", r -> ok("linesText", ocr(s, r.upload())));
        // whiteboard
        s.routes.put("drawing/new_paint", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            JsonObject p = new JsonObject();
            p.addProperty("paint_id", db.id());
            p.addProperty("drawing_id", r.str("drawing_id"));
            p.addProperty("page_id", r.num("page_id"));
            p.addProperty("user_id", r.str("user_id"));
            p.addProperty("paint", r.need("paint"));
            p.addProperty("createtime", s.now());
            page(d, r.num("page_id")).getAsJsonArray("paint").add(p);
            action(d, "new_paint", r.num("page_id"), r).add("paint", p.get("paint"));
            d.replay.get(d.replay.size() - 1).addProperty("paint_id", num(p, "paint_id"));
            JsonObject o = p.deepCopy();
            o.addProperty("code", 0);
            o.addProperty("error_msg", "");
            return o;
        });
        s.routes.put("drawing/get_paint", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            JsonObject pg = page(d, r.num("page_id"));
            Set<Integer> deleted = new HashSet<>();
            for (JsonElement e : pg.getAsJsonArray("delete")) {
                deleted.add(num(e.getAsJsonObject(), "paint_id"));
            }
            JsonArray paints = new JsonArray();
            for (JsonElement e : pg.getAsJsonArray("paint")) {
                int id = num(e.getAsJsonObject(), "paint_id");
                if (id > r.num("paint_id") && !deleted.contains(id)) {
                    paints.add(e);
                }
            }
            JsonObject o = ok("page_id", r.num("page_id"));
            o.add("paint", paints);
            o.add("delete", pg.get("delete").deepCopy());
            o.add("image", pg.get("image"));
            o.add("text", pg.get("text").deepCopy());
            return o;
        });
        s.routes.put("conference/current_page", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            if (!r.has("page_id")) {
                return ok("page_id", d.currentPage);
            }
            d.currentPage = r.num("page_id");
            page(d, d.currentPage);
            action(d, "change_page", d.currentPage, r);
            return ok();
        });
        s.routes.put("drawing/revert_paint", r -> {
            r.me();
            int id = r.num("paint_id");
            for (Store.Drawing d : db.drawings.values()) {
                for (JsonObject pg : d.pages.values()) {
                    for (JsonElement e : pg.getAsJsonArray("paint")) {
                        if (num(e.getAsJsonObject(), "paint_id") == id) {
                            JsonObject del = new JsonObject();
                            del.addProperty("paint_id", id);
                            del.addProperty("createtime", s.now());
                            pg.getAsJsonArray("delete").add(del);
                            action(d, "revert_paint", num(pg, "page_id"), r).addProperty("paint_id", id);
                            return ok();
                        }
                    }
                }
            }
            throw new Fail(1, "笔迹不存在");
        });
        s.routes.put("drawing/new_image", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            JsonObject img = image(db, r.need("image_id"));
            d.images.add(r.str("image_id"));
            JsonObject o = img.deepCopy();
            o.addProperty("code", 0);
            o.addProperty("error_msg", "");
            o.addProperty("drawing_id", r.str("drawing_id"));
            o.addProperty("is_image", 1);
            return o;
        });
        s.routes.put("drawing/set_image_page", r -> {
            r.me();
            setImage(db, db.drawing(r.need("drawing_id")), r.num("page_id"), r.need("image_id"), r);
            return ok();
        });
        s.routes.put("drawing/set_image_group_to_page", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            JsonArray group = r.json("image_id_group").getAsJsonArray();
            if (group.size() == 0) {
                throw new Fail(1, "没有图片");
            }
            setImage(db, d, r.num("page_id"), group.get(0).getAsString(), r);
            page(d, r.num("page_id")).add("image_group", group);
            return ok();
        });
        s.routes.put("drawing/new_images", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            for (JsonElement e : r.json("image_id_list").getAsJsonArray()) {
                image(db, e.getAsString());
                d.images.add(e.getAsString());
            }
            return ok();
        });
        s.routes.put("drawing/set_image_position", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            JsonObject a = action(d, "relocate_image", r.num("page_id"), r);
            a.addProperty("translateX", Double.parseDouble(r.has("x") ? r.str("x") : "0"));
            a.addProperty("translateY", Double.parseDouble(r.has("y") ? r.str("y") : "0"));
            a.addProperty("scale", Double.parseDouble(r.has("scale") ? r.str("scale") : "1"));
            a.addProperty("degree", r.num("degree"));
            a.addProperty("image_id", r.str("image_id"));
            return ok();
        });
        s.routes.put("drawing/clean_page", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            JsonObject pg = page(d, r.num("page_id"));
            for (JsonElement e : pg.getAsJsonArray("paint")) {
                JsonObject del = new JsonObject();
                del.addProperty("paint_id", num(e.getAsJsonObject(), "paint_id"));
                del.addProperty("createtime", s.now());
                pg.getAsJsonArray("delete").add(del);
            }
            pg.add("text", new JsonArray());
            action(d, "clean_page", r.num("page_id"), r);
            return ok();
        });
        s.routes.put("drawing/get_max_page_id", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            int max = 0;
            for (int p : d.pages.keySet()) {
                max = Math.max(max, p);
            }
            return ok("maxPage", max);
        });
        s.routes.put("drawing/clear_drawing", r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            d.pages.clear();
            d.currentPage = 0;
            if (r.num("clean_replay") == 1) {
                d.replay.clear();
            }
            return ok();
        });
        // recordings
        s.routes.put("conference/new_record_conference", r -> {
            String me = r.myId();
            JsonObject rec = new JsonObject();
            rec.addProperty("drawing_id", r.need("drawing_id"));
            rec.addProperty("teacher_id", me);
            rec.addProperty("grade", r.num("grade"));
            rec.addProperty("course", r.str("course"));
            rec.addProperty("start_time", s.now());
            rec.addProperty("status", 0);
            db.records.put(r.str("drawing_id"), rec);
            // the app sends its first board requests (400005/400006) alongside this one: keep what they made
            db.drawing(r.str("drawing_id")).owner = me;
            // the recording's actions are timed from here (or from where the app's times told it started)
            db.drawing(r.str("drawing_id")).startClock();
            return ok();
        });
        s.routes.put("conference/end_record_conference", r -> {
            JsonObject rec = record(db, r);
            rec.addProperty("status", 1);
            rec.addProperty("end_time", s.now());
            return ok();
        });
        s.routes.put("conference/abort_record_conference", r -> {
            record(db, r);
            db.records.remove(r.str("drawing_id"));
            db.drawings.remove(r.str("drawing_id"));
            return ok();
        });
        s.routes.put("conference/set_ocr", r -> {
            r.me();
            String ocr = r.str("ocr");
            db.drawing(r.need("drawing_id")).ocr = ocr.contains("%") ? java.net.URLDecoder.decode(ocr, "UTF-8") : ocr;
            return ok();
        });
        BackendServer.Api audio = r -> {
            r.me();
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            d.audioUrl = str(db.upload(r.need("file_id")), "url");
            for (JsonObject x : db.exams.values()) {
                if (r.str("drawing_id").equals(str(x, "drawing_id"))) {
                    x.addProperty("lessonaudio_url", d.audioUrl);
                }
            }
            JsonObject a = new JsonObject();
            a.addProperty("url", d.audioUrl);
            return ok("lessonaudio", a);
        };
        s.routes.put("conference/upload_lessonaudio", audio);
        s.routes.put("lesson/upload_lessonaudio", audio);
        BackendServer.Api replay = r -> {
            r.me();
            Store.Drawing d = db.drawings.get(r.need("drawing_id"));
            if (d == null) {
                throw new Fail(1, "没有回放");
            }
            // in time order, as the replay plays them (requests sent together may arrive in another order)
            List<JsonObject> acts = new ArrayList<>(d.replay);
            acts.sort(java.util.Comparator.comparingInt(x -> num(x, "time")));
            JsonArray a = BackendServer.array(acts);
            int length = 0;
            for (JsonObject act : d.replay) {
                length = Math.max(length, num(act, "time") / 1000);
            }
            JsonObject conf = db.conferences.get(r.str("drawing_id"));
            length = Math.max(length, conf == null ? 0 : num(conf, "length"));
            for (JsonObject x : db.exams.values()) {
                length = Math.max(length, r.str("drawing_id").equals(str(x, "drawing_id")) ? num(x, "length") : 0);
            }
            return put(ok("replay", a.deepCopy()), "length", length);
        };
        s.routes.put("conference/get_replay", replay);
        s.routes.put("lesson/get_replay", replay);
        s.routes.put("conference/find_record_conference_v2", r -> search(s, r));
        // 1:1 coaching
        s.routes.put("conference/new_conference", r -> {
            String me = r.myId();
            db.user(r.need("teacher_id"));
            JsonObject c = new JsonObject();
            c.addProperty("id", db.id());
            c.addProperty("drawing_id", r.need("drawing_id"));
            c.addProperty("student_id", me);
            c.addProperty("teacher_id", r.str("teacher_id"));
            c.addProperty("calling_time", r.str("calling_time"));
            c.addProperty("answer_time", r.str("answer_time"));
            c.addProperty("subject", r.str("subject"));
            c.addProperty("is_appointment", r.num("is_appointment"));
            c.addProperty("conference_status", 1);
            c.addProperty("unread", 1);
            db.conferences.put(r.str("drawing_id"), c);
            db.drawing(r.str("drawing_id")).owner = me;
            // the recording's actions are timed from here (or from where the app's times told it started)
            db.drawing(r.str("drawing_id")).startClock();
            return ok();
        });
        s.routes.put("conference/finish_conference", r -> {
            String me = r.myId();
            JsonObject c = db.conferences.get(r.need("drawing_id"));
            if (c == null) {
                throw new Fail(1, "辅导不存在");
            }
            c.addProperty("length", Math.max(num(c, "length"), r.num("length")));
            c.addProperty("endtime", s.now());
            c.addProperty("conference_status", 2);
            if (me.equals(str(c, "student_id"))) {
                c.addProperty("teacher_score", r.num("teacher_score"));
                c.addProperty("star", r.num("star"));
            } else if (me.equals(str(c, "teacher_id"))) {
                c.addProperty("comment", r.str("comment"));
                c.addProperty("student_score", r.num("student_score"));
                c.addProperty("exception", r.num("exception"));
                c.addProperty("knowledge_point", r.str("knowledge_point"));
            } else {
                throw new Fail(1, "不是您的辅导");
            }
            return BackendServer.result(0, "评价成功");
        });
        s.routes.put("conference/conference_history", r -> {
            String me = r.myId();
            JsonArray a = new JsonArray();
            for (JsonObject c : db.conferences.values()) {
                if (me.equals(str(c, "student_id")) || me.equals(str(c, "teacher_id"))) {
                    a.add(conferenceView(db, c));
                }
            }
            return ok("conference", a);
        });
        s.routes.put("conference/unscored_conference", r -> {
            String me = r.myId();
            JsonArray a = new JsonArray();
            for (JsonObject c : db.conferences.values()) {
                if (me.equals(str(c, "student_id")) && !c.has("teacher_score")) {
                    a.add(conferenceView(db, c));
                }
            }
            return ok("conference", a);
        });
        s.routes.put("conference/clean_message_flag", r -> {
            String me = r.myId();
            for (JsonObject c : db.conferences.values()) {
                if (me.equals(str(c, "student_id")) || me.equals(str(c, "teacher_id"))) {
                    c.addProperty("unread", 0);
                }
            }
            return ok();
        });
        s.routes.put("conference/get_student_info", r -> {
            r.me();
            String student = db.user(r.need("student_id")).get("user_id").getAsString();
            JsonArray history = new JsonArray();
            double sum = 0;
            int n = 0;
            for (JsonObject c : db.conferences.values()) {
                if (student.equals(str(c, "student_id")) && c.has("student_score")) {
                    JsonObject h = new JsonObject();
                    h.addProperty("endtime", str(c, "endtime"));
                    h.addProperty("knowledge_point", str(c, "knowledge_point"));
                    history.add(h);
                    sum += num(c, "student_score");
                    n++;
                }
            }
            JsonObject info = new JsonObject();
            info.addProperty("avg_score", n == 0 ? 0 : sum / n);
            info.add("conference_history", history);
            return ok("student_info", info);
        });
        s.routes.put("conference/not_answer_record", r -> {
            String me = r.myId();
            JsonObject c = new JsonObject();
            c.addProperty("id", db.id());
            c.addProperty("drawing_id", r.need("drawing_id"));
            c.addProperty("student_id", me);
            c.addProperty("teacher_id", r.str("teacher_id"));
            c.addProperty("calling_time", s.now());
            c.addProperty("conference_status", -1);
            c.addProperty("teacher_score", 0);
            db.conferences.putIfAbsent(r.str("drawing_id"), c);
            return ok();
        });
    }

    private static JsonObject withSlot(JsonObject up) {
        JsonObject o = up.deepCopy();
        o.remove("url");
        o.remove("usage");
        o.addProperty("code", 0);
        o.addProperty("error_msg", "");
        return o;
    }

    static JsonObject record(Store db, BackendServer.Req r) {
        JsonObject rec = db.records.get(r.need("drawing_id"));
        if (rec == null || !r.myId().equals(str(rec, "teacher_id"))) {
            throw new Fail(1, "录制不存在");
        }
        return rec;
    }

    static JsonObject page(Store.Drawing d, int pageId) {
        return d.pages.computeIfAbsent(pageId, k -> {
            JsonObject p = new JsonObject();
            p.addProperty("page_id", pageId);
            p.add("paint", new JsonArray());
            p.add("delete", new JsonArray());
            p.add("text", new JsonArray());
            p.add("image", null);
            return p;
        });
    }

    /** Appends a replay action at the request's time, or at the time elapsed since the start. */
    static JsonObject action(Store.Drawing d, String name, int pageId, BackendServer.Req r) {
        JsonObject a = new JsonObject();
        a.addProperty("action", name);
        a.addProperty("page_id", pageId);
        a.addProperty("drawing_id", r.str("drawing_id"));
        long now = System.currentTimeMillis();
        // the app's own time tells when it started its clock (arrival less that time, never before the
        // true start): later requests are timed from there, however late the start request was handled;
        // a time longer than this server has run was sent before the app's clock started, and tells nothing
        long appStart = now - r.num("time");
        if (r.has("time") && appStart >= r.s.started) {
            d.told = Math.min(d.told, appStart);
            d.start = Math.min(d.start, d.told);
        }
        a.addProperty("time", r.has("time") ? r.num("time") : (int) (now - d.start));
        d.replay.add(a);
        return a;
    }

    static JsonObject image(Store db, String imageId) {
        JsonObject x = imageId.startsWith("exam") ? db.exams.get(Integer.valueOf(imageId.substring(4))) : null;
        if (x != null) { // an exam's own picture (seed), named "exam<id>"
            return x.getAsJsonArray("image").get(0).getAsJsonObject().deepCopy();
        }
        JsonObject up = db.upload(imageId);
        JsonObject img = new JsonObject();
        img.addProperty("image_id", imageId);
        img.addProperty("imgurl", str(up, "url"));
        img.addProperty("imgsmallurl", str(up, "url"));
        return img;
    }

    static void setImage(Store db, Store.Drawing d, int pageId, String imageId, BackendServer.Req r) {
        JsonObject img = image(db, imageId);
        img.addProperty("createtime", r.s.now());
        page(d, pageId).add("image", img);
        JsonObject a = action(d, "new_image", pageId, r);
        a.addProperty("imgurl", str(img, "imgurl"));
        a.addProperty("imgsmallurl", str(img, "imgsmallurl"));
    }

    static JsonObject conferenceView(Store db, JsonObject c) {
        JsonObject o = c.deepCopy();
        JsonObject t = db.users.get(str(c, "teacher_id"));
        JsonObject st = db.users.get(str(c, "student_id"));
        o.addProperty("teacher_name", t == null ? "" : str(t, "real_name"));
        o.addProperty("teacher_headsmall", t == null ? "" : str(t, "ico_url"));
        o.addProperty("student_name", st == null ? "" : str(st, "real_name"));
        o.addProperty("student_headsmall", st == null ? "" : str(st, "ico_url"));
        Store.Drawing d = db.drawings.get(str(c, "drawing_id"));
        o.addProperty("lessonaudio_url", d == null ? "" : d.audioUrl);
        JsonArray images = db.drawingImages(str(c, "drawing_id"));
        JsonArray urls = new JsonArray();
        for (JsonElement e : images) {
            urls.add(str(e.getAsJsonObject(), "imgurl"));
        }
        o.add("imgurl", urls);
        o.add("imgsmallurl", urls.deepCopy());
        o.add("student_images", images);
        JsonArray messages = new JsonArray();
        if (!str(c, "comment").isEmpty()) {
            JsonObject m = new JsonObject();
            m.addProperty("message", str(c, "comment"));
            messages.add(m);
        }
        o.add("message", messages);
        return o;
    }

    /** The lines tesseract reads from the image. */
    static JsonArray ocr(BackendServer s, byte[] image) throws Exception {
        if (image.length == 0) {
            throw new Fail(1, "没有图片");
        }
        File f = s.tempFile(".img", image);
        Process p;
        try {
            // One thread: tesseract's OpenMP threads make it minutes slower on a busy machine.
            ProcessBuilder pb = new ProcessBuilder("tesseract", f.getPath(), "stdout", "-l", "chi_sim+eng");
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            p = pb.start();
        } catch (java.io.IOException e) {
            throw new Fail(1, "识别服务不可用");
        }
        String text = new String(BackendServer.readAll(p.getInputStream()), StandardCharsets.UTF_8);
        BackendServer.readAll(p.getErrorStream());
        if (p.waitFor() != 0) {
            throw new Fail(1, "识别失败");
        }
        JsonArray lines = new JsonArray();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** Character bigrams of a text, without spaces. */
    static Set<String> grams(String text) {
        String t = text.replaceAll("\\s+", "");
        Set<String> g = new HashSet<>();
        for (int i = 0; i + 1 < t.length(); i++) {
            g.add(t.substring(i, i + 2));
        }
        return g;
    }

    static double similarity(String a, String b) {
        Set<String> ga = grams(a);
        Set<String> gb = grams(b);
        if (ga.isEmpty() || gb.isEmpty()) {
            return 0;
        }
        int common = 0;
        for (String g : ga) {
            common += gb.contains(g) ? 1 : 0;
        }
        return (double) common / Math.min(ga.size(), gb.size());
    }

    /** Finds recorded explanations whose question text (exam text or set_ocr) matches the OCR text. */
    static JsonObject search(BackendServer s, BackendServer.Req r) throws Exception {
        Store db = s.db;
        String me = r.myId();
        String ocr = r.need("ocr");
        ocr = ocr.contains("%") ? java.net.URLDecoder.decode(ocr, "UTF-8") : ocr;
        List<Object[]> hits = new ArrayList<>();
        for (JsonObject x : db.exams.values()) {
            if (!str(x, "drawing_id").isEmpty()) {
                hits.add(new Object[]{similarity(ocr, str(x, "text")), str(x, "drawing_id"), x});
            }
        }
        for (java.util.Map.Entry<String, Store.Drawing> e : db.drawings.entrySet()) {
            boolean done = db.records.containsKey(e.getKey()) && num(db.records.get(e.getKey()), "status") == 1
                    || db.conferences.containsKey(e.getKey());
            boolean listed = false;
            for (Object[] h : hits) {
                listed |= h[1].equals(e.getKey());
            }
            if (done && !listed && !e.getValue().ocr.isEmpty()) {
                hits.add(new Object[]{similarity(ocr, e.getValue().ocr), e.getKey(), null});
            }
        }
        hits.removeIf(h -> (double) h[0] < 0.3);
        hits.sort((a, b) -> Double.compare((double) b[0], (double) a[0]));
        JsonArray found = new JsonArray();
        JsonArray lessons = new JsonArray();
        Set<String> teachers = new HashSet<>();
        for (Object[] h : hits.subList(0, Math.min(4, hits.size()))) {
            String drawingId = (String) h[1];
            JsonObject x = (JsonObject) h[2];
            JsonObject rec = db.records.get(drawingId);
            JsonObject conf = db.conferences.get(drawingId);
            String teacher = x != null ? str(x, "uploader") : rec != null ? str(rec, "teacher_id") : str(conf, "teacher_id");
            if (r.has("course") && rec != null && !r.str("course").equals(str(rec, "course"))) {
                continue;
            }
            JsonObject o = new JsonObject();
            JsonObject t = db.users.get(teacher);
            o.addProperty("teacher_id", teacher);
            o.addProperty("teacher_name", t == null ? "" : str(t, "real_name"));
            o.addProperty("drawing_id", drawingId);
            o.addProperty("start_time", rec != null ? str(rec, "start_time") : conf != null ? str(conf, "answer_time") : "");
            o.addProperty("end_time", rec != null ? str(rec, "end_time") : conf != null ? str(conf, "endtime") : "");
            o.addProperty("lessonaudio_url", db.drawing(drawingId).audioUrl);
            o.add("images", db.drawingImages(drawingId));
            if (x != null) {
                o.addProperty("exam_id", num(x, "id"));
                JsonObject book = db.bookView(db.books.get(num(x, "book_id")), me);
                o.add("book_brief", book);
                o.addProperty("book_bought", num(book, "bought"));
            }
            found.add(o);
            if (teachers.add(teacher)) {
                lessons.addAll(db.groupsOf(teacher, me));
            }
        }
        return put(ok("found_record_conferences", found), "recommended_lesson_group_list", lessons);
    }
}
