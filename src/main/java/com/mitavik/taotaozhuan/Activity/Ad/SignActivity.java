/*
 * Shows the user's sign-in summary in a header above a pull-to-refresh ranking list, and lets the
 * user sign in for the day. On creation, init fills the header from the application's user info,
 * wires the sign button and fetches the task detail. Each successful task-detail response then
 * triggers the ranking fetch, which refills the shared rankingList and refreshes the list through
 * setAdapter. A successful sign-in post calls getTaskInfo again, so the header and the ranking
 * reload in that same order. RankingAdapter draws each RankingInfo row from the list it shares
 * with the activity.
 */
package com.mitavik.taotaozhuan.Activity.Ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.RankingInfo;
import com.mitavik.taotaozhuan.Model.TaskInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignActivity extends Activity {

	/**
	 * Holds this activity so anonymous listeners and response handlers can use it as a Context
	 * without qualifying this.
	 */
	private Activity mActivity;

	private SharedPreferencesUtil sharedPreferencesUtil;
	private TtzApplication ttzApplication;

	private PullToRefreshListView rankingListView;
	/**
	 * Created once in init and never reassigned. The adapter keeps this same instance, so
	 * getRanking must refill it in place for the rows to update.
	 */
	private List<RankingInfo> rankingList;
	private RankingAdapter rankingAdapter;

	private SelectableRoundedImageView avatarImageView;
	private TextView nameTextView;
	private Button signButton;

	private TextView signTextView;
	private TextView totalTextView;
	private TextView rewardTextView;
	private TextView peopleTextView;

	/**
	 * Shown instead of signButton once the task-detail response reports the task as done.
	 */
	private ImageView signImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		mActivity = this;
		init();
	}

	public void backOnClick(View v) {
		finish();
	}

	/**
	 * Must run after setContentView, since the list lookup depends on the inflated activity
	 * layout.
	 */
	private void init() {

		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
		ttzApplication = TtzApplication.getInstance();

		rankingListView = (PullToRefreshListView) findViewById(R.id.sign_ranking_listview);
		rankingList = new ArrayList<RankingInfo>();

		// The header is inflated on its own and added to the inner ListView, so the summary
		// scrolls with the ranking rows. The header fields below are looked up in headLayout, the
		// view that holds them.
		LinearLayout headLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_sign_head, null);
		rankingListView.getRefreshableView().addHeaderView(headLayout);

		signTextView = (TextView) headLayout.findViewById(R.id.sign_head_sign_textview);
		totalTextView = (TextView) headLayout.findViewById(R.id.sign_head_total_textview);
		rewardTextView = (TextView) headLayout.findViewById(R.id.sign_head_reward_textview);
		peopleTextView = (TextView) headLayout.findViewById(R.id.sign_head_people_textview);

		avatarImageView = (SelectableRoundedImageView) headLayout.findViewById(R.id.sign_head_avatar_imageview);
		nameTextView = (TextView) headLayout.findViewById(R.id.sign_head_name_textview);
		signButton = (Button) headLayout.findViewById(R.id.sign_head_sign_button);

		signImageView = (ImageView) headLayout.findViewById(R.id.sign_head_sign_imageview);

		// Builds the avatar display options. The female avatar drawable is shown while loading,
		// for an empty URI and on failure, and images are cached in memory and on disk.
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.showImageOnLoading(R.drawable.avatar_female);
		options.showImageForEmptyUri(R.drawable.avatar_female);
		options.showImageOnFail(R.drawable.avatar_female);
		options.resetViewBeforeLoading(true);
		options.cacheInMemory(true);
		options.cacheOnDisk(true);
		options.considerExifParams(true);
		options.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		options.delayBeforeLoading(0);
		options.resetViewBeforeLoading(true);
		options.displayer(new FadeInBitmapDisplayer(0));
		ImageLoader.getInstance().displayImage(ttzApplication.getUserInfo().getAvatar(), avatarImageView, options.build());

		nameTextView.setText(ttzApplication.getUserInfo().getNickname());

		signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postSign();
			}
		});

		// setAdapter runs first so the list already has an adapter over the empty rankingList
		// before any network response arrives.
		setAdapter();
		getTaskInfo();
	}

	/**
	 * Fetches the user's task detail, fills the header counters and switches between the sign
	 * button and the signed image. On a successful HTTP response it goes on to getRanking, even
	 * when errno is non-zero or parsing throws. A failed request stops the chain there.
	 */
	public void getTaskInfo() {
		HRProgressDialog.createDialog(mActivity).show();
		HTTPRequest httpRequest = new HTTPRequest();
		httpRequest.setHttpReq("1", "id", 10000);
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The Authorization header is sent only when the stored token is non-empty.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
		asyncHttpClient.get("https://api.example/v3/tasks/detail", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				HRProgressDialog.Dismiss();
				CommonUtil.HRLog(response.toString());
				if (response.optInt("errno") == 0) {
					try {
						// The payload is nested: result is a JSON object whose data field holds
						// the task detail. optString returns an empty string for a missing key, so
						// the JSONObject constructor throws and control lands in the catch below.
						JSONObject responseObject = new JSONObject(response.optString("result"));
						if (responseObject instanceof JSONObject) {
							JSONObject dataObject = new JSONObject(responseObject.optString("data"));
							if (dataObject instanceof JSONObject) {
								TaskInfo taskInfo = new TaskInfo();
								taskInfo.setParseResponse(dataObject);

								signTextView.setText(taskInfo.getDays());
								totalTextView.setText(taskInfo.getTotalMyTaskIntegral().getCounts());
								rewardTextView.setText(taskInfo.getTotalMyTaskIntegral().getAmount());
								peopleTextView.setText(taskInfo.getTodayTaskIntegral().getCounts());

								// A true getDone hides the button and shows the signed image, so
								// the header offers no second sign-in. A false value does the
								// reverse.
								if (taskInfo.getDone()) {
									signButton.setVisibility(View.GONE);
									signImageView.setVisibility(View.VISIBLE);
								} else {
									signButton.setVisibility(View.VISIBLE);
									signImageView.setVisibility(View.GONE);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// This call sits outside the errno check, so the ranking loads even if the task
				// detail could not be read.
				getRanking();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				HRProgressDialog.Dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Text (non-JSON) failures are routed to the JSON failure overload with a null
				// body, so the dialog is dismissed the same way in both cases.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	/**
	 * Fetches the ranking array and numbers the entries by their order in the response. It then
	 * replaces the contents of rankingList, and setAdapter redraws the rows.
	 */
	public void getRanking() {
		HRProgressDialog.createDialog(mActivity).show();
		HTTPRequest httpRequest = new HTTPRequest();
		httpRequest.setHttpReq("1", "id", 10000);
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
		asyncHttpClient.get("https://api.example/v3/tasks/ranking", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				HRProgressDialog.Dismiss();
				CommonUtil.HRLog(response.toString());
				if (response.optInt("errno") == 0) {
					try {
						JSONObject responseObject = new JSONObject(response.optString("result"));
						if (responseObject instanceof JSONObject) {
							JSONArray dataArray = new JSONArray(responseObject.optString("data"));
							if (dataArray instanceof JSONArray) {
								List<RankingInfo> rankingTempList = new ArrayList<RankingInfo>();
								for (int i = 0; i < dataArray.length(); i++) {
									JSONObject dataObject = new JSONObject(dataArray.optString(i));
									if (dataObject instanceof JSONObject) {
										RankingInfo rankingInfo = new RankingInfo();
										rankingInfo.setParseResponse(dataObject);
										// The rank is the 1-based index in the response array, not
										// a field from the server. For example, the third element
										// gets ranking 3.
										rankingInfo.setRanking(i + 1);
										rankingTempList.add(rankingInfo);
									}
								}

								// Entries are parsed into a temporary list first. A parse
								// exception partway through therefore leaves rankingList with its
								// previous contents rather than a partial list. Using clear and
								// addAll keeps the same instance the adapter holds.
								rankingList.clear();
								rankingList.addAll(rankingTempList);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Runs after both a successful errno and an errno error, so the list is redrawn
				// with whatever rankingList now holds.
				setAdapter();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				HRProgressDialog.Dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	/**
	 * Posts the sign-in with the user's uuid and the same id parameter the reads use. On errno 0
	 * it shows a toast and reloads through getTaskInfo, which in turn refreshes the ranking. A
	 * non-zero errno only dismisses the dialog, with no message.
	 */
	public void postSign() {
		HRProgressDialog.createDialog(mActivity).show();
		HTTPRequest httpRequest = new HTTPRequest();
		httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
		httpRequest.setHttpReq("1", "id", 10000);
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
		asyncHttpClient.post("https://api.example/v3/tasks/execute", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				HRProgressDialog.Dismiss();
				CommonUtil.HRLog(response.toString());
				if (response.optInt("errno") == 0) {
					CommonUtil.showToast(mActivity, "签到成功");
					getTaskInfo();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				HRProgressDialog.Dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	/**
	 * Creates the adapter on the first call and reuses it afterward. Later calls only notify it,
	 * which relies on rankingList having been changed in place.
	 */
	private void setAdapter() {
		if (rankingAdapter == null) {
			rankingAdapter = new RankingAdapter(rankingList);
			rankingListView.setAdapter(rankingAdapter);
		} else {
			rankingAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads rows straight from the list passed in, which here is the activity's rankingList.
	 */
	private class RankingAdapter extends BaseAdapter {

		private List<RankingInfo> list;

		public RankingAdapter(List<RankingInfo> list) {
			super();
			// A null list is replaced with an empty one so getCount does not throw on a null list.
			// In that case the adapter no longer shares the activity's list.
			this.list = list == null ? new ArrayList<RankingInfo>() : list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public RankingInfo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so the same entry can get a different id after a reload reorders
			// the ranking.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row inflates the item layout and caches its child views in a ViewHolder. A
			// recycled row takes its holder from the tag, which setTag below stores on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_sign_item, null);
				viewHolder = new ViewHolder();

				viewHolder.avatar_imageview = (SelectableRoundedImageView) convertView.findViewById(R.id.sign_item_avatar_imageview);
				viewHolder.name_textview = (TextView) convertView.findViewById(R.id.sign_item_name_textview);
				viewHolder.day_textview = (TextView) convertView.findViewById(R.id.sign_item_day_textview);
				viewHolder.reward_textview = (TextView) convertView.findViewById(R.id.sign_item_reward_textview);
				viewHolder.ranking_textview = (TextView) convertView.findViewById(R.id.sign_item_ranking_textview);
				viewHolder.ranking_layout = (LinearLayout) convertView.findViewById(R.id.sign_item_ranking_layout);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			convertView.setTag(viewHolder);
			convertView.setClickable(true);
			// Rows swallow clicks without doing anything
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			// Builds the same avatar options as the header, once for each row on every getView
			// call.
			DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
			options.showImageOnLoading(R.drawable.avatar_female);
			options.showImageForEmptyUri(R.drawable.avatar_female);
			options.showImageOnFail(R.drawable.avatar_female);
			options.resetViewBeforeLoading(true);
			options.cacheInMemory(true);
			options.cacheOnDisk(true);
			options.considerExifParams(true);
			options.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
			options.bitmapConfig(Bitmap.Config.RGB_565);
			options.delayBeforeLoading(0);
			options.resetViewBeforeLoading(true);
			options.displayer(new FadeInBitmapDisplayer(0));
			ImageLoader.getInstance().displayImage(getItem(position).getAvatar(), viewHolder.avatar_imageview, options.build());

			viewHolder.name_textview.setText(getItem(position).getNickname());
			// The sign-in count is wrapped in a font tag and parsed with Html.fromHtml, so only
			// the number is colored. A count of 5 shows "5" in that color between the fixed label
			// texts.
			String contrastString = "已签到：<font color='#EC7090'>" + getItem(position).getCounts() + "</font> 天";
			viewHolder.day_textview.setText(Html.fromHtml(contrastString));
            // The amount is shown as given, with a plus sign before it: an amount of 0.5 displays
            // as +0.5 followed by the yuan character.
            viewHolder.reward_textview.setText("+" + getItem(position).getAmount() + "元");

			// Ranks 1 to 3 each get their own background drawable. Any other rank, 4 and above
			// included, uses the plain ranking background.
			if (getItem(position).getRanking() == 1) {
				viewHolder.ranking_layout.setBackgroundResource(R.drawable.ranking_1);
			} else if (getItem(position).getRanking() == 2) {
				viewHolder.ranking_layout.setBackgroundResource(R.drawable.ranking_2);
			} else if (getItem(position).getRanking() == 3) {
				viewHolder.ranking_layout.setBackgroundResource(R.drawable.ranking_3);
			} else {
				viewHolder.ranking_layout.setBackgroundResource(R.drawable.ranking);
			}

			// Concatenating with an empty string turns the int rank into text. Without it, setText
			// would receive an int and treat it as a string resource id.
			viewHolder.ranking_textview.setText("" + getItem(position).getRanking());

			return convertView;
		}

		/**
		 * Caches a row's child views so recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder {

			private SelectableRoundedImageView avatar_imageview;
			private TextView name_textview;
			private TextView day_textview;
			private TextView reward_textview;
			private TextView ranking_textview;
			private LinearLayout ranking_layout;
		}
	}
}
