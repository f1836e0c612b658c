/*
 * Loads one article from a caller-given URL and publishes it through a LiveData that observers
 * read via getArticleDetail. loadArticle sends the request through ApiClient and parses the
 * response's data object into an ArticleDetailModel. A server-described error shows an alert, and
 * the LiveData is cleared to null only when the alert's button is pressed.
 */
package com.cyrofen.cams.main.account.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.article.ArticleDetailModel;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AgrViewModel extends ViewModel {

    /**
     * Stays at its previous value when parsing fails or when an error arrives without a
     * ResponseError.
     */
    private MutableLiveData<ArticleDetailModel> articleDetail = new MutableLiveData<>();

    public MutableLiveData<ArticleDetailModel> getArticleDetail() {
        return articleDetail;
    }

    public void loadArticle(Context context, String url, Map<String, Object> params){

        // The URL doubles as the request tag, so each distinct article URL gets its own tag.
        ApiClient.request(context,
                url,
                url,
                params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            ArticleDetailModel model = JsonUtil.fromJson(response.getString("data"), ArticleDetailModel.class);
                            articleDetail.setValue(model);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {

                        if (responseError != null) {
                            DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Setting null after the dialog lets observers react once the
                                    // user has acknowledged the error.
                                    articleDetail.setValue(null);
                                }
                            });
                        }
                    }
                });
    }
}
