package interfaces;

/**
 * Callback carrying one integer count on success.
 */
public interface OneIntCallback {
	/**
	 * Method call determined after getting data.
	 */
	void call(int count);
	/**
	 * Method call determined if there are an error while getting data.
	 */
	void error();
}
