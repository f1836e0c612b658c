package com.cyrofen.cams.util;

import com.android.volley.VolleyError;

/**
 * ApiClient.getString 的回调
 */
public interface StringResponseCallback {
    void onSuccess(String response);

    void onError(VolleyError error);
}
