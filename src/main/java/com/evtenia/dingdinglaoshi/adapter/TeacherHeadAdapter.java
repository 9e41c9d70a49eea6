/*
 * Supplies head images to the avatar GridView in course cards, one cell per URL in the given list.
 * getView reuses a recycled cell through the HeadImageHolder stored in its tag and loads the URL
 * into it as a circular image.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;

import java.util.List;

/**
 * 课程老师头像
 *
 */
public class TeacherHeadAdapter extends BaseAdapter {
    private Context context;
    private List<String> imageUrls;

    public TeacherHeadAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object getItem(int i) {
        return imageUrls.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0 regardless of position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        HeadImageHolder headImageHolder;
        // The holder is set as the tag on first inflation, and the else branch relies on that to
        // reach the ImageView without another lookup.
        if(null == view) {
            headImageHolder = new HeadImageHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_course_teacher_header, viewGroup, false);
            view.setTag(headImageHolder);
            headImageHolder.headImage = view.findViewById(R.id.head_img);
        }else{
            headImageHolder = (HeadImageHolder) view.getTag();
        }
        // getItem returns the URL at this position, cast back to String for the loader.
        ImageLoader.getInstance().loadCircle(context, (String) getItem(i), headImageHolder.headImage, 30);
        return view;
    }

    class HeadImageHolder {
        ImageView headImage;
    }
}
