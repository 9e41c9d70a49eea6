/*
 * Shows and edits the signed-in user's profile, using UserPrefs as both the starting values and
 * the store of the last saved values. Grade, area and school edits sit in fields, while sex and
 * name edits sit in their views; isInfoChanged compares both against UserPrefs, and submitInfo
 * sends them to the server, writing them back to UserPrefs only when the reply code is 0. The area
 * comes from a Baidu location fix, or from a manual AddressDialog when location fails or is
 * denied. A new avatar goes camera (101) or gallery (201), then UCrop (401), then UsageUploadTask,
 * then updateHeadImage, with onActivityResult routing each step. Both the camera and location
 * paths are gated by EasyPermissions request codes 1 and 2.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.ImageResult;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.network.UsageUploadTask;
import com.evtenia.dingdinglaoshi.ui.login.BindPhoneActivity;
import com.evtenia.dingdinglaoshi.utils.BitmapUtils;
import com.evtenia.dingdinglaoshi.utils.FileProviderUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.TextUtil;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.address.AddressDialog;
import com.evtenia.dingdinglaoshi.view.address.GenderPickerDialog;
import com.evtenia.dingdinglaoshi.view.address.GradePickerDialog;
import com.evtenia.dingdinglaoshi.view.address.SchoolPickerDialog;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 个人信息
 */

