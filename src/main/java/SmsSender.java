/*
 * Sends one text SMS through the wireless messaging API and reports success as a boolean.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
    
    public static boolean sendText(String message,String phoneNumber)
    {
        
    boolean result=false;   // Tra ve true neu khong co loi gi 
    
    String address="sms://"+phoneNumber;
    MessageConnection connection=null; 
    
    try
    {           
        connection = (MessageConnection)Connector.open(address);
        TextMessage smsMessage= (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        smsMessage.setAddress(address);
        smsMessage.setPayloadText(message);

        connection.send(smsMessage);

        result=true;
        
    }
    catch (Throwable t)
    {
        // Any failure, from opening the connection through sending, gives false.
        result=false;
        t.printStackTrace();
    }

    // The connection is closed whether or not the send worked; a close error is printed and does
    // not change the result.
    if (connection!=null) 
      try
      {
        connection.close();    
      }
      catch (Exception e0)
      {
        e0.printStackTrace();
      }    
      
    return result;
    }    
}
