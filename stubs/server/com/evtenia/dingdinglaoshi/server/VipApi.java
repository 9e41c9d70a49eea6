// Replacement of the app's backend: membership, VIP packages and cards, and the payment
// endpoints (8000xx). Payment endpoints only hand out unpaid orders; an order is credited only
// by BackendServer.markOrderPaid, which a test calls.
package com.evtenia.dingdinglaoshi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static com.evtenia.dingdinglaoshi.server.BackendServer.Fail;
import static com.evtenia.dingdinglaoshi.server.BackendServer.num;
import static com.evtenia.dingdinglaoshi.server.BackendServer.ok;
import static com.evtenia.dingdinglaoshi.server.BackendServer.put;
import static com.evtenia.dingdinglaoshi.server.BackendServer.str;

class VipApi {

    static void register(BackendServer s) {
        Store db = s.db;
        s.routes.put("user/get_membership_list", r -> {
            r.me();
            return ok("membership_list", db.seed.get("memberships").deepCopy());
        });
        s.routes.put("user/get_membership_package_items", r -> {
            r.me();
            return ok("packages", db.seed.get("packages").deepCopy());
        });
        s.routes.put("user/get_membership_course_list", r -> ok("courseList", courses(db, r.me())));
        s.routes.put("user/get_membership_package_list", r -> {
            String me = r.myId();
            JsonArray a = new JsonArray();
            for (JsonObject c : db.vipCards.values()) {
                if (me.equals(str(c, "owner")) && (c.has("courseList") ? 1 : 0) == r.num("course_status")) {
                    JsonObject o = c.deepCopy();
                    o.remove("owner");
                    a.add(o);
                }
            }
            return ok("packages", a);
        });
        BackendServer.Api setCourses = r -> {
            JsonObject u = r.me();
            JsonObject card = db.vipCards.get(r.num("package_id"));
            if (card == null || !str(u, "user_id").equals(str(card, "owner"))) {
                throw new Fail(1, "会员卡不存在");
            }
            if (card.has("courseList")) {
                throw new Fail(1, "会员卡已使用");
            }
            JsonArray list = r.json("course_list").getAsJsonArray();
            if (list.size() == 0 || list.size() > num(card, "courseNumber")) {
                throw new Fail(1, "请选择" + num(card, "courseNumber") + "个科目");
            }
            for (JsonElement e : list) {
                if (!db.seed.getAsJsonArray("subjects").contains(e)) {
                    throw new Fail(1, "科目不正确");
                }
            }
            for (JsonElement e : list) {
                activate(u, e.getAsString(), num(card, "month"), str(card, "channel"));
            }
            card.add("courseList", list);
            return ok("courseList", courses(db, u));
        };
        s.routes.put("user/set_membership_course", setCourses);
        s.routes.put("user/emos_set_membership_course", setCourses);
        // orders: alipay sign strings and wechat prepay data
        alipay(s, "user/get_membership_alipay_signstring", "membership", "membership_id");
        alipay(s, "book/get_buy_book_alipay_signstring", "book", "book_id");
        alipay(s, "lesson/get_purchase_lesson_group_signstring", "lesson_group", "lesson_group_id");
        alipay(s, "user/get_membership_package_alipay_signstring", "package", "package_id");
        wxpay(s, "user/wxpay_membership_app", "membership", "membership_id");
        wxpay(s, "book/app_wxpay_buy_book", "book", "book_id");
        wxpay(s, "lesson/wxpay_lesson_group_app", "lesson_group", "lesson_group_id");
        wxpay(s, "user/wxpay_membership_package", "package", "package_id");
    }

    /** The 5 subjects with the user's VIP state: status 1 and the expiry date when active. */
    static JsonArray courses(Store db, JsonObject u) {
        JsonObject vip = u.has("vip") ? u.getAsJsonObject("vip") : new JsonObject();
        JsonArray a = new JsonArray();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (JsonElement e : db.seed.getAsJsonArray("subjects")) {
            JsonObject c = new JsonObject();
            c.addProperty("course", e.getAsString());
            JsonObject v = vip.getAsJsonObject(e.getAsString());
            boolean active = v != null && str(v, "date").compareTo(today) >= 0;
            c.addProperty("status", active ? 1 : 0);
            c.addProperty("date", v == null ? "" : str(v, "date"));
            c.addProperty("channel", v == null ? "" : str(v, "channel"));
            a.add(c);
        }
        return a;
    }

