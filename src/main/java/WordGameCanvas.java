/*
 * Runs a 4 by 4 letter-grid word game on a full-screen MIDP Canvas and switches screens through
 * the byte field state: 4 loading, 0 main menu, 3 mode choice, 1 play, 2 high scores, 5 keys
 * screen and 6 a wait screen while high scores update. setState loads the images a screen needs,
 * resets or resumes game data, and only then stores the new state. keyPressed turns key events
 * into moves and state changes, and paint draws whatever the current state calls for. run loops
 * forever as a thread body: it starts the image loader once paint has flagged it, ends timed
 * games, and steps the banner and score animations at a rate scaled to the measured frame time.
 * The player builds a word of up to seven letters from unused cells, which are marked by
 * subtracting 1000, and checkWord looks the word up in a word-list resource chosen by its first
 * two letters.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WordGameCanvas extends Canvas implements Runnable {

    /**
     * Starts in the loading state, where setState(4) loads only the small logo. Nothing else is
     * loaded here, so drawing any other state depends on the public image fields being filled
     * before state leaves 4.
     */
    public WordGameCanvas(Midlet m) {
        setFullScreenMode(true);
        midlet = m;
        setState((byte)4);
    }

    /**
     * Passed to WRAPPER.checkLicense when the last main-menu entry is chosen.
     */
    private Midlet midlet;
  
    public Image[] softKeyImages;

    public Image timerImage;
    
    public Image[] digitImages;
    
    private Image keysImage;
    
    public Image cornerImageRight;
    
    public Image cornerImageLeft;

    public Image scoreBox;
    
    public Image backgroundImage;
    
    public Image tileImage;

    /**
     * Letters are loaded on demand from /drawable/<letter>.png by drawMenu and paint. shuffleBoard
     * clears every entry except index 0, so the image for 'a' stays loaded.
     */
    public Image[] letterImages;    // lower case letters, indexed by offset from 'a'
    
    private Image logoImage;

    public Image cellImage;
    
    public Image cellOverlay;
    
    public Image cursorImage;
    
    public Image errorImage;

    private int[] vowels = {0,4,8,14,20};

    /**
     * Sixteen cells in row-major order, index = col + row*4. Each cell holds a letter offset from
     * 0 to 25, or that offset minus 1000 while the cell is part of the current word.
     */
    private int[] board;

    private Random random = new Random();

    private int titleX;

    private int boardX;

    /**
     * Gap in pixels between cells. It also sizes the 2-pixel gap under the board (spacing/4).
     */
    private int spacing = 8;

    private int cellWidth;

    private int wordX;

    private int letterSpacing;

    private int rowHeight;

    private int scoreX;

    /**
     * Lower-case letters picked so far, at most seven. paint and checkWord use charAt minus 97 as
     * the alphabet offset.
     */
    private String currentWord = "computer";

    /**
     * Static, so one value is shared by all instances. setState(1) sets it to zero only when a new
     * game starts.
     */
    public static int score = 0; //score counter

    /**
     * checkWord adds a word's points here, and run moves them into score 10 at a time (timed) or 1
     * at a time (free), so the shown score counts up.
     */
    private int pendingPoints = 0; //used to animate score update

    private String debugLog = "Default value for debug";

    /**
     * Cursor column and row stay within 0 to 3 and wrap around at the grid edges.
     */
    private int cursorCol = 1;

    private int cursorRow = 1;

    //GAMEMODE
    private int timeLimit = 30;

    private long startTime;

    public Image[] scrollImages;

    private int scrollX;

    private int scrollIndex = 0;

    private long errorTime = 0;

    /**
     * setState writes this last, so its switch can still test the previous state.
     */
    public byte state = 0;

    /**
     * Handshake with run: 0 until the first loading paint, 2334 once paint asks for the loader,
     * and -1 after run has started it, so the loader thread is started once.
     */
    private int initFlag = 0;

    /**
     * Percent from 0 to 100. The loading bar is width*loadProgress/100 wide, and run leaves the
     * loading state when the value reads exactly 100.
     */
    public int loadProgress = 0;

    /**
     * Raw Stack used through elementAt and addElement. A new one is made per new game, not per
     * shuffle, so reshuffling does not allow a word to be scored again.
     */
    private Stack wordHistory; //words already found in this game

    //MENUS

    private int menuIndex = 1;
    private String[] menuItems = {"continue","new game","high scores","about","exit"};     
    private String[] modeItems = {"time trial", "free play"};   
    /**
     * run reads this to repeat the move when the selection lands on the hidden continue row.
     */
    private int menuDirection = 0; //direction of the last menu move
    private int modeIndex = 0; //selected entry of modeItems

    private int gameMode = 0; //Made to modify scoring
    private int MODE_TIMED = 100;
    private int MODE_FREE = 123;

    /**
     * 1 while a paused game can be resumed. It shows the continue row in the main menu and tells
     * setState(1) to keep the board and restore savedTime.
     */
    private int resumeFlag = 0;
    private int savedTime = 0; //remaining time when the game was paused

    /**
     * Row of the newly inserted score on the high score screen, paired with a countdown from 100
     * that run lowers once per pass; while the countdown is non-zero that row's tile blinks.
     */
    private int highlightIndex = 0;
    private int highlightTimer;
    private boolean fromGame; //the high scores were asked for by the end of a game

    /**
     * Score strings in descending order, as read or merged by setState(2). Only the first five are
     * drawn.
     */
    private String[] highScores;
    /**
     * Read by setState(2) when it is called while state is 6.
     */
    public int[] scores;
  
    private int letterOverlap = 15;  //This is the adjustment space for the letter glyphs

    /**
     * Refills all 16 cells with random letter offsets and empties the current word. Image slots 1
     * and up are set to null so paint loads only the letters on the new board. Math.abs keeps the
     * remainders in 0..4 for the vowel test and vowel pick, and in 0..25 for any letter. Words
     * already found stay in wordHistory.
     */
    private void shuffleBoard() {
        
        currentWord = ""; //reset current word
        for (int i = 1; i < letterImages.length; i++)
            letterImages[i] = null;
        for (int i = 0; i < board.length; i++) {
            // About one cell in five is forced to a vowel. vowels holds the offsets of a, e,
            // i, o and u (0, 4, 8, 14, 20), so the draw picks among those letters only.
            if (Math.abs(random.nextInt()%5) == 1) {
                board[i] = vowels[Math.abs(random.nextInt()%vowels.length)];
            } else {
                board[i] = Math.abs(random.nextInt()%26);
            }
        }
        // Asks the VM to reclaim the letter images just released.
        System.gc();
    }
    
    /**
     * Reads /drawable/<fname>.png and returns null if the image cannot be created; the exception
     * is swallowed.
     */
    private static Image loadImage(String fname) {

        Image img = null;
        try {
            img = Image.createImage("/drawable/"+fname+".png");
        } catch(Exception e) {}
        return img;
    }

    /**
     * Raw key code of the latest press, saved before getGameAction replaces key, so the pound and
     * star checks can still see the original code.
     */
    private int lastKey;
    
    /**
     * Draws the logo, then one row per entry made of letter images, loading each letter's image on
     * first use. Entries must hold only lower-case a to z and spaces and must start with a letter,
     * since each character minus 97 indexes letterImages. A space is not drawn but still takes its
     * column, and each row is as tall as its first letter's image. Example: with 40-pixel glyphs
     * and letterOverlap 15, column j starts at x = 25*j.
     */
    private void drawMenu(Graphics g,String[] strArray, int header, int selected) {


        //header is not used yet
        int start = 5;
        g.drawImage(logoImage,getWidth()/2,start,Graphics.TOP|Graphics.HCENTER);
        start += logoImage.getHeight()+10;
        for (int i = 0; i < strArray.length; i++) {

            // With no game to resume, the continue row of the main menu is left blank but keeps
            // its height so the other rows stay in place. The mode list has no such row, hence the
            // array identity check.
            if (resumeFlag == 0 && i == 0 && strArray != modeItems) {
                //skip option 1, view only
                start += letterImages[0].getHeight();
                continue;
            }

            // The selected row gets the tile drawn behind it at the left edge.
            if (i == selected)
                g.drawImage(tileImage,0,start,Graphics.TOP|Graphics.LEFT);
            for (int j = 0; j < strArray[i].length(); j++) {

            //Focused chars.  The image array is indexed directly based on the char offset in the alphabet string
                if (strArray[i].charAt(j) != ' ') {
                    if (letterImages[strArray[i].charAt(j)-97] == null) {
                        letterImages[strArray[i].charAt(j)-97] = loadImage(""+(char)((strArray[i].charAt(j)-97)+97));
                    } 
                    g.drawImage(letterImages[strArray[i].charAt(j)-97],j*(letterImages[strArray[i].charAt(j)-97].getWidth()-letterOverlap),start,Graphics.TOP|Graphics.LEFT);
                    
                }
            }
            start += letterImages[strArray[i].charAt(0)-97].getHeight();
        }

    }  

   /**
    * Draws one frame for the current state. Every state except loading first draws the background
    * image.
    */
   public final void paint(Graphics g) {
        if (state != 4) //loading
            g.drawImage(backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
        int start = 0;

        if (state == 4) {
            
            // White fill with the small logo centred on the screen.
            g.setColor(16777215);
            g.fillRect(0,0,getWidth(),getHeight());
            g.drawImage(logoImage,getWidth()/2,(getHeight()/2),Graphics.VCENTER|Graphics.HCENTER);

            //run() starts the image loader once it sees this value
            if (initFlag == 0) {
                initFlag = 2334;
            }
            g.setColor(30142);
            // Bar width follows loadProgress: at 50 on a 240-pixel screen it is 120 pixels wide,
            // inside a 20-pixel-high outline 25 pixels above the bottom.
            g.fillRect(0,getHeight()-25,getWidth()*loadProgress/100,20);
            g.setColor(0);

            g.drawRect(0,getHeight()-25,getWidth()-1,20);
            g.drawString("Build 1.19",0,0,Graphics.TOP|Graphics.LEFT);
        } else if (state == 5) { 
            
            // Keys screen: the logo, then the keys image 10 pixels below it, then the second
            // soft-key image at the bottom left.
            g.drawImage(logoImage,getWidth()/2,5,Graphics.TOP|Graphics.HCENTER);
            g.drawImage(keysImage,getWidth()/2,5+logoImage.getHeight()+10,Graphics.TOP|Graphics.HCENTER);
            
            g.drawImage(softKeyImages[1],1,getHeight()-1,Graphics.BOTTOM|Graphics.LEFT);

        } else if (state == 0) {
            // Main menu, with the first soft-key image centred at the bottom.
            drawMenu(g,menuItems,0,menuIndex);
            g.drawImage(softKeyImages[0],getWidth()/2,getHeight()-1,Graphics.BOTTOM|Graphics.HCENTER);
        } else if (state == 3) { 
            // Mode list. The second soft-key image at the bottom left pairs with the back keys
            // handled in state 3.
            drawMenu(g,modeItems,0,modeIndex);
            g.drawImage(softKeyImages[0],getWidth()/2,getHeight()-1,Graphics.BOTTOM|Graphics.HCENTER);
            g.drawImage(softKeyImages[1],1,getHeight()-1,Graphics.BOTTOM|Graphics.LEFT);
        } else if (state == 1) {

            //draw the button
            g.drawImage(tileImage,titleX,10,Graphics.TOP|Graphics.LEFT);
            //where the word is displayed
            for (int i = 0; i < currentWord.length(); i++) {
                // Skips letters whose image is not loaded yet.
                if (letterImages[currentWord.charAt(i)-97] == null) continue;
                // For about a second after a failed check, errorImage fills each letter slot at
                // the same position instead of the letter.
                if (errorTime == 0) {
                    
                    // Letter i goes letterSpacing*i to the right of wordX and is centred
                    // vertically on the title tile, which sits at y 10.
                    g.drawImage(letterImages[currentWord.charAt(i)-97],wordX+letterSpacing*i,10+tileImage.getHeight()/2-letterImages[currentWord.charAt(i)-97].getHeight()/2,Graphics.TOP|Graphics.LEFT);
                } else {
                  
                    g.drawImage(errorImage,wordX+letterSpacing*i,10+tileImage.getHeight()/2-letterImages[currentWord.charAt(i)-97].getHeight()/2,Graphics.TOP|Graphics.LEFT);
                }
            }
            // The board starts 10 pixels below the tile.
            start += 10+tileImage.getHeight();
            start += 10;
            //draw the cells
            for (int i = 0; i < board.length; i++) {
                // Loads letters on demand; offset 0 is not tested here because slot 0 is never
                // cleared by shuffleBoard. A used, negative cell reuses the image loaded while it
                // was still unused.
                if (board[i] > 0 && letterImages[board[i]] == null) {
                    letterImages[board[i]] = loadImage(""+(char)(board[i]+97));
                }
                // Cell i sits at column i%4 and row i/4; for example, i = 9 is column 1, row 2.
                g.drawImage(cellImage,boardX+i%4*cellWidth,start+(i/4)*rowHeight,Graphics.TOP|Graphics.LEFT);
                if (board[i]<0) {  //negative values indicate that cell is used!
                    // Adding 1000 back gives the letter offset of a used cell, and cellOverlay
                    // marks the cell as taken.
                    g.drawImage(letterImages[1000+board[i]],boardX+i%4*cellWidth,start+(i/4)*rowHeight,Graphics.TOP|Graphics.LEFT);
                    g.drawImage(cellOverlay,boardX+i%4*cellWidth,start+(i/4)*rowHeight,Graphics.TOP|Graphics.LEFT);
                } else {
                    g.drawImage(letterImages[board[i]],boardX+i%4*cellWidth,start+(i/4)*rowHeight,Graphics.TOP|Graphics.LEFT);
                }

             //Draw cursor
                if (i%4 == cursorCol && i/4 == cursorRow) {
                    // The cursor is centred on its cell, shifted by one pixel.
                    g.drawImage(cursorImage,1+boardX+i%4*cellWidth+cellImage.getWidth()/2,1+cellImage.getHeight()/2+start+(i/4)*rowHeight,Graphics.VCENTER|Graphics.HCENTER);
                }
            }
            // Moves past the four board rows, plus the 2-pixel gap.
            start += rowHeight<<2;
            start += spacing/4;  
            //scrolling banner
            g.drawImage(scrollImages[scrollIndex],scrollX,getHeight()-cornerImageLeft.getHeight(),Graphics.BOTTOM|Graphics.LEFT);
            g.drawImage(cornerImageRight, getWidth(), getHeight(),Graphics.BOTTOM|Graphics.RIGHT);
            g.drawImage(cornerImageLeft, 0, getHeight(),Graphics.BOTTOM|Graphics.LEFT);
            //score
            g.drawImage(scoreBox,scoreX,start,Graphics.TOP|Graphics.LEFT);
            // Digits are drawn from the last one leftward, right-aligned 5 pixels inside the score
            // box, each one step of digit width minus letterOverlap further left. Score 480 puts 0
            // at the right, then 8, then 4. Each character minus 48 indexes digitImages.
            String scoreStr = score+"";
            for (int i = 0; i < scoreStr.length(); i++) {
                g.drawImage(digitImages[scoreStr.charAt(scoreStr.length()-1-i)-48],scoreX+scoreBox.getWidth()-5-(digitImages[0].getWidth()-letterOverlap)*i,start+scoreBox.getHeight()/2,Graphics.VCENTER|Graphics.RIGHT);
            }

            //timer
            if (gameMode == MODE_TIMED) {
                g.drawImage(timerImage,5,start,Graphics.TOP|Graphics.LEFT);

                // Remaining whole seconds, recomputed each frame from startTime: with a 180-second
                // limit and 65 seconds elapsed it shows 115.
                String numberStr = timeLimit-(System.currentTimeMillis()-startTime)/1000+"";
                for (int i = 0; i < numberStr.length(); i++) {
                         // The timer digits are drawn left to right from the left screen edge.
                         g.drawImage(digitImages[numberStr.charAt(i)-48],(digitImages[0].getWidth()-letterOverlap)*i,start+scoreBox.getHeight()/2,Graphics.VCENTER|Graphics.LEFT);
                }
         
            }

            start += scoreBox.getHeight();

        } else if (state == 2) {
        //high scores
        
            g.drawImage(softKeyImages[1],1,getHeight()-1,Graphics.BOTTOM|Graphics.LEFT);
            // Logo, then up to five score rows, each on a tile with 5 pixels between tiles.
            g.drawImage(logoImage,getWidth()/2,5,Graphics.TOP|Graphics.HCENTER);
            start += 5+logoImage.getHeight();
            int padding = 5;
            //now display
            for (int i = 0; i < highScores.length; i++) {
                //display each
                if (i <= 4) {
                    // The highlighted row's tile shows only while highlightTimer/10 is even, so it
                    // blinks every 10 ticks: at 95 it is hidden (9 is odd), at 85 it is shown.
                    if (highlightIndex == i && highlightTimer != 0) {
                        System.out.println(highlightTimer+"  :  "+highlightTimer/10+" : "+(highlightTimer/10)%2);
                        if ((highlightTimer/10)%2 == 0)
                        g.drawImage(tileImage,getWidth()/2,start,Graphics.TOP|Graphics.HCENTER);
                    } else {
                        g.drawImage(tileImage,getWidth()/2,start,Graphics.TOP|Graphics.HCENTER);
                    }
                    for (int j = 0; j < highScores[i].length(); j++) {
                        // Centres the digit string by starting half its total width left of the
                        // screen middle.
                        int startPos = getWidth()/2-(digitImages[0].getWidth()-letterOverlap)*highScores[i].length()/2;
                        
                        g.drawImage(digitImages[highScores[i].charAt(j)-48],startPos+(digitImages[0].getWidth()-letterOverlap)*j,start+tileImage.getHeight()/2,Graphics.VCENTER|Graphics.LEFT);
                    }
                    start += tileImage.getHeight()+padding;
                        
                }
            }

        } else if (state == 6) {
              g.setColor(0);
              // Wait screen shown while the high score update runs.
              g.drawString("Updating highscores",getWidth()/2,getHeight()/2,Graphics.BASELINE|Graphics.HCENTER);
        }
      
        g.setColor(0); 
    }

   /**
    * Returns true for the raw codes -21, 9, -6 and -202. The keys, mode, play and high score
    * screens treat these as back; play uses them to clear the word. Each code tested is appended
    * to debugLog.
    */
   private boolean isBackKey(int key) {
            debugLog += ""+key;

            switch (key) {
                case -21:
                case 9:
                case -6:
                case -202:
                    return true;
                default:
                    return false;
            }
    }

    /**
     * Routes a press by state. A code that maps to a game action is replaced by that action, so
     * arrow and fire keys are compared with Canvas constants. Codes with no action, or whose
     * lookup throws, stay raw and are tested as numbers.
     */
    public final void keyPressed(int key) {  
        lastKey = key;

        try {
             if (getGameAction(key) != 0) {
                 key = getGameAction(key);
             }
        } catch (Exception e) {}

        if (state==0) {
            // Moves wrap around: down from 4 goes to 0, and up from 0 goes to 4. menuDirection is
            // kept so run can step past the hidden continue row.
            if (key == Canvas.DOWN) {
            //down
                menuIndex++;
                menuIndex %= menuItems.length;
                menuDirection = 1;
                return;
            }
            if (key == Canvas.UP) {
            //up
                menuIndex--;
                if (menuIndex == -1) {
                    menuIndex += menuItems.length;
                } 
                menuDirection = -1;
                return;
            }
            
            if (key == Canvas.FIRE) { 


                // Entry 0 resumes the paused game, 1 opens the mode choice, 2 shows high scores, 3
                // shows the keys screen, and 4 passes the midlet to WRAPPER.checkLicense.
                switch (menuIndex) {
                    case 0: 
                        setState((byte)1);
                        break;
                    case 1: 
                        setState((byte)3);
                        break;
                    case 2: 
                        setState((byte)2);
                        break;
                    case 3: 
                        setState((byte)5);
                        break;
                    case 4:
                        WRAPPER.checkLicense(midlet);
                }
                return;
            }
        
        } else if (state == 5) {
        //about screen

                if (isBackKey(key)) {
                    setState((byte)0);
                    // Drops the keys image once the screen is left; setState(5) loads it again.
                    keysImage = null;
                }
        
        } else if (state == 3) {
        
        //game mode
        
            if (key == Canvas.DOWN || key == Canvas.UP) {
                // With two modes, up and down both toggle between 0 and 1.
                modeIndex++;
                modeIndex %= 2;
                return;
            }
            if (key == Canvas.FIRE) { 
                switch (modeIndex) {
                    case 0: 
                        gameMode = MODE_TIMED;
                        break;
                    case 1: 
                        gameMode = MODE_FREE;
                        break;
                }
                resumeFlag = 0; //Turn off the continue option
                // With resumeFlag at 0, setState(1) builds a fresh board and sets the score to
                // zero.
                setState((byte)1);
                return;
            } 
            if (isBackKey(key)) {
            //back to the menu
                setState((byte)0);
                return;
            }

        } else if (state == 1) {
            if (key == Canvas.DOWN) {
            //down
                cursorRow++;
                cursorRow %= 4;
                return;
            }
            if (key == Canvas.UP) {
            //up
                cursorRow--;
                if (cursorRow == -1) {
                    cursorRow += 4;
                    return;
                }
            } else {
                if (key == Canvas.RIGHT) {
            //right
                    cursorCol++;
                    cursorCol %= 4;
                    return;
                }
                if (key == Canvas.LEFT) {
            //left
                    cursorCol--;
                    if (cursorCol == -1) {
                        cursorCol += 4;
                        return;
                    }
                } else {

                    if (key == Canvas.FIRE) {
            //select something
                        if (board[cursorCol+(cursorRow<<2)] < 0 || currentWord.length() == 7) return;
                        currentWord += (char)(board[cursorCol+(cursorRow<<2)]+97);

                        //flag as used
                        board[cursorCol+(cursorRow<<2)] -= 1000;//negatives indicate used
                        return;
                    }

                    // The raw codes -7, -22, 10 and -203 submit the word for checking.
                    boolean isConfirm = false;

                    debugLog += ""+key;
                    //check for magic numbers
                    if (key == -7 ||
                        key == -22 ||
                        key == 10 ||
                        key == -203) {

                        isConfirm = true;
                    }    
                    if (isConfirm) {
                        checkWord();
                        return;
                    }
              
                    if (isBackKey(key)) {
                        // Back keys drop the word and free its cells.
                        clearWord();
                        return;
                    }
             
                    // Pound and star are also checked on the raw lastKey, since getGameAction may
                    // have replaced key. Pound reshuffles the board and costs 1000 points only
                    // when the score is above 1000: 1480 becomes 480, while 900 stays 900.
                    if (lastKey == Canvas.KEY_POUND || key == Canvas.KEY_POUND) {
                        if (score > 1000)
                          score -= 1000;
                        shuffleBoard();
                        return;

                    }
              
                    if (lastKey == Canvas.KEY_STAR || key == Canvas.KEY_STAR) {
              //pause
                        pauseGame();//go to menu
                        return;
                    }

                }            
            } // end else
        }// end big else
            
       else if (state == 2) {
        //high scores
            if (isBackKey(key)) {
                // Returns to the menu with new game selected.
                menuIndex = 1;
                setState((byte)0);
                
            }
       } //end state = 2 

    } //end keyPressed

    /**
     * Marks the game resumable, points the menu at continue, and saves the remaining seconds: a
     * 180-second limit with 65 seconds elapsed saves 115. setState(1) later restarts the clock
     * with that value as the limit.
     */
    private void pauseGame() {
        resumeFlag = 1; //allow to resume
        menuIndex = 0; //go to top option (continue)
        savedTime = (int)(timeLimit-(System.currentTimeMillis()-startTime)/1000);
        setState((byte)0);
        
    } //end pauseGame

    /**
     * Canvas calls this when the canvas leaves the screen. A game in play is paused, so run stops
     * checking its timer until it is resumed.
     */
    public final void hideNotify() {
        if (state == 1) {
            pauseGame();
        }
    }
    
 // looks the current word up in the word list resource and scores it, or flags an error

    private void checkWord() {
        debugLog = "check";
        if (!(currentWord.length() > 2)) return; //words need at least 3 letters
        // A word already in wordHistory restarts the banner with image 2 from the right edge and
        // leaves the word and its cells as they are.
        for (int m = 0; m < wordHistory.size(); m++) {
            if (((String)wordHistory.elementAt(m)).equals(currentWord)) {
                scrollIndex = 2;
                scrollX = getWidth();
                return; //word was already found
            }
        }

       //word lists are split into resources named by the first two letters
        String wordStart = currentWord.substring(0,2);
        StringBuffer word = new StringBuffer();
        int byt;

        // Each line is compared as wordStart plus the line's bytes. Any byte below 20 ends a line,
        // which covers both LF and CR.
        InputStream in = getClass().getResourceAsStream("/assets/"+wordStart);
        try {
            while ((byt = in.read()) != -1) {
                if (byt < 20) {
                    //new line
                    if (currentWord.equals(wordStart+word.toString())) {
                        //found word
                        if (gameMode == MODE_TIMED) {
                            // The timed score is len*(100 + 20*len), since * binds before <<: 3
                            // letters give 480 and 7 letters give 1680. Each total is a multiple
                            // of 10, so run's steps of 10 bring pendingPoints back to exactly 0.
                            // Free play counts one point per word.
                            pendingPoints += ((currentWord.length()*(100+(10*currentWord.length()<<1))));
                        } else if (gameMode == MODE_FREE) {
                            pendingPoints++;
                        }
                        // Records the word, then clears it, which also frees its cells.
                        wordHistory.addElement(currentWord);
                        clearWord();
                        return;//success
                    }
                    // Starts collecting the next line.
                    word = new StringBuffer();
                } else {
                    word.append((char)byt);
                }
            }
        } 
        catch (Exception ex) {
            // A read error is stored in debugLog and falls through to the error flash.
            debugLog = ex.toString();
        }
        finally {
            // The stream is closed both on an early return after a match and after a full read.
            try {
                in.close();
            } catch (Exception ex) {}
        }
        //did not find it
        errorTime = System.currentTimeMillis();    

    }//end checkWord()

    /**
     * Empties the word and adds 1000 back to each negative cell, returning every used letter to
     * its plain offset.
     */
    private void clearWord() {

        currentWord = "";
        for (int i = 0; i < board.length; i++) {
            if (board[i] < 0) {
                board[i] += 1000;
            }
        }  
    } 

    /**
     * Does the set-up for state s and then stores it, so the branches can still read the old
     * state. The high score branch can return early and leave state at 6.
     */
    public final void setState(byte s) {

        switch (s) {
            case 4://loading
                try {
                    // The loading screen uses the small logo.
                    logoImage = Image.createImage("/drawable/59pixels.png");
                } catch (Exception e) {}
                break;
            case 0:
            //reload images

                try {
                    // The menu reloads the full logo, since setState(1) drops it.
                    logoImage = Image.createImage("/drawable/logo.png");
                } catch (Exception e) {}
        
                break;
            case 5: //settings/info                
                try {
                    keysImage = Image.createImage("/drawable/keys.png");
                } catch (Exception e) {}
                try {
                    logoImage = Image.createImage("/drawable/59pixels.png");
                } catch (Exception e) {}
                break;
            case 1://set up game
                
                // Drops the logo while playing; the menu and high score states load it again.
                logoImage = null;
     
                if (resumeFlag == 0) { //meaning new game has been created then resetup game
                    score = 0;
                    
                    board = new int[16];
                    wordHistory = new Stack();
                    shuffleBoard();
                }
      //title position
                titleX = getWidth()/2-tileImage.getWidth()/2;   

      //board layout
                cellWidth = letterImages[0].getWidth()+spacing;
                // The board is centred on its drawn width, which is four cells minus the last gap.
                // With a 240-pixel screen and 40-pixel glyphs, cellWidth is 48 and boardX is (240
                // - 192 + 8)/2 = 28.
                boardX = getWidth()-(cellWidth<<2)+spacing;
                boardX /= 2;
                rowHeight = letterImages[0].getHeight()+spacing;

                scoreX = getWidth()-20-scoreBox.getWidth();//padding for right edge

                // Slot width for one letter of the current word; wordX centres room for seven such
                // slots.
                letterSpacing = letterImages[0].getWidth()-2;
                wordX = getWidth()-letterSpacing*7; //we have a max of 7 letters for scrabble
                wordX /= 2;

                // Each entry into play sets 180 seconds and restarts the clock. A resumed game
                // then swaps in savedTime and clears resumeFlag, so the next menu hides continue
                // again.
                timeLimit = 180; //time limit is 180 seconds
                startTime = System.currentTimeMillis();
                if (resumeFlag == 1) {
                    timeLimit = savedTime;
                }
                resumeFlag = 0;
                break;
            case 2: //high scores
                
                String highScoreStr = "";
                // On the first request this records whether it came from play, shows the wait
                // screen, starts HighScoreUpdater and returns with state at 6. A later setState(2)
                // made while state is 6 does the rest using scores.
                if (state != -1 && state != 6) {
                    //fetch the scores in the background first
                    fromGame = state == 1;
                    setState((byte)6);
                    new HighScoreUpdater(this).start();
                    return;
                }
                if (state == 6) {

                    //transfer temp array
                    for (int i = 0; i < scores.length; i++) {
                        // Joined with commas so both sources yield one comma list for
                        // StringUtils.split.
                        highScoreStr += scores[i]+",";
                    }    
                } else {
                    //get values from score record store
                    RecordStorage r = new RecordStorage();
                    highScoreStr = r.readData();
                }
                    
                highScores = StringUtils.split(highScoreStr,',',true);

                    
                //handle the highscore message
                if (fromGame && score != 0) {

                    //not called through menu, possible highscore message
                        
                    //go through array, compare values and add highscore.
                    String[] temp = new String[highScores.length+1];
                    int index = 0;
                    int targetIndex = 0;
                    // The score goes where the first entry not above it stands, and score is then
                    // set to 0 so entries above 0 are copied after it. Example: list 500, 300, 100
                    // with score 350 gives 500, 350, 300, 100, with highlightIndex 1.
                    while (index != highScores.length) {
                           
                        if (Integer.parseInt(highScores[index]) <= score) {
                            //insert the current score here
                            highlightIndex = targetIndex;
                            highlightTimer = 100;
                            temp[targetIndex] = score+"";
                            targetIndex++;
                            score = 0;
                        } else if (Integer.parseInt(highScores[index]) > score) {
                            temp[targetIndex] = highScores[index];
                            index++;
                            targetIndex++;
                        }
                    }

                    // targetIndex stops at temp.length-1 only when every entry beat the score, so
                    // the score is appended: list 500, 300 with score 50 gives 500, 300, 50,
                    // highlighted at index 2.
                    if (targetIndex == temp.length-1) {
                        System.out.println("Settings tick:"+ highlightTimer +":"+ highlightIndex);
                        //stick onto end of string
                        temp[targetIndex] = score+"";
                        highlightIndex = targetIndex;
                        highlightTimer = 100;
                    }
                    highScores = temp;   
                }

                if (logoImage == null)
                    try {
                        logoImage = Image.createImage("/drawable/logo.png");
                    } catch (Exception e) {}
                    
                //store the list in the record store

                String cnt = "";

                // The list, merged or not, is written back as a comma string each time this branch
                // runs to the end.
                for (int i = 0; i < highScores.length; i++) {
                    cnt += highScores[i] + ",";
                }
                RecordStorage rs = new RecordStorage();
                rs.writeData(cnt);
                break;

        }

        state = s;
    }


    /**
     * Loops forever as a thread body, sleeping about 10 ms per pass.
     */
    public final void run() {
        while (true) {

            // Starts ImageLoader once, after paint has flagged that the loading screen was shown.
            if (initFlag == 2334) {
                initFlag = -1;
                new Thread(new ImageLoader(this)).start();
            }

            if (state == 4) {
                //is loading
                if (loadProgress == 100)
                    setState((byte)0);
                    
                //run loading
                try {
                    Thread.sleep(10);
                } catch (Exception e) {}
                repaint();
            } else {
 
                if (gameMode == MODE_TIMED) {
                    // The game ends once the remaining time reads 0 or less, even if this loop was
                    // held up past that second.
                    if (state == 1 && (timeLimit-(System.currentTimeMillis()-startTime)/1000) <= 0) {
                        // setState(2) called from play sets fromGame, so the score gets merged
                        // into the high scores.
                        setState((byte)2);
                    }
                }

                // Ends the error flash a little over one second after a failed check.
                if (errorTime != 0 && (System.currentTimeMillis()-errorTime) > 1000) {
                    errorTime = 0;
                }
                if (highlightTimer != 0)
                    highlightTimer--;
            
                //move off the hidden continue option
                if (state == 0 && resumeFlag == 0 && menuIndex == 0) {
                    // Repeats the last menu move so the hidden continue row is stepped past: up
                    // from new game goes on to exit, and down from exit goes on to new game.
                    if (menuDirection == -1)
                        keyPressed(Canvas.UP);
                    else if (menuDirection == 1)
                        keyPressed(Canvas.DOWN);
                }

                // Timed play alternates banners 0 and 1. Banner 2, shown after a repeated word, is
                // followed by 1 because (2+1)%2 = 1, which free play at once resets to 0.
                if (gameMode == MODE_FREE && scrollIndex == 1)
                    scrollIndex = 0;

                // Runs frameSteps animation steps per pass, each moving the banner one pixel and
                // the score one step, so slow frames still animate at a steady pace.
                for (int i = 0; i < frameSteps; i++) {

                    scrollX--;
                    if (scrollX < -scrollImages[scrollIndex].getWidth()) {
                        scrollIndex++;
                        scrollIndex %= 2;
                        scrollX = getWidth();
                    }
          

                    if (pendingPoints != 0) {
                        if (gameMode == MODE_TIMED) {
                            score += 10;
                            pendingPoints -= 10;
                        } else if (gameMode == MODE_FREE) {
                            score++;
                            pendingPoints--; //add more points
                        }
                    }
                }

                repaint();    
                // lastFrameTime still holds the previous pass's end time here, so this gives the
                // time since then, including the previous sleep. For example, 40 ms gives 2 steps
                // on the next pass, and the first pass, measured from 0, gives 4.
                lastFrameTime = System.currentTimeMillis()-lastFrameTime;
                if (lastFrameTime < 30) {
                    frameSteps = 1;
                } else if (lastFrameTime < 50)
                    frameSteps = 2;
                else if (lastFrameTime < 100)
                    frameSteps = 3;
                else frameSteps = 4;
                // Stores the timestamp for the next pass's measurement.
                lastFrameTime = System.currentTimeMillis();            
                try {
                    Thread.sleep(10);
                } catch (Exception e) {}
                
            }
        } //end while true ( running on separate thread)
    }//end run(). 
        
    private long lastFrameTime;
    private int frameSteps = 1;
}
