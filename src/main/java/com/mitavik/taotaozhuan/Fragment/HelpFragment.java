/*
 * Displays a help menu of five entries. Four of them start activities, and the fifth asks for
 * confirmation before opening a chat link built from a number held in shared preferences. The root
 * view is inflated once and reused across view recreation. In onActivityCreated the host activity
 * is captured before the buttons are wired, so the click handlers can use it as their Context.
 */
package com.mitavik.taotaozhuan.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mitavik.taotaozhuan.Activity.Login.FeedbackActivity;
import com.mitavik.taotaozhuan.Activity.Main.QuanGuideActivity;
import com.mitavik.taotaozhuan.Activity.Main.SearchActivity;
import com.mitavik.taotaozhuan.Activity.Main.SearchGuideActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRAlertCallback;
import com.mitavik.taotaozhuan.Common.HR.HRAlertDialog;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

public class HelpFragment extends Fragment implements View.OnClickListener {

    private Activity mActivity;

    private View rootView;

    private LinearLayout searchButton;
    private LinearLayout searchGuideButton;
    private LinearLayout quanGuideButton;
    private LinearLayout feedbackButton;
    private LinearLayout serviceButton;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only on the first call and the same instance is returned
        // afterwards.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_help, container, false);
        }
        // A view that already has a parent cannot be added again, so it is removed from the old
        // one first.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Android 7.0及以上使用空的VM策略
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder  builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        mActivity = this.getActivity();
        init();
    }

    //初始化
    private void init(){
        // mActivity must already be set, because it is used here to get the preferences helper.
        sharedPreferencesUtil=SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication=TtzApplication.getInstance();
        searchButton=(LinearLayout) rootView.findViewById(R.id.help_search_button);
        searchGuideButton=(LinearLayout) rootView.findViewById(R.id.help_search_guide_button);
        quanGuideButton=(LinearLayout) rootView.findViewById(R.id.help_quan_guide_button);
        feedbackButton=(LinearLayout) rootView.findViewById(R.id.help_feedback_button);
        serviceButton=(LinearLayout) rootView.findViewById(R.id.help_service_button);
        // All five entries share this fragment as their listener, and onClick tells them apart by
        // view id.
        searchButton.setOnClickListener(this);
        searchGuideButton.setOnClickListener(this);
        quanGuideButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        serviceButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.help_search_button:
                startActivity(new Intent(mActivity, SearchActivity.class));
                break;
            case R.id.help_search_guide_button:
                startActivity(new Intent(mActivity, SearchGuideActivity.class));
                break;
            case R.id.help_quan_guide_button:
                startActivity(new Intent(mActivity, QuanGuideActivity.class));
                break;
            case R.id.help_feedback_button:
                startActivity(new Intent(mActivity,FeedbackActivity.class));
                break;
            case R.id.help_service_button:
                // The chat is opened only from alertConfirm; alertCancel does nothing, so
                // dismissing the dialog has no effect.
                HRAlertDialog alertDialog=new HRAlertDialog();
                alertDialog.setAlertCallback(new HRAlertCallback(){
                    @Override
                    public void alertConfirm() {
                        try{
                            // If no installed app handles this URI scheme, startActivity throws
                            // ActivityNotFoundException; the catch then logs it and shows a toast.
                            String url="mqqwpa://im/chat?chat_type=wpa&uin="+sharedPreferencesUtil.getQQ()+"&version=1&src_type=web";
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                            CommonUtil.showToast(mActivity,"请安装最新版本QQ");
                        }
                    }

                    @Override
                    public void alertCancel() {

                    }
                });
                // Shown with a title, a message and two button labels; the callback above decides
                // what each choice does.
                alertDialog.show(mActivity,"温馨提示","是否打开QQ联系客服","否","是");
                break;
        }
    }
}
