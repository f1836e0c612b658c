// Stub-server endpoints (stand-in for the CAMS backend) for articles: channels, article list/detail, likes, comments (comment-post).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

/**
 * Tables: articleChannels {id, name, sort}; articles {id, channelId, home (listed on the 首页 tab), title, author, created (ms),
 * readText, copyright, contents, other, cssUrls, jsUrls, webLink, jsExPath, summary, thumbUrl, commentEnable};
 * articleScripts {id, content}; likes {topicType, topicId, userId}; comments {topicType, topicId, parentId, message, userId, created}.
 */
public class ArticleEndpoints implements Endpoints {
    static final int TOPIC_ARTICLE = 1;

    @Override
    public void register(StubServer s) {
        Store db = s.store();

        s.on("/api/article/article-channel", r -> {
            List<JsonObject> channels = db.list("articleChannels");
            channels.sort(Comparator.comparingLong(c -> c.has("sort") ? c.get("sort").getAsLong() : 0));
            return StubServer.obj("query", Store.array(channels));
        });

        // newest first; page 1-based, size rows a page; keyword (optional) is a part of the title
        s.on("/api/article/article-list", r -> {
            List<JsonObject> rows = db.list("articles", "channelId", r.str("channelId"));
            String keyword = r.str("keyword");
            if (keyword != null) rows.removeIf(a -> !a.get("title").getAsString().contains(keyword));
            rows.sort(Comparator.comparingLong((JsonObject a) -> a.has("created") ? a.get("created").getAsLong() : 0).reversed());
            JsonObject result = StubServer.obj("query", new JsonArray());
            for (JsonObject a : Store.page(rows, r.num("page", 1), r.num("size", 20))) {
                result.getAsJsonArray("query").add(StubServer.obj("id", a.get("id"), "title", a.get("title"),
                        "author", a.get("author"), "created", a.get("created")));
            }
            return result;
        });

        s.on("/api/article/article-detail", r -> {
            JsonObject a = db.find("articles", r.need("id"));
            if (a == null) throw new StubServer.Fail(404, "文章不存在");
            JsonObject d = a.deepCopy();
            String id = a.get("id").getAsString();
            String host = "http://" + r.header("Host");
            JsonObject user = r.user();
            d.addProperty("liked", user != null && db.first("likes", "topicType", TOPIC_ARTICLE, "topicId", id, "userId", user.get("id")) != null);
            d.addProperty("likeCount", db.count("likes", "topicType", TOPIC_ARTICLE, "topicId", id));
            d.addProperty("commentCount", db.count("comments", "topicType", TOPIC_ARTICLE, "topicId", id));
            d.addProperty("commentEnable", !a.has("commentEnable") || a.get("commentEnable").getAsBoolean());
            if (a.has("jsExPath")) d.addProperty("jsExUrl", host + a.get("jsExPath").getAsString());
            String link = a.has("webLink") ? a.get("webLink").getAsString() : host + "/article/" + id;
            d.add("share", StubServer.obj("url", link, "title", a.get("title"), "content", a.get("summary"), "thumbUrl", a.get("thumbUrl")));
            return d;
        });

        // the JS extension an article names (jsExPath), as plain text
        s.onText("/api/article/article-script", r -> {
            JsonObject script = db.find("articleScripts", r.need("id"));
            if (script == null) throw new IllegalArgumentException("no script " + r.str("id"));
            return script.get("content").getAsString();
        });

        // one call likes, the next unlikes
        s.on("/api/my/common/like-post", r -> {
            JsonObject user = r.needUser();
            String topicId = r.need("topicId");
            int topicType = r.num("topicType", TOPIC_ARTICLE);
            JsonObject like = db.first("likes", "topicType", topicType, "topicId", topicId, "userId", user.get("id"));
            if (like != null) {
                db.delete("likes", like.get("id"));
            } else {
                db.insert("likes", StubServer.obj("topicType", topicType, "topicId", topicId, "userId", user.get("id")));
            }
            return StubServer.obj("liked", like == null, "likeCount", db.count("likes", "topicType", topicType, "topicId", topicId));
        });

        // a comment on a topic, or with parentId a reply to a comment of it
        s.on("/api/my/comment/comment-post", r -> {
            JsonObject user = r.needUser();
            int topicType = r.num("topicType", 0);
            String topicId = r.need("topicId");
            String message = r.need("message").trim();
            String parentId = r.str("parentId");
            if (topicType == TOPIC_ARTICLE) {
                JsonObject article = db.find("articles", topicId);
                if (article == null) throw new StubServer.Fail(404, "文章不存在");
                if (article.has("commentEnable") && !article.get("commentEnable").getAsBoolean()) {
                    throw new StubServer.Fail(403, "评论已关闭");
                }
            }
            if (parentId != null && !parentId.isEmpty()
                    && db.first("comments", "id", parentId, "topicType", topicType, "topicId", topicId) == null) {
                throw new StubServer.Fail(404, "回复的评论不存在");
            }
            JsonObject comment = db.insert("comments", StubServer.obj("topicType", topicType, "topicId", topicId,
                    "parentId", parentId == null || parentId.isEmpty() ? null : parentId, "message", message,
                    "userId", user.get("id"), "created", System.currentTimeMillis()));
            return StubServer.obj("id", comment.get("id"));
        });
    }
}
