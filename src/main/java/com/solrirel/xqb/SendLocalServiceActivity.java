/*
 * Collects a local-service listing (name, service tags, description, phone, address, a map point
 * and photos from four slots) and posts it to the server as one multipart request. A photo takes
 * this path: tapping a slot records its child index, a dialog picks album or camera, and
 * onActivityResult starts a thread. That thread resolves a file path and makes or reuses a
 * thumbnail under /xqb/camera/, then messages the handler. The handler loads the thumbnail into
 * the slot and stores its path in the image view's tag, which submit later reads to attach files.
 * currentImageIndex, cameraCaptureOutputFilePath and position are shared across these callbacks
 * and kept in onSaveInstanceState, so a recreated screen can still take the result.
 */
package com.solrirel.xqb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrirel.xqb.MultipleSelectionDialog.OnSelectionListener;
import com.solrirel.xqb.MultipleSelectionDialog.SelectionItem;
import com.solrirel.xqb.XQHttRequestTask.OnPostHandler;
import com.solrirel.xqb.XQHttpClient.Result;
import com.solrirel.xqb.XQHttpClient.StringResponseParser;
import com.solrirel.xqb.XQHttpClient.XQRequest;
import com.solrirel.xqb.common.FileUtils;
import com.solrirel.xqb.common.ImageUtils;
import com.solrirel.xqb.common.MediaUtils;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.common.UIHelper;
import com.solrirel.xqb.util.NLUIUtils;
import com.solrirel.xqb.util.ServerUrls;
import com.makeramen.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 发布当地服务
 */
public class SendLocalServiceActivity extends Activity {
	
	/**
	 * Differs from the request codes 0 (album) and 1 (camera), so onActivityResult can tell the
	 * map result apart from photo results.
	 */
	private static final int PICKUP_POSITION_REQUEST_CODE = 100;
	
	private Handler handler;
	private LayoutInflater inflater;
	private ViewGroup imageContainer;
	private TextView tags;
	private TextView name;
	private TextView detail;
	private TextView phone;
	private TextView address;
	
