/*
 * Maps integer endpoint ids to request URL strings. A caller passes one of the public int
 * constants to getUrl. Its switch either appends a fixed path to API_HOST or CONVERT_HOST, or
 * returns an absolute string or a system-property value. The result is stored in the shared static
 * currentUrl and then returned. Both hosts come from system properties, with built-in defaults,
 * and are read once when the class is initialised, so overrides must be set before first use.
 * decodeUrl does not use the id table; it percent-decodes a URL string as UTF-8 when the string
 * holds an escape.
 */
package com.evtenia.dingdinglaoshi.network;

import java.net.URLDecoder;

/**
 * Every member is static, so no instance is needed. The only mutable state is currentUrl, which
 * getUrl reads and writes while holding the class lock.
 */
public class ApiUrls {

	//API服务器地址
	public final static String API_HOST = System.getProperty("api.host", "https://api.service.example/");
	//转化服务器地址
	public final static String CONVERT_HOST = System.getProperty("convert.host", "http://203.0.113.10:8080");

	//用户账号API
	public final static int TEST_URL = 99;
	/**
	 * Ids are grouped by their leading digits, while TEST_URL sits outside that scheme at 99.
	 * Values must stay distinct, because getUrl uses them as switch case labels and Java rejects
	 * duplicate labels at compile time. Each id declared here has a case; a new id without one
	 * falls to the default branch and gets whatever URL was resolved last.
	 */
	public final static int USER_LOGIN_URL = 100000;
	public final static int TEACHER_REGISTER_URL = 100001;
	public final static int STUDENT_REGISTER_URL = 100002;
	public final static int WX_SET_REGISTER_DATA = 100003;
	public final static int WX_REGISTER = 100004;
	/**
	 * getUrl maps this id and WX_SET_REGISTER_DATA to one identical path, so editing one of the
	 * two cases alone makes them diverge.
	 */
	public final static int WX_SET_REGISTER_DATA_JSON = 100005;
	public final static int CHANGEPASSWORD = 100006;
	public final static int GETSMS = 100007;
	/**
	 * Its case resolves to user/update_single_yxtoken, so the path cannot be found by searching
	 * for the constant's wording.
	 */
	public final static int UPDATE_YXTOKEN = 100008;
	public final static int YXTOKEN_LOGIN = 100009;
	
	//用户credential验证API
	public final static int USER_TEACHER_AUTH_URL = 110000;
	/**
	 * The POST_ ids here and the matching UPDATE_ ids below resolve to separate post_ and update_
	 * paths under user/, so each pair reaches two different endpoints.
	 */
	public final static int POST_CERT_HEAD_IMG_URL = 110001;
	public final static int POST_ID_IMG_URL = 110002;
	public final static int POST_CERT_IMG_URL = 110003;
	public final static int USER_TEACHER_AUTH_URL_2 = 110004;
	public final static int UPDATE_CERT_HEAD_IMG_URL = 110005;
	public final static int UPDATE_ID_IMG_URL = 110006;
	public final static int UPDATE_CERT_IMG_URL = 110007;
	
	//用户常用API(profile)
	public final static int PUT_USER_DATA_URL = 120000;
	public final static int POST_HEAD_IMG_URL = 120001;
	/**
	 * Although listed with the profile ids, this resolves under the conference/ prefix rather than
	 * user/.
	 */
	public final static int TEACHER_ONLINE_URL = 120002;
	public final static int UPDATE_HEAD_IMG_URL = 120003;
	
	//课堂API
	public final static int NEW_CONFERENCE_URL = 200000;
	/**
	 * All 2xxxxx ids resolve under the conference/ prefix.
	 */
	public final static int FINISH_CONFERENCE_URL = 200001;
	public final static int CONFERENCE_HISTORY_URL = 200002;
	public final static int STUDENT_INFO = 200003;
	public final static int UNSCORED_CONFERENCE = 200004;
	public final static int GET_MESSAGE_FLAG = 200005;
	public final static int CLEAN_MESSAGE_FLAG = 200006;
	public final static int NOT_ANSWER_RECORD = 200007;
	/**
	 * Shares its last path segment with UPLOAD_LESSONAUDIO_LESSON, but this one resolves under
	 * conference/ and that one under lesson/. GET_REPLAY and GET_REPLAY_LESSON split the same way.
	 */
	public final static int UPLOAD_LESSONAUDIO = 200008;
	public final static int GET_REPLAY = 200009;
	
