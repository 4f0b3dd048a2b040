/*
 * Callbacks an owner receives when dialog type 1 or 2 is dismissed.
 */
package interfaces;

public interface DialogClickListener
{
	public void DialogType1Dismiss();
	public void DialogType2Dismiss();
}
