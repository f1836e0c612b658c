package com.cyrofen.cams.main.home.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.u;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.article.HomeArticleListModel;
import com.cyrofen.cams.model.response.setting.BannerModel;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.utils.DialogUtil;
import com.cyrofen.cams.utils.JsonUtil;
import com.cyrofen.cams.utils.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the home article list and banner. Each load replaces the value that observers of the
 * matching getter see.
 */
public class HomeFragmentViewModel extends ViewModel {

    private MutableLiveData<HomeArticleListModel> articles;
    private MutableLiveData<BannerModel> banner;

    public HomeFragmentViewModel() {
        articles = new MutableLiveData<>();
        banner = new MutableLiveData<>();
    }

    public void loadArticles(final Context context, String url, Map<String, Object> map) {
        ApiClient.request(context, url, url, map, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only the "data" field is parsed. If it is missing, getString throws
                    // JSONException, which the catch below handles.
                    HomeArticleListModel homeArticleListModel = JsonUtil.fromJson(response.getString("data"), HomeArticleListModel.class);
                    articles.b(homeArticleListModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure and a request failure both hand null to articles, so
                    // observers cannot tell the two apart.
                    articles.b(null);
                }
            }

            @Override
            public void onError(u error, ResponseError errorObj) {
                articles.b(null);
                // The alert shows only when the server sent an error body. Otherwise the failure
                // shows nothing beyond the null.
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

    public void loadBanner(final Context context, String url, Map<String, Object> map) {
        ApiClient.request(context, url, url, map, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BannerModel bannerModel = JsonUtil.fromJson(response.getString("data"), BannerModel.class);
                    banner.b(bannerModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    banner.b(null);
                }
            }

            @Override
            public void onError(u error, ResponseError errorObj) {
                banner.b(null);
                if (errorObj != null) {
                    DialogUtil.showAlert(context, errorObj.getMsg(), "温馨提示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Banner receives null a second time when the alert is dismissed. The
                            // articles alert button does nothing.
                            banner.b(null);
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
