// Replacement of the app's backend: books, chapters, pages, exams, homework, record requests,
// book requests and the free trial (6000xx-6500xx, 670xxx, 800004).
package com.evtenia.dingdinglaoshi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

import static com.evtenia.dingdinglaoshi.server.BackendServer.Fail;
import static com.evtenia.dingdinglaoshi.server.BackendServer.num;
import static com.evtenia.dingdinglaoshi.server.BackendServer.ok;
import static com.evtenia.dingdinglaoshi.server.BackendServer.put;
import static com.evtenia.dingdinglaoshi.server.BackendServer.str;

/**
 * Installs in-memory handlers for the book, chapter, page, exam, homework, record-request,
 * book-request and trial paths by putting lambdas into the server's routes map. register needs a
 * server whose db is already set, since the lambdas capture that Store and read or change its JSON
 * objects in place. Handlers report failures by throwing Fail, as the book and exam helpers do for
 * unknown ids. Chapter containment comes from under, which follows parent links from a chapter
 * until it meets the ancestor or reaches id 0. assignmentView and requestView deep-copy the stored
 * object, drop its readers or supporters array and add per-viewer read, support and count fields
 * in its place.
 */
class BookApi {

    static void register(BackendServer s) {
        Store db = s.db;
        s.routes.put("book/my_book_list", r -> ok("my_book_list", books(db, r, Store.setOf(db.myBooks, r.myId()), true)));
        s.routes.put("book/not_my_book_list", r -> ok("not_my_book_list", books(db, r, Store.setOf(db.myBooks, r.myId()), false)));
        s.routes.put("book/book_list", r -> ok("book_list", books(db, r, null, false)));
        s.routes.put("book/add_book", r -> {
            Set<Integer> mine = Store.setOf(db.myBooks, r.myId());
            for (JsonElement e : r.json("book_id_list").getAsJsonArray()) {
                mine.add(book(db, e.getAsInt()).get("id").getAsInt());
            }
            return BackendServer.result(0, "添加成功");
        });
        s.routes.put("book/focus_book", r -> {
            Set<Integer> focused = Store.setOf(db.focusedBooks, r.myId());
            int id = num(book(db, r.num("book_id")), "id");
            if (!focused.remove(id)) {
                focused.add(id);
            }
            return ok();
        });
        s.routes.put("book/get_book", r -> ok("book", db.bookView(book(db, r.num("book_id")), r.myId())));
        s.routes.put("book/get_childern_chapters", r -> {
            String me = r.myId();
            int book = num(book(db, r.num("book_id")), "id");
            JsonArray a = new JsonArray();
            for (JsonObject c : db.chapters.values()) {
                if (num(c, "book_id") == book && num(c, "parent") == r.num("parent_chapter")) {
                    JsonObject o = c.deepCopy();
                    int children = 0;
                    for (JsonObject x : db.chapters.values()) {
                        children += num(x, "parent") == num(c, "id") ? 1 : 0;
                    }
                    int recorded = 0;
                    int not = 0;
                    for (JsonObject x : db.exams.values()) {
                        if (under(db, num(x, "chapter_id"), num(c, "id"))) {
                            recorded += str(x, "drawing_id").isEmpty() ? 0 : 1;
                            not += str(x, "drawing_id").isEmpty() ? 1 : 0;
                        }
                    }
                    o.addProperty("has_child", children > 0 ? 1 : 0);
                    o.addProperty("child_chapter_numbers", children);
                    o.addProperty("has_record_number", recorded);
                    o.addProperty("not_record_number", not);
                    a.add(o);
                }
            }
            return ok("childer_chapters", a);
        });
        s.routes.put("book/get_pages_by_chapter", r -> {
            String me = r.myId();
            int book = num(book(db, r.num("book_id")), "id");
            JsonArray a = new JsonArray();
            for (JsonObject p : db.pages) {
                if (num(p, "book_id") == book && under(db, num(p, "chapter_id"), r.num("chapter_id"))) {
                    a.add(db.pageView(p));
                }
            }
            return put(ok("page_list", a), "bought", Store.setOf(db.boughtBooks, me).contains(book) ? 1 : 0);
        });
        s.routes.put("book/get_three_pages", r -> {
            String me = r.myId();
            int book = num(book(db, r.num("book_id")), "id");
            JsonObject o = ok("bought", Store.setOf(db.boughtBooks, me).contains(book) ? 1 : 0);
            int n = r.num("page_number");
            String[] keys = {"previous_page", "current_page", "next_page"};
            for (JsonObject p : db.pages) {
                for (int i = 0; i < 3; i++) {
                    if (num(p, "book_id") == book && num(p, "page_number") == n - 1 + i) {
                        o.add(keys[i], db.pageView(p));
                    }
                }
            }
            if (!o.has("current_page")) {
                throw new Fail(1, "没有这一页");
            }
            return o;
        });
        s.routes.put("book/get_exam", r -> {
            String me = r.myId();
            JsonObject x = exam(db, r.num("exam_id"));
            return put(ok("exam", db.examView(x)), "recommended_lesson_group_list", lessonsOfExam(db, num(x, "id"), null, me));
        });
        s.routes.put("book/get_exam_and_book", r -> {
            String me = r.myId();
            JsonObject x = exam(db, r.num("exam_id"));
            JsonObject book = book(db, num(x, "book_id"));
            JsonArray others = new JsonArray();
            for (JsonObject b : db.books.values()) {
                if (b != book && str(b, "course").equals(str(book, "course"))) {
                    others.add(db.bookView(b, me));
                }
            }
            JsonObject o = ok("exam", db.examView(x));
            o.add("book", db.bookView(book, me));
            return put(o, "recommended_book_list", others);
        });
        s.routes.put("book/new_record", r -> {
            String me = r.myId();
            JsonObject x = exam(db, r.num("exam_id"));
            Store.Drawing d = db.drawing(r.need("drawing_id"));
            x.addProperty("drawing_id", r.str("drawing_id"));
            x.addProperty("length", r.num("length"));
            x.addProperty("uploader", me);
            x.addProperty("lessonaudio_url", d.audioUrl);
            JsonObject rec = db.records.get(r.str("drawing_id"));
            if (rec != null) {
                rec.addProperty("exam_id", num(x, "id"));
            }
            return ok();
        });
        // record requests
        s.routes.put("book/new_record_request", r -> {
            String me = r.myId();
            JsonObject x = exam(db, r.num("exam_id"));
            if (!str(x, "drawing_id").isEmpty()) {
                throw new Fail(1, "这道题已经有讲解了");
            }
            for (JsonObject q : db.recordRequests.values()) {
                if (num(q, "exam_id") == num(x, "id") && me.equals(str(q, "requester_id"))) {
                    throw new Fail(1, "您已经提交过请求");
                }
            }
            JsonObject q = new JsonObject();
            q.addProperty("id", db.id());
            q.addProperty("exam_id", num(x, "id"));
            q.addProperty("requester_id", me);
            q.addProperty("request_time", s.now());
            db.recordRequests.put(num(q, "id"), q);
            return BackendServer.result(0, "请求已提交");
        });
        s.routes.put("book/get_record_request_list", r -> {
            r.me();
            JsonObject book = book(db, r.num("book_id"));
            JsonArray a = new JsonArray();
            for (JsonObject q : db.recordRequests.values()) {
                JsonObject x = db.exams.get(num(q, "exam_id"));
                if (num(x, "book_id") != num(book, "id") || !str(x, "drawing_id").isEmpty()) {
                    continue;
                }
                JsonObject o = db.examView(x);
                JsonObject u = db.users.get(str(q, "requester_id"));
                o.addProperty("requester_id", str(q, "requester_id"));
                o.addProperty("requester_name", str(u, "real_name"));
                o.addProperty("requester_header", str(u, "ico_url"));
                o.addProperty("request_time", str(q, "request_time"));
                o.addProperty("course", str(book, "course"));
                o.addProperty("grade", num(book, "grade"));
                a.add(o);
            }
            return ok("request_list", a);
        });
        // homework
        s.routes.put("book/new_assignment", r -> {
            JsonObject t = r.me();
            if (!"TEACHER".equals(str(t, "role"))) {
                throw new Fail(1, "只有老师可以布置作业");
            }
            JsonObject book = book(db, r.num("book_id"));
            JsonArray ids = r.json("exam_id_list").getAsJsonArray();
            if (ids.size() == 0) {
                throw new Fail(1, "请选择题目");
            }
            JsonArray pages = new JsonArray();
            JsonArray numbers = new JsonArray();
            for (JsonElement e : ids) {
                JsonObject x = exam(db, e.getAsInt());
                if (num(x, "book_id") != num(book, "id")) {
                    throw new Fail(1, "题目不属于这本书");
                }
                if (!numbers.contains(x.get("page_number"))) {
                    numbers.add(num(x, "page_number"));
                    for (JsonObject p : db.pages) {
                        if (num(p, "book_id") == num(book, "id") && num(p, "page_number") == num(x, "page_number")) {
                            pages.add(db.pageView(p));
                        }
                    }
                }
            }
            JsonObject a = new JsonObject();
            a.addProperty("id", db.id());
            a.addProperty("book_id", num(book, "id"));
            a.addProperty("bookname", str(book, "bookname"));
            a.addProperty("course", str(book, "course"));
            a.addProperty("copyright_status", num(book, "copyright_status"));
            a.addProperty("createtime", s.now());
            a.addProperty("schedule", r.str("schedule"));
            a.addProperty("message", r.str("message"));
            a.addProperty("teacher_id", str(t, "user_id"));
            a.add("exam_id_list", ids);
            a.add("exam_pages", pages);
            a.add("page_number_list", numbers);
            a.add("readers", new JsonArray());
            db.assignments.put(num(a, "id"), a);
            return BackendServer.result(0, "作业已发布");
        });
        s.routes.put("book/my_created_assignments", r -> {
            String me = r.myId();
            JsonArray a = new JsonArray();
            for (JsonObject x : db.assignments.values()) {
                if (me.equals(str(x, "teacher_id"))) {
                    a.add(assignmentView(s, x, me));
                }
            }
            return ok("assignment_list", a);
        });
        s.routes.put("book/assignments_from_teachers", r -> ok("assignment_list", received(s, r.myId())));
        s.routes.put("book/read_assignment", r -> {
            String me = r.myId();
            JsonObject x = db.assignments.get(r.num("assignment_id"));
            if (x == null) {
                throw new Fail(1, "作业不存在");
            }
            if (!x.getAsJsonArray("readers").contains(new com.google.gson.JsonPrimitive(me))) {
                x.getAsJsonArray("readers").add(me);
            }
            return ok();
        });
        s.routes.put("book/new_assignment_flag", r -> {
            JsonArray list = received(s, r.myId());
            int unread = 0;
            String teacher = "";
            for (JsonElement e : list) {
                unread += num(e.getAsJsonObject(), "already_read") == 0 ? 1 : 0;
                teacher = str(e.getAsJsonObject(), "teacher_name");
            }
            return put(ok("new_assignment_flag", unread), "latest_assignment_teacher", teacher);
        });
        s.routes.put("book/get_last_book", r -> {
            String me = r.myId();
            JsonObject last = null;
            for (JsonObject x : db.assignments.values()) {
                last = me.equals(str(x, "teacher_id")) ? x : last;
            }
            return ok("last_assignment_book", last == null ? null : db.bookView(book(db, num(last, "book_id")), me));
        });
        // book requests
        s.routes.put("bookrequest/new_book_request", r -> {
            String me = r.myId();
            JsonObject q = new JsonObject();
            q.addProperty("id", db.id());
            q.addProperty("bookname", r.need("bookname"));
            q.addProperty("grade", r.num("grade"));
            q.addProperty("course", r.need("course"));
            q.addProperty("publisher", r.str("publisher"));
            String cover = str(db.upload(r.need("cover_image_id")), "url");
            q.addProperty("coverurl", cover);
            q.addProperty("coversmallurl", cover);
            q.addProperty("cover_image_id", r.str("cover_image_id"));
            q.addProperty("uploader", me);
            q.addProperty("status", 1);
            q.add("supporters", new JsonArray());
            db.bookRequests.put(num(q, "id"), q);
            return BackendServer.result(0, "提报成功");
        });
        s.routes.put("bookrequest/my_book_request_list", r -> {
            String me = r.myId();
            JsonArray a = new JsonArray();
            for (JsonObject q : db.bookRequests.values()) {
                if (me.equals(str(q, "uploader"))) {
                    a.add(requestView(q, me));
                }
            }
            return ok("bookInfos", a);
        });
        s.routes.put("bookrequest/get_book_request_list", r -> {
            String me = r.myId();
            JsonArray a = new JsonArray();
            int before = r.has("book_request_id") ? r.num("book_request_id") : Integer.MAX_VALUE;
            for (JsonObject q : db.bookRequests.values()) {
                if (num(q, "status") == (r.has("status") ? r.num("status") : 2) && num(q, "id") < before
                        && (!r.has("course") || r.str("course").equals(str(q, "course")))
                        && (!r.has("grade") || r.num("grade") == num(q, "grade"))) {
                    a.add(requestView(q, me));
                }
            }
            return ok("bookInfos", a);
        });
        s.routes.put("bookrequest/support_book_request", r -> {
            String me = r.myId();
            JsonObject q = db.bookRequests.get(r.num("book_request_id"));
            if (q == null) {
                throw new Fail(1, "提报不存在");
            }
            if (q.getAsJsonArray("supporters").contains(new com.google.gson.JsonPrimitive(me))) {
                throw new Fail(1, "您已经支持过了");
            }
            q.getAsJsonArray("supporters").add(me);
            return BackendServer.result(0, "支持成功");
        });
        s.routes.put("book/trail_once", r -> {
            JsonObject u = r.me();
            int left = num(u, "trail_count");
            if (left <= 0) {
                throw new Fail(1, "试用次数已用完");
            }
            u.addProperty("trail_count", left - 1);
            return ok("trail_count", left - 1);
        });
        // recommended lessons of an exam
        s.routes.put("book/get_my_recommend_lessons_by_exam", r -> {
            String me = r.myId();
            int exam = num(exam(db, r.num("exam_id")), "id");
            // the teacher's other courses: the recommended ones are listed apart
            JsonArray others = new JsonArray();
            for (JsonElement g : db.groupsOf(me, me)) {
                if (!db.examLessons.getOrDefault(exam, java.util.List.of()).contains(num(g.getAsJsonObject(), "id"))) {
                    others.add(g);
                }
            }
            return put(ok("lesson_group_list", others), "recommeded_lesson_group_list", lessonsOfExam(db, exam, me, me));
        });
        s.routes.put("book/edit_recommend_lessons_to_exam", r -> {
            String me = r.myId();
            int exam = num(exam(db, r.num("exam_id")), "id");
            java.util.List<Integer> ids = new java.util.ArrayList<>();
            for (JsonElement e : r.json("lesson_group_id_list").getAsJsonArray()) {
                if (!me.equals(str(db.group(e.getAsInt()), "teacher_id"))) {
                    throw new Fail(1, "只能推荐自己的课程");
                }
                ids.add(e.getAsInt());
            }
            java.util.List<Integer> list = db.examLessons.computeIfAbsent(exam, k -> new java.util.ArrayList<>());
            list.removeIf(id -> me.equals(str(db.groups.get(id), "teacher_id")));
            list.addAll(ids);
            return ok();
        });
        s.routes.put("book/get_recommend_lessons_by_exam", r -> {
            String me = r.myId();
            int exam = num(exam(db, r.num("exam_id")), "id");
            return ok("recommeded_group_list", lessonsOfExam(db, exam, r.has("teacher_id") ? r.str("teacher_id") : null, me));
        });
    }

