package com.evtenia.dingdinglaoshi.teacher;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.crop.TakePhotoActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.RecommendTeacherActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.SearchQuestionResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;


import static com.evtenia.dingdinglaoshi.AppRun.certifiedTeacher;
import static com.evtenia.dingdinglaoshi.teacher.TeacherJobsTest.coached;
import static com.evtenia.dingdinglaoshi.AppRun.login;
import static com.evtenia.dingdinglaoshi.teacher.TeacherJobsTest.nameOf;
import static com.evtenia.dingdinglaoshi.AppRun.send;
import static com.evtenia.dingdinglaoshi.Ui.textImage;
import static com.evtenia.dingdinglaoshi.teacher.TeacherJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photographing a question and the question search (T1-T4): the camera of the student home, the
 * OCR of the photo (tesseract on the backend replacement), the result pages behind the VIP check,
 * and the recommended teachers.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionSearchTest {

    private String teacherPhone;
    private String studentPhone;

    @Before
    public void teacherAndStudent() throws Exception {
        teacherPhone = certifiedTeacher();
        studentPhone = AppRun.register("STUDENT", 7);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Main(S) mid › camera; the camera screen's result (the given photo, or the one it takes) goes back through MainActivity. */
    static Activity photograph(Activity main, File photo) {
        Ui.tap(main.findViewById(R.id.iv_camera));
        AppRun.idle(200);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), camera.getComponent().getClassName());
        Intent result;
        if (photo == null) {
            TakePhotoActivity shot = Robolectric.buildActivity(TakePhotoActivity.class, camera).setup().get();
            Ui.tap(shot.findViewById(R.id.tv_take_photo));
            result = shadowOf(shot).getResultIntent();
        } else {
            result = new Intent().putExtra("path", photo.getPath());
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, result);
        AppRun.idle(200);
        return AppRun.follow(main);
    }

    static boolean noResult(Activity search) {
        return AppRun.idleUntil(() -> search.findViewById(R.id.no_result_layout).isShown());
    }

    /** T1, T2, T4: a photo without a known question gives the no-result page; 找老师 lists the certified teachers. */
    @Test
    public void t1_t2_t4_photoWithoutMatchThenRecommendedTeachers() throws Exception {
        AppRun.saveLogin(studentPhone);
        Activity main = AppRun.launch();
        Activity search = photograph(main, null);
        assertTrue(search instanceof SearchQuestionResultActivity);
        assertTrue(noResult(search));

        Ui.tap(search.findViewById(R.id.btn_call));
        Activity teachers = AppRun.follow(search);
        assertTrue(teachers instanceof RecommendTeacherActivity);
        assertTrue(shows(teachers, nameOf(teacherPhone)));
    }

    /**
     * T2, T3: the photo of a question that a coached session holds (its OCR set by the app, 600004)
     * shows that session's page with its teacher; opening it without VIP asks for VIP and plays
     * nothing. A photo of unrelated text finds nothing.
     */
    @Test
    public void t2_t3_photoOfAKnownQuestionShowsItsSessionBehindTheVipCheck() throws Exception {
        Map<String, String> student = login(studentPhone);
        String drawingId = "d" + System.nanoTime();
        coached(student, login(teacherPhone).get("login"), drawingId);
        Map<String, String> ocr = new HashMap<>(student);
        ocr.put("drawing_id", drawingId);
        ocr.put("ocr", "WHATIS12PLUS30");
        assertEquals(0, send(600004, ocr).getInt("code"));
        AppRun.saveLogin(studentPhone);
        Activity main = AppRun.launch();

        Activity search = photograph(main, textImage("WHAT IS 12 PLUS 30"));
        assertTrue(search instanceof SearchQuestionResultActivity);
        assertTrue(shows(search, nameOf(teacherPhone)));
        Ui.tap(search.findViewById(R.id.rl_result));
        AppRun.idle(300);
        Dialog vip = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) vip.findViewById(R.id.content)).getText().toString().contains("vip"));
        assertNull(shadowOf(search).getNextStartedActivity());

        search.finish();
        Activity other = photograph(main, textImage("ZEBRA JUMPS OVER FENCE"));
        assertTrue(noResult(other));
    }

    /** T1: without the camera permission, the prompt's grant reaches the student home, which then opens the camera. */
    @Test
    public void t1_cameraPermissionPromptThenCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        AppRun.saveLogin(studentPhone);
        Activity main = AppRun.launch();
        Ui.tap(main.findViewById(R.id.iv_camera));
        AppRun.idle(200);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        AppRun.idle(200);
        assertEquals(TakePhotoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
