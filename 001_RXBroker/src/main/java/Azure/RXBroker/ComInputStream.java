package Azure.RXBroker;

/**
 * The interface that a ComInputStream must implement to support the D3Communicator.
 */
public interface ComInputStream
{
    /**
     * Called by the input thread to notify the listener that data is waiting.
     */
    public void dataReceived(String data);
}
