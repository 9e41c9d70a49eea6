/*
 * Uses the same pager, indicator, back handling and launch rules as ImagePagerActivity, but each
 * page is an ImageDetailSplicingFragment. The download icon asks the fragment on screen to save
 * its own image instead of fetching the URL again. The adapter is kept in a field so
 * fetchCurrentImage can reach that live fragment.
 */
package com.velmenex.imagesharelib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLDecoder;

public class ImagePagerSplicingActivity extends AppCompatActivity implements View.OnClickListener{
	private HackyViewPager viewPager;
	private TextView indicator;
	private SplicingPagerAdapter adapter;
	private int currentPosition;
	private String currentUrl = "";
	private boolean allowDownload = false;
	private ImageView downloadView;


	/**
	 * When the full-size array is null or a different length from imageSmall, imageSmall is used
	 * for both, so the adapter can index both arrays by the same position; null imageSmall
	 * launches nothing.
	 */
	public static void start(Context context,
							 String[] imageSmall,
							 String[] image,
							 boolean isAllowDownload) {
		if (imageSmall != null) {
			String[] fileUrls = image;
			if (fileUrls == null) {
				fileUrls = imageSmall;
			}
			if (fileUrls.length != imageSmall.length) {
				fileUrls = imageSmall;
			}
			Intent intent = new Intent(context, ImagePagerSplicingActivity.class);
			intent.putExtra("is_allow_download", isAllowDownload);
			intent.putExtra("small_image_urls", imageSmall);
			intent.putExtra("image_urls", fileUrls);
			context.startActivity(intent);
		}
	}

	/**
	 * Starting page, taken from the optional "image_index" extra or a saved position, and
	 * defaulting to 0.
	 */
	private int currentIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager_splicing);
		currentIndex = getIntent().getIntExtra("image_index", 0);
		final String[] urls = getIntent().getStringArrayExtra("image_urls");
		String[] small_urls = getIntent().getStringArrayExtra("small_image_urls");
		allowDownload = getIntent().getBooleanExtra("is_allow_download", false);

		viewPager = (HackyViewPager) findViewById(R.id.pager);
		// Kept in a field rather than a local because fetchCurrentImage needs it to look up the
		// visible fragment.
		adapter = new SplicingPagerAdapter(getSupportFragmentManager(), urls,small_urls);
		viewPager.setAdapter(adapter);

		indicator = (TextView) findViewById(R.id.indicator);

		CharSequence text = getString(R.string.viewpager_indicator, 1, viewPager.getAdapter().getCount());
		indicator.setText(text);
		// 更新下标
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				currentUrl = urls[position];
				CharSequence text = getString(R.string.viewpager_indicator, position + 1, viewPager.getAdapter().getCount());
				indicator.setText(text);
			}

		});
		if (savedInstanceState != null) {
			// A saved position wins over the intent index, so recreation keeps the user's page.
			currentIndex = savedInstanceState.getInt("STATE_POSITION");
		}

		viewPager.setCurrentItem(currentIndex);

		currentPosition = currentIndex;
		// Requires urls to be non-null and to contain currentIndex.
		currentUrl = urls[currentIndex];

		downloadView = (ImageView)findViewById(R.id.pic_down);
		if (allowDownload) {
			downloadView.setVisibility(View.VISIBLE);
			downloadView.setOnClickListener(this);
		} else {
			downloadView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here and read back in onCreate under the same key.
		outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.pic_down) {
			try {
				String url = currentUrl;
				// Decoded the same way as in ImagePagerActivity before being handed on; failures
				// are only printed, with no toast.
				if (url.contains("%")) {
					url = URLDecoder.decode(url, "UTF-8");
				}
				fetchCurrentImage(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class SplicingPagerAdapter extends FragmentStatePagerAdapter {

		public String[] fileUrls;
		public String[] smallUrls;

		public SplicingPagerAdapter(FragmentManager fm, String[] fileList, String[] small_urls) {
			super(fm);
			this.fileUrls = fileList;
			this.smallUrls = small_urls;
		}

		@Override
		public int getCount() {
			return fileUrls == null ? 0 : fileUrls.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Both arrays are read at the same index, which relies on start keeping them the same
			// length.
			String url = fileUrls[position];
			String smallurl = smallUrls[position];
			return ImageDetailSplicingFragment.newInstance(url,smallurl);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			super.destroyItem(container, position, object);
		}

	}

	public String fetchCurrentImage(String url) {
		String temp = "";
		try {
			// instantiateItem returns the fragment already attached at that position or creates
			// one, so the cast relies on getItem always building ImageDetailSplicingFragment.
			ImageDetailSplicingFragment fragment = (ImageDetailSplicingFragment) adapter.instantiateItem(viewPager,viewPager.getCurrentItem());
			// Saving is delegated to the fragment, which already holds its image; any exception is
			// swallowed and "" is returned instead.
			temp = fragment.saveImage();
		} catch (Exception e) {
		}

		return temp;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



}