    static JsonObject book(Store db, int id) {
        JsonObject b = db.books.get(id);
        if (b == null) {
            throw new BackendServer.Fail(1, "书不存在");
        }
        return b;
    }

    static JsonObject exam(Store db, int id) {
        JsonObject x = db.exams.get(id);
        if (x == null) {
            throw new BackendServer.Fail(1, "题目不存在");
        }
        return x;
    }

    /** True when chapter is the given one or lies below it. */
    static boolean under(Store db, int chapter, int ancestor) {
        for (int c = chapter; c != 0; c = num(db.chapters.get(c), "parent")) {
            if (c == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** Books filtered by course, grade, province and city; in or not in the given set. */
    static JsonArray books(Store db, BackendServer.Req r, Set<Integer> set, boolean in) {
        String me = r.myId();
        JsonArray a = new JsonArray();
        for (JsonObject b : db.books.values()) {
            if (set != null && set.contains(num(b, "id")) != in) {
                continue;
            }
            if (r.has("course") && !r.str("course").equals(str(b, "course"))
                    || r.num("grade") > 0 && r.num("grade") != num(b, "grade")) {
                continue;
            }
            boolean area = !r.has("city") && !r.has("province");
            for (JsonElement e : b.getAsJsonArray("area")) {
                JsonObject ar = e.getAsJsonObject();
                area |= (!r.has("province") || r.str("province").equals(str(ar, "province")))
                        && (!r.has("city") || r.str("city").equals(str(ar, "city")));
            }
            if (area) {
                a.add(db.bookView(b, me));
            }
        }
        return a;
    }

    static JsonArray lessonsOfExam(Store db, int exam, String teacher, String viewer) {
        JsonArray a = new JsonArray();
        for (int id : db.examLessons.getOrDefault(exam, java.util.List.of())) {
            JsonObject g = db.groups.get(id);
            if (g != null && (teacher == null || teacher.equals(str(g, "teacher_id")))) {
                a.add(db.groupView(g, viewer));
            }
        }
        return a;
    }

    /** Homework of the teachers the student follows. */
    static JsonArray received(BackendServer s, String me) {
        JsonArray a = new JsonArray();
        for (JsonObject x : s.db.assignments.values()) {
            if (s.db.follows.getOrDefault(me, Set.of()).contains(str(x, "teacher_id"))) {
                a.add(assignmentView(s, x, me));
            }
        }
        return a;
    }

    static JsonObject assignmentView(BackendServer s, JsonObject x, String me) {
        JsonObject o = x.deepCopy();
        o.remove("readers");
        JsonObject t = s.db.users.get(str(x, "teacher_id"));
        o.addProperty("teacher_name", str(t, "real_name"));
        o.addProperty("teacher_ico_url", str(t, "ico_url"));
        o.addProperty("already_read", x.getAsJsonArray("readers").contains(new com.google.gson.JsonPrimitive(me)) ? 1 : 0);
        int followers = 0;
        for (Set<String> f : s.db.follows.values()) {
            followers += f.contains(str(x, "teacher_id")) ? 1 : 0;
        }
        o.addProperty("follower_number", followers);
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
        o.addProperty("if_expired", !str(x, "schedule").isEmpty() && str(x, "schedule").compareTo(now) < 0 ? 1 : 0);
        return o;
    }

    static JsonObject requestView(JsonObject q, String me) {
        JsonObject o = q.deepCopy();
        JsonArray sup = (JsonArray) o.remove("supporters");
        o.addProperty("supporter_count", sup.size());
        o.addProperty("already_support", sup.contains(new com.google.gson.JsonPrimitive(me)));
        return o;
    }
}
