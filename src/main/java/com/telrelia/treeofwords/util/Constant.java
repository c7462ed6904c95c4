/*
 * Collects app-wide string constants. These are the server base address that KeywordLoader and
 * LanguageLoader append request paths to, the shared preference keys, and an ad unit identifier.
 */
package com.telrelia.treeofwords.util;

public class Constant {

    public static final String BASE_URL = "http://www.api.example:8080";
    public static final String PUBLIC_AUTH = "YOUR_PUBLIC_AUTH";

    // shared preference keys
    public static final String SOUND_KEY = "SOUND_KEY";
    /**
     * Holds the selected language's id. LanguageLoader writes it in change and reads it at startup
     * with a default of 0.
     */
    public static final String SELECTED_LANG_ID = "SELECTED_LANG_ID";

    public static final String LAST_GAME_SHARED_KEY = "LAST_GAME_SHARED_KEY";
    public static final String LAST_NODE_SHARED_KEY = "LAST_NODE_SHARED_KEY";
    public static final String PUSH_NOTIFICATION_TOKEN = "PUSH_NOTIFICATION_TOKEN";
    public static final String USER_NAME_KEY = "USER_NAME_KEY";
    public static final String USER_NAME_UUID_KEY = "USER_NAME_UUID_KEY";
    public static final String END_GAME_COUNT_KEY = "END_GAME_COUNT_KEY";
    public static final String APPLICATION_STARTED_BEFORE = "APPLICATION_STARTED_BEFORE";

    public static final String LOGIN_GAME_COUNT = "LOGIN_GAME_COUNT";


    public static final String BANNER_ADS_ID = "YOUR_BANNER_AD_UNIT_ID";


}
