/*
 * Holds one schedule entry: start time, image URL, title, text under the title, duration and age
 * limit, all set by the constructor and changeable through setters. ScheduleAdapter reads each
 * field to fill one list row.
 */
package com.valsavio;

public class ScheduleElements {

	// Время начала
	String timeUp;
	// Изображение
	String imagel;

	/**
	 * Shown as the row's title.
	 */
	String titleM;

	// Текст под заголовком
	String simpleText;

	// Продолжительность
	String duration;
	// возрастное ограничение
	int ageLimit;

	/**
	 * Arguments follow field order; no value is checked or converted.
	 */
	public ScheduleElements(String timeUp, String imagel, String titleM,
			String simpleText, String duration, int ageLimit) {
		this.timeUp = timeUp;
		this.imagel = imagel;
		this.titleM = titleM;
		this.simpleText = simpleText;
		this.duration = duration;
		this.ageLimit = ageLimit;
	}

	public String getTimeUp() {
		return timeUp;
	}

	public void setTimeUp(String timeUp) {
		this.timeUp = timeUp;
	}

	public String getImagel() {
		return imagel;
	}

	public void setImagel(String imagel) {
		this.imagel = imagel;

	}

	public String getTitleM() {
		return titleM;
	}

	public void setTitleM(String titleM) {
		this.titleM = titleM;

	}

	public String getSimpleText() {
		return simpleText;
	}

	public void setSimpleText(String simpleText) {
		this.simpleText = simpleText;
	}

	/**
	 * A string shown in the row exactly as stored.
	 */
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * ScheduleAdapter draws an age mark only for 12, 16 and 18; any other value shows no mark.
	 */
	public int getAgeLimit() {
		return ageLimit;
	}

	public void setAgeLimit(int ageLimit) {
		this.ageLimit = ageLimit;
	}

}
