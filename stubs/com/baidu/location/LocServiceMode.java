// Stand-in for the host app's location library (not available here): how the client runs.
package com.baidu.location;

public enum LocServiceMode {
    Immediat, Background
}
