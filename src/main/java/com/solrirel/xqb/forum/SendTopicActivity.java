/*
 * Lets the user compose a forum topic with a title, tags, text that can hold inline face images,
 * and attached photos, then posts it to the server. The face grid, the soft keyboard and the
 * horizontal photo strip share the lower screen, so each focus or click listener closes the others
 * when it opens one; the face button's tag records whether the grid is showing. Photos from the
 * picker return through onActivityResult and are inflated into the strip, each image view keeping
 * its URI as a tag. sendTopic reads those tags back to build the upload, validates the fields, and
 * sends a POST whose callbacks close the progress dialog.
 */
package com.solrirel.xqb.forum;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.Constants;
import com.solrirel.xqb.MessageResult;
import com.solrirel.xqb.R;
import com.solrirel.xqb.XQHttRequestTask;
import com.solrirel.xqb.XQHttpClient;
import com.solrirel.xqb.adaptor.GridViewFaceAdapter;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;
import com.solrirel.xqb.widget.NLMultipleSelectionSpinner;
import com.makeramen.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.utils.PhotoPickerIntent;

public class SendTopicActivity extends FragmentActivity {
	private static final String TAG = SendTopicActivity.class.getName();
	private GridViewFaceAdapter faceGridViewAdaptor;
	private ImageView face;
	private HorizontalScrollView imageContainerScrollView;
	private GridView faceGridView;
	private EditText content;
	private EditText title;
	private LinearLayout imageContainer;
	private View photo;
	private LayoutInflater inflater;
	private NLMultipleSelectionSpinner tagsSpinner;
	private View sendConfirmBtn;
	private InputMethodManager imm;
	private Handler handler;
	/**
	 * Passed to the photo picker and checked again in onActivityResult, so only this picker's
	 * result adds images.
	 */
	private static final int PICK_UP_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inflater = LayoutInflater.from(this);
		setContentView(R.layout.xqb_activity_send_post);

		title = (EditText) findViewById(R.id.xqb_send_post_title);
		content = (EditText) findViewById(R.id.xqb_send_post_content);
		tagsSpinner = (NLMultipleSelectionSpinner) findViewById(R.id.xqb_send_post_tag2);
		tagsSpinner.setOptions2(Lists.newArrayList(Constants.tagNameToCodeMap.keySet()));
		face = (ImageView) findViewById(R.id.xqb_send_post_footbar_face);
		photo = findViewById(R.id.xqb_send_post_footbar_photo);
		faceGridView = (GridView) findViewById(R.id.xqb_send_post_faces);
		imageContainer = (LinearLayout) findViewById(R.id.xqb_send_post_image_container);
		imageContainerScrollView = (HorizontalScrollView) findViewById(R.id.nl_send_post_image_container_scrollview);
		sendConfirmBtn = findViewById(R.id.xqb_send_post_ok);

