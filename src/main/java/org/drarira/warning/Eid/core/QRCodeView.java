/*
 * Drives the rear camera for scanning; the preview starts once the camera is open and the surface
 * exists, whichever comes second. Scanning arms a one-shot preview callback. Each frame is decoded
 * by processData on a new background thread, and the result returns to the main thread. There a
 * hit stops scanning and goes to the Delegate, while a miss re-arms the callback for the next
 * frame. The spotting flag gates frames, late results and the drawing of the square guide.
 */
package org.drarira.warning.Eid.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 扫码视图: 显示后置相机的预览; 扫描时把预览帧逐一交给子类识别 (processData), 识别出的文字交给 Delegate
 */
public abstract class QRCodeView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	protected Camera camera;
	private Delegate delegate;
	private boolean surfaceCreated, spotting;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint rectPaint = new Paint();

	public QRCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// SurfaceView skips onDraw by default; this enables it so the guide square is drawn.
		setWillNotDraw(false);
		rectPaint.setStyle(Paint.Style.STROKE);
		// Stroke width is 3 dp, for example 6 px at density 2.
		rectPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		rectPaint.setColor(0xFF43A047);
	}

	public void setResultHandler(Delegate delegate) {
		this.delegate = delegate;
	}

	/** 打开后置相机, 画面就绪后开始预览; 打不开时通知 Delegate */
	public void startCamera() {
		if (camera != null)
			return;
		try {
			// With no id this opens the first back-facing camera; it throws when the camera cannot
			// be connected and returns null when there is none, and both cases end in the error
			// callback.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			// setResultHandler must have been called first, since failures go straight to the
			// delegate.
			delegate.onScanQRCodeOpenCameraError();
			return;
		}
		startPreview();
	}

	/** 开始识别预览帧, 并显示扫描框 */
	public void startSpotAndShowRect() {
		spotting = true;
		invalidate();
		// The callback is one-shot: it fires for the next frame only, so onFrameDone re-arms it
		// after each miss.
		if (camera != null)
			camera.setOneShotPreviewCallback(this);
	}

	public void stopCamera() {
		spotting = false;
		invalidate();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		// Skipped until both exist; surfaceCreated calls this again, which covers the camera
		// opening first.
		if (camera == null || !surfaceCreated)
			return;
		try {
			camera.setPreviewDisplay(getHolder());
			camera.setDisplayOrientation(90); // 竖屏显示
			camera.startPreview();
		} catch (Exception e) {
			delegate.onScanQRCodeOpenCameraError();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
		// The camera stays open; a later surfaceCreated restarts the preview.
		if (camera != null)
			camera.stopPreview();
	}

	/** 一帧预览画面: 在后台线程识别, 结果回到主线程 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (!spotting || data == null)
			return;
		final Camera.Size size = camera.getParameters().getPreviewSize();
		new Thread() {
			@Override
			public void run() {
				// Decoding runs off the main thread, and only the posted result touches view
				// state.
				final String result = processData(data, size.width, size.height);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onFrameDone(result);
					}
				});
			}
		}.start();
	}

	private void onFrameDone(String result) {
		// stopCamera may have run while the frame was being decoded, so late results are dropped.
		if (!spotting)
			return;
		if (result != null) {
			spotting = false;
			delegate.onScanQRCodeSuccess(result);
		} else if (camera != null) {
			camera.setOneShotPreviewCallback(this); // 识别下一帧
		}
	}

	/** 识别一帧预览画面 (NV21, 前 width*height 字节为亮度), 识别不出时返回null */
	protected abstract String processData(byte[] data, int width, int height);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (spotting) {
			// Example: on a 1080x1920 view the side is 648, so the square spans 216 to 864
			// horizontally and 636 to 1284 vertically.
			float side = Math.min(getWidth(), getHeight()) * 0.6f;
			float left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
			canvas.drawRect(left, top, left + side, top + side, rectPaint);
		}
	}

	public interface Delegate {
		/** 识别出二维码 */
		void onScanQRCodeSuccess(String result);

		/** 打开相机失败 */
		void onScanQRCodeOpenCameraError();
	}
}
