// Stand-in for the Alibaba Baichuan trade SDK: test Taobao account, unpaid trades, no network.
package com.alibaba.baichuan.trade.biz.login;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Taobao account login. No login page is shown and no server is asked:
 * showLogin signs in a fixed test account and logout signs it out, both reporting success on the
 * main looper.
 */
public class AlibcLogin {

    private static final AlibcLogin instance = new AlibcLogin();

    private Session mSession = new Session("", "", "");
    private boolean mLogin = false;

    public static AlibcLogin getInstance() {
        return instance;
    }

    public synchronized boolean isLogin() {
        return mLogin;
    }

    /** The signed-in account, or a session of empty strings when signed out. Never null. */
    public synchronized Session getSession() {
        return mSession;
    }

    public void showLogin(final AlibcLoginCallback callback) {
        synchronized (this) {
            // The real session also holds tokens such as openSid and topAccessToken; only these
            // three display fields exist here.
            mSession = new Session("taobao-test-user", "Taobao Test User", "https://api.example/avatar/taobao.png");
            mLogin = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(0);
            }
        });
    }

    public void logout(final AlibcLoginCallback callback) {
        synchronized (this) {
            mSession = new Session("", "", "");
            mLogin = false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(0);
            }
        });
    }

    /** A signed-in account. */
    public static class Session {

        public final String openId;
        public final String nick;
        public final String avatarUrl;

        Session(String openId, String nick, String avatarUrl) {
            this.openId = openId;
            this.nick = nick;
            this.avatarUrl = avatarUrl;
        }
    }
}
