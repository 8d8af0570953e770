/*
 * Shows another member's profile. onCreate takes either a serialized User from the "user" extra or
 * a numeric "userId" string; with only the id, loadUser fetches the user by GET and hands the
 * decoded User to showUser. showUser fills the text fields and builds one thumbnail per profile
 * image. The logged-in user from AppContext decides what is revealed: without hasImage() the
 * portrait and thumbnails show a lock drawable, and with no images of their own the QQ and WeChat
 * fields show a prompt that opens UserMyInfoActivity. Visible thumbnail URLs collect in
 * imageURLList, which the portrait and thumbnail clicks pass to PhotoPagerActivity.
 */
package com.solrirel.xqb.forum;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.MessageResult;
import com.solrirel.xqb.R;
import com.solrirel.xqb.UserMyInfoActivity;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttRequestTask.OnPostHandler;
import com.solrirel.xqb.XQHttpClient.Result;
import com.solrirel.xqb.XQHttpClient.StringResponseParser;
import com.solrirel.xqb.XQHttpClient.XQRequest;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.gson.DateTypeAdapter;
import com.solrirel.xqb.gson.MapDeserializer;
import com.solrirel.xqb.picasso.CircleTransform;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.NLUtil;
import com.solrirel.xqb.util.ServerUrls;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.PhotoPagerActivity;

public class UserDetailActivity extends Activity {

	private ImageView portraitView;
	private TextView userNameTextView;
	private TextView userName2TextView;
	private TextView lastLoginInTextView;
	private TextView addressInfoTextView;
	private TextView schoolTextView;
	private TextView degreeTextView;
	private TextView professionTextView;
	private TextView sexTextView;
	private TextView ageTextView;
	private TextView tallTextView;
	private TextView simpleAddressTextView;
	private TextView livingPlaceTextView;
	private TextView homePlaceTextView;
	private TextView qqTextView;
	private TextView weChatTextView;
	private TextView introduceTextView;
	private ViewGroup imageContainer;

