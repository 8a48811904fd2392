/*
 * Turns a raw login API reply into one onResult call for subclasses. A status_code of 1 builds a
 * UserInfo from uid, marks it logged in through AuthManager and reports success; every other
 * outcome reports failure with the server or error message.
 */
package com.downloader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiResponseHandler implements ApiListener {
    @Override
    public void onResponse(String json) {
        if (json == null) {
            onResult(false, null, null);
        } else {
            try {
                JSONObject rootObject = new JSONObject(json);
                int code = rootObject.optInt("status_code");
                // optInt yields 0 for a missing or non-numeric status_code, so such replies take
                // the failure branch.
                if (1 == code) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUid(rootObject.optInt("uid"));
                    AuthManager.getInstance(null).markLoggedIn(userInfo);
                    onResult(true, rootObject.optString("message"), userInfo);
                }
                else {
                    onResult(false, rootObject.optString("message"), null);
                }
            } catch (JSONException e) {
                onResult(false, e.getMessage(), null);
            }
        }
    }

    @Override
    public void onError(String err) {
        onResult(false, err, null);
    }

    public abstract void onResult(boolean result, String error, UserInfo userInfo);
}
