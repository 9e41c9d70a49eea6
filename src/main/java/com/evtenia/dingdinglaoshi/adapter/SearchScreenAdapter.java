/*
 * Builds a search-filter screen as a list of titled option grids. loadOptions reads the titles and
 * six option arrays from resources, then replaces row 3 with district names from AreaCodeDao,
 * chosen by the saved city in UserPrefs, and rewrites row 3's title to match. getItemViewType maps
 * rows 0–3 to one layout, row 4 to a multi-select PopGridAdapter fed from screenInfo.getTitle(),
 * and row 5 to another layout. Rows other than row 4 use a single-choice SearchGridAdapter seeded
 * from screenInfo.getData(row). Every child adapter gets the same OptionChooseListener, so all
 * choices reach one callback with their row index.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.ScreenInfo;
import com.evtenia.dingdinglaoshi.database.AreaCodeDao;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class SearchScreenAdapter extends RecyclerView.Adapter {

    private Context context;
    private ScreenInfo screenInfo;
    private OptionChooseListener chooseListener;
    private String[] titles;
    /**
     * Index i holds the options for row i, and its size sets the row count. Row 3 is replaced in
     * place, so the count stays at six.
     */
    private List<String[]> optionSets = new ArrayList<>();

    public SearchScreenAdapter(Context context, ScreenInfo screenInfo) {
        this.context = context;
        this.screenInfo = screenInfo;
        // Runs in the constructor, so the context must be usable and the stored area data readable
        // when the adapter is created.
        loadOptions();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ScreenViewHolder) holder, position);
    }

    public void setScreenInfo(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
        // Every row is rebound, and each rebind builds new grid adapters from this ScreenInfo.
        notifyDataSetChanged();
    }

    private void loadOptions() {
        titles = context.getResources().getStringArray(R.array.search_title);
        optionSets.add(context.getResources().getStringArray(R.array.grade));
        optionSets.add(context.getResources().getStringArray(R.array.screen_subject_search));
        optionSets.add(context.getResources().getStringArray(R.array.gender));
        optionSets.add(context.getResources().getStringArray(R.array.area));
        optionSets.add(context.getResources().getStringArray(R.array.teacher_title));
        optionSets.add(context.getResources().getStringArray(R.array.teacher_honorary));
        // Row 3 lists the districts of the user's city, or the default area when no city is set
        if (TextUtils.isEmpty(UserPrefs.getInstance().getCity())) {
            List<String> defaultArea = AreaCodeDao.getInstance().getAreaNames();
            String[] objects = defaultArea.toArray(new String[0]);
            // Removing and reinserting at index 3 needs the six arrays added above to already be
            // present, and it keeps the rest of the order intact.
            optionSets.remove(3);
            optionSets.add(3, objects);
            // With no saved city, the fixed default area and this fixed title are used.
            titles[3] = "行政区域（北京市-市辖区）";
        } else {
            List<String> name = AreaCodeDao.getInstance().getDistrictNames(UserPrefs.getInstance().getCity());
            String[] objects =  name.toArray(new String[0]);
            optionSets.remove(3);
            optionSets.add(3, objects);
            // The title carries the saved province and city, matching the districts loaded for
            // that city.
            titles[3] = "行政区域（" + UserPrefs.getInstance().getProvince() + "-" + UserPrefs.getInstance().getCity() + "）";
        }
    }

    public void setChooseListener(OptionChooseListener listener) {
        this.chooseListener = listener;
    }

    public ScreenViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 2 (row 5) and type 1 (row 4) get their own layouts. Type 0 rows use the default
        // one.
        if (viewType == 2) {
            view = LayoutInflater.from(context).inflate(R.layout.item_search_pop_c2, parent, false);
        } else if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.item_search_pop_c3, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_search_pop, parent, false);
        }
        ScreenViewHolder viewHolder = new ScreenViewHolder(view);
        return viewHolder;
    }

    public void bindItem(ScreenViewHolder holder, final int position) {
        holder.titleView.setText(titles[position]);
        if (getItemViewType(position) == 1) {
            // Child adapters are rebuilt on every bind, so what a grid shows comes only from
            // screenInfo. A choice not written back to screenInfo is lost on rebind.
            PopGridAdapter adapter = new PopGridAdapter(context, optionSets.get(position));
            adapter.setParentPosition(position);
            adapter.setSelectedItems(screenInfo.getTitle());
            adapter.setChooseListener(chooseListener);
            holder.gridView.setAdapter(adapter);
        } else {
            SearchGridAdapter adapter = new SearchGridAdapter(context, optionSets.get(position));
            adapter.setParentPosition(position);
            adapter.setChosen(screenInfo.getData(position));
            adapter.setChooseListener(chooseListener);
            holder.gridView.setAdapter(adapter);
        }
    }

    @Override
    public int getItemCount() {
        return optionSets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 2 gives 0, position 4 gives 1 and position 5 gives 2. Any later position falls
        // through to the base type.
        return position < 4 ? 0 : (position < 5 ? 1 : (position < 6 ? 2 : super.getItemViewType(position)));
    }

    public interface OptionChooseListener {
        /**
         * parentIndex is the row, childIndex the tapped option, chosen the single value, and
         * selected the set for multi-select rows. SearchGridAdapter passes null for selected.
         */
        void onOptionChosen(int parentIndex, int childIndex, String chosen, List<String> selected);
    }

    class ScreenViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        MyGridView gridView;

        public ScreenViewHolder(View itemView) {
            super(itemView);
            titleView = ((TextView) itemView.findViewById(R.id.tv_title));
            gridView = ((MyGridView) itemView.findViewById(R.id.gridview));
        }
    }

    /**
     * Call after the saved province or city changes. It repeats the row 3 replacement from
     * loadOptions and rebinds every row.
     */
    public void refreshOptions() {
        if (TextUtils.isEmpty(UserPrefs.getInstance().getCity())) {
            List<String> defaultArea = AreaCodeDao.getInstance().getAreaNames();
            String[] objects = defaultArea.toArray(new String[0]);
            optionSets.remove(3);
            optionSets.add(3, objects);
            titles[3] = "行政区域（北京市-市辖区）";
        } else {
            List<String> name = AreaCodeDao.getInstance().getDistrictNames(UserPrefs.getInstance().getCity());
            String[] objects =  name.toArray(new String[0]);
            optionSets.remove(3);
            optionSets.add(3, objects);
            titles[3] = "行政区域（" + UserPrefs.getInstance().getProvince() + "-" + UserPrefs.getInstance().getCity() + "）";
        }
        notifyDataSetChanged();
    }

}
