package info.selnorex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the alarm that GameService and GameServiceReceiver set (action
 * info.selnorex.runbackupservice): starts GameService, which fetches the push config again.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("info.selnorex.runbackupservice".equals(intent.getAction())) {
			Intent i = new Intent();
			i.setClass(context, GameService.class);
			context.startService(i);
		}
	}
}
