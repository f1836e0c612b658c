// Stub-server endpoints (stand-in for the CAMS backend) for home: home tabs, we-media update-count, zone, place home/top.
package stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class HomeEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
        Store db = s.store();

        // 随手拍 posts newer than the app's stored version; version = the newest post's version.
        s.on("/api/we-media/update-count", r -> {
            long ver = r.lng("ver", 0);
            long newest = ver;
            int count = 0;
            for (JsonObject post : db.list("weMediaPosts", p -> true)) {
                long v = version(post);
                if (v > ver) count++;
                newest = Math.max(newest, v);
            }
            return StubServer.obj("updateCount", count, "version", newest);
        });

        // 随手拍 tab: newest first, author's nick name, the stored imageUrls, address only where the author chose to show it.
        s.on("/api/we-media/media-list", r -> {
            List<JsonObject> posts = db.list("weMediaPosts", p -> true);
            posts.sort(Comparator.comparingLong(HomeEndpoints::version).reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject post : Store.page(posts, r.num("page", 1), r.num("size", 20))) {
                JsonObject author = db.find("users", text(post, "userId"));
                out.add(StubServer.obj("id", text(post, "id"), "nickName", author != null ? text(author, "nickName") : null,
                        "contents", text(post, "contents"), "imageUrls", text(post, "imageUrls"),
                        "address", "true".equals(text(post, "isShowAddress")) ? text(post, "address") : null,
                        "created", post.get("created").getAsLong()));
            }
            return StubServer.obj("query", out);
        });

        // 首页 tab: the stored articles marked home, newest first; banners in their order.
        s.on("/api/article/home-list", r -> {
            List<JsonObject> rows = db.list("articles", "home", true);
            rows.sort(Comparator.comparingLong((JsonObject a) -> a.get("created").getAsLong()).reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject a : Store.page(rows, r.num("page", 1), r.num("size", 20))) {
                out.add(StubServer.obj("id", a.get("id"), "articleId", a.get("id"), "title", a.get("title"),
                        "author", a.get("author"), "created", a.get("created")));
            }
            return StubServer.obj("query", out);
        });
        s.on("/api/setting/banner-list", r -> {
            List<JsonObject> rows = db.list("banners", p -> true);
            rows.sort(Comparator.comparingInt((JsonObject a) -> a.get("sort").getAsInt()));
            return StubServer.obj("query", Store.array(rows));
        });

        // 我的 tab: the logged-in user and the number of their 随手拍 posts.
        s.on("/api/my/my-info", r -> {
            JsonObject user = r.needUser();
            return StubServer.obj("nickName", text(user, "nickName"), "phoneNumber", text(user, "phoneNumber"),
                    "postCount", db.count("weMediaPosts", "userId", text(user, "id")));
        });

        // Special topics; updateCount = the topic's items newer than the app's version.
        s.on("/api/zone/zone-special", r -> {
            long version = r.lng("version", 0);
            long newest = version;
            List<JsonObject> topics = db.list("zoneSpecials", p -> true);
            topics.sort(Comparator.comparingInt((JsonObject a) -> a.get("sort").getAsInt()));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject topic : topics) {
                int count = 0;
                for (JsonObject item : db.list("zoneSpecialItems", "specialId", text(topic, "id"))) {
                    long v = item.get("version").getAsLong();
                    if (v > version) count++;
                    newest = Math.max(newest, v);
                }
                out.add(StubServer.obj("title", text(topic, "title"), "updateCount", count, "navigate", topic.get("navigate")));
            }
            return StubServer.obj("version", newest, "query", out);
        });

        // Places: ranked by score, best first.
        s.on("/api/place/place-top", r -> StubServer.obj("query", ranking(db)));
        s.on("/api/place/place-home", r -> {
            String placeId = r.need("placeId");
            for (JsonObject place : ranking(db)) {
                if (placeId.equals(text(place, "id"))) return place;
            }
            throw new StubServer.Fail(404, "场所不存在");
        });
    }

    private static List<JsonObject> ranking(Store db) {
        List<JsonObject> places = db.list("places", p -> true);
        places.sort(Comparator.comparingDouble((JsonObject p) -> p.get("score").getAsDouble()).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            JsonObject place = places.get(i).deepCopy();
            place.addProperty("rank", i + 1);
            out.add(place);
        }
        return out;
    }

    private static long version(JsonObject post) {
        return post.get("version").getAsLong();
    }

    private static String text(JsonObject row, String field) {
        return Store.text(row.get(field));
    }
}