	/**
	 * Set just before the camera is launched and read back when request 1 returns, because this
	 * code takes the photo's location from this field rather than from the result intent.
	 */
	private String cameraCaptureOutputFilePath;
	/**
	 * Child position in imageContainer of the slot being filled; stays -1 until a slot is tapped.
	 */
	private int currentImageIndex = -1;
	/**
	 * Two numbers joined by a comma (1.5 and 2.5 give "1.5,2.5"); submit refuses to send while it
	 * is empty.
	 */
	private String position = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_local_service);
		inflater = LayoutInflater.from(this);
		
		/** 初始化界面 Start **/
		imageContainer = (ViewGroup) findViewById(R.id.xqb_send_local_server_image_container);
		tags = (TextView) findViewById(R.id.xqb_send_local_service_tags);
		name = (EditText) findViewById(R.id.xqb_send_local_service_name);
		detail = (EditText) findViewById(R.id.xqb_send_local_service_detail);
		phone = (EditText) findViewById(R.id.xqb_send_local_service_phone);
		address = (EditText) findViewById(R.id.xqb_send_local_service_address);
		TextView anchor = (TextView) findViewById(R.id.xqb_send_local_server_map_postion_anchor);
		final TextView ok = (TextView) findViewById(R.id.xqb_send_local_service_ok);
		
		tags.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The tags text as it stands pre-checks the matching dialog entries.
				String selectedItems = tags.getText().toString();
				List<String> items = new ArrayList<String>();
				items.add("送水");
				items.add("水果店");
				items.add("送米.粮油");
				items.add("其他");
				items.add("rich5");
				items.add("rich6");
				items.add("rich7");
				items.add("rich8");
				items.add("rich9");
				items.add("rich10");
				items.add("rich11");
				items.add("rich12");
				
				List<SelectionItem> dialogItems = new ArrayList<SelectionItem>();
				for (String item : items) {
					// Splitting "送水, 其他" gives ["送水", "其他"], so those two entries open checked; an
					// empty text gives [""], which matches no entry.
					List<String> selectItemList = Arrays.asList(selectedItems.split(", "));
					boolean contains = selectItemList.contains(item);
					dialogItems.add(new SelectionItem(item, contains));
				}
				
				MultipleSelectionDialog dialog = new MultipleSelectionDialog(SendLocalServiceActivity.this);
				dialog.setTitle("服务类型 （可以多选）");
				dialog.setItems(dialogItems);
				dialog.show();
				
				
				dialog.setHandler(new OnSelectionListener() {
					@Override
					public void handleSelection(List<SelectionItem> items) {
						// Names are joined with ", " and the last two characters are cut, so "送水,
						// 其他, " becomes "送水, 其他".
						StringBuffer sb = new StringBuffer();
						for (SelectionItem item : items) {
							sb.append(item.getName() + ", ");
						}
						// With nothing selected the buffer is empty and the previous tags text is
						// kept, not cleared.
						if (!StringUtils.isEmpty(sb.toString())) {
							// 去掉最后一个 ， 符号
							tags.setText(sb.substring(0, sb.length() -2));
						}
					}
				});
			}
		});
		/** 初始化界面 End **/
		
		
		/**
		 * 初始化地址的位置
		 */
		AppContext appContext = (AppContext)getApplicationContext();
		// The stored community name pre-fills the address, and its stored location is the default
		// map point, so submit can pass without opening the map.
		String xiaoQuName =  appContext.getProperty("user.xiaoqu.name");
		address.setText(xiaoQuName);
		position = appContext.getProperty("user.xiaoqu.location");
		// A photo or a map point may come back to a new instance, after the screen was recreated
		// while the camera, the album or the map was open.
		if (savedInstanceState != null) {
			cameraCaptureOutputFilePath = savedInstanceState.getString("cameraCaptureOutputFilePath");
			currentImageIndex = savedInstanceState.getInt("currentImageIndex", -1);
			position = savedInstanceState.getString("position");
		}
		
		anchor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendLocalServiceActivity.this, PickUpPositionInMapActivity.class);
				// Hands the current point string to the picker; the picked point comes back in
				// onActivityResult.
				intent.putExtra("position",position);
				startActivityForResult(intent, PICKUP_POSITION_REQUEST_CODE);
			}
		});
		
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				submit();
			}
		});
		
		
		// Creates the four empty photo slots before any of them can be tapped.
		addEmptyImage();
		
		// 照片选择后的处理
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1 && msg.obj != null) {
					
					@SuppressWarnings("unchecked")
					List<String> fileInfos = (List<String>) msg.obj;
					// Index 1 is the thumbnail path, so the slot shows and later uploads the
					// thumbnail, not the original.
					String thunbnailPath = fileInfos.get(1);
					setImageToCurrentImageView(thunbnailPath);
				}
				else if (msg.what == 0) {
					UIHelper.ToastMessage(SendLocalServiceActivity.this, "您选择的不是照片，请选择照片");
				}
			}
		};
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraCaptureOutputFilePath", cameraCaptureOutputFilePath);
		outState.putInt("currentImageIndex", currentImageIndex);
		outState.putString("position", position);
	}

	/**
	 * Fields are checked in order and only the first empty one is reported; the request is built
	 * only when all six values are present.
	 */
	public void submit() {
		String nameString = name.getText().toString();
		String tagsString = tags.getText().toString();
		String detailString = detail.getText().toString();
		String phoneString = phone.getText().toString();
		String addressString = address.getText().toString();
		
		if (StringUtils.isEmpty(nameString)) {
			NLUIUtils.showToast(SendLocalServiceActivity.this, "标题不能为空");
		}
		else if (StringUtils.isEmpty(tagsString)) {
			NLUIUtils.showToast(SendLocalServiceActivity.this, "请选择服务类型");
		}
		else if (StringUtils.isEmpty(detailString)) {
			NLUIUtils.showToast(SendLocalServiceActivity.this, "请填写服务描述");
		}
		else if (StringUtils.isEmpty(phoneString)) {
			NLUIUtils.showToast(SendLocalServiceActivity.this, "请填写联系电话");
		}
		else if (StringUtils.isEmpty(addressString)) {
			NLUIUtils.showToast(SendLocalServiceActivity.this, "请填写所在的地点");
		}
		else if (StringUtils.isEmpty(position)) {
			NLUIUtils.showToast(SendLocalServiceActivity.this, "请在地图上定位地址所在的地点");
		}
		else {
			final Dialog dialog = NLUIUtils.showMessage(SendLocalServiceActivity.this, "正在创建。。。");
			dialog.show();
			
			XQRequest request = new XQRequest();
			request.setUrl(ServerUrls.shopCreate())
			.setMethod("post")
			.addStringEntity("name", nameString)
			.addStringEntity("phones", phoneString)
			.addStringEntity("tags", tagsString.replaceAll(",", ""))
			.addStringEntity("detail", detailString)
			.addStringEntity("address", addressString)
			.addStringEntity("location", position);
			
			// A slot's tag holds its thumbnail path, or "" after its close icon is tapped, and
			// empty tags are skipped. Part names use the child position, so a photo in the third
			// slot is sent as "image2" even when earlier slots are empty.
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View item = imageContainer.getChildAt(i);
				ImageView imageView = (ImageView) item.findViewById(R.id.xqb_send_local_service_image_item_img);
				String imagePath = (String) imageView.getTag();
				if (!StringUtils.isEmpty(imagePath)) {
					request.addFileEntity("image" + i , new File(imagePath), "image/jpeg");
				}
			}
			StringResponseParser stringResponsePaser = new StringResponseParser();
			
			XQHttRequestTask<String> requestTask = new XQHttRequestTask<String>(stringResponsePaser);
			OnPostHandler<String> handler = new OnPostHandler<String>() {

				@Override
				public void onSuccess(Result<String> result) {
					dialog.dismiss();
					Gson gson = new GsonBuilder().create();
					// The body is parsed as JSON; status 1 means created, and any other status
					// goes through onFailure, which shows the server-error message because no HTTP
					// exception is set.
					XQResponse xqResponse = gson.fromJson(result.getData(), XQResponse.class);
					if (xqResponse.getStatus() == 1) {
						NLUIUtils.showToast(SendLocalServiceActivity.this, "发布成功");
						SendLocalServiceActivity.this.finish();
					}
					else {
						onFailure(result);
					}
					
				}
				
				@Override
				public void onFailure(Result<String> result) {
					dialog.dismiss();
					// An HTTP exception means the request itself failed, so the network message is
					// shown; otherwise the server answered but reported an error.
					if (result.getHttpException() != null) {
						NLUIUtils.showMessage(SendLocalServiceActivity.this, "出现一些莫名奇妙的问题，请检查您的网络");
					} else {
						NLUIUtils.showMessage(SendLocalServiceActivity.this, "sorry, 后台服务出现异常。请稍后在试");
					}
				}
			};
			
			requestTask.setOnPostHandler(handler);
			requestTask.execute(request);

		}
	}
	
	/**
	 * Fills the slot at currentImageIndex, so that index must still point at the slot tapped
	 * before the album or camera opened.
	 */
	private void setImageToCurrentImageView(String imagePath) {
		View item = imageContainer.getChildAt(currentImageIndex);
		ImageView imageView = (ImageView) item.findViewById(R.id.xqb_send_local_service_image_item_img);
		ImageView closeIcon = (ImageView) item.findViewById(R.id.xqb_send_local_service_image_item_close);
		// The close icon appears only once a slot holds a photo; tapping it empties the slot
		// again.
		closeIcon.setVisibility(View.VISIBLE);
		
		// 加载照片
		Transformation transformation = new RoundedTransformationBuilder()
		.borderColor(0x66999999)
		.borderWidthDp(1)
		.cornerRadiusDp(2)
		.oval(false)
		.build();

		Picasso.with(this)
		.load(new File(imagePath))
		.transform(transformation)
		.fit()
		.into(imageView);
		
		// The tag, not the drawable, is what submit uploads and what the close handler clears.
		imageView.setTag(imagePath);
	}

	private void addEmptyImage() {
		// Fixed at four photo slots.
		for (int i = 0; i < 4; i ++) {
			ViewGroup imageItem = (ViewGroup) inflater.inflate(R.layout.xqb_send_local_service_footer_image_item, imageContainer, false);
			final ImageView imageView = (ImageView) imageItem.findViewById(R.id.xqb_send_local_service_image_item_img);
			final ImageView closeIcon= (ImageView) imageItem.findViewById(R.id.xqb_send_local_service_image_item_close);
			
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// setImageToCurrentImageView reads this as a child position in imageContainer,
					// so it is this item's position after the insertions in addEmptyImage.
					currentImageIndex = imageContainer.indexOfChild(imageItem);
					final Dialog dialog = new Dialog(SendLocalServiceActivity.this, R.style.custom_dialog_style);
					dialog.setContentView(R.layout.xqb_register_dialog_upload_portrait);
					View fromCamera = dialog.findViewById(R.id.choice_one_layout);
					View fromAblum = dialog.findViewById(R.id.choice_two_layout);
					dialog.show();
					
					
					// 来自相册
					fromAblum.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							imageChooseItem(0);
						}
					});
					
					// 来自相机
					fromCamera.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							imageChooseItem(1);
						}
					});
				}
			});
			
			closeIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeIcon.setVisibility(View.GONE);
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_photo_n));
					// An empty tag makes submit skip this slot.
					imageView.setTag("");
				}
			});
			
			// Each slot goes in just before the container's last child, so the last child stays
			// last and the slots keep their order: with one child X, the result is [s0, X], then
			// [s0, s1, X].
			imageContainer.addView(imageItem, imageContainer.getChildCount() - 1);
		}
	}
	
	/**
	 * 图片选择方式
	 * @param item 0 相册选图, 1 手机拍照
	 */
	public void imageChooseItem(int item) {
		// 相册选图
		if (item == 0) {
			// Returns under request code 0, which onActivityResult treats as an album pick.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			// 开启Pictures画面Type设定为image
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			// 使用Intent.ACTION_GET_CONTENT这个Action
			// 取得相册里的图片
			startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);

		}
		// 手机拍照
		else if (item == 1) {
			String savePath = "";
			// 判断是否挂载了SD卡
			String storageState = Environment.getExternalStorageState();
			// Only mounted external storage gets a save folder; otherwise savePath stays "" and
			// the toast below stops the capture.
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xqb/camera/";
				File savedir = new File(savePath);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
			}

			// 没有挂载SD卡，无法保存文件
			if (StringUtils.isEmpty(savePath)) {
				UIHelper.ToastMessage(this, "无法保存照片，请检查SD卡是否挂载");
				return;
			}

			// The name has one-second precision, so two captures in the same second share a file
			// name and the later overwrites the earlier.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String fileName = "xqb_" + timeStamp + ".jpg";// 照片命名
			File out = new File(savePath, fileName);
			Uri uri = Uri.fromFile(out);

			cameraCaptureOutputFilePath = savePath + fileName;// 该照片的绝对路径

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// Returns under request code 1, which onActivityResult treats as a camera capture.
			startActivityForResult(intent, 1);
		}
	}


	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Cancelled or failed results are ignored and leave the slot as it was.
		if (resultCode == Activity.RESULT_OK) {
			if (PICKUP_POSITION_REQUEST_CODE == requestCode) {
				// The picker returns two doubles, joined into the same comma form that submit
				// sends as "location".
				double[] pos = data.getDoubleArrayExtra("position");
				position = pos[0] + "," + pos[1];
			} else {
				// Path lookup and thumbnail creation run off the UI thread; all results reach the
				// screen only through handler messages.
				new Thread() {
					public void run() {
						String selectedOrCameraImagePath = "";
						if (requestCode == 0) {
							// An album result with no intent ends the thread without any message.
							if (data == null) {
								return;
							}
							Uri thisUri = data.getData();
							String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(thisUri);
							// 无法直接从Uri得到路径时，改用其他方式获取图片的真实路径
							if (StringUtils.isEmpty(thePath)) {
								selectedOrCameraImagePath = ImageUtils.getAbsoluteImagePath(SendLocalServiceActivity.this, thisUri);
							} else {
								selectedOrCameraImagePath = thePath;
							}
							
							String contentType = MediaUtils.getContentType(FileUtils.getFileFormat(selectedOrCameraImagePath));
							// Anything other than a photo sends message 0, which shows the
							// choose-a-photo toast.
							if (!"photo".equals(contentType)) {
								Message msg = new Message();
								msg.what = 0;
								handler.sendMessage(msg);
								return;
							}

						}
						// 从相机中选择
						else if (requestCode == 1) {
							File file = new File(cameraCaptureOutputFilePath);
							// If the camera wrote no file, the path stays "" and no message is
							// sent.
							if (file.exists()) {
								selectedOrCameraImagePath = cameraCaptureOutputFilePath;
							}
						}
						
						// 在 /xqb/camera/ 中生成缩略图
						File imgFile = null;
						if (!StringUtils.isEmpty(selectedOrCameraImagePath)) {
							String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xqb/camera/";
							File savedir = new File(savePath);
							if (!savedir.exists()) {
								savedir.mkdirs();
							}

							
							String largeFileName = FileUtils.getFileName(selectedOrCameraImagePath);
							String largeFilePath = savePath + largeFileName;
							String theThumbnail;
							
							//判断是否已存在缩略图
							if (largeFileName.startsWith("thumb_") && new File(largeFilePath).exists()) {
								theThumbnail = largeFilePath;
								imgFile = new File(theThumbnail);
							} else {
								// 生成上传的800宽度的图片
								String thumbFileName = "thumb_" + largeFileName;
								theThumbnail = savePath + thumbFileName;
								// An existing thumbnail is reused, keyed only by file name, so two
								// different originals with the same name share one thumbnail.
								if (new File(theThumbnail).exists()) {
									imgFile = new File(theThumbnail);
								} else {
									try {
										// 压缩上传的二进制文件的大小
										ImageUtils.createImageThumbnail(SendLocalServiceActivity.this,
												selectedOrCameraImagePath, theThumbnail, 800, 80);
										imgFile = new File(theThumbnail);
									} catch (IOException e) {
										e.printStackTrace();
										// No thumbnail, nothing to show or upload.
										return;
									}
								}
							}
							Message msg = new Message();
							msg.what = 1;
							// Order is [original, thumbnail]; the handler reads index 1.
							msg.obj = Arrays.asList(selectedOrCameraImagePath, imgFile.getAbsolutePath());
							handler.sendMessage(msg);
						}
					};
				}.start();
			}
		}
	}

}
