// Stub-server endpoints (stand-in for the CAMS backend) for assets: asset list, issue orders, votes, place bookings.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static stub.StubServer.obj;

/**
 * Tables: assets {id, name, notes}; assetIssues {id, assetId, name, orderType (1 on demand, 2 vote), notes,
 * startTime, endTime (ms), themeId, voteStartDate (ms, 0 = no vote), themeHits}; places {id, name};
 * assetIssueOrders {id, issueId, placeId, userId, startTime, endTime (ms), reason};
 * votes {id, themeId, topicId, topicType, userId}; placeOrders {id, userId, placeId, title, startTime, endTime ("yyyy-MM-dd HH:mm")}.
 */
public class AssetEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
        Store db = s.store();

        // Assets with their issues, 1-based pages; userOrderCount = the caller's orders for the issue.
        s.on("/api/asset/asset-list", r -> {
            JsonObject user = r.needUser();
            JsonArray query = new JsonArray();
            for (JsonObject asset : Store.page(db.list("assets"), r.num("page", 1), r.num("size", 20))) {
                JsonArray issues = new JsonArray();
                for (JsonObject issue : db.list("assetIssues", "assetId", asset.get("id"))) {
                    issues.add(obj("id", issue.get("id"), "name", issue.get("name"), "orderType", issue.get("orderType"),
                            "userOrderCount", db.count("assetIssueOrders", "issueId", issue.get("id"), "userId", user.get("id"))));
                }
                query.add(obj("id", asset.get("id"), "name", asset.get("name"), "notes", asset.get("notes"), "issues", issues));
            }
            return obj("query", query);
        });

        // The orders of an issue with their votes; each call counts as a visit of the issue's vote theme.
        s.on("/api/asset/order-list-by-issue", r -> {
            JsonObject issue = issue(db, r.need("issueId"));
            String themeId = text(issue.get("themeId"));
            if (themeId != null) {
                issue.addProperty("themeHits", issue.get("themeHits").getAsInt() + 1);
            }
            JsonArray query = new JsonArray();
            for (JsonObject order : db.list("assetIssueOrders", "issueId", issue.get("id"))) {
                query.add(order(db, order));
            }
            JsonObject voteModel = obj("startDate", issue.get("voteStartDate"), "themeId", themeId,
                    "totalCount", themeId == null ? 0 : db.count("votes", "themeId", themeId),
                    "themeHits", issue.get("themeHits"));
            return obj("query", query, "voteModel", voteModel);
        });

        // The orders of one place for an issue.
        s.on("/api/asset/order-list-by-place", r -> {
            r.needUser();
            JsonArray query = new JsonArray();
            for (JsonObject order : db.list("assetIssueOrders", "issueId", r.need("issueId"), "placeId", r.need("placeId"))) {
                query.add(order(db, order));
            }
            return obj("query", query);
        });

        // One vote per user for each topic of a theme.
        s.on("/api/vote/add-vote", r -> {
            JsonObject user = r.needUser();
            String themeId = r.need("themeId");
            JsonElement topicIds = r.params.get("topicIds");
            if (topicIds == null || !topicIds.isJsonArray() || topicIds.getAsJsonArray().size() == 0) {
                throw new StubServer.Fail(400, "缺少参数: topicIds");
            }
            for (JsonElement topicId : topicIds.getAsJsonArray()) {
                if (db.first("votes", "themeId", themeId, "topicId", topicId, "userId", user.get("id")) != null) {
                    throw new StubServer.Fail(1, "您已经投过票了");
                }
            }
            for (JsonElement topicId : topicIds.getAsJsonArray()) {
                db.insert("votes", obj("themeId", themeId, "topicId", topicId, "topicType", r.num("topicType", 0), "userId", user.get("id")));
            }
            return null;
        });

        // The order form: the issue (by issueId, or by the order's issue) and, for an orderId, the order.
        s.on("/api/asset/asset-issue-order-pull", r -> {
            JsonObject order = r.str("orderId") == null ? null : db.find("assetIssueOrders", r.str("orderId"));
            if (r.str("orderId") != null && order == null) {
                throw new StubServer.Fail(404, "点单不存在");
            }
            JsonObject issue = issue(db, order != null ? text(order.get("issueId")) : r.need("issueId"));
            JsonObject asset = db.find("assets", issue.get("assetId"));
            JsonObject detail = obj("assetName", asset == null ? null : asset.get("name"), "issueId", issue.get("id"),
                    "orderType", issue.get("orderType"), "issueNotes", issue.get("notes"),
                    "issueStartTime", issue.get("startTime"), "issueEndTime", issue.get("endTime"),
                    "startLimit", issue.get("startTime"), "endLimit", issue.get("endTime"));
            if (order != null) {
                JsonObject place = db.find("places", order.get("placeId"));
                detail.add("placeId", order.get("placeId"));
                detail.add("placeName", place == null ? null : place.get("name"));
                detail.add("orderStartTime", order.get("startTime"));
                detail.add("orderEndTime", order.get("endTime"));
                detail.add("reason", order.get("reason"));
            }
            return detail;
        });

        // Stores a new order, or updates the caller's order [id]; times "yyyy-MM-dd HH:mm:ss" within the issue.
        s.on("/api/asset/asset-issue-order-post", r -> {
            JsonObject user = r.needUser();
            JsonObject issue = issue(db, r.need("issueId"));
            String placeId = r.need("placeId");
            if (db.find("places", placeId) == null) {
                throw new StubServer.Fail(404, "礼堂不存在");
            }
            long start = time(r.need("startTime"), "yyyy-MM-dd HH:mm:ss");
            long end = time(r.need("endTime"), "yyyy-MM-dd HH:mm:ss");
            String reason = r.need("reason");
            if (end <= start) {
                throw new StubServer.Fail(1, "结束时间必须晚于开始时间");
            }
            if (start < issue.get("startTime").getAsLong() || end > issue.get("endTime").getAsLong()) {
                throw new StubServer.Fail(1, "点单时间须在活动期限内");
            }
            JsonObject row = obj("issueId", issue.get("id"), "placeId", placeId, "userId", user.get("id"),
                    "startTime", start, "endTime", end, "reason", reason);
            String id = r.str("id");
            if (id == null) {
                return obj("id", db.insert("assetIssueOrders", row).get("id"));
            }
            ownRow(db, "assetIssueOrders", id, user, "点单不存在");
            db.update("assetIssueOrders", id, row);
            return obj("id", id);
        });

        // Place bookings: of one place, or else the caller's own; newest first, 1-based pages of 20.
        s.on("/api/user/place-order-list", r -> {
            JsonObject user = r.needUser();
            String placeId = r.str("placeId");
            List<JsonObject> rows = placeId != null ? db.list("placeOrders", "placeId", placeId)
                    : db.list("placeOrders", "userId", user.get("id"));
            rows = new ArrayList<>(rows);
            Collections.reverse(rows);
            JsonArray query = new JsonArray();
            for (JsonObject row : Store.page(rows, r.num("page", 1), 20)) {
                query.add(placeOrder(db, row));
            }
            return obj("query", query);
        });

        s.on("/api/user/place-order-pull", r -> placeOrder(db, ownRow(db, "placeOrders", r.need("id"), r.needUser(), "预约记录不存在")));

        // Stores a new booking, or updates the caller's booking [id].
        s.on("/api/user/place-order-post", r -> {
            JsonObject user = r.needUser();
            String placeId = r.need("placeId");
            if (db.find("places", placeId) == null) {
                throw new StubServer.Fail(404, "场地不存在");
            }
            String startTime = r.need("startTime");
            String endTime = r.need("endTime");
            if (time(endTime, "yyyy-MM-dd HH:mm") <= time(startTime, "yyyy-MM-dd HH:mm")) {
                throw new StubServer.Fail(1, "结束时间必须晚于开始时间");
            }
            JsonObject row = obj("placeId", placeId, "title", r.need("title"), "startTime", startTime, "endTime", endTime);
            String id = r.str("id");
            if (id == null) {
                row.add("userId", user.get("id"));
                return obj("id", db.insert("placeOrders", row).get("id"));
            }
            ownRow(db, "placeOrders", id, user, "预约记录不存在");
            db.update("placeOrders", id, row);
            return obj("id", id);
        });

        s.on("/api/user/delete-place-order", r -> {
            String id = r.need("id");
            ownRow(db, "placeOrders", id, r.needUser(), "预约记录不存在");
            db.delete("placeOrders", id);
            return null;
        });
    }

    private static JsonObject issue(Store db, String id) {
        JsonObject issue = db.find("assetIssues", id);
        if (issue == null) throw new StubServer.Fail(404, "活动不存在");
        return issue;
    }

    /** The row of this id if the user made it, else Fail(404, msg). */
    private static JsonObject ownRow(Store db, String table, String id, JsonObject user, String msg) {
        JsonObject row = db.find(table, id);
        if (row == null || !user.get("id").equals(row.get("userId"))) throw new StubServer.Fail(404, msg);
        return row;
    }

    private static JsonObject order(Store db, JsonObject order) {
        JsonObject place = db.find("places", order.get("placeId"));
        JsonObject issue = db.find("assetIssues", order.get("issueId"));
        String themeId = issue == null ? null : text(issue.get("themeId"));
        return obj("id", order.get("id"), "placeId", order.get("placeId"), "placeName", place == null ? null : place.get("name"),
                "startTime", order.get("startTime"), "endTime", order.get("endTime"), "reason", order.get("reason"),
                "voteCount", themeId == null ? 0 : db.count("votes", "themeId", themeId, "topicId", order.get("id")));
    }

    private static JsonObject placeOrder(Store db, JsonObject row) {
        JsonObject place = db.find("places", row.get("placeId"));
        JsonObject answer = row.deepCopy();
        answer.add("placeName", place == null ? null : place.get("name"));
        return answer;
    }

    private static long time(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text).getTime();
        } catch (ParseException e) {
            throw new StubServer.Fail(400, "时间格式错误: " + text);
        }
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }
}
