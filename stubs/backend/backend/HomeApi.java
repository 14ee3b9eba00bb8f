// Backend replacement (tests and the start only): stands in for the app's servers on this machine.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The backend replacement's endpoints for the main screen, home tab, search and popular goods. */
final class HomeApi {

    private final Api api;

    HomeApi(Api api) throws JSONException {
        this.api = api;
        // Goods on no list position: only searches and popular keywords find them.
        JSONArray goods = Api.readData("home.json").getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) {
            api.goodsById.put(goods.getJSONObject(i).getString("id"), goods.getJSONObject(i));
        }
        api.route("GET /v3/product/precise", this::precise);
        api.route("GET /v3/popular/goods", this::popularGoods);
    }

    /** The goods whose shopping password is one of the codes in tpwd ("code_code..."). */
    private Object precise(Backend.Request r) throws JSONException {
        List<String> codes = Arrays.asList(r.param("tpwd").split("_"));
        JSONArray found = new JSONArray();
        for (JSONObject goods : api.goodsById.values()) {
            if (codes.contains(goods.getString("tpwd"))) {
                found.put(goods);
            }
        }
        return Api.ok(found);
    }

    /** A page of one popular keyword's goods: its own picks first, then every other goods whose title holds it. */
    private Object popularGoods(Backend.Request r) throws JSONException {
        JSONObject popular = popular(r.intParam("popular_id", 0));
        if (popular == null) {
            return Api.error(10, "热搜词不存在");
        }
        List<JSONObject> list = new ArrayList<>();
        JSONArray picks = popular.optJSONArray("goods");
        for (int i = 0; picks != null && i < picks.length(); i++) {
            list.add(api.goodsById.get(picks.getString(i)));
        }
        for (JSONObject goods : api.goodsById.values()) {
            if (!list.contains(goods) && goods.getString("title").contains(popular.getString("keyword"))) {
                list.add(goods);
            }
        }
        return api.pageOfGoods(list, r);
    }

    /** The keyword of an id among the popular entries (the picture ones and the others), or null. */
    private JSONObject popular(int id) throws JSONException {
        JSONArray groups = api.data.getJSONArray("popular");
        for (int i = 0; i < groups.length(); i++) {
            for (String part : new String[] {"index", "other"}) {
                JSONArray keywords = groups.getJSONObject(i).getJSONArray(part);
                for (int j = 0; j < keywords.length(); j++) {
                    if (keywords.getJSONObject(j).getInt("id") == id) {
                        return keywords.getJSONObject(j);
                    }
                }
            }
        }
        return null;
    }
}
