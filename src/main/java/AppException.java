/**
 * Runtime exception raised by the application.
 */
public final class AppException extends RuntimeException 
{
  // ------------------------------------------------------------------------
  //                                                             Constructors
  // ------------------------------------------------------------------------

    public AppException() 
    {
    }

    /**
     * Passes the message to RuntimeException, so getMessage returns it to whoever catches this
     * exception.
     */
    public AppException(String msg)
    {
        super(msg);
    }
}
