/*
 * Lists books as cards with the same region, grade, course, name, author and publisher lines and
 * cover image as the practice chooser. It also shows a tips image on any book not marked as
 * bought. Row clicks are forwarded with the position.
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
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;

import java.util.List;

public class StudentPracticeAdapter extends RecyclerView.Adapter<StudentPracticeAdapter.StudentPracticeHolder> {

	private Context context;

	private List<BookInfo> books;
	private ItemClickListener clickListener;

	public StudentPracticeAdapter(Context context, List<BookInfo> books) {
		this.context = context;
		this.books = books;
	}


	public void setClickListener(ItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public StudentPracticeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view= LayoutInflater.from(context).
				inflate(R.layout.item_student_practice, parent, false);
		return new StudentPracticeHolder(view);
	}

	class StudentPracticeHolder extends RecyclerView.ViewHolder{

		ImageView coverImage;
		ImageView tipsImage;
		TextView gradeText;
		TextView nameText;
		TextView pressText;


		public StudentPracticeHolder(View itemView) {
			super(itemView);
			coverImage = (ImageView) itemView.findViewById(R.id.image);
			tipsImage = (ImageView) itemView.findViewById(R.id.tips_image);
			gradeText = (TextView) itemView.findViewById(R.id.tv_grade);
			nameText = (TextView) itemView.findViewById(R.id.tv_name);
			pressText = (TextView) itemView.findViewById(R.id.tv_press);
		}
	}

	@Override
	public void onBindViewHolder(final StudentPracticeHolder holder, final int position) {
		final BookInfo info = books.get(position);
		// Default label used when the book has no area entries.
		String city = "全国";

		List<ProAndCity> proAndCities = info.getArea();
		if (proAndCities!=null&&!proAndCities.isEmpty()){
			// Only the first area's city is used.
			city = proAndCities.get(0).getCity();
		}
		String title = city + " " + GradeUtils.toGradeName(info.getGrade()) + " "+info.getCourse();
		holder.gradeText.setText(title);
		holder.nameText.setText(info.getBookname());
		// The author with the literal suffix, then the publisher on a new line.
		String pressText = info.getAuthor()+"编著\n"+info.getPublisher();
		holder.pressText.setText(pressText);
		ImageLoader.getInstance().loadWithDefault(context, info.getCoverurl(), holder.coverImage, R.mipmap.icon_book_default);

		// Only a bought value of 1 hides the tips image; any other value, such as 0, shows it.
		// Both branches are set so that recycled views do not keep the other state.
		if (info.getBought()==1){
			holder.tipsImage.setVisibility(View.GONE);
		}else{
			holder.tipsImage.setVisibility(View.VISIBLE);
		}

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
		return books.size();
	}

}
