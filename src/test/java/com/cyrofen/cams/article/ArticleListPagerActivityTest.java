/*
 * Robolectric tests that drive the article pager activity against the stub server rule. The first
 * test covers channels arriving as tabs and the first page's list, which loads in pages and opens
 * an article on tap. The second covers toolbar search reloading that list by title, then reloading
 * it in full once the query is cleared. The third covers search input on a screen whose channel
 * list never came. Each test reads the list from the fragment that the pager adapter returns for
 * index 0.
 */
package com.cyrofen.cams.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.article.ArticleListPagerActivity;
import com.cyrofen.cams.main.article.ArticlePagerAdapter;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArticleListPagerActivityTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * Builds the activity through its whole setup lifecycle and returns only once the tab strip is
     * visible. Callers rely on this so that the pager adapter and its first page exist before they
     * look them up.
     */
    private ArticleListPagerActivity openWithChannels() {
        ArticleListPagerActivity activity = Robolectric.buildActivity(ArticleListPagerActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        StubServerRule.await(() -> tabs.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void channelsBecomeTabs_pageListsItsArticlesPaged_andOpensOne() {
        ArticleListPagerActivity activity = openWithChannels();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("要闻", tabs.getTabAt(0).getText());
        assertEquals("专题", tabs.getTabAt(2).getText());

        ViewPager pager = activity.findViewById(R.id.view_pager);
        View page = ((ArticlePagerAdapter) pager.getAdapter()).getItem(0).getView();
        RecyclerView list = page.findViewById(R.id.list_rv);
        // The first load fills ten rows. Scrolling to row 9, the last of them, asks for the next
        // page. The stub data then brings the total to exactly 11, so the second page adds one
        // row.
        StubServerRule.await(() -> list.getAdapter().getItemCount() >= 10);
        list.scrollToPosition(9);
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 11);

        list.scrollToPosition(0);
        // Scrolling back only requests a layout. Idling the main looper runs it, so the holder for
        // position 0 is bound and the lookup below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("场馆开放时间调整", ((TextView) first.findViewById(R.id.title_tv)).getText().toString());
        // A tap on a row must start the detail screen with that row's id as a string extra, and
        // the first row carries id 1.
        first.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("articleId"));
    }

    @Test
    public void searchReloadsTheChannelByTitle_andClearingReloadsIt() {
        ArticleListPagerActivity activity = openWithChannels();
        RecyclerView list = ((ArticlePagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter())
                .getItem(0).getView().findViewById(R.id.list_rv);
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 10);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        search.setIconified(false);
        // Submitting shows a loading dialog before the reload. It is captured at once so the test
        // can check that this same dialog is dismissed when the filtered result, a single row,
        // arrives.
        search.setQuery("时间", true);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(!loading.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("场馆开放时间调整", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title_tv)).getText().toString());

        // Clearing the text without submitting still reloads the whole channel, again behind a
        // loading dialog, back to ten rows.
        search.setQuery("", false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 10);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchWithoutChannelsLeavesTheScreenAsItIs() {
        StubServerRule.server().stop();  // the channel list never arrives
        // With no channels there are no pages, so only the search view is driven. A submit and a
        // clear must both be absorbed without the activity finishing.
        ArticleListPagerActivity activity = Robolectric.buildActivity(ArticleListPagerActivity.class).setup().get();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        search.setIconified(false);
        search.setQuery("时间", true);
        search.setQuery("", false);
        assertTrue(!activity.isFinishing());
    }
}
