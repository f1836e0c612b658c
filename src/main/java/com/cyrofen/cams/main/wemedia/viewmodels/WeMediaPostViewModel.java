/*
 * Wraps two server calls for a media post screen and publishes their outcomes as LiveData:
 * submitPost reports true or false, and queryLocation delivers a parsed location or null. Both
 * send the request through ApiClient.request with a ResponseCallback. When the server returns a
 * ResponseError, both show its message in an alert before publishing. queryLocation also reports
 * each failure as text to an optional listener, which has to be set through setErrorListener
 * before the request completes for it to be told.
 */
package com.cyrofen.cams.main.wemedia.viewmodels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.android.volley.VolleyError;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.location.LocationSingleModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeMediaPostViewModel extends ViewModel {

    /**
     * Set to true after a successful submit and to false after any failed one. LiveData.setValue
     * must run on the main thread, so these callbacks depend on being delivered there.
     */
    private MutableLiveData<Boolean> postResult = new MutableLiveData<>();
    private MutableLiveData<LocationSingleModel> locationResult = new MutableLiveData<>();
    private ViewModelCallback errorListener;

    public void submitPost(final Context context, String url, Map<String, Object> requestParams) {
        ApiClient.request(context, url, url, requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                postResult.setValue(true);
            }

            @Override
            public void onError(VolleyError error, ResponseError response) {
                // The alert appears only when a ResponseError came back. A failure with a null
                // response still publishes false, but shows no dialog.
                if (response != null) {
                    DialogUtil.showAlert(context, response.getMsg(), "温馨提示");
                }
                postResult.setValue(false);
            }
        });
    }

    public MutableLiveData<Boolean> getPostResult() {
        return postResult;
    }


    public void queryLocation(final Context context, String url, Map<String, Object> requestParams) {

        ApiClient.request(context, url, url, requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Stays null when the response has no string under "data", so observers get null
                // both for a parse failure and for a request error.
                LocationSingleModel model = null;
                try {
                    model = JsonUtil.fromJson(response.getString("data"), LocationSingleModel.class);

                } catch (JSONException e) {
                }
                locationResult.setValue(model);
            }

            @Override
            public void onError(VolleyError error, ResponseError response) {
                if (response != null) {
                    DialogUtil.showAlert(context, response.getMsg(), "温馨提示");
                    locationResult.setValue(null);
                    // The listener is optional. When none is set, the null published above is the
                    // only sign of failure.
                    if (errorListener != null) {
                        errorListener.onError(response.getMsg());
                    }
                } else {
                    locationResult.setValue(null);
                    if (errorListener != null) {
                        errorListener.onError("服务器请求出错");
                    }
                }
            }
        });
    }

    public MutableLiveData<LocationSingleModel> getLocationResult() {
        return locationResult;
    }

    public void setErrorListener(ViewModelCallback errorListener) {
        this.errorListener = errorListener;
    }

    public interface ViewModelCallback {
        void onError(String msg);
    }
}
