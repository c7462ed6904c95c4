package com.telrelia.treeofwords.service;

import android.content.Context;
import android.net.Uri;

import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;
import com.telrelia.treeofwords.util.Util;

import org.apache.commons.lang3.StringUtils;

public class PushNofiticationService {

    /**
     * Sends the stored push token with the user's unique id to the game server; nothing to send,
     * nothing sent.
     */
    public static void sendToService() {
        Context context = MyApplication.getStaticContext();
        String token = SharedPreferenceUtil.readString(context, Constant.PUSH_NOTIFICATION_TOKEN);
        String userUUID = SharedPreferenceUtil.readString(context, Constant.USER_NAME_UUID_KEY);
        if (StringUtils.isEmpty(token) || StringUtils.isEmpty(userUUID)) {
            return;
        }
        Util.send(Constant.BASE_URL + "/user/token?uniqueId=" + Uri.encode(userUUID) + "&token=" + Uri.encode(token), null);
    }
}
