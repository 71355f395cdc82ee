/*
 * Runs as a Runnable that fills the WordGameCanvas fields with images loaded from the "/drawable/"
 * resources while raising game.loadProgress for a progress display. Before loading, it seeds the
 * high-score store with "15000" when the store is empty. Progress climbs in eight steps of 10 to
 * 80, with short sleeps in between, and is set to 100 only after the final 2 second pause. If any
 * image fails to load, the exception is printed and progress stays where it stopped.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Preloads and tracks images loaded into the game.
 * Meters the time and progress of image loading during start up.
 */
public final class ImageLoader
    implements Runnable
{
    // private
	private final WordGameCanvas game;

    // ---------------------------------------------------------------------
    //                                                               Constructors
    // ---------------------------------------------------------------------
	public ImageLoader(WordGameCanvas game)
	{
		this.game= game;
	}

    // ---------------------------------------------------------------------
    //                                                      Implements Runnable
    // ---------------------------------------------------------------------
	public final void run()
	{
		try
		{
            // Add the default record; failures are ignored
            RecordStorage highScoreStorage = new RecordStorage();
            // Store failures are caught here on their own, so image loading still goes ahead
            // without a high-score store.
            try
            {
                highScoreStorage.store = RecordStore.openRecordStore(highScoreStorage.storeName, true);
                String defaultScore = "15000";

                // Adds the record only to an empty store, so it does not grow with each launch.
                if (highScoreStorage.store.getNumRecords() == 0)
                    highScoreStorage.store.addRecord(defaultScore.getBytes(), 0, defaultScore.getBytes().length);
            }
            catch(Exception e)
            {
                
            }
            finally
            {
                // Runs even when opening failed, so closeStore may receive a null store.
                AdContentActivity.closeStore(highScoreStorage.store);
            }
            
            game.backgroundImage= Image.createImage("/drawable/back.png");
			game.loadProgress+= 10;
			game.tileImage= Image.createImage("/drawable/top.png");
			Image.createImage("/drawable/topwrong.png");
			game.scoreBox= Image.createImage("/drawable/score.png");
			game.loadProgress+= 10;
            game.cornerImageRight= Image.createImage("/drawable/check.png");
            game.cornerImageLeft= Image.createImage("/drawable/clr.png");
            // Only index 0 is filled here; the array holds 26 slots.
            game.letterImages= new Image[26];
            game.letterImages[0]= Image.createImage("/drawable/a.png");
			game.loadProgress+= 10;
			game.cellImage= Image.createImage("/drawable/button.png");
			game.cursorImage= Image.createImage("/drawable/selected.png");
			game.cellOverlay= Image.createImage("/drawable/blocked.png");
			game.loadProgress+= 10;
			Thread.sleep(100);
            game.digitImages = new Image[10];
            game.errorImage = Image.createImage("/drawable/error.png");
            game.timerImage = Image.createImage("/drawable/time.png");
            game.loadProgress += 10;
            game.softKeyImages = new Image[2];
            // Loads nav0.png and nav1.png for the two soft keys.
            for(int i= 0; i < game.softKeyImages.length; i++)
            {
                String imgName = "/drawable/nav" + i + ".png";
                game.softKeyImages[i] = Image.createImage(imgName);
            }
			game.loadProgress+= 10;
			Thread.sleep(100);
            // Digit images are named by their value, from "/drawable/0.png" to "/drawable/9.png".
            for(int i= 0; i < game.digitImages.length; i++)
            {
                String imgName = "/drawable/" + i + ".png";
                game.digitImages[i] = Image.createImage(imgName);
            }
            game.loadProgress+= 10;
            game.scrollImages= new Image[3];
            for(int i= 0; i < game.scrollImages.length; i++)
            {
                String imgName = "/drawable/tip" + i + ".png";
                game.scrollImages[i] = Image.createImage(imgName);
            }

			game.loadProgress+= 10;
			Thread.sleep(2000);

			// Overrides the 80 reached by the steps above, so the loading screen sees completion
			// only after every image is loaded.
			game.loadProgress= 100;
		}
		catch(Exception ex)
		{
			System.out.println(ex.toString());
		}
			
	}
}
