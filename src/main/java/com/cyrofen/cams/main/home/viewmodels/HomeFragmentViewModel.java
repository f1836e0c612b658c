/*
 * Keeps the home screen's article list and banner in LiveData that the screen observes. Each load
 * method sends one request through ApiClient. It parses the response's "data" string with JsonUtil
 * into a model and sets that model on its LiveData. A parse failure or a failed request sets null
 * instead, and a failed request with an error body also shows that message in an alert. The two
 * loads share no state and can be called in any order.
 */
package com.cyrofen.cams.main.home.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.article.HomeArticleListModel;
import com.cyrofen.cams.model.response.setting.BannerModel;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragmentViewModel extends ViewModel {

    /**
     * Both are created once in the constructor and never replaced, so observers attached through
     * the getters keep receiving every later load.
     */
    private MutableLiveData<HomeArticleListModel> articles;
    private MutableLiveData<BannerModel> banner;

    public HomeFragmentViewModel() {
        articles = new MutableLiveData<>();
        banner = new MutableLiveData<>();
    }

    /**
     * Observers get either a parsed list or null, and null stands for a missing "data" field as
     * well as for any request error.
     */
    public void loadArticles(final Context context, String url, Map<String, Object> map) {
        ApiClient.request(context, url, url, map, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    HomeArticleListModel homeArticleListModel = JsonUtil.fromJson(response.getString("data"), HomeArticleListModel.class);
                    articles.setValue(homeArticleListModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    articles.setValue(null);
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorObj) {
                // Null is set before the alert appears, so observers react at once and the alert's
                // button has nothing left to do.
                articles.setValue(null);
                if (errorObj != null) {
                    DialogUtil.showAlert(context, errorObj.getMsg(), "温馨提示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }
        });
    }

    public MutableLiveData<HomeArticleListModel> getArticles() {
        return articles;
    }

    /**
     * Follows the same flow as loadArticles, with BannerModel and the banner LiveData.
     */
    public void loadBanner(final Context context, String url, Map<String, Object> map) {
        ApiClient.request(context, url, url, map, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BannerModel bannerModel = JsonUtil.fromJson(response.getString("data"), BannerModel.class);
                    banner.setValue(bannerModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    banner.setValue(null);
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorObj) {
                // Null reaches observers before any alert appears, and the button handler below
                // sets null again once the alert is dismissed, so for an error with a body
                // observers of getBanner receive null twice.
                banner.setValue(null);
                if (errorObj != null) {
                    DialogUtil.showAlert(context, errorObj.getMsg(), "温馨提示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            banner.setValue(null);
                        }
                    });
                }
            }
        });
    }

    public MutableLiveData<BannerModel> getBanner() {
        return banner;
    }
}
