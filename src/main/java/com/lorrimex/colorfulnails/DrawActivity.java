/*
 * Runs the drawing screen. onCreate measures the display into the static width and height, binds
 * the layout and the three tool buttons, and gives the shared paint of MyAbsolutelayout its
 * starting stroke width. The brush button opens a dialog with a size slider that writes the stroke
 * width, and five style buttons that rebuild a table of color rows. Each table is read in lockstep
 * from three XML resources: names, colors and links. A row can set the shared paint's color or
 * open its link. A second slider cross-fades two hand images, and lifecycle callbacks persist one
 * int, recycle bitmaps and report to EasyTracker.
 */
package com.lorrimex.colorfulnails;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DrawActivity extends Activity{
    MyAbsolutelayout layout;
	Button eraserButton;
	Button brushButton;
	Button screenshotButton;
	int click_count = 1;
	/**
	 * Static, so each onCreate overwrites them for every instance; extract_color also uses them as
	 * the size given to every color row.
	 */
	public static int width;// 绘图区域的宽高
	public static int height;

	/**
	 * Stroke width in pixels; also the position the size slider opens at, and sizeLis keeps it
	 * equal to the slider's last progress.
	 */
	int paint_size = 50;

	// 初始化图片和边框，释放内存时使用。
	Bitmap init_bitmap;
	/**
	 * Rectangle returned by layout.changeToPicture() in onCreate.
	 */
	Rect mr;

	String newPath;

	Uri pic_uri;

	public static int color;

	Button color_classic;
	Button color_brights;
	Button color_soft_shades;
	Button color_2013;
	Button color_2010;
	

	TableLayout tableLayout;

	// 图片ImageView变量声明
	ImageView imageview_white;
	ImageView imageview_yellow;

	// declare seekbar
	SeekBar handcolor;
	/**
	 * hand_color is the hand slider's last progress; max is read once in onCreate from that slider
	 * and drives the cross-fade arithmetic.
	 */
	int hand_color;
	int max;

	Dialog dialog;
	SeekBar paintsize;

	/**
	 * Reset to null and reassigned on every extract_color call, then closed in its finally block.
	 */
	XmlResourceParser xrp;	
	XmlResourceParser xrp_color;
	XmlResourceParser xrp_link;
	
	/**
	 * Style codes that extract_color maps to a triple of text, color and link XML resources.
	 */
	final int COLOR_CLASSIC=1;
	final int COLOR_BRIGHTS=2;
	final int COLOR_SOFT_SHADES=3;
	final int COLOR_2013=4;
	final int COLOR_2010=5;
	
	// 获取SharedPresences，并进行写入/读出操作
	int pic = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取屏幕的宽度和高度
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density;
		// Reserves a 30 dp margin. With density 2.0 and 1080 px of screen width,
		// width = 1080 - 60 = 1020.
		width = metric.widthPixels - (int) (density * 30);
		height = metric.heightPixels - (int) (density * 260) - 105;
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.model);

		// These casts need the model layout to declare each id with exactly these view types, or a
		// ClassCastException is thrown here.
		layout = (MyAbsolutelayout) findViewById(R.id.layout);
		eraserButton = (Button) findViewById(R.id.xiejia);
		brushButton = (Button) findViewById(R.id.bishua);
		screenshotButton = (Button) findViewById(R.id.other);
		
		// Must follow the findViewById that assigns layout, since it calls into that view.
		changeToPicture();

		// 自定义按钮的响应方法
		clickButton();
		
		// 初始化各个图片
		// 初始化换手颜色
		imageview_white = (ImageView) findViewById(R.id.hand_photo1);
		imageview_yellow = (ImageView) findViewById(R.id.hand_photo2);
		handcolor = (SeekBar) findViewById(R.id.seekBar1);
		handcolor.setProgress(0);
		// The listener is attached after setProgress(0), so that reset triggers no cross-fade; the
		// images keep their layout alpha until the slider first moves.
		handcolor.setOnSeekBarChangeListener(sbLis);
		max = handcolor.getMax();
		// 初始化画笔大小
		MyAbsolutelayout.mPaint.setStrokeWidth(paint_size);
	}

	protected void onPause() {
		super.onPause();
		saveActivityPreferences();
		getPreferences(MODE_PRIVATE).getInt("saveImage", pic);
	}

	public void onDestroy() {
		super.onDestroy();
		// These bitmaps are static on MyAbsolutelayout, so they outlive this activity unless
		// recycled here; the null and isRecycled checks cover bitmaps that were never created or
		// are already freed.
		Bitmap bit = MyAbsolutelayout.mBitmap;
		if (bit!=null&&!bit.isRecycled()) {
			bit.recycle();
		}
		Bitmap bit2 = MyAbsolutelayout.mdrawBitmap;
		if (bit2!=null&&!bit2.isRecycled()) {
			bit2.recycle();
		}
		if (init_bitmap!=null&&!init_bitmap.isRecycled()) {
			init_bitmap.recycle();
		}
	}

	protected void onResume() {
		super.onResume();
		// Falls back to the current pic when no "saveImage" entry exists yet.
		pic = getPreferences(MODE_PRIVATE).getInt("saveImage", pic);
		System.out.println(pic);
	}

	protected void saveActivityPreferences() {
		SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = activityPreferences.edit();
		editor.putInt("saveImage", pic);
		// commit writes synchronously before returning, so the value is stored by the time onPause
		// completes.
		editor.commit();
	}

	// 响应按钮接口
	public void clickButton() {
		// 橡皮擦
		eraserButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// System.gc() only requests a collection; the runtime may ignore it.
				layout.init_all();
				System.gc();
			}
		});

		// 笔刷
		brushButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				choose_color();
			}
		});

		// 截图并通过邮件发送
		screenshotButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity is passed for both parameters.
				Screenshot.takeScreenShotToEmail(DrawActivity.this,DrawActivity.this);
			}
		});	
	}
	
	// 监听屏幕接口的方法
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	// ===========================以下是各种方法===================================
	// 从layout获得图片的选择框
	private void changeToPicture() {
			mr =layout.changeToPicture();
	}
	

	// 选择颜色对话
	protected void choose_color() {

		// A new dialog is built on every press, so its slider and table start again from
		// paint_size and the classic style each time.
		dialog = new Dialog(this, R.style.AppTheme);
		dialog.setContentView(R.layout.choose);
		dialog.setTitle(R.string.choose);

		// seekbar
		paintsize = (SeekBar) dialog.findViewById(R.id.paint_seekBar);
		// Opens the slider at the width currently in use.
		paintsize.setProgress(paint_size);
		paintsize.setOnSeekBarChangeListener(sizeLis);

		// 创建选择颜色控件
		tableLayout = (TableLayout) dialog.findViewById(R.id.choose_color);
		// Filled before show() so the dialog opens already populated.
		extract_color(COLOR_CLASSIC); // 默认显示经典类型

		// 创建颜色风格按钮
		color_classic = (Button) dialog.findViewById(R.id.color_classic);
		color_brights = (Button) dialog.findViewById(R.id.color_brights);
		color_soft_shades = (Button) dialog
				.findViewById(R.id.color_soft_shades);
		color_2013 = (Button) dialog.findViewById(R.id.color_2013);
		color_2010 = (Button) dialog.findViewById(R.id.color_2010);

		dialog.show();

		// 分别给每个颜色风格按钮添加Listener
		color_classic.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				extract_color(COLOR_CLASSIC);
			}
		});
		color_brights.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				extract_color(COLOR_BRIGHTS);
			}
		});
		color_soft_shades.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				extract_color(COLOR_SOFT_SHADES);
			}
		});
		color_2013.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				extract_color(COLOR_2013);
			}
		});
		color_2010.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				extract_color(COLOR_2010);
			}
		});
	}

	// 根据标志参数确定提取哪个类型的颜色
	protected void extract_color(int color_tag) {
		// Clearing first makes a style switch replace the rows rather than append to them.
		tableLayout.removeAllViews();
		xrp = null;
		xrp_color = null;
		xrp_link = null;		
		Resources res = getResources();
 			
		switch (color_tag) {
		case COLOR_CLASSIC:
			xrp = res.getXml(R.xml.alltext_classics);
			xrp_color = res.getXml(R.xml.allcolor_classics);
			xrp_link = res.getXml(R.xml.alllink_classics);			
			break;
		case COLOR_BRIGHTS:
			xrp= res.getXml(R.xml.alltext_brights);
			xrp_color =res.getXml(R.xml.allcolor_brights);
			xrp_link = res.getXml(R.xml.alllink_brights);			
			break;
		case COLOR_SOFT_SHADES:
			xrp = res.getXml(R.xml.alltext_soft_shades);
			xrp_color =res.getXml(R.xml.allcolor_soft_shades);
			xrp_link = res.getXml(R.xml.alllink_soft_shades);			
			break;
		case COLOR_2013:
			xrp = res.getXml(R.xml.alltext_2011_2013);
			xrp_color =res.getXml(R.xml.allcolor_2011_2013); 
			xrp_link = res.getXml(R.xml.alllink_2011_2013);			
			break;
		case COLOR_2010:
			xrp = res.getXml(R.xml.alltext_2010);
			xrp_color =res.getXml(R.xml.allcolor_2010);
			xrp_link = res.getXml(R.xml.alllink_2010);			
			break;
		}
	
		// All three parsers advance together, and the non-short-circuit & always queries all
		// three. The loop stops as soon as any one reaches END_DOCUMENT. A row is built only when
		// all three stand on a TEXT event at once, so the files must match event for event: the
		// n-th name, n-th color and n-th link form row n.
		try {
			// 三个XML文件同步解析：名称、颜色、购买链接
			while (xrp.getEventType() != XmlPullParser.END_DOCUMENT & xrp_color.getEventType() != XmlPullParser.END_DOCUMENT &xrp_link.getEventType() != XmlPullParser.END_DOCUMENT	) {
				// Start and end tags only log their names; nothing is added to the table for them.
				if (xrp.getEventType() == XmlPullParser.START_TAG & xrp_color.getEventType() == XmlPullParser.START_TAG & xrp_link.getEventType() == XmlPullParser.START_TAG) {
					String s1 = xrp.getName();
					String s2 = xrp_color.getName();
					String s3 = xrp_link.getName();
					System.out.println(s1+s2+s3);
				} else if (xrp.getEventType() == XmlPullParser.END_TAG & xrp_color.getEventType() == XmlPullParser.END_TAG & xrp_link.getEventType() == XmlPullParser.END_TAG ) {
					String name1 = xrp.getName();
					String name2 = xrp_color.getName();
					String name3 = xrp_link.getName();
					System.out.println(name1 + name2+ name3+"---End");
				} else if (xrp.getEventType() == XmlPullParser.TEXT & xrp_color.getEventType() == XmlPullParser.TEXT& xrp_link.getEventType() == XmlPullParser.TEXT) {

					final TableRow tableRowRecord = new TableRow(this);
					tableRowRecord.setGravity(Gravity.CENTER);
					
					
					// These finals are read at parse time and captured by the click listeners,
					// since the parsers move on and are closed before any click. Color.parseColor
					// throws IllegalArgumentException on text it cannot read, and the catch
					// clauses below do not cover that.
					final int color_value = Color.parseColor(xrp_color.getText());

					// The name text is inserted into the tips string; it is shown only when the
					// color swatch is tapped.
					final String tips_Str = String.format(getString(R.string.tips),xrp.getText()) ;
					final Button color_button = new Button(this);
					final Button content_button = new Button(this);
					final Button buy_button = new Button(this);
					final Button try_button = new Button(this);
					
					// setWidth and setHeight take pixels, so the swatch is 30 by 30 px whatever
					// the screen density.
					color_button.setWidth(30);
					color_button.setHeight(30);
					
					color_button.setBackgroundColor(color_value);
					// The swatch is the one control in the row that also shows the tip toast; the
					// name and try buttons only set the color and close.
					color_button.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MyAbsolutelayout.mPaint.setColor(color_value);
							dialog.dismiss();
							Toast.makeText(getApplicationContext(), tips_Str, Toast.LENGTH_SHORT).show();
						}
					});

					content_button.setText(xrp.getText());
					content_button.setTextColor(color_value);
					content_button.setBackgroundColor(Color.TRANSPARENT);
					content_button.setTextSize(14);
					content_button.setGravity(Gravity.LEFT);
					content_button.setGravity(Gravity.CENTER_VERTICAL);
					content_button.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MyAbsolutelayout.mPaint.setColor(color_value);
							dialog.dismiss();
						}
					});

					buy_button.setBackgroundResource(R.drawable.button_buy_bg);
					final String link=xrp_link.getText();
					buy_button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// ACTION_VIEW lets the system choose an app for the link; if none can
							// handle it, startActivity throws ActivityNotFoundException.
							final Uri uri = Uri.parse(link);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
							DrawActivity.this.startActivity(intent);
							dialog.dismiss();
						}

					});
					
					try_button.setBackgroundResource(R.drawable.button_paint_bg);
					try_button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							MyAbsolutelayout.mPaint.setColor(color_value);
							dialog.dismiss();
						}
					});

					// Row order on screen: swatch, name, try, buy.
					tableRowRecord.addView(color_button);
					tableRowRecord.addView(content_button);
					tableRowRecord.addView(try_button);
					tableRowRecord.addView(buy_button);
					
					// Every row gets layout params of the static drawing width and height.
					tableLayout.addView(tableRowRecord, new TableLayout.LayoutParams(width,height));
				}
				// Advancing all three on every pass, whatever the event, keeps them aligned.
				xrp.next();
				xrp_color.next();
				xrp_link.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs even when parsing throws, so all three parsers are always closed before the
			// method returns.
			xrp.close();
			xrp_color.close();
			xrp_link.close();
		}
	}	
	//==========================SeekbarListener()=========================================
		private SeekBar.OnSeekBarChangeListener sizeLis = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress becomes the stroke width directly; at 0, Android's Paint draws a
				// one-pixel hairline.
				paint_size = progress;
				MyAbsolutelayout.mPaint.setStrokeWidth(paint_size);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		
		// 拖动滑动条进行换手颜色。
		private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				hand_color = progress;
				if (hand_color < max / 2) {
					// White fades out over the first half while yellow stays opaque. With max 100:
					// progress 0 gives 510*50/100 = 255, and progress 25 gives 12750/100 = 127.
					int alp = 510 * (max / 2 - hand_color) / max;
					imageview_white.setAlpha(alp);
					imageview_yellow.setAlpha(255);
				}
				if (hand_color >= max / 2) {
					// Yellow fades over the second half while white is set to 1. With max 100:
					// progress 50 gives 255, progress 75 gives 127, and progress 100 gives 0.
					int alp = 510 * (max - hand_color) / max;
					imageview_yellow.setAlpha(alp);
					imageview_white.setAlpha(1);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};

		@Override
		public void onStart() {
			super.onStart();
			// activityStart and activityStop are paired in onStart and onStop, so EasyTracker
			// counts only the periods while the activity is visible.
			EasyTracker.getInstance().activityStart(this);
		}

		@Override
		public void onStop() {
			super.onStop();
			EasyTracker.getInstance().activityStop(this);
		}
}
