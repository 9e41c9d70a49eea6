/*
 * Exercises the local database classes directly, with no screens involved. The first test works on
 * the offline course cache through CourseDetailDao and CourseOutlineDao. It saves one course
 * twice, then saves lessons backed by real files and deletes one file to check the filtering. The
 * second test loads the bundled area data twice through AreaLoader, then compares the district
 * lookups in AreaCodeDao by id and by city name.
 */
package com.evtenia.dingdinglaoshi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.TeacherAreaInfo;
import com.evtenia.dingdinglaoshi.utils.AreaLoader;
import com.evtenia.dingdinglaoshi.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /** Job I11: the offline cache keeps one row per course and lists only downloaded lessons whose file is still there. */
    @Test
    public void i11_courseCacheListsDownloadedLessonsWithFiles() throws Exception {
        // A clock-derived id keeps this course apart from other rows the database may hold. For
        // example, a nanoTime remainder of 42345 gives id 43345.
        int courseId = (int) (System.nanoTime() % 100000) + 1000;
        CourseDetailInfo course = new CourseDetailInfo();
        course.setId(courseId);
        course.setName("旧名");
        // Saving the same id a second time must replace the row, not add one. The loop below
        // counts exactly one row for this id, and that row carries the second name.
        CourseDetailDao.getInstance().saveCourse(course);
        course.setName("一次函数");
        CourseDetailDao.getInstance().saveCourse(course);
        int rows = 0;
        for (CourseDetailInfo saved : CourseDetailDao.getInstance().getAll()) {
            if (saved.getId() == courseId) {
                rows++;
                assertEquals("一次函数", saved.getName());
                // "共0次授课" is the expected brief for a course saved without any lessons.
                assertEquals("共0次授课", saved.getBrief());
            }
        }
        assertEquals(1, rows);

        // Each call writes a file, saves the lesson and marks it downloaded. So both "a" and "b"
        // start out as complete lessons with files.
        String kept = lesson(courseId, "a");
        String gone = lesson(courseId, "b");
        // A lesson downloaded again keeps its one row.
        lesson(courseId, "a");
        // Only the file is removed; b's row is left in place. The lesson must still drop out of
        // getOutlines, and getOutline must return null for its id.
        new File(gone).delete();
        List<OutlineInfo> outlines = CourseOutlineDao.getInstance().getOutlines(courseId);
        assertEquals(1, outlines.size());
        assertEquals(kept, outlines.get(0).getSavePath());
        // Status 2 is the state that lesson() sets through updateState.
        assertEquals(2, outlines.get(0).getStatus());
        assertNull(CourseOutlineDao.getInstance().getOutline(courseId + "b"));
    }

    /** I11 rule: loading the areas again (the start's three-day refresh) adds no rows, and a city's districts are found by its name. */
    @Test
    public void i11_areaReloadAddsNoRowsAndDistrictsFoundByCityName() {
        Backend.get();
        new AreaLoader().load(RuntimeEnvironment.getApplication(), "area");
        int provinces = AreaCodeDao.getInstance().getProvinces().size();
        // The province count is taken after the first load, so an unchanged count after this
        // second load shows that no rows were duplicated.
        new AreaLoader().load(RuntimeEnvironment.getApplication(), "area");
        assertEquals(provinces, AreaCodeDao.getInstance().getProvinces().size());

        // Takes the first city of the first province, so the area data must hold at least one of
        // each.
        TeacherAreaInfo city = AreaCodeDao.getInstance().getCities(AreaCodeDao.getInstance().getProvinces().get(0).getArea_id()).get(0);
        List<String> names = new ArrayList<>();
        for (TeacherAreaInfo district : AreaCodeDao.getInstance().getDistricts(city.getArea_id())) {
            names.add(district.getArea_name());
        }
        assertTrue(!names.isEmpty());
        // The name lookup must return the same district names, in the same order, as the id
        // lookup. An unknown city gives an empty list rather than null.
        assertEquals(names, AreaCodeDao.getInstance().getDistrictNames(city.getArea_name()));
        assertTrue(AreaCodeDao.getInstance().getDistrictNames("没有这个城市").isEmpty());
    }

    /** Saves a lesson of the course as CourseIntroduceFragment does, with its file, then marks it downloaded as the downloader does. */
    private static String lesson(int courseId, String suffix) throws Exception {
        // The lesson id, URL and file name all end in courseId plus suffix. For example, id 43345
        // with "a" gives id "43345a" and file "43345a.aac" in the download directory.
        OutlineInfo info = new OutlineInfo();
        info.setId(courseId + suffix);
        info.setTitle("第" + suffix + "课");
        String url = "http://127.0.0.1/files/" + courseId + suffix + ".aac";
        String path = FileUtils.getDownloadDir() + courseId + suffix + ".aac";
        // Three bytes are enough for the file to exist, which is what the outline listing checks.
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        CourseOutlineDao.getInstance().saveOutline(info, url, path, courseId);
        // updateState finds the lesson by the same URL passed to saveOutline, so the two strings
        // must match.
        CourseOutlineDao.getInstance().updateState(url, 2);
        return path;
    }
}
