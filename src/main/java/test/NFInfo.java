package test;

/**
 * Tests reassign host to point at the stub server or at a closed port.
 */
public class NFInfo {
	/**
	 * The NF server's host:port, from the system property nf.host.
	 */
	public static String host = System.getProperty("nf.host", "localhost:8080");
}
