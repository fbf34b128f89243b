package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Tencent search SDK's reverse-geocoding answer: an address and the places near the point. */
public class Geo2AddressResultObject extends BaseObject {
    public ReverseAddressResult result = new ReverseAddressResult();

    public static class ReverseAddressResult {
        public String address;
        public List<Poi> pois = new ArrayList<>();

        public static class Poi {
            public String title;
        }
    }
}
