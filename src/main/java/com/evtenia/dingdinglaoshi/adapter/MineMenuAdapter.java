/*
 * Shows the profile menu as rows whose title and value come from the items list and whose left
 * icon comes from the icons array at the same position. Divider style and click action are both
 * chosen by fixed positions, so the order of entries the caller passes must match those positions.
 * Taps on positions 0, 1, 4 and 5 open screens; a tap on any other position does nothing. Views
 * are reset on each bind, so recycled rows do not keep another row's divider.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.NameValue;
import com.evtenia.dingdinglaoshi.ui.book.HomeWorkActivity;
import com.evtenia.dingdinglaoshi.ui.certificate.TeacherCertificationActivity;
import com.evtenia.dingdinglaoshi.ui.mine.CourseCacheActivity;
import com.evtenia.dingdinglaoshi.ui.mine.SettingActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;

import java.util.List;

public class MineMenuAdapter extends RecyclerView.Adapter<MineMenuAdapter.MineMenuViewHolder> {
    private Context context;
    private List<NameValue> items;
    /**
     * Indexed by position in parallel with items, so it needs at least as many entries as items or
     * binding throws ArrayIndexOutOfBoundsException.
     */
    private int[] icons;

    public MineMenuAdapter(Context context, List<NameValue> items, int[] icons) {
        this.context = context;
        this.items = items;
        this.icons = icons;
    }

    @Override
    public MineMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_mine2, parent, false);
        MineMenuViewHolder holder = new MineMenuViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(MineMenuViewHolder viewHolder, final int position) {
        // Items 0, 1 and 3 get the full-width divider, the others the short one
        if (position == 0 || position == 1 || position == 3) {
            viewHolder.line.setVisibility(View.VISIBLE);
            viewHolder.smallLine.setVisibility(View.GONE);
        } else {
            viewHolder.line.setVisibility(View.GONE);
            viewHolder.smallLine.setVisibility(View.VISIBLE);
        }
        // The right-hand image is shown on every row.
        viewHolder.image.setVisibility(View.VISIBLE);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 0 and 1 cast the context to Activity, so the adapter must be built
                // with an Activity context whenever those rows exist; positions 2 and 3 match no
                // branch.
                if (position == 0) {
                    HomeWorkActivity.start((Activity) context);
                } else if (position == 4) {
                    ActivityNavigator.startActivity(context, CourseCacheActivity.class);
                } else if (position == 5) {
                    ActivityNavigator.startActivity(context, SettingActivity.class);
                } else if (position == 1) {
                    TeacherCertificationActivity.start((Activity) context);
                }
            }
        });
        NameValue nameValue = items.get(position);
        viewHolder.title.setText(nameValue.getName());
        viewHolder.content.setText(nameValue.getValue());
        // Expects a drawable resource id at this index.
        viewHolder.iconLeft.setImageResource(icons[position]);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MineMenuViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        TextView content;
        View line;
        View smallLine;
        ImageView image;
        ImageView iconLeft;

        public MineMenuViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            content = itemView.findViewById(R.id.content);
            line = itemView.findViewById(R.id.line);
            smallLine = itemView.findViewById(R.id.small_line);
            image = itemView.findViewById(R.id.image);
            iconLeft = itemView.findViewById(R.id.iv_left);
        }
    }
}
