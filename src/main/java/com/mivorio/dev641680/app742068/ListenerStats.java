package com.mivorio.dev641680.app742068;

/**
 * A SHOUTcast station's statistics, from the one line of its /7.html page:
 * "current,status,peak,max,unique,bitrate,title". A non-zero status means the source is online.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String name;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The one shared "no statistics" instance; callers compare with it by identity.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * The song title the station reports, never null ("" when it has none).
     */
    public String getName() {
        return name;
    }
}
