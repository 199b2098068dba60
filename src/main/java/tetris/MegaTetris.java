/*
 * Runs the game as a MIDlet: it owns the canvas and one game thread, maps soft-key commands to
 * game actions, and swaps the pause, start and new-game commands on the canvas as play changes
 * state. The lifecycle methods start the thread once and drop the references on destroy, and both
 * exit and help end the application.
 */
package tetris;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MegaTetris extends MIDlet implements CommandListener
{
	private Command exitCommand = new Command("Çıkış", Command.EXIT, 1);
	private Command pauseCommand = new Command("Durdur", Command.SCREEN, 2);
	private Command startCommand = new Command("Başla", Command.SCREEN, 3);
	private Command newGameCommand = new Command("Yeni Oyun", Command.SCREEN, 4);
	private Command helpCommand = new Command("Daha Fazlası", Command.OK, 5);


	private TetrisCanvas canvas = new TetrisCanvas(this);
	private GameThread gameThread;

	public MegaTetris()
	{
		this.canvas.addCommand(this.exitCommand);
		this.canvas.addCommand(this.newGameCommand);
		this.canvas.addCommand(this.helpCommand);
		this.canvas.setCommandListener(this);
	}



	public void startApp()
	{
		// The thread is created lazily here, not in the constructor, and the same object is kept
		// across pause and resume.
		if (this.gameThread == null)
			this.gameThread = new GameThread(this.canvas);
		this.canvas.display.setCurrent(this.canvas);
		
		this.canvas.repaint();
		
		// The thread is built on the first startApp only, so this flag keeps a resume from
		// starting a second one.
		if(!this.gameThread.started)
		{
			this.gameThread.started = true;
			this.gameThread.start();
		}
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
		{
			// Clearing both references lets the game objects be collected; System.gc only requests
			// a collection.
			this.gameThread = null;
			this.canvas = null;
			System.gc();
		}
		
		public void pauseApp()
		{
			// Holds the thread's monitor while yielding once; the game loop itself is not stopped
			// here.
			synchronized (this.gameThread)
			{
				try
				{
					GameThread.yield();
				}
				catch (Exception e){}
			}
		}
		
		/**
		 * Re-adding help is harmless, since MIDP ignores addCommand for a command already on the
		 * screen.
		 */
		public void setMyPauseCommand()
		{
			this.canvas.removeCommand(this.newGameCommand);
			this.canvas.addCommand(this.pauseCommand);
			this.canvas.addCommand(this.helpCommand);
		}
		
		public void setMyGoCommand()
		{
			this.canvas.removeCommand(this.pauseCommand);
			this.canvas.addCommand(this.startCommand);
			this.canvas.addCommand(this.helpCommand);
		}

		public void setMyNewGameCommand()
		{
			this.canvas.removeCommand(this.pauseCommand);
			this.canvas.addCommand(this.newGameCommand);
			this.canvas.addCommand(this.helpCommand);
		}
	
	public void commandAction(Command c, Displayable d)
	{
		if (c == this.exitCommand)
		{
			try{
				destroyApp(false);
				notifyDestroyed();
			}
			catch(MIDletStateChangeException mide){
			}
		}
		else if(c == this.startCommand)
		{
			// Resuming clears the paused and pauseShown flags on the canvas and swaps the start
			// command back to pause.
			this.canvas.paused = false;
			this.canvas.removeCommand(startCommand);
			this.canvas.addCommand(pauseCommand);
			this.canvas.addCommand(helpCommand);
			this.canvas.pauseShown = false;
		}
		else if(c == this.helpCommand)
		{
			// The platform request is made while the MIDlet runs, and the page opens once the
			// application has exited.
			try { platformRequest("http://tetris.example"); }
		      catch (ConnectionNotFoundException cnfe)	{}
			
			// Reuses the exit branch, so help ends the application the same way the exit command
			// does.
			commandAction(this.exitCommand, d);
		}
		else if(c == this.pauseCommand)
		{
			// Pausing only sets the canvas flag; the game thread keeps running.
			this.canvas.paused = true;
			this.canvas.removeCommand(pauseCommand);
			this.canvas.addCommand(startCommand);
			this.canvas.addCommand(helpCommand);
		}
		else if(c == this.newGameCommand)
		{
			// Starting a new game is left entirely to the canvas, and the command set is not
			// changed here.
			canvas.startNewGame();
		}
	}
}
