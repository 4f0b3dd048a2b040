package interfaces;

/**
 * This interface is used to give asynctask result back
 */
public interface AsyncTaskAnswer {
	/**
	 * Method which must be overridden to get answer
	 *
	 * @param answer
	 *            asynctask result.
	 */
	void asyncTaskAnswer(String answer);
}
