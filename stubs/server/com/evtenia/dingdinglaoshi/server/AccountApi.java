// Replacement of the app's backend: account, profile, certification and misc requests
// (1000xx, 1100xx, 1200xx, 9000xx).
package com.evtenia.dingdinglaoshi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static com.evtenia.dingdinglaoshi.server.BackendServer.Fail;
import static com.evtenia.dingdinglaoshi.server.BackendServer.ok;
import static com.evtenia.dingdinglaoshi.server.BackendServer.put;
import static com.evtenia.dingdinglaoshi.server.BackendServer.str;

class AccountApi {

    static void register(BackendServer s) {
        Store db = s.db;
        s.routes.put("user/get_sms", r -> {
            String phone = r.str("phone");
            if (!phone.matches("1\\d{10}")) {
                throw new Fail(1, "手机号码格式不正确");
            }
            db.sms.put(phone, String.format("%04d", s.random.nextInt(10000)));
            return BackendServer.result(0, "验证码已发送");
        });
        BackendServer.Api registerUser = r -> {
            String phone = r.need("login_name");
            checkSms(db, phone, r.str("token"));
            if (findByLogin(db, phone) != null) {
                throw new Fail(1, "该手机号已注册");
            }
            JsonObject u = newUser(s, r.need("role"), r.str("real_name"), r.str("sex"), r.num("grade"));
            u.addProperty("login_name", phone);
            db.passwords.put(phone, r.need("password"));
            u.addProperty("inviter_id", r.str("inviter_id"));
            return BackendServer.result(0, "注册成功");
        };
        s.routes.put("user/teacher_register", registerUser);
        s.routes.put("user/student_register", registerUser);
        s.routes.put("user/wx_register", r -> {
            String identity = r.need("identity");
            JsonObject u = null;
            for (JsonObject x : db.users.values()) {
                u = identity.equals(str(x, "wx_id")) ? x : u;
            }
            if (u == null) {
                u = newUser(s, "", r.str("name"), "", 0);
                u.addProperty("wx_id", identity);
                u.addProperty("ico_url", r.str("head"));
                u.addProperty("inviter_id", r.str("inviter_id"));
            }
            return ok("user", u.deepCopy());
        });
        s.routes.put("user/wx_set_register_data", r -> {
            JsonObject u = null;
            for (JsonObject x : db.users.values()) {
                u = r.need("login").equals(str(x, "wx_id")) ? x : u;
            }
            if (u == null) {
                throw new Fail(1, "用户不存在");
            }
            if (!str(u, "role").isEmpty()) {
                throw new Fail(1, "该用户已注册");
            }
            u.addProperty("role", role(r.need("role")));
            u.addProperty("real_name", r.str("real_name"));
            u.addProperty("sex", r.str("sex"));
            u.addProperty("grade", r.num("grade"));
            db.passwords.put(str(u, "wx_id"), r.need("passwd"));
            return BackendServer.result(0, "注册成功");
        });
        s.routes.put("user/login", r -> {
            JsonObject u = findByLogin(db, r.str("login"));
            if (u == null) {
                throw new Fail(1, "用户不存在");
            }
            if (!r.str("passwd").equals(db.passwords.get(r.str("login")))) {
                throw new Fail(1, "密码错误");
            }
            if (str(u, "role").isEmpty()) {
                throw new Fail(1, "用户尚未完成注册");
            }
            u.addProperty("lastlogin", s.now());
            u.addProperty("jpushid", r.str("registrationId"));
            return ok("user", db.userView(u));
        });
        s.routes.put("user/update_single_yxtoken", r -> {
            JsonObject u = db.user(r.need("user_id"));
            u.addProperty("yx_token", s.token());
            return ok("yx_token", str(u, "yx_token"));
        });
        s.routes.put("user/yxtoken_login", r -> {
            JsonObject u = db.users.get(r.str("user_id"));
            if (u == null || !str(u, "yx_token").equals(r.str("yx_token"))) {
                throw new Fail(2, "登录已失效，请重新登录");
            }
            return ok("user", db.userView(u));
        });
        s.routes.put("user/changepassword", r -> {
            String phone = r.need("phone");
            checkSms(db, phone, r.str("token"));
            JsonObject u = findByLogin(db, phone);
            if (u == null) {
                throw new Fail(1, "该手机号未注册");
            }
            db.passwords.put(phone, r.need("password"));
            return BackendServer.result(0, "密码修改成功");
        });
        s.routes.put("user/update_user_data", r -> {
            JsonObject u = r.me();
            if (r.has("phone")) {
                String phone = r.str("phone");
                checkSms(db, phone, r.str("token"));
                JsonObject other = findByLogin(db, phone);
                if (other != null && other != u) {
                    throw new Fail(1, "该手机号已绑定其他账号");
                }
                db.passwords.remove(str(u, "login_name"));
                u.addProperty("login_name", phone);
                db.passwords.put(phone, r.need("password"));
            }
            for (String k : new String[]{"province", "city", "district", "school_name", "real_name", "sex"}) {
                if (r.has(k)) {
                    u.addProperty(k, r.str(k));
                }
            }
            if (r.has("grade")) {
                u.addProperty("grade", r.num("grade"));
            }
            return BackendServer.result(0, "修改成功");
        });
        s.routes.put("user/update_head_img", r -> {
            JsonObject u = r.me();
            u.addProperty("ico_url", str(db.upload(r.need("image_id")), "url"));
            return ok("url", str(u, "ico_url"));
        });
        s.routes.put("conference/update_teacher_status", r -> {
            JsonObject u = r.me();
            if (!r.str("teacher_id").equals(str(u, "user_id"))) {
                throw new Fail(1, "只能修改自己的状态");
            }
            u.addProperty("conference_status", r.num("conference_status"));
            return ok();
        });
        s.routes.put("conference/keep_alive", r -> {
            JsonObject u = db.user(r.has("teacher_id") ? r.str("teacher_id") : r.need("student_id"));
            u.addProperty("conference_status", r.num("conference_status"));
            return ok();
        });
        // certification
        s.routes.put("user/authenticate", r -> {
            JsonObject u = teacher(r);
            u.addProperty("authenticate_jiao_ling", r.num("jiao_ling"));
            u.addProperty("authenticate_course", r.need("course"));
            u.addProperty("authenticate_grade", r.num("grade"));
            u.addProperty("authenticate_school", r.str("school_name"));
            u.addProperty("authenticate_province", r.str("province"));
            u.addProperty("authenticate_city", r.str("city"));
            u.addProperty("authenticate_district", r.str("district"));
            u.addProperty("jiao_ling", r.num("jiao_ling"));
            u.addProperty("course", r.str("course"));
            u.addProperty("school_name", r.str("school_name"));
            u.addProperty("auth_status", 1);
            return BackendServer.result(0, "提交成功，请等待审核");
        });
        s.routes.put("user/authenticate_level2", r -> {
            JsonObject u = teacher(r);
            u.addProperty("byb_jiao_ling", r.num("byb_jiao_ling"));
            for (String k : new String[]{"gugan", "title", "xueke", "other"}) {
                u.add(k, honor(db, r.has(k) ? r.json(k) : null));
            }
            u.addProperty("auth_l2_status", 1);
            JsonObject a = new JsonObject();
            for (String k : new String[]{"auth_l2_status", "byb_jiao_ling", "gugan", "title", "xueke", "other"}) {
                a.add(k, u.get(k));
            }
            return put(BackendServer.result(0, "提交成功，请等待审核"), "authenticate", a);
        });
        certImage(s, "user/update_cert_head_img", "certheadurl", "certheadsmallurl");
        certImage(s, "user/update_id_img", "idurl", "idsmallurl");
        certImage(s, "user/update_cert_img", "certurl", "certsmallurl");
        // misc
        s.routes.put("common/checkversion", r -> {
            JsonObject o = ok();
            for (java.util.Map.Entry<String, JsonElement> e : db.seed.getAsJsonObject("version").entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
            return o;
        });
        // the OSS SDK's credentials (its own reply format); the object store does not check signatures
        s.routes.put("file/gettoken", r -> {
            JsonObject o = ok();
            o.addProperty("StatusCode", 200);
            o.addProperty("AccessKeyId", "local");
            o.addProperty("AccessKeySecret", s.token());
            o.addProperty("SecurityToken", s.token());
            o.addProperty("Expiration", "2099-01-01T00:00:00Z");
            return o;
        });
        // areas: provinces (level 2), the cities of a province, the districts of a city
        s.routes.put("common/get_area_province", r -> ok("area", areas(db, 2, null)));
        s.routes.put("common/get_area_city", r -> ok("area", areas(db, 3, r.need("province_id"))));
        s.routes.put("v1/districts", r -> ok("area", areas(db, 4, r.need("city_id"))));
        s.routes.put("metadata/get_knowledge_data", r -> {
            r.me();
            return ok("knowledge", knowledge(db, r.str("grade"), r.str("course"), null));
        });
        s.routes.put("common/get_knowledge_point", r -> ok("knowledge_list", knowledge(db, r.str("grade"), r.str("course"), "0")));
        s.routes.put("user/unregister", r -> {
            r.me().addProperty("unregister_requested", 1);
            return BackendServer.result(0, "申请成功");
        });
    }

    static String role(String role) {
        if (!role.equals("TEACHER") && !role.equals("STUDENT")) {
            throw new Fail(1, "角色错误");
        }
        return role;
    }

    static JsonObject newUser(BackendServer s, String role, String name, String sex, int grade) {
        Store db = s.db;
        if (grade < 0 || grade > db.seed.getAsJsonArray("grades").size()) {
            throw new Fail(1, "年级不正确");
        }
        int id = db.id();
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("user_id", String.valueOf(1000000000L + id));
        u.addProperty("role", role.isEmpty() ? "" : role(role));
        u.add("roles", new JsonArray());
        u.addProperty("real_name", name);
        u.addProperty("nick_name", name);
        u.addProperty("sex", sex);
        u.addProperty("grade", grade);
        u.addProperty("login_name", "");
        u.addProperty("yx_token", s.token());
        u.addProperty("ico_url", "");
        u.addProperty("school_name", "");
        u.addProperty("conference_status", 0);
        u.addProperty("createtime", s.now());
        u.addProperty("has_membership", 0);
        u.addProperty("trail_count", db.seed.get("trial_count").getAsInt());
        u.addProperty("auth_status", 0);
        u.addProperty("auth_l2_status", 0);
        u.addProperty("flag", "");
        db.users.put(str(u, "user_id"), u);
        return u;
    }

    static JsonObject findByLogin(Store db, String login) {
        for (JsonObject u : db.users.values()) {
            if (!login.isEmpty() && (login.equals(str(u, "login_name")) || login.equals(str(u, "wx_id")))) {
                return u;
            }
        }
        return null;
    }

    /** The SMS code must be the one last sent to the phone; it is used up by the check. */
    static void checkSms(Store db, String phone, String code) {
        if (code.isEmpty() || !code.equals(db.sms.get(phone))) {
            throw new Fail(1, "验证码错误");
        }
        db.sms.remove(phone);
    }

    static JsonObject teacher(BackendServer.Req r) {
        JsonObject u = r.me();
        if (!"TEACHER".equals(str(u, "role"))) {
            throw new Fail(1, "只有老师可以认证");
        }
        return u;
    }

    /** An honour {name, imgid, url} (or a list of them), the url taken from the uploaded image. */
    static JsonElement honor(Store db, JsonElement h) {
        if (h == null || h.isJsonNull()) {
            return null;
        }
        if (h.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement e : h.getAsJsonArray()) {
                a.add(honor(db, e));
            }
            return a;
        }
        JsonObject o = h.getAsJsonObject().deepCopy();
        if (!str(o, "imgid").isEmpty()) {
            o.addProperty("url", str(db.upload(str(o, "imgid")), "url"));
        }
        return o;
    }

