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
import com.cyrofen.cams.model.response.my.place.MyPlaceAssessListModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the results of the place assessment calls. Each request reports into its own field, and
 * the matching getter exposes that field.
 */
public class MyPlaceAssessListViewModel extends ViewModel {

    private m<MyPlaceAssessListModel> assessList = new m<>();

    /**
     * The tag argument fills both the address slot and the tag slot of ApiClient.request, so
     * callers must pass the full request address as the tag.
     */
    public void loadAssessList(final Context context, String tag, Map<String, Object> params) {
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // If the response has no "data" string, the JSONException is only
                            // printed and assessList keeps its previous value.
                            MyPlaceAssessListModel data = (MyPlaceAssessListModel) JsonUtil.fromJson(response.getString("data"), MyPlaceAssessListModel.class);
                            assessList.b(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(u error, ResponseError responseError) {
                        // An error without a responseError shows no alert, and assessList is left
                        // unchanged.
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                        }
                    }
                }
        );
    }

    public m<MyPlaceAssessListModel> getAssessList() {
        return assessList;
    }

    private m<Boolean> postResult = new m<>();

    /**
     * The tag argument is used as both the request address and the request tag. postResult gets
     * true on success.
     */
    public void postAssess(final Context context, String tag, Map<String, Object> params){
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        postResult.b(true);
                    }

                    @Override
                    public void onError(u error, ResponseError responseError) {
                        // The alert and the false result both sit inside this check. An error
                        // without a responseError reports no result at all, so a screen waiting on
                        // postResult gets no answer.
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                            postResult.b(false);
                        }
                    }
                }
        );
    }

    public m<Boolean> getPostResult() {
        return postResult;
    }

    private m<Boolean> submitResult = new m<>();

    /**
     * Same shape as postAssess, but it reports into submitResult. False is sent only when a
     * responseError is present.
     */
    public void submitAssess(final Context context, String tag, Map<String, Object> params){
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        submitResult.b(true);
                    }

                    @Override
                    public void onError(u error, ResponseError responseError) {
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                            submitResult.b(false);
                        }
                    }
                }
        );
    }

    public m<Boolean> getSubmitResult() {
        return submitResult;
    }

    private m<Boolean> deleteResult = new m<>();

    /**
     * Reports into deleteResult. True means success; false is sent only when a responseError is
     * present.
     */
    public void deleteAssess(final Context context, String tag, Map<String, Object> params) {
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        deleteResult.b(true);
                    }

                    @Override
                    public void onError(u error, ResponseError responseError) {
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                            deleteResult.b(false);
                        }
                    }
                }
        );
    }
}
