/*
 * Drives the game by calling the canvas tick in a loop without exit.
 */
package tetris;

final public class GameThread extends Thread
{
	boolean started;
	private TetrisCanvas canvas;
	
	GameThread(TetrisCanvas canvas)
	{
		this.canvas = canvas;
	}

	public final void run()
	{
		while (true)
		{
			this.canvas.tick();
		}
	}

}
