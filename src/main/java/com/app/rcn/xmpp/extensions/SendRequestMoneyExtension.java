/*
 * Describes a money transfer or request between two parties: currency, amount, the receiver and
 * sender JIDs, a transaction id and type, an invoice link and remarks. Unlike the other message
 * extensions, every value is an attribute of a single empty wallet element in the
 * jabber:wallet:money namespace, with no child elements. toXML writes the attributes, the nested
 * Provider reads them back from the wallet start tag, and from retrieves the parsed instance from
 * a Message. The amount and every other value stay strings, so no arithmetic or currency check
 * happens here.
 */
package com.app.rcn.xmpp.extensions;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class SendRequestMoneyExtension implements ExtensionElement
{
    public static final String ELEMENT = "wallet";
    public static final String NAMESPACE = "jabber:wallet:money";

    /**
     * These are attribute names, not child element names. The Provider looks each one up with an
     * empty namespace, so a namespace-prefixed attribute would not match.
     */
    private static final String CURRENCY_ATTRIBUTE = "currency";
    private static final String AMOUNT_ATTRIBUTE = "amount";
    private static final String RECEIVER_JID_ATTRIBUTE = "receiver_jid";
    private static final String SENDER_JID_ATTRIBUTE = "sender_jid";
    private static final String TRANSACTION_ID_ATTRIBUTE = "transaction_id";
    private static final String TRANSACTION_TYPE_ATTRIBUTE = "transaction_type";
    private static final String INVOICE_LINK_ATTRIBUTE = "invoice_link";
    private static final String REMARKS_ATTRIBUTE = "remarks";

    private String currency;
    private String amount;
    private String receiverJid;
    private String senderJid;
    private String transactionId;
    private String transactionType;
    private String invoiceLink;
    private String remarks;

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

    /**
     * All eight parameters are strings taken by position, in the order currency, amount,
     * receiverJid, senderJid, transactionId, transactionType, invoiceLink, remarks. Swapping two
     * of them still compiles, so the order must be checked at each call.
     */
    public SendRequestMoneyExtension(String currency, String amount, String receiverJid, String senderJid, String transactionId, String transactionType, String invoiceLink, String remarks) {
        this.currency = currency;
        this.amount = amount;
        this.receiverJid = receiverJid;
        this.senderJid = senderJid;
        this.transactionId = transactionId;
        this.transactionType = transactionType;
        this.invoiceLink = invoiceLink;
        this.remarks = remarks;
    }

    public SendRequestMoneyExtension() {
    }

    @Override
    public CharSequence toXML() {
        // The builder leaves the start tag open, so the attributes must be added before
        // closeEmptyElement ends it with "/>". There is no rightAngleBracket call here, because
        // the element has no body.
        final XmlStringBuilder xml = new XmlStringBuilder(this);

        xml.attribute(RECEIVER_JID_ATTRIBUTE,getReceiverJid());
        xml.attribute(SENDER_JID_ATTRIBUTE,getSenderJid());
        xml.attribute(CURRENCY_ATTRIBUTE,getCurrency());
        xml.attribute(AMOUNT_ATTRIBUTE,getAmount());
        xml.attribute(TRANSACTION_ID_ATTRIBUTE,getTransactionId());
        xml.attribute(TRANSACTION_TYPE_ATTRIBUTE,getTransactionType());
        xml.attribute(INVOICE_LINK_ATTRIBUTE,getInvoiceLink());
        xml.attribute(REMARKS_ATTRIBUTE,getRemarks());


        // The result has the form <wallet xmlns='jabber:wallet:money' receiver_jid='…'
        // sender_jid='…' currency='…' amount='…' transaction_id='…' transaction_type='…'
        // invoice_link='…' remarks='…'/>.
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Gives null when the message has no wallet/jabber:wallet:money extension. The cast succeeds
     * only if the stored extension is an instance of this class.
     */
    public static SendRequestMoneyExtension from(Message packet) {
        return (SendRequestMoneyExtension) packet.getExtension(ELEMENT, NAMESPACE);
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

        /**
         * Each pass reads the attributes and then the next event; the first pass starts on the
         * wallet element's start tag. The loop ends only at the end tag at initialDepth, the
         * wallet element's own close.
         */
        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
            SendRequestMoneyExtension extension = new SendRequestMoneyExtension();
            // The label is needed because a plain break inside the switch would leave only the
            // switch, not the while loop.
            outerloop:
            while (true) {
                extension.setAmount(parser.getAttributeValue("",AMOUNT_ATTRIBUTE));
                extension.setCurrency(parser.getAttributeValue("",CURRENCY_ATTRIBUTE));
                extension.setReceiverJid(parser.getAttributeValue("",RECEIVER_JID_ATTRIBUTE));
                extension.setSenderJid(parser.getAttributeValue("",SENDER_JID_ATTRIBUTE));
                extension.setTransactionId(parser.getAttributeValue("",TRANSACTION_ID_ATTRIBUTE));
                extension.setTransactionType(parser.getAttributeValue("",TRANSACTION_TYPE_ATTRIBUTE));
                extension.setInvoiceLink(parser.getAttributeValue("",INVOICE_LINK_ATTRIBUTE));
                extension.setRemarks(parser.getAttributeValue("",REMARKS_ATTRIBUTE));
                int event = parser.next();
                switch (event) {
                    // An end tag deeper than initialDepth has no break of its own, so it falls
                    // through to default and the loop runs again.
                    case XmlPullParser.END_TAG:
                        if (parser.getDepth() == initialDepth) {
                            break outerloop;
                        }
                    default:
                        break;
                }
            }
            return extension;
        }
    }
}
