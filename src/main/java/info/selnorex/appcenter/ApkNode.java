package info.selnorex.appcenter;

/******************************************************
 *	This class describes an app entry as loaded by DbHandler
 *******************************************************/
public class ApkNode {
	
	/* database fields */
	public String apkid;
	public String name;
	public String ver;
	public float  rat;
	public int    size;
	public int    down;
	public String iconurl;
	public String path;
	public int 	  sdkVer;
	public int    status;
	public int    pkgtype; //0: apk  1: mame rom  2: nes rom  5:md rom 6:gba rom
	public int    catgtype;
	public String romname;
    public String md5hash;
    public int    vercode;
    
	
	public ApkNode(){
		;
	}
	
	public ApkNode(String id , int ver){
		apkid = id;
		vercode = ver;
	}

	/**
	 * Nodes are equal when apkid matches; all other fields are ignored. A non-null obj must be an
	 * ApkNode for the cast to succeed.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj != null){
			ApkNode node = (ApkNode)obj;
			if(apkid.equals(node.apkid))
				return true;
		}
		return false;
	}
    
    
}
