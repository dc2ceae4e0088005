package app.lornefen.com.lornefen.adapters;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.lornefen.com.lornefen.R;
import app.lornefen.com.lornefen.model.LornefenAnalytics;
import app.lornefen.com.lornefen.model.LornefenEvent;
import app.lornefen.com.lornefen.model.LornefenModel;
import app.lornefen.com.lornefen.object.SegmentObject;
import app.lornefen.com.lornefen.utils.Logger;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows for a skill's segments. Play and rep entry store the chosen video or segment id in the
 * model, then post an EventBus event for whoever handles it.
 */
public class SkillSegmentAdapter extends ArrayAdapter<SegmentObject> {
	private int currentPosition;
	private View view;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoaderConfiguration config;
    private LornefenModel model;
    private LornefenAnalytics analytics;
    private File cacheDir;
    private DisplayImageOptions options;
	public SkillSegmentAdapter(Context context, Application application, ArrayList<SegmentObject> users) {
		super(context, 0, users);
        model = LornefenModel.getInstance(context);
        new ImageLoaderConfiguration.Builder(context).build(); 
        // Images are cached on external storage when it is mounted, otherwise in the app's private
        // cache. The folder is created if it is missing.
        if (android.os.Environment.getExternalStorageState().equals(
        "mounted"))
			{
				cacheDir = new File(
					Environment.getExternalStorageDirectory(),
					"LornefenAssets");
			}
        else
        	cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
			cacheDir.mkdirs();
        }
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.image_loading)   //Image shown while the image is loading.
        .showImageOnFail(R.drawable.image_failed)   //This image will be shown when the image can not be loaded.
        .bitmapConfig(Bitmap.Config.RGB_565)        //Saves memory compared to ARGB_8888
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)   //The scale type given will only correspond to the optimization of the size of the image into the memory. The scale type on display will always be the same for the imageview.
        .cacheInMemory(true)                        //Allows you to specify whether the image will be recorded in the memory cache.
        .cacheOnDisk(true)                          //Allows you to specify whether the image will be recorded in the disk cache.
        .resetViewBeforeLoading(true)               //Enabling this option allows the reset of the ImageView before launching an async task to download an image.
        .displayer(new FadeInBitmapDisplayer(300))  //Fades the image in when it is displayed.
        .build();
		// ImageLoader is a process-wide singleton. After the first init, later init calls keep the
		// first configuration, so this block only takes effect once.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .memoryCache(new WeakMemoryCache())
        .denyCacheImageMultipleSizesInMemory()
        .discCache(new UnlimitedDiscCache(cacheDir))//Add unlimited cache.
        .discCacheFileNameGenerator(new Md5FileNameGenerator())
        .threadPoolSize(5)
        // The thread pool size for the executor.
        .defaultDisplayImageOptions(options)
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .build();
        imageLoader.init(config);
        analytics = LornefenAnalytics.getInstance(context, application);
		
		
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Check if an existing view is being reused, otherwise inflate the view
		currentPosition = position;
		view = convertView;
		final SegmentObject segmentObj = getItem(currentPosition);
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext())
					.inflate(R.layout.fragment_segment_item, parent, false);
		}
		// Lookup view for data population
		TextView titleView = (TextView) convertView.findViewById(R.id.challenge_title);
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.challenge_image);
		final ImageView challengeIcon = (ImageView) convertView.findViewById(R.id.challenge_icon);
		final LinearLayout howManyLayout = (LinearLayout) convertView.findViewById(R.id.submit_container);
		final LinearLayout completedLayout = (LinearLayout) convertView.findViewById(R.id.retry_container);
		// Kept so retry can restore the "new" icon.
		final Drawable challenge_new= convertView.getResources().getDrawable(R.drawable.challenge_new);

		titleView.setText(segmentObj.title);
		// loadImage hands back the bitmap instead of setting it, so setImageBitmap can resize the
		// view to the image's proportions.
		// A recycled row may show another segment by the time its image arrives.
		imageView.setTag(segmentObj.image);
		imageLoader.loadImage(segmentObj.image, new SimpleImageLoadingListener() {
		    @Override
		    public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
		        // A cached image arrives before layout, so it is set once the row has its width.
		        imageView.post(new Runnable() {
		            public void run() {
		                if (imageUri.equals(imageView.getTag())) {
		                    setImageBitmap(new BitmapDrawable(loadedImage).getBitmap(), imageView);
		                }
		            }
		        });
		    }
		});

        Button button = (Button) convertView.findViewById(R.id.play_btn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {     
            	playVideo(segmentObj.video, segmentObj.title, segmentObj.isChallenge);
            }
        });
        
        final Button btnReps = (Button) convertView.findViewById(R.id.diddo_btn);
		btnReps.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {     
		    	launchPicker(segmentObj.id);
		    }
		});
		Button retryBtn = (Button) convertView.findViewById(R.id.retry_btn);
		retryBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {     
		    	retrySegment(howManyLayout, completedLayout, challengeIcon, challenge_new);
		    }
		});
		TextView view1 = (TextView) convertView.findViewById(R.id.retry_txt);
		view1.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {     
		    	retrySegment(howManyLayout, completedLayout, challengeIcon, challenge_new);
		    }
		});
		
		Logger.log("REPS COMPLETED", segmentObj.repsCompleted);
		// repsCompleted and repsNeeded must be integer text. Anything else throws
		// NumberFormatException.
		if(Integer.parseInt(segmentObj.repsCompleted) > 0){
			howManyLayout.setVisibility(View.GONE);
			completedLayout.setVisibility(View.VISIBLE);
			TextView repsDone = (TextView) convertView.findViewById(R.id.number_reps_completed);
			repsDone.setText(segmentObj.repsCompleted);
			// E.g. 12 done of 10 needed shows the completed icon, and 8 of 10 shows the failed
			// one.
			if(Integer.parseInt(segmentObj.repsCompleted) >= Integer.parseInt(segmentObj.repsNeeded)){
				challengeIcon.setImageDrawable(convertView.getResources().getDrawable(R.drawable.challenge_completed));
			}else{
				challengeIcon.setImageDrawable(convertView.getResources().getDrawable(R.drawable.challenge_failed));
			}
		}
		else{
			howManyLayout.setVisibility(View.VISIBLE);
			completedLayout.setVisibility(View.GONE);
			challengeIcon.setImageDrawable(convertView.getResources().getDrawable(R.drawable.challenge_new));
		}
		
		// Non-challenge rows override everything above: no rep entry, no result, instructional
		// icon.
		if(!segmentObj.isChallenge){
			howManyLayout.setVisibility(View.GONE);
			completedLayout.setVisibility(View.GONE);
			challengeIcon.setImageDrawable(convertView.getResources().getDrawable(R.drawable.challenge_instructional));
		}
		// Return the completed view to render on screen
		return convertView;
	}
	private void setImageBitmap(Bitmap image, ImageView imageView){
		// Fits the image to the view's width and keeps the aspect ratio. E.g. a view 600 wide with
		// a 300x200 image gives a scale of 2 and a height of 400. Before layout the width is 0, so
		// the height is 0 too.
		float scale = (float) imageView.getWidth()/image.getWidth();
		float h = scale * image.getHeight();
		// These layout params assume the image sits inside a RelativeLayout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageView.getWidth(),(int)h);
		imageView.setLayoutParams(lp);
		imageView.setImageBitmap(image);
	}
	private void playVideo(String videoPath, String videoTitle, Boolean is_challenge){
		// Set before posting so the PlayVideo handler reads this video.
		model.currentVideo = videoPath;
		if(is_challenge){
			analytics.trackEvent("Watch Challenge Video");
		}else{
			analytics.trackEvent("Watch Instructional Video");
		}
		
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("Video", videoTitle);
		analytics.trackEventWithProperties("Watched Video", properties);
		EventBus.getDefault().post(new LornefenEvent("PlayVideo"));
	}
	private void launchPicker(String segmentID){
		// Set before posting so the rep picker knows which segment it is recording.
		model.currentSegment = segmentID;
		EventBus.getDefault().post(new LornefenEvent("ShowRepPicker"));
	}
	/**
	 * Only the row's views change. segmentObj keeps its reps, so the next getView for this row
	 * shows the earlier result again.
	 */
	private void retrySegment(LinearLayout howManyLayout, LinearLayout completedLayout, ImageView challengeIcon, Drawable draw){
		howManyLayout.setVisibility(View.VISIBLE);
		completedLayout.setVisibility(View.GONE);
		challengeIcon.setImageDrawable(draw);
	}
}
