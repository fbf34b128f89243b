/*
 * Reads a user's eID card over NFC and uploads the signed card data to a server for real-name
 * authentication. onCreate starts an asynchronous timestamp request, asks for the card PIN and
 * binds a handler to the main looper. When execute receives an IsoDep connection, a worker thread
 * calls runTests with apiName, the PIN and the timestamp, then posts the result back through the
 * handler. processMsg hands that result to showResultPanel, which either shows the error or posts
 * the card fields with the user's token. Server code "10000" marks the user authenticated and
 * closes the screen.
 */
package org.drarira.warning.Eid;

import android.content.DialogInterface;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import cn.telvotec.api.DeviceReader;
import cn.telvotec.reader.CardReader;
import cn.telvotec.reader.impl.NFCReader;
import cn.telvotec.tools.nfc.NFCManager;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.R;

/**
 * eID贴卡认证：通过NFC读取eID卡并签名，结果上传服务器完成实名认证
 */
public class ReadWithNFCActivity extends BaseNfcActivity {

	public final static String TAG = "ReadWithNFCActivityc";
	
	/**
	 * Message codes routed by processMsg: BEGIN opens the progress dialog, and END carries the
	 * BaseApiTest.ResultData built by the worker thread in msg.obj.
	 */
	private final static int MSG_READ_BEGIN = 0;
	private final static int MSG_READ_END = MSG_READ_BEGIN + 1;	//读卡结束

	/**
	 * Static, so it is shared by every instance of this screen. It is created in onCreate and must
	 * exist before startReadCardThread runs, because both the start message and the worker's
	 * result are posted through it.
	 */
	private static Handler  handler = null;
	
	DRARIRAConfig drariraConfig;
	
	/**
	 * The PIN confirmed in the PIN dialog, passed to runTests on every read and blanked again in
	 * onDestroy.
	 */
	private String oldPin = "";
	MyPINDlg pinDlg = null;
	Thread readCard = null;
	MyPromptDlg nfcDlg=null;
	private MyPromptDlg    parseQRCodeFailedDlg = null;
	
	String apiName=null; 
	
	/**
	 * Stays empty until get_time's response arrives, so a card read that starts before then passes
	 * an empty timestamp to runTests.
	 */
	String time="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_with_nfc);
		  TextView tv_titlebar= (TextView) findViewById(R.id.toolbar_title);
		  tv_titlebar.setText("eID贴卡认证");
		 // "sign" selects the operation runTests performs and is echoed to showResultPanel.
		 // isNfcBusy stays true until a PIN of valid length is confirmed.
		 apiName="sign";
		 isNfcBusy=true;
		 drariraConfig = DRARIRAConfig.getInstance(this);
		 get_time();
		 showVerifyPinDlg();
		 initializeHandler();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		NFCManager nfcMgr = NFCManager.getInstance(this);
		if (!nfcMgr.isEnabled()) {
			showPromptDlgForNFCClosed(res.getString(R.string.nfc_closed));
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		if (handler != null) {
			// Drops queued messages so that a result posted by a read thread still running is not
			// handled after the screen is gone.
			handler.removeCallbacksAndMessages(null);
		}
		oldPin="";
		if (nfcDlg!=null){
			nfcDlg.dismiss();
			nfcDlg=null;
		}
		super.onDestroy();
	}

	@Override
	protected void execute(IsoDep isoDep) {
		// Wraps the card connection in NFCReader and then DeviceReader, storing it in the
		// inherited reader field before the thread starts so the read uses this card.
		CardReader cardReader = new NFCReader(isoDep);
		reader = new DeviceReader(cardReader);

		
		startReadCardThread();
	}
	
	private void initializeHandler() {
		// Called from onCreate, so myLooper is the main looper and processMsg runs on the UI
		// thread, where dialogs may be touched. The main-looper branch is only a fallback.
		Looper looper = Looper.myLooper();
		if (null != looper) {
			handler = new EventHandler(this, looper);
		} else {
			looper = Looper.getMainLooper();
			if (null != looper) {
				handler = new EventHandler(this, looper);
			} else {
				handler = null;
			}
		}
	}
	
