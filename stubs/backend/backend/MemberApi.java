// Backend replacement (tests and the start only): stands in for the app's servers on this machine.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend replacement's endpoints for login by OAuth, profile, settings and messages, the
 * storage service's upload host (upload-z2.qiniu.com, up-z2.qiniu.com) and the agreement, about,
 * feedback and shopping bank pages. Its own data (more announcements, the pages) is in member.json.
 */
final class MemberApi {

    /** Upload tokens are "access key:signature:policy", signed with the secret of this run. */
    private static final String ACCESS_KEY = "ttz";
    private static final byte[] SECRET_KEY = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    private final Api api;
    /** Third-party accounts by "type:open_id" (type 1 Weibo, 2 WeChat, 3 QQ, 4 Taobao), each with its user's uuid. */
    private final Map<String, JSONObject> oauthAccounts = new LinkedHashMap<>();

    MemberApi(Api api) throws JSONException {
        this.api = api;
        JSONObject data = Api.readData("member.json");
        JSONArray announcements = api.data.getJSONArray("announcements");
        JSONArray more = data.getJSONArray("announcements");
        for (int i = 0; i < more.length(); i++) {
            announcements.put(more.get(i));
        }
        JSONObject pages = data.getJSONObject("pages");
        for (Iterator<String> paths = pages.keys(); paths.hasNext(); ) {
            String path = paths.next();
            String page = pages.getString(path);
            api.route("GET " + path, r -> page);
        }
        api.route("POST /v3/oauth/oauth_login", this::oauthLogin);
        api.route("GET /v3/oauth/accounts", this::accounts);
        api.route("PUT /v3/oauth/*/bind_oauth", this::bindOauth);
        api.route("PUT /v3/oauth/*/bind_member", this::bindMember);
        api.route("DELETE /v3/oauth/unbindOauth/*", this::unbindOauth);
        api.route("GET /v3/common/token", this::uploadToken);
        api.route("POST /", this::upload);
        api.route("POST /v3/member/logout", this::logout);
        api.route("GET /v3/member/profitToday", this::profitToday);
        api.route("GET /v3/announce/detail", this::readAnnouncement);
    }

    // ---- third-party accounts

    /** A known account signs its user in; a new one makes a new user without a mobile. */
    private Object oauthLogin(Backend.Request r) throws JSONException {
        if (!r.param("type").matches("[1-4]") || r.param("open_id").isEmpty()) {
            return Api.error(21, "授权信息不完整");
        }
        JSONObject account = oauthAccounts.get(r.param("type") + ":" + r.param("open_id"));
        JSONObject user = account == null ? null : api.usersByUuid.get(account.getString("uuid"));
        if (user == null) {
            // newUser names a member after its mobile; this one has none and takes the account's profile.
            user = api.newUser("oauth" + r.param("open_id")).put("mobile", "");
            if (r.param("nickname").length() > 0) {
                user.put("nickname", r.param("nickname"));
            }
            if (r.param("avatar").length() > 0) {
                user.put("avatar", r.param("avatar"));
            }
            if (r.param("sex").matches("[12]")) {
                user.put("sex", Integer.parseInt(r.param("sex")));
            }
            api.usersByUuid.put(user.getString("uuid"), user);
        }
        link(user, r);
        user.put("alias", r.param("alias"));
        user.put("imei", r.param("imei"));
        return Api.ok(api.sessionOf(user));
    }

    /** Records the call's account (type, open_id, nickname, avatar, union_id) as the user's. */
    private JSONObject link(JSONObject user, Backend.Request r) throws JSONException {
        JSONObject account = new JSONObject().put("type", Integer.parseInt(r.param("type")))
                .put("open_id", r.param("open_id")).put("nickname", r.param("nickname"))
                .put("avatar", r.param("avatar")).put("union_id", r.param("union_id"))
                .put("uuid", user.getString("uuid"));
        oauthAccounts.put(r.param("type") + ":" + r.param("open_id"), account);
        return account;
    }

