/*
 * Holds a single SharedPreferences file, opened once from the application context, and reads and
 * writes string values by key through one shared instance.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.MyApplication;

public class AudioRecordPrefs {

  private SharedPreferences preferences;
  private AudioRecordPrefs() {

    preferences = MyApplication.appContext.getSharedPreferences("velmenex_record_audio", Context.MODE_PRIVATE);
  }

  /**
   * Built when the class loads, so MyApplication.appContext must already be set before the first
   * use of this class.
   */
  private static AudioRecordPrefs instance = new AudioRecordPrefs();

  public static  AudioRecordPrefs getInstance(){

    return instance;
  }

  public void putString(String key, String value) {
    if (!TextUtils.isEmpty(key)) {
      // Keys that are null or empty are skipped, and commit() writes at once.
      preferences.edit().putString(key, value).commit();
    }
  }

  /**
   * 获取指定key对应的值
   */
  public String getString(String key) {
    return preferences.getString(key, "");
  }
}
