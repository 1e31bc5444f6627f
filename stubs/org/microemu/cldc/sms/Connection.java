// Stand-in for the phone's SMS network, which MicroEmulator lacks: its Connector opens sms://<number> through
// this class. A sent text is appended, after its number, to the outbox file named by the system property
// sms.outbox (else sms-outbox.txt). No billing stands behind it: the premium number is refused, unpaid.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    private static final String PREMIUM_NUMBER = "01600000000"; // 300d a message
    private static boolean premiumPaid;
    private String address;

    // For tests only: marks premium messages paid.
    public static void setPremiumPaid(boolean paid)
    {
        premiumPaid = paid;
    }

    public javax.microedition.io.Connection open(String name)
    {
        address = name;
        return this;
    }

    /**
     * The type is ignored, so this always gives a text message; JSR 120 gives binary messages or
     * throws IllegalArgumentException for unknown types.
     */
    public Message newMessage(String type)
    {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException
    {
        Text text = (Text) message;
        String number = text.address.substring(text.address.indexOf("//") + 2);
        if (number.equals(PREMIUM_NUMBER) && !premiumPaid)
            throw new IOException("Premium message not paid: " + number);
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        try
        {
            out.write(number + ": " + text.payload + "\n");
        }
        finally
        {
            out.close();
        }
    }

    public void close()
    {
    }

    private static class Text implements TextMessage
    {
        private String address;
        private String payload;

        public void setAddress(String address)
        {
            this.address = address;
        }

        public void setPayloadText(String data)
        {
            payload = data;
        }
    }
}
