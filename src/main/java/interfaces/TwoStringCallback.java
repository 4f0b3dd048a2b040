package interfaces;

/**
 * Callback carrying a url and a page string on success.
 */
public interface TwoStringCallback {
	/**
	 * Method call determined after getting data.
	 */
	void call(String url,String page);
	/**
	 * Method call determined if there are an error while getting data.
	 */
	void error();
}
