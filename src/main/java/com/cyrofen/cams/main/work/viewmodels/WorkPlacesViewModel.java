/*
 * Fetches a list of places and publishes it through placeList, which callers observe via
 * getPlaceList. On success, the "data" string of the response is parsed into a WorkPlaceListModel
 * and set. On a request error, null is set instead, and the server message is shown in an alert
 * when one came back.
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
import com.cyrofen.cams.model.response.work.WorkPlaceListModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkPlacesViewModel extends ViewModel {
    private MutableLiveData<WorkPlaceListModel> placeList = new MutableLiveData<>();

    public void loadPlaces(final Context context, String url, Map<String, Object> requestParams) {
        ApiClient.request(context, url, url, requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // If "data" is missing, the exception is printed and nothing is set, so
                    // observers keep their previous value in that case.
                    WorkPlaceListModel places = JsonUtil.fromJson(response.getString("data"), WorkPlaceListModel.class);
                    placeList.setValue(places);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error, ResponseError response) {
                // null is set before any dialog, for both server and transport errors, so
                // observers can treat null as a failed load.
                placeList.setValue(null);
                if (response != null) {
                    DialogUtil.showAlert(context, response.getMsg(), "温馨提示");
                }

            }
        });

    }

    public MutableLiveData<WorkPlaceListModel> getPlaceList() {
        return placeList;
    }

}
