/*
 * Share dialog that sends one title, message, link and image to a chosen social platform through
 * the UMeng ShareAction API. The constructor stores the content, inflates and shows the dialog at
 * once, and picks the image. It then wires the platform views via initview and stretches the
 * window via setLocation. A tap on any wired view runs onClick, which starts the share for known
 * ids and then always dismisses. Share results arrive later through umShareListener as toasts.
 */
package org.drarira.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.DrariraApplication;
import org.drarira.warning.R;

public class ShareDialog implements View.OnClickListener{

    private Context context;
    private Activity activity;
    private String title;
    private String message;
    private String linkUrl;

    private View view;
    private Dialog dialog;

    private UMImage image;

    /**
     * Both a Context and an Activity are kept: the Context builds the views, the dialog and the
     * image, while ShareAction is built from the Activity.
     */
    public ShareDialog(Context context,Activity activity,String title,String message
            ,String linkUrl,String imageUrl){
        this.context = context;
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.linkUrl = linkUrl;

        view = LayoutInflater.from(context).inflate(R.layout.layout_share,null);
        dialog = new Dialog(context,R.style.common_dialog);
        dialog.setContentView(view);
        dialog.show();

        // When GeneralUtil.isEmpty judges imageUrl empty, the image falls back to the app icon,
        // decoded from resources through the application's context. Otherwise the URL string is
        // handed to UMImage as a remote image.
        if (GeneralUtil.isEmpty(imageUrl)){
            //如果没有图片url，则使用本地app的图标
            image = new UMImage(context, BitmapFactory.decodeResource(DrariraApplication.context.getResources(), R.mipmap.icon));
        }else {
            image = new UMImage(context, imageUrl);  //网络图片
        }


        initview();
        setLocation();
    }

    private void initview() {
        ViewGroup mViewQQ;
        ViewGroup mViewKongjian;
        ViewGroup mViewWeixin;
        ViewGroup mViewPengyou;
        ViewGroup mViewSina;
        ViewGroup mViewTencent;

        mViewQQ = (ViewGroup) view.findViewById(R.id.view_share_qq);
        mViewKongjian = (ViewGroup) view.findViewById(R.id.view_share_qnoze);
        mViewWeixin = (ViewGroup) view.findViewById(R.id.view_share_weixin);
        mViewPengyou = (ViewGroup) view.findViewById(R.id.view_share_pengyou);
        mViewSina = (ViewGroup) view.findViewById(R.id.view_share_sina);
        mViewTencent = (ViewGroup) view.findViewById(R.id.view_share_tencent);

        // All six views use this dialog as their listener. view_share_tencent has no case in
        // onClick, so tapping it only dismisses.
        mViewQQ.setOnClickListener(this);
        mViewKongjian.setOnClickListener(this);
        mViewWeixin.setOnClickListener(this);
        mViewPengyou.setOnClickListener(this);
        mViewSina.setOnClickListener(this);
        mViewTencent.setOnClickListener(this);

    }

    private void setLocation() {

        Window window = dialog.getWindow();
        // Zeroing the decor view's padding lets the FILL_PARENT width below reach both screen
        // edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(params);
    }

    /**
     * A field initializer, so it is created before the constructor body runs. It reads context
     * only when a result arrives, by which time the constructor has set it. Each outcome shows one
     * toast: success, failure or cancel.
     */
    private UMShareListener umShareListener=new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastShow.getInstance(context).toastShow("分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ToastShow.getInstance(context).toastShow("分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastShow.getInstance(context).toastShow("分享取消");
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.view_share_qq://QQ

                // Each case builds a fresh ShareAction for its platform with the same content and
                // listener, then share() starts it.
                new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ)
                        .withTitle("ceshi")
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();

                break;
            case R.id.view_share_qnoze:

                new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE)
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();
                break;
            case R.id.view_share_weixin://微信

                new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN)
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();

                break;
            case R.id.view_share_pengyou:

                new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();
                break;
            case R.id.view_share_sina:

                new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA)
                        .setCallback(umShareListener)
                        .withTitle(title)
                        .withText(message)
                        .withTargetUrl(linkUrl)
                        .withMedia(image)
                        .share();
                break;
        }
        // Runs for every click, including ids with no case. The listener does not depend on the
        // dialog, so its toasts can still appear after the dialog is dismissed.
        dialog.dismiss();

    }
}
