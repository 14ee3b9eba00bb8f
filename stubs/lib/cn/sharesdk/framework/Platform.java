// Stand-in for the ShareSDK sharing and sign-in SDK: fixed test identities, recorded shares, no network.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a ShareSDK platform. Nothing leaves the device: showUser signs in this platform's
 * fixed test identity (user id such as "qq-test-user", gender "m", icon on api.example), share only
 * records its params, and every result reaches the listener on the main looper.
 */
public abstract class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    /** Action code passed to the listener for showUser. */
    public static final int ACTION_USER_INFOR = 8;

    /** Action code passed to the listener for share. */
    public static final int ACTION_SHARE = 9;

    // Last params shared on each platform, by platform name.
    private static final Map<String, ShareParams> lastShared = new HashMap<>();

    private final String mName;
    private final int mId;
    private final String mKey;
    private final PlatformDb mDb = new PlatformDb();
    private boolean mAuthValid = false;
    private PlatformActionListener mListener;

    /**
     * @param name the subclass's NAME
     * @param id   the code the app's server uses for this platform
     * @param key  short lowercase word that the test identity is made from
     */
    protected Platform(String name, int id, String key) {
        mName = name;
        mId = id;
        mKey = key;
    }

    public String getName() {
        return mName;
    }

    public int getId() {
        return mId;
    }

    public PlatformDb getDb() {
        return mDb;
    }

    public boolean isAuthValid() {
        return mAuthValid;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** Chooses between client SSO and web sign-in in the real SDK; the stand-in has neither. */
    public void SSOSetting(boolean disable) {
    }

    /**
     * Signs in this platform's test identity (account is ignored), marks the platform valid and
     * reports onComplete with ACTION_USER_INFOR and the identity's fields.
     */
    public void showUser(String account) {
        mDb.set(mKey + "-test-user", mName + " Test User", "https://api.example/avatar/" + mKey + ".png",
                "m", mKey + "-test-union");
        mAuthValid = true;
        // The real SDK hands over the platform's own user-info fields, which differ from platform
        // to platform; here every platform gets the same five keys from PlatformDb.
        final HashMap<String, Object> res = mDb.toMap();
        // Unlike the real SDK, this stub never calls onError or onCancel, so a failed or cancelled
        // sign-in cannot happen here.
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onComplete(Platform.this, ACTION_USER_INFOR, res);
                }
            }
        });
    }

    /** Signs out: the platform is no longer valid and its PlatformDb is emptied. */
    public void removeAccount(boolean removeCookie) {
        // removeCookie is ignored here; the real SDK also clears the sign-in web cookies when it
        // is true.
        mAuthValid = false;
        mDb.set(null, null, null, null, null);
    }

    /** Records params as this platform's last share and reports onComplete with ACTION_SHARE. */
    public void share(ShareParams params) {
        synchronized (lastShared) {
            lastShared.put(mName, params);
        }
        // The real SDK reports onError or onCancel when sharing fails or the user backs out; here
        // every share completes.
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
    }

    /** For tests only: the params last passed to share on the named platform, or null. */
    public static ShareParams getLastShared(String platformName) {
        synchronized (lastShared) {
            return lastShared.get(platformName);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * What to share. The getters exist so a test can read a recorded share.
     */
    public static class ShareParams {

        private int mShareType;
        private String mTitle;
        private String mTitleUrl;
        private String mText;
        private String mUrl;
        private String mImageUrl;
        private String mImagePath;
        private Bitmap mImageData;

        public void setShareType(int shareType) {
            mShareType = shareType;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setTitleUrl(String titleUrl) {
            mTitleUrl = titleUrl;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
        }

        public void setImagePath(String imagePath) {
            mImagePath = imagePath;
        }

        public void setImageData(Bitmap imageData) {
            mImageData = imageData;
        }

        public int getShareType() {
            return mShareType;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getTitleUrl() {
            return mTitleUrl;
        }

        public String getText() {
            return mText;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public String getImagePath() {
            return mImagePath;
        }

        public Bitmap getImageData() {
            return mImageData;
        }
    }
}
