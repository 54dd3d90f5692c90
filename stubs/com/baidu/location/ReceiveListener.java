// Stand-in for the host app's location library (not available here): receives each fix as JSON.
package com.baidu.location;

public interface ReceiveListener {
    void onReceive(String locationJson);
}