	private void processMsg(Message msg) {
		switch (msg.what) {
		case MSG_READ_BEGIN:
			showProgressDlg("正在读取NFC信息..");
			break;
		case MSG_READ_END:
			hideProgressDlg();
			// 显示读取结果
			BaseApiTest.ResultData result = (BaseApiTest.ResultData) msg.obj;
			showResultPanel(apiName, result.map);
			
			break;
		}
	}
	
	private void showResultPanel(String apiName, Map<String, String> map) {
		
		MyLog.w(TAG, "读卡结束");
		this.isNfcBusy = false;
		
		for (String key : map.keySet()) {
			MyLog.w(TAG, "key= "+ key + " and value= " + map.get(key));
		}
		
		// An empty "error" value means the read succeeded. Any other text is shown in the failure
		// dialog, and the upload is skipped.
		if (!map.get("error").equals("")) {
			// A message containing "用户层错误" is replaced by a request to tap the card again, so the
			// user sees a readable prompt instead of the reader's layer message.
			if (map.get("error").contains("用户层错误")) {
				map.put("error", "读取eID卡信息失败，请重新贴卡");
			}
			showPromptDlgForParseQRCodeFailed(map.get("error"));
			return;
		}else {
			real_by_nfc(map);
			showProgressDlg("正在上传数据，请稍后...");
		}
	}
	
	
	void startReadCardThread() {
		// Any earlier read thread is interrupted and forgotten before a new one starts, so only
		// the newest thread is referenced.
		if (readCard != null) {
			readCard.interrupt();
			readCard = null;
		}
		handler.sendEmptyMessage(MSG_READ_BEGIN);
		readCard = new ReadCardThread();
		readCard.start();
	}
	/**
	 * 后台线程（读卡耗时操作）
	 */
	private class ReadCardThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Runs off the UI thread because the card exchange blocks. The result is handed back
			// through the handler, never applied here.
			BaseApiTest.ResultData result = runTests(apiName, oldPin,time);
			// 执行读取操作，并返回结果
			Message msg = handler.obtainMessage(MSG_READ_END, result);
			handler.sendMessage(msg);
		}
	}
	/**
	 * Handler静态内部类
	 */
	private static class EventHandler extends Handler {
		private ReadWithNFCActivity curAT = null;

		public EventHandler(ReadWithNFCActivity curAT, Looper looper) {
			super(looper);
			this.curAT = curAT;
		}

		@Override
		public void handleMessage(Message msg) {
			// curAT is set in the constructor, so the null branch falls back to Handler's default
			// handling.
			if (null != curAT) {
				/* 处理消息 */
				curAT.processMsg(msg);
			} else {
				/* 调父类方法，使中间处理默认进行 */
				super.handleMessage(msg);
				return;
			}
		}
	}
	private void showPromptDlgForNFCClosed(String text){
		if (isFinishing())
			return;

		// The dialog is built once and reused, because onResume may call this on every return to
		// the screen while NFC is still off.
		if (nfcDlg==null){
			MyPromptDlg.Builder builder = new MyPromptDlg.Builder(ReadWithNFCActivity.this);
			builder.setTitle(R.string.prompt_dlg_title)
			.setText(text)
			.setPositiveButton(res.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// OK opens the system NFC settings. Cancel closes the screen, since reading is
					// impossible without NFC.
					openNFCSettings(); //brings up NFC Settings Panel
				}
			})
			.setNegativeButton(res.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			nfcDlg=builder.create();
			nfcDlg.setCancelable(false); // 禁用Cancel按钮
			nfcDlg.setCanceledOnTouchOutside(false);
		}
		nfcDlg.show();
		
	}
	
	private void showVerifyPinDlg() {
		if (isFinishing())
			return;
		
		// The dialog is reused, so a retry after a wrong-password error shows the same dialog
		// again and overwrites oldPin on confirm.
		if (pinDlg == null) { // 避免重复创建
			MyPINDlg.Builder builder = new MyPINDlg.Builder(ReadWithNFCActivity.this);
			builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					MyPINDlg tempDlg = (MyPINDlg)dialog;
					oldPin = tempDlg.getPIN(); // 保存输入的PIN码
					
					// Only the PIN's length is checked here: "123" shows the invalid-PIN toast and
					// keeps the dialog open, while "1234" is accepted.
					if (oldPin == null || oldPin.length() < 4) {
						// 判断输入PIN码是否有效
						showToast(R.string.invalid_pin);
					} else {
						// Clearing isNfcBusy after a valid PIN marks the screen as ready for the
						// next card.
						isNfcBusy = false;
						tempDlg.dismiss();
					}
					

					
				}
			})
			.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 点击Cancel按钮，返回上级UI
					finish();
				}
			});
			
			pinDlg = builder.create();
			pinDlg.setTitle(res.getString(R.string.titleVerifyPin));
			pinDlg.setCanceledOnTouchOutside(false);
			// Back-key cancel is treated like the Cancel button and closes the screen.
			pinDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
		
		pinDlg.show();
	}
	

	private void showPromptDlgForParseQRCodeFailed(String text) {
		
		if (isFinishing())
			return ;
					
		// The dialog is rebuilt only while it is hidden, so its text follows the latest error. If
		// it is already showing, for example after a network error, a second message is dropped.
		if (parseQRCodeFailedDlg == null || !parseQRCodeFailedDlg.isShowing()) { // 未显示时按本次的提示重建
			MyPromptDlg.Builder builder = new MyPromptDlg.Builder(ReadWithNFCActivity.this);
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
							// Retrying after a "密码错误" (wrong password) message reopens the PIN
							// dialog and marks NFC busy again. Other errors just close the dialog
							// so the card can be tapped again.
							if (text.contains("密码错误")) {
								isNfcBusy = true;
								showVerifyPinDlg();
							}
							dialog.dismiss();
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
	/**
	 * The map returned by the card read is reused as the request body, so every field the read
	 * produced is uploaded along with the user's token and the ccserm parameter.
	 */
	public void real_by_nfc(Map<String, String> map) {
		 
		 /** set parameters */

		  map.put("token", drariraConfig.getToken());
		  map.put("ccserm", "YOUR_CCSERM_KEY");
		  // "error" is only the local success flag checked by showResultPanel, so it is removed
		  // before the upload.
		  map.remove("error");
		 OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Eid/EID0201002",
				   map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
					@Override
					public void onError(Request request,
							Exception e) {
						hideProgressDlg();
						MyLog.d(TAG, "error" + e.toString());
						showPromptDlgForParseQRCodeFailed(res.getString(R.string.network_error));
					}

					@Override
					public void onResponse(final M_Bean<String> response) {
						hideProgressDlg();
						MyLog.d(TAG, response.getCode() + response.getResultCode() );
						switch (response.getCode()) {
						// "10000" is the server's success code, the same one get_time checks. The
						// authenticated flag is stored before the screen finishes.
						case "10000":
							DRARIRAConfig.getInstance(ReadWithNFCActivity.this).setIsAuthed(true);
							finish();
							ToastShow.getInstance(ReadWithNFCActivity.this).toastShow("恭喜您实名认证成功！");
							break;
						default:
							// Any other code shows the server message with its result code, and
							// the retry path in that dialog applies.
							showPromptDlgForParseQRCodeFailed(response.getMessage() + " 错误码:" + response.getResultCode());
							break;
						}
					}
					 });
				 }
	 /**
	   * 获得时间戳
	   */
	  public void get_time() {
	
	  Map<String, String> map=new HashMap<String, String>();
	  map.put("ccserm", "YOUR_CCSERM_KEY");
	  OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/gettime", map,
			   new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
				   // On a network failure nothing happens, so time stays empty for the rest of
				   // this screen's life.
				   @Override
				   public void onError(Request request, Exception e) {
				 
				   }
			  
				   @Override
				   public void onResponse(final M_Bean<String> response) {
					 
				   switch (response.getCode()) {
				   case "10000":
			
				  // On success the timestamp comes back in the result-code field, not in the
				  // message.
				  time=response.getResultCode();
				   break;
				   default:
				
				   ToastShow.getInstance(ReadWithNFCActivity.this).toastShow(response.getMessage());
							break;
						}
					}
				  });
			}
}