		// Shared by title and content: when either field gains focus, the photo strip and the face
		// grid close so the keyboard has the space.
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					imageContainerScrollView.setVisibility(View.GONE);
					hideFace();
				}
			}
		};

		title.setOnFocusChangeListener(focusListener);
		content.setOnFocusChangeListener(focusListener);

		// A click on content that already has focus fires no focus change, so this listener closes
		// the strip itself; if the face grid is open it hides the keyboard instead, leaving the
		// grid in place until the face button switches back.
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if image container and faceGridview is activated then turn it
				// off only when click the text input
				if (imageContainerScrollView.getVisibility() == View.VISIBLE) {
					imageContainerScrollView.setVisibility(View.GONE);
				}

				if (faceGridView.getVisibility() == View.VISIBLE) {
					imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
				}
			}
		});

		sendConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTopic();
			}
		});

		face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tag means the grid is hidden (hideFace clears it, showFace sets it), so
				// the button toggles between the face grid and the keyboard; either way the photo
				// strip closes.
				if (face.getTag() == null) {
					imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
					showFace();
				} else {
					imm.showSoftInput(content, 0);
					hideFace();
				}
				// turnOffPickupImage
				imageContainerScrollView.setVisibility(View.GONE);
			}
		});

		// Toggles the photo strip and always closes the face grid and the keyboard, so only the
		// strip remains open.
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// click pick button
				if (imageContainerScrollView.getVisibility() == View.VISIBLE) {
					imageContainerScrollView.setVisibility(View.GONE);
				} else {
					imageContainerScrollView.setVisibility(View.VISIBLE);
				}

				hideFace();
				imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
			}
		});

		// initImagePlaceHolder expects the layout to place the pick placeholder as the container's
		// first child at this point.
		initGridView();
		initImagePlaceHolder();
	}

	/**
	 * Inflates one strip item for a picked photo. The URI is decoded with Uri.decode to get a file
	 * path for Picasso, while the raw URI is kept as the view tag that sendTopic reads later; the
	 * close icon removes the item, so a removed photo is not uploaded.
	 */
	private void addImageToContainer(final String imageURI) {
		final ViewGroup imageItem = (ViewGroup) inflater.inflate(R.layout.xqb_send_post_footer_image_item,
				imageContainer, false);
		ImageView imageView = (ImageView) imageItem.findViewById(R.id.xqb_send_post_image_item_img);
		Transformation transformation = new RoundedTransformationBuilder().borderColor(0x66999999).borderWidthDp(1)
				.cornerRadiusDp(2).oval(false).build();
		Picasso.with(this).load(new File(Uri.decode(imageURI))).transform(transformation).fit().into(imageView);
		imageView.setTag(imageURI);
		ImageView closeIcon = (ImageView) imageItem.findViewById(R.id.xqb_send_post_image_item_close);
		closeIcon.setVisibility(View.VISIBLE);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageContainer.removeView(imageItem);
			}
		});

		// Inserting at childCount - 1 keeps the last child, the placeholder, at the end; with only
		// the placeholder present (count 1) the photo goes to index 0 and the placeholder moves to
		// index 1.
		imageContainer.addView(imageItem, imageContainer.getChildCount() - 1);
	}

	/**
	 * Runs once from onCreate, while the placeholder is still the only child; its image view
	 * becomes the button that opens the picker.
	 */
	private void initImagePlaceHolder() {
		// add image pick button click listener to holder
		ImageView imageView = ((ImageView) ((ViewGroup) imageContainer.getChildAt(0))
				.findViewById(R.id.xqb_send_post_image_item_img));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPickupImage();
			}
		});

	}

	private void toPickupImage() {
		PhotoPickerIntent intent = new PhotoPickerIntent(this);
		// Caps a single pick at six photos; each further pick appends to the strip, so the strip
		// can hold more than six in total.
		intent.setPhotoCount(6);
		intent.setShowCamera(true);
		startActivityForResult(intent, PICK_UP_REQUEST_CODE);
	}

	private void initGridView() {
		faceGridViewAdaptor = new GridViewFaceAdapter(this);
		faceGridView = (GridView) findViewById(R.id.xqb_send_post_faces);
		faceGridView.setAdapter(faceGridViewAdaptor);
		faceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item view's tag holds the face's text code. An ImageSpan over the whole code
				// shows the drawable in the editor while getText().toString() still yields the
				// code text, which is what sendTopic sends.
				SpannableString ss = new SpannableString(view.getTag().toString());
				Drawable d = getResources().getDrawable((int) faceGridViewAdaptor.getItemId(position));
				// The drawable is sized to a square of medium_font_size so it sits on the text
				// line.
				int pict_size = (int) getResources().getDimension(R.dimen.medium_font_size);
				d.setBounds(0, 0, pict_size, pict_size);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);// 用后一个参数改变排列属性
				ss.setSpan(span, 0, view.getTag().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Inserts at the selection start; any selected text is kept, not replaced.
				content.getText().insert(content.getSelectionStart(), ss);

			}
		});
	}

	private void showFace() {
		face.setImageResource(R.drawable.widget_bar_keyboard);
		face.setTag(Integer.valueOf(1));
		faceGridView.setVisibility(View.VISIBLE);
	}

	private void hideFace() {
		face.setImageResource(R.drawable.widget_bar_face);
		face.setTag(null);
		faceGridView.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or another request code adds nothing; each path in the
		// SELECTED_PHOTOS list becomes one strip item.
		if (resultCode == RESULT_OK && requestCode == PICK_UP_REQUEST_CODE) {
			if (data != null) {
				List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
				for (String photoURI : photos) {
					addImageToContainer(photoURI);
				}
			}
		}
	}

	private View.OnClickListener pickClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// click pick button
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			hideFace();
		}
	};

	private void sendTopic() {

		// Tag names shown in the spinner are mapped back to their codes through
		// Constants.tagNameToCodeMap. The checks run in the order title, tags, content, and only
		// the first failing check shows a toast; nothing is sent then.
		String title_val = title.getText().toString();
		String content_val = content.getText().toString();
		List<String> selectedTags = new ArrayList<String>();
		for (String tagName : tagsSpinner.getSelectedItemsName()) {
			selectedTags.add(Constants.tagNameToCodeMap.get(tagName));
		}
		if (StringUtils.isEmpty(title_val)) {
			NLUIUtils.showToast(this, "标题不能为空");
		} else if (selectedTags.size()==0) {
			NLUIUtils.showToast(this, "分类不能为空");
		} else if (StringUtils.isEmpty(content_val)) {
			NLUIUtils.showToast(this, "内容不能为空");
		} else {
			// Both callbacks below dismiss this dialog. A new exit path from the request must
			// dismiss it too.
			final Dialog dialog = NLUIUtils.showMessage(SendTopicActivity.this, "发布中......");
			dialog.show();

			// The tag codes are joined with commas, so codes a and b are sent as "a,b".
			XQHttpClient.XQRequest request = XQHttpClient.XQRequest.create().setUrl(ServerUrls.sendTopic())
					.addStringEntity("title", title_val).addStringEntity("tags", Joiner.on(",").join(selectedTags))
					.addStringEntity("content", content_val)
					.addStringEntity("token", AppContext.instance.getLoginToken()).setMethod("POST");

			List<File> files = new ArrayList<File>();
			// Only children whose image view carries a non-empty tag become files;
			// addImageToContainer sets that tag to the picked URI, which is decoded here the same
			// way it was for display.
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				String imageFileUri = (String) imageContainer.getChildAt(i)
						.findViewById(R.id.xqb_send_post_image_item_img).getTag();
				if (!StringUtils.isEmpty(imageFileUri)) {
					files.add(new File(Uri.decode(imageFileUri)));
				}
			}
			// The file entity is added only when at least one photo exists, so a text-only topic
			// sends no file part.
			if (!files.isEmpty()) {
				request.addFileEntity("file", files, "image/jpeg");
			}

			XQHttpClient.StringResponseParser stringResponsePaser = new XQHttpClient.StringResponseParser();
			XQHttRequestTask<String> requestTask =	 new XQHttRequestTask<String>(stringResponsePaser);
			XQHttRequestTask.OnPostHandler<String> handler = new XQHttRequestTask.OnPostHandler<String>() {
				@Override
				public void onSuccess(XQHttpClient.Result<String> result) {
					Gson gson = new GsonBuilder().create();
					// The reply body is parsed as a MessageResult; the dialog is closed before the
					// success check so both branches leave it dismissed.
					MessageResult messageResult = gson.fromJson(result.getData(), MessageResult.class);

					dialog.dismiss();
					// A refused topic (an expired login, say) keeps the screen and its input.
					if (!messageResult.isSuccess()) {
						NLUIUtils.alert(SendTopicActivity.this, messageResult.getMessage());
						return;
					}
					NLUIUtils.showToast(SendTopicActivity.this, "发布成功");

					// The screen closes only after an accepted topic.
					SendTopicActivity.this.finish();

				}

				@Override
				public void onFailure(XQHttpClient.Result<String> result) {
					// A transport failure keeps the screen and every field so the user can send
					// again.
					NLUIUtils.alert(SendTopicActivity.this, "发布失败，有可能是网络原因造成的");
					dialog.dismiss();
				}
			};
			// The handler is attached before execute so the task has it when the request
			// completes.
			requestTask.setOnPostHandler(handler);
			requestTask.execute(request);
		}
	}
}
