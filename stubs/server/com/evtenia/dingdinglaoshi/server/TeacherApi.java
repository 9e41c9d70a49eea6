// Replacement of the app's backend: teacher lists, teacher profile, search and follows
// (500000-500005, 510000).
package com.evtenia.dingdinglaoshi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.evtenia.dingdinglaoshi.server.BackendServer.Fail;
import static com.evtenia.dingdinglaoshi.server.BackendServer.num;
import static com.evtenia.dingdinglaoshi.server.BackendServer.ok;
import static com.evtenia.dingdinglaoshi.server.BackendServer.str;

class TeacherApi {

    static void register(BackendServer s) {
        Store db = s.db;
        s.routes.put("user/recommended_teacher_list", r -> {
            String me = r.myId();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject u : db.users.values()) {
                if (isTeacher(u) && num(u, "auth_status") == 3) {
                    list.add(db.teacherView(u, me));
                }
            }
            list.sort((a, b) -> Double.compare(b.get("avg_conference_score").getAsDouble(), a.get("avg_conference_score").getAsDouble()));
            return ok("teacher_list", BackendServer.array(list));
        });
        s.routes.put("user/followed_teacher_list", r -> {
            String me = r.myId();
            JsonArray a = new JsonArray();
            for (String id : db.follows.getOrDefault(me, Set.of())) {
                a.add(db.teacherView(db.user(id), me));
            }
            return ok("teacher_list", a);
        });
        s.routes.put("user/get_teacher_info", r -> {
            String me = r.myId();
            JsonObject t = r.has("teacher_id") ? db.users.get(r.str("teacher_id")) : null;
            for (JsonObject u : db.users.values()) {
                t = t == null && r.has("id") && r.str("id").equals(str(u, "id")) ? u : t;
            }
            if (t == null || !isTeacher(t)) {
                throw new Fail(1, "老师不存在");
            }
            return ok("teacher", db.teacherView(t, me));
        });
        s.routes.put("user/follow_teacher", r -> {
            String me = r.myId();
            JsonObject t = db.user(r.need("teacher_id"));
            if (!isTeacher(t)) {
                throw new Fail(1, "只能关注老师");
            }
            if (!db.follows.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(str(t, "user_id"))) {
                throw new Fail(1, "已经关注了");
            }
            return BackendServer.result(0, "关注成功");
        });
        s.routes.put("user/unfollow_teacher", r -> {
            String me = r.myId();
            if (!db.follows.getOrDefault(me, new LinkedHashSet<>()).remove(r.need("teacher_id"))) {
                throw new Fail(1, "没有关注这位老师");
            }
            return BackendServer.result(0, "已取消关注");
        });
        s.routes.put("user/find_teacher", r -> {
            String me = r.myId();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject u : db.users.values()) {
                JsonObject t = isTeacher(u) ? db.teacherView(u, me) : null;
                if (t == null) {
                    continue;
                }
                if (r.has("user_id")) {
                    if (r.str("user_id").equals(str(u, "user_id")) || r.str("user_id").equals(str(u, "id"))) {
                        list.add(t);
                    }
                    continue;
                }
                boolean match = num(u, "auth_status") == 3
                        && (!r.has("course") || r.str("course").equals(str(t, "course")))
                        && (r.num("grade") <= 0 || r.num("grade") == num(u, "authenticate_grade"))
                        && (!r.has("sex") || r.str("sex").equals(str(u, "sex")))
                        && (!r.has("area") || r.str("area").equals(str(u, "authenticate_district"))
                        || r.str("area").equals(str(u, "authenticate_city")))
                        && (!r.has("keyword") || str(u, "real_name").contains(r.str("keyword"))
                        || str(u, "authenticate_school").contains(r.str("keyword")));
                if (match) {
                    list.add(t);
                }
            }
            int from = Math.min(list.size(), r.num("offset"));
            int to = r.has("limit") ? Math.min(list.size(), from + r.num("limit")) : list.size();
            return ok("teacher_list", BackendServer.array(list.subList(from, to)));
        });
    }

    static boolean isTeacher(JsonObject u) {
        return "TEACHER".equals(str(u, "role"));
    }
}
