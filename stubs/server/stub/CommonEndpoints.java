// Stub-server endpoints (stand-in for the CAMS backend) for common: work places and their assess lists (screenless view models), my place.
package stub;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Predicate;

public class CommonEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
        // my place: one of the logged-in user's own places (workPlaces.userId), by placeId
        s.on("/api/my/place/place-detail", r -> {
            JsonObject user = r.needUser();
            JsonObject place = s.store().first("workPlaces", "id", r.need("placeId"), "userId", user.get("id"));
            if (place == null) throw new StubServer.Fail(1, "场所不存在");
            return place;
        });
        // work places; with a filter (startDate, endDate "yyyy-MM-dd", catName, conKeyword) only those with a matching assessment
        s.on("/api/work/place-list", r -> {
            r.needUser();
            Predicate<JsonObject> match = assessFilter(r);
            boolean filtered = !(blank(r.str("startDate")) && blank(r.str("endDate")) && blank(r.str("catName")) && blank(r.str("conKeyword")));
            return page(r, s.store().list("workPlaces", p -> !filtered
                    || !s.store().list("workAssesses", a -> a.get("placeId").getAsString().equals(p.get("id").getAsString()) && match.test(a)).isEmpty()));
        });
        // assessments of the work places (optionally of one placeId), filtered as above
        s.on("/api/work/assess-list", r -> {
            r.needUser();
            Predicate<JsonObject> match = assessFilter(r);
            return page(r, s.store().list("workAssesses", a -> placeOf(r, a) && match.test(a)));
        });
        // assessments waiting for review (reviewStatus, default 0 = 待审核), filtered as above
        s.on("/api/work/assess-review-list", r -> {
            r.needUser();
            Predicate<JsonObject> match = assessFilter(r);
            int status = r.num("reviewStatus", 0);
            return page(r, s.store().list("workAssesses", a -> placeOf(r, a) && a.get("reviewStatus").getAsInt() == status && match.test(a)));
        });
    }

    private static Predicate<JsonObject> assessFilter(Request r) {
        String start = r.str("startDate"), end = r.str("endDate"), catName = r.str("catName"), keyword = r.str("conKeyword");
        return a -> {
            String day = a.get("created").getAsString().substring(0, 10);
            return (blank(start) || day.compareTo(start) >= 0) && (blank(end) || day.compareTo(end) <= 0)
                    && (blank(catName) || a.get("catName").getAsString().contains(catName))
                    && (blank(keyword) || a.get("contents").getAsString().contains(keyword));
        };
    }

    private static boolean placeOf(Request r, JsonObject a) {
        return blank(r.str("placeId")) || r.str("placeId").equals(a.get("placeId").getAsString());
    }

    private static JsonObject page(Request r, List<JsonObject> rows) {
        return StubServer.obj("total", rows.size(), "query", Store.array(Store.page(rows, r.num("page", 1), r.num("size", 20))));
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
