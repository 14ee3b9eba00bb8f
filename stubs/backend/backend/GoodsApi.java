// Backend replacement (tests and the start only): stands in for the app's servers on this machine.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The backend replacement's endpoints for goods lists, goods detail, favourites, history, shopping orders and the brand tab. */
final class GoodsApi {

    /** Interest types: a favourite, and a goods viewed (browsing history). */
    static final int FAVOURITE = 1;
    static final int VIEWED = 2;

    private final Api api;
    private final JSONObject data = Api.readData("goods.json");
    /** Each user's interests ({id, type, goods}), newest last. */
    private final Map<String, List<JSONObject>> interestsByUuid = new HashMap<>();
    private int nextInterestId = 1;

    GoodsApi(Api api) throws JSONException {
        this.api = api;
        JSONArray goods = data.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) {
            api.goodsById.put(goods.getJSONObject(i).getString("id"), goods.getJSONObject(i));
        }
        api.route("GET /common/common/itemInfo", this::itemInfo);
        api.route("GET /cache/mtop.wdetail.getItemDescx/4.1/", this::description);
        api.route("GET /v3/activity/detail", this::activityDetail);
        api.route("GET /v3/interest/interest", this::interests);
        api.route("POST /v3/interest/create", this::follow);
        api.route("DELETE /v3/interest/del/*", this::unfollow);
        api.route("POST /v3/orders/create", this::createOrder);
        api.route("GET /v3/shop/list", this::shops);
    }

    /**
     * A goods' detail as the caller sees it: is_collect and collect_id from their favourites. A
     * signed-in caller's view goes to the front of their history.
     */
    JSONObject detailFor(JSONObject user, JSONObject goods) throws JSONException {
        JSONObject favourite = null;
        if (user != null) {
            List<JSONObject> interests = Api.listOf(interestsByUuid, user);
            interests.remove(find(interests, VIEWED, goods.getString("id")));
            interests.add(newInterest(VIEWED, goods.getString("id")));
            favourite = find(interests, FAVOURITE, goods.getString("id"));
        }
        return goods.put("is_collect", favourite == null ? 0 : 1)
                .put("collect_id", favourite == null ? 0 : favourite.getInt("id"));
    }

    /** The goods page's report of the goods it shows; known goods only. */
    private Object itemInfo(Backend.Request r) throws JSONException {
        JSONObject goods = api.goodsById.get(r.param("item_id"));
        return goods == null ? Api.error(4, "商品不存在") : Api.ok(goods);
    }

    /** Taobao's description of an item (data={"item_num_id":...}): its pictures, data.images. */
    private Object description(Backend.Request r) throws JSONException {
        JSONObject goods = api.goodsById.get(new JSONObject(r.param("data")).optString("item_num_id"));
        if (goods == null) {
            return new JSONObject().put("ret", new JSONArray().put("FAIL::宝贝不存在")).put("data", new JSONObject());
        }
        String thumb = goods.getString("thumb");
        JSONArray images = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            images.put(thumb.replace(".png", "_desc" + i + ".png"));
        }
        return new JSONObject().put("ret", new JSONArray().put("SUCCESS::调用成功"))
                .put("data", new JSONObject().put("images", images));
    }

    private Object activityDetail(Backend.Request r) throws JSONException {
        JSONObject activity = api.activity(r.intParam("id", 0));
        if (activity == null) {
            return Api.error(5, "活动不存在");
        }
        return Api.ok(new JSONObject().put("id", activity.getInt("id"))
                .put("description", activity.getString("description")));
    }

    /** The caller's favourites (type 1) or history (type 2), newest first, as goods. */
    private Object interests(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        List<JSONObject> interests = Api.listOf(interestsByUuid, user);
        List<JSONObject> goods = new ArrayList<>();
        for (int i = interests.size() - 1; i >= 0; i--) {
            if (interests.get(i).getInt("type") == r.intParam("type", 0)) {
                goods.add(api.goodsById.get(interests.get(i).getString("goods")));
            }
        }
        return api.pageOfGoods(goods, r);
    }

    private Object follow(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        String id = r.param("id");
        List<JSONObject> interests = Api.listOf(interestsByUuid, user);
        if (!api.goodsById.containsKey(id)) {
            return Api.error(4, "商品不存在");
        } else if (find(interests, FAVOURITE, id) != null) {
            return Api.error(10, "已经收藏过了");
        }
        JSONObject favourite = newInterest(FAVOURITE, id);
        interests.add(favourite);
        return Api.ok(new JSONObject().put("id", favourite.getInt("id")));
    }

    private Object unfollow(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        List<JSONObject> interests = Api.listOf(interestsByUuid, user);
        for (JSONObject interest : interests) {
            if (interest.getInt("type") == FAVOURITE && r.path.split("/")[4].equals("" + interest.getInt("id"))) {
                interests.remove(interest);
                return Api.ok(new JSONObject());
            }
        }
        return Api.error(11, "收藏不存在");
    }

    /**
     * Records the Taobao orders (sn, comma-separated) that a trade page reported paid, each waiting
     * for its rebate: the goods' rebate, or its VIP rebate for a VIP.
     */
    private Object createOrder(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null) {
            return Api.error(401, "请先登录");
        }
        String sn = r.param("sn");
        if (sn.isEmpty()) {
            return Api.error(12, "订单号不能为空");
        }
        for (List<JSONObject> orders : api.ordersByUuid.values()) {
            for (JSONObject order : orders) {
                if (("," + sn + ",").contains("," + order.getString("sn") + ",")) {
                    return Api.error(13, "订单已存在");
                }
            }
        }
        JSONObject goods = api.goodsById.get(r.param("item_id"));
        String now = Api.TIME.format(Api.now());
        for (String one : sn.split(",")) {
            Api.listOf(api.ordersByUuid, user).add(new JSONObject()
                    .put("sn", one)
                    .put("item_id", r.param("item_id"))
                    .put("create", now)
                    .put("stats", 1)
                    .put("update", "")
                    .put("thumb", goods == null ? "" : goods.getString("thumb"))
                    .put("title", goods == null ? "" : goods.getString("title"))
                    .put("fprice", goods == null ? "0.00" : goods.getString(user.optBoolean("is_vip") ? "vip_rebate" : "rebate"))
                    .put("channel", goods == null ? 1 : goods.getInt("channel")));
        }
        return Api.ok(new JSONObject());
    }

    private Object shops(Backend.Request r) throws JSONException {
        JSONArray shops = data.getJSONArray("shops");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < shops.length(); i++) {
            list.add(shops.get(i));
        }
        return Api.page(list, r);
    }

    private JSONObject newInterest(int type, String goodsId) throws JSONException {
        return new JSONObject().put("id", nextInterestId++).put("type", type).put("goods", goodsId);
    }

    private static JSONObject find(List<JSONObject> interests, int type, String goodsId) throws JSONException {
        for (JSONObject interest : interests) {
            if (interest.getInt("type") == type && interest.getString("goods").equals(goodsId)) {
                return interest;
            }
        }
        return null;
    }
}
