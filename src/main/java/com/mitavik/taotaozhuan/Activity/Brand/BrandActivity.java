/*
 * Shows one brand's image links in a grid. The BrandInfo passed as the "brandInfo" intent extra
 * supplies the title and the UrlInfo entries, which are collected into urlInfoList once in
 * onCreate. Each grid cell sizes its image from the view's width, or from half the screen when not
 * yet measured, then loads the thumbnail. Tapping a cell opens WebActivity with that entry's url
 * as the "url" extra.
 */
package com.mitavik.taotaozhuan.Activity.Brand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.BrandInfo;
import com.mitavik.taotaozhuan.Model.UrlInfo;
import com.mitavik.taotaozhuan.R;

import java.util.ArrayList;
import java.util.List;

public class BrandActivity extends Activity {

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private PullToRefreshGridView brandGridView;
    private BrandGridAdapter brandAdapter;
    private TextView titleTextView;

    private String title;
    private List<UrlInfo> urlInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand);

        Intent intent=getIntent();
        // The url entries are added to a fresh list, so the adapter works on this activity's list
        // rather than the one held inside brandInfo.
        BrandInfo brandInfo=(BrandInfo)intent.getSerializableExtra("brandInfo");
        urlInfoList=new ArrayList<UrlInfo>();
        urlInfoList.addAll(brandInfo.getUrlList());
        title=brandInfo.getName();
        mActivity=this;

        init();
    }

    public void backOnClick(View view){
        finish();
    }

    private void init(){
        sharedPreferencesUtil=SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication=TtzApplication.getInstance();

        titleTextView=(TextView)findViewById(R.id.brand_title_textview);
        titleTextView.setText(title);

        brandGridView=(PullToRefreshGridView)findViewById(R.id.brand_gridview);

        setAdapter();
    }

    /**
     * Creates the adapter on the first call and otherwise refreshes it. Only init calls it, so the
     * grid contents stay fixed after startup.
     */
    private void setAdapter(){
        if(brandAdapter==null){
            brandAdapter=new BrandGridAdapter(urlInfoList);
            brandGridView.setAdapter(brandAdapter);
        }else{
            brandAdapter.notifyDataSetChanged();
        }
    }

    private class BrandGridAdapter extends BaseAdapter{

        private List<UrlInfo> list;

        private BrandGridAdapter(List<UrlInfo> list){
            this.list=list!=null ? list:new ArrayList<UrlInfo>();
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public UrlInfo getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView==null){
                convertView=LayoutInflater.from(mActivity).inflate(R.layout.activity_brand_item,null);
                viewHolder=new ViewHolder();
                viewHolder.thumb_imageview=(ImageView)convertView.findViewById(R.id.brand_item_thumb_imageview);
            }else{
                viewHolder=(ViewHolder)convertView.getTag();
            }
            convertView.setTag(viewHolder);
            convertView.setClickable(true);
            // The listener is set on every bind and captures this call's position, so a recycled
            // cell opens the url of the item it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UrlInfo urlInfo=getItem(position);
                    Intent intent=new Intent(mActivity, WebActivity.class);
                    intent.putExtra("url",urlInfo.getUrl());
                    startActivity(intent);
                }
            });

            // getWidth returns 0 before layout, so the width is estimated instead. With density 3
            // and a 1080-pixel-wide screen, padding is 60 px and width is (1080-60)/2 = 510.
            int width=viewHolder.thumb_imageview.getWidth();
            if(width==0){
                float scale=getResources().getDisplayMetrics().density;
                int padding=(int)(20*scale);
                width=(getResources().getDisplayMetrics().widthPixels-padding)/2;
            }
            // Height is the width divided by a fixed factor: 510/2.8666666 ≈ 177.9, which the int
            // cast truncates to 177.
            int height=(int)(width/2.8666666f);
            ViewGroup.LayoutParams layoutParams=viewHolder.thumb_imageview.getLayoutParams();
            layoutParams.width=width;
            layoutParams.height=height;
            viewHolder.thumb_imageview.setLayoutParams(layoutParams);
            // Loading is handed to the shared ImageLoader instance with the entry's thumb url.
            ImageLoader.getInstance().displayImage(getItem(position).getThumb(),viewHolder.thumb_imageview);

            return convertView;
        }

        private class ViewHolder{
            public ImageView thumb_imageview;
        }
    }
}
