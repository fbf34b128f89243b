/*
 * Lazily created shared listener that fans each location callback out to the registered views.
 * Views add and remove themselves, and adding the same view twice has no effect.
 */
package org.drarira.warning;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;

import java.util.ArrayList;

/**
 * 共享的定位监听: 把每次定位结果或失败交给已登记的界面
 */
public class LocationPresenter implements TencentLocationListener {
    private static LocationPresenter instance;
    private final ArrayList<ILocationView> views = new ArrayList<>();

    public static LocationPresenter Instance() {
        if (instance == null)
            instance = new LocationPresenter();
        return instance;
    }

    public void addLocationViews(ILocationView view) {
        if (!views.contains(view))
            views.add(view);
    }

    public void removeLocationView(ILocationView view) {
        views.remove(view);
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // Iterating a copy lets a view unregister itself inside its callback without breaking the
        // loop.
        for (ILocationView view : new ArrayList<>(views)) {
            if (error == TencentLocation.ERROR_OK) {
                view.getLocationSucceed(location.getLatitude(), location.getLongitude());
            } else {
                // Any non-OK code reaches views as a bare failure; the error code and reason are
                // not passed on.
                view.getLocationFaild();
            }
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }
}
