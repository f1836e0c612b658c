/*
 * Sends a comment post request and reports its outcome through one LiveData. On success that
 * LiveData holds the new comment's id from the response's data.id; on a failed request it holds
 * null. CommentPostActivity observes it to decide between finishing and staying open.
 */
package com.cyrofen.cams.main.my.comment.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentPostViewModel extends ViewModel {

    /**
     * Created once and reused across submissions; LiveData keeps the last value, and an observer
     * attached later receives it at once.
     */
    private MutableLiveData<String> commentId;

    public CommentPostViewModel() {
        commentId = new MutableLiveData<>();
    }

    public void submitComment(final Context context, String completeUrl, Map<String, Object> map) {
        ApiClient.request(context, completeUrl, completeUrl, map, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // If data or id is missing, the JSONException is only printed and commentId is
                    // not set, so observers receive nothing for that request.
                    commentId.setValue(data.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorObj) {
                // With an error body, commentId gets null only after the user dismisses the alert.
                // Without one, null is passed at once.
                if (errorObj != null) {
                    DialogUtil.showAlert(context, errorObj.getMsg(), "温馨提示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            commentId.setValue(null);
                        }
                    });
                } else {
                    commentId.setValue(null);
                }
            }
        });
    }

    public MutableLiveData<String> getCommentId() {
        return commentId;
    }
}
