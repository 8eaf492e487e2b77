/*
 * Shows details of a recommended app passed in as intent extras. Text fields are set directly,
 * images come from RemindService's cache by name, and the download row opens the website extra
 * with an ACTION_VIEW intent. The back title closes the screen, and onDestroy drops the three
 * cached images only when the activity is really finishing.
 */
package com.jalnonia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnonia.service.RemindService;

public class NewAppRecommand extends Activity{
	private TextView tvTitleBack;
	private TextView tvAppFrom;
	private TextView tvAppName;
	private TextView tvAppVersion;
	private TextView tvAppSize;
	private TextView tvAppCate;
	private TextView tvAppCount;
	private TextView tvAppIntroduce;
	private ImageView imgAppIcon;
	private ImageView imgAppPic1;
	private ImageView imgAppPic2;
	private LinearLayout downloadBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_app);

		// initView must run first, because initData writes to the views it looks up.
		initView();
		initData();
	}
	
	private void initView() {
		tvTitleBack = (TextView) findViewById(R.id.title_back);
		tvAppName = (TextView) findViewById(R.id.app_name);
		tvAppVersion = (TextView) findViewById(R.id.version);
		tvAppSize = (TextView) findViewById(R.id.size);
		tvAppCount = (TextView) findViewById(R.id.count);
		tvAppFrom = (TextView) findViewById(R.id.come);
		tvAppCate = (TextView) findViewById(R.id.category);
		tvAppIntroduce = (TextView) findViewById(R.id.introduce);
		imgAppIcon = (ImageView) findViewById(R.id.app_logo);
		imgAppPic1 = (ImageView) findViewById(R.id.pic1);
		imgAppPic2 = (ImageView) findViewById(R.id.pic2);
		downloadBtn = (LinearLayout) findViewById(R.id.download);
	}
	
	private void initData() {
		// The launching intent must carry these extras; every value shown below, and the image
		// names reused in onDestroy, are read from this bundle.
		Bundle bundle = this.getIntent().getExtras();
		
		tvAppName.setText(bundle.getString("name"));
		tvAppVersion.setText(bundle.getString("version"));
		tvAppSize.setText(bundle.getString("size"));
		tvAppCount.setText(bundle.getString("count"));
		tvAppFrom.setText(bundle.getString("appFrom"));
		tvAppCate.setText(bundle.getString("cate"));
		String introduce = bundle.getString("introduce");
		// Line breaks are marked as %br%, which replaceAll turns into newlines, so "Fast%br%Small"
		// shows as two lines; the pattern has no regex metacharacters and matches literally.
		introduce = introduce.replaceAll("%br%", "\n");
		tvAppIntroduce.setText(introduce);
		
		String imageName = bundle.getString("icon");
		// Each image is looked up in RemindService's cache by the name in the extra; it leaves the
		// cache when the screen is finished (onDestroy), and a missing image leaves the view unchanged.
		Bitmap icon = RemindService.getCacheImage(imageName);
		if(icon != null) {
			imgAppIcon.setImageBitmap(icon);
		}
		
		imageName = bundle.getString("pic1");
		icon = RemindService.getCacheImage(imageName);
		if(icon != null) {
			imgAppPic1.setImageBitmap(icon);
		}
		
		imageName = bundle.getString("pic2");
		icon = RemindService.getCacheImage(imageName);
		if(icon != null) {
			imgAppPic2.setImageBitmap(icon);
		}
		
		// Final so the click listener below can capture it.
		final String website = bundle.getString("website");
		
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Parsing and starting the viewer share one try block: if the launch throws, for
				// example because no installed app handles the URI, the exception is printed and
				// the click does nothing.
				try {
					Uri uri = Uri.parse(website);
					intent.setData(uri);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		tvTitleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewAppRecommand.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) { //视图释放资源（旋转等重建时图片仍要显示）
			// Reads the same three names that initData used, so exactly the entries it looked up
			// are removed.
			Bundle bundle = this.getIntent().getExtras();
			RemindService.removeCacheImage(bundle.getString("icon"));
			RemindService.removeCacheImage(bundle.getString("pic1"));
			RemindService.removeCacheImage(bundle.getString("pic2"));
		}
	}
}
