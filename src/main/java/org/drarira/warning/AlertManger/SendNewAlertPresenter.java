/*
 * Validates the missing-child alert form that a SendNewAlertView exposes and hands the collected
 * values to EnsureAlertActivity for confirmation; no alert request is sent here. sendAlert covers
 * a new child with full details and photos, and sendHavaAlert covers a child already on file,
 * identified by id, with only the loss fields. In both, the checks run in a fixed order and only
 * the first failure is shown; otherwise the values go into a string map that travels in a Bundle.
 * loadChildrenDetial asynchronously fetches a stored child and pushes it into the view. As a
 * location listener, the class turns each fix into an address string, saves it in DRARIRAConfig
 * and passes it to the view.
 */
package org.drarira.warning.AlertManger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.Children;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.view.SerializableMap;
import org.drarira.warning.R;

public class SendNewAlertPresenter implements TencentLocationListener {
    private Context context;

    /**
     * Config singleton that supplies the login token for every request map and stores the last
     * resolved address.
     */
    private DRARIRAConfig drariraConfig;

    private SendNewAlertView sendNewAlertView;

    private String TAG = "SendNewAlertPresenter";
    public SendNewAlertPresenter(SendNewAlertView sendNewAlertView, Context context) {
        this.sendNewAlertView = sendNewAlertView;
        drariraConfig = DRARIRAConfig.getInstance(context);
        this.context = context;


    }
    public void sendAlert() {
        ArrayList<File> filelists = sendNewAlertView.getPhotos();
        // Only the path strings in files are passed on, as the "filekey" extra, in the same order
        // as the photo list.
        String[] filekeys = new String[filelists.size()];
        String[] files = new String[filelists.size()];
        for (int i = 0; i < filelists.size(); i++) {
            filekeys[i] = "pic" + i;
            files[i] = filelists.get(i).toString();


        }
        String name = sendNewAlertView.getChilrenName();
        String brith = sendNewAlertView.getChildrenBrith();
        String place = sendNewAlertView.getChildrenPlace();
        String sex = sendNewAlertView.getChildrenSex();
        String lose_time = sendNewAlertView.getLoseTiem();
        String lose_address = sendNewAlertView.getLoseAddress();
        String more_message = sendNewAlertView.getMoreMessage();
        String fastname = sendNewAlertView.getContactName();
        String fastmobile = sendNewAlertView.getContactNum();
        // The view's strings are read once, above, so validation and the map both see the same
        // snapshot of the form.
        Log.d("null====",lose_address+"=="+lose_address+"==="+"===="+more_message);
        MyLog.d("ceshi", "儿童名字：" + name + "生日：" + brith + "性别" + sex + "籍贯" + place);
        // Check order is name, birth date, sex, loss address, loss time, extra details, contact
        // number, number format, then at least one photo; birthplace and contact name are passed
        // without a check.
        if (GeneralUtil.isEmpty(name)) {
            MyLog.d("儿童明明没有名字", "shi ");
            sendNewAlertView.ShowErrorMessage(R.string.input_child_name);
        } else if (GeneralUtil.isEmpty(brith)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_child_birth);
        } else if (GeneralUtil.isEmpty(sex)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_child_sex);
        } else if (GeneralUtil.isEmpty(lose_address)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_child_loseplace);
        } else if (GeneralUtil.isEmpty(lose_time)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_child_losetime);
        } else if (GeneralUtil.isEmpty(more_message)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_child_losemore);
        } else if (GeneralUtil.isEmpty(fastmobile)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_contact_number);

        } else if (!GeneralUtil.isPhoneNum(fastmobile)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_contact_number_eror);
        } else if (filelists.size() == 0) {
            sendNewAlertView.ShowErrorMessage(R.string.input_contact_pic_eror);
        } else {
            // The "warning" entry is fixed to "1", and the coordinates arrive from the view
            // already as strings.
            Map<String, String> map = new HashMap<>();
            map.put("ccserm", "YOUR_CCSERM_KEY");
            map.put("token", drariraConfig.getToken());
            map.put("name", name);
            map.put("sex", sex);
            map.put("birth", brith);
            map.put("place", place);
            map.put("warning", "1");
            map.put("losetime", lose_time);
            map.put("loseress", lose_address);
            map.put("mend", more_message);
            map.put("loselon", sendNewAlertView.getLon());
            map.put("loselat", sendNewAlertView.getLat());
            map.put("fastname", fastname);
            map.put("fastmobile", fastmobile);
            Intent intent = new Intent(context, EnsureAlertActivity.class);
            // The map is wrapped so it can travel as a single Serializable extra under the "map"
            // key.
            SerializableMap myMap = new SerializableMap();
            myMap.setMap(map);
            Bundle bundle = new Bundle();
            bundle.putSerializable("map", myMap);
            bundle.putStringArray("filekey", files);
            // "baojing" carries the alert method chosen on the screen, unchanged.
            bundle.putString("baojing", sendNewAlertView.getbaojing());
            intent.putExtras(bundle);
            context.startActivity(intent);


        }

    }
    //根据查询的孩子信息，初始化界面
    public void loadChildrenDetial(String chldid){

        // The request carries the token and the child id; the response handler below acts only on
        // code "10000".
        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", drariraConfig.getToken());
        map.put("chldid",chldid);

        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Family/chldMessage", map, new OkHttpClientManager.ResultCallback<M_Bean<Children>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG,e.toString());
            }

            @Override
            public void onResponse(M_Bean<Children> response) {
                // For code "10000" the child is passed to InitData; any other code, like a network
                // error, leaves the form untouched, and errors are only logged.
                switch (response.getCode()) {


                    case "10000":
                        sendNewAlertView.InitData(response.getResultCode());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * For a child already on file, no name, birth, sex, contact or photo checks run; the child id
     * from the view goes under "cid".
     */
    public void sendHavaAlert(){


        String lose_time = sendNewAlertView.getLoseTiem();
        String lose_address = sendNewAlertView.getLoseAddress();
        String more_message = sendNewAlertView.getMoreMessage();

        if (GeneralUtil.isEmpty(lose_address)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_child_loseplace);
        } else if (GeneralUtil.isEmpty(lose_time)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_child_losetime);
        } else if (GeneralUtil.isEmpty(more_message)) {
            sendNewAlertView.ShowErrorMessage(R.string.input_child_losemore);
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("ccserm", "YOUR_CCSERM_KEY");
            map.put("token", drariraConfig.getToken());
            map.put("cid", sendNewAlertView.getChldid());
            map.put("warning", "1");
            map.put("losetime", lose_time);
            map.put("loseress", lose_address);
            map.put("mend", more_message);
            map.put("loselon", sendNewAlertView.getLon());
            map.put("loselat", sendNewAlertView.getLat());
            Intent intent = new Intent(context, EnsureAlertActivity.class);
            SerializableMap myMap = new SerializableMap();
            myMap.setMap(map);
            Bundle bundle = new Bundle();
            bundle.putSerializable("map", myMap);
            // An empty array rather than null is sent, so the confirming screen always finds a
            // "filekey" array.
            bundle.putStringArray("filekey",new String[0]);
            bundle.putString("baojing", sendNewAlertView.getbaojing());
            intent.putExtras(bundle);
            context.startActivity(intent);


        }



    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int i, String s) {
        // A status of 0 is treated as a successful fix; any other value reports failure to the
        // view.
        if (i==0){
            String adress = "";
            // A province name containing 市 is left out so the address starts at the city; for
            // province "广东省" and city "广州市" the address begins "广东省广州市".
            if(tencentLocation.getProvince().contains("市")){
                adress = "";
            }else {
                adress = tencentLocation.getProvince();
            }
            adress =adress+tencentLocation.getCity()
                    +tencentLocation.getDistrict()
                    +tencentLocation.getTown()+
                    tencentLocation.getVillage()
                    +tencentLocation.getStreetNo();
            MyLog.d(TAG,"详细地址："+adress);
            // The address is saved before the view is notified, so config already holds it when
            // getLocationSucceed runs.
            drariraConfig.saveUserAddress(adress);
            sendNewAlertView.getLocationSucceed(adress,tencentLocation.getLongitude(),tencentLocation.getLatitude());
        }else {

            sendNewAlertView.getLocationFaild();

        }

    }

    /**
     * Status changes from the location service are ignored.
     */
    @Override
    public void onStatusUpdate(String s, int i, String s1) {

    }

}
