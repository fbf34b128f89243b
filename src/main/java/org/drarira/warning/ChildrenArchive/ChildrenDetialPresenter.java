/*
 * Loads one child's archive and sends its edits, taking every input from ChildrenDetialView.
 * ChangeDetial joins the removed photo URLs into one comma-separated field, pairs each compressed
 * photo file with a key pic0, pic1 and so on, and posts them with the edited name as one upload.
 * loaddetial posts the child id and, on code "10000", hands the returned Children to doload. Any
 * other code and any error leave the view unchanged.
 */
package org.drarira.warning.ChildrenArchive;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.Children;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;

/**
 * 儿童的档案详情P层
 */
public class ChildrenDetialPresenter {

    private ChildrenDetialView mView;
    private String TAG = "ChildrenDetialPresenter";
    private DRARIRAConfig drariraConfig;
    public ChildrenDetialPresenter(ChildrenDetialView view, Context context){
        mView = view;
        drariraConfig = DRARIRAConfig.getInstance(context);
    }

    /**
     * 改变文件信息
     */
    public void ChangeDetial(){
        //图片删除的情况
        final ArrayList<String> deletephoto = mView.getDelPhotos();
        // Joins with commas and drops the trailing one, e.g. [u1,u2] gives "u1,u2"; an empty list
        // gives "".
        StringBuilder sb= new StringBuilder();
        for (String s : deletephoto){
            sb.append(s);
            sb.append(",");
        }
        if (sb.length() > 0){
            sb.deleteCharAt(sb.length()-1);
        }
        //图片更新的情况
        final ArrayList<File> filelists = mView.getPhotos();

        // Keys and files are parallel arrays: file i is sent under "pic"+i.
        String[] filekeys = new String[filelists.size()];
        String filekey;
        File[] files = new File[filelists.size()];
        for (int i=0;i<filelists.size();i++){
            filekey  = "pic"+i;
            filekeys[i] = filekey;
            files[i] = filelists.get(i);
        }

        Map<String,String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token",drariraConfig.getToken());
        map.put("cid",mView.getChldid());
        map.put("dimg",sb.toString());
        map.put("name",mView.getName());

        // Each callback branch, including errors, stops the progress dialog.
        mView.StartProgress();
        OkHttpClientManager.getUploadDelegate().
                postAsyn("https://203.0.113.26/index.php/Api/Family/childmessage", filekeys, files, map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                mView.StopProgress();
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                if (response.getCode().equals("10000")){
                    mView.StopProgress();
                    mView.ChangeSuccessed();
                } else if (response.getCode().equals("40000")){
                    mView.StopProgress();
                }else {
                    mView.StopProgress();
                    mView.ChangeFailed(response.getMessage());
                    MyLog.d("上传结果",response.getMessage());
                }
            }
        },"upload");

    }

    /***
     * 加载数据
     */
    public void loaddetial(){
        Map<String,String> map = new HashMap<>();
        map.put("ccserm","YOUR_CCSERM_KEY");
        map.put("token",drariraConfig.getToken());
        map.put("chldid",mView.getChldid());
        OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Family/chldMessage",map,
                new OkHttpClientManager.ResultCallback<M_Bean<Children>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.e(TAG,e.toString());
                    }
                    @Override
                    public void onResponse(M_Bean<Children> response) {
                        // Codes other than "10000" are ignored and errors are only logged, so the
                        // screen keeps what it showed.
                        switch(response.getCode()){
                            case "10000":
                                mView.doload(response.getResultCode());
                                break;
                            default:
                                break;
                        }
                    }
                });
    }
}
