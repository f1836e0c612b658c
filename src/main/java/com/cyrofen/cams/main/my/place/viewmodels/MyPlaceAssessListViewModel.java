/*
 * Holds the data for a screen's list of place assessments and for three write actions on them:
 * posting, submitting and deleting an assessment. Each action sends its own request through
 * ApiClient and reports back through its own MutableLiveData, which the screen reads via the
 * matching getter and observes. The four requests share no state, so they can be called in any
 * order. The list field receives the object parsed from the response's "data" member. The write
 * fields receive true on success and false only when the error carries a server error body, which
 * is also shown as an alert.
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
import com.cyrofen.cams.model.response.my.place.MyPlaceAssessListModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPlaceAssessListViewModel extends ViewModel {

    /**
     * Stays empty until the first successful parse, and no failure writes here, so observers keep
     * whatever list they last received.
     */
    private MutableLiveData<MyPlaceAssessListModel> assessList = new MutableLiveData<>();

    public void loadAssessList(final Context context, String tag, Map<String, Object> params) {
        // The tag argument is passed both as the request address and as the request tag.
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // getString throws JSONException when the response has no "data"
                            // member; that case is only logged, and assessList keeps its previous
                            // value.
                            MyPlaceAssessListModel data = JsonUtil.fromJson(response.getString("data"), MyPlaceAssessListModel.class);
                            assessList.setValue(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {
                        // An error without a server error body shows nothing and leaves assessList
                        // unchanged.
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                        }
                    }
                }
        );
    }

    public MutableLiveData<MyPlaceAssessListModel> getAssessList() {
        return assessList;
    }

    /**
     * Receives true on every successful post. Because LiveData hands its latest value to any
     * observer that subscribes later, a screen that starts observing after a post still sees that
     * earlier result.
     */
    private MutableLiveData<Boolean> postResult = new MutableLiveData<>();

    public void postAssess(final Context context, String tag, Map<String, Object> params){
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
                            // false is set only together with the alert; an error without a body
                            // leaves postResult at its previous value, so observers get no signal
                            // for that case.
                            postResult.setValue(false);
                        }
                    }
                }
        );
    }

    public MutableLiveData<Boolean> getPostResult() {
        return postResult;
    }

    /**
     * Filled the same way as postResult but by the submit request, so a screen can tell the two
     * outcomes apart.
     */
    private MutableLiveData<Boolean> submitResult = new MutableLiveData<>();

    public void submitAssess(final Context context, String tag, Map<String, Object> params){
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        submitResult.setValue(true);
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                            submitResult.setValue(false);
                        }
                    }
                }
        );
    }

    public MutableLiveData<Boolean> getSubmitResult() {
        return submitResult;
    }

    /**
     * Receives true when the delete request succeeds; the list is not reloaded here, so refreshing
     * it, for example by calling loadAssessList again, is up to the caller.
     */
    private MutableLiveData<Boolean> deleteResult = new MutableLiveData<>();

    public void deleteAssess(final Context context, String tag, Map<String, Object> params) {
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        deleteResult.setValue(true);
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                            deleteResult.setValue(false);
                        }
                    }
                }
        );
    }

    public MutableLiveData<Boolean> getDeleteResult() {
        return deleteResult;
    }
}
