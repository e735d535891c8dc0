/*
 * Draws the activity's whole window into a bitmap and saves it as a PNG under Properties.HOME_DIR
 * on external storage. It then offers the file through a send chooser. If the write fails, a toast
 * appears and nothing is sent.
 */
package com.lorrimex.colorfulnails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures the activity's screen to a picture in the app's home folder and sends it by email.
 */
public class Screenshot {

	public static void takeScreenShotToEmail(Activity activity, Context context) {
		View view = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so the window must already be laid out;
		// a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File(Environment.getExternalStorageDirectory(), Properties.HOME_DIR);
		File file = new File(dir, "screenshot_" + System.currentTimeMillis() + ".png");
		try {
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.get_picture_fail, Toast.LENGTH_SHORT).show();
			return;
		} finally {
			// This runs on both the success and the failure path, so the bitmap is recycled once
			// its bytes are in the file; the intent carries only the file's uri.
			bitmap.recycle();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_screenshot)));
	}
}
