/*
 * Plain data holder for one suggested game, whose type defaults to Casual.
 */
package info.selnorex;

public class SuggestGame {
	public String mPkgLocation;
	public String mIconUrl;
	public String mGameName;
	public String mGameType = "Casual";
	public int mDownloads;
}
