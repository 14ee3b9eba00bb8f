/*
 * Parses the home-screen checklist: setParseResponse reads the description, then builds
 * TopGoodsInfo items from the goods array one by one and swaps the finished list in.
 */
package com.mitavik.taotaozhuan.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home-screen checklist (/v3/checklist/checklist): a description and its goods. goodsInfos is
 * never null; the home screen expects at least one item.
 */
public class TopInfo {

    // 描述
    private String desc = "";

    // 商品
    private List<TopGoodsInfo> goodsInfos = new ArrayList<>();

    public String getDesc() {
        return desc;
    }

    public List<TopGoodsInfo> getGoodsInfos() {
        return goodsInfos;
    }

    /**
     * desc is read from "description", as in TaskInfo, and the goods from "goods".
     */
    public void setParseResponse(JSONObject json) {

        desc = json.optString("description");

        // "goods" may be an array or its JSON text. If it is missing or broken, goodsInfos keeps
        // its previous list.
        try {
            JSONArray array = new JSONArray(json.optString("goods"));
            // The new list replaces goodsInfos only after every element has parsed, so one
            // non-object element keeps the old list whole; an empty array "[]" leaves no items,
            // which the home screen does not expect.
            List<TopGoodsInfo> tmp = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                TopGoodsInfo goodsInfo = new TopGoodsInfo();
                goodsInfo.setParseResponse(new JSONObject(array.optString(i)));
                tmp.add(goodsInfo);
            }
            goodsInfos = tmp;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
