/*
 * Paints a randomly chosen bundled picture, scaled to the screen, as the wallpaper, and polls two
 * HTTP endpoints on timers to post notifications. onCreate reads the saved "listpref" choice and
 * the screen size into service fields, starts the update and ad timers, and starts Airpush push
 * notifications. ImagesEngine shares those fields: it refreshes them when shown or resized, and
 * drawFrame gets a picture from getRandomPic, which picks from the array that matches the choice
 * or the orientation. getAds and updateCheck run on timer threads and end in notifyMe, which posts
 * a notification that opens a web URL.
 */
package ca.jaldavel.livewallpaper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.tmclqmhsep.fafetjtimj156429.Airpush;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveWallpaper extends WallpaperService {
	private String APPNAME= "YOUR_APP_NAME";
	private String VERSION= "100";
	/**
	 * Shared by the service and the engine: true when the screen is wider than tall; getRandomPic
	 * reads it in "auto" mode and drawFrame uses it to choose the scaling axis.
	 */
	private Boolean mHorizontal;
	private static final String PREFERENCES_NAME = "Preferences";
	private SharedPreferences preferences;
	/**
	 * One of "horizontal", "vertical" or "auto" (the default), read from the same "Preferences"
	 * file the settings activity writes.
	 */
	private String listprefValue;
	 private int displayWidth = 0;
	 private int displayHeight= 0;
	 private int count=0;
	 private NotificationManager mgr = null;
	 private Context mContext;
	 private Timer adsTimer;
	 private Timer updateTimer;
	/**
	 * Hours between ad checks, replaced by the server reply; only setAdsTimer reads it, so a new
	 * value applies once the timer is rebuilt.
	 */
	private int adsRefreshRate=1;
	private Airpush airpush;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext  = getApplicationContext();
		preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		listprefValue = preferences.getString("listpref", "auto");
		
	    Display display =  ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    this.displayWidth = display.getWidth();
		this.displayHeight = display.getHeight();
		//to determine wether the display will be vertical or horizontal
		if (displayWidth>displayHeight)
			mHorizontal=true;
		else
			mHorizontal=false;
		mgr=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		updateTimer = new Timer();
		// The first check runs at once (delay 0), then every 43,200,000 ms; TimerTask runs on the
		// Timer's own thread, so the network call stays off the main thread.
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				updateCheck();					
			}
		}, 0, 1000*60*60*12);//12 hours
		setAdsTimer();
		if(airpush == null){
		airpush = new Airpush(getApplicationContext(), null);
		}
		
		airpush.startPushNotification(false);
		
	}
	
	private void setAdsTimer()
	{
		// A fresh Timer is made on each call because a cancelled Timer cannot be scheduled again;
		// with the default rate of 1 the first check comes 3,600,000 ms after start and repeats at
		// that period.
		adsTimer  = new Timer();
		adsTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				getAds();					
			}
		}, 1000*60*60*adsRefreshRate, 1000*60*60*adsRefreshRate);//adsRefreshRate hours
		
	}

/**
 * Posts a notification with the app icon; notIndex is both the notification id and the
 * PendingIntent request code, so the ad (0) and update (1) notifications each replace only their
 * own earlier one.
 */
