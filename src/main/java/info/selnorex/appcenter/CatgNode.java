/*
 * Plain holder of public fields with no behavior; callers fill and read it directly.
 */
package info.selnorex.appcenter;

public class CatgNode {
	public String url;
	public int type;
	public String fullname;
	public int count;
	public String typename;
	public int order;
	public long lastupdate;
}
