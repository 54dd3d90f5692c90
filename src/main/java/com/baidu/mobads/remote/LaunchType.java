package com.baidu.mobads.remote;

/**
 * What a click on an ad does, by the "act" code the ad page sends.
 */
public enum LaunchType {
    LANDING_PAGE(1), DL(2), VIDEO(3), PHONE(4), MAIL(5), SMS(6), RM(7);

    private final int value;

    LaunchType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An unknown code opens the landing page. */
    public static LaunchType fromCode(int code) {
        for (LaunchType type : values()) {
            if (type.value == code) return type;
        }
        return LANDING_PAGE;
    }
}
