package com.cyrofen.cams.main.my;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.my.place.MyPlaceAssessPostNewActivity;
import com.cyrofen.cams.main.my.viewmodels.MyFragmentViewModel;
import com.cyrofen.cams.model.GUserModel;
import com.cyrofen.cams.model.response.my.MyInfoModel;
import com.cyrofen.cams.util.JsonUtil;

import java.util.HashMap;

/**
 * 我的：当前用户的信息；未登录时显示登录按钮；管理场所的用户可发场所测评
 */
public class MyFragment extends Fragment {
    private static final String ARG_USER = "user";

    private GUserModel user;

    private MyFragmentListener mListener;
    private MyFragmentViewModel viewModel;
    private TextView nickView;
    private TextView phoneView;
    private TextView postCountView;
    private View loginButton;
    private View placeAssessButton;
    // 用户管理的场所（登录时保存），没有为 null
    private String placeId;

    public MyFragment() {
    }

    public static MyFragment newInstance(GUserModel user, String param2) {
        MyFragment fragment = new MyFragment();
        Bundle args = new Bundle();
        if (user != null) {
            args.putString(ARG_USER, JsonUtil.toJson(user));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String json = getArguments().getString(ARG_USER);
            if (json != null) {
                user = JsonUtil.fromJson(json, GUserModel.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        nickView = view.findViewById(R.id.nick_tv);
        phoneView = view.findViewById(R.id.phone_tv);
        postCountView = view.findViewById(R.id.post_count_tv);
        loginButton = view.findViewById(R.id.login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // 登录后回到“我的”并刷新
                intent.putExtra("QUESID", 2);
                if (mListener != null) {
                    mListener.openIntent(intent);
                }
            }
        });

        placeAssessButton = view.findViewById(R.id.place_assess_btn);
        placeAssessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MyPlaceAssessPostNewActivity.class);
                intent.putExtra("placeId", placeId);
                // 发布后打开该场所的测评列表
                intent.putExtra("fast", true);
                intent.putExtra("role", "level_10");
                if (mListener != null) {
                    mListener.openIntent(intent);
                }
            }
        });

        viewModel = ViewModelProviders.of(this).get(MyFragmentViewModel.class);
        viewModel.getMyInfo().observe(this, new Observer<MyInfoModel>() {
            @Override
            public void onChanged(@Nullable MyInfoModel info) {
                if (info == null || user == null) {
                    return;
                }
                nickView.setText(info.getNickName());
                phoneView.setText(info.getPhoneNumber());
                postCountView.setText("我的随手拍：" + info.getPostCount());
            }
        });
        showUser();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 登录或注册后回到首页时刷新
        refresh();
    }

    /**
     * 登录状态改变后重新读取当前用户
     */
    public void refresh() {
        GUserModel current = MyApplication.getInstance().getUserInfo();
        user = current.getToken() == null ? null : current;
        if (nickView != null) {
            showUser();
        }
    }

    private void showUser() {
        placeId = getContext().getSharedPreferences("CamsPreferences", Context.MODE_PRIVATE).getString("placeId", null);
        placeAssessButton.setVisibility(user != null && placeId != null ? View.VISIBLE : View.GONE);
        if (user == null) {
            nickView.setText("未登录");
            phoneView.setText("");
            postCountView.setText("");
            loginButton.setVisibility(View.VISIBLE);
            return;
        }
        nickView.setText(user.getNickName());
        phoneView.setText(user.getPhoneNumber());
        loginButton.setVisibility(View.GONE);
        viewModel.loadMyInfo(getContext(), MyApplication.getInstance().getServerConfig().getServer() + "/api/my/my-info", new HashMap<String, Object>());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MyFragmentListener) {
            mListener = (MyFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MyFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface MyFragmentListener {
        void openIntent(Intent intent);
    }
}
