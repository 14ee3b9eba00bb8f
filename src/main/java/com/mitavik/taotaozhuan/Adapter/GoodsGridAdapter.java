/*
 * Fills a two-column product grid in which each cell gets a square thumbnail sized to half the
 * screen width, plus text for title, sales, price, rebate and coupon name. getView reuses rows
 * through a ViewHolder tag, sizes the image and its container, then calls setThumb. setThumb asks
 * for a resized copy of the thumbnail. On each load failure it steps the requested size down by 10
 * px until the size is close to the column width, then falls back to the plain URL.
 */
package com.mitavik.taotaozhuan.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.R;

import java.util.ArrayList;
import java.util.List;

public class GoodsGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<GoodsInfo> list = new ArrayList<GoodsInfo>();

    public GoodsGridAdapter(Context context, List<GoodsInfo> list) {
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.list = list == null ? new ArrayList<GoodsInfo>() : list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return list.size();
    }

    public GoodsInfo getItem(int index) {
        return list.get(index);
    }

    public long getItemId(int index) {
        return index;
    }

    public View getView(int position, View convertview, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertview == null) {
            convertview = inflater.inflate(R.layout.activity_goods_item, null);
            viewHolder = new ViewHolder();
            viewHolder.thumb_layout = (RelativeLayout) convertview.findViewById(R.id.goods_item_thumb_layout);
            viewHolder.thumb_imageview = (ImageView) convertview.findViewById(R.id.goods_item_thumb_imageview);
            viewHolder.title_textview = (TextView) convertview.findViewById(R.id.goods_item_title_textview);
            viewHolder.sale_textview = (TextView) convertview.findViewById(R.id.goods_item_sale_textview);
            viewHolder.price_textview = (TextView) convertview.findViewById(R.id.goods_item_price_textview);
            viewHolder.fan_textview = (TextView) convertview.findViewById(R.id.goods_item_fan_textview);
            viewHolder.quan_textview = (TextView) convertview.findViewById(R.id.goods_item_quan_textview);
        } else {
            viewHolder = (ViewHolder) convertview.getTag();
        }
        convertview.setTag(viewHolder);

        // Before first layout the view reports width 0, so the column width is estimated as the
        // screen width minus 30dp, halved; at 1080 px and density 3 that is (1080 - 90) / 2 = 495.
        int width = viewHolder.thumb_imageview.getWidth();
        float density = context.getResources().getDisplayMetrics().density;
        if (width == 0) {
            width = (context.getResources().getDisplayMetrics().widthPixels - (int) (30 * density)) / 2;
        }
        ViewGroup.LayoutParams layoutParams = viewHolder.thumb_imageview.getLayoutParams();
        // Image height equals its width to keep the thumbnail square.
        layoutParams.height = width;
        viewHolder.thumb_imageview.setLayoutParams(layoutParams);
        // Only the requested image size and the container use the 500 px cap; the image view keeps
        // the uncapped height.
        width = (width > 500) ? 500 : width;
        setThumb(getItem(position).getThumb(), width, viewHolder.thumb_imageview);
        layoutParams = viewHolder.thumb_layout.getLayoutParams();
        // The container is 12dp taller than the capped thumbnail size.
        layoutParams.height = width + (int) (density * 12);
        viewHolder.thumb_layout.setLayoutParams(layoutParams);

        viewHolder.title_textview.setText(getItem(position).getTitle());
        viewHolder.sale_textview.setText("已售" + getItem(position).getSoldQuantity() + "件");
        viewHolder.price_textview.setText("¥" + getItem(position).getQprice());
        viewHolder.fan_textview.setText("返¥" + getItem(position).getRebate());
        viewHolder.quan_textview.setText(getItem(position).getQname() + "券");

        return convertview;
    }

    private void setThumb(final String thumb, final int width, final ImageView imageview) {
        // Rounds up to a multiple of 10: 495 becomes 500 and 360 stays 360.
        int w = (width + 9) / 10 * 10;
        String new_thumb = thumb + "_" + w + "x" + w + ".jpg_.webp";
        ImageLoader.getInstance().displayImage(new_thumb, imageview, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // The limit is recomputed from the screen; with 1080 px and density 3 it is 495.
                // Each failed size from 500 down is retried 10 px smaller until the 450 request
                // fails, and since 450 <= 455 the unsized URL is then loaded. Small first sizes go
                // straight to the unsized URL.
                int margin = (int) (30 * context.getResources().getDisplayMetrics().density);
                int maxWidth = (context.getResources().getDisplayMetrics().widthPixels - margin) / 2;
                maxWidth = (maxWidth <= 500) ? maxWidth : 500;
                if (w <= maxWidth - 40) {
                    ImageLoader.getInstance().displayImage(thumb, imageview);
                } else {
                    setThumb(thumb, w - 10, imageview);
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    /**
     * Cached view lookups stored as the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public RelativeLayout thumb_layout;
        public ImageView thumb_imageview;
        public TextView title_textview;
        public TextView sale_textview;
        public TextView price_textview;
        public TextView fan_textview;
        public TextView quan_textview;
    }
}
