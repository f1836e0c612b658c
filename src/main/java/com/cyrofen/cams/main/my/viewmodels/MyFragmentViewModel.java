/*
 * Requests a MyInfoModel through ApiClient, using the tag argument as both address and request
 * tag, and publishes the parsed "data" member through myInfo for the observing screen. Only a
 * successful parse writes to myInfo. A server error shows its message in an alert, while a
 * response without "data" is only logged.
 */
package com.cyrofen.cams.main.my.viewmodels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.android.volley.VolleyError;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.my.MyInfoModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragmentViewModel extends ViewModel {

    /**
     * Empty until the first successful load; it holds a single MyInfoModel, and each load replaces
     * it.
     */
    private MutableLiveData<MyInfoModel> myInfo = new MutableLiveData<>();

    public void loadMyInfo(final Context context, String tag, Map<String, Object> params) {
        ApiClient.request(context, tag, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            MyInfoModel data = JsonUtil.fromJson(response.getString("data"), MyInfoModel.class);
                            myInfo.setValue(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {
                        // Only errors that carry a server error body produce an alert; any other
                        // error ends with no visible feedback and no change to myInfo.
                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");
                        }
                    }
                }
        );
    }

    public MutableLiveData<MyInfoModel> getMyInfo() {
        return myInfo;
    }

}
