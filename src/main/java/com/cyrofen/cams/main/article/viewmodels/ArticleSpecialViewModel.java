/*
 * Holds a private MutableLiveData of HqsSpecialModel as this view model's only state.
 */
package com.cyrofen.cams.main.article.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.cyrofen.cams.model.response.hqs.HqsSpecialModel;

public class ArticleSpecialViewModel extends ViewModel {
    private MutableLiveData<HqsSpecialModel> specialLiveData = new MutableLiveData<>();
}
