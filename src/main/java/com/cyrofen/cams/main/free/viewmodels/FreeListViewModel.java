/*
 * Backs a free list screen with three independent requests, each reporting through its own
 * LiveData. loadList parses the response's data string into FreeListModel and publishes it, or
 * publishes null on a parse or network failure. requestFirst and requestSecond ignore the response
 * body and publish only true on success or false on failure. Calling a method again just posts a
 * new value to the same LiveData, so observers only ever see the latest outcome of each request.
 */
package com.cyrofen.cams.main.free.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.free.FreeListModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeListViewModel extends ViewModel {
    /**
     * Holds the most recent list, where null marks a failed load rather than an empty list.
     */
    private MutableLiveData<FreeListModel> listResult = new MutableLiveData<>();
    public void loadList(final Context context, String url, Map<String, Object> parameters)
    {
        ApiClient.request(context,url, url, parameters, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    FreeListModel res = JsonUtil.fromJson(response.getString("data"), FreeListModel.class);
                    listResult.setValue(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listResult.setValue(null);
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError msg) {
                // Unlike the other two requests, null is posted before the alert, so observers
                // react without waiting for the user.
                listResult.setValue(null);
                if(msg != null) {
                    DialogUtil.showAlert(context, msg.getMsg(), "温馨提示");
                }
            }
        });
    }
    public MutableLiveData<FreeListModel> getListResult() {
        return listResult;
    }

    /**
     * Starts with no value, so an observer attached before any request gets nothing until true or
     * false arrives.
     */
    private MutableLiveData<Boolean> firstSuccess = new MutableLiveData<>();
    public void requestFirst(final Context context, String url, Map<String, Object> parameters)
    {
        ApiClient.request(context,url, url, parameters, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                firstSuccess.setValue(true);
            }

            @Override
            public void onError(VolleyError error, ResponseError msg) {
                if(msg != null) {
                    // When the server sent a message, false is posted only once the user taps the
                    // dialog button, so observers react after the alert is acknowledged. Without a
                    // message, false is posted at once.
                    DialogUtil.showAlert(context, msg.getMsg(), "温馨提示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            firstSuccess.setValue(false);
                        }
                    });
                } else {
                    firstSuccess.setValue(false);
                }
            }
        });
    }
    public MutableLiveData<Boolean> getFirstSuccess() {
        return firstSuccess;
    }
    private MutableLiveData<Boolean> secondSuccess = new MutableLiveData<>();
    /**
     * Same contract as requestFirst, but reported through secondSuccess so the two outcomes can be
     * observed separately.
     */
    public void requestSecond(final Context context, String url, Map<String, Object> parameters)
    {
        ApiClient.request(context,url, url, parameters, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                secondSuccess.setValue(true);
            }

            @Override
            public void onError(VolleyError error, ResponseError msg) {
                if(msg != null) {
                    DialogUtil.showAlert(context,msg.getMsg(),"温馨提示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           secondSuccess.setValue(false);
                        }
                    });
                } else {
                    secondSuccess.setValue(false);
                }
            }
        });
    }
    public MutableLiveData<Boolean> getSecondSuccess() {
        return secondSuccess;
    }
}
