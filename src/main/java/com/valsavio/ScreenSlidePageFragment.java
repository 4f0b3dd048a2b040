package com.valsavio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * One page of the first-run slide pager; init must be called before the fragment is added to choose
 * which page is shown. It keeps the page in its arguments, so a recreated page shows the same one.
 */
public class ScreenSlidePageFragment extends Fragment {


    private int numberOfSlide;

    public ScreenSlidePageFragment() {
        // Required empty public constructor
    }

    public void init(int Num){
        numberOfSlide = Num;
        Bundle args = new Bundle();
        args.putInt("numberOfSlide", Num);
        setArguments(args);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ScrollView mScrollView;
        numberOfSlide = getArguments().getInt("numberOfSlide");
        // Inflate the layout for this fragment
        View firstScreenSlide = inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        mScrollView = (ScrollView)firstScreenSlide.findViewById(R.id.ScrollViewContent);
        // Slides 0 to 4 only set a background. Slide 5 leaves the pager: it opens the main screen
        // and finishes the host activity, which must be a FirstScreenSlidePagerActivity.
        switch (numberOfSlide){
            case 0:
                mScrollView.setBackgroundResource(R.drawable.first_slide_1);
                break;
            case 1:
                mScrollView.setBackgroundResource(R.drawable.first_slide_2);
                break;
            case 2:
                mScrollView.setBackgroundResource(R.drawable.first_slide_3);
                break;
            case 3:
                mScrollView.setBackgroundResource(R.drawable.first_slide_4);
                break;
            case 4:
                mScrollView.setBackgroundResource(R.drawable.first_slide_5);
                break;
            case 5:
                Intent intent = new Intent(getActivity(), Main2x2.class);
                // помещаем информацию в интент
                Bundle b = new Bundle();
                b.putString("Screen", "mainScreen");
                // Tells the main screen to start with "mainScreen" and 3 pages.
                b.putInt("num_pages", 3);
                intent.putExtras(b);
                ((FirstScreenSlidePagerActivity) getActivity()).startActivity(intent);
                ((FirstScreenSlidePagerActivity) getActivity()).finish();
                break;
        }
        return firstScreenSlide;
    }


}
