/*
 * Full-screen popup offering three ways to start an identity check (scan, card and NFC), each
 * opening its own Activity from the hosting Activity. The constructor inflates the menu and marks
 * the NFC option selected only when the NFC manager reports it available. It also wires all four
 * buttons to onClick and sets a dimmed background. Tapping above the menu panel closes the popup.
 */
package org.drarira.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.telvotec.tools.nfc.NFCManager;

import org.drarira.Utils.ToastShow;
import org.drarira.warning.Eid.ReadWithNFCActivity;
import org.drarira.warning.Eid.ScanActivity;
import org.drarira.warning.R;
import org.drarira.warning.person.RealNameAcitivity;

public class RealNameWindow extends PopupWindow implements
        View.OnClickListener {

	@SuppressWarnings("unused")
	private TextView real_nfc, real_card,real_scan,real_cancle;
    private View mMenuView;
    private Activity context;

    public RealNameWindow(Activity context) {
        super(context);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout attributes are ignored; width and height
        // are set on the popup further down instead.
        mMenuView = inflater.inflate(R.layout.realnamewindow, null);
        real_card = (TextView) mMenuView.findViewById(R.id.real_by_card);
        real_nfc = (TextView) mMenuView.findViewById(R.id.real_by_nfc);
        real_scan = (TextView) mMenuView.findViewById(R.id.real_by_scan);
        real_cancle = (TextView) mMenuView.findViewById(R.id.real_cancel);
        
        // Availability is read once here to set the NFC option's selected state; onClick checks it
        // again.
        NFCManager nfcMgr = NFCManager.getInstance(context);
		if (!nfcMgr.isAvailable()) {
			real_nfc.setSelected(false);

		} else {
			real_nfc.setSelected(true);

		}

        // 设置按钮监听
        real_scan.setOnClickListener(this);
        real_cancle.setOnClickListener(this);
        real_nfc.setOnClickListener(this);
        real_card.setOnClickListener(this);
        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            // Dismisses only on ACTION_UP when the touch y lies above the top of pop_layout; for
            // example, y 200 with a top of 400 closes the popup. Returning true consumes every
            // touch on the menu view.
            public boolean onTouch(View v, MotionEvent event) {

                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Scan and card close the popup before starting their Activity. NFC starts its Activity
        // first and then closes, and when NFC is unavailable the popup stays open behind the
        // toast.
        switch (v.getId()) {
        case R.id.real_by_scan:
            // 隐藏弹出窗口
        	dismiss();
        	Intent intent = new Intent(context, ScanActivity.class);
			context.startActivity(intent);
            break;

        case R.id.real_cancel:
        	dismiss();
            break;
        case R.id.real_by_card:
            // 隐藏弹出窗口
        	dismiss();
            Intent intent1 = new Intent(context, RealNameAcitivity.class);
        	context.startActivity(intent1);
            break;
        case R.id.real_by_nfc:
        	NFCManager nfcMgr = NFCManager.getInstance(context);
			// Rechecked on each tap rather than relying on the selected state set in the
			// constructor.
			if (!nfcMgr.isAvailable()) {
				ToastShow.getInstance(context).toastShow("您的手机不支持NFC功能，请选择其他方式认证。");
			}else{
				Intent intent2 = new Intent(context, ReadWithNFCActivity.class);
	        	context.startActivity(intent2);
	        	dismiss();
			}
            break;
        default:
            break;
        }

    }
}
