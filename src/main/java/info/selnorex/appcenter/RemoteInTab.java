package info.selnorex.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaratix.slammasters.R;

import info.selnorex.engineinterface.GameEngineUtil;

/**
 * Opened from the in-catalogue push notification (GameService, push type 2) with the extra
 * push_gameid, the app id of the pushed game after the catalogue sync: hands on to the game's
 * page ApkInfo with the extras ZAppListActivity gives it, or to AppCenter when the catalogue does
 * not hold that game.
 */
public class RemoteInTab extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the engine that ApkInfo's Play runs, readied as the launcher's Play does
		GameEngineUtil.initEngineRes(this);
		GameEngineUtil.initGameEngine(this);

		String gameid = getIntent().getStringExtra("push_gameid");
		DbHandler db = new DbHandler(this);
		ApkNode node = null;
		if (gameid != null) {
			node = db.getApkNode(gameid);
		}

		Intent intent = node != null ? apkInfoIntent(this, db, node) : new Intent(this, AppCenter.class);
		startActivity(intent);
		finish();
	}

	/** The game's page, ApkInfo, with the extras ZAppListActivity gives it. */
	static Intent apkInfoIntent(Context context, DbHandler db, ApkNode node) {
		Intent intent = new Intent(context, ApkInfo.class);
		intent.putExtra("name", node.name);
		intent.putExtra("icon", node.iconurl);
		intent.putExtra("apk_id", node.apkid);
		intent.putExtra("rat", node.rat);
		intent.putExtra("pkgtype", node.pkgtype);
		intent.putExtra("ctgtype", node.catgtype);
		intent.putExtra("status", node.status);
		intent.putExtra("vercode", node.vercode);
		String descript = db.getDescript(node.apkid);
		intent.putExtra("about", descript != null ? descript : context.getText(R.string.app_pop_up_no_info));
		return intent;
	}
}
