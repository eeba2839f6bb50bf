/*
 * Plain holder of public fields with no behavior or defaults; whoever builds it sets the values.
 */
package info.selnorex.appcenter;

public class HomeItemNode {
	public int left;
	public int top;
	public int width;
	public int height;
	public String imageUrl;
	public String imageLocalPath;
	public String onclick;
	public long date;
	public String color;
	public String textvalue;
	public String halign;
	public String valign;
	public int margin;
	public int size;
}
