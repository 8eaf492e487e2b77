/*
 * Opens the camera once the preview surface exists and decodes every preview frame with one
 * MultiFormatReader. On the first decode it releases the camera and finishes with RESULT_OK and
 * the code's text. If the camera cannot be opened, it shows a toast and finishes with
 * RESULT_CANCELED. closeCamera runs from several paths and does nothing once camera is null.
 */
package com.jalnonia.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalnonia.R;

/**
 * Barcode and QR code scanner: decodes the camera's preview frames and returns the text of the
 * first code found in the extra "Result". Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	/**
	 * One reader for all frames; it is reset after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_barcode);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The whole frame is read: crop origin 0,0 at full preview size, not mirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception e) {
			return; // no code in this frame: wait for the next one
		} finally {
			// Runs both after a failed frame and after a decode.
			reader.reset();
		}
		// Released before finishing, so no further frames arrive.
		closeCamera();
		Intent intent = new Intent();
		intent.putExtra("Result", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void closeCamera() {
		if (camera != null) {
			// Removing the callback first keeps late frames away from onPreviewFrame.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// With the field null, later calls from surfaceDestroyed or onPause do nothing.
			camera = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}
}
