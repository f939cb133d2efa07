import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's SMS, for the tests and the start only (never in the game's jar).
 * MicroEmulator loads it with --impl PhoneSms; it serves Connector.open("sms://...") with a
 * MessageConnection whose send prints one line with the number and the text. A premium short
 * number (at most six digits, no leading '+') is a billing service: it answers unpaid by
 * throwing an IOException, unless a test has set paid.
 */
public class PhoneSms extends ConnectorAdapter implements ImplementationInitialization {

    static boolean paid = false;

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Sms(name);
    }

    static void send(String address, String text) throws IOException {
        String number = address.substring(address.indexOf("//") + 2);
        if (number.indexOf(':') >= 0) {
            number = number.substring(0, number.indexOf(':'));
        }
        if (number.length() == 0) {
            throw new IOException("no number");
        }
        if (number.matches("[0-9]{1,6}") && !paid) {
            throw new IOException("premium number " + number + ": unpaid");
        }
        System.out.println("SMS to " + number + ": " + text);
    }

    static class Sms implements MessageConnection, TextMessage {
        private String address;
        private String text;

        Sms(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String address) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException(type);
            }
            return new Sms(address);
        }

        public void send(Message message) throws IOException {
            Sms sms = (Sms) message;
            PhoneSms.send(sms.address, sms.text);
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("receiving is not served");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
