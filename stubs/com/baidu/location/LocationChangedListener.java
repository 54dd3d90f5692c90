// Stand-in for the host app's location library (not available here): told when the device moved.
package com.baidu.location;

public interface LocationChangedListener {
    void onLocationChanged();
}
