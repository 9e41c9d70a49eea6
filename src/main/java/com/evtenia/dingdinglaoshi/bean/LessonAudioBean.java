/*
 * Extends BaseResult with one AudioInfo, which Gson reads from the JSON key lessonaudio into the
 * field audioInfo.
 */
package com.evtenia.dingdinglaoshi.bean;

import com.google.gson.annotations.SerializedName;

public class LessonAudioBean extends BaseResult {
	@SerializedName("lessonaudio")
	private AudioInfo audioInfo;

	public AudioInfo getAudioInfo() {
		return audioInfo;
	}

	public void setAudioInfo(AudioInfo audioInfo) {
		this.audioInfo = audioInfo;
	}
	
	
}
