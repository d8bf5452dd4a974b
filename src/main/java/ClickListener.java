import javax.microedition.lcdui.Canvas;

/**
 * Receives a notice when a canvas is dismissed by a key release or a pointer press.
 */
public interface ClickListener
{
	/** Called by a displayable when it has been dismissed */
	public void onDismissed(Canvas canvas);
}
