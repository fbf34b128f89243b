/*
 * Runs one end-to-end signing check against an eID card reader and reports the results through the
 * inherited map returned by getMap. perform opens the device, logs in with the PIN, signs a
 * freshly built string with signInit, signUpdate and signFinal, and logs out. It then reads the
 * certificate and the supported signing algorithms. A nonzero code from any step except getCert
 * goes to failAdd, the device is closed and the partial map is returned at once.
 */
package org.drarira.warning.Eid.test;

import android.content.Context;

import cn.telvotec.api.DeviceReader;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;

import org.drarira.Utils.GetRandom;
import org.drarira.Utils.MyLog;
import org.drarira.warning.Eid.BaseApiTest;
import org.drarira.warning.Eid.ConverterUtil;

public class SignTest extends BaseApiTest {

    /**
     * Passed unchanged to login.
     */
    private String pin="";
    /**
     * Becomes the first colon-separated part of the signed text.
     */
    private String time="";
    private String TAG = "SignTest";


    public SignTest(Context context, DeviceReader deviceReader, String mPin, String time) {
        super(context, deviceReader);
        this.pin=mPin;
        this.time=time;
    }
    @Override
    public ResultData perform() {
        ResultData resultData = new ResultData();
        long error = deviceReader.openDevice();
        if (0L != error) {
            failAdd("openDevice", error);
            closeDevice();
            return resultData.getResulData(getMap());
        }

        PinResult pinResult = new PinResult();
        error = deviceReader.login(pin, pinResult);
        if (0L != error) {
            failAdd("login", error);
            if (pinResult.isLock) {
            }
            closeDevice();
            return resultData.getResulData(getMap());
        }

        String str = time + ":" + GetRandom.getRandom()+":"+GetRandom.getCharAndNumr(6);
        MyLog.d(TAG, str);
        // Both this line and the next call getBytes with the same default charset. The Base64
        // stored under data_to_sign is therefore exactly the bytes passed to signUpdate.
        map.put("data_to_sign", ConverterUtil.getBASE64(str.getBytes()));
        byte[] data = str.getBytes();
        error = deviceReader.signInit(SignAlg.TEID_ALG_AUTO, HashDataFrom.DEFAULT);
        if (0L != error) {
            failAdd("signInit", error);
            closeDevice();
            return resultData.getResulData(getMap());
        }

        error = deviceReader.signUpdate(data);
        if (0L != error) {
            failAdd("signUpdate", error);
            closeDevice();
            return resultData.getResulData(getMap());
        }
        SignResult signResult = new SignResult();

        error = deviceReader.signFinal(signResult);
        if (0L != error) {
            failAdd("signFinal", error);
            closeDevice();
            return resultData.getResulData(getMap());
        }
        map.put("eid_sign", ConverterUtil.getBASE64(signResult.data));
        // Logout follows signFinal, so getCert and getSignAlgs are called after the PIN session
        // has ended.
        error = deviceReader.logout();
        if (0L != error) {
            failAdd("logout", error);
            closeDevice();
            return resultData.getResulData(getMap());
        }

        CertInfo certInfo = new CertInfo();
        error = deviceReader.getCert(certInfo);
        // Unlike the other steps, a getCert failure is recorded but does not end the run.
        if (error != 0L) {
            failAdd("getCert(by CertInfo)", error);
        } else {
            printCertInfo(certInfo);
        }


        SignAlgList signAlgList = new SignAlgList();
        error = deviceReader.getSignAlgs(signAlgList);
        if (0L != error) {
            failAdd("getSignAlgs", error);
            closeDevice();
            return resultData.getResulData(getMap());
        }
        // The first algorithm in the list is the one AUTO signed with. An empty list leaves the key
        // unset.
        for (SignAlg sign : signAlgList.algList) {
            map.put("eid_sign_algorithm", sign.getValue());
            break;
        }
        closeDevice();
        // Reached whenever every step except getCert returned 0, so error is set to an empty
        // string even if getCert failed.
        map.put("error", "");
        return resultData.getResulData(getMap());
    }
}
