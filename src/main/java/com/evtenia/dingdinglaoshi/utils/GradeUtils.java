/*
 * Converts between school grades as the integers 1 to 12 and their Chinese labels. Grades 1 to 6
 * are primary, 7 to 9 junior and 10 to 12 senior, and getSchoolPeriod and toGradeLabel derive the
 * stage and the year within it from that split. toGradeLevel parses labels back to numbers,
 * accepting both the 七年级 style and the 初一/高一 style, and toGradeLevels applies it to a list. Each
 * converter has its own fallback for out-of-range input, so pick the one whose fallback suits the
 * caller.
 */
package com.evtenia.dingdinglaoshi.utils;

import java.util.ArrayList;

public class GradeUtils {

    /**
     * Returns the bare numeral for 1 to 12 and an empty string for any other value, including 0
     * and negatives; toGradeLabel appends 年级 to this result.
     */
    public static String toChineseGradeNumeral(int gradeNum) {
        String upGrade = "";
        switch (gradeNum) {
            case 1:
                upGrade = "一";
                break;
            case 2:
                upGrade = "二";
                break;
            case 3:
                upGrade = "三";
                break;
            case 4:
                upGrade = "四";
                break;
            case 5:
                upGrade = "五";
                break;
            case 6:
                upGrade = "六";
                break;
            case 7:
                upGrade = "七";
                break;
            case 8:
                upGrade = "八";
                break;
            case 9:
                upGrade = "九";
                break;
            case 10:
                upGrade = "十";
                break;
            case 11:
                upGrade = "十一";
                break;
            case 12:
                upGrade = "十二";
                break;
        }
        return upGrade;
    }

    /**
     * Unlike toChineseGradeNumeral, grades 10 to 12 use the senior-school names. Any unmatched
     * number, 0 included, falls back to the first-grade label rather than an empty string.
     */
    public static String toGradeName(int number) {
        String upGrade = "一年级";

        switch (number) {
            case 1:
                upGrade = "一年级";
                break;
            case 2:
                upGrade = "二年级";
                break;
            case 3:
                upGrade = "三年级";
                break;
            case 4:
                upGrade = "四年级";
                break;
            case 5:
                upGrade = "五年级";
                break;
            case 6:
                upGrade = "六年级";
                break;
            case 7:
                upGrade = "七年级";
                break;
            case 8:
                upGrade = "八年级";
                break;
            case 9:
                upGrade = "九年级";
                break;
            case 10:
                upGrade = "高一";
                break;
            case 11:
                upGrade = "高二";
                break;
            case 12:
                upGrade = "高三";
                break;
        }
        return upGrade;
    }

    /**
     * Same as toGradeName except that 0 maps to the 全部 label, for choices that include all grades;
     * other unmatched values still fall back to first grade.
     */
    public static String toGradeNameWithAll(int number) {
        String upGrade = "一年级";

        switch (number) {
            case 0:
                upGrade = "全部";
                break;
            case 1:
                upGrade = "一年级";
                break;
            case 2:
                upGrade = "二年级";
                break;
            case 3:
                upGrade = "三年级";
                break;
            case 4:
                upGrade = "四年级";
                break;
            case 5:
                upGrade = "五年级";
                break;
            case 6:
                upGrade = "六年级";
                break;
            case 7:
                upGrade = "七年级";
                break;
            case 8:
                upGrade = "八年级";
                break;
            case 9:
                upGrade = "九年级";
                break;
            case 10:
                upGrade = "高一";
                break;
            case 11:
                upGrade = "高二";
                break;
            case 12:
                upGrade = "高三";
                break;
        }
        return upGrade;
    }

    /**
     * Unknown text returns 0, which toGradeLevels treats as not a grade. A null argument throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public static int toGradeLevel(String text) {
        int grade = 0;
        switch (text) {
            case "一年级":
                grade = 1;
                break;
            case "二年级":
                grade = 2;
                break;
            case "三年级":
                grade = 3;
                break;
            case "四年级":
                grade = 4;
                break;
            case "五年级":
                grade = 5;
                break;
            case "六年级":
                grade = 6;
                break;
            //        初中
            case "七年级":
            case "初一":
                grade = 7;
                break;
            case "八年级":
            case "初二":
                grade = 8;
                break;
            case "九年级":
            case "初三":
                grade = 9;
                break;
            //        高中
            case "十年级":
            case "高一":
                grade = 10;
                break;
            case "十一年级":
            case "高二":
                grade = 11;
                break;
            case "十二年级":
            case "高三":
                grade = 12;
                break;
        }
        return grade;
    }

    /**
     * The ranges are inclusive 1–6, 7–9 and 10–12; anything else, such as 0 or 13, yields 未知.
     */
    public static String getSchoolPeriod(int grade) {
        String period;
        if (grade > 0 && grade < 7) {
            period = "小学";
        } else if (grade > 6 && grade < 10) {
            period = "初中";
        } else if (grade > 9 && grade < 13) {
            period = "高中";
        } else {
            period = "未知";
        }
        return period;
    }

    /**
     * Turns an absolute grade into its year within its school stage: 8 becomes 2 and 11 becomes 2,
     * and both are rendered as 二年级, while 4 stays 4. Grades at or below 0 give an empty string.
     */
    public static String toGradeLabel(int grade) {
        if (grade > 6 && grade < 10) {
            grade -= 6;
        } else if (grade > 9 && grade < 13) {
            grade -= 9;
        }
        //小学不用转换grade
        if (grade <= 0) {
            return "";
        } else {
            return toChineseGradeNumeral(grade) + "年级";
        }
    }

    /**
     * Null input gives an empty list. Texts that parse to 0 are dropped and order is kept, so
     * ["三年级", "x", "高一"] yields [3, 10].
     */
    public static ArrayList<Integer> toGradeLevels(ArrayList<String> data) {
        ArrayList<Integer> gradeList = new ArrayList<>();
        if (data != null) {
            for (String gradeText : data) {
                int grade = toGradeLevel(gradeText);
                if (grade > 0) {
                    gradeList.add(grade);
                }
            }
        }
        return gradeList;
    }
}
