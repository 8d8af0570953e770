// Stand-in for the me.iwf.photopicker library, written for this app's callers: shows the "photos"
// (http URLs or local file paths) as swipeable pages, starting at "current_item".
package me.iwf.photopicker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class PhotoPagerActivity extends Activity {

	public static final String EXTRA_CURRENT_ITEM = "current_item";
	public static final String EXTRA_PHOTOS = "photos";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		@SuppressWarnings("unchecked")
		final List<String> photos = (List<String>) getIntent().getSerializableExtra(EXTRA_PHOTOS);
		// Only a bare black pager is shown, without the library's toolbar giving the page number.
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(container.getContext());
				String photo = photos.get(position);
				Picasso picasso = Picasso.with(container.getContext());
				RequestCreator request = photo.startsWith("http") ? picasso.load(photo) : picasso.load(new File(photo));
				request.fit().centerInside().into(imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra(EXTRA_CURRENT_ITEM, 0));
		setContentView(pager);
	}
}
