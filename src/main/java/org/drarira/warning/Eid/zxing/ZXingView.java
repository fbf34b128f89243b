/*
 * Decodes QR codes from raw preview frames with ZXing. The luminance source covers the whole width
 * by height frame, HybridBinarizer turns it into a bit matrix, and QRCodeReader decodes that
 * matrix.
 */
package org.drarira.warning.Eid.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.Map;

import org.drarira.warning.Eid.core.QRCodeView;

/**
 * 用ZXing识别二维码的扫码视图
 */
public class ZXingView extends QRCodeView {

	/** 二维码未注明字符集时按UTF-8读 (姓名为中文) */
	private static final Map<DecodeHintType, String> HINTS = Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8");
	private final QRCodeReader reader = new QRCodeReader();

	public ZXingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String processData(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
