/*
 * Loads one article's detail from the server and publishes it through detailLiveData. Observers
 * get the parsed model on success, or null on failure.
 */
package com.cyrofen.cams.main.article.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.article.ArticleDetailModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailViewModel extends ViewModel {
    private MutableLiveData<ArticleDetailModel> detailLiveData = new MutableLiveData<>();

    public void loadDetail(final Context ctx, String url, Map<String, Object> params) {
        // The url is also the request tag, so requests for the same url share one tag.
        ApiClient.request(ctx, url, url, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject message) {
                try {
                    // Only a JSONException, such as a missing "data" key, is caught, and it
                    // publishes null.
                    String detailStr = message.getString("data");
                    ArticleDetailModel detail = JsonUtil.fromJson(detailStr, ArticleDetailModel.class);
                    detailLiveData.setValue(detail);
                } catch (JSONException e) {
                    detailLiveData.setValue(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorMessage) {
                if (errorMessage != null) {
                    // When the server sent a message, null is published only after the user taps
                    // the alert's button.
                    DialogUtil.showAlert(ctx, errorMessage.getMsg(), "温馨提示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            detailLiveData.setValue(null);
                        }
                    });
                } else {
                    // A bare network error publishes null at once.
                    detailLiveData.setValue(null);
                }
            }
        });
    }

    /**
     * Returns the mutable instance itself, so observers attach to the same object that loadDetail
     * updates.
     */
    public MutableLiveData<ArticleDetailModel> getDetailLiveData() {
        return  detailLiveData;
    }
}