public void notifyMe(String title, String description,String targetUrl,int notIndex)
{
		//To fire a notification when needed
	    Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.icon);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
				.setLargeIcon(bm)
		        .setSmallIcon(R.drawable.icon)
		        .setContentTitle(title)
		        .setContentText(description)
				.setAutoCancel(true);
		// Opens the target URL when the notification is tapped; only a web URL is taken
		Uri uriUrl = Uri.parse(targetUrl);
		// Any other scheme, including a string with no scheme, returns before anything is posted,
		// so no notification appears at all.
		if (!"http".equalsIgnoreCase(uriUrl.getScheme()) && !"https".equalsIgnoreCase(uriUrl.getScheme()))
			return;
		Intent resultIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext,notIndex,resultIntent, 0);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// notIndex allows the notification to be replaced later on.
		mNotificationManager.notify(notIndex, mBuilder.build());
}
	/**
	 * Posts app name, version code, country and language to the ad endpoint, then shows the reply
	 * as a notification and rebuilds the ad timer with the returned refresh rate.
	 */
	public void getAds() {
	
		HttpClient client = new DefaultHttpClient();  
		try {
			
			String postURL = "http://updates.example/andadscheck/";
            HttpPost post = new HttpPost(postURL);
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("APPNAME", APPNAME));
		    params.add(new BasicNameValuePair("VERSION", String.valueOf(getVersion())));
		    Locale locale = Locale.getDefault();
		    // Both are lowercased, so Locale en_US sends COUNTRY "us" and LANGUAGE "en".
		    params.add(new BasicNameValuePair("COUNTRY", locale.getCountry().toLowerCase()));
		    params.add(new BasicNameValuePair("LANGUAGE", locale.getLanguage().toLowerCase()));
              UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
              post.setEntity(ent);
              HttpResponse  responsePOST = client.execute(post);  
              HttpEntity resEntity = responsePOST.getEntity();
              
		      InputStream inputStream = resEntity.getContent();
		      BufferedReader reader = new BufferedReader(
		              new InputStreamReader(inputStream, "UTF-8"), 8);
		         StringBuilder sb = new StringBuilder();
              String line = null;
              while ((line = reader.readLine()) != null)
                    sb.append(line + "\n");			
              String response = sb.toString();
              System.out.println("RESPONSE: " + response);
              String title=null;
              String desc=null;
              String targetUrl=null;

              if(response.trim().equals("noAds") )
              {
            	  System.out.println("No Updates!: " );  
            	  return;
              }
              // Anything else must be a JSON object whose "status" array holds title, description,
              // URL and refresh hours in that order.
              JSONObject jObject = new JSONObject(response);
               try {
            	   // Fields are read in order, and a JSONException stops at the first bad index: a
            	   // three-element array sets title, description and URL, keeps the old rate and
            	   // still posts.
            	   title = jObject.getJSONArray("status").getString(0);
            	   desc = jObject.getJSONArray("status").getString(1);
            	   targetUrl = jObject.getJSONArray("status").getString(2);
            	   adsRefreshRate = jObject.getJSONArray("status").getInt(3);
               } catch (JSONException e) {}
               System.out.println("RESPONSE: " + title+desc+targetUrl);
               if(desc!=null && targetUrl!=null)
            	   {
            	   // Cancelling from inside its own task lets this run finish; setAdsTimer then
            	   // starts a new timer whose first run comes one full new period later.
            	   adsTimer.cancel();
            	   notifyMe( title , desc,  targetUrl,0);
            	   setAdsTimer();
            	   }
               
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early "noAds" return.
			client.getConnectionManager().shutdown();
		}
	
	}
	
	/**
	 * Same request and parsing as getAds, but without locale fields or refresh rate; "noUpdates"
	 * means nothing to show, and a reply is posted under notification id 1.
	 */
	public void updateCheck()
	{
		HttpClient client = new DefaultHttpClient();  
		try {
			
			String postURL = "http://updates.example/andupdatescheck/";
            HttpPost post = new HttpPost(postURL);
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("APPNAME", APPNAME));
		    params.add(new BasicNameValuePair("VERSION", String.valueOf(getVersion())));
              UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
              post.setEntity(ent);
              HttpResponse  responsePOST = client.execute(post);  
              HttpEntity resEntity = responsePOST.getEntity();
              
		      InputStream inputStream = resEntity.getContent();
		      BufferedReader reader = new BufferedReader(
		              new InputStreamReader(inputStream, "UTF-8"), 8);
		         StringBuilder sb = new StringBuilder();
              String line = null;
              while ((line = reader.readLine()) != null)
                    sb.append(line + "\n");			
              String response = sb.toString();
              System.out.println("RESPONSE: " + response);
              String title=null;
              String desc=null;
              String targetUrl=null;

              if(response.trim().equals("noUpdates") )
              {
            	  System.out.println("No Updates!: " );  
            	  return;
              }
              JSONObject jObject = new JSONObject(response);
               try {
            	   title = jObject.getJSONArray("status").getString(0);
            	   desc = jObject.getJSONArray("status").getString(1);
            	   targetUrl = jObject.getJSONArray("status").getString(2);
               } catch (JSONException e) {}
               System.out.println("RESPONSE: " + title+desc+targetUrl);
               if(desc!=null && targetUrl!=null)
            	   notifyMe( title , desc,  targetUrl,1);
               
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		
	}
	
