/*
 * Robolectric tests for AgrViewModel and ArticleSpecialActivity. The view model loads an article
 * detail from the stub server on behalf of a host activity and publishes it through LiveData, or
 * shows an error alert on that host. The page test only checks the text its layout shows.
 */
package com.cyrofen.cams.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrofen.cams.main.account.viewmodels.AgrViewModel;
import com.cyrofen.cams.main.article.ArticleSpecialActivity;
import com.cyrofen.cams.model.response.article.ArticleDetailModel;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewModelsTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void agrViewModel_handsOverTheArticle_andNullAfterTheErrorAlert() {
        ArticleSpecialActivity host = Robolectric.buildActivity(ArticleSpecialActivity.class).setup().get();
        String url = StubServerRule.server().url() + "/api/article/article-detail";
        // The view model is created directly and observed forever. Every posted value, null
        // included, lands in seen in order, with no lifecycle owner involved.
        AgrViewModel viewModel = new AgrViewModel();
        List<ArticleDetailModel> seen = new ArrayList<>();
        viewModel.getArticleDetail().observeForever(seen::add);

        viewModel.loadArticle(host, url, Collections.singletonMap("id", "1"));
        StubServerRule.await(() -> seen.size() == 1);
        assertEquals("场馆开放时间调整", seen.get(0).getTitle());
        assertEquals("<p>本周起场馆开放时间调整为 8:00-21:00。</p>", seen.get(0).getContents());

        // An id the stub does not know produces an error alert instead of a value. Nothing is
        // posted while the alert is up, which the size check of 1 confirms.
        viewModel.loadArticle(host, url, Collections.singletonMap("id", "99"));
        StubServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("文章不存在", shadowOf(alert).getMessage().toString());
        assertEquals(1, seen.size());
        // Only dismissing the alert with its positive button makes the view model post null as the
        // second entry. Idling the looper delivers that post.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, seen.size());
        assertNull(seen.get(1));
    }

    @Test
    public void articleSpecialActivity_showsItsLayout() {
        ArticleSpecialActivity activity = Robolectric.buildActivity(ArticleSpecialActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The title is reached by position, as the first child of the layout's root view, so
        // reordering that layout changes what this reads.
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("专题", title.getText().toString());
    }
}
