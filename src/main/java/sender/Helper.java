/*
 * Wraps a body structure in a Message that has a header and marshals it to XML with MOXy, the root
 * element taking the message type's name. The typed getXmlFor methods pin which structure goes
 * with which message, and all of them funnel into getXml. A new JAXB context is built on every
 * call from Message plus the class of the body.
 */
package sender;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.namespace.QName;

import org.eclipse.persistence.jaxb.JAXBContextFactory;

import structures.ClientStructure;
import structures.CreditStructure;
import structures.InvoiceStructure;
import structures.ProductStructure;
import structures.VatStructure;

/**
 * Builds the XML messages: a root element named after the message type, a header, and the structure
 * as the body. MOXy does the marshalling.
 */
public class Helper {

    /**
     * Its name() becomes the text of the header's sender element.
     */
    public enum SourceType { Facturatie }

    /**
     * Sender.createUuidRecord sends these constant names verbatim as the entityType header.
     */
    public enum EntityType { user, invoice, product, credit }

    /**
     * FIELD access has JAXB read the package-private fields directly, since there are no getters.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Header {
        String messageType;
        String description;
        String sender;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Message {
        /**
         * Created together with each Message, so getXml can fill in the header without a null
         * check.
         */
        Header header = new Header();
        @XmlAnyElement(lax = true)
        Object body;
    }

    public static String getXmlForUser(String messageType, String description, SourceType source, ClientStructure body) throws JAXBException {
        return getXml(messageType, description, source, body);
    }

    public static String getXmlForVat(String messageType, String description, SourceType source, VatStructure body) throws JAXBException {
        return getXml(messageType, description, source, body);
    }

    public static String getXmlForInvoice(String messageType, String description, SourceType source, InvoiceStructure body) throws JAXBException {
        return getXml(messageType, description, source, body);
    }

    public static String getXmlForProduct(String messageType, String description, SourceType source, ProductStructure body) throws JAXBException {
        return getXml(messageType, description, source, body);
    }

    public static String getXmlForCredit(String messageType, String description, SourceType source, CreditStructure body) throws JAXBException {
        return getXml(messageType, description, source, body);
    }

    /**
     * A ping or an error message has the header only.
     */
    public static String getXmlForPing(String messageType, String description, SourceType source) throws JAXBException {
        return getXml(messageType, description, source, null);
    }

    /**
     * Example: messageType userMessage with a ClientStructure yields a userMessage root holding a
     * header with sender Facturatie, then a body element with the client fields.
     */
    private static String getXml(String messageType, String description, SourceType source, Object body) throws JAXBException {
        Message message = new Message();
        message.header.messageType = messageType;
        message.header.description = description;
        message.header.sender = source.name();
        message.body = body;

        // The body's class must be in the context for lax marshalling to find its root element; a
        // null body adds no class and gives a message with only the header.
        Class<?>[] classes = body == null ? new Class<?>[]{Message.class} : new Class<?>[]{Message.class, body.getClass()};
        // Built on every call, so no context or marshaller is shared between the listener threads;
        // JAXB marshallers are not thread-safe.
        JAXBContext context = JAXBContextFactory.createContext(classes, null);
        Marshaller marshaller = context.createMarshaller();
        StringWriter writer = new StringWriter();
        // Message has no @XmlRootElement, so the JAXBElement supplies the root name at run time;
        // the QName has no namespace.
        marshaller.marshal(new JAXBElement<>(new QName(messageType), Message.class, message), writer);
        return writer.toString();
    }
}
