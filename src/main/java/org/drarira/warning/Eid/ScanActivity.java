/*
 * Scans a QR code with the camera and posts its text to the server for real-name authentication.
 * The camera runs between onStart and onStop. A successful decode beeps and vibrates, stops the
 * camera, uploads the decoded text as biz_data with the user's token and shows a progress dialog.
 * Server code "10000" posts a CloseActivityEvent, stores the authenticated flag and opens
 * SettingPerinfoActivity. Otherwise a dialog offers OK to close or Retry to restart scanning.
 */
package org.drarira.warning.Eid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.event.CloseActivityEvent;
import org.drarira.warning.Eid.core.QRCodeView;
import org.drarira.warning.Eid.zxing.ZXingView;
import org.drarira.warning.R;
import org.drarira.warning.person.SettingPerinfoActivity;
import org.greenrobot.eventbus.EventBus;

/**
 * 二维码扫码实名认证Activity
 */
public class ScanActivity extends BaseActivity implements QRCodeView.Delegate {

	protected static final String TAG = ScanActivity.class.getName();
	
	private DRARIRAConfig drariraConfig;
	
    /**
     * The ZXingView from the layout. It reports results to this activity through the
     * QRCodeView.Delegate callbacks.
     */
    private QRCodeView mQRCodeView;
	private MediaPlayer    mediaPlayer;
	private MyPromptDlg    openCameraFailedDlg = null;
	private MyPromptDlg    parseQRCodeFailedDlg = null;
	
