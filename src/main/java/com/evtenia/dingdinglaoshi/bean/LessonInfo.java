/*
 * Holds one lesson's data as plain fields, each with a getter and a setter. The fields cover media
 * addresses and duration, drawing-board and meeting IDs, local board paths, descriptive text,
 * status, a teacher summary, and start and end times. No method checks, converts or links values:
 * each setter stores its argument as given. The class is Serializable, so a whole lesson can be
 * passed or stored as one object.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Serialization writes every field below, including the nested teacherbrief object and the
 * lessonvideo_id list, so those referenced objects must themselves be serializable whenever they
 * are not null.
 */
public class LessonInfo implements Serializable{
	private String lessonaudio_url;//课程音频地址
	private List<String> lessonvideo_id;//多课时ID
	private String lessonvideocover_url;//封面
	private int length;//视频时长
	private String lessonvideo_url;//视频路径
	private String drawing_id;//画板ID
	private String savePath;//本地画板路径:文件夹
	private String palettePath;//回放需要的画板的位置

	private String meeting_id;//会议ID

	/**
	 * createtime, start_time and end_time stay raw strings, and no method here parses, orders or
	 * validates them.
	 */
	private String createtime;
	private String grade;
	/**
	 * id and status are primitives, so an object whose values were never set reads 0 rather than
	 * null.
	 */
	private int id;
	private String introduction;
	private String name;
	private String schedule;
	private String subject;
	private int status;
	private GuideTeacherInfo teacherbrief;
	private String start_time;
	private String end_time;


	public String getLessonaudio_url() {
		return lessonaudio_url;
	}

	public void setLessonaudio_url(String lessonaudio_url) {
		this.lessonaudio_url = lessonaudio_url;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that adds or removes IDs changes
	 * this lesson's list.
	 */
	public List<String> getLessonvideo_id() {
		return lessonvideo_id;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list show up
	 * here too.
	 */
	public void setLessonvideo_id(List<String> lessonvideo_id) {
		this.lessonvideo_id = lessonvideo_id;
	}

	public String getLessonvideocover_url() {
		return lessonvideocover_url;
	}

	public void setLessonvideocover_url(String lessonvideocover_url) {
		this.lessonvideocover_url = lessonvideocover_url;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getLessonvideo_url() {
		return lessonvideo_url;
	}

	public void setLessonvideo_url(String lessonvideo_url) {
		this.lessonvideo_url = lessonvideo_url;
	}

	public String getDrawing_id() {
		return drawing_id;
	}

	public void setDrawing_id(String drawing_id) {
		this.drawing_id = drawing_id;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getMeeting_id() {
		return meeting_id;
	}

	public void setMeeting_id(String meeting_id) {
		this.meeting_id = meeting_id;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public GuideTeacherInfo getTeacherbrief() {
		return teacherbrief;
	}

	public void setTeacherbrief(GuideTeacherInfo teacherbrief) {
		this.teacherbrief = teacherbrief;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	/**
	 * palettePath has its accessors after the others but is an ordinary field like the rest: it is
	 * serialized and printed by toString.
	 */
	public String getPalettePath() {
		return palettePath;
	}

	public void setPalettePath(String palettePath) {
		this.palettePath = palettePath;
	}

	/**
	 * Builds a debug string from every field except lessonaudio_url; null fields print as null,
	 * and teacherbrief prints through its own toString.
	 */
	@Override
	public String toString() {
		return "LessonInfo{" +
				"createtime='" + createtime + '\'' +
				", grade='" + grade + '\'' +
				", id=" + id +
				", introduction='" + introduction + '\'' +
				", name='" + name + '\'' +
				", schedule='" + schedule + '\'' +
				", subject='" + subject + '\'' +
				", status=" + status +
				", drawing_id='" + drawing_id + '\'' +
				", meeting_id='" + meeting_id + '\'' +
				", teacherbrief=" + teacherbrief +
				", savePath='" + savePath + '\'' +
				", palettePath='" + palettePath + '\'' +
				", lessonvideo_id=" + lessonvideo_id +
				", lessonvideo_url='" + lessonvideo_url + '\'' +
				", lessonvideocover_url='" + lessonvideocover_url + '\'' +
				", length=" + length +
				", start_time='" + start_time + '\'' +
				", end_time='" + end_time + '\'' +
				'}';
	}
}