	/**
	 * URLs of the thumbnails actually shown, in display order; each thumbnail's click position
	 * indexes into it and the whole list goes to the photo pager. It stays empty while loading or
	 * when the logged-in user lacks hasImage().
	 */
	private ArrayList<String> imageURLList = new ArrayList<>();
	private View contactBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nl_activity_user_detail);

		// The launching intent must carry extras. "user" may be absent, and then "userId" must
		// hold a decimal integer, since both the chat button and loadUser pass it to
		// Integer.valueOf.
		final User user = (User) getIntent().getExtras().getSerializable(
				"user");
		final String userId = getIntent().getExtras().getString("userId");

		portraitView = (ImageView) findViewById(R.id.nl_user_portrait);
		portraitView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				User loggedUser = AppContext.instance.getNewLoginUser();
				//如果所有图片都没有审核过或者刚上传，就转到个人信息界面进行查看
				if (loggedUser.isAllImageNotVerified()) {
					Intent userActivityIntent = new Intent(
							UserDetailActivity.this, UserMyInfoActivity.class);
					UserDetailActivity.this.startActivity(userActivityIntent);
				} else {
					// Opens the pager at the first visible image; when nothing has been added yet
					// (load still running, or images locked) the tap does nothing.
					if (!imageURLList.isEmpty()) {
						Intent intent = new Intent(UserDetailActivity.this, PhotoPagerActivity.class);
						intent.putExtra("current_item",
								0); // 查看第一个
						intent.putExtra(
								"photos",
								UserDetailActivity.this.imageURLList); // 预览全部
						startActivity(intent);
					}
				}
			}
		});
		userNameTextView = (TextView) findViewById(R.id.nl_user_name);
		userName2TextView = (TextView) findViewById(R.id.nl_user_name_2);
		lastLoginInTextView = (TextView) findViewById(R.id.nl_user_last_login);
		addressInfoTextView = (TextView) findViewById(R.id.nl_user_address_info);
		sexTextView = (TextView) findViewById(R.id.nl_user_sex);
		tallTextView = (TextView) findViewById(R.id.nl_user_tall);
		ageTextView = (TextView) findViewById(R.id.nl_user_age);
		professionTextView = (TextView) findViewById(R.id.nl_user_profession);
		simpleAddressTextView = (TextView) findViewById(R.id.nl_user_simple_address);
		livingPlaceTextView = (TextView) findViewById(R.id.nl_user_living);
		homePlaceTextView = (TextView) findViewById(R.id.nl_user_home);
		degreeTextView = (TextView) findViewById(R.id.nl_user_degree);
		schoolTextView = (TextView) findViewById(R.id.nl_user_school);
		qqTextView = (TextView) findViewById(R.id.nl_user_qq);
		weChatTextView = (TextView) findViewById(R.id.nl_user_wechat);
		contactBtn = findViewById(R.id.nl_user_contact_btn);
		introduceTextView = (TextView) findViewById(R.id.nl_user_introduce);
		imageContainer = (ViewGroup) findViewById(R.id.nl_user_image_container);

		contactBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});

		// 聊天按钮
		contactBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The target id comes from the passed User when present, otherwise from the parsed
				// "userId" extra, so the chat opens for the same person either way.
				Intent talkActivityIntent = new Intent(UserDetailActivity.this,
						TalkActivity.class);
				// 目标用户
				talkActivityIntent
						.putExtra(
								"targetUserId",
								user == null ? Integer.valueOf(userId) : user
										.getId());
				UserDetailActivity.this.startActivity(talkActivityIntent);
			}
		});

		// One of the two paths fills the screen: a passed User is shown at once, otherwise the
		// profile is fetched and shown when the response arrives.
		if (user != null) {
			showUser(user);
		} else {
			loadUser(userId);
		}
	}

	private void toloadUser(Integer userId) {
	}

	/**
	 * 显示User的数据
	 */
	private void showUser(User user) {

		// Shared by the locked contact fields and locked thumbnails below, so a tap on hidden
		// content leads to editing the viewer's own profile.
		final OnClickListener toComplateUserInfoListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent userActivityIntent = new Intent(
						UserDetailActivity.this, UserMyInfoActivity.class);
				UserDetailActivity.this.startActivity(userActivityIntent);
			}
		};

		User loggedUser = AppContext.instance.getNewLoginUser();
		// 显示头像
		String portraitURL = null;
		// The portrait path is shrunk to a 150x150 variant before being turned into a server URL;
		// with no portrait the URL stays null and the default avatar is used.
		if (user.getPortrait() != null) {
			String thePortraitPath = user.getPortrait().getPath();
			thePortraitPath = NLUtil.resizeImage(thePortraitPath, 150, 150);
			portraitURL = ServerUrls.imagePath(thePortraitPath);
		}

		final Transformation transformation = new CircleTransform();

		// Gating depends on the viewer, not on the profile owner: a viewer without hasImage() sees
		// only the lock picture even when a portrait exists.
		if (!loggedUser.hasImage()) {
			// 显示锁
			Picasso.with(this.getApplicationContext())
					.load(R.drawable.nl_default_avatar_no_access2)
					.error(R.drawable.nl_default_avatar)
					.transform(transformation).noFade().into(portraitView);
		} else {
			if (portraitURL != null) {

				Picasso.with(this.getApplicationContext()).load(portraitURL)
						.error(R.drawable.nl_default_avatar)
						.transform(transformation).noFade().into(portraitView);

			} else {
				Picasso.with(this.getApplicationContext())
						.load(R.drawable.nl_default_avatar)
						.error(R.drawable.nl_default_avatar)
						.transform(transformation).into(portraitView);

			}
		}

		userNameTextView.setText(user.getNick());
		userName2TextView.setText(user.getNick());
		lastLoginInTextView.setText(user.getHumanTime());
		// Null parts are dropped rather than printed as "null": for a null living province and
		// living city "X" the first part reads just X.
		addressInfoTextView.setText("现居住：" + Strings.nullToEmpty(user.getLivingProvince())
				+ Strings.nullToEmpty(user.getLivingCity()) + "，籍贯："
				+ Strings.nullToEmpty(user.getHomeProvince()) + Strings.nullToEmpty(user.getHomeCity()));

		sexTextView.setText(user.getSex() == null ? "" : user.getSex());
		tallTextView
				.setText(user.getTall() == null ? "" : user.getTall() + "");
		ageTextView.setText(user.getAge() == null ? "" : user.getAge() + "");

		simpleAddressTextView
				.setText(user.getAddress() == null ? "" : user.getAddress());
		livingPlaceTextView.setText(Strings.nullToEmpty(user.getLivingProvince())
				+ Strings.nullToEmpty(user.getLivingCity()));
		;
		homePlaceTextView.setText(Strings.nullToEmpty(user.getHomeProvince())
				+ Strings.nullToEmpty(user.getHomeCity()));
		professionTextView.setText(user.getProfession() == null ? "" : user
				.getProfession());

		degreeTextView.setText(user.getDegree() == null ? "" : user.getDegree());
		schoolTextView.setText(user.getSchool() == null ? "" : user.getSchool());
		
		// This check differs from the hasImage() test used for pictures: the contact fields are
		// hidden only when the viewer has no images at all.
		if(loggedUser.getImages().isEmpty()){
			final ColorStateList csl = getResources().getColorStateList(R.color.nl_color_link_to_normal);
			qqTextView.setText("上传照片审核通过后，才可见");
			weChatTextView.setText("上传照片审核通过后，才可见");
			qqTextView.setTextColor(csl);
			weChatTextView.setTextColor(csl);
			qqTextView.setOnClickListener(toComplateUserInfoListener);
			weChatTextView.setOnClickListener(toComplateUserInfoListener);
		}else{
			qqTextView.setText(user.getQq());
			weChatTextView.setText(user.getWechat());
		}

		introduceTextView.setText(user.getIntroduce() == null ? "" : user
				.getIntroduce());

		// One 120dp square view with a 20dp left margin is created per image and appended to
		// imageContainer. Nothing clears the container or imageURLList, so showUser is meant to
		// run once per activity instance.
		List<User.Image> imageList = user.getImages();

		for (final User.Image image : imageList) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.nl_light_white_round_container);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					NLUIUtils.dip2px(this, 120),
					NLUIUtils.dip2px(this, 120));

			layoutParams.setMargins(NLUIUtils.dip2px(this, 20), 0, 0, 0);

			imageView.setLayoutParams(layoutParams);

			imageContainer.addView(imageView);

			String imageURL = image.getPath();
			imageURL = ServerUrls.getResizedPortraitURL(image);

			// hasImage() gives the same answer on each iteration, so either all thumbnails are
			// locked and none reach imageURLList, or all are shown and listed.
			if (!loggedUser.hasImage()) {
				// 显示锁图片
				Picasso.with(this.getApplicationContext())
						.load(R.drawable.nl_default_avatar_no_access2)
						.error(R.drawable.nl_default_avatar).fit()
						.into(imageView);
				imageView.setOnClickListener(toComplateUserInfoListener);
				continue;
			}

			// 显示图片
			Picasso.with(this.getApplicationContext()).load(imageURL)
					.error(R.drawable.nl_default_avatar).fit().into(imageView);

			imageURLList.add(imageURL);
			// The position is taken right after the add, so it is this image's index in
			// imageURLList; with three shown images the second opens the pager at 1.
			final int position = imageURLList.size() - 1;

			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserDetailActivity.this,
							PhotoPagerActivity.class);
					intent.putExtra(
							"current_item", position); // 查看当前选择的图片
					intent.putExtra(
							"photos",
							UserDetailActivity.this.imageURLList); // 预览全部
					startActivity(intent);

				}
			});

		}
	}

	/**
	 * 从服务器端加载user
	 */
	private void loadUser(String userId) {

		AppContext appContext = (AppContext) this.getApplicationContext();

		// GET request for the user's detail with the login token as a parameter; userId must parse
		// as an integer here.
		XQRequest request = XQRequest.create()
				.setUrl(ServerUrls.userDetail(Integer.valueOf(userId)))
				.addPara("token", appContext.getLoginToken()).setMethod("GET");

		StringResponseParser stringResponsePaser = new StringResponseParser();

		XQHttRequestTask<String> requestTask = new XQHttRequestTask<>(
				stringResponsePaser);

		OnPostHandler<String> handler = new OnPostHandler<String>() {

			@Override
			public void onSuccess(Result<String> result) {
				// deserializeData types the "user" entry of the content map as User, which is why
				// the cast below holds.
				MessageResult messageResult = deserializeData(result.getData());
				// A refused load (an unknown user, say) brings no user.
				if (!messageResult.isSuccess()) {
					NLUIUtils.alert(UserDetailActivity.this, messageResult.getMessage());
					return;
				}
				User user = (User) messageResult.getContent().get("user");
				showUser(user);
			}

			@Override
			public void onFailure(Result<String> result) {

				// A transport failure only raises an alert; the profile fields stay unfilled.
				NLUIUtils.alert(UserDetailActivity.this, "发生错误，请检查您的网络");

			}
		};
		requestTask.setOnPostHandler(handler);

		requestTask.execute(request);
	}

	/**
	 * Builds a Gson whose Map handling is a MapDeserializer told to read the "user" key as User
	 * and dates through DateTypeAdapter, so the content map of MessageResult carries a real User
	 * object rather than raw JSON values.
	 */
	private MessageResult deserializeData(String data) {

		// 解析
		MapDeserializer mapDeserializer = new MapDeserializer();

		Type type = new TypeToken<User>() {
		}.getType();
		mapDeserializer.setType("user", type).registerDeserialize(Date.class,
				new DateTypeAdapter());

		Gson gson2 = new GsonBuilder().registerTypeAdapter(Map.class,
				mapDeserializer).create();
		MessageResult messageResult = gson2.fromJson(data,
				MessageResult.class);
		return messageResult;
	}
}
