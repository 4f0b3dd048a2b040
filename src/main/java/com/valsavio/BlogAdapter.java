/*
 * Builds the rows of the blog list, each with a picture, a title, a date and the start of the text
 * as plain text. The adapter keeps the same list object it was given, and addPage appends the next
 * page to it and refreshes the list. Each row view holds its child views in a RowHolder, so
 * recycled rows skip findViewById.
 */
package com.valsavio;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;

/**
 * Rows of the blog list (picture, title, date, start of the text). It shows the list it was
 * given, and addPage appends into that same list.
 */
public class BlogAdapter extends ArrayAdapter<BlogElements> {
    private int mResourse;
    private ArrayList<BlogElements> blogPosts;
    private AQuery aq;

    public BlogAdapter(Context context, int textViewResourceId, ArrayList<BlogElements> items) {
        super(context, textViewResourceId, items);
        aq = new AQuery(context);
        // ArrayAdapter keeps this same list, so changes made through blogPosts also change the
        // count and items it reports.
        blogPosts = items;
        mResourse = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        BlogElements post = blogPosts.get(position);
        RowHolder holder;

        // A new row is inflated only when there is no recycled view; otherwise the holder saved in
        // its tag is reused.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(mResourse, viewGroup, false);
            holder = new RowHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.blog_img);
            holder.title = (TextView) convertView.findViewById(R.id.blog_title);
            holder.date = (TextView) convertView.findViewById(R.id.blog_date);
            holder.text = (TextView) convertView.findViewById(R.id.blog_text);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        // A post with an empty image URL hides the picture, and a recycled row shows it again for
        // a post that has one.
        if (post.getImage().isEmpty()) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            aq.id(holder.image).image(post.getImage(), true, true);
        }
        holder.title.setText(post.getName());
        holder.date.setText(post.getDate());
        // The HTML of the post is turned into plain text with its tags removed, and the spaces at
        // its ends are trimmed.
        holder.text.setText(Html.fromHtml(post.getText()).toString().trim());

        return convertView;
    }

    public void addPage(ArrayList<BlogElements> newPage) {
        // New posts go to the end, after the rows already shown.
        blogPosts.addAll(newPage);
        notifyDataSetChanged();
    }

    private static class RowHolder {
        ImageView image;
        TextView title;
        TextView date;
        TextView text;
    }
}
