/*
 * Sends an assess search request and publishes the result through one LiveData. On success the
 * response's data string is parsed into AssessSearchModel. On a parse failure or a network
 * failure, observers receive null instead, so null means the search gave no usable result.
 * Observers subscribe through getSearchResult.
 */
package com.cyrofen.cams.main.common.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;

import com.android.volley.VolleyError;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.model.response.AssessSearchModel;
import com.cyrofen.cams.model.response.ResponseError;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssessSearchViewModel extends ViewModel {
    private MutableLiveData<AssessSearchModel> searchResult = new MutableLiveData<>();
    public void search(final Context context, String url, Map<String, Object> parameters){
        ApiClient.request(context,url, url, parameters, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only the data field is parsed, and a missing data key throws JSONException,
                    // which takes the null branch.
                    AssessSearchModel res = JsonUtil.fromJson(response.getString("data"), AssessSearchModel.class);
                    searchResult.setValue(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                    searchResult.setValue(null);
                }

            }
            @Override
            public void onError(VolleyError error, ResponseError msg) {
                if(msg != null) {
                    // The server message is shown when there is one, but null is published either
                    // way.
                    DialogUtil.showAlert(context, msg.getMsg(), "温馨提示");
                }
                searchResult.setValue(null);
            }
        });
    }
    public MutableLiveData<AssessSearchModel> getSearchResult() {
        return searchResult;
    }
}
