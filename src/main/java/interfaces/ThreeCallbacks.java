package interfaces;

public interface ThreeCallbacks {
	/**
	 * Method call determined after getting data.
	 */
	void call1(int count);
	/**
	 * Second success path, which carries no count value.
	 */
	void call2();
	/**
	 * Method call determined if there are an error while getting data.
	 */
	void error();
}
