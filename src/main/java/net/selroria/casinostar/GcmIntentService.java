/*
 * Turns incoming push message intents into status-bar notifications that open MainActivity.
 * onHandleIntent reads the title, content, reqcode and param extras, parses reqcode to an int (0
 * when absent or non-numeric) and picks a builder. Code 2 goes to MakeBigText. Code 3 starts the
 * SendNotification task, which downloads an image for a big-picture notification. Every code other
 * than 2 also goes to sendNotification. All paths post under the one NOTIFICATION_ID and need a
 * drawable named app_icon, and clearAllNotifications removes them through the current Unity
 * activity.
 */
package net.selroria.casinostar;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IntentService calls onHandleIntent on a worker thread, one queued intent at a time.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Every notify call here uses this id, so each new notification replaces whichever one was
	 * shown before, whatever its request code.
	 */
	public static final int NOTIFICATION_ID = 1;
		
	public GcmIntentService() {
		// The string only names the service's worker thread.
		super("GcmIntentService");		
	}
	
	// Downloads the image given as third parameter and posts it as a big picture notification.
	private class SendNotification extends AsyncTask<String, Void, Bitmap>{	
		/**
		 * These are set in doInBackground and read in onPostExecute on the main thread, so one
		 * task instance carries exactly one notification.
		 */
		String title;
		String message;				
		Context context;

		public SendNotification(Context context) {
			this.context = context;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// The order is title, message, then an optional image URL, matching how onHandleIntent
			// calls execute.
			title = params[0];
			message = params[1];
			
			try
			{
				// The only caller always passes three values, so this holds even when param is
				// null; new URL(null) then throws, and the catch returns a null bitmap.
				if(params.length > 2){
					URL url = new URL(params[2]);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream in = connection.getInputStream();
					// The finally block closes the stream and disconnects whether decoding
					// succeeds or throws; decodeStream returns null for data it cannot decode.
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
						connection.disconnect();
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
			
			return null;
		}		
		
		/**
		 * This runs on the main thread after the download. img is null when nothing could be
		 * fetched, and it is still passed to bigPicture.
		 */
		protected void onPostExecute(Bitmap img) {
	        super.onPostExecute(img);
	        
	        Resources res = context.getResources();
	        // getIdentifier returns 0 when the package has no drawable named app_icon, and then no
	        // notification is posted.
	        int iconResID = res.getIdentifier("app_icon", "drawable", context.getPackageName());
	        
	        if(iconResID != 0){
	        	
				try
				{			
					NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent notiIntent = new Intent(context, MainActivity.class);
					// Request code 0 with no extras, so a tap only opens MainActivity;
					// FLAG_UPDATE_CURRENT reuses any existing PendingIntent with code 0.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.BigPictureStyle bigPic = new NotificationCompat.BigPictureStyle()
					.setBigContentTitle(title)
					.setSummaryText(message).bigPicture(img);
							
					Notification notification = new NotificationCompat.Builder(context)
					.setSmallIcon(iconResID)
					.setTicker(title)
					.setContentTitle(title)
					.setContentText(message)
					.setAutoCancel(true)
					.setStyle(bigPic)
					.setContentIntent(pendingIntent)
					.build(); 
							
					notiManager.notify(NOTIFICATION_ID, notification);
				}
				catch(Exception e) 
				{
					e.printStackTrace();
				}   
	        }
	    }
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// Only GCM data messages with extras are handled; other message types skip straight to
		// completeWakefulIntent.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { 
	        String strTitle = intent.getStringExtra("title");
	        String strContent = intent.getStringExtra("content");
	        String strRequestCode = intent.getStringExtra("reqcode");
	        String strParam = intent.getStringExtra("param");	        
	        
	        // For example, reqcode "3" gives 3, while a missing reqcode makes parseInt(null) throw
	        // NumberFormatException and leaves 0.
	        int nReqCode = 0;
	        try{
	        	nReqCode = Integer.parseInt(strRequestCode);
	        }catch (NumberFormatException e) { nReqCode = 0; }
	        
	        if(nReqCode == 3){
	        	// Code 3 also falls into the else branch below, so a big-text notification is
	        	// posted as well; whichever of the two is posted last stays, since both use
	        	// NOTIFICATION_ID.
	        	new SendNotification(this).execute(strTitle, strContent, strParam);
	        }

	        if(nReqCode == 2){	        	        		        				        	
	        	Resources res = getResources();
		    	int resID = res.getIdentifier("app_icon", "drawable", getPackageName());
		    	if(resID > 0){
		    		Intent intentNew = new Intent(getApplicationContext(), MainActivity.class);
		    		// With CLEAR_TOP and SINGLE_TOP, an existing MainActivity receives the intent
		    		// through onNewIntent instead of being recreated; NEW_TASK is required when
		    		// starting an activity from a service context.
		    		intentNew.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		    		intentNew.putExtra("reqcode", nReqCode);
			        if(strParam != null){
			        	intentNew.putExtra("param", strParam);
					} 
					// Using nReqCode as the request code keeps PendingIntents for different codes
					// apart; FLAG_UPDATE_CURRENT refreshes the param extra of an existing one with
					// the same code.
					PendingIntent contentIntent = PendingIntent.getActivity(this, nReqCode, intentNew, PendingIntent.FLAG_UPDATE_CURRENT);	
		    		MakeBigText(this, strTitle, strContent, resID, contentIntent);
		    	}
	        }
	        else
	        {
		        if(strTitle != null && strContent != null){
		        	sendNotification(nReqCode, this, strTitle, strContent, strParam);
		        }
	        }

		}
        
		// This runs for every intent, whether or not a notification was posted.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(int nReqCode, Context context, String strTitle, String strMsg, String strParam) {
		// A missing title or message posts nothing and returns silently.
		if(strTitle == null){
			return;
		}
		
		if(strMsg == null){
			return;
		}
	    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    Log.d("dada.util.gcm" , "sendNoti nReqCode=" + nReqCode + " Title= " + strTitle+ " strMsg=" + strMsg + " param=" + strParam);
	    
	    // Intent를 만들고, Stack Flag를 설정합니다.
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);	        
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("reqcode", nReqCode);
		if(strParam != null){
			mainIntent.putExtra("param", strParam);
		}
		// Same request-code scheme as the code-2 branch, so a tap delivers reqcode and param to
		// MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, nReqCode, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    	
    	Resources res = context.getResources();
    	int resID = res.getIdentifier("app_icon", "drawable", context.getPackageName());
    	if(resID > 0){
    		// The vibration pattern {0, 500} starts at once and vibrates for 500 ms; unlike
    		// MakeBigText, this version sets no ticker text.
    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(resID)
            .setContentTitle(strTitle)
            .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(strMsg))
            .setContentText(strMsg)
            .setAutoCancel(true)
    		.setVibrate(new long[]{0, 500});
    		mBuilder.setContentIntent(contentIntent);
    		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    	}
	}
	
	/**
	 * The caller supplies the icon and the tap action, and the message serves as summary,
	 * collapsed text and expanded text.
	 */
	private void MakeBigText(Context context, String title, String message, int iconResId, PendingIntent pi){
	   NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
	   bigText.setSummaryText(message);
	   bigText.setBigContentTitle(title);
	   bigText.bigText(message);
	   
	    
	   Notification notificationCompat = new NotificationCompat.Builder(context)
	   .setSmallIcon(iconResId)
	   .setTicker(title)
	   .setContentTitle(title)
	   .setContentText(message)
	   .setAutoCancel(true)
	   .setStyle(bigText)
	   .setContentIntent(pi)
	   .build(); 
	                
	   NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
	   notiManager.notify(NOTIFICATION_ID, notificationCompat);
	}
	 
	/**
	 * UnityPlayer.currentActivity must be set when this is called; cancelAll removes every
	 * notification of this app, not only NOTIFICATION_ID.
	 */
	public static void clearAllNotifications(){
		NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);				
        nm.cancelAll();
	}
}