public class PersonInfoActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * Shows the masked phone account, or a fixed label when the account is not a mobile number;
     * tapping it switches between masked and plain.
     */
    private TextView accountText;
    private TextView sexText;
    private TextView bindPhoneText;
    private EditText nameInput;
    private TextView gradeText;
    private TextView userIdText;
    private TextView adminAreaText;
    private TextView schoolText;
    private ImageView headImage;
    private View bindPhoneLayout;
    /**
     * Built on first use in showPhotoDialog and reused on later taps until onDestroy clears it.
     */
    private Dialog photoDialog;
    /**
     * Set by takePhoto to a timestamped .jpg path. onActivityResult reads it for the camera result
     * and to name the file uploaded from a returned bitmap.
     */
    private String cameraPhotoPath;//相机保存地址

    /**
     * Picker dialogs are created lazily on first use, except areaPicker, which is rebuilt on every
     * call to showAreaPicker.
     */
    private GradePickerDialog gradePicker;//年级选择器
    private SchoolPickerDialog schoolPicker;//学校选择器
    private AddressDialog areaPicker;
    private LoadingDialog loadingDialog;
    private GenderPickerDialog sexPicker;
    /**
     * Absolute path of the file UCrop writes to; set in startCrop and uploaded when request 401
     * returns RESULT_OK.
     */
    private String cropOutputPath;
    private ImageView msgHideIcon;
    /**
     * Toggled by taps on accountText to choose between the plain and masked account text.
     */
    private boolean showPlainAccount = false;
    /**
     * Pending edits. They are loaded from UserPrefs in initTitleBar, changed by the pickers and
     * the location listener, and compared against UserPrefs to decide whether anything changed.
     */
    private String schoolName;
    /**
     * One-based grade value; the grade picker works with zero-based indexes, so a grade of 3 is
     * shown as index 2.
     */
    private int grade;
    private String province;
    private String city;
    private String district;


    /**
     * Plain launch with no extras; all data comes from UserPrefs.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, PersonInfoActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        // initView must run first because initTitleBar writes into the views it binds.
        initView();
        initTitleBar();
    }


    /**
     * 将保存的用户信息显示到界面上
     */
    private void initTitleBar() {
        // Snapshot the stored values into fields so later edits can be compared with UserPrefs
        // without touching it.
        grade = UserPrefs.getInstance().getGradeInt();
        province = UserPrefs.getInstance().getProvince();
        city = UserPrefs.getInstance().getCity();
        district = UserPrefs.getInstance().getDistrict();
        schoolName = UserPrefs.getInstance().getSchoolName();
        //设置个人头像
        int headRes = R.mipmap.icon_head_portrait_man;
        // The fallback avatar follows the stored sex and is passed as the default resource to the
        // image loader.
        if ("女".equals(UserPrefs.getInstance().getSex())) {
            headRes = R.mipmap.icon_head_portrait_woman;
        }
        ImageLoader.getInstance().loadWithDefault(this, UserPrefs.getInstance().getHeadImg(), headImage, headRes);
        String accountValue = "三方登录";
        String account = UserPrefs.getInstance().getUserAccount();
        msgHideIcon.setVisibility(View.GONE);
        // Only a mobile-number account is masked; any other account keeps the third-party login
        // label.
        if (TextUtil.isMobileNumber(account)) {
            accountValue = TextUtil.maskPhone(account);
        }
        accountText.setText(accountValue);
        userIdText.setText(UserPrefs.getInstance().getUserId());
        sexText.setText(UserPrefs.getInstance().getSex());
        gradeText.setText(GradeUtils.toGradeName(grade));
        nameInput.setText(UserPrefs.getInstance().getRealName());
        adminAreaText.setText(province + "-" + city + "-" + district);
        schoolText.setText(schoolName);
        // When the login account is itself a phone number, the bind-phone row is hidden; otherwise
        // it stays tappable.
        if (TextUtil.isMobileNumber(UserPrefs.getInstance().getUserAccount())) {
            bindPhoneLayout.setVisibility(View.GONE);
        } else {
            bindPhoneLayout.setVisibility(View.VISIBLE);
        }
        // Shows the bound number when it is a valid mobile number, or the go-bind prompt
        // otherwise.
        if (TextUtil.isMobileNumber(UserPrefs.getInstance().getPhoneNum())) {
            bindPhoneText.setText(UserPrefs.getInstance().getPhoneNum());
        } else {
            bindPhoneText.setText(R.string.go_bind);
        }
        // Teachers cannot edit sex or name; initView also disables the area and school rows for
        // them, leaving grade editable.
        sexText.setEnabled(!UserPrefs.getInstance().isTeacher());
        nameInput.setEnabled(!UserPrefs.getInstance().isTeacher());
    }

    /**
     * UI初始化
     */
    private void initView() {
        setTitleRes(R.string.person_info);
        // The title bar's right-hand text acts as the submit button and calls submitInfo when
        // tapped.
        setRightTitleRes(R.string.modify);
        showRightTitle();
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInfo();
            }
        });
        loadingDialog = new LoadingDialog(this);
        // Touching outside does not close the loading dialog; each request path dismisses it from
        // its own callback.
        loadingDialog.setCanceledOnTouchOutside(false);
        //个人头像
        headImage = (ImageView) findViewById(R.id.head_img);
        msgHideIcon = (ImageView) findViewById(R.id.iv_msg_hide);
        //账号
        accountText = (TextView) findViewById(R.id.account);
        //智慧Id
        userIdText = (TextView) findViewById(R.id.tv_userid);
        //姓名
        nameInput = (EditText) findViewById(R.id.name);
        //性别
        sexText = (TextView) findViewById(R.id.sex);
        //年级
        gradeText = (TextView) findViewById(R.id.grade);
        //所在区域
        adminAreaText = (TextView) findViewById(R.id.admin_area);
        //所在学校
        schoolText = (TextView) findViewById(R.id.school);
        //绑定手机号
        bindPhoneText = (TextView) findViewById(R.id.bind_phone);
        // Kept as a field because initTitleBar toggles its visibility.
        bindPhoneLayout = findViewById(R.id.rl_bind_phone);

        //点击大图
        headImage.setOnClickListener(this);

        msgHideIcon.setOnClickListener(this);
        //点击头像
        findViewById(R.id.rl_head_img).setOnClickListener(this);
        //点击年级
        findViewById(R.id.rl_grade).setOnClickListener(this);
        //点击所在区域
        findViewById(R.id.rl_area).setOnClickListener(this);
        //点击所在学校
        findViewById(R.id.rl_school).setOnClickListener(this);
        //绑定手机号
        bindPhoneLayout.setOnClickListener(this);
        //智慧Id
        userIdText.setOnClickListener(this);
        accountText.setOnClickListener(this);
        sexText.setOnClickListener(this);
        // Disabling the rows blocks their click handlers, so teachers cannot start location or
        // open the school picker.
        boolean teacher = UserPrefs.getInstance().isTeacher();
        findViewById(R.id.rl_area).setEnabled(!teacher);
        findViewById(R.id.rl_school).setEnabled(!teacher);
        refreshSubmitButton();
    }

    /**
     * 提交信息
     */
    private void submitInfo() {
        // Nothing is sent when every value still equals UserPrefs.
        if (!isInfoChanged()) {
            ToastUtils.showToast("未修改任何信息");
            return;
        }
        loadingDialog.show();
        loadingDialog.setLoadingText("提交中...");
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        // Grade is always sent. The other fields are only added when non-empty, so a school
        // cleared by an area change is left out of the request.
        params.put("grade", "" + grade);
        if (!TextUtils.isEmpty(province)) {
            params.put("province", province);
        }
        if (!TextUtils.isEmpty(city)) {
            params.put("city", city);
        }
        if (!TextUtils.isEmpty(district)) {
            params.put("district", district);
        }
        if (!TextUtils.isEmpty(schoolName)) {
            params.put("school_name", schoolName);
        }
        String realName = nameInput.getText().toString().trim();
        if (!TextUtils.isEmpty(realName)) {
            params.put("real_name", realName);
        }
        // Sex is read from the view text, which the sex picker sets directly.
        String sex = sexText.getText().toString().trim();
        if (!TextUtils.isEmpty(sex)) {
            params.put("sex", sex);
        }
        UploadService.getInstance().sendRequest(ApiUrls.PUT_USER_DATA_URL, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String result) {
                loadingDialog.dismiss();
                BaseResult baseResult = GsonUtils.fromJson(result, BaseResult.class);
                if (baseResult == null) {
                    ToastUtils.showToast("修改失败");
                } else {
                    // Only code 0 writes to UserPrefs. After any failure the prefs keep their old
                    // values, so isInfoChanged still reports the edits and the user can submit
                    // again.
                    if (baseResult.getCode() == 0) {
                        ToastUtils.showToast("修改成功");
                        // saveUserInfo runs before onUpdateSuccess, so the prefs already hold the
                        // new values when it is called.
                        saveUserInfo();
                        onUpdateSuccess();
                    } else {
                        ToastUtils.showToast(baseResult.getError_msg());
                    }
                }
            }

            @Override
            public void onFail(int requestCode, Exception exceptions) {
                loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * 更新用户信息
     */
    private void saveUserInfo() {
        //保存年级
        if (grade != UserPrefs.getInstance().getGradeInt()) {
            // This comparison must come before setGrade, which overwrites the stored grade; the
            // change flag is only raised when the grade really differs.
            UserPrefs.getInstance().setChangeGrade(true);
        }
        UserPrefs.getInstance().setGrade("" + grade);
        //保存所在省市区
        UserPrefs.getInstance().setProvince(province);
        UserPrefs.getInstance().setCity(city);
        UserPrefs.getInstance().setDistrict(district);
        //所在学校
        UserPrefs.getInstance().setSchoolName(schoolName);
        //姓名
        UserPrefs.getInstance().setRealName(nameInput.getText().toString().trim());
        //性别
        UserPrefs.getInstance().setSex(sexText.getText().toString().trim());
        //标记用户信息已修改
        UserPrefs.getInstance().setUpdateUserInfo(true);
    }

    /**
     * 检查信息是否有修改
     */
    private boolean isInfoChanged() {
        // TextUtils.equals treats two nulls as equal but null and "" as different, so a null pref
        // against an empty view counts as a change. Sex and name are trimmed first: a name typed
        // as " 张三 " against a stored "张三" is unchanged.
        boolean getGradeChanged = grade != UserPrefs.getInstance().getGradeInt();
        boolean areaChanged = !(TextUtils.equals(province, UserPrefs.getInstance().getProvince())
                && TextUtils.equals(city, UserPrefs.getInstance().getCity())
                && TextUtils.equals(district, UserPrefs.getInstance().getDistrict()));//所在省市区
        boolean schoolChanged = !TextUtils.equals(schoolName, UserPrefs.getInstance().getSchoolName());//所在学校
        String sex = sexText.getText().toString().trim();
        boolean sexChanged = !TextUtils.equals(sex, UserPrefs.getInstance().getSex());
        String realName = nameInput.getText().toString().trim();
        boolean nameChanged = !TextUtils.equals(realName, UserPrefs.getInstance().getRealName());
        return getGradeChanged || areaChanged || schoolChanged || sexChanged || nameChanged;//年级、所在地区、学校、性别、姓名 任意一个有改变即为信息有修改
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_head_img:
                // The camera permission gate opens the photo dialog once the permission is
                // granted.
                methodRequiresCameraPermission();
                break;
            case R.id.head_img:
                // The stored avatar URL is passed as both the full and preview URL.
                showHeadImagePreview(UserPrefs.getInstance().getHeadImg(), UserPrefs.getInstance().getHeadImg());//大图
                break;
            case R.id.rl_area:
                // The location permission gate leads to requestLocation, or to the manual picker
                // if denied.
                methodRequiresLocationPermission();
                break;
            case R.id.rl_grade:
                showGradePicker();
                break;
            case R.id.rl_school:
                showSchoolPicker();
                break;
            case R.id.tv_userid:
                // Copies the trimmed user id text to the clipboard and confirms with a toast.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                ClipData clip = ClipData.newPlainText("simple text", userIdText.getText().toString().trim());
                cm.setPrimaryClip(clip);
                ToastUtils.showToast(this, R.string.copy_userid_success);
                break;
            case R.id.iv_msg_hide:
                break;
            case R.id.rl_bind_phone:
                // Request code 501 is handled in onActivityResult to refresh the bound phone text.
                BindPhoneActivity.start(this, 501);
                break;
            case R.id.account:
                showPlainAccount = !showPlainAccount;
                accountText.setText((showPlainAccount ? UserPrefs.getInstance().getUserAccount() : TextUtil.maskPhone(UserPrefs.getInstance().getUserAccount())));
                break;
            case R.id.sex:
                showSexPicker();
                break;
        }
    }

    /**
     * Created on the first location request and reused afterwards; onDestroy unregisters the
     * listener, stops the client and nulls it.
     */
    public LocationClient locationClient = null;

    private void requestLocation() {
        loadingDialog.show();
        loadingDialog.setLoadingText("获取数据中");
        // The first call builds the client with address lookup on, so results can carry province,
        // city and district, then starts it.
        if (locationClient == null) {
            locationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
            locationClient.registerLocationListener(locationListener);//注册定位监听函数
            LocationClientOption option = new LocationClientOption();
            option.setIsNeedAddress(true);
            locationClient.setLocOption(option);
            locationClient.start();
        }
        // When the client is running, the return code decides the outcome. Code 6 shows the
        // too-short-interval toast. Codes 1 and 2 fall back to the manual picker. Any other code
        // leaves the loading dialog up until the listener reports a result.
        if (locationClient.isStarted()) {
            int code = locationClient.requestLocation();//获取定位结果的错误码
            Logger.logError("code is " + code);
            if (code == 6) {
                loadingDialog.dismiss();
                ToastUtils.showToast("请求间隔过短");
            } else if (code == 1 || code == 2) {
                loadingDialog.dismiss();
                ToastUtils.showToast("获取位置信息失败，请重新尝试或手动选择");
                showAreaPicker();
            }
        } else {
            // The listener stops the client after each fix, so a later tap lands here and restarts
            // it to get a new result.
            locationClient.start();
        }
    }

    /**
     * One listener instance is registered with the client and unregistered in onDestroy.
     */
    private MyLocationListener locationListener = new MyLocationListener();

    public class MyLocationListener extends BDAbstractLocationListener {

        /**
         * Every result dismisses the loading dialog and stops the client, so each tap yields a
         * single fix.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            //显示定位成功的信息
            loadingDialog.dismiss();
            locationClient.stop();
            if (location.hasAddr() == true) {
                String newProvice = location.getProvince();
                String newCity = location.getCity();
                String newDistrict = location.getDistrict();
                Logger.logError("province = " + province + ",city = " + city + ",district = " + district);
                // All three parts must be non-empty, or the result is treated as a failure and the
                // manual picker opens.
                if (!TextUtils.isEmpty(newProvice) && !TextUtils.isEmpty(newCity) && !TextUtils.isEmpty(newDistrict)) {
                    // Fields change only when the located area differs. The school is then
                    // cleared, since it belonged to the old area.
                    if (!(TextUtils.equals(newProvice, province) && TextUtils.equals(newCity, city) && TextUtils.equals(district, newDistrict))) {
                        //保存省市区
                        province = newProvice;
                        city = newCity;
                        district = newDistrict;
                        String adminAreaTextValue = province + "-" + city + "-" + district;
                        adminAreaText.setText(adminAreaTextValue);
                        //清除所在学校
                        schoolText.setText(schoolName = "");
                        //刷新按钮颜色
                        refreshSubmitButton();
                    }
                } else {
                    ToastUtils.showToast("获取位置信息失败，请重新尝试或手动选择");
                    showAreaPicker();
                }

            } else {
                ToastUtils.showToast("获取位置信息失败，请重新尝试或手动选择");
                showAreaPicker();
            }

        }

    }

    /**
     * 显示头像大图预览
     */
    private void showHeadImagePreview(String uploadUrl, String url) {
        // Nothing opens when there is no stored avatar URL; the second URL falls back to the first
        // when empty.
        if (!TextUtils.isEmpty(uploadUrl)) {
            String previewUrl;
            if (!TextUtils.isEmpty(url)) {
                previewUrl = url;
            } else {
                previewUrl = uploadUrl;
            }
            // Opens the preview at index 0 of one-element arrays.
            BitmapUtils.showImagePreview(this, 0, new String[]{uploadUrl}, new String[]{previewUrl}, false);
        }
    }

    /**
     * 显示学校选择器
     */
    private void showSchoolPicker() {
        // The school picker's listener writes the chosen school into schoolName and its view.
        if (schoolPicker == null) {
            schoolPicker = new SchoolPickerDialog(this);
            schoolPicker.setListener(new SchoolPickerDialog.SchoolSelectListener() {
                @Override
                public void onSelected(String school, int position) {
                    schoolName = school;
                    schoolText.setText(schoolName);
                    refreshSubmitButton();
                }
            });
        }
        schoolPicker.show();
        schoolPicker.setSchools(null);
    }

    private void showAreaPicker() {
        // Any previous area dialog is dismissed and replaced, so each call starts with a fresh
        // dialog; the listener is attached after show().
        if (areaPicker != null) {
            areaPicker.dismiss();
            areaPicker = null;
        }
        areaPicker = new AddressDialog(this);
        areaPicker.show();
        areaPicker.setOnAddressListener(new AddressDialog.OnAddressSelectedListener() {
            @Override
            public void onAddressSelected(String newProvice, String newCity, String newDistrict) {
                //所在省市区
                boolean areaChanged = !(TextUtils.equals(newProvice, province)
                        && TextUtils.equals(newCity, city)
                        && TextUtils.equals(district, newDistrict));//所在省市区
                if (areaChanged) {
                    province = newProvice;
                    city = newCity;
                    district = newDistrict;
                    Logger.logError("province = " + province + ",city = " + city + ",district = " + district);
                    String adminAreaTextValue = province + "-" + city + "-" + district;
                    adminAreaText.setText(adminAreaTextValue);
                    schoolText.setText(schoolName = "");
                    refreshSubmitButton();
                }
            }
        });
    }

    /**
     * 显示年级选择器,最小一年级
     */
    private void showGradePicker() {
        // The first display uses showGrade and later ones use selectItem. The index is grade minus
        // 1, except that a grade of 0 maps to index 0: grade 1 and grade 0 both select index 0,
        // and grade 6 selects 5.
        if (gradePicker == null) {
            initGradePicker();
            gradePicker.show();
            gradePicker.showGrade(grade == 0 ? grade : grade - 1);
        } else {
            gradePicker.show();
            gradePicker.selectItem(grade == 0 ? grade : grade - 1);
        }
    }

    /**
     * 显示性别选择器
     */
    private void showSexPicker() {
        // Created on first use; the first display goes through showGender, later ones through
        // selectItem.
        if (sexPicker == null) {
            initSexPicker();
            sexPicker.show();
            int index = 0;
            sexPicker.showGender(index);
        } else {
            sexPicker.show();
            sexPicker.selectItem(0);
        }
    }

    private void initSexPicker() {
        sexPicker = new GenderPickerDialog(this);
        sexPicker.setListener(new GenderPickerDialog.GenderSelectListener() {
            @Override
            public void onSelected(String gender, int position) {
                // The chosen label goes straight into sexText, which isInfoChanged and submitInfo
                // read back.
                sexText.setText(gender);
                refreshSubmitButton();
            }
        });
    }

    private void initGradePicker() {
        gradePicker = new GradePickerDialog(this);
        gradePicker.setListener(new GradePickerDialog.GradeSelectListener() {
            @Override
            public void onSelected(String gradeStr, int gradeInt) {
                // The picker reports a zero-based index: index 5 becomes grade 6, and choosing the
                // current grade again changes nothing.
                if (grade != gradeInt + 1) {
                    grade = gradeInt + 1;
                    gradeText.setText(GradeUtils.toGradeName(grade));
                    refreshSubmitButton();
                }
            }
        });
    }

    /**
     * 显示独立的头像选择框
     */
    protected void showPhotoDialog(Activity context) {
        // Later calls just reshow the existing dialog with the listeners already attached.
        if (photoDialog != null) {
            photoDialog.show();
        } else {
            photoDialog = new AlertDialog.Builder(context, R.style.dialog)
                    .create();
            photoDialog.setCanceledOnTouchOutside(false);
            View view = LayoutInflater.from(context).inflate(
                    R.layout.dialog_choose_pic, null);
            // The custom view is set after show(), so it replaces the AlertDialog's own content.
            photoDialog.show();
            photoDialog.setContentView(view);
            Window window = photoDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            // The dialog sits at the bottom, 30 pixels narrower than the screen, and is as tall as
            // its content.
            int width = context.getWindowManager().getDefaultDisplay()
                    .getWidth();// 屏幕宽度
            photoDialog.getWindow().setLayout(width - 30,
                    LayoutParams.WRAP_CONTENT);
            TextView btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
            TextView tv_take_photo = (TextView) view
                    .findViewById(R.id.tv_take_photo);
            TextView tv_phone_photo = (TextView) view
                    .findViewById(R.id.tv_phone_photo);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoDialog.dismiss();
                }
            });
            tv_take_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoDialog.dismiss();
                    takePhoto();
                }
            });
            tv_phone_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 201 marks a gallery pick in getBitmapFromResult.
                    startActivityForResult(intent, 201);
                }
            });
        }
    }

    private void takePhoto() {
        final Intent takePhotoIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture gets a new timestamped path in FileUtils.photoDir. The file is recreated
        // empty so the camera app writes into it; a creation failure is only printed.
        cameraPhotoPath = FileUtils.photoDir + System.currentTimeMillis()
                + ".jpg";
        File file = new File(cameraPhotoPath);
        if (file.exists())
            file.delete();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The camera receives a FileProvider URI. From Android N the read and write grant flags
        // let it write through that URI.
        Uri uri = FileProviderUtils.getUriForFile(this, file);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Request code 101 marks a camera result.
        startActivityForResult(takePhotoIntent, 101);
    }

    /**
     * Handles the camera, gallery and 301 results. The camera and gallery branches only start
     * UCrop and return null; the upload happens later, when the crop returns under request 401.
     * Only the 301 branch returns a bitmap.
     */
    @SuppressLint("NewApi")
    protected Bitmap getBitmapFromResult(int requestCode, int resultCode,
                                         Intent data, int outputX, int outputY, String saveFileName) {
        if (requestCode == 101
                && resultCode == Activity.RESULT_OK) {
            if (TextUtils.isEmpty(cameraPhotoPath)) {
                return null;
            }
            File file = new File(cameraPhotoPath);
            Logger.logError("TAG", "file = " + file.length());
            // A zero-length file means the camera wrote nothing, so no crop starts.
            if (file.length() > 0) {
                Uri originalUri = Uri.fromFile(file);
                startCrop(originalUri, outputX, outputY);
            }
        } else if (requestCode == 201
                && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return null;
            }
            // Gives the name-based upload path in onActivityResult a timestamped name when no
            // camera photo came first.
            if (TextUtils.isEmpty(cameraPhotoPath)) {
                cameraPhotoPath = System.currentTimeMillis() + ".jpg";
            }
            Uri originalUri = data.getData();
            startCrop(originalUri, outputX, outputY);
        } else if (requestCode == 301 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Bitmap photo = bundle.getParcelable("data");
                BitmapUtils.saveBitmap(photo, saveFileName);
                return photo;
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    String path = uri.toString();
                    path = path.replace("file://", "");
                    Bitmap photo = BitmapFactory.decodeFile(path);
                    BitmapUtils.saveBitmap(photo, saveFileName);
                    return photo;
                }
            }
        }
        return null;
    }

    protected void startCrop(Uri originalUri, int outputX, int outputY) {
        // Each crop gets a new output file whose path is kept for the upload that follows request
        // 401.
        cropOutputPath = FileUtils.createCropFile(this).getAbsolutePath();
        Uri dest = Uri.fromFile(new File(cropOutputPath));
        final UCrop.Options options = new UCrop.Options();
        // The crop uses a circular overlay, a transparent toolbar with no title and no bottom
        // controls, a 1:1 ratio and output of at most 800 by 800.
        options.setCircleDimmedLayer(true);
        options.setToolbarColor(getResources().getColor(R.color.transparent));
        options.setToolbarTitle("");
        options.setHideBottomControls(true);
        UCrop.of(originalUri, dest)
                .withAspectRatio(1, 1)
                .withMaxResultSize(800, 800)
                .withOptions(options)
                .start(this, 401);
    }

    private void uploadHeadImage(String compressPath) {
        // Uploads the file with usage "headimg". The loading dialog opens in onStart and stays up
        // through updateHeadImage until that request finishes.
        UsageUploadTask task = new UsageUploadTask(compressPath);
        task.setUsage("headimg");
        task.setListener(new UsageUploadTask.UsageUploadListener() {

            @Override
            public void onStart(String path) {
                loadingDialog.show();
                loadingDialog.setLoadingText("正在上传中...");
            }

            @Override
            public void onFailure(String path) {
                loadingDialog.dismiss();
                ToastUtils.showToast("上传图片失败");
            }

            @Override
            public void onSuccess(UploadUtils uploadResult, String compressPath) {
                // A null result and a non-zero code both end the upload with a toast; only code 0
                // passes the returned id on to updateHeadImage.
                if (uploadResult == null) {
                    loadingDialog.dismiss();
                    ToastUtils.showToast("上传图片失败");
                } else if (uploadResult.getCode() != 0) {
                    loadingDialog.dismiss();
                    ToastUtils.showToast(uploadResult.getError_msg());
                } else {
                    updateHeadImage(uploadResult.getId());
                }
            }
        });
        task.execute();
    }

    /**
     * 更新服务器上的头像，成功后显示新头像
     */
    private void updateHeadImage(String imageId) {
        // Links the uploaded image id to the profile. The reply URL becomes the stored avatar and
        // is shown with the same sex-based fallback as initTitleBar.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("image_id", imageId);
        UploadService.getInstance().sendRequest(ApiUrls.UPDATE_HEAD_IMG_URL, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String result) {
                loadingDialog.dismiss();
                ImageResult imageResult = GsonUtils.fromJson(result, ImageResult.class);
                if (imageResult == null || imageResult.getCode() != 0) {
                    ToastUtils.showToast("上传图片失败");
                } else {//显示头像
                    //标记用户信息已修改
                    UserPrefs.getInstance().setUpdateUserInfo(true);
                    UserPrefs.getInstance().setHeadImg(imageResult.getUrl());
                    //设置个人头像
                    int headRes = R.mipmap.icon_head_portrait_man;
                    if ("女".equals(UserPrefs.getInstance().getSex())) {
                        headRes = R.mipmap.icon_head_portrait_woman;
                    }
                    ImageLoader.getInstance().loadWithDefault(PersonInfoActivity.this, imageResult.getUrl(), headImage, headRes);
                }
            }

            @Override
            public void onFail(int requestCode, Exception exceptions) {
                loadingDialog.dismiss();
                ToastUtils.showToast("上传图片失败");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branch order matters. Request 501 refreshes the phone text, and a successful 401 uploads
        // the cropped file. A UCrop error result is only logged, whatever the request code. All
        // other results go to getBitmapFromResult.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 501 && resultCode == Activity.RESULT_OK) {
            //检查是否已绑定
            if (TextUtil.isMobileNumber(UserPrefs.getInstance().getPhoneNum())) {
                bindPhoneText.setText(UserPrefs.getInstance().getPhoneNum());
            } else {
                bindPhoneText.setText(R.string.go_bind);
            }
        } else if (requestCode == 401 && resultCode == Activity.RESULT_OK) {//剪裁成功
            String compressPath = cropOutputPath;
            uploadHeadImage(compressPath);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Logger.logError("剪裁出错");
        } else {
            // For camera and gallery results this call starts the crop and returns null, so
            // nothing below runs. A returned bitmap is recycled because only the saved file under
            // images/ is uploaded.
            Bitmap bitmap = getBitmapFromResult(requestCode, resultCode, data,
                    1, 1,
                    FileUtils.getFileName(cameraPhotoPath));
            if (bitmap != null) {
                bitmap.recycle();
                //compressPath:图片裁剪、裁剪成功后的文件路径
                if (!TextUtils.isEmpty(cameraPhotoPath)) {
                    String compressPath = FileUtils.getDirectory("images/") + FileUtils.getFileName(cameraPhotoPath);
                    uploadHeadImage(compressPath);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so no window outlives the activity, and the fields are
        // cleared.
        if (photoDialog != null) {
            photoDialog.dismiss();
            photoDialog = null;
        }
        if (gradePicker != null) {
            gradePicker.dismiss();
            gradePicker = null;
        }
        if (areaPicker != null) {
            areaPicker.dismiss();
            areaPicker = null;
        }
        if (schoolPicker != null) {
            schoolPicker.dismiss();
            schoolPicker = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // The location listener is unregistered before the client stops, so no late fix reaches
        // the views after destruction.
        if (locationClient != null && locationListener != null) {
            locationClient.unRegisterLocationListener(locationListener);   //注销掉监听
            locationClient.stop();
            locationClient = null;
            locationListener = null;
        }
        if (sexPicker != null) {
            sexPicker.dismiss();
            sexPicker = null;
        }
    }

    /**
     * 刷新提交按钮
     */
    private void refreshSubmitButton() {
        enableSubmitButton();
    }


    private void onUpdateSuccess() {
    }

    private void enableSubmitButton() {
        // rightTitleText is the title-bar submit text set up by initView; it is enabled and turned
        // white.
        rightTitleText.setEnabled(true);
        rightTitleText.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 交给 EasyPermissions 处理授权结果
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The annotation value equals the request code passed below, so once CAMERA is granted this
     * method runs again and opens the photo dialog.
     */
    @AfterPermissionGranted(1)
    private void methodRequiresCameraPermission() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            //有权限 执行你的操作
            showPhotoDialog(this);
        } else {
            //这里就会弹出对话框
            EasyPermissions.requestPermissions(this, "需要拍照权限，前往申请", 1, perms);
        }
    }

    /**
     * This must match request code 2 below, so EasyPermissions can call it again after the grant.
     */
    @AfterPermissionGranted(2)
    private void methodRequiresLocationPermission() {
        // With the permission held, location starts right away; otherwise it is requested with
        // code 2, and a grant reruns this method.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            //有权限 执行你的操作
            requestLocation();
        } else {
            //without permission
            //这里就会弹出对话框
            EasyPermissions.requestPermissions(this, "需要定位权限，前往申请", 2, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        Logger.logError("onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
        Logger.logError("onPermissionsDenied");
        // A location denial always falls back to the manual area picker. A camera denial only
        // shows the settings dialog when a permission is permanently denied.
        if (requestCode == 2) {
            ToastUtils.showToast("定位权限已被拒绝，请尝试手动选择");
            showAreaPicker();
        } else if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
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

}
