/*
 * A full-screen pager that shows one ImageDetailFragment per image, each given the full-size URL
 * and the small URL at the same index. Callers launch it with start or startLandscape, which put
 * both arrays and a download flag into the intent. onCreate reads these back, builds the adapter,
 * and keeps currentUrl in step with the selected page. When downloads are allowed, tapping the
 * download icon fetches currentUrl through ImageLoader's Glide request manager as bytes, then
 * writes them under external storage in a folder built from ImageConfig.
 */
package com.velmenex.imagesharelib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URLDecoder;

public class ImagePagerActivity extends AppCompatActivity implements View.OnClickListener{
	private HackyViewPager viewPager;
	private TextView indicator;
	private int currentPosition;
	private String currentUrl = "";
	private boolean allowDownload = false;
	private ImageView downloadView;


	/**
	 * The full-size array is replaced by imageSmall when it is null or has a different length,
	 * e.g. 3 small and 2 full URLs use the 3 small ones twice over. This keeps both arrays equally
	 * long, which the adapter relies on when it indexes both by position. If imageSmall is null,
	 * nothing is launched.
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
			Intent intent = new Intent(context, ImagePagerActivity.class);
			intent.putExtra("is_allow_download", isAllowDownload);
			intent.putExtra("small_image_urls", imageSmall);
			intent.putExtra("image_urls", fileUrls);
			context.startActivity(intent);
		}
	}

	/**
	 * Same launch rules as start, plus the "land" extra that makes onCreate go full screen in
	 * landscape.
	 */
	public static void startLandscape(Context context,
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
			Intent intent = new Intent(context, ImagePagerActivity.class);
			intent.putExtra("is_allow_download", isAllowDownload);
			intent.putExtra("small_image_urls", imageSmall);
			intent.putExtra("image_urls", fileUrls);
			intent.putExtra("land",true);
			context.startActivity(intent);
		}
	}
	/**
	 * Starting page; neither start method puts "image_index" in the intent, so launches through
	 * them open at page 0 unless a saved position is restored.
	 */
	private int imageIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean land = getIntent().getBooleanExtra("land",false);
		if(land){
			// Window flags and orientation are applied before setContentView, so the layout is
			// inflated into the full-screen window.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			//    横屏代码
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.activity_image_pager);
		imageIndex = getIntent().getIntExtra("image_index", 0);
		final String[] urls = getIntent().getStringArrayExtra("image_urls");
		String[] small_urls = getIntent().getStringArrayExtra("small_image_urls");
		allowDownload = getIntent().getBooleanExtra("is_allow_download", false);

		viewPager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls,small_urls);
		viewPager.setAdapter(mAdapter);

		indicator = (TextView) findViewById(R.id.indicator);

		// The indicator starts at page 1; the listener below is registered before setCurrentItem,
		// so a nonzero start or restored position also updates it.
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
				// currentUrl always holds the full-size URL of the visible page, because that is
				// what the download button fetches.
				currentUrl = urls[position];
				CharSequence text = getString(R.string.viewpager_indicator, position + 1, viewPager.getAdapter().getCount());
				indicator.setText(text);
			}

		});
		if (savedInstanceState != null) {
			// A saved position overrides the intent index, so recreation, e.g. after rotation,
			// returns to the page the user was on.
			imageIndex = savedInstanceState.getInt("STATE_POSITION");
		}

		viewPager.setCurrentItem(imageIndex);

		currentPosition = imageIndex;
		// Needs a non-null urls array that contains imageIndex.
		currentUrl = urls[imageIndex];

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
		outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity itself so it can apply the push_right transition instead of
		// the default one.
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
				// The URL is decoded before download, the same way as ImageLoader.decodeUrl; any
				// exception while starting the download shows the failure toast.
				if (url.contains("%")) {
					url = URLDecoder.decode(url, "UTF-8");
				}
				downloadImage(url);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ImagePagerActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state, so
	 * memory stays bounded for long image lists. getCount follows fileUrls, so smallUrls must be
	 * at least as long.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public String[] fileUrls;
		public String[] smallUrls;

		public ImagePagerAdapter(FragmentManager fm, String[] fileList,String[] small_urls) {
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
			String url = fileUrls[position];
			String smallurl = smallUrls[position];
			return ImageDetailFragment.newInstance(url,smallurl);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			super.destroyItem(container, position, object);
		}

	}

	public String downloadImage(String url) {
		// Falls back to the "download" subfolder when no folder is configured.
		String fileSaveDirectory = ImageConfig.imageFolder;
		if (TextUtils.isEmpty(fileSaveDirectory)) {
			fileSaveDirectory = "download";
		}
		final String dir = ensureDirectory(fileSaveDirectory);
		// The file name is everything after the last '/', so a URL ending in /p/cat.jpg is saved
		// as dir + "cat.jpg", and an existing file with that name is overwritten.
		final String fileName = dir + url.substring(url.lastIndexOf("/") + 1, url.length());
		// asBitmap().toBytes() has Glide decode the image and re-encode it into a byte array, so
		// the saved file is Glide's encoding, not a copy of the original.
		ImageLoader.getInstance().getRequestManager(this)
				.load(url)
				.asBitmap()
				.toBytes()
				.into(new SimpleTarget<byte[]>() {
					@Override
					public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
						boolean saved = saveImage(resource, fileName);
						if (saved) {
							Toast.makeText(ImagePagerActivity.this, "保存图片成功，图片存放路径为：" + fileName, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ImagePagerActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						super.onLoadFailed(e, errorDrawable);
						Toast.makeText(ImagePagerActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
					}
				});
		// The download finishes asynchronously after this returns, so the result is reported only
		// through the toasts above.
		return "";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	/**
	 * Returns true only after both write and flush succeed; the stream is closed in finally
	 * whether or not writing failed.
	 */
	private boolean saveImage(byte[] bytes, String path) {
		boolean foot = false;
		FileOutputStream fosImage = null;
		File fileImage = null;
		try {
			fileImage = new File(path);
			fosImage = new FileOutputStream(fileImage);
			fosImage.write(bytes);
			fosImage.flush();
			foot = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fosImage.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return foot;
	}

	public String ensureDirectory(String s) {

		String earn_default;
		// A trailing slash is added so the folder name joins cleanly; an empty or null name adds
		// nothing after the app folder.
		if (s != null && !s.equals("") && !s.endsWith("/")) {
			s += "/";
		}
		// The result is external storage + "/" + appName + "/" + s, e.g. appName "Demo" and s
		// "download/" give <external>/Demo/download/.
		earn_default = "/" + ImageConfig.appName + "/";
		String absolute_dir;
		if (this.isExternalStorageMounted()) {
			absolute_dir = Environment.getExternalStorageDirectory().toString() + earn_default + s;
		} else {
			absolute_dir = Environment.getExternalStorageDirectory().toString() + earn_default + s;
		}
		File f = new File(absolute_dir);
		if (!f.exists()) {
			// mkdirs creates any missing parent folders too; its result is not checked, so a
			// failure here surfaces as a failed write in saveImage.
			f.mkdirs();
		}
		return absolute_dir;
	}

	public boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}


}
