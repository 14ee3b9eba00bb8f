/*
 * Feeds hand-built JSON to the models' setParseResponse and checks what their getters return. The
 * first test parses each list twice, once as a JSON array and once as that array's string text,
 * and expects the same result both times. The other tests check the coupon price and sales that
 * GoodsInfo derives. They also check that UserInfo reads its flags only in their proper JSON type
 * and resets absent fields on every parse.
 */
package com.mitavik.taotaozhuan.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The parse rules of the models that the lists and screens read. */
@RunWith(RobolectricTestRunner.class)
public class ModelParseTest {

    /**
     * The base goods reused by the tests: price 29.9 and coupon 10, both given as strings.
     */
    private static final String GOODS = "{\"id\":\"7\",\"price\":\"29.9\",\"qprice\":\"10\"}";

    @Test
    public void listsAreReadFromAnArrayOrFromItsJsonText() throws Exception {
        JSONArray images = new JSONArray("[\"a.jpg\",\"b.jpg\"]");
        JSONArray urls = new JSONArray("[{\"thumb\":\"t1\",\"url\":\"u1\"},{\"thumb\":\"t2\",\"url\":\"u2\"}]");
        JSONArray goods = new JSONArray("[{\"gid\":\"g1\",\"qprice\":\"9.9\"},{\"gid\":\"g2\"}]");
        JSONArray other = new JSONArray("[{\"id\":4,\"keyword\":\"鞋\"},{\"id\":5,\"keyword\":\"包\"}]");

        // Both passes must give the same result. A model that accepts only one form fails, and the
        // message names that form.
        for (boolean asText : new boolean[]{false, true}) {
            String form = asText ? "as text" : "as array";

            GoodsInfo goodsInfo = new GoodsInfo();
            goodsInfo.setParseResponse(new JSONObject(GOODS).put("small_images", asText ? images.toString() : images));
            assertEquals(form, Arrays.asList("a.jpg", "b.jpg"), goodsInfo.getImages());

            BrandInfo brandInfo = new BrandInfo();
            brandInfo.setParseResponse(new JSONObject().put("url_list", asText ? urls.toString() : urls));
            assertEquals(form, 2, brandInfo.getUrlList().size());
            assertEquals(form, "u2", brandInfo.getUrlList().get(1).getUrl());

            TopInfo topInfo = new TopInfo();
            topInfo.setParseResponse(new JSONObject().put("goods", asText ? goods.toString() : goods));
            assertEquals(form, 2, topInfo.getGoodsInfos().size());
            assertEquals(form, "g1", topInfo.getGoodsInfos().get(0).getGid());

            // The goods of a keyword are themselves in either form.
            JSONArray index = new JSONArray().put(new JSONObject().put("id", 3)
                    .put("goods", asText ? goods.toString() : goods));
            // PopInfo nests goods inside each index entry, and both levels are given in the same
            // form.
            PopInfo popInfo = new PopInfo();
            popInfo.setParseResponse(new JSONObject()
                    .put("index", asText ? index.toString() : index)
                    .put("other", asText ? other.toString() : other));
            PopIndexInfo popIndexInfo = popInfo.getIndexInfos().get(0);
            assertEquals(form, 3, popIndexInfo.getId());
            assertEquals(form, 2, popIndexInfo.getGoodsInfos().size());
            // qprice keeps the string it was given.
            assertEquals(form, "9.9", popIndexInfo.getGoodsInfos().get(0).getQprice());
            assertEquals(form, "包", popInfo.getOtherInfos().get(1).getKeyword());
        }
    }

    @Test
    public void goodsCouponPriceIsPriceLessCouponAndSalesDefaultToZero() throws Exception {
        GoodsInfo goodsInfo = new GoodsInfo();
        goodsInfo.setParseResponse(new JSONObject(GOODS));
        // 29.9 minus 10 gives 19.9, printed with two decimals and 元.
        assertEquals("19.90元", goodsInfo.getQname());
        // GoodsInfoActivity parses the sales as an int.
        assertEquals("0", goodsInfo.getSoldQuantity());

        // A coupon of 0 leaves the full price, 29.90元, and biz_30_day becomes the sold quantity.
        goodsInfo.setParseResponse(new JSONObject(GOODS).put("qprice", "0").put("biz_30_day", "15"));
        assertEquals("29.90元", goodsInfo.getQname());
        assertEquals("15", goodsInfo.getSoldQuantity());

        // An item without a coupon price is read all the same, its coupon left empty.
        goodsInfo.setParseResponse(new JSONObject(GOODS).put("qprice", "").put("small_images", new JSONArray().put("a.jpg")));
        // An empty qprice gives an empty coupon price instead of a parse error, and the images are
        // still read.
        assertEquals("", goodsInfo.getQname());
        assertEquals(Arrays.asList("a.jpg"), goodsInfo.getImages());
        // Sales fall back to "0" because this parse has no biz_30_day, so each parse replaces what
        // the previous one set.
        assertEquals("0", goodsInfo.getSoldQuantity());
    }

    @Test
    public void userFlagsAreTypeStrictAndEveryParseOverwrites() throws Exception {
        UserInfo userInfo = new UserInfo();
        // id becomes the uid, auth the token, and birth the birthday.
        userInfo.setParseResponse(new JSONObject("{\"id\":12,\"auth\":\"tok\",\"birth\":\"1990-05-20\","
                + "\"is_vip\":true,\"is_sign\":true,\"is_push\":1,\"sign_days\":3}"));
        assertEquals(12, userInfo.getUid());
        assertEquals("tok", userInfo.getToken());
        assertEquals("1990-05-20", userInfo.getBirthday());
        assertTrue(userInfo.getIsVip());
        assertTrue(userInfo.getSign());
        assertEquals(1, userInfo.getIsPush());
        assertEquals(3, userInfo.getSignDay());

        // Flags given as numbers are not booleans, push as a boolean is not a number, and what is
        // missing goes back to its default.
        userInfo.setParseResponse(new JSONObject("{\"is_vip\":1,\"is_sign\":1,\"is_push\":true}"));
        // is_vip and is_sign count only as JSON booleans, so a value of 1 reads as false.
        assertFalse(userInfo.getIsVip());
        assertFalse(userInfo.getSign());
        // is_push counts only as a number, so true reads as 0.
        assertEquals(0, userInfo.getIsPush());
        // Fields missing from this object return to their defaults, so nothing carries over from
        // the first parse.
        assertEquals("", userInfo.getToken());
        assertEquals(0, userInfo.getSignDay());
    }
}
