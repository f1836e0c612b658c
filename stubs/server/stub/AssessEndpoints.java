// Stub-server endpoints (stand-in for the CAMS backend) for assessments: part config, categories, assessments, search config, image/video upload.
// Also stands in for the Tencent VOD upload service (/api/vod/upload), which the app's TXUGCPublish uploads to.
// Tables: assessPlaces (place profiles), assessCategories (parId "0" = root of a place), myPlaceAssessments,
// mediaImages (uploaded images by identity = MD5), vodSignatures, vodFiles, albumVideos. The uploaded bytes are kept in
// the store and served at the addresses handed out (/media/images/<md5>.jpg, /vod/<fileId>.mp4 and .jpg).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssessEndpoints implements Endpoints {
    /** Review states: 0 not submitted, 1 awaiting review, 2 passed, 3 failed (-1 in a filter = all). */
    static final String[] REVIEW_STATUS = {"未提交", "待复核", "复核通过", "复核未通过"};
    static final long SIGNATURE_LIFE_MS = 30 * 60 * 1000L;

    @Override
    public void register(StubServer s) {
        Store db = s.store();

        s.on("/api/assess/part-config", r -> {
            JsonObject place = db.find("assessPlaces", r.need("placeId"));
            if (place == null) throw new StubServer.Fail(1, "场所不存在");
            String catId = r.str("catId");
            if ((catId == null || catId.isEmpty()) && r.str("id") != null) {
                JsonObject assess = db.find("myPlaceAssessments", r.str("id"));
                if (assess != null) catId = text(assess, "catId");
            }
            List<JsonObject> items = items(db, place, catId);
            Set<String> selectedRoots = new LinkedHashSet<>();
            items.forEach(c -> selectedRoots.add(text(c, "parId")));
            JsonArray categorys = new JsonArray();
            for (JsonObject root : db.list("assessCategories", "placeId", place.get("id"), "parId", "0")) {
                categorys.add(category(root, 0, selectedRoots.contains(text(root, "id"))));
            }
            items.forEach(c -> categorys.add(category(c, 1, true)));
            JsonObject profile = StubServer.obj("videoEnable", place.get("videoEnable"),
                    "videoMinDuration", place.get("videoMinDuration"), "videoMaxDuration", place.get("videoMaxDuration"),
                    "videoQuality", place.get("videoQuality"), "placeName", place.get("name"));
            return StubServer.obj("profile", profile, "categorys", categorys);
        });

        s.on("/api/assess/category-list", r -> {
            JsonObject root = db.find("assessCategories", r.need("parId"));
            if (root == null || !"0".equals(text(root, "parId"))) throw new StubServer.Fail(1, "测评领域不存在");
            JsonArray list = new JsonArray();
            for (JsonObject c : db.list("assessCategories", "parId", root.get("id"))) {
                list.add(StubServer.obj("id", c.get("id"), "name", c.get("name"), "notes", c.get("notes"),
                        "frontWeight", c.get("frontWeight")));
            }
            return list;
        });

        s.on("/api/media/upload-multiple-image", r -> {
            JsonObject user = r.needUser();
            Multipart form = Multipart.parse(r);
            List<byte[]> files = form.files.getOrDefault("files", new ArrayList<>());
            if (files.isEmpty()) throw new StubServer.Fail(1, "没有收到图片");
            JsonArray profiles;
            try {
                profiles = JsonParser.parseString(form.field("profile")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new StubServer.Fail(1, "图片信息不完整");
            }
            if (profiles.size() != files.size()) throw new StubServer.Fail(1, "图片信息不完整");
            JsonArray result = new JsonArray();
            for (int i = 0; i < files.size(); i++) {
                byte[] bytes = files.get(i);
                JsonObject profile = profiles.get(i).getAsJsonObject();
                String md5 = md5(bytes);
                if (bytes.length < 3 || (bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != 0xD8) {
                    throw new StubServer.Fail(1, "第" + (i + 1) + "张图片不是JPEG图片");
                }
                if (!md5.equals(text(profile, "feature"))) throw new StubServer.Fail(1, "第" + (i + 1) + "张图片校验失败");
                if (db.first("mediaImages", "identity", md5) == null) {
                    db.insert("mediaImages", StubServer.obj("identity", md5, "userId", user.get("id"), "name", profile.get("name"),
                            "size", bytes.length, "photoTime", profile.get("photoTime"), "photoFileTime", profile.get("photoFileTime"),
                            "deviceTime", profile.get("deviceTime"), "paramToken", form.field("param-token"),
                            "url", base(r) + "/media/images/" + md5 + ".jpg"));
                    db.putFile("/media/images/" + md5 + ".jpg", bytes);
                }
                result.add(StubServer.obj("identity", md5));
            }
            return result;
        });

        s.on("/api/video/upload-signature", r -> {
            JsonObject user = r.needUser();
            String signature = UUID.randomUUID().toString().replace("-", "");
            db.insert("vodSignatures", StubServer.obj("signature", signature, "userId", user.get("id"),
                    "expires", System.currentTimeMillis() + SIGNATURE_LIFE_MS, "used", false));
            return StubServer.obj("signature", signature);
        });

        // Stand-in for the Tencent VOD upload service: multipart signature, userId, fileName, video, [cover].
        s.on("/api/vod/upload", r -> {
            Multipart form = Multipart.parse(r);
            JsonObject sign = db.first("vodSignatures", "signature", form.field("signature"));
            if (sign == null || sign.get("used").getAsBoolean() || sign.get("expires").getAsLong() < System.currentTimeMillis()) {
                throw new StubServer.Fail(1010, "上传签名无效或已过期");
            }
            List<byte[]> videos = form.files.get("video");
            if (videos == null || videos.isEmpty() || videos.get(0).length == 0) throw new StubServer.Fail(1011, "没有收到视频文件");
            sign.addProperty("used", true);
            List<byte[]> covers = form.files.get("cover");
            JsonObject file = db.insert("vodFiles", StubServer.obj("userId", sign.get("userId"), "name", form.field("fileName"),
                    "size", videos.get(0).length, "md5", md5(videos.get(0)),
                    "coverSize", covers == null || covers.isEmpty() ? 0 : covers.get(0).length));
            String fileId = "vod" + text(file, "id");
            file.addProperty("fileId", fileId);
            file.addProperty("videoUrl", base(r) + "/vod/" + fileId + ".mp4");
            file.add("coverUrl", StubServer.toJson(covers == null || covers.isEmpty() ? null : base(r) + "/vod/" + fileId + ".jpg"));
            db.putFile("/vod/" + fileId + ".mp4", videos.get(0));
            if (covers != null && !covers.isEmpty()) db.putFile("/vod/" + fileId + ".jpg", covers.get(0));
            return StubServer.obj("fileId", fileId, "videoUrl", file.get("videoUrl"), "coverUrl", file.get("coverUrl"));
        });

        s.on("/api/video/add-album-video", r -> {
            JsonObject user = r.needUser();
            JsonObject file = db.first("vodFiles", "fileId", r.need("fileId"));
            if (file == null) throw new StubServer.Fail(1, "视频文件不存在");
            JsonObject row = db.insert("albumVideos", StubServer.obj("fileId", file.get("fileId"), "userId", user.get("id"),
                    "videoTime", r.lng("videoTime", 0), "videoFileTime", r.lng("videoFileTime", 0),
                    "deviceTime", r.lng("deviceTime", 0), "fileUrl", r.str("fileUrl"), "coverUrl", r.str("coverUrl"),
                    "title", r.str("title"), "desc", r.str("desc")));
            return StubServer.obj("id", row.get("id"));
        });

        s.on("/api/video/video-info", r -> {
            JsonObject file = db.first("vodFiles", "fileId", r.need("fileId"));
            if (file == null) throw new StubServer.Fail(1, "视频不存在");
            return StubServer.obj("fileId", file.get("fileId"), "fileUrl", file.get("videoUrl"), "coverUrl", file.get("coverUrl"));
        });

        s.on("/api/my/place/assess-post", r -> {
            JsonObject user = r.needUser();
            JsonObject place = db.find("assessPlaces", r.need("placeId"));
            if (place == null) throw new StubServer.Fail(1, "场所不存在");
            String catId = r.str("catId");
            if (catId == null || catId.trim().isEmpty()) throw new StubServer.Fail(1, "测评分类必需选择");
            List<JsonObject> items = items(db, place, catId);
            if (items.size() != catId.split(",").length) throw new StubServer.Fail(1, "测评项目不存在");
            String contents = r.str("contents");
            if (contents == null || contents.trim().isEmpty()) throw new StubServer.Fail(1, "请输入测评内容");
            JsonArray images = StubServer.toJson(imageAddresses(db, r.str("imageUrls"))).getAsJsonArray();
            if (images.size() > 9) throw new StubServer.Fail(1, "最多只能发布9张图片");
            String videoId = r.str("videoId");
            JsonObject video = null;
            if (videoId != null && !videoId.isEmpty()) {
                if (images.size() > 0) throw new StubServer.Fail(1, "图片和视频只能选择一种");
                video = db.first("vodFiles", "fileId", videoId);
                if (video == null || db.first("albumVideos", "fileId", videoId) == null) throw new StubServer.Fail(1, "视频不存在");
            }
            JsonObject values = StubServer.obj("userId", user.get("id"), "placeId", place.get("id"), "catId", catId,
                    "contents", contents, "images", images, "videoId", video == null ? null : videoId,
                    "coverUrl", video == null ? null : video.get("coverUrl"),
                    "markNews", r.bool("markNews"), "syncWeMedia", r.bool("syncWeMedia"));
            String id = r.str("id");
            if (id != null && !id.isEmpty()) {
                JsonObject row = ownAssessment(db, user, id);
                values.addProperty("updated", System.currentTimeMillis());
                db.update("myPlaceAssessments", row.get("id"), values);
                return StubServer.obj("id", row.get("id"));
            }
            values.addProperty("created", System.currentTimeMillis());
            values.addProperty("reviewStatus", 0);
            return StubServer.obj("id", db.insert("myPlaceAssessments", values).get("id"));
        });

        s.on("/api/my/place/assess-list", r -> {
            JsonObject user = r.needUser();
            long start = r.lng("startDate", 0);
            long end = r.lng("endDate", 0);
            // The end date counts up to the end of its day.
            long endBefore = end <= 0 ? Long.MAX_VALUE : dayStart(end) + 24 * 3600 * 1000L;
            int status = r.num("reviewStatus", -1);
            String catName = r.str("catName");
            List<JsonObject> rows = db.list("myPlaceAssessments", row ->
                    text(row, "userId").equals(text(user, "id"))
                            && (r.str("placeId") == null || r.str("placeId").equals(text(row, "placeId")))
                            && row.get("created").getAsLong() >= start && row.get("created").getAsLong() < endBefore
                            && (status < 0 || row.get("reviewStatus").getAsInt() == status)
                            && (catName == null || catName.isEmpty() || catNames(db, text(row, "catId")).contains(catName)));
            rows.sort((a, b) -> Long.compare(b.get("created").getAsLong(), a.get("created").getAsLong()));
            JsonArray query = new JsonArray();
            for (JsonObject row : Store.page(rows, r.num("page", 1), r.num("size", 20))) {
                int review = row.get("reviewStatus").getAsInt();
                JsonArray images = row.getAsJsonArray("images");
                if (row.get("videoId") != null && !row.get("videoId").isJsonNull()) {
                    images = new JsonArray();
                    if (row.get("coverUrl") != null && !row.get("coverUrl").isJsonNull()) images.add(row.get("coverUrl"));
                }
                query.add(StubServer.obj("id", row.get("id"), "catId", row.get("catId"), "catName", catNames(db, text(row, "catId")),
                        "contents", row.get("contents"), "images", images, "videoId", row.get("videoId"),
                        "markNews", row.get("markNews"), "syncWeMedia", row.get("syncWeMedia"), "submitted", review > 0,
                        "reviewStatus", review, "reviewStatusText", REVIEW_STATUS[review], "created", row.get("created")));
            }
            return StubServer.obj("query", query, "total", rows.size());
        });

        s.on("/api/my/place/assess-submit", r -> {
            JsonObject row = ownAssessment(db, r.needUser(), r.need("id"));
            if (row.get("reviewStatus").getAsInt() != 0) throw new StubServer.Fail(1, "该测评已提交");
            db.update("myPlaceAssessments", row.get("id"), StubServer.obj("reviewStatus", 1, "submitTime", System.currentTimeMillis()));
            return null;
        });

        s.on("/api/my/place/assess-delete", r -> {
            JsonObject row = ownAssessment(db, r.needUser(), r.need("id"));
            db.delete("myPlaceAssessments", row.get("id"));
            return null;
        });

        s.on("/api/my/place/assess-search-config", r -> {
            JsonArray statusList = new JsonArray();
            statusList.add(StubServer.obj("name", "全部", "value", -1));
            for (int i = 0; i < REVIEW_STATUS.length; i++) {
                statusList.add(StubServer.obj("name", REVIEW_STATUS[i], "value", i));
            }
            LocalDate today = LocalDate.now();
            LocalDate month = today.withDayOfMonth(1);
            LocalDate quarter = month.withMonth((month.getMonthValue() - 1) / 3 * 3 + 1);
            LocalDate year = today.withDayOfYear(1);
            JsonArray dateList = new JsonArray();
            dateList.add(range("本月", month, month.plusMonths(1)));
            dateList.add(range("上月", month.minusMonths(1), month));
            dateList.add(range("本季度", quarter, quarter.plusMonths(3)));
            dateList.add(range("上季度", quarter.minusMonths(3), quarter));
            dateList.add(range("今年", year, year.plusYears(1)));
            return StubServer.obj("statusList", statusList, "dateList", dateList);
        });
    }

    /** Uploaded image ids ("," between) as their stored images' addresses; an address stays, an unknown id is refused. */
    static List<String> imageAddresses(Store db, String imageUrls) {
        List<String> images = new ArrayList<>();
        if (imageUrls != null && !imageUrls.isEmpty()) {
            for (String one : imageUrls.split(",")) {
                if (one.startsWith("http")) {
                    images.add(one);
                } else {
                    JsonObject image = db.first("mediaImages", "identity", one);
                    if (image == null) throw new StubServer.Fail(1, "图片不存在：" + one);
                    images.add(image.get("url").getAsString());
                }
            }
        }
        return images;
    }

    /** The place's items (not roots) named in "a,b", in that order. */
    private static List<JsonObject> items(Store db, JsonObject place, String catIds) {
        List<JsonObject> items = new ArrayList<>();
        if (catIds == null || catIds.isEmpty()) return items;
        for (String id : catIds.split(",")) {
            JsonObject c = db.find("assessCategories", id.trim());
            if (c != null && !"0".equals(text(c, "parId")) && text(place, "id").equals(text(c, "placeId"))) items.add(c);
        }
        return items;
    }

    private static String catNames(Store db, String catIds) {
        List<String> names = new ArrayList<>();
        for (String id : catIds.split(",")) {
            JsonObject c = db.find("assessCategories", id.trim());
            if (c != null) names.add(text(c, "name"));
        }
        return String.join("|", names);
    }

    private static JsonObject category(JsonObject c, int lvl, boolean selected) {
        return StubServer.obj("id", c.get("id"), "name", c.get("name"), "notes", c.get("notes"), "score", c.get("score"),
                "lvl", lvl, "selected", selected, "frontWeight", c.get("frontWeight"));
    }

    private static JsonObject ownAssessment(Store db, JsonObject user, String id) {
        JsonObject row = db.find("myPlaceAssessments", id);
        if (row == null || !text(row, "userId").equals(text(user, "id"))) throw new StubServer.Fail(1, "测评不存在");
        return row;
    }

    /** [from, to): the last millisecond before "to" is the range's end. */
    private static JsonObject range(String name, LocalDate from, LocalDate to) {
        ZoneId zone = ZoneId.systemDefault();
        return StubServer.obj("name", name, "startDate", from.atStartOfDay(zone).toInstant().toEpochMilli(),
                "endDate", to.atStartOfDay(zone).toInstant().toEpochMilli() - 1);
    }

    private static long dayStart(long ms) {
        ZoneId zone = ZoneId.systemDefault();
        return Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
    }

    private static String base(Request r) {
        return "http://" + r.header("Host");
    }

    static String text(JsonObject row, String field) {
        JsonElement e = row.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** A multipart/form-data body: text fields and file parts by name. */
    static final class Multipart {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, List<byte[]>> files = new HashMap<>();

        String field(String name) {
            return fields.get(name);
        }

        static Multipart parse(Request r) {
            String type = r.header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) throw new StubServer.Fail(400, "需要 multipart/form-data");
            String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
            // ISO-8859-1 maps each byte to one char, so indexes found in the text are byte offsets.
            String body = new String(r.body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            Multipart form = new Multipart();
            int pos = body.indexOf(delimiter);
            while (pos >= 0) {
                int partStart = pos + delimiter.length();
                if (body.startsWith("--", partStart)) break;
                partStart += 2;
                int next = body.indexOf("\r\n" + delimiter, partStart);
                if (next < 0) break;
                int headerEnd = body.indexOf("\r\n\r\n", partStart);
                if (headerEnd < 0 || headerEnd > next) throw new StubServer.Fail(400, "multipart 格式错误");
                String headers = new String(body.substring(partStart, headerEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(r.body, headerEnd + 4, next);
                String name = attribute(headers, "name");
                if (name != null) {
                    if (attribute(headers, "filename") != null) {
                        form.files.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
                    } else {
                        form.fields.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next + 2;
            }
            return form;
        }

        private static String attribute(String headers, String name) {
            Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }
    }
}
