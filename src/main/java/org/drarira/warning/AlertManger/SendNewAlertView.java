/*
 * Contract that the alert screen fulfils for SendNewAlertPresenter: getters for form fields and
 * coordinates as strings, the chosen photo files, error display by string resource id, progress
 * control, and callbacks for location and send results.
 */
package org.drarira.warning.AlertManger;

import java.io.File;
import java.util.ArrayList;

import org.drarira.Bean.Children;

public interface SendNewAlertView {
    //初始化孩子信息（如果是查询到的孩子，才执行这个方法）
    void InitData(Children children);
    String getChilrenName();
    String getChildrenSex();
    String getChildrenBrith();
    String getChildrenPlace();
    ArrayList<File> getPhotos();
    String getLoseTiem();
    String getLoseAddress();
    String getMoreMessage();
    String getContactName();
    String getContactNum();
    /**
     * Takes an Android string resource id, not message text.
     */
    void ShowErrorMessage(int strings);
    void StopProgress();
    void StartProgress();
    void getLocationSucceed(String address, double dlon, double dlat);
    void getLocationFaild();
    String getLon();
    String getLat();
    //预警方式
    String getbaojing();
    //预警类型
    String getLoseText();
    //儿童id
    String getChldid();
    //登校失败
    void ReLogin();

    void SendAlertSucceed();
    void SendAlertFaild(String message);


}
