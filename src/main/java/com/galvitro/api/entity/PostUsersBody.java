package com.galvitro.api.entity;

/**
 * Body of the sign-up request POST /users, written by Gson with lower-case-underscore names:
 * {"name": ..., "locale": ..., "time_zone": ...}.
 */
public class PostUsersBody {

    private String name;

    private String locale;

    private String timeZone;

    /**
     * @param name     user name
     * @param locale   locale of the device, e.g. "ja_JP"
     * @param timeZone time zone id of the device, e.g. "Asia/Tokyo"
     */
    public PostUsersBody(String name, String locale, String timeZone) {
        this.name = name;
        this.locale = locale;
        this.timeZone = timeZone;
    }
}