	//直播课API
	public final static int NEW_LESSON_URL = 300000;
	/**
	 * All 3xxxxx ids resolve under the lesson/ prefix, including the single-lesson and
	 * lesson-group variants.
	 */
	public final static int START_LESSON_URL = 300001;
	public final static int END_LESSON_URL = 300002;
	public final static int ONGOING_LESSON_LIST_URL = 300003;
	public final static int SCHEDULED_LESSON_LIST_URL = 300004;
	public final static int NEW_CHAT_URL = 300005;
	public final static int CHAT_LIST = 300006;
	public final static int CLOSED_LESSON_LIST_URL = 300007;
	public final static int SCORE_LESSON_URL = 300008;
	public final static int IS_SCORED = 300009;
	public final static int JOIN_LESSON = 300010;
	public final static int UNSCORED_LESSON = 300011;
	public final static int IF_KICKOUT = 300012;
	public final static int GET_MEMBER_COUNT = 300013;
	public final static int JOIN_LIVE = 300014;
	public final static int MY_LESSON_LIST_URL = 300015;
	public final static int MY_UNSTARTED_LESSON_LIST_URL = 300016;
	public final static int MY_ONGOING_LESSON_LIST_URL = 300017;
	public final static int MY_CLOSED_LESSON_LIST_URL = 300018;
	public final static int UPLOAD_LESSONAUDIO_LESSON = 300019;
	public final static int GET_REPLAY_LESSON = 300020;
	public final static int NEW_LESSON_GROUP = 300021;
	public final static int MY_LESSON_GROUP_LIST = 300022;
	public final static int GET_LESSON_GROUP_LIST = 300023;
	public final static int START_LESSON_SINGLE_URL = 300024;
	public final static int END_LESSON_SINGLE_URL = 300025;
	public final static int GET_LESSON_GROUP_URL = 300026;
	public final static int PURCHASE_LESSON_GROUP = 300027;
	public final static int BOUGHT_LESSON_GROUP = 300028;
	public final static int SINGLE_LESSON_SCORE = 300029;
	public final static int NEW_LESSON_SINGLE = 300030;
	public final static int RECORD_REPLAY_COUNT = 300031;
	public final static int REMOVE_LESSONGROUP = 300032;
	
	//课堂实时状态上传(同步脚本)API
	public final static int NEW_PAINT = 400001;
	public final static int GET_PAINT = 400002;
	/**
	 * Unlike most ids in this block, which resolve under drawing/, this one resolves under
	 * conference/.
	 */
	public final static int CURRENT_PAGE = 400003;
	public final static int REVERT_PAINT = 400004;
	public final static int NEW_IMAGE = 400005;
	public final static int SET_IMAGE_PAGE = 400006;
	/**
	 * FILE_GET_TOKEN and FILE_UPLOAD use their own file/ prefix, still on API_HOST.
	 */
	public final static int FILE_GET_TOKEN = 400007;
	public final static int FILE_UPLOAD = 400008;
	public final static int SET_IMAGE_POSITION = 400009;
	public final static int CLEAN_PAGE = 400010;
	/**
	 * This is the only id resolved against CONVERT_HOST instead of API_HOST.
	 */
	public final static int CONVERT_FILE = 400011;
	public final static int NEW_IMAGES = 400012;
	public final static int SETIMAGEGROUPTOPAGE = 400013;
	public final static int GETMAXPAGEID = 400014;
	public final static int CLEAN_REPLAY = 400015;
	public final static int CLEAR_DRAWING = 400016;
	
	//搜索老师
	public final static int FIND_RECOMMENDED_TEACHER = 500000;
	/**
	 * Every id in this block resolves under user/, except ENROLLMENT_OCR.
	 */
	public final static int HISTORY_TEACHER_LIST = 500001;
	public final static int FOLLOWED_TEACHER_LIST = 500002;
	public final static int GET_TEACHER_INFO = 500003;
	public final static int FOLLOW_TEACHER = 500004;
	public final static int UNFOLLOW_TEACHER = 500005;
	/**
	 * getUrl returns the same path for this id and for HISTORY_TEACHER_LIST.
	 */
	public final static int TEACHER_HISTORY = 500006;
	/**
	 * Uses neither host: getUrl reads the ocr.url system property on every call, so a change to
	 * that property takes effect at once.
	 */
	public final static int ENROLLMENT_OCR = 500007;
	
	//根据条件老师列表
	public final static int FIND_TEACHER = 510000;
	
	//大班课课堂识别详情API
	public final static int NEW_RECORD_CONFERENCE_URL = 600001;
	/**
	 * The record-conference ids and SET_OCR_URL resolve under conference/, the book-list ids under
	 * book/, and the two audio-path ids under drawing/.
	 */
	public final static int END_RECORD_CONFERENCE_URL = 600002;
	public final static int ABORT_RECORD_CONFERENCE_URL = 600003;
	public final static int SET_OCR_URL = 600004;
	public final static int FIND_RECORD_CONFERNECE_URL_V2 = 600005;
	public final static int MY_BOOK_LIST = 600006;
	public final static int ADD_BOOK = 600007;
	public final static int NOT_MY_BOOK_LIST = 600008;
	public final static int SET_UPLOAD_AUDIO_PATH = 600009;
	public final static int GET_UPLOAD_AUDIO_PATH = 600010;

