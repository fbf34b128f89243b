package org.drarira.warning.ChildrenArchive;

import java.util.ArrayList;

import org.drarira.Bean.ChildrenArchive;

public interface ChildrenArchivesListView {

    /**
     * 加载用户信息
     * @param mChildrenList
     */
    public void loadArchivesList(ArrayList<ChildrenArchive> mChildrenList);

    /**
     * 加载信息出错
     */
    public void loadArchivesListFaild();

    /**
     * 展示错误信息
     * @param message
     */
    public void showErrorMessage(String message);

    /**
     * 显示监护人或非监护人的详细信息菜单列表
     * @param cid
     * @param uid
     */
    public void showChildArchiveDetail(String cid,String uid,String isagree,int position);

    /**
     * 成功删除
     */
    public void DeleteSuccessed();

    /***
     * 删除失败
     * @param message
     */
    public void DeleteFailed(String message);

    /**
     * 开启加在动画
     */
    public void StartProgress();

    /**
     * 结束加载动画
     */
    public void StopProgress();
}
