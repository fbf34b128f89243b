/*
 * Answers without any network call, unlike the SDK, which asks Tencent's web service; so every
 * point, even one far outside China, gets one of the twelve table entries, and a missing location
 * is the only failure.
 */
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;

import org.apache.http.Header;

/**
 * Stand-in for the Tencent search SDK's client, for reverse geocoding only: it names the place of a
 * small built-in table that lies nearest to the point (its address, and its landmark as the one
 * place near it when places are asked for) and answers on the main looper.
 */
public class TencentSearch {
    /** Address, landmark, latitude, longitude. */
    private static final Object[][] PLACES = {
            {"北京市东城区", "天安门", 39.9087, 116.3975},
            {"上海市黄浦区", "人民广场", 31.2317, 121.4726},
            {"天津市和平区", "劝业场", 39.1254, 117.1967},
            {"重庆市渝中区", "解放碑", 29.5575, 106.5774},
            {"广东省广州市越秀区", "越秀公园", 23.1396, 113.2665},
            {"广东省深圳市福田区", "市民中心", 22.5431, 114.0579},
            {"浙江省杭州市西湖区", "西湖", 30.2460, 120.1450},
            {"江苏省南京市玄武区", "玄武湖", 32.0720, 118.7950},
            {"四川省成都市锦江区", "春熙路", 30.6547, 104.0806},
            {"湖北省武汉市江汉区", "江汉路", 30.5797, 114.2920},
            {"陕西省西安市碑林区", "钟楼", 34.2612, 108.9470},
            {"湖南省长沙市芙蓉区", "五一广场", 28.1960, 112.9770},
    };

    private final Handler handler;

    public TencentSearch(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void geo2address(final Geo2AddressParam param, final HttpResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (param.location == null) {
                    listener.onFailure(400, new Header[0], "no location", null);
                    return;
                }
                listener.onSuccess(200, new Header[0], nearest(param));
            }
        });
    }

    private static Geo2AddressResultObject nearest(Geo2AddressParam param) {
        double lat = param.location.lat, lng = param.location.lng;
        Object[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLat = (Double) place[2] - lat;
            double dLng = ((Double) place[3] - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        Geo2AddressResultObject answer = new Geo2AddressResultObject();
        answer.result.address = (String) best[0];
        if (param.poi) {
            Geo2AddressResultObject.ReverseAddressResult.Poi poi = new Geo2AddressResultObject.ReverseAddressResult.Poi();
            poi.title = (String) best[1];
            answer.result.pois.add(poi);
        }
        return answer;
    }
}
