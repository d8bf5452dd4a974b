/**
 * Receives the end of a game. Icarus pauses the game and returns to the main menu.
 */
public interface GameListener
{
	/** Called when the game is over with a status code */
	public void onGameResult(CaveGameCanvas game, int result);
}
