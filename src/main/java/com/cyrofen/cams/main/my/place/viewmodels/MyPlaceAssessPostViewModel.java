/*
 * Loads the configuration an assessment form needs and posts the filled-in assessment, each
 * through ApiClient with the tag argument used as both address and request tag. placeConfig
 * carries the parsed "data" object, or null after a failed load. postResult carries true or false
 * for each post attempt. The two requests write to separate fields, so they run independently of
 * each other.
 */
package com.cyrofen.cams.main.my.place.viewmodels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.android.volley.VolleyError;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.assess.PlacePartConfigModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPlaceAssessPostViewModel extends ViewModel {

    private MutableLiveData<PlacePartConfigModel> placeConfig = new MutableLiveData<>();

    public void loadPlaceConfig(final Context context, String tag, Map<String, Object> params) {
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            PlacePartConfigModel data = JsonUtil.fromJson(response.getString("data"), PlacePartConfigModel.class);
                            placeConfig.setValue(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {
                        // null is set before the error-body check, so every failed load tells
                        // observers the config is unavailable; a success without a "data" member,
                        // by contrast, is only logged and leaves the old value.
                        placeConfig.setValue(null);
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                        }
                    }
                }
        );
    }

    public MutableLiveData<PlacePartConfigModel> getPlaceConfig() {
        return placeConfig;
    }

    /**
     * Holds the outcome of the latest post: true when the request succeeds, false on any error.
     */
    private MutableLiveData<Boolean> postResult = new MutableLiveData<>();

    public void postAssess(final Context context, String tag, Map<String, Object> params) {
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        postResult.setValue(true);
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                        }
                        // Placed outside the if, so false reaches observers on every failure,
                        // unlike MyPlaceAssessListViewModel.postAssess, where an error without a
                        // body leaves the value untouched.
                        postResult.setValue(false);
                    }
                }
        );
    }

    public MutableLiveData<Boolean> getPostResult() {
        return this.postResult;
    }
}
