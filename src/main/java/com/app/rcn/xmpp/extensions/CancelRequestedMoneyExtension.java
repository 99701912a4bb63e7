/*
 * Represents a wallet money transaction as a Smack message extension named wallet in namespace
 * jabber:wallet:money. It carries the amount, currency, both party JIDs, the transaction id and
 * type, an invoice link, remarks and a message id. Every value is an XML attribute and the element
 * has no children: toXML writes one self-closing element, and the nested Provider reads the same
 * attributes back from its start tag. from retrieves the instance from a received Message by that
 * element name and namespace.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class CancelRequestedMoneyExtension implements ExtensionElement {

    public static final String ELEMENT = "wallet";
    public static final String NAMESPACE = "jabber:wallet:money";
    private static final String AMOUNT_ATTRIBUTE = "amount";
    private static final String CURRENCY_ATTRIBUTE = "currency";
    private static final String RECEIVER_JID_ATTRIBUTE = "receiver_jid";
    private static final String SENDER_JID_ATTRIBUTE = "sender_jid";
    private static final String TRANSACTION_ID_ATTRIBUTE = "transaction_id";
    private static final String TRANSACTION_TYPE_ATTRIBUTE = "transaction_type";
    private static final String INVOICE_LINK_ATTRIBUTE = "invoice_link";
    private static final String REMARKS_ATTRIBUTE = "remarks";
    private static final String MESSAGE_ID_ATTRIBUTE = "message_id";

    /**
     * All nine values are plain strings. The amount is never parsed, so its format is whatever the
     * sender wrote.
     */
    private String amount;
    private String currency;
    private String receiverJid;
    private String senderJid;
    private String transactionId;
    private String transactionType;
    private String invoiceLink;
    private String remarks;
    private String messageId;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getReceiverJid() {
        return receiverJid;
    }

    public void setReceiverJid(String receiverJid) {
        this.receiverJid = receiverJid;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public void setSenderJid(String senderJid) {
        this.senderJid = senderJid;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getInvoiceLink() {
        return invoiceLink;
    }

    public void setInvoiceLink(String invoiceLink) {
        this.invoiceLink = invoiceLink;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * The argument order differs from the attribute order in toXML: currency comes before amount
     * here, and the JIDs come after both. Callers must follow this signature, not the XML layout.
     */
    public CancelRequestedMoneyExtension(String currency, String amount, String receiverJid, String senderJid,
                                         String transactionId, String transactionType, String invoiceLink,
                                         String remarks, String messageId) {
        this.currency = currency;
        this.amount = amount;
        this.receiverJid = receiverJid;
        this.senderJid = senderJid;
        this.transactionId = transactionId;
        this.transactionType = transactionType;
        this.invoiceLink = invoiceLink;
        this.remarks = remarks;
        this.messageId = messageId;
    }

    public CancelRequestedMoneyExtension() {
    }

    @Override
    public CharSequence toXML() {
        // The builder opens the wallet start tag with its xmlns. All attributes must be appended
        // before closeEmptyElement, which writes the closing slash and ends the element, leaving
        // no room for children.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute(RECEIVER_JID_ATTRIBUTE, getReceiverJid());
        xml.attribute(SENDER_JID_ATTRIBUTE, getSenderJid());
        xml.attribute(CURRENCY_ATTRIBUTE, getCurrency());
        xml.attribute(AMOUNT_ATTRIBUTE, getAmount());
        xml.attribute(TRANSACTION_ID_ATTRIBUTE, getTransactionId());
        xml.attribute(TRANSACTION_TYPE_ATTRIBUTE, getTransactionType());
        xml.attribute(INVOICE_LINK_ATTRIBUTE, getInvoiceLink());
        xml.attribute(REMARKS_ATTRIBUTE, getRemarks());
        xml.attribute(MESSAGE_ID_ATTRIBUTE, getMessageId());
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Returns the wallet found in the message, null if none was found.
     */
    public static CancelRequestedMoneyExtension from(Message message) {
        return (CancelRequestedMoneyExtension) message.getExtension(ELEMENT, NAMESPACE);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static class Provider extends ExtensionElementProvider {
        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The fields start out null. Any attribute absent from the start tag leaves its field
            // null, because the lookup finds nothing to set.
            CancelRequestedMoneyExtension cancelRequestedMoneyExtension = new CancelRequestedMoneyExtension();
            boolean done = false;

            while(!done) {
                // attributes are read while the parser is still on the current event
                cancelRequestedMoneyExtension.setAmount(parser.getAttributeValue("", AMOUNT_ATTRIBUTE));
                cancelRequestedMoneyExtension.setCurrency(parser.getAttributeValue("", CURRENCY_ATTRIBUTE));
                cancelRequestedMoneyExtension.setReceiverJid(parser.getAttributeValue("", RECEIVER_JID_ATTRIBUTE));
                cancelRequestedMoneyExtension.setSenderJid(parser.getAttributeValue("", SENDER_JID_ATTRIBUTE));
                cancelRequestedMoneyExtension.setTransactionId(parser.getAttributeValue("", TRANSACTION_ID_ATTRIBUTE));
                cancelRequestedMoneyExtension.setTransactionType(parser.getAttributeValue("", TRANSACTION_TYPE_ATTRIBUTE));
                cancelRequestedMoneyExtension.setInvoiceLink(parser.getAttributeValue("", INVOICE_LINK_ATTRIBUTE));
                cancelRequestedMoneyExtension.setRemarks(parser.getAttributeValue("", REMARKS_ATTRIBUTE));
                cancelRequestedMoneyExtension.setMessageId(parser.getAttributeValue("", MESSAGE_ID_ATTRIBUTE));
                // On the first pass, the attributes were read from the wallet start tag itself.
                // For the self-closing element that toXML writes, next then returns the wallet
                // END_TAG at initialDepth, so the loop runs once and keeps those values.
                int eventType = parser.next();

                switch (eventType) {
                    // Child start tags are not interpreted, since this format keeps everything in
                    // attributes on the wallet element.
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        // The end tag of the wallet element has the same depth as its start tag,
                        // initialDepth. An end tag of any nested element would be deeper and would
                        // not stop the loop.
                        if (parser.getDepth() == initialDepth) {
                            done = true;
                        }
                        break;
                }
            }
            return cancelRequestedMoneyExtension;
        }
    }

}
