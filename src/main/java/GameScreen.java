/*
 * Drives one game session as a two-state machine, menu then level, drawing over a 240 by 320
 * screen and routing key input. Leaving the menu takes two input calls: the first creates or
 * restores the DurakGame, the second switches to the level state. saveGame and loadGame share one
 * byte layout in MainCanvas.savedState: state and subState as ints, then whatever the level writes
 * or reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen  {


	/**
	 * Persisted with subState at the head of the saved bytes, so loadGame can restore it directly
	 * to the level state.
	 */
	public int state = 0;
	public int subState = 0;
	public boolean paused = false;
	
	public static MainCanvas canvas = null;
	public static Image background = null;
	BitmapFont menu;
	public static final int
	STATE_MENU = 0,
	STATE_LEVEL = 1;
	
	DurakGame level;
	
	GameScreen (MainCanvas oCanvas) {
	   canvas = oCanvas;
	   background = MainCanvas.background;
	   paused = false;
	   
	   state = STATE_MENU;
	   subState = 0;
	   level = null;
	   menu = new BitmapFont(StringTable.strings[79], 0);
	   	}


	final void release ()  {
	     level = null;
	   menu = null;
	}


	public final void pause() {
		System.out.println(" game.setPause()");

	   if (!paused) {
	       // Saves once per pause. With no level, level.save throws inside saveGame, is logged,
	       // and savedState keeps its old value.
	       saveGame();
	       paused = true;
	   }
	}


	/**
	 * Only clears the flag; paint and handleInput do nothing while it is set.
	 */
	public final void resume() {
		System.out.println(" game.setResume()");
	   paused = false;
	}

	
	public final void paint(Graphics g) {
		if(paused) return;
		
		g.setClip(0, 0, 240, 320);
		g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
		
		switch(state){
			case STATE_MENU:
				paintMenu(g);
			break;
			
			
			case STATE_LEVEL:
				paintLevel(g);
			break;
		}
		

		
	}
	
  public final void handleInput(int delta, int heldKeys, int pressedKeys, int releasedKeys) {
	  if (paused) return;
	  // Bit 0x20 of the new presses or the right softkey opens the pause menu and takes priority
	  // over any state handling.
	  if ((pressedKeys & 0x20) != 0
		       || MainCanvas.isRightSoftkeyPressed() ) {
		       canvas.showPauseMenu();
		   }
	  else {
		      switch (state) {
		      case STATE_MENU:       {
		          // Called on every input pass in the menu, without checking keys.
		          startGame();
		          break;
		      }

		      case STATE_LEVEL:       {
		          handleLevelInput(delta,heldKeys, pressedKeys, releasedKeys);
		          break;
		      }
	     }
	  }

   }


   private void paintMenu (Graphics g)
   {
      MainCanvas.paintBackground(g);
      menu.drawText( g ,120,160,Graphics.HCENTER | Graphics.VCENTER );
   }


   private void startGame () {
	   
      // First call: build a new level, or restore the saved one and fall back to a new level when
      // restoring fails; state changes here only if loadGame reads it.
      if (level == null) {
    	  if (!MainCanvas.hasSavedGame) {
          level = new DurakGame (this, MainCanvas.playerCount, MainCanvas.gameType);
          }
          else {
        	  loadGame();
              if (level==null){
            	  System.out.println("ERR in game.loadGame()");
            	  level = new DurakGame (this, MainCanvas.playerCount, MainCanvas.gameType);
            	  }
          }
      }
      else {
    	  // Second call, with a level present: switch to the level.
    	  state = STATE_LEVEL;
      }
   }


   private void paintLevel (Graphics g)
   {
      if (level != null) {
         level.paint (g);
      }
   }


   private void handleLevelInput (int delta, int heldKeys, int pressedKeys, int releasedKeys)
   {
      if (level != null) {
         // Only the elapsed time and the new presses reach the level.
         level.handleInput (delta, pressedKeys);
      }
   }
   
   
   
   public final void saveGame () {
	     ByteArrayOutputStream bout = new ByteArrayOutputStream();
	   DataOutputStream out = new DataOutputStream(bout);

	   try {
	      // state informations
	      out.writeInt (state);
	      out.writeInt (subState);

	      // level informations
	      level.save(out);

	      // Stored only after level.save returns, so a failure leaves the previous savedState in
	      // place.
	      MainCanvas.savedState = bout.toByteArray();
	      out.close();
	   } catch (Exception ex) {
		   System.out.println("E:saveGame" + ex.getMessage());
	   }
	}

	 private void loadGame() {
	      try {
	         // create input stream
	         ByteArrayInputStream bin = new ByteArrayInputStream( MainCanvas.savedState );

	         DataInputStream in = new DataInputStream(bin);


	         // state informations
	         state = in.readInt();
	         // Read in the same order saveGame writes them; these stay assigned even if the level
	         // fails to load below.
	         subState = in.readInt();

			// level informations
	         try  {

	        	 level = new DurakGame (in, this) ;
	         }
	         catch (Exception ex)  {
	        	 System.out.println("E:loadGame2" + ex.getMessage());
	        	 // A null level makes startGame build a new game instead.
	        	 level = null;
	         }

	         in.close();
	      } catch (Exception ex) {
	    	  System.out.println("E:loadGame" + ex.getMessage());
	      }
	   }
	
	
}
