/*
 * Shows a user's invite text and lets them either share an invite web link or copy and share the
 * invite text through ShareSDK platforms. On creation, init builds the invite text once by putting
 * the user's invite code into the stored share copy, and wires the two buttons. shareWeb and
 * shareCopy each build the same bottom-sheet chooser from layout_share. In the chooser, each
 * platform row sends either a webpage card (title, description, launcher icon, link carrying the
 * invite code) or the plain invite text. Share settings come from SharedPreferencesUtil and the
 * invite code from the TtzApplication user info, so both must be ready before the screen opens.
 */
package com.mitavik.taotaozhuan.Activity.Invite;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

import java.util.HashMap;

/**
 * Screen with a text view of the invite text, a share-link button and a copy button; every share
 * result is reported only through toasts.
 */
public class InviteShareActivity extends Activity {

    /**
     * Holds this activity so the anonymous listeners can use it as a Context for inflating,
     * dialogs and toasts.
     */
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TextView shareTextView;
    private Button shareButton;
    private Button copyButton;
    /**
     * Invite text worked out once in init; shareCopy puts it on the clipboard and sends it as
     * plain text, so later changes to the stored copy are not seen until the activity is created
     * again.
     */
    private String share;
    /**
     * Source of the current user's invite code; getUserInfo() must not return null while this
     * screen is in use.
     */
    private TtzApplication ttzApplication;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init runs, because init looks up views with findViewById
        // and would get null otherwise.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_share);
        mActivity = this;
        init();
    }

    /* 返回 */
    public void backOnClick(View view){
        // Public with a single View parameter, the signature a layout's android:onClick attribute
        // needs, and it just closes the screen.
        this.finish();
    }

    /* 初始化 */
    private void init(){

        // Both singletons are fetched before the text is built, because the next line reads from
        // each.
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        // String.replace swaps every empty 【】 pair for one holding the invite code, e.g. copy
        // "code【】" with code 8A2 becomes "code【8A2】"; if the copy has no 【】 it is left as is.
        share = sharedPreferencesUtil.getShareCopy().replace("【】","【" + ttzApplication.getUserInfo().getInviteCode() +"】");

        // Shows the same text that the copy button later puts on the clipboard.
        shareTextView = (TextView) findViewById(R.id.invite_share_textview);
        shareTextView.setText(share);

        shareButton = (Button) findViewById(R.id.invite_share_button);
        copyButton = (Button) findViewById(R.id.invite_copy_button);

        // The link share opens its own chooser and does nothing when no share URL is stored.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWeb();
            }
        });

        // The copy button copies the invite text at once and then offers the text chooser.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareCopy();
            }
        });

    }

    /*分享邀请链接*/
    private void shareWeb(){
        // Returns without any message when the stored share URL is empty or is the single
        // placeholder "#", so no chooser appears.
        if (sharedPreferencesUtil.getShareUrl().length() == 0 || sharedPreferencesUtil.getShareUrl().equals("#")) {
            return;
        }
        // Inflated with a null parent, so the view only gets its parent when it is handed to the
        // dialog below.
        View v = LayoutInflater.from(mActivity).inflate(R.layout.layout_share, null);
        // Final so the cancel row's listener can close this same dialog.
        final BottomSheetDialog adialog = new BottomSheetDialog(mActivity);
        adialog.setContentView(v);
        adialog.setCancelable(true);

        // After setContentView the content sits inside the dialog's sheet container, whose layout
        // params are CoordinatorLayout ones; BottomSheetBehavior.from needs that container, so
        // this must follow setContentView.
        View parent = (View) v.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // Passing 0 for both specs measures the view with no size limit, so its measured height is
        // the full height it asks for.
        v.measure(0, 0);
        // Making the peek height the full content height lets the whole chooser show as soon as it
        // opens instead of only a part.
        behavior.setPeekHeight(v.getMeasuredHeight());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // Pins the sheet container to the top and centres it across, replacing the gravity it had
        // before.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        parent.setLayoutParams(params);
        adialog.show();
        // 去掉底部弹窗默认的白色背景
        adialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

        // The thumbnail row from the shared layout is hidden in this chooser.
        LinearLayout thumbLayout = (LinearLayout) v.findViewById(R.id.share_thumb_layout);
        thumbLayout.setVisibility(View.GONE);

        LinearLayout weixinLayout = (LinearLayout) v.findViewById(R.id.share_wx_session_layout);
        weixinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launcher icon is decoded again on each tap and sent as the card image.
                Bitmap imageData = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                // Webpage type, so the platform gets a link card built from the title, text, image
                // and URL set here.
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(imageData);
                // The link is the stored base URL plus the invite code as a query value, e.g. base
                // U and code K give "U?invite=K"; the code is read again on each tap.
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                // ShareSDK.getPlatform looks up the platform object by its NAME constant; the
                // listener set next replaces any earlier one on that object.
                Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);
                weixin.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        // A completed share shows the "分享成功！" toast.
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        // A cancelled share shows the "分享失败！" toast text.
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                // share() hands the params to the platform; any result comes back later through
                // the listener above.
                weixin.share(sp);
            }
        });

        // This row and the four rows after it repeat the same webpage-card steps, and differ only
        // in the platform constant they pass to getPlatform.
        LinearLayout frindLayout = (LinearLayout) v.findViewById(R.id.share_wx_timeline_layout);
        frindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap imageData = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(imageData);
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                // Uses Wechat.NAME, while the row above uses WechatMoments.NAME.
                Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                weixin.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                weixin.share(sp);
            }
        });

        LinearLayout qzoneLayout = (LinearLayout) v.findViewById(R.id.share_qzone_layout);
        qzoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap imageData = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(imageData);
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                // Uses QZone.NAME with the same webpage card.
                Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                qzone.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                qzone.share(sp);
            }
        });

        LinearLayout qfriendLayout = (LinearLayout) v.findViewById(R.id.share_qfriend_layout);
        qfriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap imageData = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(imageData);
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                // Uses QQ.NAME with the same webpage card.
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                qq.share(sp);
            }
        });

        LinearLayout weiboLayout = (LinearLayout) v.findViewById(R.id.share_weibo_layout);
        weiboLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap imageData = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(sharedPreferencesUtil.getShareTitle());
                sp.setText(sharedPreferencesUtil.getShareDesc());
                sp.setImageData(imageData);
                sp.setUrl(sharedPreferencesUtil.getShareUrl() + "?invite=" + ttzApplication.getUserInfo().getInviteCode());
                // Uses SinaWeibo.NAME with the same webpage card.
                Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                weibo.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                weibo.share(sp);
            }
        });

        TextView cancelText = (TextView) v.findViewById(R.id.share_cancel_textview);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this row and the cancelable setting close the dialog; a platform row leaves
                // it open after sharing.
                adialog.dismiss();
            }
        });
    }

    /*复制分享内容*/
    private void shareCopy(){
        /* 若为空退出 */
        if (sharedPreferencesUtil.getShareCopy().length() == 0){
            return;
        }

        // The clipboard gets the invite text before the chooser is built, so it stays copied even
        // if the user cancels the chooser.
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the worked-out text with the code filled in, not the raw stored copy tested
        // above.
        cm.setText(share);

        // The chooser is built and placed on screen the same way as in shareWeb.
        View v = LayoutInflater.from(mActivity).inflate(R.layout.layout_share, null);
        final BottomSheetDialog adialog = new BottomSheetDialog(mActivity);
        adialog.setContentView(v);
        adialog.setCancelable(true);

        View parent = (View) v.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        v.measure(0, 0);
        behavior.setPeekHeight(v.getMeasuredHeight());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        parent.setLayoutParams(params);
        adialog.show();
        // 去掉底部弹窗默认的白色背景
        adialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

        LinearLayout thumbLayout = (LinearLayout) v.findViewById(R.id.share_thumb_layout);
        thumbLayout.setVisibility(View.GONE);

        LinearLayout weixinLayout = (LinearLayout) v.findViewById(R.id.share_wx_session_layout);
        weixinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                // Plain text type, so only the text set next is sent, with no title, image or URL.
                sp.setShareType(Platform.SHARE_TEXT);
                // Sends the same invite text as the on-screen view and the clipboard.
                sp.setText(share);
                // The rows below follow the same steps; only the platform constant changes.
                Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);
                weixin.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                weixin.share(sp);
            }
        });

        LinearLayout frindLayout = (LinearLayout) v.findViewById(R.id.share_wx_timeline_layout);
        frindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_TEXT);
                sp.setText(share);
                // Wechat.NAME for this row, as in the link chooser.
                Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                weixin.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                weixin.share(sp);
            }
        });

        LinearLayout qzoneLayout = (LinearLayout) v.findViewById(R.id.share_qzone_layout);
        qzoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_TEXT);
                sp.setText(share);
                // QZone.NAME, again sending only the invite text.
                Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                qzone.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                qzone.share(sp);
            }
        });

        LinearLayout qfriendLayout = (LinearLayout) v.findViewById(R.id.share_qfriend_layout);
        qfriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_TEXT);
                sp.setText(share);
                // QQ.NAME, again sending only the invite text.
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                qq.share(sp);
            }
        });

        LinearLayout weiboLayout = (LinearLayout) v.findViewById(R.id.share_weibo_layout);
        weiboLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_TEXT);
                sp.setText(share);
                // SinaWeibo.NAME, again sending only the invite text.
                Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                weibo.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        CommonUtil.showToast(mActivity,"分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        CommonUtil.showToast(mActivity, "分享失败！");
                    }
                });
                weibo.share(sp);
            }
        });

        // The cancel row closes this chooser; the copied text remains on the clipboard.
        TextView cancelText = (TextView) v.findViewById(R.id.share_cancel_textview);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adialog.dismiss();
            }
        });
    }

}
