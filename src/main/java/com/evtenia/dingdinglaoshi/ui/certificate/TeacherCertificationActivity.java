/*
 * Runs a teacher certification screen with two separately submitted parts: a basic profile (head
 * photo, ID card, employment certificate, years taught, grade, subject, school) and a second set
 * of honors (backbone, title, subject leader, other honors, graduating-class years). Saved values
 * are read from UserPrefs when the screen is created. They are then edited through picker dialogs,
 * child activities whose results return through onActivityResult, and a camera or gallery flow,
 * and are finally posted with UploadService. A successful response is written back to UserPrefs
 * and the matching status button is redrawn. Each photo is uploaded in two steps:
 * ImageTypeUploadTask sends the file, then a second request binds the returned image id to the
 * slot chosen by photoType, so photoType must be set before the photo dialog opens. The school row
 * first tries a Baidu location fix behind a runtime permission and falls back to a manual city
 * picker.
 */
package com.evtenia.dingdinglaoshi.ui.certificate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.Authenticate;
import com.evtenia.dingdinglaoshi.bean.BackBone;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.ImageResult;
import com.evtenia.dingdinglaoshi.bean.OtherHonor;
import com.evtenia.dingdinglaoshi.bean.TeacherCertificationBean;
import com.evtenia.dingdinglaoshi.bean.TeacherHonor;
import com.evtenia.dingdinglaoshi.bean.TeacherLeaderInfo;
import com.evtenia.dingdinglaoshi.bean.TeacherTitleInfo;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.ImageTypeUploadTask;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.BitmapUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.FileProviderUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.address.AddressDialog;
import com.evtenia.dingdinglaoshi.view.address.GradePickerDialog;
import com.evtenia.dingdinglaoshi.view.address.SchoolPickerDialog;
import com.evtenia.dingdinglaoshi.view.address.SubjectPickerDialog;
import com.evtenia.dingdinglaoshi.view.address.YearPickerDialog;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 认证中心
 */