	/**
	 * 读取二维码 震动时长 毫秒为单位
	 */
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * 提示音音量
	 */
	private static final float BEEP_VOLUME = 0.10f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_one_scan);
		initBeepSound();// 初始化 声音
		initControls();

		drariraConfig=DRARIRAConfig.getInstance(this);
	}

	void initControls() {
		// Registering this activity as the result handler is what routes decodes and camera errors
		// to the two callbacks below.
		mQRCodeView = (ZXingView) findViewById(R.id.zxingview);
        mQRCodeView.setResultHandler(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Scanning starts on every onStart and stops in onStop, so the camera is held only while
		// the screen is visible.
		scanNow();
	}
	private void scanNow() {
		mQRCodeView.startCamera();
        mQRCodeView.startSpotAndShowRect(); // 显示扫描框
	}
	private void stopScan() {
		mQRCodeView.stopCamera();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopScan();
	}
	private void showPromptDlgForOpenCameraFailed(int textResId){
		if (isFinishing()) {// 已在结束中，不再弹出对话框
			Log.w(TAG, "showPromptDlgForOpenCameraFailed - me has been finish!");
			return;
		}
		
		// Built once, because its text comes from a single resource. The show check below prevents
		// stacking it when camera errors repeat.
		if (openCameraFailedDlg == null) { // 避免重复创建
			MyPromptDlg.Builder builder = new MyPromptDlg.Builder(ScanActivity.this);
			builder.setTitle(res.getString(R.string.prompt_dlg_title)).setText(res.getString(textResId))
					.setPositiveButton(res.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// 打开相机失败，返回主界面
							finish();
						}
					});
			openCameraFailedDlg = builder.create();
			openCameraFailedDlg.setCancelable(false); // 禁用Cancel按钮
			openCameraFailedDlg.setCanceledOnTouchOutside(false);
		}
		if (!openCameraFailedDlg.isShowing()) { // 避免对话框是显示的状态，还重复打断弹起对话框
			openCameraFailedDlg.show();
		}
	}
	private void showPromptDlgForParseQRCodeFailed(String text){
		if (isFinishing()) {
			Log.w(TAG, "showPromptDlgForParseQRCodeFailed - me has been finish!");
			return;
		}
		
		// The dialog is rebuilt while hidden so it carries this call's text. For example, a
		// network error followed by a server error shows the server message.
		if (parseQRCodeFailedDlg == null || !parseQRCodeFailedDlg.isShowing()) { // 未显示时按本次的提示重建
			MyPromptDlg.Builder builder = new MyPromptDlg.Builder(ScanActivity.this);
			builder.setTitle(res.getString(R.string.prompt_dlg_title)).setText(text)
					.setPositiveButton(res.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();

						}
					})
					.setNegativeButton(res.getString(R.string.common_retry), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Retry restarts the camera that onScanQRCodeSuccess stopped, so
							// another code can be scanned.
							scanNow();
						}
					});
			parseQRCodeFailedDlg = builder.create();
			parseQRCodeFailedDlg.setCancelable(false); // 禁用Cancel按钮
			parseQRCodeFailedDlg.setCanceledOnTouchOutside(false);
		}
		
		if (!parseQRCodeFailedDlg.isShowing()) {
			parseQRCodeFailedDlg.show();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (openCameraFailedDlg != null) {
			openCameraFailedDlg.dismiss();
			openCameraFailedDlg = null;
		}

		if (parseQRCodeFailedDlg != null) {
			parseQRCodeFailedDlg.dismiss();
			parseQRCodeFailedDlg = null;
		}
		super.onDestroy();
	}
	/**
	 * 当 声音播放完毕，让指针重新定位到0点
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding after playback lets the next start replay the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};
	/**
	 * 初始化声音
	 */
	private void initBeepSound() {
		if (mediaPlayer == null) {
			// The volume on STREAM_SYSTEM is not adjustable, and users found it
			// too loud,
			// so we now play on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// The player is prepared once in onCreate and then only started on each successful
			// scan.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.scan_ok);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// The descriptor is closed once setDataSource has taken it.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A failed setup leaves the player null, so later scans still vibrate but play no
				// sound.
				mediaPlayer = null;
			}
		}
	}

	/**
	 * 播放提示音并震动
	 */
	private void playBeepSoundAndVibrate() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
	
	@Override
	public void onScanQRCodeSuccess(String result) {
		playBeepSoundAndVibrate();
		// The camera is stopped before the upload so no second decode can start another request
		// while this one is pending.
		stopScan();
		real_by_scan(result);
		showProgressDlg("正在上传数据，请稍后...");
	}
	

	@Override
	public void onScanQRCodeOpenCameraError() {
		showPromptDlgForOpenCameraFailed(R.string.error_open_camera_failed);
	}
	 /**
	  * Each call builds a fresh map holding the token, the ccserm parameter and the decoded text.
	  * The response is handled in an asynchronous callback.
	  */
	 public void real_by_scan(String result) {
		 
		 /** set parameters */
		Map<String, String> map=new HashMap<String, String>();
		  map.put("token", drariraConfig.getToken());
		  map.put("ccserm", "YOUR_CCSERM_KEY");
		  map.put("biz_data", result);
		  OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Eid/EID0202003",
		   map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
					@Override
					public void onError(Request request, Exception e) {
						hideProgressDlg();
						showPromptDlgForParseQRCodeFailed(res.getString(R.string.network_error));
					}

					@Override
					public void onResponse(final M_Bean<String> response) {
						hideProgressDlg();
						MyLog.d(TAG, response.getCode() + " " + response.getResultCode());
						switch (response.getCode()) {
						case "10000":
							// The close event goes out before SettingPerinfoActivity starts, so
							// screens listening for it can close first.
							EventBus.getDefault().post(new CloseActivityEvent());

							DRARIRAConfig.getInstance(ScanActivity.this).setIsAuthed(true);
							Intent intent = new Intent(ScanActivity.this, SettingPerinfoActivity.class);

							startActivity(intent);
							ToastShow.getInstance(ScanActivity.this).toastShow("恭喜您实名认证成功！");
							break;
						default:
							// The server message and result code are shown. Retry in that dialog
							// resumes scanning, and OK closes the screen.
							showPromptDlgForParseQRCodeFailed(response.getMessage() + " 错误码:" + response.getResultCode());
							break;
						}
					}
                });
	 }
}
