/*
 * Feeds schedule entries into a list view. getView inflates a schedule_list row once, keeps its
 * child views in a HelpSetka stored as the row's tag, and fills time, title, duration, description
 * and an age mark on every call. The picture is loaded by AQuery from the entry's image URL.
 * upDateEntries swaps the backing list, and getCount follows it so the list length matches.
 */
package com.valsavio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;

public class ScheduleAdapter extends ArrayAdapter<ScheduleElements> {

	/**
	 * The list read by getView and getCount; upDateEntries replaces it.
	 */
	private ArrayList<ScheduleElements> mSchedule = new ArrayList<ScheduleElements>();
	private Context mContext;
	private AQuery aq;
	/**
	 * Overwritten on every getView call with the entry for the requested position.
	 */
	private ScheduleElements elementsNews;
	private int count;

	public ScheduleAdapter(Context context, int textViewResourceId,
			ArrayList<ScheduleElements> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		aq = new AQuery(mContext);
		mSchedule = items;
		count = items.size();
	}

	/**
	 * Recycled rows skip inflation and the view lookups, so every field must be set again below;
	 * otherwise a reused row would keep the previous entry's values.
	 */
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		elementsNews = mSchedule.get(position);
		HelpSetka setka;
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Views are looked up only for a newly inflated row and then reached through the tag.
		if (convertView == null) { // Создание белья
			convertView = inflater.inflate(R.layout.schedule_list, null);

			setka = new HelpSetka();
			// Сначала все время в сетку
			setka.time = (TextView) convertView.findViewById(R.id.time);// 1
			// Потом картинку
			setka.image = (ImageView) convertView
					.findViewById(R.id.schedule_img); // 2
			// Наименование передачи
			setka.title = (TextView) convertView.findViewById(R.id.title);// 3
			// Продолжительность
			setka.duration = (TextView) convertView.findViewById(R.id.duration); // 4
			// Описание
			setka.description = (TextView) convertView
					.findViewById(R.id.description);// 5
			// Возраст
			setka.age = (ImageView) convertView.findViewById(R.id.age);// 6

			convertView.setTag(setka);
			// 1
			setka.time.setText(elementsNews.getTimeUp());
		}

		else {
			setka = (HelpSetka) convertView.getTag();
		}

		// True for both flags makes AQuery keep the image in memory and on disk, so rows scrolled
		// back into view need not fetch it again.
		boolean memCache = true;
		boolean fileCache = true;
		setka.time.setText(elementsNews.getTimeUp());
		aq.id(setka.image).image(elementsNews.getImagel(), memCache, fileCache); // 2
		setka.title.setText(elementsNews.getTitleM());
		setka.duration.setText(elementsNews.getDuration());
		setka.description.setText(elementsNews.getSimpleText());
		// The mark is cleared first, as recycled rows keep the old image; only 12, 16 and 18 have a
		// mark of their own.
		setka.age.setImageResource(0);
		if (elementsNews.getAgeLimit() == 12) {
			setka.age.setImageResource(R.drawable.mark12);
		}
		if (elementsNews.getAgeLimit() == 16) {
			setka.age.setImageResource(R.drawable.mark16);
		}
		if (elementsNews.getAgeLimit() == 18) {
			setka.age.setImageResource(R.drawable.mark18);
		}

		return convertView;
	}

	/**
	 * getView and getCount read mSchedule, so after notifyDataSetChanged the list redraws from the
	 * new entries.
	 */
	public void upDateEntries(ArrayList<ScheduleElements> schedule) {
		mSchedule = schedule;
		notifyDataSetChanged();
	}

	/**
	 * Holder for one row's child views, stored as the row's tag.
	 */
	public class HelpSetka {
		TextView time;
		ImageView image;
		TextView title;
		TextView duration;
		TextView description;
		ImageView age;
	}

	/**
	 * Follows mSchedule rather than the list given to the superclass, so the row count tracks
	 * upDateEntries.
	 */
	public int getCount() {
		return mSchedule.size();
	}
}
