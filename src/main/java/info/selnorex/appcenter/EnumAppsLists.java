/*
 * Names four list pages in a fixed order and moves between them by ordinal. reverseOrdinal throws
 * ArrayIndexOutOfBoundsException for an index outside 0 to 3.
 */
package info.selnorex.appcenter;

public enum EnumAppsLists
{
	Models,
	Category,
	Home,
	Installed;

    public static EnumAppsLists reverseOrdinal(int i)
    {
        EnumAppsLists[] values = values();
        return values[i];
    }

    public static EnumAppsLists getNext(EnumAppsLists current)
    {
        int currentOrdinal = current.ordinal();
        // Stops at ordinal 2, so Home and Installed both return themselves, and stepping forward
        // never reaches Installed.
        return currentOrdinal < 2 ? values()[current.ordinal() + 1]
                : current;
    }
    
    public static EnumAppsLists getPrevious(EnumAppsLists current)
    {
        int currentOrdinal = current.ordinal();
        return currentOrdinal > 0 ? values()[current.ordinal() - 1]
                : current;
    }
    
    public static int getCount()
    {
        return values().length;
    }
}
