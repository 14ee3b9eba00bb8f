/*
 * Parses the main popular keyword and its goods: setParseResponse reads the scalar fields, then
 * rebuilds the goods list by handing each array element to PopGoodsInfo.setParseResponse.
 * goodsInfos starts as an empty list and is only ever replaced by a fully parsed one.
 */
package com.mitavik.taotaozhuan.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main popular keyword of the home screen, with its picture and a few goods. id is the popular_id
 * sent by PopActivity; goodsInfos is never null.
 */
public class PopIndexInfo {

    // ID
    private int id = 0;

    // 关键字
    private String keyword = "";

    // 图片
    private String thumb = "";

    // 商品
    private List<PopGoodsInfo> goodsInfos = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getThumb() {
        return thumb;
    }

    public List<PopGoodsInfo> getGoodsInfos() {
        return goodsInfos;
    }

    /**
     * Overwrites id, keyword and thumb (0 or "" when missing); the goods come from "goods".
     */
    public void setParseResponse(JSONObject json) {

        id = json.optInt("id");
        keyword = json.optString("keyword");
        thumb = json.optString("thumb");

        // "goods" may be an array or its JSON text. If it is missing or broken, goodsInfos keeps
        // its previous list.
        try {
            JSONArray array = new JSONArray(json.optString("goods"));
            // Items go into a new list swapped in at the end, so one broken element, e.g. the
            // second of three being a number, throws and leaves the whole previous list; "[]"
            // replaces it with an empty one.
            List<PopGoodsInfo> tmp = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                PopGoodsInfo goodsInfo = new PopGoodsInfo();
                goodsInfo.setParseResponse(new JSONObject(array.optString(i)));
                tmp.add(goodsInfo);
            }
            goodsInfos = tmp;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