    static void certImage(BackendServer s, String path, String urlKey, String smallKey) {
        s.routes.put(path, r -> {
            JsonObject u = teacher(r);
            String url = str(s.db.upload(r.need("image_id")), "url");
            u.addProperty(urlKey, url);
            u.addProperty(smallKey, url);
            return put(ok("url", url), "url_small", url);
        });
    }

    /**
     * Knowledge points of a grade and course. parent == null gives the flat list; otherwise the
     * tree under that parent, each item with its children in knowledge_list.
     */
    static JsonArray knowledge(Store db, String grade, String course, String parent) {
        JsonArray a = new JsonArray();
        for (JsonElement e : db.seed.getAsJsonArray("knowledge")) {
            JsonObject k = e.getAsJsonObject();
            boolean match = (grade.isEmpty() || grade.equals(str(k, "grade")) || grade.equals(str(k, "period")))
                    && (course.isEmpty() || course.equals(str(k, "course")));
            if (!match || (parent != null && !parent.equals(str(k, "parent")))) {
                continue;
            }
            JsonObject o = k.deepCopy();
            if (parent != null) {
                o.add("knowledge_list", knowledge(db, grade, course, str(k, "id")));
            }
            a.add(o);
        }
        return a;
    }

    static JsonArray areas(Store db, int level, String parent) {
        JsonArray a = new JsonArray();
        for (JsonElement e : db.seed.getAsJsonArray("areas")) {
            JsonObject x = e.getAsJsonObject();
            if (BackendServer.num(x, "area_level") == level && (parent == null || parent.equals(str(x, "parent_area_id")))) {
                a.add(x);
            }
        }
        return a;
    }
}
