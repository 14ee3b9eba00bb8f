/*
 * Parses a response holding two arrays, index and other, into lists of PopIndexInfo and
 * PopOtherInfo. Each element is filled by that type's own setParseResponse. Both lists start null
 * and change only through a successful parse or their setters, so callers must allow for null.
 */
package com.mitavik.taotaozhuan.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopInfo {

    // 首页
    private List<PopIndexInfo> indexInfos;

    // 其他
    private List<PopOtherInfo> otherInfos;

    public List<PopIndexInfo> getIndexInfos() {
        return indexInfos;
    }

    public void setIndexInfos(List<PopIndexInfo> indexInfos) {
        this.indexInfos = indexInfos;
    }

    public List<PopOtherInfo> getOtherInfos() {
        return otherInfos;
    }

    public void setOtherInfos(List<PopOtherInfo> otherInfos) {
        this.otherInfos = otherInfos;
    }

    public void setParseResponse(JSONObject json) {

        try {
            // The index and other sections have separate try blocks, so a bad or missing index
            // array does not stop the other array from being read. A missing key yields "", which
            // fails to parse and leaves indexInfos unchanged.
            JSONArray array1 = new JSONArray(json.optString("index"));
            if (array1 instanceof JSONArray) {
                List<PopIndexInfo> tmp = new ArrayList<>();
                for (int i = 0; i < array1.length(); i++) {
                    // Each element is parsed again from its text. An element that is not a JSON
                    // object throws, which drops the partly built list and keeps the earlier
                    // indexInfos.
                    JSONObject object = new JSONObject(array1.optString(i));
                    if (object instanceof JSONObject) {
                        PopIndexInfo popInfo = new PopIndexInfo();
                        popInfo.setParseResponse(object);
                        tmp.add(popInfo);
                    }
                }
                setIndexInfos(tmp);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 其他
        try {
            JSONArray array2 = new JSONArray(json.optString("other"));
            if (array2 instanceof JSONArray) {
                List<PopOtherInfo> tmp = new ArrayList<>();
                for (int i = 0; i < array2.length(); i++) {
                    JSONObject object = new JSONObject(array2.optString(i));
                    if (object instanceof JSONObject) {
                        PopOtherInfo popInfo = new PopOtherInfo();
                        popInfo.setParseResponse(object);
                        tmp.add(popInfo);
                    }
                }
                // Follows the index rules: otherInfos is replaced only when every element of the
                // other array parses.
                setOtherInfos(tmp);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
