package info.selnorex.tools.ad.obj;

import java.util.ArrayList;

/**
 * One entry of the config's ad list: show `repeat` ads of `time` seconds each. The first ration is
 * the one shown; the others are backups, tried in order when the one before fails.
 */
public class Script {

	public int time;
	public int repeat;
	public ArrayList<Ration> rations = new ArrayList<Ration>();

	// How many ads this script has handed out so far.
	private int used = 0;
	// Index of the ration tried last within the current ad.
	private int index = 0;

	/**
	 * The ration for the script's next ad, or null once it has given out `repeat` of them.
	 */
	public synchronized Ration getRation() {
		if (used >= repeat || rations.isEmpty()) {
			return null;
		}
		used++;
		index = 0;
		return rations.get(0);
	}

	/**
	 * The ration after the one tried last, or null when none is left.
	 */
	public synchronized Ration getBackupRation() {
		if (index + 1 >= rations.size()) {
			return null;
		}
		index++;
		return rations.get(index);
	}

	@Override
	public String toString() {
		return "Script[time=" + time + ", repeat=" + repeat + ", used=" + used + ", rations=" + rations.size() + "]";
	}
}
