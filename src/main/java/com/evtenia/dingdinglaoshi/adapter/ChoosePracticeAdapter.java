/*
 * Lists books as cards showing a region, grade and course line, the book name, an author and
 * publisher line, and a cover image. Tapping a card adds the book to, or removes it from, a
 * selection list supplied by the caller. The adapter changes that list in place and then calls
 * SelectionListener. setSelectedBooks must be called before the first bind, because every bind
 * calls contains on that list. Membership relies on List.contains and remove, so it depends on how
 * BookInfo defines equality.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.ProAndCity;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;

import java.util.List;

public class ChoosePracticeAdapter extends RecyclerView.Adapter<ChoosePracticeAdapter.PracticeHolder> {

	private Context context;

	private List<BookInfo> books;
	private SelectionListener selectionListener;
	/**
	 * Belongs to the caller and is changed directly by taps, so the caller always sees the current
	 * selection.
	 */
	private List<BookInfo> selected;

	public ChoosePracticeAdapter(Context context, List<BookInfo> books) {
		this.context = context;
		this.books = books;
	}

	public void setSelectedBooks(List<BookInfo> selected) {
		this.selected = selected;
	}

	@Override
	public PracticeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view= LayoutInflater.from(context).
				inflate(R.layout.item_choose_practice, parent, false);
		return new PracticeHolder(view);
	}

	class PracticeHolder extends RecyclerView.ViewHolder{

		ImageView coverImage;
		ImageView tipsImage;
		TextView gradeText;
		TextView nameText;
		TextView pressText;

		public PracticeHolder(View itemView) {
			super(itemView);
			coverImage = (ImageView) itemView.findViewById(R.id.image);
			tipsImage = (ImageView) itemView.findViewById(R.id.tips_image);
			gradeText = (TextView) itemView.findViewById(R.id.tv_grade);
			nameText = (TextView) itemView.findViewById(R.id.tv_name);
			pressText = (TextView) itemView.findViewById(R.id.tv_press);
		}
	}


	@Override
	public void onBindViewHolder(final PracticeHolder holder, final int position) {
		final BookInfo info = books.get(position);
		// Default label used when the book has no area entries.
		String city = "全国";

		List<ProAndCity> proAndCities = info.getArea();
		if (proAndCities!=null&&!proAndCities.isEmpty()){
			// Only the first area's city is used; a book with areas [A, B] shows A's city.
			city = proAndCities.get(0).getCity();
		}
		// City, grade name and course, joined by single spaces.
		String title = city + " " + GradeUtils.toGradeName(info.getGrade()) + " "+info.getCourse();
		holder.gradeText.setText(title);
		holder.nameText.setText(info.getBookname());
		// Two lines: the author followed by the literal suffix, then the publisher on the next
		// line.
		String pressText = info.getAuthor()+"编著\n"+info.getPublisher();
		holder.pressText.setText(pressText);
		ImageLoader.getInstance().loadWithDefault(context, info.getCoverurl(), holder.coverImage, R.mipmap.icon_book_default);

		// Selection is restored from list membership on each bind because recycled views may keep
		// the previous row's state.
		holder.itemView.setSelected(selected.contains(info));
		holder.tipsImage.setVisibility(selected.contains(info)?View.VISIBLE:View.GONE);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this row's views are updated, without a notify call, so no other row is
				// redrawn.
				if (selected.contains(info)){
					selected.remove(info);
					holder.itemView.setSelected(false);
					holder.tipsImage.setVisibility(View.GONE);
				}else{
					selected.add(info);
					holder.itemView.setSelected(true);
					holder.tipsImage.setVisibility(View.VISIBLE);
				}
				// Called after the list has been updated, so the listener reads the new selection.
				if (selectionListener != null)
					selectionListener.onSelectionChanged();
			}
		});

	}


	@Override
	public int getItemCount() {
		return books.size();
	}

	public void setSelectionListener(SelectionListener changeListener) {
		this.selectionListener = changeListener;
	}

	public interface SelectionListener {
		void onSelectionChanged();
	}

}
