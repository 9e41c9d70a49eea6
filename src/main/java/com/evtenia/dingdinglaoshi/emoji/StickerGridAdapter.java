/*
 * Fills one page of a sticker grid with up to eight stickers from a StickerCategory, starting at
 * startIndex. Each cell reuses its view through a ViewHolder stored as the view's tag. Glide loads
 * the thumbnail from the URI that StickerManager builds from the sticker's category and name.
 */
package com.evtenia.dingdinglaoshi.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtenia.dingdinglaoshi.R;

public class StickerGridAdapter extends BaseAdapter {
    private Context mContext;
    private int startIndex;
    private StickerCategory category;

    public StickerGridAdapter(Context context, StickerCategory category, int startIndex) {
        this.mContext = context;
        this.category = category;
        this.startIndex = startIndex;
    }


    @Override
    public int getCount() {
        // Eight cells per page; for example, 19 stickers with startIndex 16 give 3 cells.
        return Math.min(category.getStickers().size() - startIndex, 8);
    }

    @Override
    public Object getItem(int position) {
        return category.getStickers().get(startIndex + position);
    }

    @Override
    public long getItemId(int position) {
        return startIndex + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled view already carries its holder in the tag, so findViewById runs only when a
        // new view is inflated.
        if (null == convertView) {
            convertView = View.inflate(mContext, R.layout.sticker_picker_view, null);
            viewHolder = new ViewHolder();
            viewHolder.thumbImage = (ImageView) convertView.findViewById(R.id.sticker_thumb_image);
            viewHolder.descLabel = (TextView) convertView.findViewById(R.id.sticker_desc_label);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int index = startIndex + position;
        // Because getCount limits positions to below size minus startIndex, this check holds for
        // every position the grid asks for.
        if (index < category.getStickers().size()) {
            Sticker sticker = category.getStickers().get(index);
            if (sticker != null) {
                // Disk caching is off, so each bind loads through the URI again, and a failed load
                // shows default_img_failed.
                Glide.with(mContext).load(StickerManager.getInstance().getStickerUri(sticker.getCategory(), sticker.getName()))
                        .error(R.mipmap.default_img_failed)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontAnimate()
                        .into(viewHolder.thumbImage);
                // The label is hidden for each bound sticker, leaving only the image visible.
                viewHolder.descLabel.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    class ViewHolder {
        public ImageView thumbImage;
        public TextView descLabel;
    }
}
