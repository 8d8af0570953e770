/*
 * Binds a list of user photos to RecyclerView items, each showing one image with an optional
 * status label. A photo with a non-empty local upload path shows that file with an "uploading"
 * label. Otherwise the image is loaded from the server path built by ServerUrls.imagePath, and a
 * not-verified label appears unless the status is VALID. Tapping a photo builds a
 * PhotoPagerActivity intent holding the tapped position and every photo's path, then hands it to
 * the hosting UserImageCenterActivity's previewPhoto. The list is kept by reference, so the
 * caller's changes appear once the adapter is notified.
 */
package com.solrirel.xqb.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solrirel.xqb.R;
import com.solrirel.xqb.UserImageCenterActivity;
import com.solrirel.xqb.common.StringUtils;
import com.solrirel.xqb.util.ServerUrls;

import java.io.File;
import java.util.ArrayList;

import me.iwf.photopicker.PhotoPagerActivity;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
  /**
   * The initial empty list is replaced by the constructor argument.
   */
  private ArrayList<UserImageCenterActivity.PhotoInfo> photoPaths = new ArrayList<>();
  private Context mContext;
  private LayoutInflater inflater;

  public PhotoAdapter(Context mContext, ArrayList<UserImageCenterActivity.PhotoInfo> photoPaths) {
    this.photoPaths = photoPaths;
    this.mContext = mContext;
    inflater = LayoutInflater.from(mContext);
  }

  @Override public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the item view itself.
    View itemView = inflater.inflate(R.layout.nl_item_photo, parent, false);
    return new PhotoViewHolder(itemView);
  }

  @Override public void onBindViewHolder(PhotoViewHolder holder, final int position) {
    UserImageCenterActivity.PhotoInfo photoInfo = photoPaths.get(position);

    // A local upload path takes precedence over image_path whenever it is non-empty.
    if (! StringUtils.isEmpty(photoInfo.uploading_image_file_uri)) {
      Uri uri = Uri.fromFile(new File(photoInfo.uploading_image_file_uri));
      Glide.with(mContext)
              .load(uri)
              .centerCrop()
              .thumbnail(0.1f)
              .placeholder(R.drawable.ic_photo_black_48dp)
              .error(R.drawable.ic_broken_image_black_48dp)
              .into(holder.ivPhoto);
      // Both branches set the label's visibility because holders are recycled, and a label left
      // unset would keep the previous photo's state.
      holder.photoStatusTxt.setVisibility(View.VISIBLE);
      holder.photoStatusTxt.setText("上传中...");
    } else {
      Glide.with(mContext)
              .load(ServerUrls.imagePath(photoInfo.image_path))
              .centerCrop()
              .thumbnail(0.1f)
              .placeholder(R.drawable.ic_photo_black_48dp)
              .error(R.drawable.ic_broken_image_black_48dp)
              .into(holder.ivPhoto);
      // Calling equalsIgnoreCase on the constant accepts "valid" in any case, and a null status
      // shows the not-verified label instead of throwing.
      if ("VALID".equalsIgnoreCase(photoInfo.image_status)) {
        holder.photoStatusTxt.setVisibility(View.GONE);
      } else {
        holder.photoStatusTxt.setVisibility(View.VISIBLE);
        holder.photoStatusTxt.setText(R.string.nl_image_not_verified);
      }
    }


    // The position is captured at bind time, and the listener is replaced on each bind.
    holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent intent = new Intent(mContext, PhotoPagerActivity.class);
        intent.putExtra("current_item", position);
        // The path list is built at tap time from the current photos, one entry per photo, so
        // current_item indexes it directly.
        intent.putExtra("photos", getPhotoStringPaths());
        // In any other context the tap does nothing.
        if (mContext instanceof UserImageCenterActivity) {
          ((UserImageCenterActivity)mContext).previewPhoto(intent);
        }
      }
    });
  }

  /**
   * Mixes local file paths and server URLs, using the same precedence as onBindViewHolder so each
   * entry matches its grid item.
   */
  private ArrayList<String> getPhotoStringPaths() {
    ArrayList<String> paths = new ArrayList<>();
    for (UserImageCenterActivity.PhotoInfo photoInfo : photoPaths) {
      if (! StringUtils.isEmpty(photoInfo.uploading_image_file_uri)) {
        paths.add(photoInfo.uploading_image_file_uri);
      } else {
        paths.add(ServerUrls.imagePath(photoInfo.image_path));
      }
    }
    return paths;
  }

  @Override
  public int getItemCount() {
    return photoPaths.size();
  }

  /**
   * Looks up the image and label views once per holder so each bind can reuse them.
   */
  public static class PhotoViewHolder extends RecyclerView.ViewHolder {
    private ImageView ivPhoto;
    private TextView photoStatusTxt;

    public PhotoViewHolder(View itemView) {
      super(itemView);
      ivPhoto = (ImageView) itemView.findViewById(R.id.nl_item_photo_photo);
      photoStatusTxt = (TextView) itemView.findViewById(R.id.nl_item_photo_state_txt);
    }
  }
}
