/*
 * Holds one product listing parsed from a JSON object; the class is Serializable. setParseResponse
 * copies each string and int field from its JSON key. It then derives qname from price and qprice
 * and rebuilds the image list from the small_images text. Most strings start as "", but
 * commission, rebate and vipRebate start null until a parse or a setter runs.
 */
package com.mitavik.taotaozhuan.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsInfo implements Serializable {

    // 商品ID
    private String id = "";

    // 商品名称
    private String title = "";

    // 商品图片
    private String thumb = "";

    // 商品售价
    private String price = "";

    // 商品链接
    private String url = "";

    // 二维码链接
    private String qrcodeURL = "";

    // 券后价
    private String qname = "";

    // 优惠券价格
    private String qprice = "";

    private String regimentation = "";

    // 获利率
    private String commission;

    // 渠道
    private int channel = 0;

    // 第几页
    private int page = 0;

    // 优惠券结束时间
    private String end_time = "";

    // 分类ID
    private String categoryId = "";

    // 分类名称
    private String categoryName = "";

    // 销量
    private String soldQuantity = "";

    // 红包
    private String rebate;
    /**
     * Like commission and rebate, this has no initializer, so it reads null before
     * setParseResponse or its setter runs.
     */
    private String vipRebate;

    // 淘口令
    private String tpwd = "";

    // 小图片
    private List<String> images = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getQrcodeURL() {
        return qrcodeURL;
    }

    public void setQrcodeURL(String qrcodeURL) {
        this.qrcodeURL = qrcodeURL;
    }

    public String getQname() {
        return qname;
    }

    public void setQname(String qname) {
        this.qname = qname;
    }

    public String getQprice() {
        return qprice;
    }

    public void setQprice(String qprice) {
        this.qprice = qprice;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getRegimentation() {
        return regimentation;
    }

    public void setRegimentation(String regimentation) {
        this.regimentation = regimentation;
    }

    public String getCommission() {
        return commission;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public String getRebate() {
        return rebate;
    }

    public void setRebate(String rebate) {
        this.rebate = rebate;
    }

    public String getVipRebate() {
        return vipRebate;
    }

    public void setVipRebate(String vipRebate) {
        this.vipRebate = vipRebate;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getSoldQuantity() {
        return soldQuantity;
    }

    public void setSoldQuantity(String soldQuantity) {
        this.soldQuantity = soldQuantity;
    }

    public String getTpwd() {
        return tpwd;
    }

    public void setTpwd(String tpwd) {
        this.tpwd = tpwd;
    }

    /**
     * Returns the stored list itself, so a caller that adds to or clears it changes this object's
     * images.
     */
    public List<String> getImages() {
        return images;
    }

    /**
     * The list is kept by reference; since the class is Serializable, a list passed here must
     * itself be serializable for the object to serialize.
     */
    public void setImages(List<String> images) {
        this.images = images;
    }

    /**
     * Overwrites every field from the JSON. A missing key becomes "" for strings and 0 for ints,
     * so a partial response clears earlier values rather than keeping them. If price or qprice is
     * not a number, qname becomes "".
     */
    public void setParseResponse(JSONObject json) {

        // optString gives "" for a missing key, so after a parse none of the string fields is
        // null.
        setId(json.optString("id"));
        setTitle(json.optString("title"));
        setThumb(json.optString("thumb"));
        // Key names differ from field names here and below: product_url fills url, qrcode_url
        // fills qrcodeURL, category fills categoryId and cname fills categoryName.
        setUrl(json.optString("product_url"));
        setQrcodeURL(json.optString("qrcode_url"));
        setPrice(json.optString("price"));
        setQprice(json.optString("qprice"));
        // optInt gives 0 when channel or page is missing or not numeric.
        setChannel(json.optInt("channel"));
        setPage(json.optInt("page"));
        setCategoryId(json.optString("category"));
        setRegimentation(json.optString("regimentation"));
        setCategoryName(json.optString("cname"));
        setEnd_time(json.optString("end_time"));
        setCommission(json.optString("commission"));
        setRebate(json.optString("rebate"));
        setVipRebate(json.optString("vip_rebate"));
        // Thirty-day sales come from biz_30_day; an empty value becomes "0" as the method's last
        // step.
        setSoldQuantity(json.optString("biz_30_day"));
        setTpwd(json.optString("tpwd"));

        // 优惠价
        try {
            Float priceF = Float.parseFloat(getPrice());
            // Float.parseFloat throws NumberFormatException on "" or non-numeric text: an item
            // without a price or coupon price gets an empty qname.
            Float qpriceF = Float.parseFloat(getQprice());
            // Example: price "19.90" and qprice "5" give 14.9, written as "14.90元". A qprice above
            // price gives a negative amount.
            Float nameF = priceF - qpriceF;
            setQname(String.format("%.2f元", nameF));
        } catch (NumberFormatException e) {
            setQname("");
        }

        // 图片
        try {
            // A missing small_images key yields "", which the JSONArray constructor rejects.
            // Images then stay as they were: the initial empty list or the previous parse's list.
            JSONArray array = new JSONArray(json.optString("small_images"));
            if (array instanceof JSONArray) {
                List<String> tmp = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    tmp.add(array.optString(i));
                }
                // The list is built fresh and set only after every element is read, so it replaces
                // the earlier images rather than extending them.
                setImages(tmp);
            }
        } catch (Exception e) {
            // The failure is only printed, and parsing carries on so the sales default below still
            // applies.
            e.printStackTrace();
        }

        // 空的销量
        if(soldQuantity.length() == 0) soldQuantity = "0";
    }
}
