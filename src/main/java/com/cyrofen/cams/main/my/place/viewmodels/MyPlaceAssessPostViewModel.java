package com.cyrofen.cams.main.my.place.viewmodels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.m;
import android.content.Context;

import com.android.volley.u;
import com.cyrofen.cams.utils.DialogUtil;
import com.cyrofen.cams.utils.JsonUtil;
import com.cyrofen.cams.utils.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.assess.PlacePartConfigModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the place part configuration and posts an assessment. Unlike the list view model, both
 * fields receive a value on every failure.
 */
public class MyPlaceAssessPostViewModel extends ViewModel {

    private m<PlacePartConfigModel> placeConfig = new m<>();

    /**
     * The tag argument is used as both the request address and the request tag.
     */
    public void loadPlaceConfig(final Context context, String tag, Map<String, Object> params) {
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // If "data" is missing, the exception is only printed and placeConfig
                            // is left unchanged.
                            PlacePartConfigModel data = (PlacePartConfigModel) JsonUtil.fromJson(response.getString("data"), PlacePartConfigModel.class);
                            placeConfig.b(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(u error, ResponseError responseError) {
                        // This is set before the null check, so observers see null on every error,
                        // with or without a responseError.
                        placeConfig.b(null);
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                        }
                    }
                }
        );
    }

    public m<PlacePartConfigModel> getPlaceConfig() {
        return placeConfig;
    }

    private m<Boolean> postResult = new m<>();

    public void postAssess(final Context context, String tag, Map<String, Object> params) {
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        postResult.b(true);
                    }

                    @Override
                    public void onError(u error, ResponseError responseError) {
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                        }
                        // This is outside the null check, so every failure reports false, even one
                        // without a message.
                        postResult.b(false);
                    }
                }
        );
    }

    public m<Boolean> getPostResult() {
        return this.postResult;
    }
}
