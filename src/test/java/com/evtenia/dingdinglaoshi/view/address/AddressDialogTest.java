package com.evtenia.dingdinglaoshi.view.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.bean.TeacherAreaInfo;
import com.evtenia.dingdinglaoshi.database.AreaCodeDao;
import com.evtenia.dingdinglaoshi.service.LoadBaseDataService;
import com.evtenia.dingdinglaoshi.ui.mine.PersonInfoActivity;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.wheelview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Job I5: the address picker reads the area table that the start's LoadBaseDataService filled
 * from the server, and 确定 hands the province, city and district chosen on the wheels to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressDialogTest {

    @Test
    public void i5_addressPickerReadsLoadedAreasAndReturnsTheChoice() throws Exception {
        Activity main = AppRun.loggedIn("STUDENT", 7);
        // The app's start queued LoadBaseDataService, which fills the area table from the server.
        Intent load;
        do {
            load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!LoadBaseDataService.class.getName().equals(load.getComponent().getClassName()));
        Robolectric.buildIntentService(LoadBaseDataService.class, load).handleIntent();
        assertTrue(UserPrefs.getInstance().isInitArea());
        List<TeacherAreaInfo> provinces = AreaCodeDao.getInstance().getProvinces();
        assertTrue(provinces.size() >= 2);
        TeacherAreaInfo second = provinces.get(1);
        TeacherAreaInfo city = AreaCodeDao.getInstance().getCities(second.getArea_id()).get(0);
        TeacherAreaInfo district = AreaCodeDao.getInstance().getDistricts(city.getArea_id()).get(0);

        // Mine › personal info › area row (M3): with location refused, the picker opens for a manual choice.
        PersonInfoActivity.start(main);
        Activity info = AppRun.follow(main);
        Ui.tap(info.findViewById(R.id.rl_area));
        info.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AddressDialog);

        // A tap on the row under the middle one turns the province wheel to the next province.
        WheelView provinceWheel = (WheelView) dialog.findViewById(R.id.wv_address_province);
        float rowHeight = provinceWheel.getChildAt(0).getLayoutParams().height;
        long t = SystemClock.uptimeMillis();
        provinceWheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, rowHeight * 3.5f, 0));
        provinceWheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, rowHeight * 3.5f, 0));
        assertEquals(1, provinceWheel.getCurrentItem());

        Ui.tap(((TextView) dialog.findViewById(R.id.btn_myinfo_sure)));
        assertEquals(second.getArea_name() + "-" + city.getArea_name() + "-" + district.getArea_name(),
                ((TextView) info.findViewById(R.id.admin_area)).getText().toString());
        assertTrue(!dialog.isShowing());
    }
}