    /** Extends the subject's VIP by the given months from today or from its current expiry. */
    static void activate(JsonObject u, String course, int months, String channel) {
        if (!u.has("vip")) {
            u.add("vip", new JsonObject());
        }
        JsonObject vip = u.getAsJsonObject("vip");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        JsonObject v = vip.getAsJsonObject(course);
        try {
            if (v != null && str(v, "date").compareTo(f.format(c.getTime())) > 0) {
                c.setTime(f.parse(str(v, "date")));
            }
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        c.add(Calendar.MONTH, months);
        v = new JsonObject();
        v.addProperty("date", f.format(c.getTime()));
        v.addProperty("channel", channel);
        vip.add(course, v);
        u.addProperty("has_membership", 1);
    }

    /** Makes an unpaid order for the item named by the param; the price comes from the item. */
    static JsonObject order(BackendServer s, BackendServer.Req r, String kind, String param) {
        Store db = s.db;
        JsonObject u = r.me();
        int item = r.num(param);
        String price;
        String subject;
        if (kind.equals("book")) {
            JsonObject b = BookApi.book(db, item);
            price = str(b, "price");
            subject = str(b, "bookname");
            if (Store.setOf(db.boughtBooks, str(u, "user_id")).contains(item)) {
                throw new Fail(1, "已购买");
            }
        } else if (kind.equals("lesson_group")) {
            JsonObject g = db.group(item);
            price = str(g, r.num("is_live") == 1 ? "live_price" : "replay_price");
            subject = str(g, "name");
        } else {
            JsonObject found = null;
            for (JsonElement e : db.seed.getAsJsonArray(kind.equals("package") ? "packages" : "memberships")) {
                found = num(e.getAsJsonObject(), "id") == item ? e.getAsJsonObject() : found;
            }
            if (found == null) {
                throw new Fail(1, "商品不存在");
            }
            price = str(found, kind.equals("package") ? "realPrice" : "price");
            subject = kind.equals("package") ? str(found, "label") : str(found, "subject");
        }
        JsonObject o = new JsonObject();
        String id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", db.id());
        o.addProperty("order_id", id);
        o.addProperty("user_id", str(u, "user_id"));
        o.addProperty("kind", kind);
        o.addProperty("item", item);
        o.addProperty("is_live", r.num("is_live"));
        o.addProperty("price", price);
        o.addProperty("subject", subject);
        o.addProperty("paid", false);
        db.orders.put(id, o);
        db.lastOrderId = id;
        return o;
    }

    static void alipay(BackendServer s, String path, String kind, String param) {
        s.routes.put(path, r -> {
            JsonObject o = order(s, r, kind, param);
            String content = "out_trade_no=" + str(o, "order_id") + "&subject=" + URLEncoder.encode(str(o, "subject"), "UTF-8")
                    + "&total_amount=" + str(o, "price") + "&sign=" + BackendServer.hex(BackendServer.md5(o.toString().getBytes()));
            return ok("content_urlencode", content);
        });
    }

    static void wxpay(BackendServer s, String path, String kind, String param) {
        s.routes.put(path, r -> {
            JsonObject o = order(s, r, kind, param);
            JsonObject reply = ok("prepay_id", str(o, "order_id"));
            reply.addProperty("nonceStr", s.token().substring(0, 16));
            reply.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            reply.addProperty("pack", "Sign=WXPay");
            return put(reply, "paySign", BackendServer.hex(BackendServer.md5((reply.toString()).getBytes())));
        });
    }

    /** Staff credit: grants what the order bought. */
    static void credit(BackendServer s, String orderId) {
        Store db = s.db;
        JsonObject o = db.orders.get(orderId);
        if (o == null || o.get("paid").getAsBoolean()) {
            throw new IllegalStateException("no unpaid order " + orderId);
        }
        o.addProperty("paid", true);
        JsonObject u = db.user(str(o, "user_id"));
        int item = num(o, "item");
        switch (str(o, "kind")) {
            case "book":
                Store.setOf(db.boughtBooks, str(u, "user_id")).add(item);
                break;
            case "lesson_group":
                LiveApi.enrol(s, db.group(item), str(u, "user_id"), num(o, "is_live"), str(o, "price"));
                break;
            case "membership":
                for (JsonElement e : db.seed.getAsJsonArray("memberships")) {
                    if (num(e.getAsJsonObject(), "id") == item) {
                        activate(u, str(e.getAsJsonObject(), "subject"), 12, "app");
                    }
                }
                break;
            default:
                for (JsonElement e : db.seed.getAsJsonArray("packages")) {
                    JsonObject p = e.getAsJsonObject();
                    if (num(p, "id") == item) {
                        JsonObject card = new JsonObject();
                        card.addProperty("packageId", String.valueOf(db.id()));
                        card.addProperty("owner", str(u, "user_id"));
                        card.addProperty("channel", "app");
                        card.addProperty("channelDecribe", "App购买");
                        card.addProperty("courseNumber", num(p, "courseNumber"));
                        card.addProperty("month", num(p, "month"));
                        card.addProperty("createTime", s.now());
                        db.vipCards.put(Integer.valueOf(str(card, "packageId")), card);
                    }
                }
        }
    }
}
