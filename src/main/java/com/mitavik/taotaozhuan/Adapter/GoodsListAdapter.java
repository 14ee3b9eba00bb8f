/*
 * Fills a product list in which each row shows a fixed 120dp thumbnail, the title, coupon name and
 * coupon price, the original price struck through, the rebate, a formatted sales count and a
 * platform icon chosen from the channel code. Rows are recycled through a ViewHolder tag. setThumb
 * requests a resized thumbnail, and on each load failure it either retries 10 px smaller or, once
 * the size is small enough, loads the unsized URL.
 */
package com.mitavik.taotaozhuan.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.R;

import java.util.ArrayList;
import java.util.List;

public class GoodsListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<GoodsInfo> list = new ArrayList<GoodsInfo>();

    public GoodsListAdapter(Context context, List<GoodsInfo> list) {
        // A null list is replaced with an empty one, giving a count of 0.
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
            convertview = inflater.inflate(R.layout.listview_goods_item, null);
            viewHolder = new ViewHolder();
            viewHolder.thumb_imageview = (ImageView) convertview.findViewById(R.id.goods_item_thumb_imageview);
            viewHolder.title_textview = (TextView) convertview.findViewById(R.id.goods_item_title_textview);
            viewHolder.fan_textview = (TextView) convertview.findViewById(R.id.goods_item_fan_textview);
            viewHolder.sale_textview = (TextView) convertview.findViewById(R.id.goods_item_sale_textview);
            viewHolder.price_textview = (TextView) convertview.findViewById(R.id.goods_item_price_textview);
            viewHolder.qname_textview = (TextView) convertview.findViewById(R.id.goods_item_qname_textview);
            viewHolder.qprice_textview = (TextView) convertview.findViewById(R.id.goods_item_qprice_textview);
            viewHolder.channel_imageview = (ImageView) convertview.findViewById(R.id.goods_item_channel_imageview);
        } else {
            viewHolder = (ViewHolder) convertview.getTag();
        }
        convertview.setTag(viewHolder);

        // The thumbnail is always 120dp, capped at 500 px for the request: density 3 gives 360,
        // and density 5 would give 600, cut to 500.
        int thumb_width = (int) (context.getResources().getDisplayMetrics().density * 120);
        thumb_width = (thumb_width > 500) ? 500 : thumb_width;
        setThumb(getItem(position).getThumb(), thumb_width, viewHolder.thumb_imageview);

        viewHolder.title_textview.setText("      " + getItem(position).getTitle());
        viewHolder.qname_textview.setText(getItem(position).getQname() + "券");
        viewHolder.price_textview.setText("¥" + getItem(position).getPrice());
        // getPrice is the crossed-out price, while getQprice appears plain in its own view.
        // Setting the flags replaces any existing paint flags with these two.
        viewHolder.price_textview.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        viewHolder.fan_textview.setText("¥" + getItem(position).getRebate());
        // getSoldQuantity must hold a decimal integer string, because Integer.parseInt throws
        // NumberFormatException otherwise; CommonUtil.getAmount then formats the count.
        viewHolder.sale_textview.setText("销量：" + CommonUtil.getAmount(Integer.parseInt(getItem(position).getSoldQuantity())));
        viewHolder.qprice_textview.setText(getItem(position).getQprice());
        // Channels 1, 2 and 3 pick one of three platform icons; any other value leaves whatever
        // image the recycled view already shows.
        int channel = getItem(position).getChannel();
        switch (channel) {
            case 1:
                viewHolder.channel_imageview.setImageResource(R.drawable.tb_icon);
                break;
            case 2:
                viewHolder.channel_imageview.setImageResource(R.drawable.tmall_icon);
                break;
            case 3:
                viewHolder.channel_imageview.setImageResource(R.drawable.jd_icon);
                break;
            default:
                break;
        }

        return convertview;
    }

    private void setThumb(final String thumb, final int width, final ImageView imageview) {
        // Rounds the requested size up to a multiple of 10: 360 stays 360 and 355 becomes 360.
        int w = (width + 9) / 10 * 10;
        String new_thumb = thumb + "_" + w + "x" + w + ".jpg_.webp";
        ImageLoader.getInstance().displayImage(new_thumb, imageview, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // This limit uses a 10dp margin, unlike the grid. At 1080 px and density 3 it is
                // (1080 - 30) / 2 = 525, capped to 500, so a failed 360 request satisfies 360 <=
                // 460 and loads the unsized URL at once. Only requests above the limit minus 40
                // step down by 10 and retry.
                int margin = (int) (10 * context.getResources().getDisplayMetrics().density);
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
     * Per-row view references kept in the tag, so recycled rows skip the lookups.
     */
    private class ViewHolder {
        public ImageView thumb_imageview;
        public TextView title_textview;
        public TextView fan_textview;
        public TextView sale_textview;
        public TextView price_textview;
        public TextView qname_textview;
        public TextView qprice_textview;
        public ImageView channel_imageview;
    }
}
