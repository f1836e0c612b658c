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
import com.cyrofen.cams.model.response.article.ArticleListModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers receive each parsed article list page from loadList, or null when the answer
 * carries no list.
 */
public class ArticleListViewModel extends ViewModel {

    private MutableLiveData<ArticleListModel> listLiveData = new MutableLiveData<>();

    public void loadList(final Context ctx, String url, Map<String, Object> params) {
        // The url doubles as the request tag.
        ApiClient.request(ctx, url, url, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject message) {
                try {
                    String articlesJson = message.getString("data");
                    ArticleListModel articles = JsonUtil.fromJson(articlesJson, ArticleListModel.class);
                    listLiveData.setValue(articles);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listLiveData.setValue(null);
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorMessage) {
                // On an error, null is passed only when the server returned an error message, and
                // only after the alert is dismissed. A bare network error leaves the live data
                // unchanged.
                if (errorMessage != null) {
                    DialogUtil.showAlert(ctx, errorMessage.getMsg(), "温馨提示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listLiveData.setValue(null);
                        }
                    });
                }
            }
        });
    }

    public MutableLiveData<ArticleListModel> getListLiveData() {
        return listLiveData;
    }
}
