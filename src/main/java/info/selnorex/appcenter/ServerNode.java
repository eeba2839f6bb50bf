/*
 * Serializable holder of four public server fields: uri, napk, hash and inuse.
 */
package info.selnorex.appcenter;

import java.io.Serializable;

public class ServerNode implements Serializable {
    private static final long serialVersionUID = 1L;

    public String uri;
    public int napk;
    public String hash;
    public boolean inuse;
}