    private Object accounts(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请重新登录");
        }
        JSONArray list = new JSONArray();
        for (JSONObject account : oauthAccounts.values()) {
            if (account.getString("uuid").equals(user.getString("uuid"))) {
                list.put(new JSONObject().put("type", account.get("type")).put("nickname", account.get("nickname"))
                        .put("avatar", account.get("avatar")));
            }
        }
        return Api.ok(list);
    }

    /** Binds an account to the caller, in place of the caller's account of that kind. */
    private Object bindOauth(Backend.Request r) throws JSONException {
        JSONObject user = pathUser(r);
        if (user == null) {
            return Api.error(401, "请重新登录");
        } else if (!r.param("type").matches("[1-4]") || r.param("open_id").isEmpty()) {
            return Api.error(21, "授权信息不完整");
        }
        String uuid = user.getString("uuid");
        JSONObject held = oauthAccounts.get(r.param("type") + ":" + r.param("open_id"));
        if (held != null && !held.getString("uuid").equals(uuid)) {
            return Api.error(22, "该账号已绑定其他用户");
        }
        oauthAccounts.values().removeIf(a -> a.optString("uuid").equals(uuid)
                && r.param("type").equals(String.valueOf(a.optInt("type"))));
        return Api.ok(link(user, r));
    }

    /** Gives a user made by an account (the one named by type and open_id) the mobile its code was sent to. */
    private Object bindMember(Backend.Request r) throws JSONException {
        JSONObject user = pathUser(r);
        if (user == null) {
            return Api.error(401, "请重新登录");
        }
        String mobile = r.param("mobile");
        JSONObject account = oauthAccounts.get(r.param("type") + ":" + r.param("open_id"));
        if (account == null || !account.getString("uuid").equals(user.getString("uuid"))) {
            return Api.error(23, "第三方账号信息不符");
        } else if (user.getString("mobile").length() > 0) {
            return Api.error(24, "已绑定手机号");
        }
        for (JSONObject other : api.usersByUuid.values()) {
            if (mobile.equals(other.optString("mobile"))) {
                return Api.error(25, "该手机号已被其他账号使用");
            }
        }
        if (!api.codeMatches("bindoauth", mobile, r.param("verification"))) {
            return Api.error(2, "验证码错误");
        }
        return Api.ok(user.put("mobile", mobile));
    }

    private Object unbindOauth(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请重新登录");
        }
        String uuid = user.getString("uuid");
        String type = r.path.split("/")[4];
        boolean removed = oauthAccounts.values().removeIf(a -> a.optString("uuid").equals(uuid)
                && type.equals(String.valueOf(a.optInt("type"))));
        return removed ? Api.ok(new JSONObject()) : Api.error(26, "未绑定该账号");
    }

    /** The caller when it is the user named in the path (/v3/oauth/{uuid}/...), else null. */
    private JSONObject pathUser(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        return user != null && r.path.split("/")[3].equals(user.getString("uuid")) ? user : null;
    }

    // ---- uploads: a token for one key, then the upload host takes the file under it

    /** Answers result.uptoken, a token that lets the caller upload one key within the hour. */
    private Object uploadToken(Backend.Request r) throws JSONException {
        if (api.caller(r) == null) {
            return Api.error(401, "请先登录");
        }
        JSONObject policy = new JSONObject().put("scope", r.param("type") + ":" + r.param("key"))
                .put("deadline", System.currentTimeMillis() / 1000 + 3600);
        String encoded = base64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return Api.envelope(0, "", new JSONObject().put("uptoken", ACCESS_KEY + ":" + sign(encoded) + ":" + encoded));
    }

    /**
     * The upload host: a multipart form with token, key and file; keeps the file under its key and
     * answers {key, hash}, or {error}, as the SDK reads.
     */
    private Object upload(Backend.Request r) throws JSONException {
        Map<String, byte[]> form = multipart(r.body);
        String token = form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : "";
        String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : "";
        String[] parts = token.split(":");
        JSONObject policy = parts.length == 3 && parts[1].equals(sign(parts[2]))
                ? new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)) : null;
        if (policy == null || policy.getLong("deadline") < System.currentTimeMillis() / 1000) {
            r.status = 401;
            return new JSONObject().put("error", "bad token");
        } else if (key.isEmpty() || !policy.getString("scope").endsWith(":" + key)) {
            r.status = 403;
            return new JSONObject().put("error", "key doesn't match with scope");
        } else if (!form.containsKey("file")) {
            r.status = 400;
            return new JSONObject().put("error", "file is empty");
        }
        try {
            // The hash of a small file: 0x16 and the file's SHA-1, URL-safe Base64.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(form.get("file"));
            byte[] hash = new byte[sha1.length + 1];
            hash[0] = 0x16;
            System.arraycopy(sha1, 0, hash, 1, sha1.length);
            api.uploads.put(key, form.get("file"));
            return new JSONObject().put("key", key).put("hash", base64(hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a multipart/form-data body by name; its first line is the boundary. */
    private static Map<String, byte[]> multipart(byte[] body) {
        Map<String, byte[]> fields = new HashMap<>();
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n", 2);
        if (end < 0) {
            return fields;
        }
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : text.split(Pattern.quote(text.substring(0, end)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part);
            if (headersEnd > 0 && m.find() && m.start() < headersEnd) {
                fields.put(m.group(1), part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return fields;
    }

    private static String sign(String encodedPolicy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY, "HmacSHA1"));
            return base64(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    // ---- session, profit, announcements

    /** Ends the session of the call's token. */
    private Object logout(Backend.Request r) throws JSONException {
        if (api.caller(r) == null) {
            return Api.error(401, "请重新登录");
        }
        api.uuidByToken.remove(r.auth);
        return Api.ok(new JSONObject());
    }

    /** Today's income: the caller's balance records of today, less withdrawals (type 2). */
    private Object profitToday(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请重新登录");
        }
        String today = Api.now().toLocalDate().toString();
        double profit = 0;
        for (JSONObject record : Api.listOf(api.recordsByUuid, user)) {
            if (record.optInt("type") != 2 && record.optString("time").startsWith(today)) {
                profit += record.optDouble("balance", 0);
            }
        }
        return Api.ok(new JSONObject().put("profit", String.format("%.3f", profit)));
    }

    /** One announcement; reading it adds its id to the caller's read_announcements. */
    private Object readAnnouncement(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请重新登录");
        }
        int id = r.intParam("id", 0);
        JSONArray all = api.data.getJSONArray("announcements");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                JSONArray read = user.optJSONArray("read_announcements");
                if (read == null) {
                    read = new JSONArray();
                    user.put("read_announcements", read);
                }
                if (!("," + read.join(",") + ",").contains("," + id + ",")) {
                    read.put(id);
                }
                return Api.ok(new JSONObject(all.getJSONObject(i).toString()).put("read", 0));
            }
        }
        return Api.error(27, "公告不存在");
    }
}
