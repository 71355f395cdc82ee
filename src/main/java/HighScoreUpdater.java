/**
 * Reads the saved high score list off the drawing thread, then shows the high scores.
 */
final class HighScoreUpdater
    extends Thread
{
    private final WordGameCanvas game;

    public HighScoreUpdater(WordGameCanvas game)
    {
        this.game = game;
    }

    public final void run()
    {
        // Empty pieces are dropped, so an empty or missing list gives no scores rather than a
        // parse error.
        String[] saved = StringUtils.split(new RecordStorage().readData(), ',', true);
        int[] scores = new int[saved.length];
        for (int i = 0; i < saved.length; i++) {
            scores[i] = Integer.parseInt(saved[i]);
        }
        game.scores = scores;
        // Set only after scores is filled, so the new state finds the list in place.
        game.setState((byte)2);
    }
}
