/*
 * Runs an assessment search and exposes the result through searchResult for the screen to observe.
 * A success stores the "data" member parsed as AssessSearchModel. A failure stores null after
 * showing any server message as an alert, so observers tell results from failures by checking for
 * null.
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
import com.cyrofen.cams.model.response.AssessSearchModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPlaceAssessSearchViewModel extends ViewModel {

    /**
     * Because LiveData replays its latest value, an observer attached after a failed search first
     * receives null and must handle it.
     */
    private MutableLiveData<AssessSearchModel> searchResult = new MutableLiveData<>();

    /**
     * The tag argument is used as both the request address and the request tag. searchResult
     * gets the parsed "data", or null when the request fails.
     */
    public void searchAssess(final Context context, String tag, Map<String, Object> params) {
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            AssessSearchModel data = JsonUtil.fromJson(response.getString("data"), AssessSearchModel.class);
                            searchResult.setValue(data);
                        } catch (JSONException e) {
                            // A success response without a "data" member lands here: it is only
                            // logged, and searchResult keeps the previous search's result instead
                            // of becoming null.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {
                        // Errors report null into searchResult, so observers can stop waiting.
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                        }
                        searchResult.setValue(null);
                    }
                }
        );
    }

    public MutableLiveData<AssessSearchModel> getSearchResult() {
        return this.searchResult;
    }

}
