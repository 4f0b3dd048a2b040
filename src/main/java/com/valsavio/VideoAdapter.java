/*
 * Binds a growing list of VideoElements to list rows that show a thumbnail, title and date,
 * loading each thumbnail by URL with AQuery. It keeps the passed list as viewedVideos and tracks a
 * separate count, listSize. addPage and clear update both and notify the view, so getCount follows
 * them. getView reuses recycled rows through a view holder stored in the row's tag.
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

public class VideoAdapter extends ArrayAdapter<VideoElements> {
    private Context mContext;
    private int mResourse;

    private ArrayList<VideoElements> viewedVideos = new ArrayList<>();
    private AQuery aq;
    /**
     * getCount returns this value rather than the list's size, so changes to the list are shown
     * only when they go through addPage or clear.
     */
    public int listSize;

    public VideoAdapter(Context context, int textViewResourceId, ArrayList <VideoElements> items) {
        super(context, textViewResourceId, items);
        mContext = context;
        aq = new AQuery(mContext);
        viewedVideos = items;
        mResourse = textViewResourceId;
        listSize = items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        VideoElements elementsNews = viewedVideos.get(position);

        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HelpSetka setka;

        // A row is inflated only when none is recycled. The holder keeps the findViewById results
        // so reused rows skip those lookups.
        if (convertView == null) {
            convertView = vi.inflate(mResourse, null);
            setka = new HelpSetka();
            setka.image = (ImageView)convertView.findViewById(R.id.video_img);
            setka.title = (TextView)convertView.findViewById(R.id.title);
            setka.date = (TextView)convertView.findViewById(R.id.date);

            convertView.setTag(setka);
        } else {
            setka = (HelpSetka) convertView.getTag();
        }

        boolean fileCache = true;
        boolean memCache = true;
        // The thumbnail is loaded with both memory and file caching enabled.
        aq.id(setka.image).image(elementsNews.getImage(), memCache, fileCache);

        setka.title.setText(elementsNews.getTitle());
        setka.date.setText(elementsNews.getDate());

        return convertView;
    }

    @Override
    public int getCount() {
        return listSize;
    }

    public void addPage(ArrayList <VideoElements> newPage)
    {
        viewedVideos.addAll(newPage);
        listSize = viewedVideos.size();
        this.notifyDataSetChanged();
    }

    @Override
    public void clear() {
        viewedVideos.clear();
        listSize = 0;
        this.notifyDataSetChanged();
    }

    /**
     * View holder for one row. Only image, title and date are filled in getView.
     */
    public class HelpSetka {
        ImageView image;
        TextView title;
        TextView date;

        ImageView image2;
        TextView title2;
        TextView date2;
    }
}
