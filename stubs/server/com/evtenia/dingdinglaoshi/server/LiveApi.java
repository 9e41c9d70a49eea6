// Replacement of the app's backend: live courses (lesson groups and their single lessons),
// enrolment, lesson chat and lesson scores (3000xx, 650020).
package com.evtenia.dingdinglaoshi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static com.evtenia.dingdinglaoshi.server.BackendServer.Fail;
import static com.evtenia.dingdinglaoshi.server.BackendServer.num;
import static com.evtenia.dingdinglaoshi.server.BackendServer.ok;
import static com.evtenia.dingdinglaoshi.server.BackendServer.str;

class LiveApi {

    static void register(BackendServer s) {
        Store db = s.db;
        s.routes.put("lesson/new_lesson_group", r -> {
            JsonObject t = AccountApi.teacher(r);
            JsonArray singles = new JsonArray();
            for (JsonElement e : r.json("singles").getAsJsonArray()) {
                singles.add(single(s, e.getAsJsonObject()));
            }
            if (singles.size() == 0) {
                throw new Fail(1, "请添加课程大纲");
            }
            JsonObject g = newGroup(s, t, r.need("title"), r.str("course"), r.json("grade_group").getAsJsonArray(), r.str("introduction"));
            g.addProperty("grade", r.num("grade"));
            g.addProperty("live_price", price(r.str("live_price")));
            g.addProperty("replay_price", price(r.str("replay_price")));
            g.add("singles", singles);
            g.add("knowledge", r.has("knowledge") ? r.json("knowledge") : new JsonArray());
            return BackendServer.result(0, "创建成功");
        });
        s.routes.put("lesson/new_lesson", r -> {
            JsonObject t = AccountApi.teacher(r);
            JsonArray grades = new JsonArray();
            grades.add(r.num("grade"));
            JsonObject g = newGroup(s, t, r.need("title"), r.str("subject"), grades, r.str("introduction"));
            g.addProperty("grade", r.num("grade"));
            JsonObject one = new JsonObject();
            one.addProperty("title", r.str("title"));
            one.addProperty("schedule", r.str("schedule"));
            one.addProperty("schedule_length", r.str("scheduled_length"));
            one.addProperty("introduction", r.str("introduction"));
            g.getAsJsonArray("singles").add(single(s, one));
            return BackendServer.result(0, "创建成功");
        });
        s.routes.put("lesson/new_lesson_single", r -> {
            JsonObject g = own(db, r);
            JsonObject one = new JsonObject();
            for (String k : new String[]{"title", "schedule", "introduction", "schedule_length"}) {
                one.addProperty(k, r.str(k));
            }
            g.getAsJsonArray("singles").add(single(s, one));
            return BackendServer.result(0, "添加成功");
        });
        s.routes.put("lesson/remove_lesson_single", r -> {
            JsonObject g = own(db, r);
            JsonObject one = single(g, r.num("single_id"));
            if (num(one, "status") != 0) {
                throw new Fail(1, "已开始的课程不能删除");
            }
            g.getAsJsonArray("singles").remove(one);
            return BackendServer.result(0, "删除成功");
        });
        s.routes.put("lesson/my_lesson_group_list", r -> ok("lesson_group_list", db.groupsOf(r.myId(), r.myId())));
        s.routes.put("lesson/get_lesson_group_list_by_teacher", r -> ok("lesson_group_list", db.groupsOf(r.need("teacher_id"), r.myId())));
        s.routes.put("lesson/get_lesson_group_list", r -> {
            // Newest first: loading more sends the last shown id and gets the older ones.
            String me = r.myId();
            int before = r.has("lesson_group_id") ? r.num("lesson_group_id") : Integer.MAX_VALUE;
            JsonArray a = new JsonArray();
            java.util.List<JsonObject> newest = new java.util.ArrayList<>(db.groups.values());
            java.util.Collections.reverse(newest);
            for (JsonObject g : newest) {
                boolean grade = !r.has("grade_group");
                for (JsonElement e : g.getAsJsonArray("grade_group")) {
                    grade |= e.getAsInt() == r.num("grade_group");
                }
                if (grade && num(g, "id") < before && (!r.has("course") || r.str("course").equals(str(g, "course")))) {
                    a.add(db.groupView(g, me));
                }
            }
            return ok("lesson_group_list", a);
        });
        s.routes.put("lesson/get_lesson_group", r -> ok("lesson_group", db.groupView(db.group(r.num("lesson_group_id")), r.myId())));
        s.routes.put("lesson/purchase_lesson_group", r -> {
            String me = r.myId();
            JsonObject g = db.group(r.num("lesson_group_id"));
            String price = str(g, r.num("is_live") == 1 ? "live_price" : "replay_price");
            if (Double.parseDouble(price) > 0) {
                throw new Fail(1, "请先支付");
            }
            if (g.getAsJsonObject("buyers").has(me)) {
                throw new Fail(1, "您已报名");
            }
            enrol(s, g, me, r.num("is_live"), price);
            return BackendServer.result(0, "报名成功");
        });
        s.routes.put("lesson/bought_lesson_group_list", r -> {
            String me = r.myId();
            JsonArray a = new JsonArray();
            for (JsonObject g : db.groups.values()) {
                if (g.getAsJsonObject("buyers").has(me)) {
                    a.add(db.groupView(g, me));
                }
            }
            return ok("bought_lesson_group_list", a);
        });
        s.routes.put("lesson/record_replay_count", r -> {
            r.me();
            JsonObject g = db.group(r.num("lesson_group_id"));
            g.addProperty("replay_count", num(g, "replay_count") + 1);
            return ok();
        });
        // teaching a single lesson
        s.routes.put("lesson/start_lesson_single", r -> {
            JsonObject one = single(own(db, r), r.num("single_id"));
            if (num(one, "status") == 2) {
                throw new Fail(1, "课程已结束");
            }
            one.addProperty("status", 1);
            one.addProperty("meeting_id", r.str("meeting_id"));
            one.addProperty("drawing_id", r.str("drawing_id"));
            one.addProperty("start_time", s.now());
            db.drawing(r.str("drawing_id")).owner = r.myId();
            return ok();
        });
        s.routes.put("lesson/start_lesson", r -> {
            String me = r.myId();
            for (JsonObject g : db.groups.values()) {
                for (JsonElement e : g.getAsJsonArray("singles")) {
                    if (me.equals(str(g, "teacher_id")) && num(e.getAsJsonObject(), "id") == r.num("lesson_id")) {
                        e.getAsJsonObject().addProperty("status", 1);
                        e.getAsJsonObject().addProperty("meeting_id", r.str("meeting_id"));
                        return ok();
                    }
                }
            }
            throw new Fail(1, "课程不存在");
        });
        s.routes.put("lesson/end_lesson_single", r -> {
            JsonObject one = single(own(db, r), r.num("single_id"));
            one.addProperty("status", 2);
            one.addProperty("length", r.num("length"));
            return ok();
        });
        s.routes.put("lesson/join_lesson", r -> {
            String me = r.myId();
            JsonObject one = singleById(db, r.num("lesson_id"));
            if (!one.has("members")) {
                one.add("members", new JsonArray());
            }
            if (!one.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive(me))) {
                one.getAsJsonArray("members").add(me);
            }
            return ok();
        });
        s.routes.put("lesson/new_chat", r -> {
            JsonObject u = r.me();
            JsonObject c = new JsonObject();
            c.addProperty("id", db.id());
            c.addProperty("single_id", r.num("single_id"));
            c.addProperty("lesson_group_id", r.num("lesson_group_id"));
            c.addProperty("message", r.need("message"));
            c.addProperty("user_id", str(u, "user_id"));
            c.addProperty("name", str(u, "real_name"));
            c.addProperty("role", str(u, "role"));
            c.addProperty("createtime", s.now());
            db.chats.add(c);
            return ok();
        });
        s.routes.put("lesson/chat_list", r -> {
            r.me();
            JsonArray a = new JsonArray();
            for (JsonObject c : db.chats) {
                if (num(c, "single_id") == r.num("single_id") && num(c, "lesson_group_id") == r.num("lesson_group_id")
                        && num(c, "id") > r.num("chat_id") && (r.num("only_teacher") != 1 || "TEACHER".equals(str(c, "role")))) {
                    a.add(c);
                }
            }
            return ok("chat_list", a);
        });
        s.routes.put("lesson/score_lesson", r -> {
            String me = r.myId();
            singleById(db, r.num("lesson_id"));
            if (!db.lessonScores.add(me + "/" + r.num("lesson_id"))) {
                throw new Fail(53, "您已经评价过了");
            }
            return BackendServer.result(0, "评价成功");
        });
        s.routes.put("lesson/is_scored", r -> {
            String me = r.myId();
            return ok("is_scored", db.lessonScores.contains(me + "/" + r.num("lesson_id")) ? 1 : 0);
        });
        s.routes.put("lesson/score_single_lesson", r -> {
            single(own(db, r), r.num("single_id"));
            JsonObject sc = new JsonObject();
            for (String k : new String[]{"single_id", "lesson_group_id", "student_score", "student_comment", "student_exception"}) {
                sc.addProperty(k, r.str(k));
            }
            db.studentScores.add(sc);
            return BackendServer.result(0, "评价成功");
        });
    }

    static String price(String p) {
        try {
            return String.format("%.2f", p.isEmpty() ? 0 : Double.parseDouble(p));
        } catch (NumberFormatException e) {
            throw new Fail(1, "价格格式不正确");
        }
    }

    static JsonObject newGroup(BackendServer s, JsonObject teacher, String name, String course, JsonArray grades, String intro) {
        JsonObject g = new JsonObject();
        g.addProperty("id", s.db.id());
        g.addProperty("name", name);
        g.addProperty("course", course);
        g.add("grade_group", grades);
        g.addProperty("introduction", intro);
        g.addProperty("teacher_id", str(teacher, "user_id"));
        g.addProperty("live_price", "0.00");
        g.addProperty("replay_price", "0.00");
        g.addProperty("replay_count", 0);
        g.addProperty("createtime", s.now());
        g.add("singles", new JsonArray());
        g.add("buyers", new JsonObject());
        s.db.groups.put(num(g, "id"), g);
        return g;
    }

    static JsonObject single(BackendServer s, JsonObject in) {
        JsonObject one = in.deepCopy();
        one.addProperty("id", s.db.id());
        // A recorded course's video lesson comes already ended (status 2, with its video_url).
        one.addProperty("status", in.has("video_url") && num(in, "status") == 2 ? 2 : 0);
        return one;
    }

    /** The group named by lesson_group_id, which must be the caller's own. */
    static JsonObject own(Store db, BackendServer.Req r) {
        JsonObject g = db.group(r.num("lesson_group_id"));
        if (!r.myId().equals(str(g, "teacher_id"))) {
            throw new Fail(1, "不是您的课程");
        }
        return g;
    }

    static JsonObject single(JsonObject g, int id) {
        for (JsonElement e : g.getAsJsonArray("singles")) {
            if (num(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(1, "课时不存在");
    }

    static JsonObject singleById(Store db, int id) {
        for (JsonObject g : db.groups.values()) {
            for (JsonElement e : g.getAsJsonArray("singles")) {
                if (num(e.getAsJsonObject(), "id") == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new Fail(1, "课时不存在");
    }

    static void enrol(BackendServer s, JsonObject g, String user, int isLive, String price) {
        JsonObject b = new JsonObject();
        b.addProperty("is_live", isLive);
        b.addProperty("bought_time", s.now());
        b.addProperty("total_amount", price);
        g.getAsJsonObject("buyers").add(user, b);
    }
}
