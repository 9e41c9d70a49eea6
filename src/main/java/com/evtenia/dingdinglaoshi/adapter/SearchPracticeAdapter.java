/*
 * Lists chapters, each with a title made of its name and title and a summary that counts
 * subchapters and questions. Row clicks are forwarded with the position.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.ChapterInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;

import java.util.List;

public class SearchPracticeAdapter extends RecyclerView.Adapter<SearchPracticeAdapter.ChapterHolder> {

	private Context context;

	private List<ChapterInfo> chapters;
	private ItemClickListener clickListener;

	public SearchPracticeAdapter(Context context, List<ChapterInfo> chapters) {
		this.context = context;
		this.chapters = chapters;
	}

	public void setClickListener(ItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view= LayoutInflater.from(context).
				inflate(R.layout.item_search_practice, parent, false);
		return new ChapterHolder(view);
	}

	class ChapterHolder extends RecyclerView.ViewHolder{

		TextView titleText;
		TextView contentText;

		public ChapterHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.title);
			contentText = (TextView) itemView.findViewById(R.id.content);
		}
	}


	@Override
	public void onBindViewHolder(final ChapterHolder holder, final int position) {
		ChapterInfo info = chapters.get(position);
		// Name and title joined by a full-width colon.
		holder.titleText.setText(info.getChapter_name()+"："+info.getChapter_title());
		String content = "共";
		// The subchapter part appears only when the count is above 0; 3 subchapters with 5 + 7
		// questions give "共3章节 12题目", and 0 subchapters give "共12题目".
		if (info.getChild_chapter_numbers()>0) {
			content += (info.getChild_chapter_numbers() + "章节 ");
		}
		// The parentheses make the two counts add as numbers before joining the string; without
		// them, 5 and 7 would print as "57".
		content += (info.getHas_record_number()+info.getNot_record_number()) + "题目";
		holder.contentText.setText(content);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is the value captured at bind time.
				if (clickListener!=null) clickListener.onItemClick(v, position);
			}
		});
    }


	@Override
	public int getItemCount() {
		return chapters.size();
	}


}
