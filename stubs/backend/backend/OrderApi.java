// Backend replacement (tests and the start only): stands in for the app's servers on this machine.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The backend replacement's endpoints for the orders screen. */
final class OrderApi {

    private final Api api;

    OrderApi(Api api) {
        this.api = api;
        api.route("GET /v3/orders/record", this::record);
    }

    /**
     * The caller's shopping orders (recorded by /v3/orders/create), newest first, one page of them:
     * stats 0 all, 1 waiting for the rebate, 2 rebated, 3 lost.
     */
    private Object record(Backend.Request r) throws JSONException {
        JSONObject user = api.caller(r);
        if (user == null || !user.getString("uuid").equals(r.param("uuid"))) {
            return Api.error(401, "请重新登录");
        }
        int stats = r.intParam("stats", 0);
        List<JSONObject> orders = Api.listOf(api.ordersByUuid, user);
        List<JSONObject> list = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (stats == 0 || orders.get(i).optInt("stats") == stats) {
                list.add(orders.get(i));
            }
        }
        return Api.page(list, r);
    }
}