	//题库及制作概要API
	public final static int GET_BOOK_LIST = 650001;
	public final static int GET_CHILDERN_CHAPTERS = 650002;
	public final static int GET_EXAMS_BY_CHAPTER = 650003;
	public final static int NEW_RECORD = 650004;
	public final static int GET_EXAM = 650005;
	public final static int GET_PAGES_BY_CHAPTER = 650006;
	public final static int NEW_ASSIGNMENT = 650007;
	public final static int MY_CREATED_ASSIGNMENTS = 650008;
	public final static int ASSIGNMENTS_FROM_TEACHERS = 650009;
	public final static int GET_LAST_BOOK = 650010;
	public final static int GET_THREE_PAGES = 650011;
	public final static int READ_ASSIGNMENT = 650012;
	public final static int NEW_ASSIGNMENT_FLAG = 650013;
	public final static int FOCUS_BOOK = 650014;
	public final static int NEW_RECORD_REQUEST = 650015;
	public final static int GET_RECORD_REQUEST_LIST = 650016;
	public final static int GET_BOOK = 650017;
	public final static int GET_MY_RECOMMEND_LESSONS_BY_EXAM = 650018;
	public final static int EDIT_RECOMMEND_LESSONS_TO_EXAM = 650019;
	public final static int GET_LESSON_GROUP_LIST_BY_TEACHER = 650020;
	public final static int GET_RECOMMEND_LESSONS_BY_EXAM = 650021;
	public final static int GET_EXAM_AND_BOOK = 650022;
	
	//求购API
	public final static int NEW_BOOK_REQUEST = 670001;
	public final static int MY_BOOK_REQUEST_LIST = 670002;
	public final static int GET_BOOK_REQUEST_LIST = 670003;
	public final static int SUPPORT_BOOK_REQUEST = 670004;
	
	//会员API
	public final static int GET_MEMBERSHIP_LIST = 800001;
	/**
	 * The ids in this block resolve under three prefixes: user/ for the membership ones, book/ for
	 * the book ones and lesson/ for the lesson-group ones.
	 */
	public final static int BUY_MEMBERSHIP = 800002;
	public final static int BUY_BOOK = 800003;
	public final static int TRIAL_ONCE_ON_BOOK = 800004;
	public final static int GET_MEMBERSHIP_ALIPAY_SIGNSTRING = 800005; 
	public final static int GET_BUY_BOOK_ALIPAY_SIGNSTRING = 800006;
	public final static int GET_PURCHASE_LESSON_GROUP_SIGNSTRING = 800007;
	public final static int APP_WXPAY_BUY_BOOK = 800008; 
	public final static int WX_PAY_MEMBERSHIP_APP = 800009;
	public final static int WX_PAY_LESSON_GROUP_APP = 800010;
	public final static int GET_MEMBERSHIP_PACKAGE_ITEMS = 800011;
	public final static int BUY_MEMBERSHIP_PACKAGE = 800012;
	public final static int GET_MEMBERSHIP_PACKAGE_LIST = 800013;
	public final static int GET_MEMBERSHIP_COURSE_LIST = 800014;
	public final static int SET_MEMBERSHIP_COURSE = 800015;
	public final static int GET_MEMBERSHIP_PACKAGE_ALIPAY_SIGNSTRING = 800016;
	public final static int WXPAY_MEMBERSHIP_PACKAGE = 800017;
	public final static int EMOS_SET_MEMBERSHIP_COURSE = 800018;
	
	//杂项API 
	public final static int PRI_CHECK_VERSION = 900000;
	public final static int GET_AREA_PROVINCE = 900001;
	public final static int GET_AREA_CITY = 900002;
	public final static int LIVE_KEEP_ALIVE_URL = 900003;
	/**
	 * API_GET_CODES and API_TAGS_ACTION_GET resolve to fixed absolute strings, so neither api.host
	 * nor any property changes them.
	 */
	public final static int API_GET_CODES = 900004;
	/**
	 * API_DISTRICTS reads the districts.url system property on each call and falls back to a fixed
	 * default.
	 */
	public final static int API_DISTRICTS = 900005;
	public final static int API_TAGS_ACTION_GET = 900006;
	public final static int GET_KNOWLEDGE_DATA = 900007;
	public final static int GET_KNOWLEDGE_POINT = 900008;
	public final static int UNREGISTER = 900009;
	
	//Current URL
	private static String currentUrl;
	
