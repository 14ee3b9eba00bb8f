/*
 * Shows the user's account page: avatar, level badge, unread-message dot, total and today's
 * profit, balance, a row of video banners, and buttons that open feature screens. Whenever the
 * fragment becomes visible, getUserInfo starts a chain of requests: member info, an optional alias
 * sync, announcements, today's profit, then video banners. Each step stores its result in fields
 * and calls initWithMyInfo, which redraws everything from the application's UserInfo plus those
 * fields. Buttons that need an account send a logged-out user (uid 0) to login with a request
 * code. onActivityResult then redraws and opens the screen that was asked for.
 */
package com.mitavik.taotaozhuan.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mitavik.taotaozhuan.Activity.Ad.AdActivity;
import com.mitavik.taotaozhuan.Activity.Ad.SignActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteRuleActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Main.ActivityActivity;
import com.mitavik.taotaozhuan.Activity.Main.GoodsInfoActivity;
import com.mitavik.taotaozhuan.Activity.Main.MainActivity;
import com.mitavik.taotaozhuan.Activity.Main.ManActivity;
import com.mitavik.taotaozhuan.Activity.Main.QuanActivity;
import com.mitavik.taotaozhuan.Activity.Main.SaleActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Activity.Main.WomanActivity;
import com.mitavik.taotaozhuan.Activity.Market.MarketActivity;
import com.mitavik.taotaozhuan.Activity.My.FavorActivity;
import com.mitavik.taotaozhuan.Activity.My.HistoryActivity;
import com.mitavik.taotaozhuan.Activity.My.MessageActivity;
import com.mitavik.taotaozhuan.Activity.My.MyInfoActivity;
import com.mitavik.taotaozhuan.Activity.My.SetActivity;
import com.mitavik.taotaozhuan.Activity.Profit.ProfitActivity;
import com.mitavik.taotaozhuan.Activity.Profit.WithdrawActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowFreeActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowListActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRAlertCallback;
import com.mitavik.taotaozhuan.Common.HR.HRAlertDialog;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.BannerInfo;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.Model.MessageInfo;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.NumberScrollTextView;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFragment extends Fragment implements OnClickListener {

	/**
	 * Inflated once and reused across view recreations, so widget references and the running
	 * vip-box animation survive.
	 */
	private View rootView;
	private Activity mActivity;

	private SelectableRoundedImageView avatarImageView;
	private ImageView levelImageView;

	private ImageView messageButton;
	private ImageView unreadImageView;

	private LinearLayout signButton;
	private LinearLayout showFreeButton;
	private LinearLayout bankButton;
	private LinearLayout challengeButton;
	private LinearLayout inviteButton;

	private NumberScrollTextView totalProfitTextView;
	private TextView todayProfitTextView;
	private TextView balanceTextView;

	private LinearLayout vipButton;
	private ImageView vipboxImageView;

	private LinearLayout profitButton;
	private LinearLayout withdrawButton;

	private LinearLayout videoLayout;

	private LinearLayout showButton;
	private LinearLayout favorButton;
	private LinearLayout historyButton;
	private LinearLayout serviceButton;
	private LinearLayout setButton;

	private SharedPreferencesUtil sharedPreferencesUtil;
	private TtzApplication ttzApplication;

	/**
	 * Count of announcements with getRead() equal to 1. getUserInfo resets it to 0 and getMessage
	 * adds to it. initWithMyInfo shows the unread dot only while it is above 0.
	 */
	private int unread = 0;
	/**
	 * Today's profit text shown as is by initWithMyInfo. getPrifit resets it to "0.000" before
	 * each request, so a failed request leaves the zero text rather than a stale figure.
	 */
	private String profit = "0.000";

	/**
	 * Filled by getMessage only for counting; this class never reads the entries back.
	 */
	private List<MessageInfo> messageList;

	/**
	 * Banner items for the video row. getVideoBanner replaces the contents, and initWithMyInfo
	 * rebuilds one thumbnail view per entry on every redraw.
	 */
	private List<BannerInfo> videoList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the cached view instead of inflating again, so state set in init is kept.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_my, container, false);
		}
		// A view may have only one parent, and adding a view that still has one throws
		// IllegalStateException. Detaching the cached view from its previous container lets the
		// framework attach it again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// From Android N on, replaces the VM policy with one built from an empty builder, which
		// turns on no detections.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}

		mActivity = getActivity();

		// Runs after mActivity is set, because init and everything it reaches use mActivity for
		// intents, inflation and display metrics.
		init();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			getUserInfo();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			getUserInfo();
		}
	}

	/**
	 * Binds widgets and click handlers, starts the vip-box animation, and draws the first state
	 * from whatever UserInfo the application already holds. The network refresh comes later from
	 * onResume/onHiddenChanged.
	 */
	private void init() {
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
		ttzApplication = TtzApplication.getInstance();

		messageList = new ArrayList<>();

		avatarImageView = (SelectableRoundedImageView) rootView.findViewById(R.id.my_avatar_imageview);
		levelImageView = (ImageView) rootView.findViewById(R.id.my_level_imageview);
		messageButton = (ImageView) rootView.findViewById(R.id.my_message_button);
		unreadImageView = (ImageView) rootView.findViewById(R.id.my_message_unread_imageview);

		signButton = (LinearLayout) rootView.findViewById(R.id.my_sign_button);
		showFreeButton = (LinearLayout) rootView.findViewById(R.id.my_show_free_button);
		bankButton = (LinearLayout) rootView.findViewById(R.id.my_bank_button);
		challengeButton = (LinearLayout) rootView.findViewById(R.id.my_challenge_button);
		inviteButton = (LinearLayout) rootView.findViewById(R.id.my_invite_button);
		totalProfitTextView = (NumberScrollTextView) rootView.findViewById(R.id.my_total_profit_textview);
		todayProfitTextView = (TextView) rootView.findViewById(R.id.my_today_profit_textview);
		balanceTextView = (TextView) rootView.findViewById(R.id.my_balance_textview);

		vipButton = (LinearLayout) rootView.findViewById(R.id.my_vip_button);
		vipboxImageView = (ImageView) rootView.findViewById(R.id.my_vip_box_imageview);
		// Swings the box between -25 and +25 degrees about a pivot at 45% of its width and height.
		// Each sweep takes 1000 ms, and INFINITE with REVERSE makes it rock back and forth without
		// end.
		RotateAnimation animation = new RotateAnimation(-25, 25, RotateAnimation.RELATIVE_TO_SELF, 0.45f,
				RotateAnimation.RELATIVE_TO_SELF, 0.45f);
		animation.setDuration(1000);
		animation.setFillAfter(false);
		animation.setRepeatCount(RotateAnimation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		vipboxImageView.startAnimation(animation);

		profitButton = (LinearLayout) rootView.findViewById(R.id.my_profit_button);
		withdrawButton = (LinearLayout) rootView.findViewById(R.id.my_withdraw_button);

		videoLayout = (LinearLayout) rootView.findViewById(R.id.my_video_layout);
		showButton = (LinearLayout) rootView.findViewById(R.id.my_show_button);

		favorButton = (LinearLayout) rootView.findViewById(R.id.my_favor_button);
		historyButton = (LinearLayout) rootView.findViewById(R.id.my_history_button);
		serviceButton = (LinearLayout) rootView.findViewById(R.id.my_service_button);

		setButton = (LinearLayout) rootView.findViewById(R.id.my_set_button);
		// Gets its own listener instead of going through onClick(this), but follows the same rule:
		// logged out goes to login with INTENT_LOGIN_PROFIT, logged in opens the profit screen.
		totalProfitTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ttzApplication.getUserInfo().getUid() == 0) {
					Intent loginIntent = new Intent(mActivity, LoginActivity.class);
					startActivityForResult(loginIntent, INTENT_LOGIN_PROFIT);
					return;
				}
				Intent intent = new Intent(mActivity, ProfitActivity.class);
				startActivity(intent);
			}
		});
		avatarImageView.setOnClickListener(this);
		messageButton.setOnClickListener(this);

		signButton.setOnClickListener(this);
		showFreeButton.setOnClickListener(this);
		bankButton.setOnClickListener(this);
		challengeButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);

		vipButton.setOnClickListener(this);
		profitButton.setOnClickListener(this);
		withdrawButton.setOnClickListener(this);

		showButton.setOnClickListener(this);

		favorButton.setOnClickListener(this);
		historyButton.setOnClickListener(this);
		serviceButton.setOnClickListener(this);

		setButton.setOnClickListener(this);

		videoList = new ArrayList<>();

		initWithMyInfo();
	}

	/**
	 * Redraws the whole page from ttzApplication's UserInfo plus the unread, profit and videoList
	 * fields. It is called after every step of the request chain, so it must be cheap to repeat
	 * and leave no leftover state. A uid of 0 selects the logged-out view.
	 */
	private void initWithMyInfo() {
		if (ttzApplication.getUserInfo().getUid() == 0) {
			// getSex() equal to 1 keeps the male placeholder. Any other value, including 0, picks
			// the female one.
			int avatarId = R.drawable.avatar_male;
			if (ttzApplication.getUserInfo().getSex() != 1) {
				avatarId = R.drawable.avatar_female;
			}
			DisplayImageOptions.Builder builder = null;
			// 加載頭像图
			builder = new DisplayImageOptions.Builder();
			// The same drawable is used for loading, empty URI and failure, so the user always
			// sees the sex-based placeholder until a real avatar arrives.
			builder.showImageOnLoading(avatarId);
			builder.showImageForEmptyUri(avatarId);
			builder.showImageOnFail(avatarId);
			builder.resetViewBeforeLoading(true);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.considerExifParams(true);
			builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			builder.delayBeforeLoading(0);
			builder.resetViewBeforeLoading(true);
			builder.displayer(new FadeInBitmapDisplayer(0));
			// The URI is empty here, so the loader shows the empty-URI drawable set above, and any
			// avatar from an earlier login is replaced.
			ImageLoader.getInstance().displayImage("", avatarImageView, builder.build());

			totalProfitTextView.setText("0.000");
			todayProfitTextView.setText("0.000");
			balanceTextView.setText("0.000");

			// Resetting lastProfit means the next login animates the total profit again from 0.
			lastProfit = 0;

			levelImageView.setImageResource(R.drawable.my_level_1_icon);

			unreadImageView.setVisibility(View.INVISIBLE);

		} else {
			int avatarId = R.drawable.avatar_male;
			if (ttzApplication.getUserInfo().getSex() != 1) {
				avatarId = R.drawable.avatar_female;
			}
			DisplayImageOptions.Builder builder = null;
			// 加載頭像图
			builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(avatarId);
			builder.showImageForEmptyUri(avatarId);
			builder.showImageOnFail(avatarId);
			builder.resetViewBeforeLoading(true);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.considerExifParams(true);
			builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			builder.delayBeforeLoading(0);
			builder.resetViewBeforeLoading(true);
			builder.displayer(new FadeInBitmapDisplayer(0));

			// getLoadingUriForView gives the URI the loader last bound to this view. The image is
			// requested again only when nothing is bound, or when the bound URI does not contain
			// the current avatar string. This avoids the repeated redraws blanking the view each
			// time through resetViewBeforeLoading.
			if (ImageLoader.getInstance().getLoadingUriForView(avatarImageView) == null) {
				ImageLoader.getInstance().displayImage(ttzApplication.getUserInfo().getAvatar(), avatarImageView,
						builder.build());
			} else {
				String loadingUrl = ImageLoader.getInstance().getLoadingUriForView(avatarImageView);
				if (loadingUrl.indexOf(ttzApplication.getUserInfo().getAvatar()) == -1) {
					ImageLoader.getInstance().displayImage(ttzApplication.getUserInfo().getAvatar(), avatarImageView,
							builder.build());
				}
			}

			// getTbalance() must parse as a float. Otherwise NumberFormatException is thrown out
			// of this method and out of the network callback that called it.
			thisProfit = Float.parseFloat(ttzApplication.getUserInfo().getTbalance());
			// The counter animates only when the total has risen above the last animated value.
			// Example: lastProfit 0 and tbalance "12.5" run a 1000 ms roll from 0 to 12.5 and set
			// lastProfit to 12.5. A later refresh still at "12.5" only sets the numbers without
			// start().
			if (thisProfit > lastProfit) {
				totalProfitTextView.setFromAndEndNumber(0, Float.parseFloat(ttzApplication.getUserInfo().getTbalance()));
				totalProfitTextView.setDuration(1000);
				totalProfitTextView.start();
				lastProfit = thisProfit;
			} else {
				totalProfitTextView.setFromAndEndNumber(0, Float.parseFloat(ttzApplication.getUserInfo().getTbalance()));
			}

			todayProfitTextView.setText(profit);
			balanceTextView.setText(ttzApplication.getUserInfo().getBalance());

			// Levels 1 to 6 map to their icons. Any other value leaves whatever icon the view
			// already shows.
			switch (ttzApplication.getUserInfo().getLevel()) {
			case 1:
				levelImageView.setImageResource(R.drawable.my_level_1_icon);
				break;
			case 2:
				levelImageView.setImageResource(R.drawable.my_level_2_icon);
				break;
			case 3:
				levelImageView.setImageResource(R.drawable.my_level_3_icon);
				break;
			case 4:
				levelImageView.setImageResource(R.drawable.my_level_4_icon);
				break;
			case 5:
				levelImageView.setImageResource(R.drawable.my_level_5_icon);
				break;
			case 6:
				levelImageView.setImageResource(R.drawable.my_level_6_icon);
				break;
			}

			if (unread > 0) {
				unreadImageView.setVisibility(View.VISIBLE);
			} else {
				unreadImageView.setVisibility(View.INVISIBLE);
			}

			// Rebuilds the video row from scratch on every redraw, so items never pile up across
			// the repeated calls in the request chain.
			videoLayout.removeAllViews();
			if (videoList.size() > 0) {
				for (final BannerInfo bannerInfo : videoList) {
					// Inflated with a null parent, so the XML root's layout params are not
					// applied. The thumbnail size is set in code below.
					LinearLayout videoItemLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.fragment_my_video_item, null);
					ImageView thumbImageView = (ImageView) videoItemLayout.findViewById(R.id.my_video_item_thumb_imageview);
					float scale = mActivity.getResources().getDisplayMetrics().density;
					int leftRightPadding = (int) (4 * scale);
					// Three thumbnails share the screen width minus four gaps of 4 dp. Example: a
					// 1080 px screen at density 3 gives gaps of 12 px, so (1080 - 48) / 3 = 344 px
					// wide. Dividing 344 by the constant gives 248 px high after truncation.
					int bannerWidth = (mActivity.getResources().getDisplayMetrics().widthPixels - leftRightPadding * 4) / 3;
					int bannerHeight = (int) (bannerWidth / 1.3846153846153846);
					ViewGroup.LayoutParams layoutParams = thumbImageView.getLayoutParams();
					layoutParams.width = bannerWidth;
					layoutParams.height = bannerHeight;
					thumbImageView.setLayoutParams(layoutParams);
					ImageLoader.getInstance().displayImage(bannerInfo.getThumb(), thumbImageView);
					TextView textView = (TextView) videoItemLayout.findViewById(R.id.my_video_item_textview);
					textView.setText(bannerInfo.getTitle());
					videoItemLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The final loop variable is captured, so each item opens its own
							// banner through getBannerInfo.
							getBannerInfo(bannerInfo);
						}
					});
					videoLayout.addView(videoItemLayout);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.my_avatar_imageview:
		// Shares the avatar branch. No listener for this id is registered in init, so it fires
		// only if something else wires it up.
		case R.id.my_info_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_INFO);
				return;
			}
			Intent infoIntent = new Intent(mActivity, MyInfoActivity.class);
			startActivity(infoIntent);
			break;
		case R.id.my_message_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_MESSAGE);
				return;
			}
			Intent messageIntent = new Intent(mActivity, MessageActivity.class);
			startActivity(messageIntent);
			break;

		case R.id.my_sign_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_SIGN);
				return;
			}
			Intent signIntent = new Intent(mActivity, SignActivity.class);
			startActivity(signIntent);
			break;
		case R.id.my_show_free_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_SHOW_FREE);
				return;
			}
			Intent sFreeIntent = new Intent(mActivity, ShowFreeActivity.class);
			startActivity(sFreeIntent);
			break;
		case R.id.my_bank_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_BANK);
				return;
			}
			Intent bankIntent = new Intent(mActivity, BankActivity.class);
			startActivity(bankIntent);
			break;
		case R.id.my_challenge_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_CHALLENGE);
				return;
			}
			Intent challengeIntent = new Intent(mActivity, ChallengeActivity.class);
			startActivity(challengeIntent);
			break;
		case R.id.my_invite_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_INVITE);
				return;
			}
			Intent inviteIntent = new Intent(mActivity, InviteActivity.class);
			startActivity(inviteIntent);
			break;

		// The vip button opens InviteRuleActivity and uses its own request code, so a login
		// started here resumes into that screen.
		case R.id.my_vip_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_INVITE_RULE);
				return;
			}
			Intent vipIntent = new Intent(mActivity, InviteRuleActivity.class);
			startActivity(vipIntent);
			break;
		case R.id.my_profit_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_PROFIT);
				return;
			}
			Intent profitIntent = new Intent(mActivity, ProfitActivity.class);
			startActivity(profitIntent);
			break;
		case R.id.my_withdraw_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_WITHDRAW);
				return;
			}
			Intent withdrawIntent = new Intent(mActivity, WithdrawActivity.class);
			startActivity(withdrawIntent);
			break;

		case R.id.my_show_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_SHOW);
				return;
			}
			Intent showIntent = new Intent(mActivity, ShowListActivity.class);
			startActivity(showIntent);
			break;

		case R.id.my_favor_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_FAVOR);
				return;
			}
			Intent favorIntent = new Intent(mActivity, FavorActivity.class);
			startActivity(favorIntent);
			break;
		case R.id.my_history_button:
			if (ttzApplication.getUserInfo().getUid() == 0) {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, INTENT_LOGIN_HISTORY);
				return;
			}
			Intent historyIntent = new Intent(mActivity, HistoryActivity.class);
			startActivity(historyIntent);
			break;
		// Needs no login. Asks first, then opens a chat through a custom URI scheme built from the
		// number returned by getQQ().
		case R.id.my_service_button:
			final HRAlertDialog serviceDialog = new HRAlertDialog();
			serviceDialog.setAlertCallback(new HRAlertCallback() {
				@Override
				public void alertConfirm() {
					// If no installed app handles the URI, startActivity throws. The catch turns
					// that into a toast instead of a crash.
					try {
						String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + sharedPreferencesUtil.getQQ()
								+ "&version=1&src_type=web";
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
						CommonUtil.showToast(mActivity, "请安装最新版本QQ");
					}
				}

				@Override
				public void alertCancel() {

				}
			});
			serviceDialog.show(mActivity, "温馨提示", "是否打开QQ联系客服", "否", "是");
			break;
		// Settings opens without any login check.
		case R.id.my_set_button:
			Intent setIntent = new Intent(mActivity, SetActivity.class);
			startActivity(setIntent);
			break;
		}
	}

	/**
	 * Opens the target a banner describes. Type 1 with a URL containing "http" (which also matches
	 * https) opens the web screen. Type 1 without it is treated as a keyword naming an in-app
	 * screen, and an unknown keyword does nothing. Type 2 opens an activity page by id. Type 3
	 * fetches a product first through getGoodsInfo. Any other type does nothing.
	 */
	public void getBannerInfo(BannerInfo bannerInfo) {
		if (bannerInfo.getType() == 1) {
			if (!bannerInfo.getUrl().contains("http")) {
				if (bannerInfo.getUrl().equals("money")) {
					Intent intent = new Intent(mActivity, AdActivity.class);
					startActivity(intent);
				} else if (bannerInfo.getUrl().equals("invite")) {
					// Only the invite, challenge, bank, show and show_free keywords require login.
					// Each one reuses the request code of the matching button so onActivityResult
					// can continue after login.
					if (ttzApplication.getUserInfo().getUid() == 0) {
						Intent loginIntent = new Intent(mActivity, LoginActivity.class);
						startActivityForResult(loginIntent, INTENT_LOGIN_INVITE);
						return;
					}
					Intent inviteIntent = new Intent(mActivity, InviteActivity.class);
					startActivity(inviteIntent);
				} else if (bannerInfo.getUrl().equals("jiu")) {
					Intent intent = new Intent(mActivity, QuanActivity.class);
					startActivity(intent);
				} else if (bannerInfo.getUrl().equals("challenge")) {
					if (ttzApplication.getUserInfo().getUid() == 0) {
						Intent loginIntent = new Intent(mActivity, LoginActivity.class);
						startActivityForResult(loginIntent, INTENT_LOGIN_CHALLENGE);
						return;
					}
					Intent intent = new Intent(mActivity, ChallengeActivity.class);
					startActivity(intent);
				} else if (bannerInfo.getUrl().equals("sale")) {
					Intent intent = new Intent(mActivity, SaleActivity.class);
					startActivity(intent);
				} else if (bannerInfo.getUrl().equals("market")) {
					Intent intent = new Intent(mActivity, MarketActivity.class);
					startActivity(intent);
				} else if (bannerInfo.getUrl().equals("woman")) {
					Intent intent = new Intent(mActivity, WomanActivity.class);
					startActivity(intent);
				} else if (bannerInfo.getUrl().equals("man")) {
					Intent intent = new Intent(mActivity, ManActivity.class);
					startActivity(intent);
				} else if (bannerInfo.getUrl().equals("bank")) {
					if (ttzApplication.getUserInfo().getUid() == 0) {
						Intent loginIntent = new Intent(mActivity, LoginActivity.class);
						startActivityForResult(loginIntent, INTENT_LOGIN_BANK);
						return;
					}
					Intent intent = new Intent(mActivity, BankActivity.class);
					startActivity(intent);
				} else if (bannerInfo.getUrl().equals("show")) {
					if (ttzApplication.getUserInfo().getUid() == 0) {
						Intent loginIntent = new Intent(mActivity, LoginActivity.class);
						startActivityForResult(loginIntent, INTENT_LOGIN_SHOW);
						return;
					}
					Intent intent = new Intent(mActivity, ShowActivity.class);
					startActivity(intent);
				} else if (bannerInfo.getUrl().equals("show_free")) {
					if (ttzApplication.getUserInfo().getUid() == 0) {
						Intent loginIntent = new Intent(mActivity, LoginActivity.class);
						startActivityForResult(loginIntent, INTENT_LOGIN_SHOW_FREE);
						return;
					}
					Intent intent = new Intent(mActivity, ShowFreeActivity.class);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(mActivity, WebActivity.class);
				intent.putExtra("url", bannerInfo.getUrl());
				intent.putExtra("title", bannerInfo.getTitle());
				startActivity(intent);
			}
		} else if (bannerInfo.getType() == 2) {
			Intent intent = new Intent(mActivity, ActivityActivity.class);
			intent.putExtra("activityId", bannerInfo.getActivityId());
			intent.putExtra("title", bannerInfo.getTitle());
			startActivity(intent);
		} else if (bannerInfo.getType() == 3) {
			// Does not navigate at once. getGoodsInfo opens the detail screen only after its
			// request succeeds.
			getGoodsInfo(bannerInfo.getProductId(), bannerInfo.getRegimentation());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			initWithMyInfo();
			switch (requestCode) {
			case INTENT_LOGIN_INFO:
				Intent infoIntent = new Intent(mActivity, MyInfoActivity.class);
				startActivity(infoIntent);
				break;
			case INTENT_LOGIN_MESSAGE:
				Intent messageIntent = new Intent(mActivity, MessageActivity.class);
				startActivity(messageIntent);
				break;

			case INTENT_LOGIN_SIGN:
				Intent signIntent = new Intent(mActivity, SignActivity.class);
				startActivity(signIntent);
				break;
			case INTENT_LOGIN_SHOW_FREE:
				Intent sFreeIntent = new Intent(mActivity, ShowFreeActivity.class);
				startActivity(sFreeIntent);
				break;
			case INTENT_LOGIN_BANK:
				Intent bankIntent = new Intent(mActivity, BankActivity.class);
				startActivity(bankIntent);
				break;
			case INTENT_LOGIN_CHALLENGE:
				Intent challengeIntent = new Intent(mActivity, ChallengeActivity.class);
				startActivity(challengeIntent);
				break;
			case INTENT_LOGIN_INVITE:
				Intent inviteIntent = new Intent(mActivity, InviteActivity.class);
				startActivity(inviteIntent);
				break;
			case INTENT_LOGIN_INVITE_RULE:
				Intent vipIntent = new Intent(mActivity, InviteRuleActivity.class);
				startActivity(vipIntent);
				break;
			case INTENT_LOGIN_PROFIT:
				Intent profitIntent = new Intent(mActivity, ProfitActivity.class);
				startActivity(profitIntent);
				break;
			case INTENT_LOGIN_WITHDRAW:
				Intent withdrawIntent = new Intent(mActivity, WithdrawActivity.class);
				startActivity(withdrawIntent);
				break;
			case INTENT_LOGIN_SHOW:
				Intent showIntent = new Intent(mActivity, ShowListActivity.class);
				startActivity(showIntent);
				break;
			case INTENT_LOGIN_FAVOR:
				Intent favorIntent = new Intent(mActivity, FavorActivity.class);
				startActivity(favorIntent);
				break;
			case INTENT_LOGIN_HISTORY:
				Intent historyIntent = new Intent(mActivity, HistoryActivity.class);
				startActivity(historyIntent);
				break;
			}
		}
	}

	/**
	 * Starts the refresh chain. When logged in it fetches member info, replaces the application's
	 * UserInfo, and continues to getMessage, or to setAlias first when the alias differs. When
	 * logged out it redraws the empty state and calls home() on the hosting activity, so this
	 * fragment assumes it is hosted by MainActivity.
	 */
	private void getUserInfo() {
		// Reset here, not in getMessage, because getMessage adds to these on top of whatever is
		// already there.
		unread = 0;
		messageList.clear();

		if (ttzApplication.getUserInfo().getUid() > 0) {

			HTTPRequest httpRequest = new HTTPRequest();
			httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);

			String url = "https://api.example/v3/member/info";
			AsyncHttpClient client = new AsyncHttpClient();

			// The Authorization header is added only for a non-empty token, and getToken() must
			// not be null because length() is called on it. The same pattern repeats in every
			// request below.
			if (ttzApplication.getUserInfo().getToken().length() > 0)
				client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());

			client.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					CommonUtil.HRLog(response.toString());
					if (response.optInt("errno") == 0) {
						try {
							JSONObject result = new JSONObject(response.optString("result"));
							if (result instanceof JSONObject) {
								JSONObject data = new JSONObject(result.optString("data"));
								if (data instanceof JSONObject) {
									// Stores the raw data JSON so the user survives a restart,
									// then rebuilds UserInfo from the same object.
									sharedPreferencesUtil.setUser(result.optString("data"));
									UserInfo userInfo = new UserInfo();
									userInfo.setParseResponse(data);
									ttzApplication.setUserInfo(userInfo);

									// 本地别名与服务器不一致时更新别名
									if (!sharedPreferencesUtil.getAlias().equals(ttzApplication.getUserInfo().getAlias())
											&& sharedPreferencesUtil.getAlias().length() > 0) {
										setAlias();
										return;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Any non-zero errno is treated as a lost session. The stored user is
						// cleared and an empty UserInfo installed, so the redraw shows the
						// logged-out state.
						sharedPreferencesUtil.setUser("");
						ttzApplication.setUserInfo(new UserInfo());
					}
					initWithMyInfo();
					// Checked again because the errno branch above may have just logged the user
					// out.
					if (ttzApplication.getUserInfo().getUid() > 0) {
						getMessage();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
			});
		} else {
			initWithMyInfo();

			((MainActivity) getActivity()).home();
		}
	}

	/**
	 * Pushes the locally stored alias to the server, then continues the chain with getMessage
	 * whether the call succeeds or fails.
	 */
	private void setAlias() {
		HTTPRequest httpRequest = new HTTPRequest();
		httpRequest.setHttpReq(sharedPreferencesUtil.getAlias(), "alias", 10000);
		String url = "https://api.example/v3/member/" + ttzApplication.getUserInfo().getUuid() + "/edit";
		AsyncHttpClient client = new AsyncHttpClient();

		if (ttzApplication.getUserInfo().getToken().length() > 0)
			client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());

		client.put(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				CommonUtil.HRLog(response.toString());
				if (response.optInt("errno") == 0) {
					try {
						JSONObject result = new JSONObject(response.optString("result"));
						if (result instanceof JSONObject) {
							JSONObject data = new JSONObject(result.optString("data"));
							if (data instanceof JSONObject) {
								// Adds the current token to the returned data under "auth" before
								// saving, so the stored JSON carries the token along with the
								// updated fields.
								data.put("auth", ttzApplication.getUserInfo().getToken());
								sharedPreferencesUtil.setUser(data.toString());
								UserInfo userInfo = new UserInfo();
								userInfo.setParseResponse(data);
								ttzApplication.setUserInfo(userInfo);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				initWithMyInfo();
				getMessage();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				initWithMyInfo();
				getMessage();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// The string-body failure overload forwards to the JSON one, so both failure paths
				// still redraw and fetch messages.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	/**
	 * Fetches the announcement list as one page of up to 999 entries and counts the unread ones
	 * into unread. On success it continues to getPrifit. On failure it only redraws, which ends
	 * the chain there.
	 */
	private void getMessage() {
		HTTPRequest httpRequest = new HTTPRequest();
		httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
		httpRequest.setHttpReq("1", "page", 0);
		httpRequest.setHttpReq("999", "page_size", 10000);

		String url = "https://api.example/v3/announce/lists";
		AsyncHttpClient client = new AsyncHttpClient();

		if (ttzApplication.getUserInfo().getToken().length() > 0)
			client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());

		client.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				CommonUtil.HRLog(response.toString());
				if (response.optInt("errno") == 0) {
					try {
						JSONObject result = new JSONObject(response.optString("result"));
						if (result instanceof JSONObject) {
							JSONArray data = new JSONArray(result.optString("data"));
							if (data instanceof JSONArray) {
								// Each array entry is re-parsed from its string form. A malformed
								// entry throws into the catch and skips the rest of the array, but
								// entries already added stay counted.
								for (int i = 0; i < data.length(); i++) {
									JSONObject dataObject = new JSONObject(data.optString(i));
									if (dataObject instanceof JSONObject) {
										MessageInfo messageInfo = new MessageInfo();
										messageInfo.setParseResponse(dataObject);
										messageList.add(messageInfo);
										if (messageInfo.getRead() == 1) {
											unread++;
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				initWithMyInfo();
				getPrifit();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				initWithMyInfo();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	/**
	 * Fetches today's profit into profit, redraws, and then chains to getVideoBanner. A failure
	 * redraws with "0.000" and stops the chain.
	 */
	private void getPrifit() {
		profit = "0.000";

		HTTPRequest httpRequest = new HTTPRequest();
		httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);

		String url = "https://api.example/v3/member/profitToday";
		AsyncHttpClient client = new AsyncHttpClient();

		if (ttzApplication.getUserInfo().getToken().length() > 0)
			client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());

		client.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				CommonUtil.HRLog(response.toString());
				if (response.optInt("errno") == 0) {
					try {
						JSONObject result = new JSONObject(response.optString("result"));
						if (result instanceof JSONObject) {
							JSONObject data = new JSONObject(result.optString("data"));
							if (data instanceof JSONObject) {
								profit = data.optString("profit");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				initWithMyInfo();
                getVideoBanner();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				initWithMyInfo();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	/**
	 * Loads the banners for the video row using the request parameters below, then redraws. It is
	 * the last link in the chain and is only reached after getPrifit succeeds.
	 */
	public void getVideoBanner() {
		HTTPRequest httpRequest = new HTTPRequest();
		httpRequest.setHttpReq("9", "position", 0);
		httpRequest.setHttpReq("list_order", "orders", 0);
		httpRequest.setHttpReq("asc", "sort", 0);
		httpRequest.setHttpReq("1", "page", 0);
		httpRequest.setHttpReq("999", "page_size", 10000);

		String url = "https://api.example/v3/banner/banners";
		AsyncHttpClient client = new AsyncHttpClient();

		if (ttzApplication.getUserInfo().getToken().length() > 0)
			client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());

		client.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				CommonUtil.HRLog(response.toString());

				// Cleared before errno is checked, so a response with an error empties the row. A
				// network failure leaves the previous list in place.
				videoList.clear();
				if (response.optInt("errno") == 0) {
					try {
						JSONObject result = new JSONObject(response.optString("result"));
						if (result instanceof JSONObject) {
							JSONArray data = new JSONArray(result.optString("data"));
							if (data instanceof JSONArray) {
								// Parsed into a local list first, so a parse failure partway
								// through leaves videoList empty instead of half-filled.
								List<BannerInfo> bannerInfoList = new ArrayList<BannerInfo>();
								for (int i = 0; i < data.length(); i++) {
									JSONObject dataObject = new JSONObject(data.optString(i));
									if (dataObject instanceof JSONObject) {
										BannerInfo bannerInfo = new BannerInfo();
										bannerInfo.setParseResponse(dataObject);
										bannerInfoList.add(bannerInfo);
									}
								}
								videoList.addAll(bannerInfoList);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				initWithMyInfo();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				initWithMyInfo();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	// 信息详细
	private void getGoodsInfo(String productId, String regimentation) {
		// The progress dialog is dismissed in both the success and failure callbacks. A success
		// with a non-zero errno or a parse error only closes it, and no screen opens.
		HRProgressDialog.createDialog(mActivity).show();

		HTTPRequest httpRequest = new HTTPRequest();
		httpRequest.setHttpReq(regimentation, "regimentation", 0);
		httpRequest.setHttpReq(productId, "id", 10000);

		String url = "https://api.example/v3/product/detail";
		AsyncHttpClient client = new AsyncHttpClient();

		if (ttzApplication.getUserInfo().getToken().length() > 0)
			client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());

		client.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				HRProgressDialog.Dismiss();

				CommonUtil.HRLog(response.toString());

				if (response.optInt("errno") == 0) {
					try {
						JSONObject result = new JSONObject(response.optString("result"));
						if (result instanceof JSONObject) {
							JSONObject data = new JSONObject(result.optString("data"));
							if (data instanceof JSONObject) {
								GoodsInfo goodsInfo = new GoodsInfo();
								goodsInfo.setParseResponse(data);

								Intent goodsInfoIntent = new Intent(mActivity, GoodsInfoActivity.class);
								Bundle bundle = new Bundle();
								// GoodsInfo goes into the intent as a Serializable extra under
								// "goodsInfo", which is the key the detail screen has to read.
								bundle.putSerializable("goodsInfo", goodsInfo);
								goodsInfoIntent.putExtras(bundle);
								startActivity(goodsInfoIntent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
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
	 * Request codes for LoginActivity. Each one names the screen onActivityResult opens after a
	 * successful login, so every code must stay distinct and must have a matching case there.
	 */
	private static final int INTENT_LOGIN_INFO = 1;
	private static final int INTENT_LOGIN_INVITE = 2;
	private static final int INTENT_LOGIN_CHALLENGE = 3;
	private static final int INTENT_LOGIN_PROFIT = 4;
	private static final int INTENT_LOGIN_SHOW = 5;
	private static final int INTENT_LOGIN_SHOW_FREE = 6;
	private static final int INTENT_LOGIN_BANK = 7;
	private static final int INTENT_LOGIN_FAVOR = 8;
	private static final int INTENT_LOGIN_HISTORY = 9;
	private static final int INTENT_LOGIN_MESSAGE = 10;
	private static final int INTENT_LOGIN_SIGN = 11;
	private static final int INTENT_LOGIN_WITHDRAW = 12;
	private static final int INTENT_LOGIN_INVITE_RULE = 13;

    /**
     * Holds the total profit parsed on the latest redraw. It is compared against lastProfit to
     * decide whether the counter animates.
     */
    double thisProfit = 0;
    /**
     * Highest total profit already animated while logged in. It returns to 0 when the logged-out
     * view is drawn.
     */
    double lastProfit = 0;
}
