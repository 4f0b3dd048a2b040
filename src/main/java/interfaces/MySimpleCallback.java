package interfaces;

/**
 * Callback with no payload, for success or failure of a data load.
 */
public interface MySimpleCallback {
	/**
	 * Method call determined after getting data.
	 */
	void call();
	/**
	 * Method call determined if there are an error while getting data.
	 */
	void error();
}
