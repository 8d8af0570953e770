/*
 * Builds the logged-in user's center screen: a logout button, a tappable portrait and name, and
 * rows that each open another activity, plus two badge views that show unread state. onCreateView
 * inflates the layout and wires every click handler, and onResume calls combilePortrait so the
 * name, portrait and review tip are read again from AppContext's current login user each time the
 * screen comes back. receiverNotification takes a JSON count map from its caller and turns badges
 * on, while tapping the notification or love-message row turns that row's badge off and calls
 * NLRequestUtil.userConsumeAllNotification. The badge fields are assigned in onCreateView, so
 * receiverNotification needs the view to exist first.
 */
package com.solrirel.xqb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solrirel.xqb.bean.User;
import com.solrirel.xqb.forum.MyTopicsActivity;
import com.solrirel.xqb.picasso.GlideCircleTransform;
import com.solrirel.xqb.util.GsonUtil;
import com.solrirel.xqb.util.NLRequestUtil;
import com.solrirel.xqb.util.ServerUrls;

import java.util.Map;

@SuppressLint("NewApi")
public class UserCenterFragment extends Fragment implements FragmentSelectedListener.OnFragmentSelectedListener {

    /**
     * Tip shown by combilePortrait when the login user has no portrait image at all.
     */
    private static final String TIP_MESSAGE = "上传照片审核通过后，才能查看战友照片";
    private LayoutInflater inflater = null;
    private ImageView portraitImageView;
    private TextView nickTextView;
    private Activity activity;
    /**
     * Both badge fields are looked up inside their row containers in onCreateView, shown by
     * receiverNotification and hidden by the row click handlers.
     */
    private View notificationCenterBadge;
    private View loveMessageBadge;
    private TextView imageTipMessage;
    private String cameraCaptureOutputFilePath;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
        activity = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AppContext context = (AppContext) getActivity().getApplicationContext();
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.nl_fragment_user_center, null);
        Button logoutButton = (Button) rootView.findViewById(R.id.nl_logout_btn);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // AppContext state is cleared first, then LoginActivity is opened and the host
                // activity is finished, which removes it from the back stack.
                context.logout();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        ViewGroup image_center_item = (ViewGroup) rootView.findViewById(R.id.nl_user_center_image_container);
        portraitImageView = (ImageView) rootView.findViewById(R.id.nl_user_center_user_portrait);
        nickTextView = (TextView) rootView.findViewById(R.id.nl_user_center_user_name);
        imageTipMessage = (TextView) rootView.findViewById(R.id.nl_user_center_tip);
        // Starting tip until combilePortrait runs in onResume and picks the text from the
        // portrait's review status.
        imageTipMessage.setText(R.string.nl_image_not_verified2);
        portraitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserMyInfoActivity.class);
                startActivity(intent);
            }
        });
        image_center_item = (ViewGroup) rootView.findViewById(R.id.nl_user_center_image_item);
        image_center_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserImageCenterActivity.class);
                startActivity(intent);
            }
        });

        ViewGroup forum_imageinfo_item = (ViewGroup) rootView.findViewById(R.id.nl_user_center_forum_myinfo_item);
        forum_imageinfo_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserForumMyInfoActivity.class);
                startActivity(intent);
            }
        });

        ViewGroup forum_mytopic_item = (ViewGroup) rootView.findViewById(R.id.nl_user_center_my_topics_item);
        forum_mytopic_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyTopicsActivity.class);
                startActivity(intent);
            }
        });

        ViewGroup notification_center_item = (ViewGroup) rootView.findViewById(R.id.nl_user_center_notification_center_item);
        notificationCenterBadge = notification_center_item.findViewById(R.id.nl_user_center_notification_center_badge);
        notification_center_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationActivity.class);
                startActivity(intent);
                // The badge is hidden locally at once, and the love-message row calls the same
                // userConsumeAllNotification helper, so opening either row calls it.
                notificationCenterBadge.setVisibility(View.GONE);
                NLRequestUtil.userConsumeAllNotification();
            }
        });

        ViewGroup userinfo_item = (ViewGroup) rootView.findViewById(R.id.nl_user_center_userinfo_item);
        userinfo_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserMyInfoActivity.class);
                startActivity(intent);
            }
        });

        ViewGroup love_message_center_item = (ViewGroup) rootView.findViewById(R.id.nl_user_center_love_message_item);
        loveMessageBadge = love_message_center_item.findViewById(R.id.nl_user_center_love_message_badge);
        love_message_center_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoveMessageActivity.class);
                startActivity(intent);
                loveMessageBadge.setVisibility(View.GONE);
                NLRequestUtil.userConsumeAllNotification();
            }
        });

        ViewGroup about_app_item = (ViewGroup) rootView.findViewById(R.id.nl_user_center_about_app_item);
        about_app_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });


        return rootView;
    }

    @Override
    public void onSelected() {
    }

    /**
     * Does nothing when AppContext has no login user. Status strings are compared
     * case-insensitively with the enum names, so "valid" matches VALID; a status that is neither
     * NOT_VERIFIED nor VALID leaves the previous tip text as it was, and a null portrait shows
     * TIP_MESSAGE.
     */
    private void combilePortrait() {
        User user = AppContext.instance.getNewLoginUser();
        if (user != null) {
            nickTextView.setText(user.getNick());
            setPortrait(user.getPortrait());
            User.Image portrait = user.getPortrait();
            if (portrait != null) {
                if (User.AccountImageStatus.NOT_VERIFIED.name().equalsIgnoreCase(portrait
                        .getStatus())) {
                    imageTipMessage.setText(R.string.nl_image_not_verified2);
                } else if (User.AccountImageStatus.VALID.name().equalsIgnoreCase(portrait
                        .getStatus())) {
                    imageTipMessage.setText("");
                }
            } else {
                imageTipMessage.setText(TIP_MESSAGE);
            }
        }
    }

    /**
     * Both branches go through GlideCircleTransform, so the default avatar is cropped to the same
     * circle as a real portrait; a portrait URL that fails to load also falls back to the default
     * avatar.
     */
    private void setPortrait(User.Image portrait) {
        if (portrait != null) {
            Glide.with(this)
                    .load(ServerUrls.getResizedPortraitURL(portrait))
                    .transform(new GlideCircleTransform(getActivity()))
                    .error(R.drawable.nl_default_avatar)
                    .into(portraitImageView);
        } else {
            Glide.with(this)
                    .load(R.drawable.nl_default_avatar)
                    .transform(new GlideCircleTransform(getActivity()))
                    .error(R.drawable.nl_default_avatar)
                    .into(portraitImageView);
        }
    }

    /**
     * Parses a JSON object whose values are counts; Gson reads JSON numbers in an untyped Map as
     * Double, hence the Double casts and intValue. A missing key counts as 0.
     */
    public void receiverNotification(String content) {
        Map map = GsonUtil.GSON.fromJson(content, Map.class);
        int talk_message_count;
        int who_see_me_count;
        if (map.get("TALK_MESSAGE") == null) {
            talk_message_count = 0;
        } else {
            Double tempInt = (Double) map.get("TALK_MESSAGE");
            talk_message_count = tempInt.intValue();
        }

        if (map.get("WHOSEEME") == null) {
            who_see_me_count = 0;
        } else {
            Double tempInt = (Double) map.get("WHOSEEME");
            who_see_me_count = tempInt.intValue();
        }
        //表示肯定有消息
        if (map.size() > 0) {
            if (talk_message_count > 0 || who_see_me_count > 0) {
                loveMessageBadge.setVisibility(View.VISIBLE);
            }
            //显示一般消息的个数不对了，说明有通知消息
            if ((map.containsKey("TALK_MESSAGE") ? 1 : 0) + (map.containsKey("WHOSEEME") ? 1 : 0) != map.size()) {
                notificationCenterBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume, so the view shows the login user as it stands at each return to
        // this screen.
        combilePortrait();
    }
}
