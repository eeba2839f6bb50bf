/*
 * Reacts to boot completion, connectivity changes and a VIEW intent from a push notification. On
 * boot, and on a connectivity change when isNetworkConnected reports an available network, it
 * schedules a one-shot alarm that sends AlarmReceiver a broadcast with the backup-service action
 * right away. The VIEW case only records an analytics event when the push-click extra is true.
 */
package info.selnorex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class GameServiceReceiver extends BroadcastReceiver{
    
	  /**
	   * Returns false when there is no active network, when it is not available, or when any
	   * exception is thrown while asking.
	   */
	  public boolean isNetworkConnected(Context context) { 
		    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		    boolean retval = false;
		    try
		    {
			    NetworkInfo ni = cm.getActiveNetworkInfo();
			    if (ni != null && ni.isAvailable()) { 
			    	retval = true;
			    }
		    }
		    catch(Exception e)
		    {
		    	
		    }
		    
		    return retval;
	  } 

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            // phone start
        	Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        	alarmIntent.setAction("info.selnorex.runbackupservice");
        	// Request code 0 and an equal intent yield a matching PendingIntent each time, so a
        	// new alarm replaces any pending one instead of adding a second.
        	PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        	// Trigger time is now, so the alarm is due at once; ELAPSED_REALTIME does not wake a
        	// sleeping device, so delivery may wait until it wakes.
        	long triggerTime = SystemClock.elapsedRealtime();
        	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        	am.set(AlarmManager.ELAPSED_REALTIME,triggerTime, sender);
        }
        else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
        {
        	if(isNetworkConnected(context))
        	{
	        	Intent alarmIntent = new Intent(context, AlarmReceiver.class);
	        	alarmIntent.setAction("info.selnorex.runbackupservice");
	        	PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
	        	long triggerTime = SystemClock.elapsedRealtime();
	        	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        	am.set(AlarmManager.ELAPSED_REALTIME,triggerTime, sender);
	        	Log.i("ZZCS", " start service by game service receiver *** ");
        	}
        }
        else if(action.equals("android.intent.action.VIEW"))
        {
           Bundle extras = intent.getExtras();
           if(extras != null)
           {
	           // Defaults to false when the extra is absent, so a plain VIEW intent records
	           // nothing.
	           boolean pushonclick = extras.getBoolean("happybaypushonclick", false);
	           String pushcontent = extras.getString("happybaypushcontent");
	           if(pushonclick)
	           {
	        	   //onclick event
	        	   MobclickAgent.onEvent(context, "pushonclickevent", pushcontent);
	           }
           }
        }
    }
}
