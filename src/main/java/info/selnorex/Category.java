/*
 * One category entry: mText is the label shown, mLink the link opened on click.
 */
package info.selnorex;

public class Category {
	public String mText;
	public String mLink;
}
