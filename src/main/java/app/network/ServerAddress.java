package app.network;

/**
 * The one setting that points the app's back-end hosts elsewhere: the system property
 * "ncd.server" (for example http://127.0.0.1:8099, the stand-in server of stubs/server). When it is
 * set, every URL the code builds for its hosts keeps its path and query but goes to that address;
 * when it is not, the code's own URLs stand unchanged.
 */
public final class ServerAddress {

    private ServerAddress() {
    }

    /** The given URL ("https://host..." ) with its scheme and host replaced by the setting, if set. */
    public static String of(String url) {
        String server = System.getProperty("ncd.server");
        if (server == null || server.isEmpty()) return url;
        int hostStart = url.indexOf("//") + 2;
        int pathStart = url.indexOf('/', hostStart);
        int queryStart = url.indexOf('?', hostStart);
        int end = pathStart < 0 ? (queryStart < 0 ? url.length() : queryStart)
                : (queryStart < 0 ? pathStart : Math.min(pathStart, queryStart));
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + url.substring(end);
    }
}
