package com.valsavio;

/**
 * One schedule entry; the age limit is an int, and the adapter draws marks only for 12, 16 and 18,
 * with 0 meaning no mark.
 */
public class ScheduleElements {

	// Время начала
	String timeUp;
	// Изображение
	String imagel;

	String titleM;

	// Текст под заголовком
	String simpleText;

	// Продолжительность
	String duration;
	// возрастное ограничение
	int ageText;

	public ScheduleElements(String timeUp, String imagel, String titleM,
			String simpleText, String duration, int ageText) {
		this.timeUp = timeUp;
		this.imagel = imagel;
		this.titleM = titleM;
		this.simpleText = simpleText;
		this.duration = duration;
		this.ageText = ageText;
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

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getAgeText() {
		return ageText;
	}

	public void setAgeText(int ageText) {
		this.ageText = ageText;
	}

}