public class TeacherCertificationActivity extends BaseActivity implements
		OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

	private static final int REQUEST_CAMERA_PERM = 1;
	private static final int REQUEST_LOCATION = 2;

	/**
	 * Request codes for the child certification activities, matched in onActivityResult. They must
	 * stay distinct from the photo codes 101, 201, 301 and 401 used further down, because
	 * onActivityResult tells the cases apart by request code alone.
	 */
	private static int ACTIVITY_REQUEST_CODE_BACKBONE = 17;
	private static int ACTIVITY_REQUEST_CODE_TITLE = 20;
	private static int ACTIVITY_REQUEST_CODE_LEADER = 21;
	private static int ACTIVITY_REQUEST_CODE_ADD_HONOR = 18;
	private static int ACTIVITY_REQUEST_CODE_EDIT_HONOR = 19;

	/**
	 * Launches the screen with no extras; every value it shows is read from UserPrefs.
	 */
	public static void start(Activity activity) {
		Intent i = new Intent(activity, TeacherCertificationActivity.class);
		activity.startActivity(i);
	}

	private ImageView headImage;
	private ImageView idCardImage;
	private ImageView employCertImage;
	private TextView teachYearsView;
	private TextView teachPeriodView;
	private TextView teachSubjectView;
	private TextView teachSchoolView;

	private Button basicCertButton;
	private Button jobCertButton;

	/**
	 * Numeric values that are sent to the server; the matching *Text fields hold the strings shown
	 * on screen.
	 */
	private int teachYears;
	private int periodGrade;
	private int graduatingYears;
	private String periodText;

	private String teachYearsText = "";
	private String subjectText = "";
	private String schoolText = "";
	/**
	 * Shown in the graduating-year row until loadUserData replaces it with the stored count.
	 */
	private String graduatingYearText = "0年";

	private YearPickerDialog yearPicker;
	private SubjectPickerDialog subjectPicker;
	private GradePickerDialog gradePicker;
	private SchoolPickerDialog schoolPicker;
	private AddressDialog cityPicker;
	private YearPickerDialog graduatingYearPicker;
	private String[] subjectNames;

	private LoadingDialog loadingDialog;
	/**
	 * Weak reference to this activity, used when opening dialogs and resolving gallery URIs.
	 */
	private WeakReference<TeacherCertificationActivity> activityRef = new WeakReference<TeacherCertificationActivity>(
			this);

	/**
	 * Absolute path of the camera output file, set by openCamera and read back when the camera or
	 * crop result returns.
	 */
	private String photoPath;
	private Dialog photoDialog;
	/**
	 * Which image slot the next photo is for: 1 is the head photo, 2 the ID card and 3 the
	 * employment certificate. onClick sets it, and onActivityResult and uploadFile route on it.
	 */
	private int photoType = 1;

	/**
	 * Destination file of the last crop, read when the crop result (request 401) arrives.
	 */
	private String cropPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_cretification);
		// Subject names used by fillTeacherInfo to turn the saved subject string into a picker
		// index.
		subjectNames = getResources().getStringArray(
				R.array.subject_teacher_middle_high);
		initTitleBar();
	}

	/**
	 * Binds every view and click handler, applies the lock for an approved basic certificate, then
	 * fills the rows from UserPrefs. fillTeacherInfo must run after the views are bound, and
	 * loadUserData after the honor layouts exist.
	 */
	private void initTitleBar() {
		setTitleRes(R.string.certificate_info);
		loadingDialog = new LoadingDialog(this);
		// The loading dialog cannot be dismissed by the user; every request path closes it itself
		// on success or failure.
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		headImage = (ImageView) findViewById(R.id.head_img);
		idCardImage = (ImageView) findViewById(R.id.idcard);
		employCertImage = (ImageView) findViewById(R.id.teach_employ_cert);
		headImage.setOnClickListener(this);
		idCardImage.setOnClickListener(this);
		employCertImage.setOnClickListener(this);

		teachYearsView = (TextView) findViewById(R.id.teach_years);
		teachPeriodView = (TextView) findViewById(R.id.teach_period);
		teachSubjectView = (TextView) findViewById(R.id.teach_subject);
		teachSchoolView = (TextView) findViewById(R.id.teach_school);

		basicCertButton = (Button) findViewById(R.id.btn_certificate_one);
		jobCertButton = (Button) findViewById(R.id.btn_certificate_two);

		basicCertButton.setOnClickListener(this);
		jobCertButton.setOnClickListener(this);

		View rl_head_img = findViewById(R.id.rl_head_img);
		View rl_idcard = findViewById(R.id.rl_idcard);
		View rl_teach_employ_cert = findViewById(R.id.rl_teach_employ_cert);
		rl_head_img.setOnClickListener(this);
		rl_idcard.setOnClickListener(this);
		rl_teach_employ_cert.setOnClickListener(this);

		View rl_teach_years = findViewById(R.id.rl_teach_years);
		View rl_teach_period = findViewById(R.id.rl_teach_period);
		View rl_teach_subject = findViewById(R.id.rl_teach_subject);
		View rl_teach_school = findViewById(R.id.rl_teach_school);
		rl_teach_years.setOnClickListener(this);
		rl_teach_period.setOnClickListener(this);
		rl_teach_subject.setOnClickListener(this);
		rl_teach_school.setOnClickListener(this);

		// 骨干教师认证
		backBoneLayout = (LinearLayout) findViewById(R.id.ll_certification_backbone);
		((TextView) backBoneLayout.findViewById(R.id.title))
				.setText(R.string.teacher_backbone);
		((TextView) backBoneLayout.findViewById(R.id.tv_detail))
				.setText(R.string.certification_backbone_detail);
		backBoneImage = (ImageView) backBoneLayout.findViewById(R.id.head_img);
		backBoneTitle = (TextView) backBoneLayout.findViewById(R.id.title);
		backBoneLayout.setOnClickListener(this);
		// Tapping the backbone thumbnail opens a full preview only once an image URL is known; the
		// layout itself opens the edit activity.
		backBoneImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(backBoneUrl)) {
					BitmapUtils.showImagePreview(TeacherCertificationActivity.this, 0, new String[] { backBoneUrl }, new String[] { backBoneUrl }, false);
				}
			}
		});

		// 职称认证
		jobLayout = (LinearLayout) findViewById(R.id.ll_certification_job);
		((TextView) jobLayout.findViewById(R.id.title))
				.setText(R.string.teacher_title);
		((TextView) jobLayout.findViewById(R.id.tv_detail))
				.setText(R.string.certification_job_detail);
		jobImage = (ImageView) jobLayout.findViewById(R.id.head_img);
		jobTitle = (TextView) jobLayout.findViewById(R.id.title);
		jobLayout.setOnClickListener(this);
		jobImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(titleUrl)) {
					BitmapUtils.showImagePreview(TeacherCertificationActivity.this, 0, new String[] { titleUrl }, new String[] { titleUrl }, false);
				}
			}
		});

		// 学科带头人认证
		leaderLayout = (LinearLayout) findViewById(R.id.ll_certification_leader);
		((TextView) leaderLayout.findViewById(R.id.title))
				.setText(R.string.teacher_leader);
		((TextView) leaderLayout.findViewById(R.id.tv_detail))
				.setText(R.string.certification_leader_detail);
		leaderImage = (ImageView) leaderLayout.findViewById(R.id.head_img);
		leaderTitle = (TextView) leaderLayout.findViewById(R.id.title);
		leaderLayout.setOnClickListener(this);
		leaderImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(leaderUrl)) {
					BitmapUtils.showImagePreview(TeacherCertificationActivity.this, 0, new String[] { leaderUrl }, new String[] { leaderUrl }, false);
				}
			}
		});

		// The graduating-year row reuses a shared item layout; its tv_class_name view shows the
		// selected count.
		graduatingYearLayout = (LinearLayout) findViewById(R.id.graduating_coach_year);
		((TextView) graduatingYearLayout.findViewById(R.id.title))
				.setText(R.string.graduating_coach_year);
		graduatingYearView = (TextView) graduatingYearLayout
				.findViewById(R.id.tv_class_name);
		graduatingYearView.setText(graduatingYearText);

		graduatingYearLayout.setOnClickListener(this);

		// 其他荣誉
		otherHonorLayout = (LinearLayout) findViewById(R.id.other_honor);
		((TextView) otherHonorLayout.findViewById(R.id.title))
				.setText(R.string.add_other_honor2);
		((TextView) otherHonorLayout.findViewById(R.id.tv_class_name))
				.setText(R.string.add_other_honor);
		otherHonorLayout.setOnClickListener(this);

		otherHonorContainer = (LinearLayout) findViewById(R.id.other_honor_container);
		// Once the basic certificate is approved, the seven basic rows and the submit button are
		// locked; the honor section stays editable either way. updateBasicCertButton then also
		// hides the button for that state.
		if (UserPrefs.getInstance().getCertificateState() == 3) {// 表示认证通过
			rl_head_img.setClickable(false);
			rl_idcard.setClickable(false);
			rl_teach_employ_cert.setClickable(false);
			rl_teach_years.setClickable(false);
			rl_teach_period.setClickable(false);
			rl_teach_subject.setClickable(false);
			rl_teach_school.setClickable(false);
			basicCertButton.setEnabled(false);
		} else {
			rl_head_img.setClickable(true);
			rl_idcard.setClickable(true);
			rl_teach_employ_cert.setClickable(true);
			rl_teach_years.setClickable(true);
			rl_teach_period.setClickable(true);
			rl_teach_subject.setClickable(true);
			rl_teach_school.setClickable(true);
			basicCertButton.setEnabled(true);
		}

		updateBasicCertButton();

		// On this call otherHonors is still empty, so addOtherHonorViews adds no rows;
		// loadUserData fills the list and calls it again.
		fillTeacherInfo();
		addOtherHonorViews();
		loadUserData();
	}

	/**
	 * Copies the saved backbone, title and leader honors into the local beans and URLs and redraws
	 * each block, then restores the graduating years and the other-honor rows. These local beans
	 * are what submitCertification later serialises.
	 */
	private void loadUserData() {
		TeacherHonor backboneHonor = UserPrefs.getInstance().getBackboneHonor();
		backBone.setName(backboneHonor.getName());
		backBone.setImgid(backboneHonor.getImgid());
		backBoneUrl = backboneHonor.getUrl();
		refreshBackBoneView();

		TeacherHonor titleHonor = UserPrefs.getInstance().getTitleHonor();
		this.titleInfo.setName(titleHonor.getName());
		this.titleInfo.setImgid(titleHonor.getImgid());
		titleUrl = titleHonor.getUrl();
		refreshTitleView();

		TeacherHonor leaderHonor = UserPrefs.getInstance().getLeaderHonor();
		leaderInfo.setName(leaderHonor.getName());
		leaderInfo.setImgid(leaderHonor.getImgid());
		leaderUrl = leaderHonor.getUrl();
		refreshLeaderView();

		// Example: a stored value of 3 shows "3年" and preselects index 2 in the graduating-year
		// picker.
		graduatingYears = UserPrefs.getInstance().getGraduatingYears();
		graduatingYearText = graduatingYears + "年";
		graduatingYearView.setText(graduatingYearText);

		// Stored honors are appended to the in-memory list, and the rows are then built in the
		// same order, so list index and container child index stay aligned.
		List<OtherHonor> otherHonors = UserPrefs.getInstance().getOtherHonors();
		this.otherHonors.addAll(otherHonors);
		addOtherHonorViews();

		updateJobCertButton();
	}

	/**
	 * Adds one row per honor to the container. Each row's click looks up the honor's current index
	 * at click time and opens AddHonorActivity in edit mode with that index, which comes back in
	 * onActivityResult.
	 */
	private void addOtherHonorViews() {
		for (final OtherHonor honor : otherHonors) {
			View view = View.inflate(TeacherCertificationActivity.this,
					R.layout.item_other_honor, null);
			TextView name = (TextView) view.findViewById(R.id.title);
			name.setText(honor.getName());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AddHonorActivity.startWithIndex(
							TeacherCertificationActivity.this, honor,
							otherHonors.indexOf(honor),
							ACTIVITY_REQUEST_CODE_EDIT_HONOR);
				}
			});
			otherHonorContainer.addView(view);
		}
	}

	/**
	 * Fills the basic rows from UserPrefs. The head photo falls back to a male or female portrait
	 * by the stored sex, and the two certificate images fall back to a book icon.
	 */
	private void fillTeacherInfo() {
		int resId = R.mipmap.icon_head_portrait_man;
		if ("女".equals(UserPrefs.getInstance().getSex())) {
			resId = R.mipmap.icon_head_portrait_woman;
		}

		String imageUrl = UserPrefs.getInstance().getCertHeadSmallUrl();
		ImageLoader.getInstance().loadCircleWithDefault(this, imageUrl, resId, headImage);

		ImageLoader.getInstance().loadWithPlaceholder(this,
				ApiUrls.decodeUrl(UserPrefs.getInstance().getIdCardSmallUrl()), 
				idCardImage, R.mipmap.icon_book_default, R.mipmap.icon_book_default);

		ImageLoader.getInstance().loadWithPlaceholder(this,
				ApiUrls.decodeUrl(UserPrefs.getInstance().getCertUrl()), 
				employCertImage, R.mipmap.icon_book_default, R.mipmap.icon_book_default);

		// Years taught are stored as a number and shown with the "年" suffix, e.g. 5 becomes "5年".
		teachYears = UserPrefs.getInstance().getAuthJiaoLing();
		teachYearsView.setText(teachYears + "年");
		teachYearsText = teachYears + "年";

		// The grade is stored as an int and shown as a Chinese numeral plus "年级"; periodText is
		// therefore filled here, which the subject and city pickers require.
		periodGrade = UserPrefs.getInstance().getAuthGradeInt();
		String period = GradeUtils.toChineseGradeNumeral(periodGrade) + "年级";

		teachPeriodView.setText(period);
		periodText = period;

		subjectText = UserPrefs.getInstance().getAuthCourse();
		teachSubjectView.setText(subjectText);
		
		province = UserPrefs.getInstance().getAuthProvince();
		city = UserPrefs.getInstance().getAuthCity();
		district = UserPrefs.getInstance().getAuthDistrict();
		schoolText = UserPrefs.getInstance().getAuthSchoolName();

		// Builds "province-city-district" with the school name on a second line; the row is
		// blanked only when all four parts are empty.
		String text = province + "-" + city + "-" + district + "\n" + schoolText;
		if (TextUtils.isEmpty(province) && TextUtils.isEmpty(city) && TextUtils.isEmpty(district) && TextUtils.isEmpty(schoolText)) {
			text = "";
		}
		teachSchoolView.setText(text);

		// Finds the picker index of the saved subject. If it matches no name, subjectIndex keeps
		// its default of 0; if several names match, the last one wins.
		for (int i = 0; i < subjectNames.length; i++) {
			if (subjectNames[i].equals(subjectText)) {
				subjectIndex = i;
			}
		}
	}

	/**
	 * Redraws the basic submit button for the stored state. States 0, 1 and 2 keep it enabled so
	 * the teacher can resubmit; state 3 disables and hides it. Any other value leaves the button
	 * as it was.
	 */
	private void updateBasicCertButton() {
		int certificateState = UserPrefs.getInstance().getCertificateState();
		if (certificateState == 0) { // 未提交
			basicCertButton.setBackgroundResource(R.drawable.green_btn_selector);
			basicCertButton.setClickable(true);
			basicCertButton.setEnabled(true);
			basicCertButton.setText(R.string.not_commit_auth);
			basicCertButton.setVisibility(View.VISIBLE);
		} else if (certificateState == 1) { // 审核中
			basicCertButton.setBackgroundResource(R.drawable.yellow_btn_selector);
			basicCertButton.setClickable(true);
			basicCertButton.setEnabled(true);
			basicCertButton.setText(R.string.already_commit_auth);
			basicCertButton.setVisibility(View.VISIBLE);
		} else if (certificateState == 2) {// 拒绝
			basicCertButton.setBackgroundResource(R.drawable.red_btn_selector);
			basicCertButton.setClickable(true);
			basicCertButton.setEnabled(true);
			basicCertButton.setText(R.string.auth_is_refused);
			basicCertButton.setVisibility(View.VISIBLE);
		} else if (certificateState == 3) {// 审核通过
			basicCertButton.setBackgroundResource(R.drawable.green_btn_selector);
			basicCertButton.setClickable(false);
			basicCertButton.setEnabled(false);
			basicCertButton.setText(R.string.auth_is_access);
			basicCertButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws the second-level button from the stored auth2 status. Unlike the basic button it is
	 * never disabled, so an approved teacher can still resubmit after confirming.
	 */
	private void updateJobCertButton() {
		int auth2Status = UserPrefs.getInstance().getAuth2Status();
		if (auth2Status == 0) { // 未提交
			jobCertButton.setBackgroundResource(R.drawable.red_btn_selector);
			jobCertButton.setText(R.string.not_commit_auth2);
		} else if (auth2Status == 1) { // 审核中
			jobCertButton.setBackgroundResource(R.drawable.yellow_btn_selector);
			jobCertButton.setText(R.string.already_commit_auth2);
		} else if (auth2Status == 2) {// 拒绝
			jobCertButton.setBackgroundResource(R.drawable.red_btn_selector);
			jobCertButton.setText(R.string.auth2_is_refused);
		} else if (auth2Status == 3) {// 审核通过
			jobCertButton.setBackgroundResource(R.drawable.green_btn_selector);
			jobCertButton.setText(R.string.auth2_is_access);
		}
	}

	@Override
	public void onClick(View v) {
		// One handler serves every clickable row; honor rows and thumbnails have their own
		// listeners set elsewhere.
		switch (v.getId()) {
		case R.id.btn_certificate_one:
			submitBasicInfo();
			break;
		case R.id.btn_certificate_two:
			confirmSubmitCertification();
			break;
		case R.id.ll_certification_backbone:
			// Each honor activity receives the current image id, URL and name so it can show and
			// edit the existing entry; its result returns under the matching request code.
			BackBoneCertificationActivity.start(this, backBone.getImgid(), backBoneUrl, backBone.getName(), ACTIVITY_REQUEST_CODE_BACKBONE);
			break;
		case R.id.ll_certification_job:
			TitleCertificationActivity.start(this, titleInfo.getImgid(), titleUrl, titleInfo.getName(), ACTIVITY_REQUEST_CODE_TITLE);
			break;
		case R.id.ll_certification_leader:
			LeaderCertificationActivity.start(this, leaderInfo.getImgid(), leaderUrl, leaderInfo.getName(), ACTIVITY_REQUEST_CODE_LEADER);
			break;
		case R.id.other_honor:
			AddHonorActivity.start(this, null, ACTIVITY_REQUEST_CODE_ADD_HONOR);
			break;
		case R.id.graduating_coach_year:
			showGraduatingYearPicker();
			break;
		case R.id.head_img:
			// Tapping the thumbnail itself previews the image rather than replacing it;
			// replacement goes through the surrounding rl_* row.
			String smallUrl = UserPrefs.getInstance().getCertHeadSmallUrl();
			String url = UserPrefs.getInstance().getCertHeadUrl();
			previewImage(smallUrl, url);
			break;
		case R.id.idcard:
			smallUrl = UserPrefs.getInstance().getIdCardUrl();
			url = UserPrefs.getInstance().getIdCardUrl();
			previewImage(smallUrl, url);
			break;
		// photoType is recorded before the dialog opens, because the camera, gallery and crop
		// results are routed by it. Without camera permission the request is made first, and
		// onPermissionsGranted then opens the dialog.
		case R.id.rl_head_img:
			photoType = 1;
			if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
				showPhotoDialog(activityRef.get());
			} else {
				methodRequiresCameraPermission();
			}
			break;
		case R.id.rl_idcard:
			photoType = 2;
			if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
				showPhotoDialog(activityRef.get());
			} else {
				methodRequiresCameraPermission();
			}
			break;
		case R.id.rl_teach_employ_cert:
			photoType = 3;
			if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
				showPhotoDialog(activityRef.get());
			} else {
				methodRequiresCameraPermission();
			}
			break;
		case R.id.teach_employ_cert:
			smallUrl = UserPrefs.getInstance().getCertUrl();
			url = UserPrefs.getInstance().getCertUrl();
			previewImage(smallUrl, url);
			break;
		case R.id.rl_teach_years:
			showYearPicker();
			break;
		case R.id.rl_teach_subject:
			showSubjectPicker();
			break;
		case R.id.rl_teach_period:
			showGradePicker();
			break;
		// The school row starts the location flow; it ends in the school picker, either from the
		// location fix or from the manual city picker.
		case R.id.rl_teach_school:
			methodRequiresLocationPermission();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on a click and again, through the annotation, after the location permission is granted,
	 * so the fix is requested in both cases. A denial goes to onPermissionsDenied, which opens the
	 * manual picker.
	 */
	@AfterPermissionGranted(REQUEST_LOCATION)
	private void methodRequiresLocationPermission() {
		String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION };
		if (EasyPermissions.hasPermissions(this, perms)) {
			requestLocation();
		} else {
			EasyPermissions.requestPermissions(this, "需要定位权限，前往申请", REQUEST_LOCATION, perms);
		}
	}

	/**
	 * Shows the loading dialog, which MyLocationListener closes when a fix arrives. The client is
	 * created and its listener registered only once; later calls reuse it.
	 */
	private void requestLocation() {
		// The dialog stays up until MyLocationListener receives a fix, unless requestLocation
		// fails immediately below.
		loadingDialog.show();
		loadingDialog.setLoadingText("获取数据中");
		// The client is created, given the address option and started only once; later calls reuse
		// it, so the listener is never registered twice.
		if (locationClient == null) {
			locationClient = new LocationClient(getApplicationContext());
			locationClient.registerLocationListener(locationListener);
			LocationClientOption option = new LocationClientOption();
			option.setIsNeedAddress(true);
			locationClient.setLocOption(option);
			locationClient.start();
		}
		// If the client has started, a single fix is requested and its return code checked.
		// Otherwise start() is called again and the listener is left to deliver a result.
		if (locationClient.isStarted()) {
			int ret = locationClient.requestLocation();
			// Return code 6 only closes the dialog and shows a toast; the user must tap again
			// later.
			if (ret == 6) { // 请求过于频繁
				loadingDialog.dismiss();
				ToastUtils.showToast(R.string.request_interval_short);
			} else if (ret == 1 || ret == 2) {
				// Return codes 1 and 2 are treated as failure and open the manual address picker.
				// Any other return code leaves the dialog open for the listener.
				loadingDialog.dismiss();
				ToastUtils.showToast(R.string.get_location_fail_or_choose);
				showCityPicker();
			}
		} else {
			locationClient.start();
		}
	}

	private void showCityPicker() {
		// A grade must be chosen before the address and school can be picked.
		if (TextUtils.isEmpty(periodText)) {
			ToastUtils.showToast(R.string.need_teach_period);
			return;
		}
		// Each call builds a new address dialog and dismisses any earlier one, so only one is ever
		// showing.
		if (cityPicker != null) {
			cityPicker.dismiss();
			cityPicker = null;
		}
		cityPicker = new AddressDialog(activityRef.get());
		cityPicker.show();
		cityPicker
				.setOnAddressListener(new AddressDialog.OnAddressSelectedListener() {
					@Override
					public void onAddressSelected(String province,
							String city, String district) {
						TeacherCertificationActivity.this.province = province;
						TeacherCertificationActivity.this.city = city;
						TeacherCertificationActivity.this.district = district;
						Logger.logError("province = " + province + ",city = "
								+ city + ",district = " + district);
						showSchoolPicker();
					}
				});
	}

	/**
	 * The school dialog is built once and reused. Its listener composes the row from the current
	 * province, city and district fields, so those must be set before it is shown.
	 */
	private void showSchoolPicker() {
		if (schoolPicker == null) {
			schoolPicker = new SchoolPickerDialog(this);
			schoolPicker.setListener(new SchoolPickerDialog.SchoolSelectListener() {
				@Override
				public void onSelected(String selected, int curIndex) {
					schoolText = selected;
					String text = province + "-" + city + "-" + district + "\n" + schoolText;
					teachSchoolView.setText(text);
				}
			});
		}
		schoolPicker.show();
		// The school list is cleared after showing; the dialog is given no schools from this
		// screen.
		schoolPicker.setSchools((List<com.evtenia.dingdinglaoshi.bean.SchoolInfo>) null);
	}

	/**
	 * The subject dialog is rebuilt each time, because the subject list depends on the grade.
	 */
	private void showSubjectPicker() {
		if (TextUtils.isEmpty(periodText)) {
			ToastUtils.showToast(R.string.need_teach_period);
			return;
		}
		if (subjectPicker != null) {
			subjectPicker.dismiss();
			subjectPicker = null;
		}
		createSubjectPicker();
		subjectPicker.show();
		// Grades 1 to 6 pass 1 and grade 7 upward passes 0 as the second argument; the current
		// subjectIndex is preselected.
		subjectPicker.showSubjects(subjectIndex, periodGrade < 7 ? 1 : 0);
	}

	private void createSubjectPicker() {
		subjectPicker = new SubjectPickerDialog(this);
		subjectPicker.setListener(new SubjectPickerDialog.SubjectSelectListener() {
			@Override
			public void onSelected(String selected, int curIndex) {
				subjectText = selected;
				subjectIndex = curIndex;
				teachSubjectView.setText(subjectText);
			}
		});
	}

	private void showGradePicker() {
		if (gradePicker == null) {
			createGradePicker();
			gradePicker.show();
			// The picker is zero-based while periodGrade starts at 1. Grade 3 preselects index 2,
			// and grade 0 (unset) preselects index 0.
			gradePicker.showGrade(periodGrade == 0 ? periodGrade
					: periodGrade - 1);
		} else {
			gradePicker.show();
			gradePicker.selectItem(periodGrade == 0 ? periodGrade
					: periodGrade - 1);
		}
	}

	private void createGradePicker() {
		gradePicker = new GradePickerDialog(this);
		gradePicker.setListener(new GradePickerDialog.GradeSelectListener() {

			@Override
			public void onSelected(String selected, int curIndex) {
				// Choosing the same grade again changes nothing. A different grade clears the
				// subject and school and their indices, so a subject or school picked for the old
				// grade is not submitted with the new one.
				if (!selected.equals(periodText)) {
					periodText = selected;
					periodGrade = curIndex + 1;
					teachPeriodView.setText(periodText);
					teachSchoolView.setText("");
					teachSubjectView.setText("");
					schoolText = "";
					subjectText = "";
					subjectIndex = 0;
					schoolIndex = 0;
				}
			}
		});
	}

	private void showYearPicker() {
		if (yearPicker == null) {
			createYearPicker();
			yearPicker.show();
			// Index mapping as for grades: 5 years preselects index 4, and picking index 4 gives
			// curIndex + 1 = 5.
			yearPicker.showYear(teachYears == 0 ? teachYears : teachYears - 1);
		} else {
			yearPicker.show();
			yearPicker.selectItem(teachYears == 0 ? teachYears : teachYears - 1);
		}
	}

	private void createYearPicker() {
		yearPicker = new YearPickerDialog(this);
		yearPicker.setListener(new YearPickerDialog.YearSelectListener() {
			@Override
			public void onSelected(String selected, int curIndex) {
				teachYearsText = selected;
				teachYears = curIndex + 1;
				teachYearsView.setText(teachYearsText);
			}
		});
	}

	/**
	 * Mirrors showYearPicker for the graduating-class years, which go into the second-level
	 * submission rather than the basic one.
	 */
	private void showGraduatingYearPicker() {
		if (graduatingYearPicker == null) {
			createGraduatingYearPicker();
			graduatingYearPicker.show();
			graduatingYearPicker
					.showYear(graduatingYears == 0 ? graduatingYears
							: graduatingYears - 1);
		} else {
			graduatingYearPicker.show();
			graduatingYearPicker
					.selectItem(graduatingYears == 0 ? graduatingYears
							: graduatingYears - 1);
		}
	}

	private void createGraduatingYearPicker() {
		graduatingYearPicker = new YearPickerDialog(this);
		graduatingYearPicker.setListener(new YearPickerDialog.YearSelectListener() {
			@Override
			public void onSelected(String selected, int curIndex) {
				graduatingYearText = selected;
				graduatingYears = curIndex + 1;
				graduatingYearView.setText(graduatingYearText);
			}
		});
	}

	/**
	 * Shows a full-size preview. If no full URL is known, the small URL is used for both; if the
	 * small URL is empty, nothing opens.
	 */
	private void previewImage(String smallUrl, String url) {
		Logger.logError("smallUrl is " + smallUrl);
		Logger.logError("url is " + url);
		if (!TextUtils.isEmpty(smallUrl)) {
			if (TextUtils.isEmpty(url)) {
				url = smallUrl;
			}
			BitmapUtils.showImagePreview(TeacherCertificationActivity.this, 0, new String[] { smallUrl }, new String[] { url }, false);
		}
	}

	/**
	 * Posts the basic profile built from the current screen fields. The server message is shown
	 * for any parsed reply; only code 0 saves the values and moves the local state to 1.
	 */
	private void submitBasicInfo() {
		loadingDialog.show();
		loadingDialog.setLoadingText("正在提交...");
		// Login parameters come first, then the profile fields are added to the same map.
		Map<String, String> map = UserPrefs.getInstance().getLoginParams();
		map.put("jiao_ling", "" + teachYears);
		map.put("course", subjectText);
		map.put("grade", periodGrade + "");
		map.put("school_name", schoolText);
		map.put("province", province);
		map.put("city", city);
		map.put("district", district);

		UploadService.getInstance().sendRequest(ApiUrls.USER_TEACHER_AUTH_URL, map,
				new ResultCallback() {

					@Override
					public void onSuccess(int requestId, String response) {
						loadingDialog.dismiss();
						BaseResult result = GsonUtils.fromJson(response,
								BaseResult.class);
						if (result == null) {
							ToastUtils.showToast(R.string.connect_error);
						} else {
							ToastUtils.showToast(result.getError_msg());
							// The values are written to both the general keys and the auth* keys;
							// fillTeacherInfo reads only the auth* keys on the next visit.
							if (result.getCode() == 0) {
								UserPrefs.getInstance().setProvince(province);
								UserPrefs.getInstance().setCity(city);
								UserPrefs.getInstance().setDistrict(district);

								UserPrefs.getInstance().setGrade(periodGrade + "");
								UserPrefs.getInstance().setJiaoLing(teachYears);
								UserPrefs.getInstance().setCourse(subjectText);
								UserPrefs.getInstance().setSchoolName(schoolText);

								UserPrefs.getInstance().setAuthProvince(province);
								UserPrefs.getInstance().setAuthCity(city);
								UserPrefs.getInstance().setAuthDistrict(district);

								UserPrefs.getInstance().setAuthGrade(periodGrade + "");
								UserPrefs.getInstance().setAuthJiaoLing(teachYears);
								UserPrefs.getInstance().setAuthCourse(subjectText);
								UserPrefs.getInstance().setAuthSchoolName(schoolText);
								
								// The state is set locally to 1 (under review) without waiting for
								// the server's own state, and the button is redrawn at once.
								UserPrefs.getInstance().setCertificateState(1);

								updateBasicCertButton();
							}
						}
					}

					@Override
					public void onFail(int requestId, Exception e) {
						loadingDialog.dismiss();
						ToastUtils.showToast(R.string.connect_error);
					}
				});
	}

	/**
	 * Resubmitting an approved second-level certificate needs an explicit confirmation, because it
	 * puts the status back into review.
	 */
	private void confirmSubmitCertification() {
		int auth2Status = UserPrefs.getInstance().getAuth2Status();
		if (auth2Status == 3) { // 已审核通过
			DialogUtils.showConfirmDialog(this, "您当前已通过审核，重新提交会进入待审核状态，是否确认提交？",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog calls back for both of its buttons; only the view with
							// the confirm id submits.
							if (v.getId() == R.id.confirm) {
								submitCertification();
							}
						}
					});
			return;
		}
		submitCertification();
	}

	/**
	 * Posts the graduating years and the four honor groups, each serialised to JSON from the
	 * in-memory beans. On code 0 the server's authenticate block, not the local values, is saved
	 * to UserPrefs, and the job button is redrawn from it.
	 */
	private void submitCertification() {
		loadingDialog.show();
		loadingDialog.setLoadingText("正在提交...");
		Map<String, String> map = UserPrefs.getInstance().getLoginParams();
		map.put("byb_jiao_ling", graduatingYears + "");
		map.put("gugan", GsonUtils.toJson(backBone));
		map.put("title", GsonUtils.toJson(titleInfo));
		map.put("other", GsonUtils.toJson(otherHonors));
		map.put("xueke", GsonUtils.toJson(leaderInfo));

		UploadService.getInstance().sendRequest(ApiUrls.USER_TEACHER_AUTH_URL_2, map,
				new ResultCallback() {

					@Override
					public void onSuccess(int requestId, String response) {
						loadingDialog.dismiss();
						TeacherCertificationBean result = GsonUtils.fromJson(
								response, TeacherCertificationBean.class);
						if (result == null) {
							ToastUtils.showToast(R.string.connect_error);
						} else {
							ToastUtils.showToast(result.getError_msg());
							if (result.getCode() == 0) {
								Authenticate authenticate = result
										.getAuthenticate();
								if (authenticate != null) {
									UserPrefs.getInstance().setAuth2Status(
											authenticate.getAuth_l2_status());
									UserPrefs.getInstance()
											.setGraduatingYears(
													authenticate
															.getByb_jiao_ling());
									UserPrefs.getInstance().saveBackboneHonor(
											authenticate.getGugan());
									UserPrefs.getInstance().saveTitleHonor(
											authenticate.getTitle());
									UserPrefs.getInstance().saveLeaderHonor(
											authenticate.getXueke());
									UserPrefs
											.getInstance()
											.setOtherHonor(
													GsonUtils
															.toJson(authenticate
																	.getOther()));
									// Only the stored values and the button change here; the honor
									// blocks on screen keep the values the teacher entered.
									updateJobCertButton();
								}
							}
						}
					}

					@Override
					public void onFail(int requestId, Exception e) {
						loadingDialog.dismiss();
						ToastUtils.showToast(R.string.connect_error);
					}
				});
	}

	/**
	 * Routes every child result by request code. The honor activities update their local beans.
	 * Request 401 is the crop result for the head photo. For head photos any other result goes to
	 * handleCropResult, which starts the crop. For ID card and certificate photos, camera (101)
	 * and gallery (201) results are uploaded directly without cropping.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_REQUEST_CODE_TITLE
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				titleInfo.setName(data.getStringExtra("title"));
				titleInfo.setImgid(data.getStringExtra("title_imgid"));
				titleUrl = data.getStringExtra("title_url");
				refreshTitleView();
			}
		} else if (requestCode == ACTIVITY_REQUEST_CODE_BACKBONE
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				backBone.setName(data.getStringExtra("gugan"));
				backBone.setImgid(data.getStringExtra("gugan_imgid"));
				backBoneUrl = data.getStringExtra("gugan_url");
				refreshBackBoneView();
			}
		} else if (requestCode == ACTIVITY_REQUEST_CODE_LEADER
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				leaderInfo.setName(data.getStringExtra("leader"));
				leaderInfo.setImgid(data.getStringExtra("leader_imgid"));
				leaderUrl = data.getStringExtra("leader_url");
				refreshLeaderView();
			}
		} else if (requestCode == ACTIVITY_REQUEST_CODE_ADD_HONOR
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				OtherHonor otherHonor = new OtherHonor();
				otherHonor.setImgid(data.getStringExtra("honor_imgid"));
				otherHonor.setName(data.getStringExtra("honor"));
				otherHonor.setUrl(data.getStringExtra("honor_url"));

				// The honor is appended to the list and a row is appended to the container,
				// keeping both in the same order.
				otherHonors.add(otherHonor);
				addHonorView(otherHonor);
			}
		} else if (requestCode == ACTIVITY_REQUEST_CODE_EDIT_HONOR
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// The index is the one passed to AddHonorActivity when editing began; -1 means
				// none was returned, and nothing is updated.
				int index = data.getIntExtra("index", -1);
				if (index >= 0) {
					OtherHonor otherHonor = otherHonors.get(index);
					otherHonor.setImgid(data.getStringExtra("honor_imgid"));
					otherHonor.setName(data.getStringExtra("honor"));
					otherHonor.setUrl(data.getStringExtra("honor_url"));
					updateHonorView(index, otherHonor);
				}
			}
		} else if (requestCode == 401
				&& resultCode == Activity.RESULT_OK) {
			// A crop is only started for the head photo, so the cropped file is always uploaded as
			// type 1.
			String path = cropPath;
			uploadFile(path, 1);
		} else if (resultCode == UCrop.RESULT_ERROR) {
			Logger.logError("剪裁出错");
		} else if (photoType == 1) {
			// Checked before the 101/201 branch below, so head-photo camera and gallery results
			// are cropped instead of uploaded directly. For those codes handleCropResult starts
			// the crop and returns null, and the upload happens later under 401.
			Bitmap bitmap = handleCropResult(requestCode, resultCode, data, 1,
					1, FileUtils.getFileName(photoPath));
			if (bitmap != null) {
				bitmap.recycle();
				if (!TextUtils.isEmpty(photoPath)) {
					String path = FileUtils.getDirectory("images/")
							+ FileUtils.getFileName(photoPath);
					uploadFile(path, 1);
				}
			}
		} else if ((requestCode == 101 || requestCode == 201)
				&& resultCode == Activity.RESULT_OK) {
			// Camera results use the file written by openCamera; gallery results resolve the
			// picked content URI to a file path.
			String path = null;
			if (requestCode == 101) {
				path = photoPath;
			} else {
				Uri uri = data.getData();
				path = FileUtils.getPathFromUri(activityRef.get(), uri);
			}

			if (photoType == 2 || photoType == 3) {
				uploadFile(path, photoType);
			}
		}
	}

	/**
	 * Relies on the container's children being in the same order as otherHonors; only the name
	 * text is refreshed.
	 */
	private void updateHonorView(int index, OtherHonor otherHonor) {
		View childAt = otherHonorContainer.getChildAt(index);
		if (childAt != null) {
			TextView name = (TextView) childAt.findViewById(R.id.title);
			if (name != null) {
				name.setText(otherHonor.getName());
			}
		}
	}

	/**
	 * Same row setup as addOtherHonorViews, for a single honor just returned by AddHonorActivity.
	 */
	private void addHonorView(final OtherHonor honor) {
		View view = View.inflate(TeacherCertificationActivity.this,
				R.layout.item_other_honor, null);
		TextView name = (TextView) view.findViewById(R.id.title);
		name.setText(honor.getName());
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddHonorActivity.startWithIndex(
						TeacherCertificationActivity.this, honor,
						otherHonors.indexOf(honor),
						ACTIVITY_REQUEST_CODE_EDIT_HONOR);
			}
		});
		otherHonorContainer.addView(view);

	}

	/**
	 * Falls back to the default heading when no name has been set, and loads the thumbnail with a
	 * book placeholder; refreshBackBoneView and refreshTitleView follow the same pattern.
	 */
	private void refreshLeaderView() {
		String leader = leaderInfo.getName();
		if (TextUtils.isEmpty(leader)) {
			leader = "学科带头人认证";
		}
		leaderTitle.setText(leader);
		ImageLoader.getInstance().loadWithDefault(this, leaderUrl, leaderImage,
				R.mipmap.icon_book_default);
	}

	private void refreshBackBoneView() {
		String backbone = backBone.getName();
		if (TextUtils.isEmpty(backbone)) {
			backbone = "骨干教师认证";
		}
		backBoneTitle.setText(backbone);
		ImageLoader.getInstance().loadWithDefault(this, backBoneUrl, backBoneImage,
				R.mipmap.icon_book_default);
	}

	private void refreshTitleView() {
		String title = titleInfo.getName();
		if (TextUtils.isEmpty(title)) {
			title = "教师职称认证";
		}
		jobTitle.setText(title);
		ImageLoader.getInstance().loadWithDefault(this, titleUrl, jobImage,
				R.mipmap.icon_book_default);
	}

	/**
	 * Runs the upload task. The loading dialog opens in onStart and, on a successful upload, stays
	 * open through the second request that binds the image id, whose callbacks close it. A
	 * non-zero upload code or a failure closes it at once.
	 */
	private void uploadFile(String path, final int type) {
		ImageTypeUploadTask task = new ImageTypeUploadTask(path, type);
		task.setListener(new ImageTypeUploadTask.UploadTypeListener() {
			@Override
			public void onStart(String filePath, int type) {
				loadingDialog.show();
				loadingDialog.setLoadingText("正在上传中...");
			}

			@Override
			public void onFailure(String filePath, int type) {
				loadingDialog.dismiss();
				ToastUtils.showToast(R.string.upload_fail);
			}

			@Override
			public void onSuccess(UploadUtils uploadResult, String path,
					int type) {
				if (uploadResult.getCode() != 0) {
					loadingDialog.dismiss();
					ToastUtils.showToast(uploadResult.getError_msg());
				} else {
					// type comes from the photoType captured when uploadFile was called, so a
					// later change to photoType does not affect this upload.
					if (type == 1) {
						uploadHeadImage(uploadResult);
					} else if (type == 2) {
						uploadIdCard(uploadResult);
					} else if (type == 3) {
						uploadEmployCert(uploadResult);
					}
				}
			}
		});
		task.execute();
	}

	/**
	 * Binds an uploaded image id to the employment certificate. On code 0 the small and full URLs
	 * are saved and the small one is shown; anything else shows an upload failure. uploadIdCard
	 * and uploadHeadImage follow the same shape with their own URL and storage keys.
	 */
	private void uploadEmployCert(UploadUtils uploadResult) {
		Map<String, String> map = UserPrefs.getInstance().getLoginParams();
		map.put("image_id", uploadResult.getId());

		UploadService.getInstance().sendRequest(ApiUrls.UPDATE_CERT_IMG_URL, map,
				new ResultCallback() {
					@Override
					public void onSuccess(int requestId, String response) {
						loadingDialog.dismiss();
						ImageResult result = GsonUtils.fromJson(response,
								ImageResult.class);
						if (result != null && result.getCode() == 0) {
							UserPrefs.getInstance().setCertSmallUrl(
									result.getUrl_small());
							UserPrefs.getInstance().setCertUrl(result.getUrl());
							ImageLoader.getInstance().loadWithDefault(
									TeacherCertificationActivity.this,
									result.getUrl_small(), employCertImage,
									R.mipmap.icon_book_default);
						} else {
							ToastUtils.showToast(R.string.upload_fail);
						}
					}

					@Override
					public void onFail(int requestId, Exception e) {
						loadingDialog.dismiss();
						ToastUtils.showToast(R.string.upload_fail);
					}
				});
	}

	private void uploadIdCard(UploadUtils uploadResult) {
		Map<String, String> map = UserPrefs.getInstance().getLoginParams();
		map.put("image_id", uploadResult.getId());

		UploadService.getInstance().sendRequest(ApiUrls.UPDATE_ID_IMG_URL, map,
				new ResultCallback() {
					@Override
					public void onSuccess(int requestId, String response) {
						loadingDialog.dismiss();
						ImageResult result = GsonUtils.fromJson(response,
								ImageResult.class);
						if (result != null && result.getCode() == 0) {
							UserPrefs.getInstance().setIdCardSmallUrl(
									result.getUrl_small());
							UserPrefs.getInstance()
									.setIdCardUrl(result.getUrl());
							ImageLoader.getInstance().loadWithDefault(
									TeacherCertificationActivity.this,
									result.getUrl_small(), idCardImage,
									R.mipmap.icon_book_default);
						} else {
							ToastUtils.showToast(R.string.upload_fail);
						}
					}

					@Override
					public void onFail(int requestId, Exception e) {
						loadingDialog.dismiss();
						ToastUtils.showToast(R.string.upload_fail);
					}
				});
	}

	private void uploadHeadImage(UploadUtils uploadResult) {
		Map<String, String> map = UserPrefs.getInstance().getLoginParams();
		map.put("image_id", uploadResult.getId());

		UploadService.getInstance().sendRequest(ApiUrls.UPDATE_CERT_HEAD_IMG_URL, map,
				new ResultCallback() {
					@Override
					public void onSuccess(int requestId, String response) {
						loadingDialog.dismiss();
						ImageResult result = GsonUtils.fromJson(response,
								ImageResult.class);
						if (result != null && result.getCode() == 0) {
							UserPrefs.getInstance().setCertHeadSmallUrl(
									result.getUrl_small());
							UserPrefs.getInstance()
									.setCertHeadUrl(result.getUrl());
							// The placeholder matches the one used by fillTeacherInfo, so the
							// portrait keeps the same default after an upload.
							int resId = R.mipmap.icon_head_portrait_man;
							if ("女".equals(UserPrefs.getInstance().getSex())) {
								resId = R.mipmap.icon_head_portrait_woman;
							}
							ImageLoader.getInstance().loadCircleWithDefault(
									TeacherCertificationActivity.this,
									result.getUrl_small(), resId, headImage);
						} else {
							ToastUtils.showToast(R.string.upload_fail);
						}
					}

					@Override
					public void onFail(int requestId, Exception e) {
						loadingDialog.dismiss();
						ToastUtils.showToast(R.string.upload_fail);
					}
				});
	}

	/**
	 * The bottom sheet is built on first use and then only shown again. Its three actions are
	 * cancel, camera (request 101) and gallery pick (request 201).
	 */
	protected void showPhotoDialog(Activity activity) {
		if (photoDialog != null) {
			photoDialog.show();
		} else {
			photoDialog = new AlertDialog.Builder(activity,
					R.style.dialog).create();
			photoDialog.setCanceledOnTouchOutside(false);
			View llContent = LayoutInflater.from(activity).inflate(
					R.layout.dialog_choose_pic, null);
			// setContentView is called after show(), so the custom layout replaces the
			// AlertDialog's own content; the window is then docked at the bottom, 30 px narrower
			// than the screen.
			photoDialog.show();
			photoDialog.setContentView(llContent);
			Window dialogWindow = photoDialog.getWindow();
			dialogWindow.setGravity(Gravity.BOTTOM);
			dialogWindow.setLayout(activity.getWindowManager().getDefaultDisplay().getWidth() - 30,
					WindowManager.LayoutParams.WRAP_CONTENT);

			TextView btn_cancel = (TextView) llContent
					.findViewById(R.id.btn_cancel);
			TextView tv_take_photo = (TextView) llContent
					.findViewById(R.id.tv_take_photo);
			TextView tv_phone_photo = (TextView) llContent
					.findViewById(R.id.tv_phone_photo);
			btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					photoDialog.dismiss();
				}
			});
			tv_take_photo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					photoDialog.dismiss();
					openCamera();
				}
			});
			tv_phone_photo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					photoDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 201);
				}
			});
		}
	}

	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A millisecond timestamp gives each capture a fresh file name in the cache directory; any
		// existing file with that name is deleted and an empty one created.
		photoPath = FileUtils.cacheDirPath + System.currentTimeMillis()
				+ ".jpg";
		File file = new File(photoPath);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The camera app receives a FileProvider URI rather than a file path. On API 24 and later
		// it is also granted read and write access to that URI.
		Uri uri = FileProviderUtils.getUriForFile(this, file);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		// With EXTRA_OUTPUT the camera writes the full image into photoPath, and onActivityResult
		// reads it from there.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 101);
	}

	/**
	 * For camera (101) and gallery (201) results it starts a crop and returns null. For request
	 * 301 it returns the bitmap from the "data" extra, or decodes it from the result URI, saving
	 * it under name in either case. Every other case returns null.
	 */
	@SuppressLint("NewApi")
	protected Bitmap handleCropResult(int requestCode, int resultCode,
			Intent data, int aspectX, int aspectY, String name) {
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			if (TextUtils.isEmpty(photoPath)) {
				return null;
			}
			File file = new File(photoPath);
			Logger.logError("TAG", "file = " + file.length());
			// A zero-length file means the camera wrote nothing, and no crop is started.
			if (file.length() > 0) {
				Uri urin = FileProviderUtils.getUriForFile(this, file);
				startCrop(urin, aspectX, aspectY);
			}
		} else if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
			if (data == null) {
				return null;
			}
			// Only fills photoPath when it is empty; the gallery image itself is taken from the
			// result URI.
			if (TextUtils.isEmpty(photoPath)) {
				photoPath = System.currentTimeMillis() + ".jpg";
			}

			startCrop(data.getData(), aspectX, aspectY);
		} else if (requestCode == 301 && data != null) {
			Bitmap photo = null;
			Uri photoUriResult = null;

			// The "data" extra is tried first; the URI is read only when there are no extras.
			Bundle extras = data.getExtras();
			if (extras != null) {
				photo = extras.getParcelable("data");
				BitmapUtils.saveBitmap(photo, name);
				return photo;
			}

			photoUriResult = data.getData();
			if (photoUriResult != null) {
				String path = photoUriResult.toString().replace("file://", "");
				photo = BitmapFactory.decodeFile(path);
				BitmapUtils.saveBitmap(photo, name);
				return photo;
			}
		}
		return null;
	}

	/**
	 * Starts a square crop, capped at 800 x 800 pixels, into a new crop file whose path is kept in
	 * cropPath. The result returns under request 401. The aspect parameters are not passed on; the
	 * ratio is fixed at 1:1.
	 */
	protected void startCrop(Uri uri, int aspectX, int aspectY) {
		cropPath = FileUtils.createCropFile(this).getAbsolutePath();
		Uri desUri = Uri.fromFile(new File(cropPath));
		UCrop.Options options = new UCrop.Options();
		// Circle dimming, a transparent untitled toolbar and no bottom controls.
		options.setCircleDimmedLayer(true);
		options.setToolbarColor(getResources().getColor(R.color.transparent));
		options.setToolbarTitle("");
		options.setHideBottomControls(true);
		UCrop.of(uri, desUri).withAspectRatio(1, 1).withMaxResultSize(800, 800)
				.withOptions(options).start(this, 401);
	}

	/**
	 * Dismisses every dialog this screen created so none outlives the activity, then unregisters
	 * the listener and stops the location client.
	 */
	@Override
	protected void onDestroy() {
		if (photoDialog != null) {
			photoDialog.dismiss();
			photoDialog = null;
		}
		if (yearPicker != null) {
			yearPicker.dismiss();
			yearPicker = null;
		}
		if (subjectPicker != null) {
			subjectPicker.dismiss();
			subjectPicker = null;
		}
		if (gradePicker != null) {
			gradePicker.dismiss();
			gradePicker = null;
		}
		if (graduatingYearPicker != null) {
			graduatingYearPicker.dismiss();
			graduatingYearPicker = null;
		}
		if (cityPicker != null) {
			cityPicker.dismiss();
			cityPicker = null;
		}
		if (schoolPicker != null) {
			schoolPicker.dismiss();
			schoolPicker = null;
		}
		if (locationClient != null && locationListener != null) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
			locationClient = null;
			locationListener = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Hands the result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied and reruns the matching @AfterPermissionGranted method.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Only asks for the camera permission; once it is granted, onPermissionsGranted opens the
	 * photo dialog, so the rerun of this method does nothing further.
	 */
	@AfterPermissionGranted(REQUEST_CAMERA_PERM)
	private void methodRequiresCameraPermission() {
		String[] perms = { Manifest.permission.CAMERA };
		if (!EasyPermissions.hasPermissions(this, perms)) {
			EasyPermissions.requestPermissions(this, "需要拍照权限，前往申请", REQUEST_CAMERA_PERM, perms);
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		Logger.logError("onPermissionsGranted");
		// Nothing is done when no permission was granted.
		if (perms.isEmpty()) {
			return;
		}
		if (requestCode == REQUEST_CAMERA_PERM) {
			showPhotoDialog(this);
		} else if (requestCode == REQUEST_LOCATION) {
			// methodRequiresLocationPermission runs after the grant and requests the location.
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		Logger.logError("onPermissionsDenied");
		// A camera denial is only logged; a location denial leads to the manual address picker.
		if (requestCode == REQUEST_LOCATION) {
			ToastUtils.showToast("定位权限已被拒绝，请尝试手动选择");
			showCityPicker();
		}
	}

	@Override
	public void onRationaleAccepted(int requestCode) {
		Logger.logError("onRationaleAccepted");
	}

	@Override
	public void onRationaleDenied(int requestCode) {
		Logger.logError("onRationaleDenied");
	}

	/**
	 * Views of the three honor blocks, each reusing one item layout with a head_img thumbnail and
	 * a title text.
	 */
	private LinearLayout backBoneLayout;
	private ImageView backBoneImage;
	private TextView backBoneTitle;

	private LinearLayout jobLayout;
	private ImageView jobImage;
	private TextView jobTitle;

	private LinearLayout leaderLayout;
	private ImageView leaderImage;
	private TextView leaderTitle;

	private LinearLayout otherHonorLayout;
	private LinearLayout otherHonorContainer;

	private LinearLayout graduatingYearLayout;
	private TextView graduatingYearView;

	/**
	 * Local copies of the three honors and their preview URLs, filled from UserPrefs or from the
	 * child activities and serialised by submitCertification.
	 */
	private BackBone backBone = new BackBone();
	private String backBoneUrl = "";
	private TeacherTitleInfo titleInfo = new TeacherTitleInfo();
	private String titleUrl = "";
	private TeacherLeaderInfo leaderInfo = new TeacherLeaderInfo();
	private String leaderUrl = "";
	/**
	 * Other honors in display order; the index of each entry is the child index of its row in
	 * otherHonorContainer.
	 */
	private ArrayList<OtherHonor> otherHonors = new ArrayList<OtherHonor>();

	private ArrayList<ArrayList<String>> honorSubLists = new ArrayList<ArrayList<String>>();

	/**
	 * Picker index of the current subject, preselected when the subject dialog opens.
	 */
	private int subjectIndex;
	private int schoolIndex;

	/**
	 * Location of the school, set by the location fix or the manual picker and sent with the basic
	 * profile.
	 */
	private String province;
	private String city;
	private String district;

	public LocationClient locationClient = null;
	private MyLocationListener locationListener = new MyLocationListener();

	/**
	 * Receives the location fix. Every path first closes the loading dialog, then either opens the
	 * school picker or falls back to the manual address picker.
	 */
	public class MyLocationListener extends BDAbstractLocationListener {
		@Override
		public void onReceiveLocation(final BDLocation location) {
			loadingDialog.dismiss();
			if (location.hasAddr()) {
				String province = location.getProvince();
				String city = location.getCity();
				String dist = location.getDistrict();

				// A fix missing the province, city or district is treated as a failure, and the
				// user picks the address manually.
				if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city)
						|| TextUtils.isEmpty(dist)) {
					ToastUtils.showToast(R.string.get_location_fail_or_choose);
					showCityPicker();
					return;
				}
				// If the fix matches the stored location, the stored values are kept and the
				// school picker opens straight away.
				if (TextUtils.equals(province, TeacherCertificationActivity.this.province)
						&& TextUtils.equals(city, TeacherCertificationActivity.this.city)
						&& TextUtils.equals(district, dist)) {
					showSchoolPicker();
					return;
				}
				TeacherCertificationActivity.this.province = province;
				TeacherCertificationActivity.this.city = city;
				TeacherCertificationActivity.this.district = dist;
				Logger.logError("province = " + TeacherCertificationActivity.this.province
						+ ",city = " + TeacherCertificationActivity.this.city
						+ ",district = " + TeacherCertificationActivity.this.district);
				showSchoolPicker();
			} else {
				ToastUtils.showToast(R.string.get_location_fail_or_choose);
				showCityPicker();
			}
		}
	}

}