/**
 * Returns the installed versionCode, or 0 if the package lookup fails.
 */
public int getVersion()
{
	   int v = 0;
	    try {
	        v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return v;
	}
	
	
	@Override
	public void onDestroy() {
		// Both timers are cancelled so their threads stop polling after the service ends.
		updateTimer.cancel();
		adsTimer.cancel();
		super.onDestroy();
	}

	public Engine onCreateEngine() {
		return new ImagesEngine();
	}

	/**
	 * One engine per wallpaper surface; it draws with the service's shared size, orientation and
	 * preference fields.
	 */
	class ImagesEngine extends Engine implements SensorEventListener {
	      private Sensor mAccelerometer;
	      private SensorManager mSensorManager;

	      private final Handler handler = new Handler();
		private final Runnable drawRunner = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
	  	/**
	  	 * Field initializers run when onCreateEngine builds the engine, before
	  	 * onCreate(SurfaceHolder).
	  	 */
	  	Display display =  ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getOrientation();
		/**
		 * Uses rotation rather than size: 90 or 270 degrees counts as horizontal, and the shared
		 * mHorizontal field is overwritten.
		 */
		public boolean checkOrientation() {
			  int rotation = display.getOrientation();
			  if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)
				mHorizontal=true;
			  else
				mHorizontal=false;
			return mHorizontal;
		}
		private boolean mInitialized;
		private final float NOISE = 2.0f;
		private float mLastX;
		private float mLastY;
		private float mLastZ;
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		private float mXOffset = 0;
		/**
		 * Offset at the last redraw; it starts at 0, the first page, and changes only when a
		 * redraw happens.
		 */
		private float mXOldOffset=0;
		private float mYOffset = 0;
		private float mXStep = 0;
		private float mXOldStep =0;
		private float mYStep = 0;
		private float mXPixels = 0;
		private float mYPixels = 0;
		
		/**
		 * Re-reads the choice and picks both pictures again under it.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			listprefValue = preferences.getString("listpref", "auto");        
			image1=getRandomPic();
			image2=getRandomPic();        
		}
		final SurfaceHolder holder = getSurfaceHolder();
		private Canvas c = null;

		/**
		 * Pictures are picked with whatever listprefValue and mHorizontal the service set in its
		 * onCreate.
		 */
		ImagesEngine() {
			image1=getRandomPic();
			image2=getRandomPic();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);	
			mInitialized = false;
			mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Registered here and unregistered in onDestroy; onSensorChanged does nothing with the
			// readings.
			mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);

		    setDisplayDimension();
		}
		
		@Override
		public void onDestroy() {
			mSensorManager.unregisterListener(this);
			super.onDestroy();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Becoming hidden does nothing.
			if (visible) {
				// Re-reading here makes a choice saved in the settings screen apply the next time
				// the wallpaper is shown, and each showing draws a new random picture.
				preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				setDisplayDimension();
				listprefValue = preferences.getString("listpref", "auto");
				drawFrame();
			}
			
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			setDisplayDimension();
		}
		
		/*
		 * Calculates the display height and width and determines
		 * if the orientation is vertical or not.
		 */
		private void setDisplayDimension() {
		    Display display =  ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		    displayWidth = display.getWidth();
			displayHeight = display.getHeight();
			if (displayWidth>displayHeight)
				mHorizontal=true;
			else
				mHorizontal=false;
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
		}	
		public Bitmap image1=null;
		public Bitmap image2=null;
		public TypedArray imgs;
		  /**
		   * Picks a random resource id from the array chosen by listprefValue (in "auto", by
		   * mHorizontal) and decodes it to a full-size bitmap.
		   */
		  private Bitmap getRandomPic() {
				  System.out.println("getRandomPic: ");  
				if (listprefValue.equals("horizontal"))
			  		  imgs = getResources().obtainTypedArray(R.array.horizontal);
				  else if  (listprefValue.equals("vertical"))
			  		  imgs = getResources().obtainTypedArray(R.array.vertical);
				  else if (listprefValue.equals("auto"))
				  {
					  imgs = getResources().obtainTypedArray(R.array.vertical);
					  imgs.recycle();
				   if(mHorizontal)
				  		  imgs = getResources().obtainTypedArray(R.array.horizontal);  
				   else
				  		  imgs = getResources().obtainTypedArray(R.array.vertical);
				  }
		    Random rand = new Random();
		    // nextInt throws on an empty array, so each array needs at least one entry.
		    int rndInt = rand.nextInt(imgs.length());
		    int resID = imgs.getResourceId(rndInt, 0);
		    // The TypedArray is recycled once its id has been read, so the id stays valid.
		    imgs.recycle();
		        return BitmapFactory.decodeResource(getResources(), resID);

		  }
		  
		  @Override
			public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) 
			{
				/*
					Redraws with a new picture when the home screen is scrolled by
					one page, or wraps between the first and the last page.
				*/  
				
				mXOffset = xOffset;
				mYOffset = yOffset;
				mXStep = xOffsetStep;
				mYStep = yOffsetStep;
				mXPixels = xPixelOffset;
				mYPixels = yPixelOffset;
				// Redraws when the offset has moved by exactly one page step: with 5 pages the
				// step is 0.25, so a move from 0.25 to 0.5 gives |0.25 - 0.25| < 1e-6 and a new
				// picture.
				if (Math.abs(Math.abs(mXOffset - mXOldOffset) - mXStep) < 1e-6f) 
				{
					drawFrame();
					mXOldOffset = mXOffset;
				}
				// A jump between the first and last page is not one step, so it is caught here.
				if (mXOldOffset == 1.0f && mXOffset == 0.0f || mXOldOffset == 0.0f && mXOffset == 1.0f ) 
				{
					drawFrame();
					mXOldOffset = mXOffset;
				}
			}
		
		/**
		 * Picks a new picture on every call, scales it to fill the screen's long axis, then fades
		 * it in.
		 */
		void drawFrame(){
			SurfaceHolder holder = getSurfaceHolder();
			Bitmap scaledPicture;
			image1=getRandomPic();
			if(!mHorizontal)
			{
			int screenHeight = displayHeight;
			int bitmapHeight = image1.getHeight();
			// Vertical fits height: a 960x1200 bitmap on a 1920-high screen gives scale 1.6 and
			// width 1536.
			float scale = screenHeight / (float) bitmapHeight;
			int newwidth = (int) (image1.getWidth() * scale);
			scaledPicture = Bitmap.createScaledBitmap(
			    image1, newwidth, displayHeight, false);
			}
			else
			{
				int screenWidth = displayWidth;
				int bitmapWidth= image1.getWidth();
				// Horizontal fits width: a 1200x800 bitmap on a 1920-wide screen gives scale 1.6
				// and height 1280.
				float scale = screenWidth / (float) bitmapWidth;
				int newheight = (int) (image1.getHeight() * scale);
				scaledPicture = Bitmap.createScaledBitmap(
				    image1, screenWidth, newheight, false);
			}
			
			  // fade the new picture in
			  Paint paint = new Paint(); 
			  // Draws 51 frames with alpha 1, 6, ..., 251.
			  for(int x=1;x<255;x=x+5){
			  c = holder.lockCanvas();
			  paint.setAlpha(x);
			  // lockCanvas returns null when the surface is not ready; that frame is skipped.
			  if (c != null) {
				  c.drawBitmap(scaledPicture, 0, 0, paint);
				  holder.unlockCanvasAndPost(c);
				  }
			  }
			}
	
		@Override
		public void onSensorChanged(SensorEvent event) {
			
		}
}
	
}