	// Unknown ids leave the last resolved URL in place and return it.
	public static synchronized String getUrl(int id) {
		// Each matching case assigns currentUrl and returns at once, so cases never fall through
		// and their order does not matter. Because the method is synchronized on the class,
		// another caller cannot write the field between this call's assignment and its return.
		// Before any matching call, currentUrl is null, so an unknown id on the very first call
		// returns null.
		switch(id) {
		case TEST_URL:
			// Paths are appended without a leading slash, which relies on API_HOST ending in '/'.
			// The default does, so the result is that host followed by test/testparam. An api.host
			// override without the trailing slash would join the host's last segment directly to
			// the path.
			currentUrl = API_HOST + "test/testparam";
			return currentUrl;
		case USER_LOGIN_URL:
			currentUrl = API_HOST + "user/login";
			return currentUrl;
		case TEACHER_REGISTER_URL:
			currentUrl = API_HOST + "user/teacher_register";
			return currentUrl;
		case STUDENT_REGISTER_URL:
			currentUrl = API_HOST + "user/student_register";
			return currentUrl;
		case USER_TEACHER_AUTH_URL:
			currentUrl = API_HOST + "user/authenticate";
			return currentUrl;
		case POST_CERT_HEAD_IMG_URL:
			currentUrl = API_HOST + "user/post_cert_head_img";
			return currentUrl;
		case POST_ID_IMG_URL:
			currentUrl = API_HOST + "user/post_id_img";
			return currentUrl;
		case POST_CERT_IMG_URL:
			currentUrl = API_HOST + "user/post_cert_img";
			return currentUrl;
		case USER_TEACHER_AUTH_URL_2:
			currentUrl = API_HOST + "user/authenticate_level2";
			return currentUrl;
		case PUT_USER_DATA_URL:
			currentUrl = API_HOST + "user/update_user_data";
			return currentUrl;
		case POST_HEAD_IMG_URL:
			currentUrl = API_HOST + "user/post_head_img";
			return currentUrl;
		case TEACHER_ONLINE_URL:
			currentUrl = API_HOST + "conference/update_teacher_status";
			return currentUrl;
		case WX_SET_REGISTER_DATA_JSON:
			// The same string as the WX_SET_REGISTER_DATA case below.
			currentUrl = API_HOST + "user/wx_set_register_data";
			return currentUrl;
		case NEW_CONFERENCE_URL:
			currentUrl = API_HOST + "conference/new_conference";
			return currentUrl;
		case FINISH_CONFERENCE_URL:
			currentUrl = API_HOST + "conference/finish_conference";
			return currentUrl;
		case CONFERENCE_HISTORY_URL:
			currentUrl = API_HOST + "conference/conference_history";
			return currentUrl;
		case CHANGEPASSWORD:
			currentUrl = API_HOST + "user/changepassword";
			return currentUrl;
		case STUDENT_INFO:
			currentUrl = API_HOST + "conference/get_student_info";
			return currentUrl;
		case GETSMS:
			currentUrl = API_HOST + "user/get_sms";
			return currentUrl;
		case WX_REGISTER:
			currentUrl = API_HOST + "user/wx_register";
			return currentUrl;
		case WX_SET_REGISTER_DATA:
			currentUrl = API_HOST + "user/wx_set_register_data";
			return currentUrl;
		case NEW_PAINT:
			currentUrl = API_HOST + "drawing/new_paint";
			return currentUrl;
		case GET_PAINT:
			currentUrl = API_HOST + "drawing/get_paint";
			return currentUrl;
		case CURRENT_PAGE:
			currentUrl = API_HOST + "conference/current_page";
			return currentUrl;
		case REVERT_PAINT:
			currentUrl = API_HOST + "drawing/revert_paint";
			return currentUrl;
		case NEW_IMAGE:
			currentUrl = API_HOST + "drawing/new_image";
			return currentUrl;
		case NEW_IMAGES:
			currentUrl = API_HOST + "drawing/new_images";
			return currentUrl;
		case SET_IMAGE_PAGE:
			currentUrl = API_HOST + "drawing/set_image_page";
			return currentUrl;
		case SETIMAGEGROUPTOPAGE:
			currentUrl = API_HOST + "drawing/set_image_group_to_page";
			return currentUrl;
		case SET_IMAGE_POSITION:
			currentUrl = API_HOST + "drawing/set_image_position";
			return currentUrl;
		case CLEAN_PAGE:
			currentUrl = API_HOST + "drawing/clean_page";
			return currentUrl;
		case GETMAXPAGEID:
			currentUrl = API_HOST + "drawing/get_max_page_id";
			return currentUrl;
		case PRI_CHECK_VERSION:
			currentUrl = API_HOST + "common/checkversion";
			return currentUrl;
		case FIND_TEACHER:
			currentUrl = API_HOST + "user/find_teacher";
			return currentUrl;
		case FIND_RECOMMENDED_TEACHER:
			currentUrl = API_HOST + "user/recommended_teacher_list";
			return currentUrl;
		case FOLLOWED_TEACHER_LIST:
			currentUrl = API_HOST + "user/followed_teacher_list";
			return currentUrl;
		case HISTORY_TEACHER_LIST:
			currentUrl = API_HOST + "user/history_teacher_list";
			return currentUrl;
		case TEACHER_HISTORY:
			// Identical to the HISTORY_TEACHER_LIST case above.
			currentUrl = API_HOST + "user/history_teacher_list";
			return currentUrl;
		case GET_TEACHER_INFO:
			currentUrl = API_HOST + "user/get_teacher_info";
			return currentUrl;
		case FOLLOW_TEACHER:
			currentUrl = API_HOST + "user/follow_teacher";
			return currentUrl;
		case UNFOLLOW_TEACHER:
			currentUrl = API_HOST + "user/unfollow_teacher";
			return currentUrl;
		case NEW_LESSON_URL:
			currentUrl = API_HOST + "lesson/new_lesson";
			return currentUrl;
		case START_LESSON_URL:
			currentUrl = API_HOST + "lesson/start_lesson";
			return currentUrl;
		case START_LESSON_SINGLE_URL:
			currentUrl = API_HOST + "lesson/start_lesson_single";
			return currentUrl;
		case END_LESSON_SINGLE_URL:
			currentUrl = API_HOST + "lesson/end_lesson_single";
			return currentUrl;
		case END_LESSON_URL:
			currentUrl = API_HOST + "lesson/end_lesson";
			return currentUrl;
		case ONGOING_LESSON_LIST_URL:
			currentUrl = API_HOST + "lesson/ongoing_lesson_list";
			return currentUrl;
		case SCHEDULED_LESSON_LIST_URL:
			currentUrl = API_HOST + "lesson/scheduled_lesson_list";
			return currentUrl;
		case CLOSED_LESSON_LIST_URL:
			currentUrl = API_HOST + "lesson/closed_lesson_list";
			return currentUrl;
		case NEW_CHAT_URL:
			currentUrl = API_HOST + "lesson/new_chat";
			return currentUrl;
		case CHAT_LIST:
			currentUrl = API_HOST + "lesson/chat_list";
			return currentUrl;
		case SCORE_LESSON_URL:
			currentUrl = API_HOST + "lesson/score_lesson";
			return currentUrl;
		case IS_SCORED:
			currentUrl = API_HOST + "lesson/is_scored";
			return currentUrl;
		case JOIN_LESSON:
			currentUrl = API_HOST + "lesson/join_lesson";
			return currentUrl;
		case UNSCORED_LESSON:
			currentUrl = API_HOST + "lesson/unscored_lesson";
			return currentUrl;
		case UNSCORED_CONFERENCE:
			currentUrl = API_HOST + "conference/unscored_conference";
			return currentUrl;
		case GET_MESSAGE_FLAG:
			currentUrl = API_HOST + "conference/get_message_flag";
			return currentUrl;
		case CLEAN_MESSAGE_FLAG:
			currentUrl = API_HOST + "conference/clean_message_flag";
			return currentUrl;
		case IF_KICKOUT:
			currentUrl = API_HOST + "lesson/if_kickout";
			return currentUrl;
		case GET_MEMBER_COUNT:
			currentUrl = API_HOST + "lesson/get_member_count";
			return currentUrl;
		case JOIN_LIVE:
			currentUrl = API_HOST + "lesson/join_live";
			return currentUrl;
		case MY_LESSON_LIST_URL:
			currentUrl = API_HOST + "lesson/my_lesson_list";
			return currentUrl;
		case MY_UNSTARTED_LESSON_LIST_URL:
			currentUrl = API_HOST + "lesson/my_unstarted_lesson_list";
			return currentUrl;
		case MY_ONGOING_LESSON_LIST_URL:
			currentUrl = API_HOST + "lesson/my_ongoing_lesson_list";
			return currentUrl;
		case MY_CLOSED_LESSON_LIST_URL:
			currentUrl = API_HOST + "lesson/my_closed_lesson_list";
			return currentUrl;
		case UPLOAD_LESSONAUDIO:
			currentUrl = API_HOST + "conference/upload_lessonaudio";
			return currentUrl;
		case UPLOAD_LESSONAUDIO_LESSON:
			currentUrl = API_HOST + "lesson/upload_lessonaudio";
			return currentUrl;
		case GET_REPLAY:
			currentUrl = API_HOST + "conference/get_replay";
			return currentUrl;
		case GET_REPLAY_LESSON:
			currentUrl = API_HOST + "lesson/get_replay";
			return currentUrl;
		case NEW_LESSON_GROUP:
			currentUrl = API_HOST + "lesson/new_lesson_group";
			return currentUrl;
		case MY_LESSON_GROUP_LIST:
			currentUrl = API_HOST + "lesson/my_lesson_group_list";
			return currentUrl;
		case GET_LESSON_GROUP_LIST:
			currentUrl = API_HOST + "lesson/get_lesson_group_list";
			return currentUrl;
		case GET_LESSON_GROUP_URL: 
			currentUrl = API_HOST + "lesson/get_lesson_group";
			return currentUrl;
		case PURCHASE_LESSON_GROUP:
			currentUrl = API_HOST + "lesson/purchase_lesson_group";
			return currentUrl;
		case BOUGHT_LESSON_GROUP:
			currentUrl = API_HOST + "lesson/bought_lesson_group_list";
			return currentUrl;
		case NOT_ANSWER_RECORD:
			currentUrl = API_HOST + "conference/not_answer_record";
			return currentUrl;
		case NEW_RECORD:
			currentUrl = API_HOST + "book/new_record";
			return currentUrl;
		case GET_EXAM:
			currentUrl = API_HOST + "book/get_exam";
			return currentUrl;
		case GET_BOOK_LIST:
			currentUrl = API_HOST + "book/book_list";
			return currentUrl;
		case GET_EXAMS_BY_CHAPTER:
			currentUrl = API_HOST + "book/get_exams_by_chapter";
			return currentUrl;
		case GET_PAGES_BY_CHAPTER:
			currentUrl = API_HOST + "book/get_pages_by_chapter";
			return currentUrl;
		case GET_CHILDERN_CHAPTERS:
			currentUrl = API_HOST + "book/get_childern_chapters";
			return currentUrl;
		case NEW_ASSIGNMENT:
			currentUrl = API_HOST + "book/new_assignment";
			return currentUrl;
		case MY_CREATED_ASSIGNMENTS:
			currentUrl = API_HOST + "book/my_created_assignments";
			return currentUrl;
		case ASSIGNMENTS_FROM_TEACHERS:
			currentUrl = API_HOST + "book/assignments_from_teachers";
			return currentUrl;
		case GET_LAST_BOOK:
			currentUrl = API_HOST + "book/get_last_book";
			return currentUrl;
		case GET_THREE_PAGES:	
			currentUrl = API_HOST + "book/get_three_pages";
			return currentUrl;
		case READ_ASSIGNMENT:
			currentUrl = API_HOST + "book/read_assignment";
			return currentUrl;
		case NEW_ASSIGNMENT_FLAG:
			currentUrl = API_HOST + "book/new_assignment_flag";
			return currentUrl;
		case ADD_BOOK:
			currentUrl = API_HOST + "book/add_book";
			return currentUrl;
		case MY_BOOK_LIST:
			currentUrl = API_HOST + "book/my_book_list";
			return currentUrl;
		case NOT_MY_BOOK_LIST:
			currentUrl = API_HOST + "book/not_my_book_list";
			return currentUrl;
		case FOCUS_BOOK:
			currentUrl = API_HOST + "book/focus_book";
			return currentUrl;
		case APP_WXPAY_BUY_BOOK:
			currentUrl = API_HOST + "book/app_wxpay_buy_book";
			return currentUrl;
		case NEW_RECORD_REQUEST:
			currentUrl = API_HOST + "book/new_record_request";
			return currentUrl;
		case GET_RECORD_REQUEST_LIST:
			currentUrl = API_HOST + "book/get_record_request_list";
			return currentUrl;
		case NEW_RECORD_CONFERENCE_URL:
			currentUrl = API_HOST + "conference/new_record_conference";
			return currentUrl;
		case END_RECORD_CONFERENCE_URL:
			currentUrl = API_HOST + "conference/end_record_conference";
			return currentUrl;
		case NEW_BOOK_REQUEST:
			currentUrl = API_HOST + "bookrequest/new_book_request";
			return currentUrl;
		case MY_BOOK_REQUEST_LIST:
			currentUrl = API_HOST + "bookrequest/my_book_request_list";
			return currentUrl;
		case GET_BOOK_REQUEST_LIST:
			currentUrl = API_HOST + "bookrequest/get_book_request_list";
			return currentUrl;
		case SUPPORT_BOOK_REQUEST:
			currentUrl = API_HOST + "bookrequest/support_book_request";
			return currentUrl;
		case ABORT_RECORD_CONFERENCE_URL:
			currentUrl = API_HOST + "conference/abort_record_conference";
			return currentUrl;
		case FIND_RECORD_CONFERNECE_URL_V2:
			currentUrl = API_HOST + "conference/find_record_conference_v2";
			return currentUrl;
		case FILE_GET_TOKEN:
			currentUrl = API_HOST + "file/gettoken";
			return currentUrl;
		case FILE_UPLOAD:
			currentUrl = API_HOST + "file/upload";
			return currentUrl;
		case UPDATE_CERT_HEAD_IMG_URL:
			currentUrl = API_HOST + "user/update_cert_head_img";
			return currentUrl;
		case UPDATE_CERT_IMG_URL:
			currentUrl = API_HOST + "user/update_cert_img";
			return currentUrl;
		case UPDATE_ID_IMG_URL:
			currentUrl = API_HOST + "user/update_id_img";
			return currentUrl;
		case UPDATE_HEAD_IMG_URL:
			currentUrl = API_HOST + "user/update_head_img";
			return currentUrl;
		case TRIAL_ONCE_ON_BOOK:
			currentUrl = API_HOST + "book/trail_once";
			return currentUrl;
		case GET_BOOK:
			currentUrl = API_HOST + "book/get_book";
			return currentUrl;
		case CONVERT_FILE:
			// The leading slash here supplies the separator, because the default CONVERT_HOST has
			// no trailing slash. An override that ends in '/' would produce a double slash before
			// convert.
			currentUrl = CONVERT_HOST + "/convert/convert";
			return currentUrl;
		case ENROLLMENT_OCR:
			// Unlike the hosts, which are fixed at class initialisation, this property is read on
			// each call, and its default is returned when the property is unset.
			currentUrl = System.getProperty("ocr.url", "https://imgs-sandbox.intsig.net/ocr/recognize_document?user=YOUR_USER&password=YOUR_PASSWORD");
			return currentUrl;
		case GET_MY_RECOMMEND_LESSONS_BY_EXAM:
			currentUrl = API_HOST + "book/get_my_recommend_lessons_by_exam";
			return currentUrl;
		case GET_MEMBERSHIP_LIST:
			currentUrl = API_HOST + "user/get_membership_list";
			return currentUrl;
		case BUY_MEMBERSHIP:
			currentUrl = API_HOST + "user/buy_membership";
			return currentUrl;
		case BUY_BOOK:
			currentUrl = API_HOST + "book/buy_book";
			return currentUrl;
		case SET_UPLOAD_AUDIO_PATH:
			currentUrl = API_HOST + "drawing/set_upload_audio_path";
			return currentUrl;
		case GET_UPLOAD_AUDIO_PATH:
			currentUrl = API_HOST + "drawing/get_upload_audio_path";
			return currentUrl;
		case GET_KNOWLEDGE_DATA:
			currentUrl = API_HOST + "metadata/get_knowledge_data";
			return currentUrl;
		case SET_OCR_URL:
			currentUrl = API_HOST + "conference/set_ocr";
			return currentUrl;
		case API_GET_CODES:
			// A fixed absolute string, not built from API_HOST.
			currentUrl = "https://fepapi.sdp.101.com//v1/commonapi/get_codes";
			return currentUrl;
		case API_DISTRICTS:
			// Read per call like ocr.url, so it can be redirected without touching api.host.
			currentUrl = System.getProperty("districts.url", "https://fepapi.sdp.101.com//v1/districts");
			return currentUrl;
		case API_TAGS_ACTION_GET:
			// A fixed absolute string, the same way API_GET_CODES is.
			currentUrl = "https://fepapi.sdp.101.com//v1/tags/action/get";
			return currentUrl;
		case GET_AREA_PROVINCE:
			currentUrl = API_HOST + "common/get_area_province";
			return currentUrl;
		case GET_AREA_CITY:
			currentUrl = API_HOST + "common/get_area_city";
			return currentUrl;
		case SINGLE_LESSON_SCORE:
			currentUrl = API_HOST + "lesson/score_single_lesson";
			return currentUrl;
		case NEW_LESSON_SINGLE:
			currentUrl = API_HOST + "lesson/new_lesson_single";
			return currentUrl;
		case LIVE_KEEP_ALIVE_URL:
			currentUrl = API_HOST + "conference/keep_alive";
			return currentUrl;
		case UPDATE_YXTOKEN:
			currentUrl = API_HOST + "user/update_single_yxtoken";
			return currentUrl;
		case YXTOKEN_LOGIN:
			currentUrl = API_HOST + "user/yxtoken_login";
			return currentUrl;
		case CLEAN_REPLAY:
			currentUrl = API_HOST + "drawing/clean_replay";
			return currentUrl;
		case RECORD_REPLAY_COUNT:
			currentUrl = API_HOST + "lesson/record_replay_count";
			return currentUrl;
		case EDIT_RECOMMEND_LESSONS_TO_EXAM:
			currentUrl = API_HOST + "book/edit_recommend_lessons_to_exam";
			return currentUrl;
		case GET_LESSON_GROUP_LIST_BY_TEACHER:
			currentUrl = API_HOST + "lesson/get_lesson_group_list_by_teacher";
			return currentUrl;
		case GET_RECOMMEND_LESSONS_BY_EXAM:
			currentUrl = API_HOST + "book/get_recommend_lessons_by_exam";
			return currentUrl;
		case GET_MEMBERSHIP_ALIPAY_SIGNSTRING:
			currentUrl = API_HOST + "user/get_membership_alipay_signstring";
			return currentUrl;
		case GET_BUY_BOOK_ALIPAY_SIGNSTRING:
			currentUrl = API_HOST + "book/get_buy_book_alipay_signstring";
			return currentUrl;
		case GET_PURCHASE_LESSON_GROUP_SIGNSTRING:
			currentUrl = API_HOST + "lesson/get_purchase_lesson_group_signstring";
			return currentUrl;
		case WX_PAY_MEMBERSHIP_APP:
			currentUrl = API_HOST + "user/wxpay_membership_app";
			return currentUrl;
		case WX_PAY_LESSON_GROUP_APP:
			currentUrl = API_HOST + "lesson/wxpay_lesson_group_app";
			return currentUrl;
		case GET_MEMBERSHIP_PACKAGE_ITEMS:
			currentUrl = API_HOST + "user/get_membership_package_items";
			return currentUrl;
		case BUY_MEMBERSHIP_PACKAGE:
			currentUrl = API_HOST + "user/buy_membership_package";
			return currentUrl;
		case REMOVE_LESSONGROUP:
			currentUrl = API_HOST + "lesson/remove_lesson_single";
			return currentUrl;
		case GET_EXAM_AND_BOOK:
			currentUrl = API_HOST + "book/get_exam_and_book";
			return currentUrl;
		case GET_MEMBERSHIP_PACKAGE_LIST:
			currentUrl = API_HOST + "user/get_membership_package_list";
			return currentUrl;
		case GET_MEMBERSHIP_COURSE_LIST:
			currentUrl = API_HOST + "user/get_membership_course_list";
			return currentUrl;
		case SET_MEMBERSHIP_COURSE:
			currentUrl = API_HOST + "user/set_membership_course";
			return currentUrl;
		case CLEAR_DRAWING:
			currentUrl = API_HOST + "drawing/clear_drawing";
			return currentUrl;
		case GET_MEMBERSHIP_PACKAGE_ALIPAY_SIGNSTRING:
			currentUrl = API_HOST + "user/get_membership_package_alipay_signstring";
			return currentUrl;
		case WXPAY_MEMBERSHIP_PACKAGE:
			currentUrl = API_HOST + "user/wxpay_membership_package";
			return currentUrl;
		case EMOS_SET_MEMBERSHIP_COURSE:
			currentUrl = API_HOST + "user/emos_set_membership_course";
			return currentUrl;
		case GET_KNOWLEDGE_POINT:
			currentUrl = API_HOST + "common/get_knowledge_point";
			return currentUrl;
		case UNREGISTER:
			currentUrl = API_HOST + "user/unregister";
			return currentUrl;
		// Ids without a case break out of the switch to the shared return below, leaving
		// currentUrl untouched.
		default:
			break;
		}
		// The value returned here was set by whichever earlier call, from any thread, last matched
		// a case. It is null if none has.
		return currentUrl;
	}

	/**
	 * Returns originUrl decoded as UTF-8 when it contains a '%'; otherwise it returns the input
	 * unchanged, and null passes straight through as null.
	 */
	public static String decodeUrl(String originUrl) {
		// The '%' check controls whether decoding happens at all, so '+' becomes a space only when
		// an escape is also present. For example, "a+b" comes back as is, while "a%20b+c" becomes
		// "a b c".
		if (originUrl != null && originUrl.contains("%")) {
			try {
				// URLDecoder rejects malformed escapes, such as a trailing '%' or '%zz', with
				// IllegalArgumentException. The broad catch also covers the checked
				// UnsupportedEncodingException that this String-charset overload declares.
				return URLDecoder.decode(originUrl, "UTF-8");
			} catch(Exception e) {
				// On failure the stack trace is printed and control falls through to return the
				// undecoded input. Callers therefore never see an exception and cannot tell a
				// failed decode from a string that needed none.
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			}
		}
		// Reached for null, for input without '%', and after a failed decode. In each of these
		// cases the caller gets back the exact reference it passed in.
		return originUrl;
    }
}
