/*
 * Holder filled by setParseResponse from one brand object. The picture links become UrlInfo
 * objects that are serialized along with the brand, so UrlInfo must be serializable too.
 */
package com.mitavik.taotaozhuan.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brand (/v3/shop/list) with its picture links. Serializable because BrandFragment hands it to
 * BrandActivity; urlList is never null.
 */
public class BrandInfo implements Serializable {

    // 品牌名称
    private String name = "";

    // 品牌图标
    private String thumb = "";

    // 品牌描述
    private String desc = "";

    // 图片链接
    private List<UrlInfo> urlList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getThumb() {
        return thumb;
    }

    public String getDesc() {
        return desc;
    }

    public List<UrlInfo> getUrlList() {
        return urlList;
    }

    /**
     * Overwrites the text fields ("" when missing). desc is read from "description", as in
     * TaskInfo.
     */
    public void setParseResponse(JSONObject json) {

        name = json.optString("name");
        thumb = json.optString("thumb");
        desc = json.optString("description");

        // "url_list" may be an array or its JSON text. If it is missing or broken, urlList keeps
        // its previous list.
        try {
            // optString turns an array into its JSON text and a missing key into "", which the
            // JSONArray constructor rejects; e.g. a two-object array gives two entries.
            JSONArray array = new JSONArray(json.optString("url_list"));
            List<UrlInfo> tmp = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                UrlInfo urlInfo = new UrlInfo();
                // Each element is parsed again from its text, so an element that isn't an object
                // throws and the whole new list is dropped.
                urlInfo.setParseResponse(new JSONObject(array.optString(i)));
                tmp.add(urlInfo);
            }
            // Swapped in only once every element has parsed, so urlList is never left half filled.
            urlList = tmp;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
