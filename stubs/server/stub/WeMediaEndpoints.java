// Stub-server endpoints (stand-in for the CAMS backend) for we-media: regeo, location search, we-media posts.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

/**
 * Places are the "locations" table (addrPrefix, addrSuffix, lng, lat: GCJ-02, as the app sends them).
 * The reverse geocoder (a map service the backend would call) is stood in for by the nearest stored place.
 * We-media posts go to "weMediaPosts", each with a numeric "version" that only grows (home's update-count counts them).
 */
public class WeMediaEndpoints implements Endpoints {
    @Override
    public void register(StubServer s) {
        // location "lng,lat" -> the address of the nearest stored place
        s.on("/api/location/current-regeo", r -> {
            double[] at = lngLat(r.need("location"));
            JsonObject nearest = null;
            for (JsonObject place : s.store().list("locations")) {
                if (nearest == null || distance(at, place) < distance(at, nearest)) nearest = place;
            }
            if (nearest == null) throw new StubServer.Fail(404, "无法获取当前位置的地址");
            return StubServer.obj("addrPrefix", nearest.get("addrPrefix"), "addrSuffix", nearest.get("addrSuffix"));
        });

        // keyword (may be empty: all places), location "lng,lat" (optional: nearest first) -> up to 20 places
        s.on("/api/location/search", r -> {
            String keyword = r.str("keyword") == null ? "" : r.str("keyword").trim();
            List<JsonObject> places = s.store().list("locations", p ->
                    (text(p, "addrPrefix") + text(p, "addrSuffix")).contains(keyword));
            String location = r.str("location");
            if (location != null && !location.isEmpty()) {
                double[] at = lngLat(location);
                places.sort(Comparator.comparingDouble(p -> distance(at, p)));
            }
            JsonArray result = new JsonArray();
            for (JsonObject p : Store.page(places, 1, 20)) {
                result.add(StubServer.obj("addrPrefix", p.get("addrPrefix"), "addrSuffix", p.get("addrSuffix"),
                        "location", text(p, "lng") + "," + text(p, "lat")));
            }
            return result;
        });

        // a logged-in user's post: contents, imageUrls (uploaded ids or addresses), address, isShowAddress, csys, [longitude, latitude]
        s.on("/api/we-media/media-post", r -> {
            JsonObject user = r.needUser();
            String contents = r.need("contents");
            String images = String.join(",", AssessEndpoints.imageAddresses(s.store(), r.str("imageUrls")));
            long version = System.currentTimeMillis();
            for (JsonObject post : s.store().list("weMediaPosts")) {
                version = Math.max(version, post.get("version").getAsLong() + 1);
            }
            JsonObject post = StubServer.obj("userId", user.get("id"), "contents", contents,
                    "imageUrls", images, "address", r.str("address"),
                    "isShowAddress", r.bool("isShowAddress"), "csys", r.str("csys"),
                    "longitude", r.str("longitude"), "latitude", r.str("latitude"),
                    "created", System.currentTimeMillis(), "version", version);
            s.store().insert("weMediaPosts", post);
            return StubServer.obj("id", post.get("id"));
        });
    }

    private static double[] lngLat(String location) {
        String[] parts = location.split(",");
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            throw new StubServer.Fail(400, "位置格式错误: " + location);
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] at, JsonObject place) {
        double lat1 = Math.toRadians(at[1]), lat2 = Math.toRadians(place.get("lat").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(place.get("lng").getAsDouble() - at[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String text(JsonObject row, String field) {
        JsonElement e = row.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
