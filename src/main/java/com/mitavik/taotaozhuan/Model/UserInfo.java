/*
 * Holds a user's profile, balances, session token and sign-in state parsed from one JSON object.
 * setParseResponse assigns every field from a key in that object. A response missing a key
 * therefore resets that field to "", 0 or false rather than keeping the old value. All money and
 * point amounts stay as text, so any arithmetic needs the caller to parse them.
 */
package com.mitavik.taotaozhuan.Model;

import org.json.JSONObject;

public class UserInfo {

    // 用户ID
    private int uid = 0;

    // UUID
    private String uuid = "";

    // 手机
    private String mobile = "";

    // 昵称
    private String nickname = "";

    // 支付宝
    private String alipay = "";

    // 头像
    private String avatar = "";

    // 上线
    private String introducer = "";

    // 推荐码
    private String inviteCode = "";

    // 性别
    private int sex = 0;

    // 别名
    private String alias = "";

    // 等级
    private int level = 0;

    // 等级名称
    private String levelname = "";

    // 生日
    private String birthday = "";

    // 积分
    private String integral = "";

    // 累计红包
    private String tbalance = "";

    // 可提现金额
    private String balance = "";

    // token
    private String token = "";

    // 是否消息推送
    private int isPush = 0;

    // 是否在线
    private int isOnline = 0;

    // 是否vip
    private boolean isVip = false;

    // 支付总额
    private String payment = "";

    // IMEI码
    private String imei = "";

    // 是否签到
    private boolean sign = false;

    // 签到天数
    private int signDay = 0;

    // 上次签到时间
    private String signTime = "";

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAlipay() {
        return alipay;
    }

    public void setAlipay(String alipay) {
        this.alipay = alipay;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getIntroducer() {
        return introducer;
    }

    public void setIntroducer(String introducer) {
        this.introducer = introducer;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLevelname() {
        return levelname;
    }

    public void setLevelname(String levelname) {
        this.levelname = levelname;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getTbalance() {
        return tbalance;
    }

    public void setTbalance(String tbalance) {
        this.tbalance = tbalance;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getIsPush() {
        return isPush;
    }

    public void setIsPush(int isPush) {
        this.isPush = isPush;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public boolean getIsVip() {
        return isVip;
    }

    public void setIsVip(boolean isVip) {
        this.isVip = isVip;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public boolean getSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public int getSignDay() {
        return signDay;
    }

    public void setSignDay(int signDay) {
        this.signDay = signDay;
    }

    public String getSignTime() {
        return signTime;
    }

    public void setSignTime(String signTime) {
        this.signTime = signTime;
    }

    /**
     * Each assignment stands alone: no key is required, no exception is declared, and no call
     * reads another field, so the order of the calls does not matter.
     */
    public void setParseResponse(JSONObject json) {

        // The numeric user id comes from the id key; a missing or non-numeric value gives 0.
        setUid(json.optInt("id"));
        setUuid(json.optString("uuid"));
        setMobile(json.optString("mobile"));
        setNickname(json.optString("nickname"));
        setAlipay(json.optString("alipay"));
        setAvatar(json.optString("avatar"));
        setIntroducer(json.optString("introducer"));
        setInviteCode(json.optString("invite_code"));
        // sex, level, is_push and is_online are read as ints, so missing keys give 0. is_vip and
        // is_sign are read with optBoolean and give false when missing.
        setSex(json.optInt("sex"));
        setAlias(json.optString("alias"));
        setLevel(json.optInt("level"));
        // l_name fills levelname and birth fills birthday.
        setLevelname(json.optString("l_name"));
        setBirthday(json.optString("birth"));
        setIntegral(json.optString("integral"));
        // total_balance fills tbalance and balance fills balance; both keep the server's text
        // unchanged.
        setTbalance(json.optString("total_balance"));
        setBalance(json.optString("balance"));
        // The session token comes from the auth key, not from a key named token.
        setToken(json.optString("auth"));
        setIsPush(json.optInt("is_push"));
        setIsOnline(json.optInt("is_online"));
        setIsVip(json.optBoolean("is_vip"));
        // payment_total fills payment.
        setPayment(json.optString("payment_total"));
        setImei(json.optString("imei"));
        // is_sign fills sign, sign_days fills signDay and last_sign_time fills signTime.
        setSign(json.optBoolean("is_sign"));
        setSignDay(json.optInt("sign_days"));
        setSignTime(json.optString("last_sign_time"));
    }
}
