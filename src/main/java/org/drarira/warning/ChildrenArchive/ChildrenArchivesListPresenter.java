/*
 * Keeps an in-memory list of a user's child archive records in step with a view through
 * asynchronous POST requests. Each request carries the stored token and a fixed ccserm value. Each
 * callback changes mChildrenList and then hands the whole list back through loadArchivesList. The
 * delete, detail and guardian methods all find their record by its index in that same list, so the
 * view's item positions must match its order.
 */
package org.drarira.warning.ChildrenArchive;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.ChildrenArchive;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;

public class ChildrenArchivesListPresenter {

    private static final String TAG = "ChildrenArchivesListPresenter";
    private ChildrenArchivesListView mView;
    private Context context;
    private DRARIRAConfig drariraConfig;
    /**
     * Shared by every method and by the network callbacks; the position arguments elsewhere are
     * indexes into this list.
     */
    private ArrayList<ChildrenArchive> mChildrenList;



    public ChildrenArchivesListPresenter(ChildrenArchivesListView view, Context context){
        mView = view;
        this.context = context;
        drariraConfig = DRARIRAConfig.getInstance(this.context);
        mChildrenList = new ArrayList<ChildrenArchive>();
    }

    /**
     * load the children's list from net
     */
    public void doLoadArchiveList(final boolean flag){
        // A true flag means a full reload: the list is emptied now and refilled with every
        // returned record. A false flag keeps the current entries and adds only one.
        if (flag){
            mChildrenList.clear();
        }
        Map<String,String> map = new HashMap<>();
        map.put("ccserm","YOUR_CCSERM_KEY");
        map.put("token",drariraConfig.getToken());
        OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Family/chldList",map,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<ChildrenArchive>>>(){
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.e(TAG, e.toString());
                        // The view still gets the list on error; after a flag-true clear it is
                        // empty.
                        mView.loadArchivesList(mChildrenList);
                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<ChildrenArchive>> response) {
                        switch(response.getCode()){
                            case "10000":
                                if(flag){
                                    for (ChildrenArchive c : response.getResultCode()){
                                        mChildrenList.add(c);
                                    }
                                }else {
                                    // With flag false, only the first returned record is inserted
                                    // at the front, e.g. [A,B] with response [C,D] becomes
                                    // [C,A,B]; this needs the response list to hold at least one
                                    // element.
                                    mChildrenList.add(0,response.getResultCode().get(0));
                                }
                                mView.loadArchivesList(mChildrenList);
                                break;
                            default:
                                // Any other code leaves the list as it stands, which is already
                                // cleared if flag was true.
                                mView.showErrorMessage(response.getMessage());
                                break;
                        }
                    }
                });
    }

    /**
     * 删除孩子的档案
     * @param position
     */
    public void doDeleteChildren(final int position){
        // The id is read now, but the callback removes by the same index later, so the list must
        // not shift while the request is pending.
        String chldid = mChildrenList.get(position).getChldid();
        Map<String,String> map = new HashMap<>();
        map.put("token",drariraConfig.getToken());
        map.put("chldid",chldid);
        map.put("ccserm","YOUR_CCSERM_KEY");
        // Every path through both callbacks calls StopProgress.
        mView.StartProgress();
        OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Family/delChld",map,
                new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        mView.StopProgress();
                    }

                    @Override
                    public void onResponse(M_Bean<String> response) {
                        if (response.getCode().equals("10000")){
                            mView.DeleteSuccessed();
                            // The view is told first, then the entry is dropped and the shortened
                            // list is pushed back.
                            mChildrenList.remove(position);
                            mView.loadArchivesList(mChildrenList);
                            mView.StopProgress();

                        }else {
                            mView.DeleteFailed(response.getMessage());
                            mView.StopProgress();
                        }
                    }
                });

    }

    /***
     * 删除item（Recycleview）位置
     * @param position
     */
    public void deleteItem(int position){
        // Removes locally only; no request is sent.
        mChildrenList.remove(position);
        mView.loadArchivesList(mChildrenList);
    }

    /**
     * 展示孩子详细信息（包括监护人以及孩子的姓名等信息，注：RecycyleView中的布局）
     * @param position
     */
    public void showChildArchiveDetail(int position){
        String cid = mChildrenList.get(position).getChldid();
        String isw = mChildrenList.get(position).getIsw();
        String isagree = mChildrenList.get(position).getAgree();
        // The record's id, isw and agree values are passed with its position so the detail screen
        // can act on the same entry.
        mView.showChildArchiveDetail(cid,isw,isagree,position);
    }

    /**
     * 同意成为监护人或解除监护
     * @param chldid
     * @param isw
     * @param postion
     * @param type
     */
    public void agreeToBe(String chldid,String isw,final int postion,final String type){
        // Final copies let the anonymous callback use the parameter values.
        final String chldid1 = chldid;
        final String isw1 = isw;
        Map<String,String> map = new HashMap<>();
        map.put("chldid",chldid);
        map.put("token",drariraConfig.getToken());
        map.put("type",type);
        map.put("ccserm","YOUR_CCSERM_KEY");

        OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Family/isInviteY",map,
                new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {

                    }
                    @Override
                    public void onResponse(M_Bean<String> response) {
                        switch (response.getCode()){
                            case "10000":
                                // Type "1" marks the entry as agreed and reopens its detail with
                                // agree "1"; any other type removes the entry and reloads the
                                // list.
                                if (type.equals("1")){
                                    mChildrenList.get(postion).setAgree("1");
                                    mView.showChildArchiveDetail(chldid1,isw1,"1",postion);
                                }else {
                                    mChildrenList.remove(postion);
                                    mView.loadArchivesList( mChildrenList);
                                }
                                break;
                            default:
                                // Errors here go to a toast through the context instead of the
                                // view.
                                ToastShow.getInstance(context).toastShow(response.getMessage());
                                break;
                        }
                    }
                });
    }
}
