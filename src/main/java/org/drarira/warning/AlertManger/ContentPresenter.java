/*
 * Collects a clue report from the CommentView and uploads it as one multipart POST through
 * OkHttpClientManager's upload delegate: the attached photos, the text content and the warning's
 * wid. The same view supplies the input and receives the spinner, error and success callbacks.
 * DRARIRAConfig adds the login token to the form.
 */
package org.drarira.warning.AlertManger;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.warning.R;

public class ContentPresenter {
    /**
     * Serves as both the source of the photos, text and wid and the target for every progress and
     * result callback.
     */
    private CommentView commentView;
    private DRARIRAConfig drariraConfig;
    public ContentPresenter(CommentView commentView, Context context) {
        this.commentView = commentView;
        drariraConfig = DRARIRAConfig.getInstance(context);
    }

    /**
     * Builds the upload from the view's current state and posts it asynchronously. The result
     * arrives later in one of the callbacks below.
     */
    public void submitClue(){
        //取出所有照片 准备上传给服务器
        ArrayList<File> filelists = commentView.getPhotos();
        String[] filekeys = new String[filelists.size()];
        File[] files = new File[filelists.size()];
        // Pairs part names with files by index. Two photos give keys pic0 and pic1 for files 0 and
        // 1. With no photos, both arrays are empty and only the form fields go out.
        for (int i = 0; i <filelists.size() ; i++) {
            filekeys[i]="pic"+i;
            files[i] = filelists.get(i);
        }
        //取出检举内容
        String reply = commentView.getContent();
        //取出预警的 WID
        String wid = commentView.getWid();
        // Only the text is checked. A report with photos but no text is rejected here, and no
        // request is made.
        if(GeneralUtil.isEmpty(reply)){
            //检举内容为空，提示错误
            commentView.ShowErrorMessage(R.string.have_no_clue);
        }else{
            commentView.StrarProgress();//转菊花
            //准备传向服务器的参数！
            Map<String, String> map = new HashMap<>();
            map.put("ccserm","YOUR_CCSERM_KEY");
            map.put("wid",wid);
            map.put("reply",reply);
            map.put("token",drariraConfig.getToken());
            //发布检举信息
            OkHttpClientManager.getUploadDelegate().postAsyn("https://203.0.113.10/index.php/Api/Warning/replyWarning"
                    , filekeys, files,map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            // Every callback branch stops the spinner, so the progress indicator
                            // never stays running after a reply or a failure.
                            commentView.StopProgress();
                            commentView.ShowErrorMessage(R.string.network_error);
                        }

                        @Override
                        public void onResponse(M_Bean<String> response) {

                            if(response.getCode().equals("10000")){
                                commentView.StopProgress();
                                commentView.SendClueSucceed();
                            }else if(response.getCode().equals("40000")){
                                commentView.StopProgress();//停止转菊花
                            }else{
                                commentView.StopProgress();
                                commentView.SendClueFaild(response.getMessage());
                                MyLog.d("上传结果",response.getMessage());
                            }

                        }
                    }, "upclue");
        }
    }


}
