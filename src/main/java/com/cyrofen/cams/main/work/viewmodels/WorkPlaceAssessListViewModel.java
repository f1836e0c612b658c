/*
 * Fetches an assessment list from the server and exposes it through the assessList LiveData
 * returned by getAssessList. A successful response has its "data" string parsed into a
 * WorkPlaceAssessListModel and published. A missing "data" key prints the exception and publishes
 * nothing. A failed request publishes nothing either and only shows the server message in an alert
 * when a ResponseError is present, so observers see no change on any failure.
 */
package com.cyrofen.cams.main.work.viewmodels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.android.volley.VolleyError;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.work.WorkPlaceAssessListModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkPlaceAssessListViewModel extends ViewModel {
    private MutableLiveData<WorkPlaceAssessListModel> assessList = new MutableLiveData<>();
    private MutableLiveData<Boolean> statusResult = new MutableLiveData<>();

    public void loadAssessList(final Context context, String url, Map<String, Object> requestParams) {
        ApiClient.request(context, url, url, requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    assessList.setValue(JsonUtil.fromJson(response.getString("data"), WorkPlaceAssessListModel.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error, ResponseError response) {
                if (response != null) {
                    DialogUtil.showAlert(context, response.getMsg(), "温馨提示");
                }

            }
        });

    }

    public MutableLiveData<WorkPlaceAssessListModel> getAssessList() {
        return assessList;
    }

}
