package app.ads;

/**
 * Why an ad gave up loading: the network's message, if any, and its error code.
 */
public class AdLoadError {
	/**
	 * Null when the network gave no error object.
	 */
	public final String message;
	/**
	 * 0 when the network gave no error object.
	 */
	public final int code;

	public AdLoadError(String message, int code) {
		this.message = message;
		this.code = code;
	}
}
