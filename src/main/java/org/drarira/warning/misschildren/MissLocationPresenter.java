/*
 * Receives location results from the Tencent listener and forwards them to a MissLocationView. The
 * last coordinates are kept in public fields.
 */
package org.drarira.warning.misschildren;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;

public class MissLocationPresenter implements TencentLocationListener{

    private MissLocationView mView;

    public float mLatitude;
    public float mLongitude;
    public String address;

    public MissLocationPresenter(MissLocationView missLocationView) {
        mView = missLocationView;
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String s) {
        // Error code 0 means success. Any other code resets both coordinates to 0 and reports
        // failure.
        if(error == 0){
            mLatitude = (float) tencentLocation.getLatitude();
            mLongitude = (float) tencentLocation.getLongitude();
            // Coordinates are narrowed to float here and widened to double again by the view's
            // signature.
            mView.getLocationSucceed(mLatitude,mLongitude,tencentLocation.getCity());
        }else {
            mLongitude = 0;
            mLatitude = 0;
            mView.getLocationFaild();
        }
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {

    }
}
