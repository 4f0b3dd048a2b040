package interfaces;

/**
 * Callback carrying a title and a message on success.
 */
public interface TwoStringCallback {
	/**
	 * Method call determined after getting data.
	 */
	void call(String title,String message);
	/**
	 * Method call determined if there are an error while getting data.
	 */
	void error();
}
